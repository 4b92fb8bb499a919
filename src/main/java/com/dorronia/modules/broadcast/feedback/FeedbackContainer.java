/*
 * A non-interactive scroll view shows transient feedback messages stacked in a vertical list that
 * is pinned to its bottom. addMessage picks a layout from the message's type code and broadcaster
 * flag, then loads a country flag with Picasso or hides it. Each new message fades in over 1s.
 * Image, text and rating messages start fading out 5s later and are removed when that 5s fade
 * ends. After each layout pass the oldest entry is dropped once it rises above the top limit, and
 * the view scrolls to the bottom. Touches are forwarded to the parent frame.
 */
package com.dorronia.modules.broadcast.feedback;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.dorronia.pro.R;

public class FeedbackContainer extends ScrollView {

    /**
     * Resolved once in init and used as the text shadow colour for text messages.
     */
    private int shadowColor;

    /**
     * Window y threshold for trimming. At 0, the oldest entry is removed once its top edge lies
     * above the window's top, for example at y = -20.
     */
    private int topLimit;

    private LayoutInflater inflater;
    private Context context;

    /**
     * Holds the message views in arrival order, so index 0 is always the oldest entry still shown.
     */
    private LinearLayout container;

    /**
     * Removes its own view from the list when the fade-out animation ends. If the top-limit check
     * has already dropped that view, ViewGroup.removeView finds no index for it and does nothing.
     */
    private class RemoveViewListener extends AnimatorListenerAdapter {

        private View view;

        public RemoveViewListener(View view){
            this.view = view;
        }

        @Override

        public void onAnimationEnd(Animator animation) {

            container.removeView(view);
        }
    }

    /**
     * Gives a message about 10s on screen: a 5s wait posted to the main looper, so the animator
     * starts on the UI thread, followed by a 5s fade from opaque to transparent.
     */
    private void fadeOutAndRemove(View view) {

        final ObjectAnimator fadeOut = ObjectAnimator.ofFloat(view, "alpha", 1f, 0f);

        fadeOut.setDuration(5000);

        fadeOut.addListener(new RemoveViewListener(view));

        new Handler(Looper.getMainLooper())
                .postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        fadeOut.start();
                    }
                }, 5000L);
    }

    public FeedbackContainer(Context context) {

        super(context);

        init(context);
    }

    /**
     * Scales by the screen density and truncates toward zero, so 12dp at density 1.5 gives 18px.
     */
    protected int dpToPx(int dp) {

        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Builds the hierarchy this scroll view, then a bottom-gravity RelativeLayout, then the
     * vertical LinearLayout. The scroll view gets a 12dp margin on every side and has its focus,
     * click and scrollbar handling switched off.
     */
    public void init(Context context){

        this.context = context;

        shadowColor = ContextCompat.getColor(context, R.color.Black);

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        int margin = dpToPx(12);

        topLimit = 0;

        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams
                (FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        frameLayoutParams.setMargins(margin, margin, margin, margin);

        setLayoutParams(frameLayoutParams);

        // Build from bottom.

        RelativeLayout sizer = new RelativeLayout(context);

        // Bottom gravity keeps a short stack of messages at the bottom of the scroll area rather
        // than at its top.
        FrameLayout.LayoutParams sizerParams = new FrameLayout.LayoutParams
                (FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);

        sizer.setLayoutParams(sizerParams);

        container = new LinearLayout(context);

        RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams
                (RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        containerParams.addRule(RelativeLayout.ALIGN_BASELINE);

        container.setLayoutParams(containerParams);

        container.setOrientation(LinearLayout.VERTICAL);

        sizer.addView(container);

        addView(sizer);

        // With enabled, focus and click turned off, the overlay does not take focus or clicks;
        // touch handling is covered by onTouchEvent below.
        setEnabled(false);

        setFocusable(false);

        setFocusableInTouchMode(false);

        setClickable(false);

        setVerticalScrollBarEnabled(false);

        setHorizontalScrollBarEnabled(false);
    }

    /**
     * The type code selects the branch: -1 is a spacer, 0 an image, 1 text and 2 a rating.
     * Branches 0 to 2 cast the message to the matching subclass, so the code and the class must
     * agree, and callers must pass one of these four types. country is given to Picasso as the
     * flag source. When countryFlags is false, the flag and its separator are hidden and wider
     * margins are set around the content.
     */
    public void addMessage(FeedbackMessage message, String country, boolean countryFlags){

        View messageView = null;

        int type = message.getType();

        boolean broadcaster = message.getBroadcaster();

        switch (type){

            // The spacer is a blank 48dp row that gets no fade-out, so it stays until the
            // top-limit check removes it from index 0.
            case -1: // Space.
                View view = new View(context);
                view.setLayoutParams(new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dpToPx(48)));
                container.addView(view);
                messageView = view;
                break;

            case 0: // Image message.
                ImageView imageView = null;
                if(broadcaster){
                    // Inflating with a null parent discards the root's layout_ attributes, so the
                    // list gives the root default parameters when it is added.
                    messageView = inflater.inflate(R.layout.image_feedback_message_broadcaster, null);
                    imageView = messageView.findViewById(R.id.caster_live_image_message);
                }else{
                    messageView = inflater.inflate(R.layout.image_feedback_message_viewer, null);
                    imageView = messageView.findViewById(R.id.viewer_live_image_message);
                    ImageView countryView = messageView.findViewById(R.id.viewer_live_image_message_flag);
                    // The same drawable serves as the placeholder while loading and as the image
                    // shown when the load fails.
                    if(countryFlags) {
                        Picasso
                                .with(context)
                                .load(country)
                                .placeholder(R.drawable.f_wu)
                                .error(R.drawable.f_wu)
                                .into(countryView);
                    }else{
                        // Hiding the flag and separator and casting the image's parameters to
                        // LinearLayout.LayoutParams assumes the image sits in a LinearLayout in
                        // this layout; a 16dp margin on every side is set in their place.
                        countryView.setVisibility(GONE);
                        messageView.findViewById(R.id.viewer_live_image_message_seperator).setVisibility(GONE);
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
                        int margin = dpToPx(16);
                        layoutParams.setMargins(margin, margin, margin, margin);
                        imageView.setLayoutParams(layoutParams);
                    }
                }
                // The drawable is null when the image message found no matching emoticon, which
                // leaves the image view empty.
                imageView.setImageDrawable(((ImageFeedbackMessage)message).getImageDrawable());
                container.addView(messageView);
                fadeOutAndRemove(messageView);
                break;

            case 1:
                TextView textView = null;
                if(broadcaster) {
                    messageView = inflater.inflate(R.layout.text_feedback_message_broadcaster, null);
                    textView = messageView.findViewById(R.id.caster_live_text_message);
                } else {
                    messageView = inflater.inflate(R.layout.text_feedback_message_viewer, null);
                    textView = messageView.findViewById(R.id.viewer_live_text_message);
                    ImageView countryView = messageView.findViewById(R.id.viewer_live_text_message_flag);
                    if(countryFlags) {
                        Picasso
                                .with(context)
                                .load(country)
                                .placeholder(R.drawable.f_wu)
                                .error(R.drawable.f_wu)
                                .into(countryView);
                    }else{
                        countryView.setVisibility(GONE);
                        messageView.findViewById(R.id.viewer_live_text_message_flag_seperator).setVisibility(GONE);
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) textView.getLayoutParams();
                        int margin = dpToPx(18);
                        layoutParams.setMargins(margin, margin, margin, margin);
                        textView.setLayoutParams(layoutParams);
                    }
                }

                // Shadow radius 3px, offset 1px right and 1px down, in the colour resolved in
                // init.
                textView.setShadowLayer(3.0f, 1.0f, 1.0f, shadowColor);

                textView.setText(((TextFeedbackMessage)message).getText());

                container.addView(messageView);

                fadeOutAndRemove(messageView);
                break;

            case 2:
                messageView = inflater.inflate(R.layout.rating_feedback_message, null);
                RatingBar ratingBar = messageView.findViewById(R.id.viewer_live_rating_message);
                ImageView countryView = messageView.findViewById(R.id.viewer_live_rating_message_flag);

                if(countryFlags) {
                    Picasso
                            .with(context)
                            .load(country)
                            .placeholder(R.drawable.f_wu)
                            .error(R.drawable.f_wu)
                            .into(countryView);
                }else{
                    countryView.setVisibility(GONE);
                    messageView.findViewById(R.id.viewer_live_rating_message_flag_seperator).setVisibility(GONE);
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) ratingBar.getLayoutParams();
                    int margin = dpToPx(16);
                    layoutParams.setMargins(margin, margin, margin, margin);
                    ratingBar.setLayoutParams(layoutParams);
                }

                // The rating bar shows whatever float the message returns from getRating.
                ratingBar.setRating(((RatingFeedbackMessage)message).getRating());

                container.addView(messageView);

                fadeOutAndRemove(messageView);

                break;
        }

        // Fade in newly added message.

        final ObjectAnimator fadeIn = ObjectAnimator.ofFloat(messageView, "alpha", 0f, 1f);
        fadeIn.setDuration(1000);
        fadeIn.start();

        // Once laid out, remove the first message if it has scrolled above the top limit.

        final View anchor = messageView;

        // The listener runs after the next layout pass, when positions include the new child. It
        // checks only index 0, so each added message removes at most one old entry. It then
        // unregisters itself so it fires only once.
        messageView.getViewTreeObserver()
                .addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                int[] location = new int[2];
                                View oldest = container.getChildAt(0);
                                oldest.getLocationInWindow(location);
                                if(location[1] < topLimit){
                                    container.removeViewAt(0);
                                }

                                // removeOnGlobalLayoutListener exists from API 16; older releases
                                // only offer the removeGlobalOnLayoutListener name.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    anchor.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                } else {
                                    anchor.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                }
                            }
                        });

        // Jumps to the bottom so the newest entry is in view.
        fullScroll(FOCUS_DOWN);
    }

    // Pass touch events up to the parent frame.

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        ((FrameLayout)getParent()).onTouchEvent(ev);  // Pass it up.
        // Overriding this skips ScrollView's own touch handling. The cast above throws
        // ClassCastException unless the parent is a FrameLayout.
        return false;        // Not consumed here.
    }
}
