/*
 * Handles swipe, move and click gestures on a call log list and drives the owning CallLogActivity.
 * A completed swipe selects the row and hands the swipe direction to onCall. A tap expands or
 * collapses the row's detail panel, and a long press saves the row. The activity holds the one
 * expanded panel and its position; this listener collapses that panel before expanding another or
 * when a swipe starts, and a scroll listener hides it while its row is outside the visible window.
 * Adapter positions are turned into child indexes through getRelativePosition, because getChildAt
 * counts only the children currently on screen.
 */
package is.ja.jandroid;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;

import is.ja.log.Event;

public class CallLogSwipeListener extends BaseSwipeListViewListener {

	/**
	 * Side whose background was last shown. onMove compares against it, so backgrounds are swapped
	 * only when the drag changes direction, not on every move event.
	 */
	boolean currentRight = true;
	private SwipeListView swl;
	private CallLogActivity activity;

	/**
	 * The scroll listener reads the final activity parameter rather than the field, so it works
	 * even though the field is assigned only after the listener is attached.
	 */
	CallLogSwipeListener(SwipeListView swl, final CallLogActivity activity) {
		this.swl = swl;

		swl.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {
			}
			
			@Override
			public void onScroll(AbsListView absListView, int firstVisible, int visibleCount, int totalCount) {
				if (activity.currentlyExpandedView != null) {
					// Positions are absolute adapter positions checked against the visible window.
					// For example, with firstVisible 10 and visibleCount 5, positions 10 to 14
					// count as visible.
					final boolean visible = activity.currentlyExpandedPos >= firstVisible 
						&& activity.currentlyExpandedPos < firstVisible + visibleCount;
					Log.d("abc", "after scroll, visible = " + visible 
							+ ", pos, fir, cnt = " + activity.currentlyExpandedPos + ", " + firstVisible 
							+ ", " + visibleCount);
					activity.currentlyExpandedView.setVisibility(visible ? View.VISIBLE : View.GONE);
				}
			}
		});
		
		this.activity = activity;
	}

  void updateErrors(View v) {
  	activity.updateErrors(v);
  }
  
  /**
   * Turns an adapter position into an index among the list's current children. With first visible
   * position 10, position 12 maps to child 2; a position outside the visible window gives an index
   * outside the children.
   */
  int getRelativePosition(int absPosition) {
    return absPosition - swl.getFirstVisiblePosition();
  }

  @Override
  public void onOpened(int position, boolean toRight) {
  	// The swiped row is recorded as selected before onCall runs.
  	activity.setSelectedPos(position);
    activity.onCall(toRight, activity, true);
  }

  @Override
  public void onStartOpen(int position, int action, boolean right) {
  	// Any expanded panel is collapsed and cleared first, and other swiped-open rows are closed,
  	// before the background for this swipe's direction is shown on the row being opened.
  	if (activity.getCurrentlyExpandedView() != null) {
      YAAnimator.collapse(activity.getCurrentlyExpandedView(), true);
      activity.resetCurrentlyExpandedView();
  	}
		swl.closeOpenedItems();
		View view = swl.getChildAt(getRelativePosition(position));
		showBackground(view, right);
   }


  @Override
  public void onMove(int position, float x) {
  	// x is the drag offset, positive to the right. With currentRight true, x = -12 shows the left
  	// background and flips currentRight, so later negative moves do nothing until x turns positive
  	// again; x of 0 changes nothing.
  	View view = swl.getChildAt(getRelativePosition(position));
  	
  	if (x > 0 && !currentRight) {
  		showBackground(view, true);
  	}
  	else if (x < 0 && currentRight) {
  		showBackground(view, false);
  	}
  }
  
	private void showBackground(View view, boolean right) {	

		// A right swipe shows callBtn and hides smsBtn; a left swipe does the reverse.
		// currentRight is set afterwards so the next onMove sees the new side.
		if (right) {
  		swapBackgrounds(view, R.id.smsBtn, R.id.callBtn);
  	}
  	else {
  		swapBackgrounds(view, R.id.callBtn, R.id.smsBtn);
  	}		
  	currentRight = right;
	}
	
	/**
	 * Ids missing from the row are skipped. The hidden view is made INVISIBLE, so it keeps its
	 * place in the layout.
	 */
	private void swapBackgrounds(View view, int gone, int visible) {
		View vTarget = view.findViewById(visible);
  	if (vTarget != null) {
  		vTarget.setVisibility(View.VISIBLE);
  	}
		vTarget = view.findViewById(gone);
  	if (vTarget != null) {
  		vTarget.setVisibility(View.INVISIBLE);
  	}		
	}

  @Override
  public void onClickFrontView(final int position) {
  	// Tapping the row that is already expanded collapses it. Tapping any other row selects it,
  	// sets up its buttons, collapses the previous panel and expands this one.
  	if (position == activity.currentlyExpandedPos) {
  		Event.log(activity, "satisfaction", "call-log-listing-shrink").putFrom(activity);
  		YAAnimator.collapse(activity.getCurrentlyExpandedView(), true);
  		activity.resetCurrentlyExpandedView();
  	} 
  	else {
    	View bbar = getAndPrepareView(position).findViewById(R.id.item_wrapper);    	
    	//never show 'more' button for contacts & unknown numbers in call log
    	boolean hasPhoneNumbers = activity.getNumbers().size() > 0;
    	// These lookups run after getAndPrepareView has made the tapped row the selected position.
    	dynamicButtons(bbar, !hasPhoneNumbers ? View.GONE : View.VISIBLE);
    	// NOT_FOUND hides the more button and its divider even when numbers exist, overriding what
    	// dynamicButtons just set.
    	if (activity.getError() == ErrorMessages.NOT_FOUND) {
    		bbar.findViewById(R.id.more_btn).setVisibility(View.GONE);
    		bbar.findViewById(R.id.more_btn_line).setVisibility(View.GONE);
    	}
    	updateErrors(bbar);
    	
      ViewGroup additionalInfoLayout = (ViewGroup) bbar.findViewById(R.id.expanded_info);
      if (activity.getCurrentlyExpandedView() != null) {
        YAAnimator.collapse(activity.getCurrentlyExpandedView(), true);
      }
      
      // The new panel and position are registered before the animation starts, so a scroll during
      // the expansion already tracks the new row.
      activity.setCurrentlyExpandedView(additionalInfoLayout, position);
      YAAnimator.expand(activity.getCurrentlyExpandedView(), new YAAnimator.AnimationCallback() {
  			@Override
  			public void animationEnd() {
        	// Scrolling waits until the expansion ends, so the list scrolls to the row at its
        	// grown size.
        	swl.smoothScrollToPosition(position);
        	Event.log(activity, "satisfaction", "call-log-listing-expand").putFrom(activity);
  			}
  		}); 
  	}
  }

	/**
	 * Applies one visibility to the action buttons, their divider lines and the triangle; with
	 * GONE they also give up their layout space.
	 */
	private void dynamicButtons(View bbar, int visibilty) {
		bbar.findViewById(R.id.more_btn).setVisibility(visibilty);
		bbar.findViewById(R.id.more_btn_line).setVisibility(visibilty);
		
		bbar.findViewById(R.id.save_btn).setVisibility(visibilty);
		bbar.findViewById(R.id.save_btn_line).setVisibility(visibilty);
		
		bbar.findViewById(R.id.call_btn).setVisibility(visibilty);
		
		bbar.findViewById(R.id.sms_btn).setVisibility(visibilty);
		
		bbar.findViewById(R.id.triangle).setVisibility(visibilty);
	}
  
  @Override
  public boolean onLongClickFrontView(int position) {
    // A long press saves the entry. Returning true consumes it, so no further long-click handling
    // runs.
    activity.onSave(getAndPrepareView(position), true);
    return true;
  }
  
  /**
   * Selects the row and closes any swiped-open rows before returning the row's child view. That
   * view can be null when pos is outside the visible window.
   */
  private View getAndPrepareView(int pos) {
    activity.setSelectedPos(pos);
    swl.closeOpenedItems();
    int wantedChild = getRelativePosition(pos);
    return swl.getChildAt(wantedChild);
  }

}
