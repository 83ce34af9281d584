/*
 * Runs the call-log screen as an interactive tutorial. It reuses the parent activity's layout and
 * flow, but fills the list from a fixed array of sample entries, and its action handlers show
 * explanatory toasts instead of acting. The swipe listener it creates drives the tutorial steps
 * and sets saveLongTapAllowed and saveButtonAllowed, which onSave reads to decide whether a save
 * press advances the tutorial or only explains the button. onCreate requests the no-title feature
 * before the parent runs, then restyles the container and list wrapper and stores the text colour
 * that the adapter applies to every row.
 */
package is.ja.jandroid;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fortysevendeg.swipelistview.SwipeListView;

import java.util.Collections;
import java.util.List;

public class TutorialActivity extends CallLogActivity {
    /**
     * Static so the static nested adapter can read it, since that adapter cannot reach instance
     * fields. It is assigned at the end of onCreate.
     */
    private static int textColor;

    /**
     * Kept so onSave can advance the tutorial. It is set each time the parent asks for a swipe
     * listener, and each call replaces the previous one.
     */
    private TutorialSwipeListener swipeListener;
    /**
     * The listener sets this true only for the long-tap step and clears it again at the tap step.
     */
    boolean saveLongTapAllowed = false;
    /**
     * The listener sets this true from the tap step on, and nothing here resets it.
     */
    boolean saveButtonAllowed = false;


    @Override
    ListAdapter getAdapter() {
        // items is an instance field initialiser, so the sample rows already exist before any
        // lifecycle method can call this.
        return new TutorialAdapter(this, items);
    }

    @Override
    CallLogSwipeListener getSwipeListener(SwipeListView swl) {
        swipeListener = new TutorialSwipeListener(swl, this);
        return swipeListener;
    }

    /**
     * Arguments follow the Item constructor order: name, number, date, address, post, occupation.
     * The sixth entry has an empty number, which getNumbers turns into an empty list.
     */
    Item[] items = {
        new Item("Andrés Önd", "123 4567", "19:20", "", "Andabæ", ""),
        new Item("Joakim Aðalönd", "100 0000", "20:13", "", "Andabæ", ""),
        new Item("Mikki Mús", "007 1324", "6/1", "", "Andabæ", ""),
        new Item("Andrésina", "246 0212", "8/1", "", "Andabæ", ""),
        new Item("Guffi", "357 2267", "8/1", "", "Andabæ", ""),
        new Item("Svarti Pétur", "", "12/1", "", "Andabæ", ""),
        new Item("Mína Mús", "007 1325", "14/1", "", "Andabæ", "")
    };

    /**
     * Resource id 0 is passed to ArrayAdapter because getView inflates the callitem layout itself.
     */
    private static class TutorialAdapter extends ArrayAdapter<Item> {
        private Context context;

        public TutorialAdapter(Context context, Item[] items) {
            super(context, 0, items);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is. Inflation happens only when the list passes a null
            // convertView.
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.callitem, null);
            }
            Item item = getItem(position);
            if (item != null) {
                // Fields are filled only when the row has an item_wrapper. Otherwise the view is
                // returned without changes.
                FrameLayout itemView = (FrameLayout)view.findViewById(R.id.item_wrapper);
                if (itemView != null) {
                    setValue(itemView, R.id.name, item.name);
                    setValue(itemView, R.id.this_number, item.number);
                    setValue(itemView, R.id.address, item.address);
                    setValue(itemView, R.id.date, item.date);
                    setValue(itemView, R.id.post, item.post);
                    setValue(itemView, R.id.occupation, item.occupation);
                }
            }
            return view;
        }

        /**
         * Each id must exist inside item_wrapper, since the TextView is used without a null check.
         */
        private void setValue(FrameLayout itemView, int id, String value) {
            TextView t = (TextView)itemView.findViewById(id);
            t.setTextColor(textColor);
            t.setText(value);
        }
    }

    private static class Item {
        String name;
        String number;
        String date;
        String address;
        String post;
        String occupation;

        Item(String name, String number, String date, String address, String post, String occupation) {
            this.name = name;
            this.number = number;
            this.date = date;
            this.address = address;
            // Stores post with a leading comma and space, so it reads as a suffix after the
            // address. For example, "X" becomes ", X".
            this.post = ", " + post;
            this.occupation = occupation;
        }
    }


    @Override
    void setContent() {
        setContentView(R.layout.calllist);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content view is set, so this precedes
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        View root = findViewById(android.R.id.content);
        RelativeLayout container = (RelativeLayout) root.findViewById(R.id.container);
        container.setBackgroundResource(R.drawable.tut_phone);
        // dpToPx uses the system density. At density 2.0, the 18 dp sides become 36 px and the 112
        // dp top becomes 224 px.
        int sidePad = Util.dpToPx(18);
        container.setPadding(sidePad, Util.dpToPx(112), sidePad, 0);

        LinearLayout wrapper = (LinearLayout) root.findViewById(R.id.list_wrapper);
        wrapper.setBackgroundColor(getResources().getColor(R.color.grey20));
        sidePad = Util.dpToPx(20);
        wrapper.setPadding(sidePad, 0, sidePad, 0);

        // Read here rather than in the adapter, and shared through the static field.
        textColor = getResources().getColor(R.color.grey40);
    }

    /**
     * Finishing and relaunching with the same intent gives a fresh activity, whose new listener
     * starts again at step NONE.
     */
    public void repeat(View v) {
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    public void exit(View v) {
        finish();
    }

    @Override
    public void onSave(View v, boolean longClick){
        // A long tap advances only while saveLongTapAllowed is set. Otherwise the toast appears
        // only once saveButtonAllowed is set. During the long-tap step a short press matches
        // neither branch, so it does nothing.
        if (saveLongTapAllowed && longClick) {
            swipeListener.nextStep();
        } else if (saveButtonAllowed) {
            InfoToast.showNoHdr(getApplicationContext(), "Saves the contact to your phones contact list");
        }
    }
    @Override
    public void onDelete(View v) {
        InfoToast.showNoHdr(getApplicationContext(),"Deletes the contact from the call log");
    }
    @Override
    public void onCall(View v) {
        InfoToast.showNoHdr(getApplicationContext(),
            "Makes Call to the contact. A selection dialog shows the contact's numbers if more than one."
        );
    }
    @Override
    public void onSms(View v) {
        InfoToast.showNoHdr(getApplicationContext(),
            "Sends SMS to contact. A selection dialog shows the contact's numbers if more than one."
        );
    }
    @Override
    public void onMore(View v) {
        InfoToast.showNoHdr(getApplicationContext(),"Displays more information about the phone number");
    }

    // The tapped row's numbers, error and name id come from the sample items, not from a cursor.
    @Override
    List<String> getNumbers() {
        // selectedPos comes from the parent and indexes the sample array directly.
        String n = items[selectedPos].number;
        return n.length() > 0 ? Collections.singletonList(n) : Collections.<String>emptyList();
    }
    @Override
    int getError() {
        // Sample rows never report an error.
        return ErrorMessages.NO_ERROR;
    }
    @Override
    public int getNameId() {
        // -1 means no contact id is linked to the sample row.
        return -1;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.tut_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both entries reuse the button handlers, passing a null view, which neither handler
        // reads.
        switch (item.getItemId()) {
            case R.id.start_over:
                repeat(null);
                break;
            case R.id.exit:
                exit(null);
                break;
            default:
                break;
        }
        // Returns true for every item, unknown ids included.
        return true;
    }

    @Override
    public void onOptionsMenu(View view) {
        // Opens the standard options menu, which onCreateOptionsMenu fills from tut_menu.
        openOptionsMenu();
    }
}
