/*
 * Custom view with three cards, a center drop zone and a selected-text image that sends. A card is
 * chosen either by pressing it and releasing over centerView or by holding it still for a second.
 * The choice fades the card out, fades its matching selector in, restores the card chosen before
 * and reports the index through Callback. Holding or swiping up on the selected-text image calls
 * onSend. Pressing a card or that image suspends the parent's scrolling through the callback until
 * the finger lifts, while a Handler loop bounces the cards on a timer until stopped.
 */
package me.brivira.sendeeapp.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;

import me.brivira.sendeeapp.R;
import me.brivira.sendeeapp.themes.Theme;
import me.brivira.sendeeapp.util.SwipeDetector;

public class CardSelector extends FrameLayout {

    private static final int DEFAULT_ANIMATION_DURATION = 300;
    /**
     * Hold time in ms before longPressedRunnable fires; lifting or leaving the pressed view's
     * bounds first cancels it.
     */
    private static final int LONG_PRESS_TIME = 1000; // 1 sec.

    private ImageView ivModal;
    private ImageView ivUnselected;
    private ImageView ivSelector1;
    private ImageView ivSelector2;
    private ImageView ivSelector3;
    private ImageView btnCard1;
    private ImageView btnCard2;
    private ImageView btnCard3;
    private View previousButton;
    private View previousSelector;
    private LinearLayout llSelectedTextContainer;
    private ImageView ivSelectedText;
    private View root;
    private View centerView;
    private Callback callback;
    private View clickedView;
    private Runnable animationRunnable;
    /**
     * Delay before the next bounce. It starts at 3000 ms and becomes 5000 ms after the first
     * bounce ends; stopBtnBounceAnimation does not reset it, so a restarted loop waits 5000 ms.
     */
    private long TIME_BETWEEN_ANIMATIONS = 3000;

    /**
     * Every fade started by hide or show, kept so cancelAnimations can finish them; entries are
     * removed only there.
     */
    private ArrayList<ValueAnimator> animators = new ArrayList<>();

    /**
     * Scratch objects reused by isClickInViewBounds, which runs on every move event, so nothing is
     * allocated per event.
     */
    private Rect outRect = new Rect();
    private int[] location = new int[2];
    /**
     * Zero-based index of the chosen card; init sets it to 0 before any touch.
     */
    private int selectedCard = -1;
    private ScrollView scrollView;

    /**
     * Created with the constructing thread's looper; it carries both the long-press check and the
     * bounce loop.
     */
    private final Handler handler = new Handler();

    /**
     * Fed only the events of gestures that began on ivSelectedText; an upward swipe sends and is
     * consumed, and other directions are ignored.
     */
    private GestureDetector swipeDetector = new GestureDetector(getContext(), new SwipeDetector() {
        @Override
        public boolean onSwipe(Direction direction) {
            if (direction == Direction.up) {
                send();
                return true;
            }
            return false;
        }
    });

    public int getSelectedIndex() {
        return selectedCard;
    }

    /**
     * Set by the host; every call below is skipped while it is null.
     */
    public interface Callback {
        /**
         * called when card selected
         * @param i index zero based 0,1,2
         */
        void onCardSelected(int i);
        /**
         * Fired by an upward swipe on ivSelectedText or by holding it for LONG_PRESS_TIME.
         */
        void onSend();
        /**
         * Receives false when a card or ivSelectedText is pressed and true on release or cancel.
         */
        void scrollEnabled(boolean enabled);
        void onModalImageClick();
    }

    public CardSelector(Context context) {
        super(context);
        init(context, null);
    }

    public CardSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CardSelector(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public CardSelector(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Does nothing on click, but attaching it makes each card clickable, so the card's own touch
     * handling claims ACTION_DOWN and the later move and up events keep reaching touchListener.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

        }
    };

    /**
     * Runs LONG_PRESS_TIME after a press that stayed inside its view; a view made unclickable,
     * such as the current card, is ignored.
     */
    private Runnable longPressedRunnable = new Runnable() {
        @Override
        public void run() {

            if(clickedView != null && clickedView.isClickable()) {
                handleTouch(clickedView.getId());
            }

        }
    };


    /**
     * Shared by the three cards and ivSelectedText. clickedView records which one got ACTION_DOWN
     * and every later branch reads it. Returning false lets the view's own touch handling still
     * run.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                clickedView = view;

                if ((clickedView.getId() == btnCard1.getId() ||
                        clickedView.getId() == btnCard2.getId() ||
                        clickedView.getId() == btnCard3.getId() ||
                        clickedView.getId() == ivSelectedText.getId())
                        && callback != null) {
                    // disable parent scroll view scrolling
                    callback.scrollEnabled(false);
                }

                // post delayed runnable
                handler.postDelayed(longPressedRunnable, LONG_PRESS_TIME);
            }

            if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                // Canceled by Up button or an interrupted gesture
                handler.removeCallbacks(longPressedRunnable);

            } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                // Raw coordinates are screen-based, as isClickInViewBounds expects. Once the
                // finger leaves, the long press is dropped even if it comes back.
                if (!isClickInViewBounds(clickedView, (int) motionEvent.getRawX(), (int) motionEvent.getRawY())) {
                    handler.removeCallbacks(longPressedRunnable);
                }
            }

            if ((motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL)
                    && callback != null) {
                //enable scrollView scrolling again
                callback.scrollEnabled(true);
            }
            // touch up handling
            // A card is chosen on release only when the finger is lifted inside centerView, so the
            // cards work by drag-and-drop onto the center. Releases that start on the
            // selected-text image are left to the swipe detector.
            if (motionEvent.getAction() == MotionEvent.ACTION_UP && clickedView.getId() != ivSelectedText.getId()) {
                int x = (int) motionEvent.getRawX();
                int y = (int) motionEvent.getRawY();

                // The test is against centerView, not the card: a card dragged and released at a
                // point inside centerView's screen rectangle is selected, while releasing
                // elsewhere selects nothing.
                if (isClickInViewBounds(centerView, x, y)) {
                    if (view.isClickable()) {
                        handleTouch(view.getId());
                    }
                }
            }

            if (clickedView.getId() == ivSelectedText.getId()) {
                swipeDetector.onTouchEvent(motionEvent);
            }
            return false;
        }
    };

    /**
     * Inflates the layout unattached and wires the listeners. It then sets the start state: card 0
     * chosen, cards and unselected image gone, selected-text row and second selector visible,
     * themed images loaded, and root added last.
     */
    private void init(Context context, AttributeSet attrs) {
        setClickable(true);
        root = LayoutInflater.from(context).inflate(R.layout.view_selector_test, this, false);
        centerView = root.findViewById(R.id.centerView);
        ivUnselected = root.findViewById(R.id.ivUnselected);
        ivSelector1 = root.findViewById(R.id.ivSelector1);
        ivSelector2 = root.findViewById(R.id.ivSelector2);
        ivSelector3 = root.findViewById(R.id.ivSelector3);
        btnCard1 = root.findViewById(R.id.btnCard1);
        btnCard2 = root.findViewById(R.id.btnCard2);
        btnCard3 = root.findViewById(R.id.btnCard3);
        ivSelectedText = root.findViewById(R.id.ivSelectedText);
        ivModal = root.findViewById(R.id.ivModal);
        llSelectedTextContainer = root.findViewById(R.id.llSelectedTextContainer);

        // ImageViews are not clickable by default; this lets it keep getting a gesture after
        // ACTION_DOWN and pass the isClickable check in longPressedRunnable.
        ivSelectedText.setClickable(true);

        //set on click listener;
        btnCard1.setOnClickListener(buttonClickListener);
        btnCard2.setOnClickListener(buttonClickListener);
        btnCard3.setOnClickListener(buttonClickListener);
        ivModal.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onModalImageClick();
                }
            }
        });

        //set touch listener;
        btnCard1.setOnTouchListener(touchListener);
        btnCard2.setOnTouchListener(touchListener);
        btnCard3.setOnTouchListener(touchListener);
        ivSelectedText.setOnTouchListener(touchListener);

        selectedCard = 0;
        btnCard1.setVisibility(View.GONE);
        btnCard3.setVisibility(View.GONE);
        btnCard2.setVisibility(View.GONE);
        ivUnselected.setVisibility(View.GONE);
        llSelectedTextContainer.setVisibility(View.VISIBLE);
        ivSelector2.setVisibility(View.VISIBLE);

        Theme.load("card_selected_text_free.png", ivSelectedText);
        Theme.load("card_selector_free.png", ivSelector1);
        ivSelector1.setAlpha(1.0f);
        Theme.load("ic_modal.png", ivModal);
        addView(root);
    }

    /**
     * Does nothing when no loop is running. Nulling animationRunnable also keeps a bounce in
     * progress from scheduling the next one.
     */
    public void stopBtnBounceAnimation() {
        if (handler != null && animationRunnable != null) {
            handler.removeCallbacks(animationRunnable);
            animationRunnable = null;
        }
    }

    public void startBtnBounceAnimation() {
        animationRunnable = new Runnable() {
            @Override
            public void run() {
                Animation shake = AnimationUtils.loadAnimation(getContext(), R.anim.bounce_anim);
                shake.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The first bounce waits 3000 ms and every later one 5000 ms. Each
                        // finished bounce schedules the next, so the loop runs until
                        // stopBtnBounceAnimation removes the pending post or the runnable.
                        TIME_BETWEEN_ANIMATIONS = 5000;
                        if (animationRunnable != null) {
                            startBtnBounceAnimation();
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                // One Animation instance is started on all three cards so they bounce together.
                btnCard1.startAnimation(shake);
                btnCard2.startAnimation(shake);
                btnCard3.startAnimation(shake);
            }
        };
        handler.postDelayed(animationRunnable, TIME_BETWEEN_ANIMATIONS);
    }

    /**
     * Swaps the selected-text artwork for its reply variant; the selection state is unchanged.
     */
    public void setToReply() {
        Theme.load("card_selected_text_reply_free.png", ivSelectedText);
        Theme.load("card_selector_free.png", ivSelector1);
    }

    /**
     * Both selection paths check isClickable, so this card can't be chosen. selectCard makes the
     * previously chosen card clickable again, so if this was the current card, choosing another
     * re-enables it.
     */
    public void disableCardA() {
        btnCard1.setClickable(false);
    }

    public void disableCardB() {
        btnCard2.setClickable(false);
    }

    public void disableCardC() {
        btnCard3.setClickable(false);
    }
    /**
     * End state after sending: interactive views gone, only ivSelector1 shown with the completed
     * image, and every selector's alpha reset to full.
     */
    public void setDone() {
        btnCard1.setVisibility(View.GONE);
        btnCard2.setVisibility(View.GONE);
        btnCard3.setVisibility(View.GONE);
        ivSelectedText.setVisibility(View.GONE);
        ivModal.setVisibility(View.GONE);
        ivUnselected.setVisibility(View.GONE);
        Theme.load("send_completed.png", ivSelector1);
        ivSelector1.setAlpha(1.0f);
        ivSelector1.setVisibility(View.VISIBLE);
        ivSelector2.setAlpha(1.0f);
        ivSelector2.setVisibility(View.GONE);
        ivSelector3.setAlpha(1.0f);
        ivSelector3.setVisibility(View.GONE);
    }

    /**
     * Fades alpha from its current value to 0 without changing visibility, so the view keeps its
     * layout space. animationParams holds duration, then start delay, in ms; a missing entry keeps
     * the animator's default, e.g. hide(btn, 100) lasts 100 ms with no delay.
     */
    private void hide(final View view, long... animationParams) {
        ValueAnimator anim = ValueAnimator.ofFloat(view.getAlpha(), 0f);
        if (animationParams != null) {
            if(animationParams.length > 0)
                anim.setDuration(animationParams[0]);
            if(animationParams.length > 1)
                anim.setStartDelay(animationParams[1]);
        } else {
            anim.setDuration(DEFAULT_ANIMATION_DURATION);
        }
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                view.setAlpha((Float)animation.getAnimatedValue());
            }
        });
        anim.start();
        synchronized (this) {
            animators.add(anim);
        }
    }

    /**
     * Makes the view visible and always fades from 0 to 1, so a view already at alpha 0.5 restarts
     * from 0.
     */
    private void show(final View view, long... animationParams) {
        view.setVisibility(View.VISIBLE);

        ValueAnimator anim = ValueAnimator.ofFloat(0,1f);
        if (animationParams != null) {
            if(animationParams.length > 0)
                anim.setDuration(animationParams[0]);
            if(animationParams.length > 1)
                anim.setStartDelay(animationParams[1]);
        } else {
            anim.setDuration(DEFAULT_ANIMATION_DURATION);
        }
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                view.setAlpha((Float) animation.getAnimatedValue());
            }
        });
        anim.start();
        synchronized (this) {
            animators.add(anim);
        }
    }

    /**
     * end() jumps each fade to its final alpha and runs its last update, so each view is at its
     * target before selectCard starts new fades and no two animators drive one alpha.
     */
    private void cancelAnimations() {
        synchronized (this) {
            for(ValueAnimator i : animators) {
                i.end();
            }

            animators.clear();
        }
    }

    private void showSelectedTextIfNeed() {
        // Alpha below 0.9 counts as hidden: a row left at 0.5 by an interrupted fade is faded in
        // again over 300 ms.
        if(llSelectedTextContainer.getVisibility() == View.GONE || llSelectedTextContainer.getAlpha() < 0.9) {
            show(llSelectedTextContainer, 300);
        }
    }

    /**
     * The drawing rect gives the view's area in its own coordinates; shifting it by its screen
     * position makes it comparable with raw event coordinates. Example: a 200x200 view at screen
     * (100, 400) covers 100..300 by 400..600, so (150, 450) is inside and (300, 450) is not,
     * because the right and bottom edges are excluded.
     */
    private boolean isClickInViewBounds(View view, int x, int y) {
        view.getDrawingRect(outRect);
        view.getLocationOnScreen(location);
        outRect.offset(location[0], location[1]);
        return outRect.contains(x, y);
    }

    /**
     * Maps a view id to its card index and selection; ivSelectedText sends instead. onCardSelected
     * is reported after every call, a send included, carrying the current index.
     */
    private void handleTouch(int viewId) {
        switch (viewId) {
            case R.id.btnCard1: {
                selectedCard = 0;
                selectCard(btnCard1, ivSelector1);
                break;
            }
            case R.id.btnCard2: {
                selectedCard = 1;
                selectCard(btnCard2, ivSelector2);
                break;
            }
            case R.id.btnCard3: {
                selectedCard = 2;
                selectCard(btnCard3, ivSelector3);
                break;
            }
            case R.id.ivSelectedText: {
                send();
                break;
            }
        }

        if (callback != null) {
            callback.onCardSelected(selectedCard);
        }
    }

    /**
     * The previous card fades back in over 300 ms after a 70 ms delay while the chosen one fades
     * out in 100 ms. Making the chosen card unclickable keeps both selection paths from picking it
     * again until another card is chosen.
     */
    private void selectCard(View btn, View selector) {
        cancelAnimations();
        hide(ivUnselected);
        if (previousSelector != null) {
            hide(previousSelector);
        }
        if (previousButton != null) {
            show(previousButton, 300, 70);
            previousButton.setClickable(true);
        }
        show(selector);
        showSelectedTextIfNeed();
        hide(btn, 100);

        previousButton = btn;
        previousSelector = selector;

        previousButton.setClickable(false);
    }

    /**
     * Shared by the upward swipe and the held selected-text image.
     */
    private void send() {
        if (callback != null) {
            callback.onSend();
        }
    }
}
