/*
 * Steps the user through a fixed sequence of gestures on the sample list. Each step limits the
 * allowed swipe direction, replaces the panel text and swaps a help image, and the matching
 * gesture calls nextStep to move on. The constructor calls nextStep once, and later calls come
 * from onOpened for swipes, onClickFrontView for the tap, and the activity's onSave for the long
 * tap. Two inflated copies of tutorial_panel are stacked in one FrameLayout: slideDescription
 * swaps which reference is the front panel, slides the new one in and slides the old one out. Text
 * and image updates are scheduled on short-lived threads that sleep and then post to the UI
 * thread. Posts for slides and images are dropped if currentStep has changed by then.
 */
package is.ja.jandroid;

import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fortysevendeg.swipelistview.SwipeListView;

public class TutorialSwipeListener extends CallLogSwipeListener {
    /**
     * Milliseconds a "Correct!" message stays before the next instruction slides in. The tap step
     * waits four times as long.
     */
    public static final int DISPLAY_TIME = 900;

    /**
     * Static, but reassigned every time a listener is constructed.
     */
    private static int BG_COLOR;

    /**
     * Full opacity. onMove scales down from this value while the user swipes.
     */
    public static final float IMAGE_ALPHA = 1.0f;
    private int SLIDE_DURATION = 600;
    private int FADE_DURATION = 300;

    /**
     * Holds the alpha that onMove last applied, so clearHelpImage fades from that value instead of
     * jumping back to full.
     */
    private float currentImageAlpha = IMAGE_ALPHA;

    /**
     * True only from the TAP step until COMPLETED, so taps on a row are ignored at other times.
     */
    private boolean enableClick = false;
    private STEPS currentStep = STEPS.NONE;
    private SwipeListView swl;
    TutorialActivity activity;

    /**
     * Measured once for onMove. The slide animations call getScreenWidth again themselves.
     */
    private final float screenWidth;

    /**
     * tutorialPanel is the panel currently in front. slideDescription swaps it with tutorialPanel2
     * before filling it.
     */
    LinearLayout tutorialPanel;
    LinearLayout tutorialPanel2;
    /**
     * The animation objects are shared across all steps, so a listener set on slideIn or alphaOut
     * stays attached until it is replaced.
     */
    final Animation alphaIn;
    final AnimationSet slideIn;
    final Animation alphaOut;
    final AnimationSet slideOut;
    ImageView image = null;
    /**
     * Lets onOpened advance the tutorial. It is false during LONG_TAP and TAP, so opening a row
     * then only closes it again.
     */
    boolean swipeAllowed;

    TutorialSwipeListener(SwipeListView swl, TutorialActivity activity) {
        super(swl, activity);
        this.swl = swl;
        this.activity = activity;

        // getScreenWidth reads the activity field, so it must run after that field is assigned
        // above.
        screenWidth = getScreenWidth();

        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);

        LinearLayout list_wrapper = (LinearLayout) activity.findViewById(R.id.list_wrapper);

        BG_COLOR = activity.getResources().getColor(R.color.grey20);
        tutorialPanel = (LinearLayout)activity.getLayoutInflater().inflate(R.layout.tutorial_panel, null);
        tutorialPanel2 = (LinearLayout)activity.getLayoutInflater().inflate(R.layout.tutorial_panel, null);
        // Each panel is at least a third of the display height. A 1920 px tall display gives 640
        // px.
        tutorialPanel.setMinimumHeight(size.y / 3);
        tutorialPanel2.setMinimumHeight(size.y / 3);
        FrameLayout panelContainer = new FrameLayout(activity);
        panelContainer.setBackgroundColor(BG_COLOR);
        panelContainer.addView(tutorialPanel);
        panelContainer.addView(tutorialPanel2);

        // Index 0 places the panel container before the list inside list_wrapper.
        list_wrapper.addView(panelContainer, 0);

        image = new ImageView(activity);
        image.setAlpha(IMAGE_ALPHA);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        p.addRule(RelativeLayout.CENTER_IN_PARENT);
        // 100 raw pixels, not converted from dp.
        image.setPadding(0, 100, 0, 0);
        image.setLayoutParams(p);
        final TutorialActivity act = activity;
        // The image is added through runOnUiThread. On the UI thread this runs at once, and from
        // any other thread it is posted.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RelativeLayout container = (RelativeLayout)act.findViewById(android.R.id.content).findViewById(R.id.container);
                container.addView(image);
                image.setClickable(false);
            }
        });

        // Moves from NONE to SWIPE_RIGHT, which schedules the first slide and help image.
        nextStep();

        //Fade in tutorial info-panel
        alphaIn = new AlphaAnimation(0.0f, 1.0f);
        alphaIn.setDuration(FADE_DURATION);
        alphaIn.setFillAfter(true);

        //Slide in new description
        slideIn = new AnimationSet(true);
        slideIn.addAnimation(new AlphaAnimation(0.0f, 1.0f));
        // Moves from one screen width to the left of the panel's place to its place, with no
        // vertical change. At 1080 px wide, that is x from -1080 to 0.
        TranslateAnimation transIn = new TranslateAnimation(Animation.ABSOLUTE, -getScreenWidth(),
            Animation.ABSOLUTE, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        slideIn.addAnimation(transIn);
        slideIn.setFillAfter(true);
        slideIn.setDuration(SLIDE_DURATION);

        //Fade out tutorial info-panel
        alphaOut = new AlphaAnimation(1.0f, 0.0f);
        alphaOut.setDuration(FADE_DURATION);
        alphaOut.setFillAfter(true);

        //Slide out old description
        slideOut = new AnimationSet(true);
        slideOut.addAnimation(new AlphaAnimation(1.0f, 0.0f));
        // The reverse direction: from the panel's place to one screen width to the right.
        TranslateAnimation transOut = new TranslateAnimation(Animation.ABSOLUTE, 0.0f,
            Animation.ABSOLUTE, getScreenWidth(), Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        slideOut.addAnimation(transOut);
        slideOut.setFillAfter(true);
        slideOut.setDuration(SLIDE_DURATION);
    }

        private float getScreenWidth() {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            return displaymetrics.widthPixels;
        }


        @Override
        public void onMove(int position, float x) {
            // Only a drag in the direction the current step expects fades the hint. Alpha falls
            // linearly and reaches 0 at half the screen width. At width 1080 and x 270, alpha is 1
            // × (1 − 270/540) = 0.5.
            if (currentStep == STEPS.SWIPE_RIGHT && x > 0.0 || currentStep == STEPS.SWIPE_LEFT && x < 0.0) {
                currentImageAlpha = IMAGE_ALPHA * (1 - Math.abs(x) / (screenWidth / 2.0f));
                image.setAlpha(currentImageAlpha);
            }

            // When the drag sign is opposite to the parent's currentRight flag, the row view is
            // held at x 0, so it does not follow the finger.
            if (x > 0.0 && !currentRight) {
                // Children are indexed relative to the first visible row. Position 5 with first
                // visible 3 is child 2.
                View v = swl.getChildAt(position - swl.getFirstVisiblePosition());
                v.setX(0);
                v.requestLayout();
            } else if (x < 0.0 && currentRight) {
                View v = swl.getChildAt(position - swl.getFirstVisiblePosition());
                v.setX(0);
                v.requestLayout();
            }
        }

        @Override
        public void onOpened(int position, boolean toRight) {
            // Every opened row is closed at once. The tutorial advances only while swipeAllowed is
            // set.
            swl.closeOpenedItems();
            if (swipeAllowed) {
                nextStep();
            }
        }

        @Override
        void updateErrors(View v) {
        }

        @Override
        public void onClickFrontView(int position) {
            // The parent's click handling runs first, then the tutorial moves from TAP to
            // COMPLETED.
            if (enableClick) {
                super.onClickFrontView(position);
                nextStep();
            }
        }

        void nextStep(){
            // Advances by ordinal. The switch then sets gesture limits, text and image for the new
            // step.
            currentStep = currentStep.next();
            switch (currentStep) {
                case SWIPE_RIGHT:
                    swipeAllowed = true;
                    swl.setSwipeMode(SwipeListView.SWIPE_MODE_RIGHT);
                    // Slides in straight away with header and title. The image waits
                    // SLIDE_DURATION, so it appears as the slide ends.
                    slideDescription(
                        "Welcome to Já i Símann",
                        "Follow this small tutorial to get familiar with the app and how to use it.",
                        "Swipe right to make a phone  call.",
                        0
                    );

                    setHelpImage(R.drawable.swipe_right, SLIDE_DURATION, AnimationDirection.RIGHT);
                    break;
                case SWIPE_LEFT:
                    swipeAllowed = true;
                    swl.setSwipeMode(SwipeListView.SWIPE_MODE_LEFT);
                    // "Correct!" fades into the current front panel at once. After DISPLAY_TIME
                    // the next instruction slides in, and the image waits 600 + 900 = 1500 ms to
                    // match.
                    fadeDescription(
                        "Correct!",
                        0
                    );
                    slideDescription(
                        "Swipe left to send an SMS.",
                        DISPLAY_TIME
                    );

                    clearHelpImage();
                    setHelpImage(R.drawable.swipe_left, SLIDE_DURATION + DISPLAY_TIME, AnimationDirection.LEFT);
                    break;
                case LONG_TAP:
                    // Reset so clearHelpImage below fades from full opacity, not from whatever
                    // alpha the last swipe left behind.
                    currentImageAlpha = IMAGE_ALPHA;
                    activity.saveLongTapAllowed = true;
                    swipeAllowed = false;
                    // Swipes no longer advance here, and the mode returns to the library default.
                    swl.setSwipeMode(SwipeListView.SWIPE_MODE_DEFAULT);
                    fadeDescription(
                            "Correct!",
                            0
                    );
                    slideDescription(
                        "Tap and hold an entry to save to the phone's contact list.",
                        DISPLAY_TIME
                    );
                    clearHelpImage();
                    setHelpImage(R.drawable.long_press, SLIDE_DURATION + DISPLAY_TIME, AnimationDirection.UP);
                    break;
                case TAP:
                    // From now on a long tap no longer advances, and a save press only shows its
                    // explanation toast.
                    activity.saveLongTapAllowed = false;
                    activity.saveButtonAllowed = true;
                    fadeDescription(
                        "Correct! In normal operation, you would be able to cancel the operation before proceeding.",
                        0
                    );
                    // The longer message stays 4 × 900 = 3600 ms. The image follows at 600 + 3600
                    // = 4200 ms.
                    slideDescription(
                        "Tap an entry to see more options.",
                        DISPLAY_TIME*4
                    );
                    clearHelpImage();
                    setHelpImage(R.drawable.press, SLIDE_DURATION + DISPLAY_TIME*4, AnimationDirection.UP);
                    enableClick = true;
                    break;
                case COMPLETED:
                    swipeAllowed = true;
                    // No swipe direction is allowed once the tutorial is complete.
                    swl.setSwipeMode(SwipeListView.SWIPE_MODE_NONE);
                    fadeDescription(
                        "Correct!",
                        0
                    );
                    // This listener shows the button panel as the final slide starts. Because
                    // slideIn is shared, it stays attached for any later slide.
                    slideDescription(
                        null,
                        "This tutorial is available from the Options menu.",
                        null,
                        DISPLAY_TIME,
                        new Animation.AnimationListener(){
                            @Override
                            public void onAnimationStart(Animation animation) {
                                showButtons();
                            }
                            @Override
                            public void onAnimationEnd(Animation animation) {
                            }
                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        }
                    );
                    enableClick = false;
                    clearHelpImage();
                    break;
                case NONE:
                default:
                    break;
            }
        }

        private void showButtons(){
            // Acts on whichever panel is in front when called, which is the one that has just been
            // swapped in and started sliding.
            tutorialPanel.findViewById(R.id.description).setVisibility(View.GONE);
            tutorialPanel.findViewById(R.id.btnPanel).setVisibility(View.VISIBLE);
        }

        /**
         * Each call runs on its own thread, counting its delay from the moment of the call. Calls
         * are not queued, and the drawable is set on the UI thread after the delay, unless the
         * step has moved on by then.
         */
        private void setHelpImage(final int drawable, final int delay, AnimationDirection animationDirection) {
            final STEPS step = currentStep;
            new Thread() {
                @Override
                public void run() {
                    try {
                        // An interrupt only ends the wait early, and the update is still posted.
                        sleep(delay);
                    } catch (InterruptedException e) {
                        // ignore
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (step != currentStep) return;
                            image.setImageDrawable(activity.getResources().getDrawable(drawable));
                            image.setAlpha(IMAGE_ALPHA);
                            Animation a = new AlphaAnimation(0.0f, 1.0f);
                            a.setDuration(300);
                            a.setFillAfter(true);
                            image.startAnimation(a);
                        }
                    });
                }
            }.start();
        }

        private void clearHelpImage() {
            // Fades from the last alpha to 0 over 300 ms. After a half swipe this is from 0.5.
            // fillAfter keeps the image hidden until setHelpImage starts its own fade-in.
            Animation a = new AlphaAnimation(currentImageAlpha, 0.0f);
            a.setDuration(300);
            a.setFillAfter(true);
            image.startAnimation(a);
        }

        /**
         * Unlike slideDescription, this has no step check. After the delay it fades the front
         * panel's three text views out, then on end clears header and title, sets the description
         * and fades all three back in.
         */
        private void fadeDescription(final String description, final int delay) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        sleep(delay);
                    } catch (InterruptedException e) {
                        // ignore
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final TextView headerView = (TextView) tutorialPanel.findViewById(R.id.header);
                            final TextView titleView = (TextView) tutorialPanel.findViewById(R.id.title);
                            final TextView descriptionView = (TextView) tutorialPanel.findViewById(R.id.description);
                            alphaOut.setAnimationListener( new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    headerView.setText("");
                                    titleView.setText("");
                                    descriptionView.setText(description);
                                    headerView.startAnimation(alphaIn);
                                    titleView.startAnimation(alphaIn);
                                    descriptionView.startAnimation(alphaIn);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }
                            });
                            // Clears any horizontal offset on the description view before the
                            // fade.
                            descriptionView.setX(0);
                            headerView.startAnimation(alphaOut);
                            titleView.startAnimation(alphaOut);
                            descriptionView.startAnimation(alphaOut);
                        }
                    });
                }
            }.start();
        }

        /**
         * Overloads pass null for omitted header, title or listener. A null header or title hides
         * that view, and a null listener leaves slideIn's current listener in place.
         */
        private void slideDescription(final String description, final int delay) {
            slideDescription(null, null, description, delay, null);
        }

        private void slideDescription(final String header, final String title, final String description, final int delay) {
            slideDescription(header, title, description, delay, null);
        }

        private void slideDescription(final String description, final int delay, Animation.AnimationListener animationListener) {
            slideDescription(null, null, description, delay, animationListener);
        }

        private void slideDescription(final String header, final String title, final String description, final int delay
            , Animation.AnimationListener animationListener) {
            // The step is captured now and compared after the delay, so a slide scheduled for an
            // earlier step is dropped.
            final STEPS step = currentStep;
            new Thread() {
                @Override
                public void run() {
                    try {
                        sleep(delay);
                    } catch (InterruptedException e) {
                        // ignore
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (step != currentStep) return;
                            // After the swap, the panel that was behind receives the new text and
                            // slides in, while the former front panel slides out.
                            LinearLayout tmp = tutorialPanel;
                            tutorialPanel = tutorialPanel2;
                            tutorialPanel2 = tmp;
                            TextView hdrView = (TextView) tutorialPanel.findViewById(R.id.header);
                            if (header == null) {
                                // INVISIBLE keeps the view's space in the layout, unlike GONE.
                                hdrView.setVisibility(View.INVISIBLE);
                            } else {
                                hdrView.setVisibility(View.VISIBLE);
                                hdrView.setText(header);
                            }
                            TextView titView = (TextView) tutorialPanel.findViewById(R.id.title);
                            if (title == null) {
                                titView.setVisibility(View.INVISIBLE);
                            } else {
                                titView.setVisibility(View.VISIBLE);
                                titView.setText(title);
                            }
                            ((TextView) tutorialPanel.findViewById(R.id.description)).setText(description);
                            // Only replaced when a listener is given, so an earlier one otherwise
                            // stays on the shared animation.
                            if (animationListener != null)
                                slideIn.setAnimationListener(animationListener);
                            tutorialPanel.startAnimation(slideIn);
                            tutorialPanel2.startAnimation(slideOut);
                        }
                    });
                }
            }.start();
        }


        enum STEPS {
            NONE, SWIPE_RIGHT, SWIPE_LEFT, LONG_TAP, TAP, COMPLETED;
            STEPS next(){
                // Wraps by taking the ordinal modulo the six values. TAP (4) gives COMPLETED (5),
                // and COMPLETED (5) gives 6 % 6 = 0, NONE.
                int index = (this.ordinal()+1)%values().length;
                return values()[index];
            }
        }

    enum AnimationDirection {
        LEFT, RIGHT, UP
    }
    }
