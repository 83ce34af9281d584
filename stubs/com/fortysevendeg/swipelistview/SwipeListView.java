/*
 * Stand-in for SwipeListView of the 47deg SwipeListView library (com.fortysevendeg.swipelistview),
 * which no Maven registry serves. It is a small, independent replacement written from the way
 * this app uses it, not the library's code.
 *
 * What it does: a ListView whose rows can be swiped sideways. Each row's front view is found by
 * the id given in the layout attribute swipeFrontView (when the attribute is absent, or the row
 * has no such view, the row itself is the front). A horizontal drag past the touch slop, in a
 * direction the swipe mode allows, moves the front view (translationX) with the finger; released
 * past half the row's width it stays open at +/- the row width and onOpened is called, otherwise
 * it slides back. A tap on a front view calls onClickFrontView and a press held past the
 * long-press timeout calls onLongClickFrontView; the list's own item click does not fire for
 * these. Taps on clickable children inside a row (buttons) are left to those children.
 *
 * What it does not do: the other layout attributes (offsets, animation time, swipe actions other
 * than reveal, the swipeMode attribute, check drawables), choice mode, dismissing rows, onClosed
 * or other callbacks, and closing open rows when the list scrolls by fling. The back view
 * (swipeBackView) is only made visible when a swipe starts. The value returned by
 * onLongClickFrontView is ignored.
 */
package com.fortysevendeg.swipelistview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import is.ja.jandroid.R;

public class SwipeListView extends ListView {

    /** Rows swipe both ways. */
    public static final int SWIPE_MODE_DEFAULT = 0;
    /** No swiping; taps and long presses still work. */
    public static final int SWIPE_MODE_NONE = 1;
    /** Rows swipe to the right only. */
    public static final int SWIPE_MODE_RIGHT = 2;
    /** Rows swipe to the left only. */
    public static final int SWIPE_MODE_LEFT = 3;

    /** The action passed to onStartOpen: the front slides aside to reveal the back. */
    public static final int SWIPE_ACTION_REVEAL = 0;

    private static final long SLIDE_MILLIS = 200;

    private int touchSlop;
    private int longPressTimeout;
    private int frontViewId;
    private int backViewId;
    private int swipeMode = SWIPE_MODE_DEFAULT;
    private BaseSwipeListViewListener listener = new BaseSwipeListViewListener();
    private final List<View> openedFronts = new ArrayList<View>();

    // The gesture in progress. downPosition is INVALID_POSITION when no row is being tracked.
    private int downPosition = INVALID_POSITION;
    private View downRow;
    private View downFront;
    private float downX;
    private float downY;
    private boolean childHasTouch; // a clickable child took the DOWN, so the tap is its own
    private boolean moved;         // past the touch slop: neither a tap nor a long press
    private boolean swiping;
    private boolean longPressed;

    private final Runnable longPress = new Runnable() {
        @Override
        public void run() {
            if (downPosition == INVALID_POSITION || moved || childHasTouch) {
                return;
            }
            longPressed = true;
            cancelListTouch();
            listener.onLongClickFrontView(downPosition);
        }
    };

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SwipeListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SwipeListView);
            frontViewId = a.getResourceId(R.styleable.SwipeListView_swipeFrontView, 0);
            backViewId = a.getResourceId(R.styleable.SwipeListView_swipeBackView, 0);
            a.recycle();
        }
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        longPressTimeout = ViewConfiguration.getLongPressTimeout();
    }

    public void setSwipeMode(int swipeMode) {
        this.swipeMode = swipeMode;
    }

    public void setSwipeListViewListener(BaseSwipeListViewListener listener) {
        this.listener = listener != null ? listener : new BaseSwipeListViewListener();
    }

    /** Slides every open front view back to its resting place and forgets it. */
    public void closeOpenedItems() {
        for (View front : openedFronts) {
            front.animate().translationX(0).setDuration(SLIDE_MILLIS);
        }
        openedFronts.clear();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (isEnabled()) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    startGesture(ev);
                    childHasTouch = true; // until onTouchEvent gets this DOWN too
                    break;
                case MotionEvent.ACTION_MOVE:
                    trackMove(ev);
                    if (swiping) {
                        return true; // takes the gesture from the child
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    endGesture(ev);
                    break;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled()) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                childHasTouch = false;
                break;
            case MotionEvent.ACTION_MOVE:
                trackMove(ev);
                if (swiping || longPressed) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (endGesture(ev)) {
                    cancelListTouch(); // the list must not see an UP: no item click
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void startGesture(MotionEvent ev) {
        removeCallbacks(longPress);
        moved = swiping = longPressed = false;
        downX = ev.getX();
        downY = ev.getY();
        downPosition = pointToPosition((int) downX, (int) downY);
        if (downPosition == INVALID_POSITION) {
            return;
        }
        downRow = getChildAt(downPosition - getFirstVisiblePosition());
        View front = frontViewId != 0 ? downRow.findViewById(frontViewId) : null;
        downFront = front != null ? front : downRow;
        Rect bounds = new Rect(0, 0, downFront.getWidth(), downFront.getHeight());
        offsetDescendantRectToMyCoords(downFront, bounds);
        if (!bounds.contains((int) downX, (int) downY)) {
            downPosition = INVALID_POSITION; // outside the front view: the list handles it
            return;
        }
        postDelayed(longPress, longPressTimeout);
    }

    private void trackMove(MotionEvent ev) {
        if (downPosition == INVALID_POSITION || longPressed) {
            return;
        }
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        if (!moved) {
            if (Math.abs(dx) <= touchSlop && Math.abs(dy) <= touchSlop) {
                return;
            }
            moved = true;
            removeCallbacks(longPress);
            if (Math.abs(dx) > Math.abs(dy) && allows(dx > 0)) {
                startSwipe(dx > 0);
            }
        }
        if (swiping) {
            if (swipeMode == SWIPE_MODE_RIGHT) {
                dx = Math.max(dx, 0);
            } else if (swipeMode == SWIPE_MODE_LEFT) {
                dx = Math.min(dx, 0);
            }
            downFront.setTranslationX(dx);
            listener.onMove(downPosition, dx);
        }
    }

    private boolean allows(boolean right) {
        return swipeMode == SWIPE_MODE_DEFAULT
                || (right ? swipeMode == SWIPE_MODE_RIGHT : swipeMode == SWIPE_MODE_LEFT);
    }

    private void startSwipe(boolean right) {
        swiping = true;
        cancelListTouch();
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        openedFronts.remove(downFront);
        if (backViewId != 0) {
            View back = downRow.findViewById(backViewId);
            if (back != null) {
                back.setVisibility(View.VISIBLE);
            }
        }
        listener.onStartOpen(downPosition, SWIPE_ACTION_REVEAL, right);
        downFront.animate().cancel(); // the listener may have started closing this front
    }

    /** Ends the gesture; returns true when it was a swipe, a tap or a long press handled here. */
    private boolean endGesture(MotionEvent ev) {
        removeCallbacks(longPress);
        int position = downPosition;
        View front = downFront;
        boolean wasSwipe = swiping;
        boolean tap = position != INVALID_POSITION && !moved && !longPressed && !childHasTouch
                && ev.getActionMasked() == MotionEvent.ACTION_UP
                && ev.getEventTime() - ev.getDownTime() < longPressTimeout;
        boolean handled = wasSwipe || longPressed || tap;
        downPosition = INVALID_POSITION;
        moved = swiping = longPressed = false;
        if (wasSwipe) {
            float x = ev.getActionMasked() == MotionEvent.ACTION_UP ? front.getTranslationX() : 0;
            int width = downRow.getWidth();
            if (Math.abs(x) > width / 2f) {
                front.animate().translationX(x > 0 ? width : -width).setDuration(SLIDE_MILLIS);
                openedFronts.add(front);
                listener.onOpened(position, x > 0);
            } else {
                front.animate().translationX(0).setDuration(SLIDE_MILLIS);
            }
        } else if (tap) {
            listener.onClickFrontView(position);
        }
        downRow = downFront = null;
        return handled;
    }

    /** Resets the ListView's own touch handling (pressed row, pending clicks, scrolling). */
    private void cancelListTouch() {
        long now = SystemClock.uptimeMillis();
        MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0);
        super.onTouchEvent(cancel);
        cancel.recycle();
    }
}
