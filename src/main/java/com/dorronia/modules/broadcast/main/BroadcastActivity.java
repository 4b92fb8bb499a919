/*
 * Runs the full-screen live cast screen for either the broadcaster or a viewer, depending on the
 * BroadcastConfig passed in the intent. onCreate reads that config, binds the views, shows a
 * loading overlay and attaches itself to the view model, which then drives the screen through the
 * SessionScreen and CastScreen callbacks. Incoming status strings that begin with "@$" are control
 * codes for direction arrows, emoji images, enabling directions and pause or play; any other text
 * becomes a chat item. User clicks go back out through viewModel.sendStatus, with 1001 for arrows
 * and 1000 for chat and emoji. A set of boolean flags is shared by the animation callbacks and the
 * click handlers, and teardown from the end button, the dialogs, finishActivity and back presses
 * all passes through endCall, which the finishing flag guards.
 */
package com.dorronia.modules.broadcast.main;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.serenegiant.usb.CameraDialog;
import com.serenegiant.usb.USBMonitor;
import com.dorronia.core.base.BaseCastActivity;
import com.dorronia.core.base.EventLogger;
import com.dorronia.core.base.LogEvent;
import com.dorronia.gcm.PairingHelper;
import com.dorronia.modules.broadcast.VideoControlView;
import com.dorronia.modules.broadcast.feedback.FeedbackContainer;
import com.dorronia.modules.broadcast.feedback.FeedbackMessage;
import com.dorronia.modules.broadcast.feedback.ImageFeedbackMessage;
import com.dorronia.modules.broadcast.feedback.TextFeedbackMessage;
import com.dorronia.pro.R;
import com.dorronia.support.MessageDialogFragment;

/**
 * viewModel, currentDialogTag, showAlertDialog, dismissDialogByTag and sendScreenAnalytics are
 * inherited from the base activity. CameraDialogParent supplies the USB monitor and receives
 * onDialogResult, while the video control listener delivers onControlShown and onSwitchCamera.
 */
public class BroadcastActivity extends BaseCastActivity<BroadcastViewModel> implements CameraDialog.CameraDialogParent, VideoControlView.OnVideoControlClickListener, BroadcastModuleContract.SessionScreen, BroadcastModuleContract.CastScreen {

    private AnimationDrawable loaderAnimation;
    /**
     * Set only when a viewer presses back before any video has been shown; it makes endCall return
     * before its own finish, because onBackPressed finishes the activity itself.
     */
    private boolean backPressed;
    private boolean chatBoxVisible;
    /**
     * Set by the timeout and call-ended dialogs. When true, endCall skips the back-press and
     * chat-box branch and goes straight to finish.
     */
    private boolean connectionError;
    /**
     * Changes only when a fade in toggleVideoButtons ends, so for up to 500 ms it still holds the
     * state from before the fade.
     */
    private boolean controlsVisible;
    /**
     * Set once directions are enabled and never cleared here. It decides whether the arrows come
     * back when the chat box or the emoji panel closes.
     */
    private boolean directionsEnabled;
    private boolean emojiPanelOpen;
    /**
     * Gate for showArrowAnimation. While false, new direction hints are dropped.
     */
    private boolean hintReady;
    private boolean streamShown;
    private boolean finishing;
    /**
     * True while the chat input holds text. It decides whether the send button sends the text or
     * closes the chat box.
     */
    private boolean hasChatText;
    private boolean isBroadcaster;
    /**
     * Set by the global layout listener when the visible frame shrinks by more than a quarter of
     * the screen; cleared only by hideKeyboard.
     */
    private boolean keyboardShown;
    private boolean feedbackVisible;
    private boolean layoutListenerDone;
    /**
     * True while an emoji panel slide runs; onClickShowLiveEmojis ignores taps until the slide's
     * end listener clears it.
     */
    private boolean liveEmojiAnimating;
    /**
     * Local mirror of the audio state. It is flipped only by toggleMuteButton, not by the mute
     * click itself.
     */
    private boolean audioEnabled = true;
    /**
     * Starts true, so the gyro toggle does nothing until directions are enabled by status or by
     * showReceivedVideo(true).
     */
    private boolean gyroSwitchLocked = true;
    /**
     * False until the first onResume, so the view model can be told whether this is the first
     * resume.
     */
    private boolean resumed;
    /**
     * True while video comes from the external camera into surfaceView; in this mode the switch
     * camera button is kept hidden.
     */
    private boolean surfaceMode;

    private Button sensorToggleButton;
    private Button muteButton;

    private CountDownTimer hideControlsTimer;

    /**
     * Created in onCreate and nulled by removeFeedbackView during endCall, which is why every use
     * checks it for null.
     */
    private FeedbackContainer liveFeedbackView;
    private FrameLayout chatBox;
    private FrameLayout loadingLayout;
    private FrameLayout rootLayout;
    private FrameLayout videoContainer;
    private ImageButton switchCameraButton;
    private ImageButton arrowDownButton;
    private ImageButton arrowLeftButton;
    private ImageButton arrowRightButton;
    private ImageButton arrowUpButton;
    /**
     * Arrow targeted by the running hint animation; the hintAnimator end listener hides this one.
     */
    private ImageButton currentArrowButton;
    private ImageButton liveEmojiButton;
    private ImageButton pausePlayButton;
    private ImageButton sendButton;
    /**
     * Shared 200 ms alpha dip, retargeted to whichever arrow was clicked.
     */
    private ObjectAnimator arrowAnimator;
    /**
     * Shared 500 ms flash used for incoming direction hints.
     */
    private ObjectAnimator hintAnimator;
    private RelativeLayout durationRoot;
    private RelativeLayout videoButtonsRoot;
    private RelativeLayout viewersRoot;
    private ScrollView liveEmojiFeedbackScroll;
    private TextView loadingText;
    private TextView durationText;
    private TextView liveDurationText;
    private TextView locationText;
    private TextView viewersCountText;
    /**
     * Last toast shown, kept so the next one can cancel it.
     */
    private Toast toast;
    /**
     * Loading overlay added in onCreate; hideLoadingViews removes it and sets this to null.
     */
    private View noButtonDialogView;
    private VideoControlView videoControlView;
    private EditText chatInput;
    private LinearLayout pausedCastLayout;
    private LinearLayout videoButtonsView;
    /**
     * Exists only in surface mode, created either in onCreate or in showPreview(true).
     */
    private SurfaceView surfaceView;

    /**
     * Fades the video buttons out if they are shown, otherwise fades them in.
     */
    private void toggleVideoButtons() {
        if (videoButtonsRoot != null) {
            // controlsVisible flips only when the fade ends, so a second call during a fade-in
            // starts another fade-in, not a fade-out.
            if (controlsVisible) {
                fadeOutView(videoButtonsRoot, null,
                        new Runnable() {
                            @Override
                            public void run() {
                                if (videoButtonsRoot != null) {
                                    videoButtonsRoot.setVisibility(View.GONE);
                                }
                                controlsVisible = false;
                            }
                        });
            } else {
                // Opening the controls first closes the chat box and emoji panel. controlsVisible
                // is false here, so onClickShowLiveEmojis does not call back into this method.
                if (chatBoxVisible) {
                    onClickShowLiveEmojis(null);
                }
                fadeInView(videoButtonsRoot, new Runnable() {
                            @Override
                            public void run() {
                                // Made visible when the fade starts so the whole fade from alpha 0
                                // can be seen.
                                videoButtonsRoot.setVisibility(View.VISIBLE);
                            }
                        },
                        new Runnable() {
                            @Override
                            public void run() {
                                controlsVisible = true;
                            }
                        });
            }
        }
    }

    /**
     * Return the width of the display
     */
    private int getDisplayWidth() {
        // getSize reports the size in pixels; the emoji panel uses it as its off-screen x
        // position.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }

    /**
     * Slides the emoji panel in from the right edge; for the broadcaster the right arrow button fades out too
     */
    private void slideInEmojiPanel(long duration) {
        int width = getDisplayWidth();
        // 88 dp converted to pixels. At density 2.0 this gives 176 px, so on a 1080 px wide
        // display the panel moves from x 1080 to x 904.
        float offset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 88, getResources().getDisplayMetrics());
        ObjectAnimator rightArrowAnim = ObjectAnimator.ofFloat(arrowRightButton, "alpha", 0.25f, 0.0f);
        ObjectAnimator fadeAnim = ObjectAnimator.ofFloat(liveEmojiFeedbackScroll, "alpha", 0.0f, 1.0f);
        ObjectAnimator slideAnim = ObjectAnimator.ofFloat(liveEmojiFeedbackScroll, "x", width, width - offset);
        AnimatorSet set = new AnimatorSet();
        if (isBroadcaster) {
            set.playTogether(rightArrowAnim, fadeAnim, slideAnim);
        } else {
            set.playTogether(fadeAnim, slideAnim);
        }
        set.setDuration(duration);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Clearing the flag lets onClickShowLiveEmojis respond again; callers set it to
                // true before they start the slide.
                liveEmojiAnimating = false;
            }

            @Override
            public void onAnimationStart(Animator animation) {
                // Made visible at the start because slideOutEmojiPanel leaves the panel GONE.
                liveEmojiFeedbackScroll.setVisibility(View.VISIBLE);
            }
        });
        set.start();
    }

    /**
     * Reverses slideInEmojiPanel: the panel fades out and moves from width minus 88 dp back to x =
     * width, just past the right edge, and for the broadcaster the right arrow returns to alpha
     * 0.25.
     */
    private void slideOutEmojiPanel(long time) {
        int width = getDisplayWidth();

        float offset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 88, getResources().getDisplayMetrics());

        ObjectAnimator fadeAnim = ObjectAnimator.ofFloat(liveEmojiFeedbackScroll, "alpha", 1.0f, 0.0f);
        ObjectAnimator rightArrowAnim = ObjectAnimator.ofFloat(arrowRightButton, "alpha", 0.0f, 0.25f);
        ObjectAnimator slideAnim = ObjectAnimator.ofFloat(liveEmojiFeedbackScroll, "x", (width - offset), width);

        AnimatorSet set = new AnimatorSet();
        if (isBroadcaster) {
            set.playTogether(fadeAnim, rightArrowAnim, slideAnim);
        } else {
            set.playTogether(fadeAnim, slideAnim);
        }
        set.setDuration(time);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Set to GONE only after the slide, so the panel stays visible while it moves out.
                liveEmojiFeedbackScroll.setVisibility(View.GONE);
                liveEmojiAnimating = false;
            }
        });
        set.start();
    }

    /**
     * Apply alpha to arrow buttons
     */
    private void setControlsAlpha(boolean visible, float alpha) {
        // Only the viewer's arrows change; the broadcaster's only flash. When visible is true they
        // become visible at the given alpha; otherwise they are hidden.
        if (!isBroadcaster) {
            // Alpha is set before visibility, so arrows that reappear show the requested alpha,
            // not one left behind by the emoji panel animations.
            arrowUpButton.setAlpha(alpha);
            arrowDownButton.setAlpha(alpha);
            arrowLeftButton.setAlpha(alpha);
            arrowRightButton.setAlpha(alpha);
            if (visible) {
                arrowUpButton.setVisibility(View.VISIBLE);
                arrowLeftButton.setVisibility(View.VISIBLE);
                arrowRightButton.setVisibility(View.VISIBLE);
                arrowDownButton.setVisibility(View.VISIBLE);
            } else {
                arrowUpButton.setVisibility(View.GONE);
                arrowLeftButton.setVisibility(View.GONE);
                arrowRightButton.setVisibility(View.GONE);
                arrowDownButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs a 500 ms alpha change from 0 to 1 on v. It does not change visibility itself, so
     * callers set it from onStart or onEnd; both callbacks are optional.
     */
    private void fadeInView(View v, final Runnable onStart, final Runnable onEnd) {
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(v, "alpha", 0.0f, 1.0f);
        fadeIn.setDuration(500);
        // A listener is attached only when at least one callback is given.
        if (onEnd != null || onStart != null) {
            fadeIn.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (onEnd != null) {
                        onEnd.run();
                    }
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    if (onStart != null) {
                        onStart.run();
                    }
                }
            });
        }
        fadeIn.start();
    }

    /**
     * Mirror of fadeInView from alpha 1 to 0. The view is left at alpha 0, and callers that need
     * it gone set GONE in onEnd.
     */
    private void fadeOutView(View v, final Runnable onStart, final Runnable onEnd) {
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(v, "alpha", 1.0f, 0.0f);
        fadeOut.setDuration(500);
        if (onEnd != null || onStart != null) {
            fadeOut.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (onEnd != null) {
                        onEnd.run();
                    }
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    if (onStart != null) {
                        onStart.run();
                    }
                }
            });
        }
        fadeOut.start();
    }

    /**
     * Hints arriving while hintReady is false are dropped, not queued. The flag is set again when
     * hintAnimator ends, and also by feedback handling in showStatus and by showArrows(false).
     */
    private void showArrowAnimation(ImageButton arrow) {
        // Only one arrow animation runs at a time
        if (hintReady) {
            hintReady = false;
            // Stored so the hintAnimator end listener knows which arrow to hide again.
            currentArrowButton = arrow;
            currentArrowButton.setVisibility(View.VISIBLE);
            // The single shared animator is retargeted; this is safe only because hintReady blocks
            // a second start until the first has ended.
            hintAnimator.setTarget(currentArrowButton);
            hintAnimator.start();
        }
    }

    /**
     * Adds the feedback item into the View which shows the messages being received from viewer
     */
    private void addFeedbackItem(FeedbackMessage msgObject, String senderName, boolean fromViewer) {
        // Once endCall has removed the container, incoming feedback is dropped.
        if (liveFeedbackView != null) {
            liveFeedbackView.addMessage(msgObject, senderName, fromViewer);
        }
    }

    /**
     * Returns the module's name.
     *
     * @return module's name
     */
    @Override
    protected String getModuleName() {
        return "ent_cast_module";
    }

    /**
     * Logs the cast config, then attaches this activity to the view model. onCreate calls it after
     * every view field is bound, and the view model's callbacks use those fields.
     */
    private void reportCastParams(BroadcastConfig params) {
        EventLogger.log(new LogEvent.EventBuilder("ent_cast_module", this)
                .withConfig(params)
                .build());

        viewModel.attachView(this);
    }

    private void setSwitchCameraVisibility(int visibility) {
        // Ignored in surface mode and for viewers. Callers that switch modes therefore order the
        // surfaceMode change around this call.
        if (!surfaceMode && isBroadcaster) {
            switchCameraButton.setVisibility(visibility);
        }
    }

    private void setPausePlayVisibility(int visibility) {
        if (isBroadcaster) {
            pausePlayButton.setVisibility(visibility);
        }
    }

    private void setAudioPublishing(boolean publish) {
        viewModel.setAudioPublishing(publish);
    }

    private void setSubscribeAudio(boolean subscribe) {
        viewModel.setSubscribeAudio(subscribe);
    }

    /**
     * The bottom row and the chat box take turns: the row is hidden while the chat box is open and
     * shown when it closes. For viewers only the emoji button changes.
     */
    private void setBottomControlsVisible(boolean visible) {
        if (visible) {
            setSwitchCameraVisibility(View.VISIBLE);
            setPausePlayVisibility(View.VISIBLE);
            liveEmojiButton.setVisibility(View.VISIBLE);
        } else {
            setSwitchCameraVisibility(View.GONE);
            setPausePlayVisibility(View.GONE);
            liveEmojiButton.setVisibility(View.GONE);
        }
    }

    /**
     * Called when the viewer's loading fade ends and when the broadcaster's stream is published.
     * After the first call the overlay is null, so later calls only hide the layouts and stop the
     * loader.
     */
    private void hideLoadingViews() {
        loadingLayout.setVisibility(View.GONE);
        loadingText.setVisibility(View.GONE);
        loaderAnimation.stop();
        if (noButtonDialogView != null) {
            noButtonDialogView.setVisibility(View.GONE);
            rootLayout.removeView(noButtonDialogView);
        }
        noButtonDialogView = null;
    }

    private void onEndCallRequested() {
        endCall();
    }

    private void cancelHideControlsTimer() {
        if (hideControlsTimer != null) {
            hideControlsTimer.cancel();
            // Nulling marks that no timer is pending, so repeated cancels do nothing.
            hideControlsTimer = null;
        }
    }

    private void cancelToast() {
        if (toast != null) {
            toast.cancel();
        }
    }

    private void removeFeedbackView() {
        if (liveFeedbackView != null) {
            liveFeedbackView.removeAllViews();
            rootLayout.removeView(liveFeedbackView);
            // Nulling makes addFeedbackItem and the feedback toggles skip the removed container.
            liveFeedbackView = null;
        }
    }

    private void hideKeyboard() {
        // Focus is cleared before the keyboard is hidden. keyboardShown becomes true again only
        // when the layout listener next sees the screen shrink.
        chatInput.clearFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(chatInput.getWindowToken(), 0);
        keyboardShown = false;
    }

    /**
     * The cleanup above the finishing guard runs on every call. Ending the session (stopAll) and
     * finishing run only once per activity.
     */
    private void endCall() {
        // These steps run on every call, so a second endCall still turns off subscribed audio and
        // clears the timer, toast and feedback.
        setSubscribeAudio(false);
        cancelHideControlsTimer();
        cancelToast();
        removeFeedbackView();
        if (!finishing) {
            finishing = true;

            viewModel.stopAll();

            // After a connection error the activity finishes at once, without the back-press
            // return or the chat-box cleanup.
            if (!connectionError) {
                if (backPressed) {
                    // onBackPressed finishes the activity itself
                    return;
                } else if (!isBroadcaster) {
                    // A viewer's open chat box is closed and the keyboard hidden before the
                    // activity finishes.
                    if (chatBoxVisible) {
                        hideKeyboard();
                        chatBox.setVisibility(View.GONE);
                        chatBoxVisible = false;
                    }
                }
            }
            finish();
        }
    }

    /**
     * Called only from onClickShowLiveEmojis, so the chat box opens and closes together with the
     * emoji panel.
     */
    private void toggleChatBox() {
        if (chatBoxVisible) {
            hideKeyboard();
            setBottomControlsVisible(true);
            chatBox.setVisibility(View.GONE);
            chatBoxVisible = false;
        } else {
            setBottomControlsVisible(false);
            chatBox.setVisibility(View.VISIBLE);
            chatBoxVisible = true;
        }
    }

    @Override
    public void addSurfaceCallback(SurfaceHolder.Callback callback) {
        // Works on surfaceView, which exists only after onCreate in surface mode or after
        // showPreview(true).
        surfaceView.getHolder().addCallback(callback);
    }

    @Override
    public USBMonitor getUSBMonitor() {
        return viewModel.getUsbMonitor();
    }

    @Override
    public void showDirection(int direction) {
        // Codes 0 to 3 map to up, down, left and right, the same arrows as the "@$U$@", "@$D$@",
        // "@$L$@" and "@$R$@" statuses; other values are ignored.
        switch (direction) {
            case 0:
                showArrowAnimation(arrowUpButton);
                break;
            case 1:
                showArrowAnimation(arrowDownButton);
                break;
            case 2:
                showArrowAnimation(arrowLeftButton);
                break;
            case 3:
                showArrowAnimation(arrowRightButton);
                break;
        }
    }

    @Override
    public void removeSurfaceCallback(SurfaceHolder.Callback callback) {
        surfaceView.getHolder().removeCallback(callback);
    }

    @Override
    public void showPreview(boolean external, View view) {
        // Switching to the external camera removes the given preview view and adds a new
        // SurfaceView. The button is hidden before surfaceMode becomes true, because
        // setSwitchCameraVisibility ignores calls in surface mode.
        if (external) {
            setSwitchCameraVisibility(View.GONE);
            surfaceMode = external;
            videoContainer.removeView(view);
            surfaceView = new SurfaceView(this);
            videoContainer.addView(surfaceView);
        } else {
            // Going back to the built-in camera removes both views. surfaceMode is cleared before
            // the button is shown, for the same ordering reason.
            videoContainer.removeView(surfaceView);
            videoContainer.removeView(view);
            surfaceMode = external;
            setSwitchCameraVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setViewerCount(int viewerCount) {
    }

    @Override
    public void showDuration(String duration) {
        durationText.setText(duration);
    }

    @Override
    public void showLocationText(String st) {
        locationText.setText(st);
    }

    @Override
    public void showStatus(String message, boolean fromCaster, final String flagUrl) {
        // Control codes start with "@$" and end with "$@". For example "@$L$@" flashes the left
        // arrow, and "@$LE22$@" adds an emoji image item.
        if (message.startsWith("@$")) {
            if (message.equals("@$L$@")) {
                showArrowAnimation(arrowLeftButton);
            } else if (message.equals("@$R$@")) {
                showArrowAnimation(arrowRightButton);
            } else if (message.equals("@$U$@")) {
                showArrowAnimation(arrowUpButton);
            } else if (message.equals("@$D$@")) {
                showArrowAnimation(arrowDownButton);
            } else if (message.startsWith("@$LE")) {
                // Emoji codes are "@$LE", two characters and "$@", exactly 8 characters, as built
                // in onClickSendLiveEmoji. Only the five listed codes add an image item. Any other
                // 8-character emoji code still re-arms hintReady, and other lengths are ignored.
                if (message.length() == 8) {
                    if (message.equals("@$LE10$@") || message.equals("@$LE22$@") || message.equals("@$LE24$@") || message.equals("@$LE33$@") || message.equals("@$LE34$@")) {
                        ImageFeedbackMessage imageFeedback = new ImageFeedbackMessage(this, message, fromCaster);
                        addFeedbackItem(imageFeedback, flagUrl, false);
                    }
                    hintReady = true;
                }
            } else if (message.equals("@$YARR$@")) {
                // Arrows are shown only while the chat box is closed; directions are still marked
                // enabled so that closing the chat box brings them back.
                if (!chatBoxVisible) {
                    setControlsAlpha(true, 0.25f);
                }
                directionsEnabled = true;
                sensorToggleButton.setBackgroundResource(R.drawable.directions_off_button_selector);
                // Unlocks onClickGyroSwitchButton and switches the sensor button to its
                // directions-off icon.
                gyroSwitchLocked = false;
            } else if (message.equals("@$C_PAUSE$@")) {
                // Pause and play codes only update the viewer's paused overlay; the broadcaster
                // ignores them.
                if (!isBroadcaster) {
                    showCastResumed(false);
                }
            } else if (message.equals("@$C_PLAY$@")) {
                if (!isBroadcaster) {
                    showCastResumed(true);
                }
            }
        } else {
            // Any text without the "@$" prefix becomes a chat item. For example "hello" adds a
            // TextFeedbackMessage and re-arms hintReady.
            TextFeedbackMessage textFeedback = new TextFeedbackMessage(message, fromCaster);
            addFeedbackItem(textFeedback, flagUrl, false);
            hintReady = true;
        }
    }

    /**
     * Each call flips audioEnabled and shows the icon for the new state. Broadcasters get mic icons,
     * viewers sound icons. audioEnabled starts true, so the first call shows the off icon.
     */
    @Override
    public void toggleMuteButton(boolean audioOn) {
        int muteBtnResId;
        if (audioEnabled) {
            muteBtnResId = isBroadcaster ? R.drawable.mic_off_selector : R.drawable.sound_off_selector;
            audioEnabled = false;
        } else {
            muteBtnResId = isBroadcaster ? R.drawable.mic_on_selector : R.drawable.sound_on_selector;
            audioEnabled = true;
        }
        muteButton.setBackgroundResource(muteBtnResId);
    }

    @Override
    public void showToast(String st) {
        // The previous toast is cancelled, so quick successive messages replace one another
        // instead of queueing.
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(this, st, Toast.LENGTH_SHORT);
        toast.show();
    }

    @Override
    public void showCastResumed(boolean resumed) {
        int btnBackgroundResId;
        int btnVisibility;
        int btnTextVisibility;

        // For the broadcaster, resumed true shows the pause icon, hides the paused layout and
        // shows the live duration, and false does the reverse. The resumed parameter shadows the
        // field that onResume uses and does not change it.
        if (isBroadcaster) {
            btnBackgroundResId = resumed ? R.drawable.cast_pause_img : R.drawable.cast_play_img;
            btnVisibility = resumed ? View.GONE : View.VISIBLE;
            btnTextVisibility = resumed ? View.VISIBLE : View.GONE;
            pausedCastLayout.setVisibility(btnVisibility);
            liveDurationText.setVisibility(btnTextVisibility);
            pausePlayButton.setBackgroundResource(btnBackgroundResId);
        } else {
            // Viewers only see the paused layout, shown while the cast is not resumed.
            btnVisibility = !resumed ? View.VISIBLE : View.GONE;
            pausedCastLayout.setVisibility(btnVisibility);
        }
    }

    @Override
    public void showViewerCount(String st) {
        viewersCountText.setText(st);
    }

    @Override
    public void showArrows(final boolean show) {
        if (show) {
            // When showing, the arrows appear 500 ms later through a Handler on the calling
            // thread's looper, while the sensor icon changes at once.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setControlsAlpha(true, 0.25f);
                }
            }, 500);
            sensorToggleButton.setBackgroundResource(R.drawable.directions_off_button_selector);
        } else {
            setControlsAlpha(false, 0.25f);
            hintReady = true;
            sensorToggleButton.setBackgroundResource(R.drawable.directions_on_button_selector);
        }
    }

    @Override
    public void showErrorText(String msg) {
        // Create a Runnable
        Runnable showTimeoutDialog = new Runnable() {
            @Override
            public void run() {
                // The flag is set even when the activity is already finishing, so a later endCall
                // goes straight to finish.
                connectionError = true;
                if (!finishing) {
                    String msg = isBroadcaster ?
                            getString(R.string.CONNECTION_TIMEOUT_BROADCASTER) :
                            getString(R.string.CONNECTION_TIMEOUT);
                    String negativeBtnText = null;
                    String positiveBtnText = getString(R.string.disconnect_button_text);

                    // Request code 1501 makes onClickPositiveButton end the call.
                    showAlertDialog("DisconnectWithErrorDialog",
                            1501, 1,
                            msg, positiveBtnText, negativeBtnText);
                }
            }
        };
        // run() runs in main thread.
        new Handler(Looper.getMainLooper()).post(showTimeoutDialog);
    }

    @Override
    public void showReceivedVideo(boolean enableDirections) {
        if (!isBroadcaster) {
            // enableDirections has the same effect as the "@$YARR$@" status, except that it does
            // not check whether the chat box is open. The whole method applies only to viewers.
            if (enableDirections) {
                setControlsAlpha(true, 0.25f);
                directionsEnabled = true;
                sensorToggleButton.setBackgroundResource(R.drawable.directions_off_button_selector);
                gyroSwitchLocked = false;
            }
            if (liveFeedbackView != null) {
                liveFeedbackView.setVisibility(View.VISIBLE);
            }
            feedbackVisible = true;

            Runnable onStart = new Runnable() {
                @Override
                public void run() {
                    videoContainer.setVisibility(View.VISIBLE);
                }
            };
            Runnable onStop = new Runnable() {
                @Override
                public void run() {
                    hideLoadingViews();
                }
            };
            // The video container becomes visible when the loading layout starts to fade, and the
            // overlay is removed when the fade ends.
            fadeOutView(loadingLayout, onStart, onStop);
            // Set before the fade ends. From now on a back press takes the normal endCall path.
            streamShown = true;
        }
    }

    @Override
    public void showPairingDialog(final String msg, final String pairingString) {
        // The pairing string is stored before the dialog opens. Request code 1505 sends the accept
        // button to acceptPairing and the reject button to rejectPairing.
        PairingHelper.setPairingString(pairingString);

        String positiveBtnText = getString(R.string.accept_button_text);
        String negativeBtnText = getString(R.string.reject_button_text);
        showAlertDialog("DevicePairingDialog",
                1505, 2,
                msg, positiveBtnText, negativeBtnText);
    }

    @Override
    public void finishActivity() {
        // Ends the call the same way as the end button.
        endCall();
    }

    @Override
    public void showCameraDialog() {
        CameraDialog.showDialog(BroadcastActivity.this);
    }

    @Override
    public void showBadNetworkDialog() {

        String posBtnText = getString(R.string.ok_button_text);
        String negBtnText = null;
        // On OK, request code 1503 ends the call.
        showAlertDialog("BadNetworkConnectionDialog", 1503,
                1, getString(R.string.BAD_NETWORK_CONNECTION), posBtnText, negBtnText);
    }

    @Override
    public void showLimitReachedDialog() {
        String posBtnText = getString(R.string.ok_button_text);
        String negBtnText = null;
        // On OK, request code 1504 ends the call.
        showAlertDialog("LimitReachedDialog", 1504, 1,
                getString(R.string.CONTRACT_LIMIT_ERROR), posBtnText, negBtnText);
    }

    @Override
    public void showPublishedView(View view) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // The published view fills the container. showSubscribedView does the same for the
        // received view.
        videoContainer.addView(view, lp);
    }

    @Override
    public void showSubscribedView(View view) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        videoContainer.addView(view, lp);
    }

    @Override
    public void showCallEndedDialog() {
        // Unlike showErrorText, this runs directly on the calling thread and shows an OK button;
        // request code 1502 ends the call.
        connectionError = true;
        if (!finishing) {
            String msg = (isBroadcaster) ?
                    getString(R.string.CONNECTION_TIMEOUT_BROADCASTER) :
                    getString(R.string.CONNECTION_TIMEOUT);
            String positiveBtnText = getString(R.string.ok_button_text);
            String negativeBtnText = null;
            showAlertDialog("DidEndCallWithErrorDialog",
                    1502, 1, msg,
                    positiveBtnText, negativeBtnText);
        }
    }

    @Override
    public void onExternalCameraError() {
        // surfaceMode is cleared first, otherwise setSwitchCameraVisibility would ignore the
        // VISIBLE request. Request code 0 has no case in onClickPositiveButton, so that button
        // only dismisses the dialog.
        surfaceMode = false;
        setSwitchCameraVisibility(View.VISIBLE);
        showAlertDialog("AlertDialogFragment", 0, 0,
                getString(R.string.error_external_cam), null, null);
    }

    @Override
    public void onStreamPublished() {

        // Runs for both roles; for viewers only the emoji button is affected.
        setBottomControlsVisible(true);


        if (isBroadcaster){
            durationRoot.setVisibility(View.VISIBLE);
            viewersRoot.setVisibility(View.VISIBLE);

            sensorToggleButton.setBackgroundResource(R.drawable.show_feedback_button);
            // This replaces any click handler set earlier on the sensor button. For the
            // broadcaster it becomes a show or hide toggle for the feedback list.
            sensorToggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (feedbackVisible){
                        sensorToggleButton.setBackgroundResource(R.drawable.hide_feedback_button);
                        if (liveFeedbackView != null){
                            liveFeedbackView.setVisibility(View.GONE);
                        }
                        feedbackVisible = false;
                    } else {
                        sensorToggleButton.setBackgroundResource(R.drawable.show_feedback_button);
                        if (liveFeedbackView != null){
                            liveFeedbackView.setVisibility(View.VISIBLE);
                        }
                        feedbackVisible = true;
                    }
                }
            });


            sensorToggleButton.setVisibility(View.VISIBLE);
            if (liveFeedbackView != null){
                liveFeedbackView.setVisibility(View.VISIBLE);
            }
            feedbackVisible = true;

            hideLoadingViews();

            // With controlsVisible still false, this fades the buttons in, and the timer below
            // fades them out again.
            toggleVideoButtons();

            // Hides the buttons again one second after onStreamPublished shows them. The timer must outlast
            // the 500 ms fade-in, because controlsVisible turns true only when that fade ends.
            // Firing earlier would start a second fade-in instead of a fade-out.
            hideControlsTimer = new CountDownTimer(1000, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {}

                @Override
                public void onFinish() {
                    toggleVideoButtons();
                }

            };
            hideControlsTimer.start();
        } else {

            // The viewer's mute icon is reset to sound on; audioEnabled is left as it was.
            muteButton.setBackgroundResource(R.drawable.sound_on_selector);

        }
    }

    public void onClickArrow(View view) {
        switch (view.getId()) {
            case R.id.arrow_up:
                // Arrow statuses use type 1001, while chat text and emoji codes use 1000.
                viewModel.sendStatus("@$U$@", 1001);
                break;
            case R.id.arrow_down:
                viewModel.sendStatus("@$D$@", 1001);
                break;
            case R.id.arrow_left:
                viewModel.sendStatus("@$L$@", 1001);
                break;
            case R.id.arrow_right:
                viewModel.sendStatus("@$R$@", 1001);
                break;
        }
        // The clicked view dips from alpha 0.25 to 0 and back over 200 ms, even when its id
        // matched none of the cases.
        arrowAnimator.setTarget(view);
        arrowAnimator.start();
    }

    public void onClickEndCallButton(View view) {
        onEndCallRequested();
    }

    public void onClickGyroSwitchButton(View view) {
        // Toggling works only after gyroSwitchLocked has been cleared by the "@$YARR$@" status or by
        // showReceivedVideo(true). The flag starts true.
        if (!gyroSwitchLocked) {
            viewModel.toggleGyro();
        }
    }

    /**
     * The icon is not changed here; it changes when the view model calls back into
     * toggleMuteButton.
     */
    public void onClickMuteCallButton(View view) {
        if (isBroadcaster) {
            // Broadcasters switch their microphone and viewers the sound; the requested state is
            // the inverse of audioEnabled.
            setAudioPublishing(!audioEnabled);
        } else {
            setSubscribeAudio(!audioEnabled);
        }
    }

    public void onClickNumberOfViewers(View view) {
        viewModel.updateViewerCount();
    }

    public void onClickPausePlayCast(View view) {
        viewModel.toggleVideo();
    }

    public void onClickSend(View view) {
        // With an empty input the send button shows the cancel icon, and a tap closes the chat box
        // and any open emoji panel.
        if (!hasChatText) {
            // Hide keyboard and close the MessageBox
            hideKeyboard();
            chatInput.setText("");
            if (directionsEnabled) {
                setControlsAlpha(true, 0.25f);
            }
            setBottomControlsVisible(true);
            chatBox.setVisibility(View.GONE);
            chatBoxVisible = false;
            if (emojiPanelOpen) {
                // liveEmojiAnimating is set before the slide so a tap on the emoji button cannot
                // start an overlapping animation.
                liveEmojiAnimating = true;
                emojiPanelOpen = false;
                slideOutEmojiPanel(500);
            }
        } else {
            // Line breaks are removed and the text trimmed. For example "  hi\n" is sent as "hi",
            // while input that is only whitespace sends nothing but the field is still cleared.
            String text = chatInput.getText().toString().replace("\n", "").replace("\r", "").trim();
            if (text.length() > 0) {
                viewModel.sendStatus(text, 1000);
            }
            chatInput.setText("");
        }
    }

    /**
     * Sends the emoji code built from the last two characters of the clicked view's resource name
     */
    public void onClickSendLiveEmoji(View view) {
        String resourceName = view.getResources().getResourceName(view.getId());
        int n = resourceName.length();
        // For a resource name ending in "_22" this builds "@$LE22$@", the 8-character form that
        // showStatus checks for.
        String emoji = "@$LE" + resourceName.substring(n - 2, n) + "$@";

        viewModel.sendStatus(emoji, 1000);
    }

    public void onClickShowLiveEmojis(View view) {
        // hintReady is re-armed on every tap, even while a slide is running and the tap is
        // otherwise ignored.
        hintReady = true;
        if (!liveEmojiAnimating) {
            // The video button row is faded out before the panel opens, so the two are never open
            // together.
            if (controlsVisible && !emojiPanelOpen) {
                toggleVideoButtons();
            }

            if (emojiPanelOpen) {
                if (directionsEnabled) {
                    setControlsAlpha(true, 0.25f);
                }
                liveEmojiAnimating = true;
                emojiPanelOpen = false;
                slideOutEmojiPanel(500);
            } else {
                if (directionsEnabled) {
                    // The viewer's arrows are hidden while the panel is open and return at alpha
                    // 0.25 when it closes, if directions are enabled.
                    setControlsAlpha(false, 0.25f);
                }
                liveEmojiAnimating = true;
                emojiPanelOpen = true;
                slideInEmojiPanel(500);
            }
            toggleChatBox();
        }
    }

    public void onClickSwitchCamera(View v) {
        onSwitchCamera();
    }

    /**
     * Switches camera facing on a swipe across the video; onClickSwitchCamera calls this as well.
     */
    @Override
    public void onSwitchCamera() {
        viewModel.switchCameraFacing();
    }

    @Override
    public void onControlShown() {
        // When the chat box and keyboard are both up, a tap on the video hides the keyboard and
        // slides the emoji panel back in, since the layout listener made it INVISIBLE when the
        // keyboard appeared.
        if (chatBoxVisible && keyboardShown) {
            hideKeyboard();
            liveEmojiAnimating = true;
            slideInEmojiPanel(500);
        } else {
            toggleVideoButtons();
        }
    }

    @Override
    public void onClickPositiveButton(View view) {
        int requestCode = MessageDialogFragment.getRequestCode();
        // The dialog is dismissed before the request code is acted on.
        dismissDialogByTag(currentDialogTag);
        // Codes match the showAlertDialog calls: 1501 to 1504 are error, network or limit dialogs and
        // end the call; 1505 is the pairing dialog.
        switch (requestCode) {
            case 1501:
                endCall();
                break;
            case 1502:
                endCall();
                break;
            case 1503:
                endCall();
                break;
            case 1504:
                endCall();
                break;
            case 1505:
                viewModel.acceptPairing();
                break;
        }
    }

    @Override
    public void onClickNegativeButton(View view) {
        int requestCode = MessageDialogFragment.getRequestCode();
        // Only the pairing dialog does anything on its negative button; every dialog is then
        // dismissed.
        switch (requestCode) {
            case 1505:
                viewModel.rejectPairing();
                break;
        }
        dismissDialogByTag(currentDialogTag);
    }

    @Override
    public void onDialogResult(boolean result) {
        // A true result turns the external camera off in the view model; false changes nothing.
        if (result) {
            viewModel.setExternalCameraEnabled(false);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // The exit transition is set right after super.finish so it applies to this activity's
        // close.
        overridePendingTransition(R.anim.stay, R.anim.slide_fadeout_to_bottom);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Uses the same rule as onCreate: the button row is vertical in portrait and horizontal
        // otherwise.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            videoButtonsView.setOrientation(LinearLayout.VERTICAL);
        } else {
            videoButtonsView.setOrientation(LinearLayout.HORIZONTAL);
        }
        viewModel.onConfigChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button behaves exactly like a back press.
                onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get rid of the title
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Full screen and keep the screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The window feature must be requested before setContentView, so these two steps must stay
        // in this order.
        setContentView(R.layout.rtc_layout);

        Resources resources = getResources();

        Intent intent = getIntent();
        String loadingMsg = intent.getStringExtra("cast_loading_msg");
        // The config fixes the role, loading color and camera mode for the life of the activity;
        // "cast_loading_msg" becomes the overlay text.
        BroadcastConfig bcastData = intent.getParcelableExtra("cast_params");

        // Retrieve cast params
        int whiteLabelColor = bcastData.getColor();
        isBroadcaster = bcastData.isBroadcaster();
        surfaceMode = bcastData.useExternalCamera();

        // Build the screen's component and inject the view model, interactor and presenter
        BroadcastModule module = new BroadcastModule(this, bcastData);
        BroadcastBinder binder = DaggerBroadcastComponent.builder().module(module).build();
        binder.setActivity(this);
        binder.setViewModel(viewModel);
        binder.setInteractor(module.provideInteractor());
        binder.setSessionPresenter(module.providePresenter());

        // Initialise components
        rootLayout = findViewById(R.id.rtc_framelayout);
        videoContainer = findViewById(R.id.video_view);
        liveEmojiFeedbackScroll = findViewById(R.id.live_emoji_feedback_view);
        viewersRoot = findViewById(R.id.cast_number_of_viewers_root);
        viewersCountText = findViewById(R.id.number_of_viewers_text);
        durationRoot = findViewById(R.id.cast_duration_status);
        durationText = durationRoot.findViewById(R.id.cast_duration_tv);
        videoButtonsRoot = findViewById(R.id.video_buttons_root);
        videoButtonsView = videoButtonsRoot.findViewById(R.id.video_buttons_view);
        sensorToggleButton = findViewById(R.id.toggle_sensor_button);
        muteButton = findViewById(R.id.mute_call_button);
        arrowUpButton = findViewById(R.id.arrow_up);
        arrowDownButton = findViewById(R.id.arrow_down);
        arrowLeftButton = findViewById(R.id.arrow_left);
        arrowRightButton = findViewById(R.id.arrow_right);
        liveEmojiButton = findViewById(R.id.live_emoji_button);
        pausePlayButton = findViewById(R.id.cast_pause_play_button);
        switchCameraButton = findViewById(R.id.switch_camera_button);
        loadingLayout = findViewById(R.id.loading_video_layout);
        pausedCastLayout = findViewById(R.id.ab_ll_paused_cast_root);
        loadingText = findViewById(R.id.video_loading_text);
        liveDurationText = findViewById(R.id.live_cast_duration_tv);
        videoControlView = findViewById(R.id.video_control_view_root);
        videoControlView.setOnVideoControlClickListener(this);
        locationText = findViewById(R.id.broadcast_location_text);
        // The feedback container is built in code and placed inside the wrapper from the layout.
        liveFeedbackView = new FeedbackContainer(this);

        FrameLayout feedbackWrapper = findViewById(R.id.live_feedback_scroll_view_wrapper);
        feedbackWrapper.addView(liveFeedbackView);

        // Setting up bcast surface
        if (surfaceMode) {
            // In external camera mode the screen starts with its own SurfaceView for the camera
            // frames.
            surfaceView = new SurfaceView(this);
            videoContainer.addView(surfaceView);
        }
        chatBox = findViewById(R.id.chat_box);
        sendButton = findViewById(R.id.send_message_button);
        chatInput = findViewById(R.id.viewer_chat_box);
        chatInput.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clearing the input switches back to the cancel icon. The send icon is set only
                // on the change from empty to non-empty.
                if (s.length() == 0) {
                    hasChatText = false;
                    sendButton.setImageResource(R.drawable.ic_action_cancel);
                } else if (!hasChatText) {
                    sendButton.setImageResource(R.drawable.ic_action_send);
                    hasChatText = true;
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });

        if (resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            videoButtonsView.setOrientation(LinearLayout.VERTICAL);
        } else {
            videoButtonsView.setOrientation(LinearLayout.HORIZONTAL);
        }

        // Watch for changes in the layout to make some initializations
        rootLayout.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The one-time setup runs on the first layout pass, because a view's
                        // height is 0 until it has been laid out.
                        if (!layoutListenerDone) {
                            videoControlView.setViewVerticalDragRange(locationText.getHeight());
                            videoControlView.setIsBroadcaster(isBroadcaster);
                            layoutListenerDone = true;
                        }

                        Rect r = new Rect();
                        rootLayout.getWindowVisibleDisplayFrame(r);
                        int rootHeight = rootLayout.getRootView().getHeight();
                        // For example, with a root height of 1920 px and a visible frame of 1000
                        // px, the difference of 920 exceeds 480, so the keyboard counts as shown
                        // and the emoji panel is made INVISIBLE.
                        int heightDiff = rootHeight - (r.bottom - r.top);
                        // if more than 25% of the screen, it's probably a keyboard
                        if (heightDiff > rootHeight / 4 && !keyboardShown) {
                            keyboardShown = true;
                            if (liveEmojiFeedbackScroll != null) {
                                liveEmojiFeedbackScroll.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                });

        hintReady = true;

        // No target is set yet; onClickArrow assigns one before each start.
        arrowAnimator = new ObjectAnimator();
        arrowAnimator.setDuration(200);
        arrowAnimator.setPropertyName("alpha");
        arrowAnimator.setFloatValues(0.25f, 0.0f, 0.25f);

        hintAnimator = new ObjectAnimator();
        hintAnimator.setDuration(500);
        hintAnimator.setPropertyName("alpha");
        hintAnimator.setFloatValues(0.0f, 1.0f, 0.0f);
        hintAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                currentArrowButton.setVisibility(View.GONE);
                // When the flash ends, the arrow is hidden again and the next hint is allowed.
                hintReady = true;
            }
        });

        LayoutInflater inflater = getLayoutInflater();
        // The overlay is inflated without a parent and then added to the root, centred, with its
        // own layout params.
        noButtonDialogView = inflater.inflate(R.layout.alert_dialog_with_no_button, null);

        // Get px values
        int pxVal = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, resources.getDisplayMetrics());

        // Add dialog programmatically
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        flp.setMargins(pxVal, pxVal, pxVal, pxVal);
        rootLayout.addView(noButtonDialogView, flp);

        ImageView noButtonDialogLoader = noButtonDialogView.findViewById(R.id.no_button_dialog_loader);
        noButtonDialogLoader.setBackgroundResource(R.drawable.loader_animation);
        // The loader drawable is taken from the background that was just set, so it can be started
        // here and stopped in hideLoadingViews.
        loaderAnimation = (AnimationDrawable) noButtonDialogLoader.getBackground();

        TextView noButtonDialogMessage = noButtonDialogView.findViewById(R.id.no_button_dialog_message);
        noButtonDialogMessage.setText(loadingMsg);

        // Start the loader animation
        loaderAnimation.start();

        String trackName;
        // The broadcaster sees the camera behind a transparent loading layout. The viewer sees a
        // loading layout in the config color and no video until showReceivedVideo fades it out.
        if (isBroadcaster) {
            viewersRoot.setVisibility(View.GONE);
            noButtonDialogView.setBackgroundColor(ContextCompat.getColor(this, R.color.WhiteFaded70p));
            videoContainer.setVisibility(View.VISIBLE);
            loadingLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.Transparent));
            trackName = "EntBroadcasterScreen";
        } else {
            loadingLayout.setBackgroundColor(whiteLabelColor);
            loadingLayout.setVisibility(View.VISIBLE);
            videoContainer.setVisibility(View.GONE);
            trackName = "EntViewerScreen";
        }

        sendScreenAnalytics(trackName);

        // The config is reported and the view model attached only after every view field above is
        // set, and data observation starts last.
        reportCastParams(bcastData);
        viewModel.observeData(this);
    }


    @Override
    public void onDestroy() {
        // The view model is released before the platform's own teardown.
        viewModel.release();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // A broadcaster's first back press runs endCall, which finishes the activity. A press
        // after finishing has begun finishes directly.
        if (isBroadcaster) {
            if (!finishing) {
                endCall();
            } else {
                finish();
                super.onBackPressed();
            }
        } else {
            // streamShown is set by showReceivedVideo once the viewer's loading screen is gone.
            if (streamShown) {
                if (!finishing) {
                    endCall();
                } else {
                    finish();
                    super.onBackPressed();
                }
            } else {
                // Before any video arrives, backPressed makes endCall return before its own
                // finish, and the activity then finishes here.
                backPressed = true;
                endCall();
                finish();
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onPause() {
        // Tells the view model whether this pause is part of finishing.
        viewModel.pause(isFinishing());
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Passes false on the first resume and true on every later one, because the field is set
        // only after this call.
        viewModel.resume(resumed);
        if (!resumed) {
            resumed = true;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
