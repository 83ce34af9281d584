/*
 * Shows the About screen: the app version above a tab host whose help and terms tabs run
 * HelpActivity and TermsActivity inside this activity group. A hidden first tab showing the splash
 * view is selected at start, so neither page is open until the user picks one. Tab changes, a tap
 * on the logo and back presses each log a satisfaction event.
 */
package is.ja.jandroid;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TextView;

import is.ja.log.Event;

public class AboutActivity extends ActivityGroup {

	private TabHost tabHost;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without accepted terms the activity finishes and opens TermsActivity, but the rest of
		// onCreate still runs.
		if (!Settings.getInstance(getApplicationContext()).getTermsAccepted()) {
            finish();
            startActivity(new Intent(this, TermsActivity.class));
        }
        // The custom title must be requested before setContentView, and the header layout is
        // applied after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.about);
        getWindow().setFeatureInt(
                Window.FEATURE_CUSTOM_TITLE, R.layout.header_bar);
        Util.setActionBarTitle(this, R.string.about_ja_nuna, false);
        Util.setHomeButtonEnabled(this, true);

        Util.getActionBar(this).findViewById(R.id.logo)
        .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AboutActivity.this.onBackPressed();
            }
        });
		
        String appVersion = Util.getAppVersion(this);
        TextView aboutVersion = (TextView) findViewById(R.id.aboutVersion);
        aboutVersion.setText(getString(R.string.appversion) + ": "+appVersion);
        
		tabHost = (TabHost) findViewById(R.id.aboutTabs);
		// Setting up with the local activity manager is what lets the intent-based tabs run
		// activities.
		tabHost.setup(this.getLocalActivityManager());

		final View contentView = tabHost.getTabContentView().findViewById(R.id.splash);
		// A hidden first tab, so that neither help nor terms is selected at start
		setNewTab(tabHost, "t", "", contentView);
		
		// Hides the indicator of the first tab (index 0), so only help and terms are shown.
		tabHost.getTabWidget().getChildAt(0).setVisibility(View.GONE);
		Intent intent = new Intent().setClass(this, HelpActivity.class);
		setNewTab(tabHost, "help", getString(R.string.help), intent);
		intent = new Intent().setClass(this,
				TermsActivity.class);
        setNewTab(tabHost, "terms", getString(R.string.terms), intent);
		tabHost.setBackgroundColor(getResources().getColor(R.color.grey10));
        tabHost.getTabWidget().setDividerDrawable(R.drawable.vline);
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // Any tab id other than help is logged as the terms event.
                Event.log(AboutActivity.this, "satisfaction", "help".equals(tabId)?"about-subheader-help":"about-subheader-terms");
            }
        });
	}
	
	private void setNewTab(TabHost tabHost, String tag, String title, View contentView) {
		TabHost.TabSpec tabSpec = getTabSpec(tabHost, tag, title);
		// Every call of the factory hands back the same view.
		tabSpec.setContent(new TabHost.TabContentFactory() {
			
			@Override
			public View createTabContent(String tag) {
				return contentView;
			}
		});
		tabHost.addTab(tabSpec);
	}

	private void setNewTab(TabHost tabHost, String tag, String title, Intent contentIntent) {
		final TabHost.TabSpec tabSpec = getTabSpec(tabHost, tag, title);
		tabSpec.setContent(contentIntent);
		tabHost.addTab(tabSpec);
	}

	private TabHost.TabSpec getTabSpec(TabHost tabHost, String tag, String title) {
		final TabHost.TabSpec tabSpec = tabHost.newTabSpec(tag);
		View tabView = LayoutInflater.from(
		        tabHost.getContext())
		        .inflate(R.layout.tab_layout, null);
		TextView tv = (TextView) tabView.findViewById(R.id.textView);
		tv.setText(title);
		// Tab labels are 30 dp high, converted to pixels.
		tv.setHeight(Util.dpToPx(30));
		tabSpec.setIndicator(tabView);
		return tabSpec;
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Event.log(this, "satisfaction", "about-header-back");
    }
}
