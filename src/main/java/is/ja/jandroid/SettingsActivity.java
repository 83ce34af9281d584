/*
 * Runs the settings screen over the shared Settings object. Checkbox handlers write each change
 * straight to Settings. onResume takes a snapshot of the current values and syncs the checkboxes
 * to it. onPause compares Settings against that snapshot and logs a "satisfaction" event only for
 * values that changed. The account spinner is filled by onAccountsUpdated, and every selection is
 * saved back to Settings. When the terms have not been accepted, the activity closes itself and
 * opens TermsActivity.
 */
package is.ja.jandroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import is.ja.log.Event;

import java.util.ArrayList;

public class SettingsActivity extends Activity {
  
  /**
   * Builds the options menu and handles item clicks; shared with onCreateOptionsMenu and
   * onOptionsItemSelected.
   */
  OptionMenuhandler optionMenuHandler = new OptionMenuhandler();
  
  private static final String TAG = "NafnaBirtir";

  private Settings settings;

  /**
   * Values taken in onResume. onPause compares against them so that only settings changed during
   * this visit produce an event.
   */
  private boolean oldActive;
  private boolean oldOutgoingActive;
  private boolean oldLookupPhoneContactsActive;
  private boolean oldStoreCountryCode;
  private boolean oldUseSmallToast;
  private String oldAccountType;
  
  private Spinner mAccountSpinner;
  private AccountData mSelectedAccount;
  private AccountAdapter mAccountAdapter;
  /**
   * Backs mAccountAdapter. onAccountsUpdated refills this same list in place, so the adapter shows
   * new data once notifyDataSetChanged is called.
   */
  private ArrayList<AccountData> mAccounts;
  private AccountAccessor mAccountAccessor;
    
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Context context = getApplicationContext();
    
    // finish() only schedules the close, so the rest of onCreate still runs and builds the screen
    // before TermsActivity takes over.
    if (!Settings.getInstance(this).getTermsAccepted()) {
      this.finish();
      startActivity(new Intent(this, TermsActivity.class));
    }
    
    // Must precede setContentView, because Android rejects window feature requests after content
    // is added. setFeatureInt can only come after.
    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    setContentView(R.layout.settings);
    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.header_bar);

    Util.setActionBarTitle(this, R.string.settings, true);
    Util.setHomeButtonEnabled(this, true);

    // Treats the logo as a back button, so it also logs the back event in onBackPressed.
    Util.getActionBar(this).findViewById(R.id.logo)
        .setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            onBackPressed();
          }
        });

    CheckBox storeCountryCodeCheck = (CheckBox) findViewById(R.id.storeCountryCode);
    storeCountryCodeCheck.setChecked(Settings.getInstance(context).getStoreCountryCode());

    mAccountSpinner = (Spinner)findViewById(R.id.accountSpinner);
    mAccounts = new ArrayList<AccountData>();
    mAccountAdapter = new AccountAdapter(this, mAccounts);

    mAccountSpinner.setAdapter(mAccountAdapter);
    // Any selection change, including one made by setSelection in onAccountsUpdated, saves that
    // account through updateAccountSelection.
    mAccountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
    {
      public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
      {
        updateAccountSelection();
      }

      public void onNothingSelected(AdapterView<?> adapterView)
      {

      }
    });
    mAccountAccessor = AccountAccessor.getInstance(context);
    // Closed again in onDestroy.
    mAccountAccessor.serve(this);
    // Read by onResume and the click handlers, which run only after onCreate has finished.
    settings = Settings.getInstance(this.getApplicationContext());
  }

  @Override
  public void onResume() {
    super.onResume();
    
    // Snapshot of the current settings, compared again in onPause.
    oldActive = settings.getClientActive();
    oldOutgoingActive = settings.getLookupOutgoingActive();
    oldLookupPhoneContactsActive = settings.getLookupPhoneContactsActive();
    oldStoreCountryCode = settings.getStoreCountryCode();
    oldUseSmallToast = settings.getUseSmallToast();
    oldAccountType = settings.getAccountType();

    CheckBox activeCheck = (CheckBox) findViewById(R.id.clientActiveCheck);
    activeCheck.setChecked(oldActive);
    // Greys out the options that depend on lookup being active.
    enableSettings(oldActive);

    CheckBox outgoingCheck = (CheckBox) findViewById(R.id.clientLookupOutgoingActiveCheck);
    outgoingCheck.setChecked(oldOutgoingActive);

    CheckBox countryCodeCheck = (CheckBox) findViewById(R.id.storeCountryCode);
    countryCodeCheck.setChecked(oldStoreCountryCode);

    CheckBox smallToastCheck = (CheckBox) findViewById(R.id.useSmallToast);
    smallToastCheck.setChecked(oldUseSmallToast);

    CheckBox lookupPhoneContacts = (CheckBox) findViewById(R.id.clientLookupPhoneContactsCheck);
    lookupPhoneContacts.setChecked(oldLookupPhoneContactsActive);
  }

  @Override
  public void onPause() {
    super.onPause();

    // Each call logs the on or the off event name only when the value differs from the onResume
    // snapshot. For example, outgoing lookup going from false to true logs
    // "settings-lookup-for-outgoing-on".
    gaEvent("settings-lookup-active-on",
            "settings-lookup-active-off",
            settings.getClientActive(),
            oldActive);
    gaEvent("settings-lookup-for-outgoing-on",
            "settings-lookup-for-outgoing-off",
            settings.getLookupOutgoingActive(),
            oldOutgoingActive);
    gaEvent("settings-lookup-known-numbers-on",
            "settings-lookup-known-numbers-off",
            settings.getLookupPhoneContactsActive(),
            oldLookupPhoneContactsActive);
    gaEvent("settings-store-with-country-code-on",
            "settings-store-with-country-code-off",
            settings.getStoreCountryCode(),
            oldStoreCountryCode);
    gaEvent("settings-use-compact-info-box-on",
            "settings-use-compact-info-box-off",
            settings.getUseSmallToast(),
            oldUseSmallToast);
    // Uses the String overload, so the logged value is the new account type.
    gaEvent("settings-store-contacts-under",
            settings.getAccountType(),
            oldAccountType);
  }

  /**
   * Logs when the values differ, with null counting as equal only to null. "A" to "B" or "A" to
   * null logs "A" or null; null to null logs nothing.
   */
  private void gaEvent (String eventName, String value, String oldValue) {
    // Don't record anything if the value hasn't changed
    if ((value != null && !(value.equals(oldValue)) ||
        (value == null && oldValue != null))) {
      Event.log(this, "satisfaction", eventName, value);
    }
  }

  /**
   * The new value picks the event name. A change from true to false logs eventNameOff.
   */
  private void gaEvent (String eventNameOn, String eventNameOff, boolean value, boolean oldValue) {
    // Don't record anything if the value hasn't changed
    if (value != oldValue) {
      String eventName = (value ? eventNameOn : eventNameOff);
      Event.log(this, "satisfaction", eventName);
    }
  }

  /**
   * These handlers get their value from isChecked, so they work whether the click landed on the
   * checkbox or on its surrounding row.
   */
  public void onLookupOutgoingActiveCheck(View v) {
    settings.setLookupOutgoingActive(this, isChecked(v, R.id.clientLookupOutgoingActiveCheck));
  }

  public void onStoreCountryCodeCheck(View v) {
    settings.setStoreCountryCode(this, isChecked(v, R.id.storeCountryCode));
  }

  public void onUseSmallToastCheck(View v) {
    settings.setUseSmallToast(this, isChecked(v, R.id.useSmallToast));
  }
  
  /* If v is the checkbox use it, otherwise find the checkbox inside v and toggle it. */
  private boolean isChecked(View v, int checkBoxid) {
    // Returns the state after any toggle. A direct click on a CheckBox has already toggled it, so
    // only a row click toggles it here. The id must exist inside v.
    CheckBox check;
    if (!(v instanceof CheckBox)) {
      check = (CheckBox) v.findViewById(checkBoxid);
      check.toggle();
    } else {
      check = (CheckBox) v;
    }
    return check.isChecked();
  }

  public void onDebugError(View v) {
    // v must be the CheckBox itself, or the cast fails.
    CheckBox check = (CheckBox) v;
    check.refreshDrawableState();
    Settings.getInstance(getApplicationContext()).setErr(check.isChecked());
  }

  public void onAccountsUpdated(ArrayList<AccountData> accountDatas)
  {
    // Refilled in place rather than replaced, because the adapter holds this list.
    mAccounts.clear();

    for(AccountData item: accountDatas)
    {
      mAccounts.add(item);
    }

    // Try to select the active one.
    String name = Settings.getInstance(getApplicationContext()).getAccountName();
    String type = Settings.getInstance(getApplicationContext()).getAccountType();

    boolean done = false;
    Spinner mySpinner = (Spinner) findViewById(R.id.accountSpinner);
    // accountDatas has the same order as mAccounts, so index i is also the spinner position.
    for(int i = 0; i < accountDatas.size(); i++)
    {
      AccountData data = accountDatas.get(i);
      // The stored name and type from Settings are matched against each entry, and the first match
      // wins.
      if(data.matches(name, type))
      {
        mySpinner.setSelection(i);
        done = true;
        break;
      }
    }

    // If not done then we use the last one.
    if(!done)
    {
      // Falls back to the last entry. With 3 accounts and no match, position 2 is selected. With
      // an empty list the value is -1.
      mySpinner.setSelection(mAccounts.size() - 1);
    }

    // Makes the spinner redraw from the refilled mAccounts.
    mAccountAdapter.notifyDataSetChanged();

    // The label and spinner are made visible here, after the list has been filled.
    View label = findViewById(R.id.accountSpinnerLabel);
    label.setVisibility(View.VISIBLE);
    View spinner = findViewById(R.id.accountSpinner);
    spinner.setVisibility(View.VISIBLE);
  }

  /**
   * Event call when the selected account has changed in the combo box
   */
  private void updateAccountSelection()
  {
    // The spinner's items are AccountData, so the cast holds. The name and type are saved
    // together.
    mSelectedAccount = (AccountData)mAccountSpinner.getSelectedItem();

    Settings.getInstance(getApplicationContext()).setAccount(this, mSelectedAccount.getName(), mSelectedAccount.getType());
    Log.i(TAG, "updateAccountSelection");
  }

  @Override
  public void onDestroy(){
    // Releases the accessor opened in onCreate before the activity is torn down.
    mAccountAccessor.close();
    super.onDestroy();
  }

  /**
   * Draws each account as an icon plus two lines: type label and name label.
   */
  private class AccountAdapter extends ArrayAdapter<AccountData>
  {
    public AccountAdapter(Context context, ArrayList<AccountData> accountData)
    {
      super(context, android.R.layout.simple_spinner_item, accountData);
      setDropDownViewResource(R.layout.account_entry);
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
      // Delegates, so the closed spinner shows the same row layout as the drop-down.
      return getDropDownView(position, convertView, parent);
    }

    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
      // Inflates a new row only when the spinner has no view to reuse.
      if(convertView == null)
      {
        convertView = getLayoutInflater().inflate(R.layout.account_entry, parent, false);
      }

      TextView firstLine = (TextView) convertView.findViewById(R.id.firstAccountLine);
      TextView secondLine = (TextView) convertView.findViewById(R.id.secondAccountLine);
      ImageView image = (ImageView) convertView.findViewById(R.id.accountIcon);

      AccountData data = getItem(position);
      firstLine.setText(data.getTypeLabel());
      secondLine.setText(data.getNameLabel());

      Drawable icon = data.getIcon();
      // Accounts without an icon get a generic system icon instead.
      if(icon == null)
      {
        icon = getResources().getDrawable(android.R.drawable.ic_menu_search);
      }
      image.setImageDrawable(icon);
      return convertView;
    }
  }

  public void onActiveCheck(View v) {
    // Saves the master switch and enables or disables the dependent options at once.
    boolean active = isChecked(v, R.id.clientActiveCheck);
    settings.setClientActive(this, active);
    enableSettings(active);
  }

  private void enableSettings(boolean active) {
    // Only these three depend on the master switch; the country code option stays enabled.
    enable(active, R.id.clientLookupOutgoingActiveCheck);
    enable(active, R.id.clientLookupPhoneContactsCheck);
    enable(active, R.id.useSmallToast);
  }

  /**
   * Enable / disable view with id and make it appear translucent if disabled.
   */
  private void enable(boolean active, int id) {
    // The checkbox's parent is assumed to be its row, which is disabled and faded to 40% opacity
    // along with it.
    View check = findViewById(id);
    check.setEnabled(active);
    View item = (View)check.getParent();
    item.setEnabled(active);
    item.setAlpha(active ? 1f : 0.4f);
  }

  public void onLookupPhoneContactsCheck(View v) {
    settings.setLookupPhoneContactsActive(this, isChecked(v, R.id.clientLookupPhoneContactsCheck));
  }

  //Menu handling
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // The shared handler builds the full menu. The lookup, settings and clear-log entries are then
    // hidden. Returning true lets the menu show.
    optionMenuHandler.onCreateOptionsMenu(menu, this);
    menu.findItem(R.id.lookup).setVisible(false);
    menu.findItem(R.id.settings).setVisible(false);
    menu.findItem(R.id.clear_log).setVisible(false);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The shared handler gets the item first, and unhandled items fall through to the default.
    if(optionMenuHandler.onOptionsItemSelected(item, this))
      return true;
    return super.onOptionsItemSelected(item);
  }

  @SuppressWarnings("unused")
  public void onOptionsMenu(View view) {
    openOptionsMenu();
  }

  @Override
  public void onBackPressed() {
    // Logs after the default back handling has run, whether the back came from the key or the
    // logo.
    super.onBackPressed();
    Event.log(this, "satisfaction", "settings-header-back");
  }
}
