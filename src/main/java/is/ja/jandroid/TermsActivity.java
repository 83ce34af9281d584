/*
 * Shows the terms of use as expandable sections through ExpandableListActivity, using two parallel
 * arrays of header and text resources. When the terms are not yet accepted, every section is
 * expanded and Agree and Cancel buttons are added under the list. Agree logs the event, stores
 * acceptance in Settings and opens CallLogActivity. Cancel logs and closes. When the terms are
 * already accepted, the sections are only shown.
 */
package is.ja.jandroid;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import is.ja.log.Event;

public class TermsActivity extends ExpandableListActivity {
  
  /**
   * Parallel to SECTION_HDRS: entry i is the text under header i, so both arrays need the same
   * length and order.
   */
  private static final int[] SECTION_TEXTS = {
    R.string.tou1,
    R.string.tou2,
    R.string.tou3,
    R.string.tou4,
    R.string.tou5,
    R.string.tou6,
    R.string.tou7
  };
  private static final int[] SECTION_HDRS = {
    R.string.tou1_hdr,
    R.string.tou2_hdr,
    R.string.tou3_hdr,
    R.string.tou4_hdr,
    R.string.tou5_hdr,
    R.string.tou6_hdr,
    R.string.tou7_hdr
  };

  private boolean noTabs;

  public void onCreate(Bundle savedInstanceState) {
    // Set before super.onCreate so that noTabs() already returns the right value during the base
    // class setup.
    noTabs = Settings.getInstance(getApplicationContext()).getTermsAccepted();
    noTabs = !noTabs;

    super.onCreate(savedInstanceState);
    // Expand all if activity was get-agreement one.
    if (noTabs) {
      expandAll();
      addButtons();
    }
  }
  
  @Override
  boolean noTabs() {
    return noTabs;
  }

  @Override
  int getContentView() {
    return R.layout.agreement;
  }
  
  private void addButtons() {
    LinearLayout ll = getLinearLayoutView();

    // Add buttons to bottom
    LinearLayout bbar = new LinearLayout(this);
    bbar.setOrientation(LinearLayout.HORIZONTAL);
    bbar.setGravity(4);
    ll.addView(bbar);
    final Button agree = new Button(this);
    // A weight of 1.0 on both buttons makes them split the bar's width evenly.
    agree.setLayoutParams(new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            1.0f));
    agree.setText(R.string.agree);
    agree.setTextColor(Color.BLACK);
    agree.setBackgroundColor(getResources().getColor(R.color.grey10));
    agree.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        Event.log(TermsActivity.this, "satisfaction", "app-terms-accept");
        agree.setBackgroundColor(getResources().getColor(R.color.grey20));
        TermsActivity.this.finish();
        // Storing acceptance lets the terms check in SettingsActivity pass on later visits.
        Settings.getInstance(TermsActivity.this.getApplicationContext()).setTermsAccepted();
        Intent intent = new Intent(TermsActivity.this, CallLogActivity.class);
        startActivity(intent);
      }
    });
    bbar.addView(agree);
    // Divider
    View divider = new View(this);
    // A 2-pixel-wide line between the two buttons, as tall as the bar.
    divider.setLayoutParams(new ViewGroup.LayoutParams(2, ViewGroup.LayoutParams.MATCH_PARENT));
    divider.setBackgroundColor(getResources().getColor(R.color.grey20));
    bbar.addView(divider);

    final Button cancel = new Button(this);
    cancel.setLayoutParams(new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            1.0f));
    cancel.setText(R.string.cancel);
    cancel.setTextColor(Color.BLACK);
    cancel.setBackgroundColor(getResources().getColor(R.color.grey10));
    cancel.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        Event.log(TermsActivity.this, "satisfaction", "app-terms-decline");
        cancel.setBackgroundColor(getResources().getColor(R.color.grey20));
        // Declining stores nothing, so the terms are shown again next time.
        TermsActivity.this.finish();
      }
    });
    bbar.addView(cancel);
  }
  
  @Override
  int[] getTexts() {
    return SECTION_TEXTS;
  }
  
  @Override
  int[] getHeaders() {
    return SECTION_HDRS;
  }

}
