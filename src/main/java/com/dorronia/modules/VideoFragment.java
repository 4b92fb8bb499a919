/*
 * Plays one archived video, shows its preview image until playback draws a frame, and forwards
 * share, more-options, connect and like actions to the host. newInstance stores the video's URLs,
 * ids, position and button flags in arguments, which onCreate reads back. onCreateView builds the
 * RecordingView, its MediaControls and the click handlers. The fragment registers itself as the
 * RecordingView's playback listener, and onFirstFrameRendered fades out and removes the loader and
 * preview. The host must be a TabsActivity that implements VideoFragmentListener; playback is
 * paused in onPause and released in onDestroy.
 */
package com.dorronia.modules;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.dorronia.pro.R;
import com.dorronia.support.LoaderView;

public class VideoFragment extends android.support.v4.app.Fragment implements RecordingView.PlaybackListener {

    private RecordingView videoView;
    private String videoUrl;
    private String shareUrl;
    private String previewUrl;
    private String description;
    private String archiveId;
    private int broadcasterId;
    private VideoFragmentListener listener;
    private ImageView backgroundImage;
    private LoaderView loadingView;
    private FrameLayout backgroundLayout;
    private boolean showLeftButton;
    private boolean showRightButton;
    /**
     * liked starts from the "is_like" argument and turns true at most once, on a tap. favorite is
     * what onMoreOptions receives.
     */
    private boolean liked,favorite;
    private boolean hasOffers;
    /**
     * Index of this video in the host's list, sent back with onLike.
     */
    private int position;

    public static VideoFragment newInstance(String url, String shareUrl, String previewUrl, String description,
                                            String archiveId, int broadcaster_id, int position, boolean is_like,
                                            boolean is_top_bar_left_button, boolean is_top_bar_right_button, boolean has_offers) {

        VideoFragment fragment = new VideoFragment();
        Bundle args = new Bundle();
        args.putString("video_url", url);
        args.putString("share_url", shareUrl);
        args.putString("preview_url", previewUrl);
        args.putString("description", description);
        args.putString("archive_id", archiveId);
        args.putInt("broadcaster_id", broadcaster_id);
        args.putInt("position",position);
        args.putBoolean("is_top_bar_left_button", is_top_bar_left_button);
        args.putBoolean("is_top_bar_right_button", is_top_bar_right_button);
        args.putBoolean("is_like", is_like);
        args.putBoolean("has_offers",has_offers);
        fragment.setArguments(args);

        return fragment;
    }

    private void attachListener(Context context) {
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        if (context instanceof VideoFragmentListener) {
            // A host without the interface is rejected here at attach time, before any button is
            // wired.
            listener = (VideoFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    private void trackScreen(String name) {
        TabsActivity activity = getTabsActivity();
        if (activity!=null)
            activity.sendScreenAnalytics(name);
    }

    private TabsActivity getTabsActivity() {
        // Casts without a check, so any host other than TabsActivity throws ClassCastException
        // here, in onCreateView and in trackScreen.
        return (TabsActivity)getActivity();
    }

    @Override
    public void onPlaybackStarted() {

    }

    @Override
    public void onPlaybackError(MediaPlayer mp, int what, int extra) {

    }

    @Override
    public void onPlaybackCompleted() {
    }

    @Override
    public void onFirstFrameRendered() {
        if (backgroundLayout!=null) {
            // Fades the preview layer, loader included, to transparent over 1000 ms, then removes
            // the loader and the image from it.
            backgroundLayout.animate().alpha(0f).setDuration(1000).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The null check makes the cleanup run once, and clearing backgroundLayout
                    // also makes later calls skip the fade.
                    if (loadingView!=null) {
                        loadingView.hide();
                        backgroundLayout.removeView(loadingView);
                        backgroundLayout.removeView(backgroundImage);

                        loadingView = null;
                        backgroundLayout = null;
                    }
                }
            });
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // onAttach(Context) always attaches the listener, and this overload adds a call only below
        // API 23.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            attachListener(activity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attachListener(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            videoUrl = args.getString("video_url");
            shareUrl = args.getString("share_url");
            previewUrl = args.getString("preview_url");
            description = args.getString("description");
            archiveId = args.getString("archive_id");
            broadcasterId = args.getInt("broadcaster_id");
            position = args.getInt("position");
            // Missing flags default to false, missing ints to 0 and missing strings to null.
            showLeftButton = args.getBoolean("is_top_bar_left_button",false);
            showRightButton = args.getBoolean("is_top_bar_right_button", false);
            liked = args.getBoolean("is_like", false);
            hasOffers = args.getBoolean("has_offers", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.video_fragment_layout, container, false);

        final TabsActivity activity = getTabsActivity();

        // play video
        loadingView = new LoaderView(activity);
        // The loader goes into the same layout as the preview image, so the fade in
        // onFirstFrameRendered hides both together.
        backgroundLayout = view.findViewById(R.id.video_fragment_layout_background);
        backgroundLayout.addView(loadingView);
        backgroundImage = view.findViewById(R.id.video_fragment_background_image);
        // Picasso loads the preview asynchronously into the background image, and noFade shows it
        // without Picasso's own fade-in.
        Picasso.with(activity).load(previewUrl).noFade().into(backgroundImage);
        videoView = view.findViewById(R.id.video_fragment_video_view);
        videoView.setDataSource(videoUrl);
        // Registering this fragment lets the view call onFirstFrameRendered and the other playback
        // callbacks.
        videoView.setListener(this);
        videoView.requestFocus();

        // MediaControls is an inner class of RecordingView, so it is created on this videoView
        // instance. It receives the button flags and hasOffers, and the description is passed
        // along with it.
        videoView.attachController(videoView.new MediaControls(activity, showLeftButton, showRightButton, hasOffers),description);

        // The share handler is attached whatever showLeftButton says, because that flag only goes
        // to MediaControls.
        videoView.getTopBarLeftButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onShare(shareUrl);
            }
        });

        // More options, connect and like are wired only when the right button is shown, and
        // connect needs hasOffers as well.
        if (showRightButton) {
            videoView.getTopBarRightButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Playback is paused before the host's callback runs.
                    videoView.pauseWithControls();
                    listener.onMoreOptions(archiveId,favorite);
                }
            });

            if (hasOffers) {
                videoView.getConnectButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        videoView.pauseWithControls();
                        listener.onConnect(broadcasterId,hasOffers);
                    }
                });
            }

            final ImageButton likeButton = videoView.getLikeButton();

            // An already liked video gets the liked icon and no click listener, so it cannot be
            // liked again.
            if (liked) {
                // Converts 32 dp to pixels for the screen density. At density 2.0 this gives 64,
                // and the int cast truncates fractional results.
                int size = (int)TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 32,getResources().getDisplayMetrics());

                Bitmap liked_bitmap  = BitmapFactory.decodeResource(getResources(),
                        R.drawable.like_video_icon_white);
                Bitmap scaled_bitmap = Bitmap.createScaledBitmap(liked_bitmap, size, size, true);
                likeButton.setImageBitmap(scaled_bitmap);
                likeButton.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(activity,R.color.Transparent));
            } else
                likeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The flag keeps a second tap from reporting the like twice.
                        if (!liked) {
                            liked = true;
                            int size = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32,getResources().getDisplayMetrics());
                            Bitmap liked_bitmap  = BitmapFactory.decodeResource(getResources(),R.drawable.like_video_icon_white);
                            Bitmap scaled_bitmap = Bitmap.createScaledBitmap(liked_bitmap, size, size, true);
                            likeButton.setImageBitmap(scaled_bitmap);
                            likeButton.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(activity,R.color.Transparent));
                            listener.onLike(archiveId,position);
                        }
                    }
                });

        }

        // Playback starts before the controller is added to the root layout below.
        videoView.start();

        final FrameLayout layout = view.findViewById(
                R.id.video_fragment_root_layout);
        layout.addView(videoView.getMediaController());

        // A tap anywhere on the root toggles the controls between shown and hidden.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoView.areControlsShown())
                    videoView.hideControls();
                else
                    videoView.showControls();
            }
        });

        // Each view creation reports a screen named "Video-" followed by the archive id.
        trackScreen("Video-" + archiveId);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // videoView is set only in onCreateView, so a fragment destroyed without a view skips
        // release.
        if (videoView!=null)
            videoView.release();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Playback stays paused after a return, since onResume only calls super.
        if(videoView!=null)
            videoView.pauseWithControls();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    public interface VideoFragmentListener {
        void onShare(String url);
        void onMoreOptions(String archiveId, boolean favorite);
        void onLike(String archiveId, int position);

        void onConnect(int broadcaster_did,boolean has_offer);
    }
}
