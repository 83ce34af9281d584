/*
 * Stand-in for BaseSwipeListViewListener of the 47deg SwipeListView library
 * (com.fortysevendeg.swipelistview), which no Maven registry serves. It is the callback class
 * the stand-in SwipeListView calls; every method does nothing, and onLongClickFrontView returns
 * false. It has only the callbacks this app overrides.
 */
package com.fortysevendeg.swipelistview;

public class BaseSwipeListViewListener {

    /** A swipe on the row at position has begun; action is SwipeListView.SWIPE_ACTION_REVEAL. */
    public void onStartOpen(int position, int action, boolean right) {
    }

    /** The row's front view has been dragged to x pixels from its resting place. */
    public void onMove(int position, float x) {
    }

    /** The row was released past half its width and stays open to the right or left. */
    public void onOpened(int position, boolean toRight) {
    }

    /** A tap on the row's front view. */
    public void onClickFrontView(int position) {
    }

    /** A press held on the row's front view past the long-press timeout. */
    public boolean onLongClickFrontView(int position) {
        return false;
    }
}
