/*
 * Base activity that turns paired resource arrays from a subclass into an accordion: each header
 * string becomes a tappable row with an arrow, followed by its text section, which starts hidden.
 * Tapping a row collapses every section and turns the last rotated arrow back. If the tapped
 * section was closed, it then opens it, rotates its arrow and may scroll it into view. onCreate
 * sets root before buildList, and the toggle and collapse methods rely on the views and lists that
 * buildList creates.
 */
package is.ja.jandroid;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import is.ja.font.JaTextView;

import java.util.ArrayList;
import java.util.List;

public abstract class ExpandableListActivity extends Activity {

	private List<TextView> texts;
	private List<ImageView> arrows;
	private ImageView currentRotated;
	private View root;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The Android window API requires the custom title feature to be requested before
		// setContentView.
		if (noTabs()) {
		    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		}

	    setContentView(getContentView());

        if (noTabs()) {
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.header_bar);
        }

        Util.setActionBarTitle(this, 0, false);

	    // root must be set before buildList, which finds the container through it.
	    root = findViewById(android.R.id.content);

	    buildList();
	}

	/**
	 * Subclasses return true to get the custom title bar and hidden expand arrows.
	 */
	boolean noTabs() {
	    return false;
	}

	abstract int getContentView();
	/**
	 * Text string ids; buildList reads them at the same index as the headers, so this array needs
	 * at least as many entries as getHeaders.
	 */
	abstract int[] getTexts();
	/**
	 * Header string ids; their count sets the number of sections.
	 */
	abstract int[] getHeaders();

	/**
	 * Does nothing until the terms have been accepted. v must be a header row whose tag is the
	 * text-and-arrow array set in buildList.
	 */
	public void toggleContents(final View v) {
	    if (Settings.getInstance(getApplicationContext()).getTermsAccepted()) {
	        Object[] textAndImage = (Object[])v.getTag();
            final TextView textView = (TextView)textAndImage[0];
            final ImageView icon = (ImageView)textAndImage[1];

	        // Read before collapseAll, which hides every section, this one included.
	        boolean wasShown = textView.isShown();
	        collapseAll();
	        if (currentRotated != null) {
	            // Turns the open arrow back from 90 to 0 degrees about its centre; fill-after
	            // keeps the end angle after the animation.
	            RotateAnimation rot = new RotateAnimation(90, 0, Animation.ABSOLUTE, currentRotated.getWidth()/2, Animation.ABSOLUTE, currentRotated.getHeight()/2);
	            rot.setDuration(300);
	            rot.setFillAfter(true);
	            currentRotated.startAnimation(rot);
	            currentRotated = null;
	        }
	        // A tap on the section that is already open only closes it.
	        if (!wasShown) {
	            textView.setVisibility(TextView.VISIBLE);
                    Runnable r = new Runnable() {
	                    @Override
	                    public void run() {
	                        // Runs after the 300 ms opening animation. Example: on a screen 1800
	                        // px high the limit is 1200, so a row whose top is at y 1300 makes the
	                        // scroll view move down 900 px.
	                        int location[] = new int[2];
	                        v.getLocationOnScreen(location);
	                        Point size = new Point();
	                        getWindowManager().getDefaultDisplay().getSize(size);
	                        // scroll down when the opened section is in the lower third of the screen
	                        if (location[1] > size.y * 2/3) {
	                            ScrollView sv = (ScrollView)root.findViewById(R.id.scroll);
	                            sv.scrollBy(0, size.y / 2);
	                        }
	                    }
	                };
                v.postDelayed(r, 300);

	            RotateAnimation rot = new RotateAnimation(0, 90, Animation.ABSOLUTE, icon.getWidth()/2, Animation.ABSOLUTE, icon.getHeight()/2);
	            rot.setDuration(300);
	            rot.setFillAfter(true);
	            icon.startAnimation(rot);
	            // Remembered so that the next toggle can turn this arrow back.
	            currentRotated = icon;
	        }
	    }
	}

	/**
	 * Needs buildList to have run, because texts is created there.
	 */
	void collapseAll() {
	    setVisibilityAll(TextView.GONE);
	}

	void expandAll() {
	    setVisibilityAll(TextView.VISIBLE);
	}

    private void setVisibilityAll(int visibility) {
        for (TextView t : texts) {
	        t.setVisibility(visibility);
	    }
    }

    void hideExpandArrows() {
        for (ImageView v : arrows) {
            v.setVisibility(View.INVISIBLE);
        }
    }


    LinearLayout getLinearLayoutView() {
        return (LinearLayout)root.findViewById(R.id.container);
    }

	/**
	 * For each header index, adds a header row, its hidden text section and a divider line to the
	 * container, in that order.
	 */
	void buildList() {
	    Drawable arrowDrawable = getResources().getDrawable(R.drawable.collaps_right);
		texts = new ArrayList<TextView>();
		arrows = new ArrayList<ImageView>();

		int[] hl = getHeaders();
		int[] tl = getTexts();

		LinearLayout ll = (LinearLayout)root.findViewById(R.id.container);
		for (int i = 0; i < hl.length; i++) {
			final int h = hl[i];
			final TextView hdr = new JaTextView(this);
			hdr.setText(getString(h));
			hdr.setTextAppearance(this, R.style.touSection_touSectionHdr);

			RelativeLayout hdrRow = new RelativeLayout(this);
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            rlp.setMargins(20, 20, 80, 20);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            rlp.addRule(RelativeLayout.CENTER_VERTICAL);
            hdr.setLayoutParams(rlp);
            hdr.setGravity(Gravity.CENTER_VERTICAL);
            hdr.setMinHeight(Util.dpToPx(60));
            hdr.setPadding(0, 10, 0, 10);
            hdrRow.addView(hdr);

            ImageView arrow = new ImageView(this);
            arrow.setImageDrawable(arrowDrawable);
            rlp = new RelativeLayout.LayoutParams(Util.dpToPx(26), Util.dpToPx(26));
            rlp.setMargins(20, 20, 20, 20);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            rlp.addRule(RelativeLayout.CENTER_VERTICAL);
            arrow.setLayoutParams(rlp);
            arrow.setPadding(10, 10, 10, 10);
            arrows.add(arrow);
            hdrRow.addView(arrow);
            // With noTabs the arrow is still tracked in arrows but stays invisible.
            if (noTabs()) {
                arrow.setVisibility(View.INVISIBLE);
            }


            hdrRow.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	                toggleContents(v);
	            }
	        });

			ll.addView(hdrRow);

			int t = tl[i];
			final TextView text = new JaTextView(this);
            // Web and email addresses in the section text become tappable links.
            text.setAutoLinkMask(android.text.util.Linkify.WEB_URLS | android.text.util.Linkify.EMAIL_ADDRESSES);

			text.setText(getString(t));
			text.setTextAppearance(this, R.style.touSection_touSectionText);
			text.setVisibility(TextView.GONE);
	        // toggleContents reads this tag to find the section and the arrow that belong to the
	        // tapped row.
	        hdrRow.setTag(new Object[] { text, arrow });
			ll.addView(text);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.setMargins(10, 10, 10, 10);
            text.setLayoutParams(lp);
            text.setPadding(20, 0, 20, 20);
			texts.add(text);

            ImageView hline = new ImageView(getApplicationContext());
	        hline.setImageDrawable(getResources().getDrawable(R.drawable.hline));
	        ll.addView(hline);
		}
	}


}
