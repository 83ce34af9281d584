/*
 * Animates a view's height open or shut by driving its layout params height from a ValueAnimator,
 * and meanwhile sets the shared static CallLogViewBinder.disableViewUpdate flag so call-log view
 * updates are held off. Expanding measures the view with unconstrained specs and grows it from 0
 * to that height; collapsing shrinks it from its current height to 0 and then hides it. Each
 * animation start that sets the flag bumps blockingStarts, so a delayed clear left over from an
 * earlier collapse can tell that a newer animation now owns the flag. An optional callback runs
 * from onAnimationEnd, after the flag and visibility are handled.
 */
package is.ja.jandroid;

import android.view.View;
import android.view.ViewGroup;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;

public class YAAnimator {
    /**
     * Bumped at every animation start that sets disableViewUpdate; a delayed clear snapshots it
     * and clears the flag only if it is unchanged after the wait.
     */
    private static volatile int blockingStarts;

    /**
     * Called at the end of onAnimationEnd, after visibility and the update flag have been handled.
     */
    static interface AnimationCallback {
        void animationEnd();
    }

    static void expand(final View view) {
        animateExpanding(view, null);
    }

    static void expand(final View view, AnimationCallback ac) {
        animateExpanding(view, ac);
    }

    /**
     * With delayEnableViewUpdate true, updates are blocked from the collapse's start until 500 ms
     * after its end; with false, the flag is left alone at start and cleared as soon as the
     * collapse ends.
     */
    static void collapse(final View view, boolean delayEnableViewUpdate) {
        animateCollapsing(view, delayEnableViewUpdate, null);
    }

    static void collapse(final View view, boolean delayEnableViewUpdate, AnimationCallback ac) {
        animateCollapsing(view, delayEnableViewUpdate, ac);
    }

    private static void animateCollapsing(final View contentParent, final boolean delayEnableViewUpdate, final AnimationCallback ac) {
        // The current laid-out height is the start value, so a view that has not been laid out yet
        // reports 0 and animates from 0 to 0.
        int origHeight = contentParent.getHeight();

        ValueAnimator animator = createHeightAnimator(contentParent,
                                                      origHeight, 0);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                if (delayEnableViewUpdate) {
                    CallLogViewBinder.disableViewUpdate = true;
                    blockingStarts++;
                }
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Hidden once the height reaches 0 so it takes no space; its layout params height
                // stays 0 until an expand sets it again.
                contentParent.setVisibility(View.GONE);

                if (delayEnableViewUpdate) {
                    // Clears the flag 500 ms after the animation ends, on a separate thread, so
                    // updates stay blocked a little past the collapse, unless another animation
                    // has set it since. An interrupt skips the wait but not that check.
                    final int starts = blockingStarts;
                    new Thread() {
                        public void run() {
                            try {
                                sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (starts == blockingStarts) {
                                CallLogViewBinder.disableViewUpdate = false;
                            }
                        }
                    }.start();
                } else {
                    // Without the delay the flag is cleared at once, even though this collapse
                    // never set it.
                    CallLogViewBinder.disableViewUpdate = false;
                }

                if (ac != null) {
                    ac.animationEnd();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        animator.start();
    }

    private static void animateExpanding(final View contentParent, final AnimationCallback ac) {

        // Made visible before the first update so each height step is drawn.
        contentParent.setVisibility(View.VISIBLE);

        // With both specs UNSPECIFIED the view reports its natural height as if it had unlimited
        // width, so that measured height is the expand target.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        contentParent.measure(widthSpec, heightSpec);
        int newHeight = contentParent.getMeasuredHeight();

        ValueAnimator animator = createHeightAnimator(contentParent, 0,
                newHeight);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                // Expanding always blocks updates and clears the flag right at its end; the bump
                // also makes any pending delayed clear from a collapse skip its reset.
                CallLogViewBinder.disableViewUpdate = true;
                blockingStarts++;
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                CallLogViewBinder.disableViewUpdate = false;

                if (ac != null) {
                    ac.animationEnd();
                }

            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        animator.start();
    }

    private static ValueAnimator createHeightAnimator(final View contentParent,
                                                      int start, int end) {
        // ofInt yields Integer steps between start and end over DURATION ms, e.g. 0 to 120 passes
        // through intermediate heights such as 40 and 80.
        ValueAnimator animator = ValueAnimator.ofInt(start, end);

        // The same params object is changed and reapplied on every frame; setLayoutParams makes
        // the view lay out again at the new height.
        final ViewGroup.LayoutParams layoutParams = contentParent
                .getLayoutParams();

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int value = (Integer) valueAnimator.getAnimatedValue();
                layoutParams.height = value;
                contentParent.setLayoutParams(layoutParams);
            }
        });
        animator.setDuration(DURATION);
        return animator;
    }

    /**
     * Length in milliseconds of both the expand and the collapse.
     */
    public static final int DURATION = 300;

}
