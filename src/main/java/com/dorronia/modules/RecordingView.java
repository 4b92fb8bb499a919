/*
 * Plays a video recording onto a TextureView through an Android MediaPlayer and drives an overlay
 * of playback controls for it. A caller sets a data source, which resets the player, registers
 * callbacks and starts asynchronous preparation. Playback begins only once three things hold: the
 * player is prepared, the surface texture is available, and start() has been requested, in
 * whichever order they arrive. The inner MediaControls view reads and commands the enclosing
 * view's player, and while playing a one-second timer posts progress updates to the main thread. A
 * State value shared by start(), pause() and the completion callback decides whether a start
 * resumes, rewinds or begins fresh, and fill and letterbox modes are applied as scale matrices on
 * the texture.
 */
package com.dorronia.modules;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorronia.pro.R;
import com.dorronia.support.LogUtils;

import java.io.IOException;
import java.util.Formatter;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/*****************************************************************************
 *  This class is responsible for displaying video recordings.  The class     *
 *  takes care of all functions necessary for displaying and playing videos.  *
 *****************************************************************************/
public class RecordingView extends TextureView implements TextureView.SurfaceTextureListener,
        MediaController.MediaPlayerControl {

    /*************************************************************
     *  Our playback listener implementation notifies observers  *
     *  about certain events during playback.                    *
     *************************************************************/
    public interface PlaybackListener {
        /**
         * Called only from the prepared callback, when a start was already requested and the
         * surface was ready; resuming later through start() does not call it.
         */
        public void onPlaybackStarted();
        /**
         * Receives the MediaPlayer's error codes unchanged; the player is reset right after this
         * returns, and because the error handler returns false the completion callback then runs
         * as well.
         */
        public void onPlaybackError(MediaPlayer player, int what, int extra);
        /**
         * Runs after the state has become END and the controls have shown the full duration and
         * stopped their timer.
         */
        public void onPlaybackCompleted();
        /**
         * Fires at most once per RecordingView, since awaitingFirstFrame is set true only in init
         * and never set back.
         */
        public void onFirstFrameRendered();
    }

    /*************************************************************************
     *  MediaControls consists of two sub-components including a top bar and  *
     *  a bottom bar.  The top part contains buttons and text for sharing,   *
     *  reporting the recording, whether a user has liked the recording,     *
     *  and the location where the recording was captured.  The bottom part  *
     *  contains buttons for play/pause, fill/fit, seek, and mute, as well   *
     *  as a seek bar.                                                       *
     *************************************************************************/
    public class MediaControls extends FrameLayout
            implements SeekBar.OnSeekBarChangeListener {

        /*************************************************
         *  Several booleans for keeping up with states  *
         *************************************************/
        private boolean reportEnabled;
        /**
         * Hides the share button only together with reportEnabled, when both are false; on its own
         * it changes nothing in initViews.
         */
        private boolean shareEnabled;
        /**
         * Consulted only inside the reportEnabled branch, so the connect button is set up only
         * when both flags are true.
         */
        private boolean connectEnabled;
        /**
         * Starts true in initViews even though the view starts invisible; it follows showControls
         * and hideControls, not the actual visibility.
         */
        private boolean controlsShown;
        /**
         * Starts false and is flipped only by the mute button while playing.
         */
        private boolean muted;

        /***************************************
         *  Several handles for UI components  *
         ***************************************/
        private ImageButton shareButton;
        /**
         * Stays null when reporting is disabled, so getReportRecordingButton then returns null.
         */
        private ImageButton reportButton;
        /**
         * Like the connect button, assigned only when reporting is enabled; otherwise its getter
         * returns null.
         */
        private ImageButton likeButton;
        private ImageButton connectButton;
        private ImageButton playPauseButton;
        private ImageButton fillFitButton;
        private ImageButton seekBackwardButton;
        private ImageButton seekForwardButton;
        private ImageButton muteButton;
        private TextView locationText;
        private TextView currentTimeText;
        private TextView fullTimeText;
        /**
         * Progress is kept in thousandths of the duration; primary progress is the play position
         * and secondary progress the buffered share.
         */
        private SeekBar seekBar;

        /***************************************************
         *  Helper objects for updating the current time.  *
         ***************************************************/
        private StringBuilder timeBuilder;
        /**
         * Writes into timeBuilder, which formatTime empties before each use so results do not pile
         * up.
         */
        private Formatter formatter;
        /**
         * Null whenever no updates are scheduled; each start or restart cancels the old Timer
         * before replacing it.
         */
        private Timer progressTimer;

        /***************************************************
         *  This string holds text representing the video  *
         *  recording's location.                          *
         ***************************************************/
        private String videoLocation;

        /********************************************************
         *  Stores the enabled flags and initializes the views.  *
         ********************************************************/
        public MediaControls(Context context, 
                             boolean shareEnabled, 
                             boolean reportEnabled,
                             boolean connectEnabled) {
            super(context);
            this.shareEnabled = shareEnabled;
            this.reportEnabled = reportEnabled;
            this.connectEnabled = connectEnabled;
            // The flags must be stored before initViews runs, because it reads them to decide
            // which top-bar buttons to set up.
            initViews(context);
        }

        /**************************************************
         *  Updates the UI for the position offset by the  *
         *  given milliseconds and returns that position.  *
         **************************************************/
        private int seekRelative(int millis) {
            // Only the displayed position moves here; the caller performs the actual seek with the
            // returned value. Example: at 12,000 ms with millis -5000, the UI shows 7,000 ms and
            // 7,000 is returned.
            int currentPosition = 0;
            if (player != null) {
                currentPosition = getCurrentPosition() + millis;
                int duration = getDuration();
                if (seekBar != null) {
                    // A zero or negative duration skips the progress update, avoiding a division
                    // by zero.
                    if (duration > 0) {
                        // Computed as long because 1000 times a position in milliseconds overflows
                        // an int past about 2,147,483 ms. Example: 30,000 of 120,000 gives 250.
                        long percentage = 1000L * currentPosition / duration;
                        seekBar.setProgress((int) percentage);
                    }
                    int bufferPercentage = getBufferPercentage();
                    // Buffer percent runs 0 to 100, so multiplying by 10 puts it on the same 0 to
                    // 1000 scale as the progress.
                    seekBar.setSecondaryProgress(bufferPercentage * 10);
                }
                if (fullTimeText != null)
                    fullTimeText.setText(formatTime(duration));
                if (currentTimeText != null)
                    currentTimeText.setText(formatTime(currentPosition));
            }
            return currentPosition;
        }

        /**************************************************************
         *  The seek bar displays the current time and the full time,  *
         *  so convert milliseconds into minutes:seconds and hours.    *
         **************************************************************/
        private String formatTime(int timeMs) {
            // Integer division drops leftover milliseconds. Example: 3,725,000 ms gives 3725 s,
            // that is 1 h, 2 min and 5 s, shown as 1:02:05; 65,000 ms gives 01:05, because the
            // hour part is left out when it is zero.
            int totalSeconds = timeMs / 1000;
            int seconds = totalSeconds % 60;
            int minutes = (totalSeconds / 60) % 60;
            int hours = totalSeconds / 3600;
            // The Formatter appends to timeBuilder, so the builder is cleared first; toString then
            // copies the current text into a new String.
            timeBuilder.setLength(0);
            return hours > 0 ?
                    formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString() :
                    formatter.format("%02d:%02d", minutes, seconds).toString();
        }

        /*************************************
         *  Updates current time on the seek  *
         *  bar seconds and the buffer        *
         *************************************/
        private int updateProgress() {
            // Same steps as seekRelative with no offset: reads the real position and duration and
            // redraws the bar and both time labels. It runs on each timer tick and when the user
            // lets go of the bar.
            int currentPosition = 0;
            if (player != null) {
                currentPosition = getCurrentPosition();
                int duration = getDuration();
                if (seekBar != null) {
                    if (duration > 0) {
                        long percentage = 1000L * currentPosition / duration;
                        seekBar.setProgress((int) percentage);
                    }
                    int bufferPercentage = getBufferPercentage();
                    seekBar.setSecondaryProgress(bufferPercentage * 10);
                }
                if (fullTimeText != null)
                    fullTimeText.setText(formatTime(duration));
                if (currentTimeText != null)
                    currentTimeText.setText(formatTime(currentPosition));
            }
            return currentPosition;
        }

        /*******************************************************************
         *  Inflates the layout, sets up the top bar buttons according to  *
         *  the enabled flags and wires up the playback controls.          *
         *******************************************************************/
        private void initViews(Context context) {
            // Inflating must come first, because every findViewById below looks inside the
            // inflated layout.
            inflate(context, R.layout.recording_media_controller_layout, this);
            // The controls stay hidden until the info listener in setupPlayer reports the first
            // rendered frame.
            setVisibility(INVISIBLE);

            // Recording location text.
            locationText = findViewById(R.id.recording_location_text);

            // Share, report, and like buttons.
            shareButton = findViewById(R.id.share_recording_button);
            // The like and connect buttons are set up only inside this branch, so with reporting
            // off they stay null.
            if (reportEnabled) {
                reportButton = findViewById(R.id.report_recording_button);
                // Icons are decoded and scaled to fixed density-independent sizes, 24 dp for
                // report and 32 dp for like and connect, converted to pixels for this screen.
                int scaledSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(
                        BitmapFactory.decodeResource(getResources(), R.drawable.report_video_button_white),
                        scaledSize,
                        scaledSize,
                        true);
                reportButton.setImageBitmap(scaledBitmap);
                likeButton = findViewById(R.id.like_recording_button);
                int likeButtonSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, getResources().getDisplayMetrics());
                Bitmap likeButtonBitmap = Bitmap.createScaledBitmap(
                        BitmapFactory.decodeResource(getResources(), R.drawable.like_video_icon_white_empty),
                        likeButtonSize,
                        likeButtonSize,
                        true);
                likeButton.setImageBitmap(likeButtonBitmap);
                likeButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                // Ripple backgrounds are applied only from API 21 up.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    likeButton.setBackgroundResource(R.drawable.like_recording_button_ripple);
                }
                if (connectEnabled) {
                    connectButton = findViewById(R.id.mc_img_btn_connect);
                    int connectButtonSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, getResources().getDisplayMetrics());
                    Bitmap connectButtonBitmap = Bitmap.createScaledBitmap(BitmapFactory
                            .decodeResource(getResources(), R.drawable.user_image_inverted_64x64),
                            connectButtonSize,
                            connectButtonSize,
                            true);
                    connectButton.setImageBitmap(connectButtonBitmap);
                    connectButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        connectButton.setBackgroundResource(R.drawable.like_recording_button_ripple);
                    }
                }
            } else
                findViewById(R.id.report_recording_button).setVisibility(GONE);
            // The share button is hidden only when both share and report are off, and the location
            // text then gets a 12 dp margin on every side. The cast requires its layout parameters
            // to be FrameLayout ones.
            if (!shareEnabled && !reportEnabled) {
                shareButton.setVisibility(GONE);
                FrameLayout.LayoutParams convertedParams = (FrameLayout.LayoutParams) locationText.getLayoutParams();
                int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
                convertedParams.setMargins(margin, margin, margin, margin);
                locationText.setLayoutParams(convertedParams);
            }

            // Play/pause, fill/fit, seek backward, seek forward and mute buttons.
            playPauseButton = findViewById(R.id.play_pause_video_button);
            // Each control gets its own listener class below, and each acts on the enclosing
            // RecordingView.
            playPauseButton.setOnClickListener(new PlayPauseClickListener());
            fillFitButton = findViewById(R.id.fill_fit_video_button);
            fillFitButton.setOnClickListener(new FillFitClickListener());
            seekBackwardButton = findViewById(R.id.seek_backward_button);
            seekBackwardButton.setOnClickListener(new SeekBackwardClickListener());
            seekForwardButton = findViewById(R.id.seek_forward_button);
            seekForwardButton.setOnClickListener(new SeekForwardClickListener());
            muteButton = findViewById(R.id.mute_video_button);
            muteButton.setOnClickListener(new MuteClickListener());

            // Set up the current and full time and seek bar.
            currentTimeText = findViewById(R.id.current_video_time_text);
            fullTimeText = findViewById(R.id.full_video_time_text);
            seekBar = findViewById(R.id.video_seek_bar);
            // This view receives the seek bar's callbacks; only changes made by the user cause a
            // seek.
            seekBar.setOnSeekBarChangeListener(this);
            controlsShown = true;
            // Placeholder times, until the first progress update replaces them.
            currentTimeText.setText("00:00");
            fullTimeText.setText("00:00");

            // Helper objects for the seek bar.
            timeBuilder = new StringBuilder();
            // Locale.getDefault decides how digits are rendered in the time text.
            formatter = new Formatter(timeBuilder, Locale.getDefault());
        }

        /*************************************************************
         *  Starts a timer that updates the progress every second   *
         *  on the main thread.                                      *
         *************************************************************/
        public void startProgressTimer() {

            // Make sure previous timer is stopped and purged
            stopProgressTimer();

            // Show the pause icon and initialize the progress timer
            playPauseButton.setImageResource(R.drawable.pause_button_white);
            // stopProgressTimer has just cancelled any earlier Timer, so at most one Timer thread
            // schedules updates.
            progressTimer = new Timer();
            // With delay 0 and period 1000 ms, the first update runs at once and then once per
            // second. TimerTask runs on the Timer's own thread, so each tick posts the update to
            // the main looper, where views may be touched.
            progressTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateProgress();
                        }
                    });
                }

            }, 0, 1000);
        }

        /**
         * Does the same steps as startProgressTimer: stops any running timer, shows the pause icon
         * and schedules a per-second update on the main thread. The seek buttons call it after
         * jumping.
         */
        public void restartProgressTimer() {
            stopProgressTimer();
            playPauseButton.setImageResource(R.drawable.pause_button_white);
            progressTimer = new Timer();
            progressTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateProgress();
                        }
                    });
                }

            }, 0, 1000);
        }

        /**
         * Shows the play icon even when no timer is running. Cancel stops future ticks, purge
         * drops them from the queue, and clearing the field lets the next start create a fresh
         * Timer; an update already posted to the main thread may still run once.
         */
        public void stopProgressTimer() {
            playPauseButton.setImageResource(R.drawable.play_button_white);
            if (progressTimer != null) {
                progressTimer.cancel();
                progressTimer.purge();
                progressTimer = null;
            }
        }

        /**
         * The current-time label is set to the full duration so it reads as the end of the video;
         * stopping the timer then also switches the icon to play.
         */
        public void resetAfterCompletion() {
            this.setCurrentTime(controller.formatTime(getDuration()));
            stopProgressTimer();
        }

        public boolean isControlsShown() {
            return controlsShown;
        }

        public ImageButton getConnectButton() {
            return connectButton;
        }

        public ImageButton getLikeRecordingButton() {
            return likeButton;
        }

        public ImageButton getReportRecordingButton() {
            return reportButton;
        }

        public ImageButton getShareRecordingButton() {
            return shareButton;
        }

        public String getVideoLocation() {
            return videoLocation;
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            // Only the icon is reset here; the transform itself is reset by
            // onSurfaceTextureSizeChanged when the texture's size changes, which also clears the
            // filled flag.
            fillFitButton.setImageResource(R.drawable.fill_video_white_button);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // The setProgress calls in updateProgress land here too with fromUser false, so they
            // do not cause a seek.
            if (fromUser) {
                // Progress is mapped back to milliseconds in long arithmetic. Example: progress
                // 250 of a 120,000 ms video gives 30,000 ms.
                long newPosition = (long) getDuration() * progress / 1000L;
                seekTo((int) newPosition);
                if (currentTimeText != null)
                    currentTimeText.setText(formatTime((int) newPosition));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {}

        /**
         * After a drag, the bar and labels are redrawn from the player's real position.
         */
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) { updateProgress(); }

        /**
         * Requires initViews to have run, since the label is looked up there.
         */
        public void setCurrentTime(String currentTime) {
            currentTimeText.setText(currentTime);
        }

        public void setIsShowingControls(boolean isShowing) {
            controlsShown = isShowing;
        }

        public void setVideoLocation(String videoLocation) {
            // Keeps the text for getVideoLocation as well as showing it in the top bar.
            this.videoLocation = videoLocation;
            locationText.setText(videoLocation);
        }

        /**
         * Does nothing unless playing, so the mute state cannot change while paused. Volume is set
         * on both channels to 1 or 0, and the flag and icon follow.
         */
        private class MuteClickListener implements OnClickListener {
            @Override
            public void onClick(View v) {
                if (isPlaying()) {
                    if (muted) {
                        muteButton.setImageResource(R.drawable.video_sound_on_button);
                        player.setVolume(1, 1);
                        muted = false;
                    } else {
                        muteButton.setImageResource(R.drawable.video_sound_off_button);
                        player.setVolume(0, 0);
                        muted = true;
                    }
                }
            }
        }

        private class SeekBackwardClickListener implements OnClickListener {
            @Override
            public void onClick(View v) {
                if (RecordingView.this.isPlaying()) {
                    int currentPosition = getCurrentPosition();
                    // Near the start, the backward seek is skipped rather than clamped: at 3,000
                    // ms nothing happens, while at 12,000 ms the view jumps to 7,000 ms.
                    if (currentPosition - 5000 > 0) {
                        seekTo(seekRelative(-5000));
                        // Restarting the timer makes ticks resume at once from the new position.
                        restartProgressTimer();
                    }
                }
            }
        }

        private class SeekForwardClickListener implements OnClickListener {
            @Override
            public void onClick(View v) {
                // Needs more than 5,000 ms left. With a 60,000 ms video, a jump from 54,000 ms is
                // allowed but a jump from 55,000 ms is not, because 60,000 is not below 60,000.
                if (isPlaying() && getCurrentPosition() + 5000 < RecordingView.this.getDuration()) {
                    seekTo(seekRelative(5000));
                    restartProgressTimer();
                }
            }
        }

        private class FillFitClickListener implements OnClickListener {
            @Override
            public void onClick(View v) {
                // When filled, the view goes back to the letterbox transform; otherwise the fill
                // transform is computed for the full display size. The two icon drawables
                // alternate with the mode.
                if (RecordingView.this.isFilled()) {
                    fillFitButton.setImageResource(R.drawable.fill_video_white_button);
                    applyLetterbox(640, 480);
                } else {
                    fillFitButton.setImageResource(R.drawable.fit_video_white_button);
                    // applyViewTransform is reached here only when not filled, so it always takes
                    // its fill branch.
                    Pair<Integer, Integer> surfaceSize = getScreenSize();
                    applyViewTransform(surfaceSize.first, surfaceSize.second);
                }
            }
        }

        private class PlayPauseClickListener implements OnClickListener {
            @Override
            public void onClick(View v) {
                // Pausing stops the timer; starting starts it again, which also sets the icon to
                // pause.
                if (RecordingView.this.isPlaying()) {
                    RecordingView.this.pause();
                    stopProgressTimer();
                } else {
                    RecordingView.this.start();
                    startProgressTimer();
                }
            }
        }
    }

    /**
     * Set to UNINITIALIZED by resetPlayer and changed only by start(), pause() and the completion
     * callback.
     */
    public enum State {
        UNINITIALIZED, PLAY, STOP, PAUSE, END
    }

    /**
     * Set true only by the prepared callback and false by resetPlayer; start() waits for it.
     */
    private boolean prepared;
    /**
     * Set by start() even when playback cannot begin yet, so that the prepared callback or the
     * surface callback can begin it later.
     */
    private boolean playRequested;
    /**
     * True from init until the first rendering-start info event.
     */
    private boolean awaitingFirstFrame;
    /**
     * Set when the surface texture becomes available; start() requires it.
     */
    private boolean surfaceReady;
    /**
     * Set after a data source call succeeds; resetPlayer leaves it unchanged.
     */
    private boolean isDataSourceSet;
    /**
     * True after the fill transform, false after any letterbox, including the ones done when the
     * surface appears or changes size.
     */
    private boolean filled = false;
    /**
     * Last value from the buffering callback, from 0 to 100.
     */
    private int bufferPercent;
    /**
     * The video size from the size-changed callback, read only by applyViewTransform. It is held
     * as a float so the ratios there are not integer-divided.
     */
    private float videoWidth;
    private float videoHeight;
    /**
     * Written by the String setDataSource and cleared by release.
     */
    private String dataSourcePath;
    /**
     * Used by getScreenSize to reach the window manager.
     */
    private Context context;
    /**
     * Must be attached before any playback event that touches it: pause while playing, completion,
     * the first frame and a start from END all call it directly.
     */
    private MediaControls controller;
    /**
     * Null only after release(); isPlaying, pause and seekTo use it without a check, so they must
     * not be called after release.
     */
    private MediaPlayer player;
    /**
     * Created from the texture when it becomes available, and released when the texture is
     * destroyed.
     */
    private Surface surface;
    private PlaybackListener listener;
    private State state;

    /**
     * All four constructors end in init, so every instance has a player and listens for its
     * surface texture.
     */
    public RecordingView(Context context) {
        super(context);
        init(context);
    }

    public RecordingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RecordingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public RecordingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /*************************************************
     *  Initialize flags and set the texture view's  *
     *  surface texture listener to this object.     *
     *************************************************/
    private void init(Context context) {
        // awaitingFirstFrame is set here only, not in resetPlayer, so changing the data source
        // does not re-arm the first-frame callback.
        this.context = context;
        awaitingFirstFrame = true;
        resetPlayer();
        // Surface callbacks can arrive after this point, and onSurfaceTextureAvailable needs the
        // player created just above.
        setSurfaceTextureListener(this);
    }

    /******************************************************
     *  This is an initialization helper that either re-  *
     *  sets the MediaPlayer or creates a new one.        *
     ******************************************************/
    private void resetPlayer() {
        // reset returns an existing player to its idle state so that a new data source can be set.
        // surfaceReady and isDataSourceSet are not touched.
        if (player == null) {
            player = new MediaPlayer();
        } else {
            player.reset();
        }
        prepared = false;
        // Clearing this means a start requested before a data source change must be requested
        // again.
        playRequested = false;
        state = State.UNINITIALIZED;
    }

    /*****************************************************
     *  After setting the media data source, call this.  *
     *  The player needs to be set up to respond to      *
     *  events such as playback error, completion, and   *
     *  display of the first frame.                      *
     *****************************************************/
    private void setupPlayer() {
        // Requires a data source to be set already, since prepareAsync is only valid after one.
        // Exceptions from these calls are logged and the method returns.
        try {
            player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                    // Only stored here; the fill transform reads them later.
                    videoWidth = width;
                    videoHeight = height;
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // END makes the next start() rewind to 0 and restart the progress timer.
                    state = State.END;
                    controller.resetAfterCompletion();
                    if (listener != null)
                        listener.onPlaybackCompleted();
                }
            });
            // Preparation runs in the background; the prepared flag and any requested start are
            // handled in the callback below.
            player.prepareAsync();
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    prepared = true;
                    // Covers a start() that was called before preparation finished; if the surface
                    // is not ready yet, onSurfaceTextureAvailable starts playback instead.
                    if (playRequested && surfaceReady) {
                        start();
                        if (listener != null)
                            listener.onPlaybackStarted();
                    }
                }
            });
            player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {
                    // Feeds getBufferPercentage, which the seek bar scales to thousandths.
                    bufferPercent = percent;
                }
            });
            player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    // MEDIA_INFO_VIDEO_RENDERING_START marks the first drawn frame. The controls
                    // are shown and the timer started only when a listener is set.
                    if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START &&
                            awaitingFirstFrame) {
                        awaitingFirstFrame = false;
                        if (listener != null) {
                            listener.onFirstFrameRendered();
                            controller.setVisibility(VISIBLE);
                            controller.startProgressTimer();
                        }
                    }
                    return false;
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer player, int what, int extra) {
                    // The player is reset only when a listener is set, and only after the listener
                    // has seen the codes.
                    if (listener != null) {
                        listener.onPlaybackError(player, what, extra);
                        RecordingView.this.player.reset();
                    }
                    // Returning false makes MediaPlayer call the completion listener as well, so
                    // the state becomes END and the controls reset.
                    return false;
                }
            });
        } catch (IllegalArgumentException e) {
            LogUtils.logException(e);
        } catch (SecurityException e) {
            LogUtils.logException(e);
        } catch (IllegalStateException e) {
            LogUtils.logException(e);
        }
    }

    /***************************************************************
     *  Scales the video to fill the given area, or goes back to    *
     *  the letterboxed transform if it is already filled.          *
     ***************************************************************/
    public void applyViewTransform(int targetWidth, int targetHeight) {
        // A second call while filled undoes the fill through applyLetterbox, so the method toggles
        // between the two modes. videoWidth and videoHeight must already hold the size from the
        // size-changed callback.
        if (filled) {
            applyLetterbox(640, 480);
        } else {
            filled = true;
            float scaleX;
            float scaleY;
            float multiplier;
            int centerX = (int) (targetWidth / 2.0f);
            int centerY = (int) (targetHeight / 2.0f);
            // Example for a wider target: 1920 by 1080 with a 640 by 480 video gives scaledWidth
            // 1440 and factor 0.75. Since 1080 is not above 1440, tempWidth becomes 1440, so
            // scaleX is 0.75 and scaleY 1. The multiplier is 1920/1440 = 1.333, giving a final
            // scale of 1.0 by 1.333: the width fills and the height is cropped.
            if (targetWidth > targetHeight) {
                float scaledWidth = targetHeight * (videoWidth / videoHeight);
                float factor = videoHeight / videoWidth;
                float tempWidth = targetWidth;
                float tempHeight = targetHeight;
                if (targetHeight > targetWidth * factor) {
                    tempHeight = factor * tempWidth;
                } else {
                    tempWidth = tempHeight / factor;
                }
                scaleX = tempWidth / targetWidth;
                scaleY = tempHeight / targetHeight;
                multiplier = targetWidth / scaledWidth;
            } else {
                // Example for a taller target: 1080 by 1920 with a 1280 by 720 video gives factor
                // 0.5625 and scaledHeight 607.5. Since 1920 is above 607.5, tempHeight is 607.5,
                // so scaleY is 0.316 and scaleX 1. The multiplier is 3.16, giving 3.16 by 1.0: the
                // height fills and the width is cropped.
                float factor = videoHeight / videoWidth;
                float scaledHeight = targetWidth * factor;
                float tempWidth = targetWidth;
                float tempHeight = targetHeight;
                if (targetHeight > targetWidth * factor) {
                    tempHeight = factor * tempWidth;
                } else {
                    tempWidth = tempHeight / factor;
                }
                multiplier = targetHeight / scaledHeight;
                scaleY = tempHeight / targetHeight;
                scaleX = tempWidth / targetWidth;
            }
            Matrix transform = new Matrix();
            // Scaling about the target's centre keeps the video centred. TextureView stretches the
            // content to its bounds, and this matrix rescales it from there.
            transform.setScale(scaleX * multiplier, scaleY * multiplier, centerX, centerY);
            setTransform(transform);
        }
    }

    /************************************************
     *  Attaches the media controls and shows the   *
     *  recording's location on them.               *
     ************************************************/
    public void attachController(MediaControls controller, String location) {
        // Must be called before playback, for the reasons given on the controller field; the
        // location text is stored on the controls.
        this.controller = controller;
        this.controller.setVideoLocation(location);
    }

    /**********************************
     *  Returns true if the texture   *
     *  is filling the entire screen  *
     **********************************/
    public boolean isFilled() {
        return filled;
    }

    /***********************************************
     *  Releases the media player and stops the     *
     *  progress timer.                             *
     ***********************************************/
    public void release() {
        // Does nothing once the player is gone. The controller is detached only when a player
        // existed, and its timer is stopped so no more progress updates are scheduled.
        if (player != null) {
            player.release();
            dataSourcePath = null;
            player = null;
            if (controller != null) {
                controller.stopProgressTimer();
                controller = null;
            }
        }
    }

    /**********************************************************
     *  Unlike fitting which maximizes the video recording's  *
     *  width or height regardless of if height or width      *
     *  will be cut off on the screen, this method ensures    *
     *  that neither height nor width will be off the screen. *
     **********************************************************/
    public void applyLetterbox(int videoWidth, int videoHeight) {
        // Every caller in this file passes 640 by 480, a height-to-width ratio of 0.75. Clearing
        // filled makes the next fill press apply the fill transform.
        filled = false;
        Pair<Integer, Integer> surfaceSize = getScreenSize();
        int primaryAxis = surfaceSize.first;
        int secondaryAxis = surfaceSize.second;
        double videoRatio = videoHeight / (double) videoWidth;
        int targetWidth;
        int targetHeight;
        // When the screen height exceeds width times the ratio, the width is the limit. Example: a
        // 1080 by 1920 screen gives 810, so the target is 1080 by 810 and the scale 1 by 0.42. A
        // 1920 by 1080 screen gives 1440, which is not below 1080, so the target is 1440 by 1080
        // and the scale 0.75 by 1.
        if (secondaryAxis > (int) (primaryAxis * videoRatio)) {
            targetHeight = (int) (primaryAxis * videoRatio);
            targetWidth = primaryAxis;
        } else {
            targetWidth = (int) (secondaryAxis / videoRatio);
            targetHeight = secondaryAxis;
        }
        float scaleX = targetWidth / (float) primaryAxis;
        float scaleY = targetHeight / (float) secondaryAxis;
        // The scale is anchored at the display centre, so the video stays centred when the view
        // covers the display.
        int centerX = primaryAxis / 2;
        int centerY = secondaryAxis / 2;
        Matrix transform = new Matrix();
        transform.setScale(scaleX, scaleY, centerX, centerY);
        setTransform(transform);
    }

    /**************************************************************************
     *  Pauses playback and stops the progress timer of the media controls.   *
     **************************************************************************/
    public void pauseWithControls() {
        // pause() already stops the timer when the player was playing; this call also stops it,
        // and switches the icon to play, when it was not.
        pause();
        controller.stopProgressTimer();
    }

    /**
     * All three return true; the seek buttons apply their own 5,000 ms bounds.
     */
    @Override public boolean canPause() { return true; }
    @Override public boolean canSeekBackward() { return true; }
    @Override public boolean canSeekForward() { return true; }

    /*******************************************
     *  Returns true when controls are shown.  *
     *******************************************/
    public boolean areControlsShown() {
        // Reflects the flag set by showControls and hideControls, not the view's visibility.
        return controller.isControlsShown();
    }

    /*******************************************
     *  Show controls and update their state.  *
     *******************************************/
    public void showControls() {
        controller.setVisibility(VISIBLE);
        controller.setIsShowingControls(true);
    }

    /*******************************************
     *  Hide controls and update their state.  *
     *******************************************/
    public void hideControls() {
        // GONE removes the controls from layout, unlike the INVISIBLE state they start in.
        controller.setVisibility(GONE);
        controller.setIsShowingControls(false);
    }

    /*************************
     *  MediaPlayerControls  *
     *************************/
    @Override public int getAudioSessionId() { return player.getAudioSessionId(); }
    /**
     * Buffer percentage, position and duration return 0 once the player is released;
     * getAudioSessionId above has no such check.
     */
    @Override public int getBufferPercentage() { return player != null ? bufferPercent : 0; }
    /**
     * The connect, like and report buttons come back null unless reporting was enabled on the
     * controls.
     */
    public ImageButton getConnectButton() { return controller.getConnectButton(); }
    @Override public int getCurrentPosition() { return player != null ? player.getCurrentPosition() : 0; }
    @Override public int getDuration() { return player != null ? player.getDuration() : 0; }
    public ImageButton getLikeButton() { return controller.getLikeRecordingButton(); }
    public MediaControls getMediaController() { return controller; }

    /**************************************************************************
     *  Returns a 2-tuple of the screen's width and height in pixels.         *
     **************************************************************************/
    public Pair<Integer, Integer> getScreenSize() {
        // Reads the pixel size of the whole default display, not this view's size. The values are
        // boxed into Integer because Pair holds objects.
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        Integer width = new Integer(metrics.widthPixels);
        Integer height = new Integer(metrics.heightPixels);
        return new Pair<Integer, Integer>(width, height);
    }

    /**************************
     *  MediaControllerViews  *
     **************************/
    public ImageButton getTopBarLeftButton() { return controller.getShareRecordingButton(); }
    /**
     * Left is the share button and right the report button, which may be null.
     */
    public ImageButton getTopBarRightButton() { return controller.getReportRecordingButton(); }

    /*********************************************
     *  Returns true if the player is playing    *
     *********************************************/
    @Override public boolean isPlaying() {
        return player.isPlaying();
    }

    /***************************************************************************
     *  Creates a surface and sets it as the media player's output.  The      *
     *  surface ready flag is set and the video is letterboxed.               *
     ***************************************************************************/
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        // The player renders into this Surface, so the Surface must exist before playback can show
        // frames.
        surface = new Surface(texture);
        player.setSurface(surface);
        surfaceReady = true;
        // Starts a playback that was requested and prepared before the surface existed; start()
        // checks the same conditions again.
        if (isDataSourceSet && playRequested && prepared) { start(); }
        // A fresh surface always begins letterboxed, which clears any fill.
        applyLetterbox(640, 480);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        // The Surface made on the texture is released here, and returning true tells TextureView to
        // release the SurfaceTexture itself. surfaceReady stays true afterwards.
        surface.release();
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        // Any size change, such as a rotation, returns the video to letterbox mode.
        applyLetterbox(640, 480);
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {}

    /*****************************
     *  Call to pause the video  *
     *****************************/
    @Override
    public void pause() {
        // Pausing from UNINITIALIZED is allowed, so a pause before playback starts makes the next
        // start() take the resume path. States that are already paused or ended are left
        // unchanged.
        if (state != State.PAUSE &&
                state != State.STOP &&
                state != State.END) {
            state = State.PAUSE;
            // Only a playing player is paused, with its timer stopped; otherwise just the state
            // changes, for example while preparation is still running.
            if (player.isPlaying()) {
                player.pause();
                controller.stopProgressTimer();
            }
        }
    }

    /***********************************************************
     *  Seek to a position in the video.                       *
     *  @param	millis	position in milliseconds to seek to.  *
     ***********************************************************/
    @Override
    public void seekTo(int millis) {
        // Used by the seek bar and the seek buttons; the bar and labels catch up on the next
        // progress tick.
        player.seekTo(millis);
    }

    /******************************************************************
     *  Sets the media data source.  This method also resets the      *
     *  player.  Remember to call Start() once the data source is     *
     *  successfully set.                                             *
     *  @param	descriptor	an asset file descriptor of the media     *
     *  		file.                                                 *
     ******************************************************************/
    public void setDataSource(AssetFileDescriptor descriptor) {
        // The player is reset first, since MediaPlayer accepts a data source only in its idle
        // state.
        resetPlayer();
        try {
            // Offset and length pick out the asset's bytes within the shared file descriptor.
            long startOffset = descriptor.getStartOffset();
            long length = descriptor.getLength();
            player.setDataSource(descriptor.getFileDescriptor(), startOffset, length);
            // Set only after setDataSource succeeds; an IOException skips setupPlayer, so no
            // preparation starts.
            isDataSourceSet = true;
            setupPlayer();
        } catch (IOException e) {
            LogUtils.logException(e);
        }
    }

    /*************************************************************
     *  Sets the media data source.  This method also resets the *
     *  player.  Remember to call Start() once the data source   *
     *  is successfully set.                                     *
     *  @param	location	a string containing a media file     *
     *  		path or URL.                                     *
     *************************************************************/
    public void setDataSource(String location) {
        // Stored before the reset and the attempt, so it holds the last requested location even
        // when setting it fails.
        this.dataSourcePath = location;
        resetPlayer();
        try {
            player.setDataSource(location);
            isDataSourceSet = true;
            setupPlayer();
        } catch (IOException e) {
            LogUtils.logException(e);
        }
    }

    /***********************************************************************
     *  Set whether or not playback should be looped.                      *
     *  @param	isLooping	indicates whether playback will be looped.  *
     ***********************************************************************/
    public void setLooping(boolean isLooping) {
        // While looping, MediaPlayer does not call the completion listener at the end of the
        // video, so reaching the end does not set END.
        player.setLooping(isLooping);
    }

    /**********************************************************************
     *  Call set listener and set an implementation for the listener's    *
     *  interface in order to register callback events for the view.      *
     *  @param	listener	convenience interface for managing playback  *
     *  		state.                                                    *
     **********************************************************************/
    public void setListener(PlaybackListener listener) {
        // Several callbacks in setupPlayer check this for null; the first-frame and error handling
        // do part of their work only when it is set.
        this.listener = listener;
    }

    /*****************************************************************
     *  Call to start or resume the video - surface must be ready to *
     *  start playing.  Note that state variable is managed.         *
     *****************************************************************/
    @Override
    public void start() {
        // Without a data source nothing is recorded, not even the play request.
        if (isDataSourceSet) {
            // Recorded before the readiness check so that the prepared or surface callback can
            // start playback later.
            playRequested = true;
            // Calling start while already playing does nothing.
            if (prepared && surfaceReady && state != State.PLAY) {
                if (state == State.PAUSE) {
                    state = State.PLAY;
                    // Resuming from PAUSE does not start the timer here; the play button starts it
                    // itself.
                    player.start();
                } else if (state == State.END || state == State.STOP) {
                    state = State.PLAY;
                    // After the end, playback rewinds to 0 and the timer restarts, because
                    // completion stopped it.
                    player.seekTo(0);
                    player.start();
                    controller.startProgressTimer();
                } else {
                    state = State.PLAY;
                    // The first start from UNINITIALIZED; here the timer is started by the
                    // first-frame info event instead.
                    player.start();
                }
            }
        }
    }
}
