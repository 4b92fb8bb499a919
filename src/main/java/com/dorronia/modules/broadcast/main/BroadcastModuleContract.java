package com.dorronia.modules.broadcast.main;

import android.view.SurfaceHolder;
import android.view.View;

/**
 * The contract between the parts of the broadcast screen: the activity (SessionScreen, CastScreen),
 * the view model (Presenter, SessionView), the interactor (SessionModel) and the session presenter
 * that drives OpenTok. Each interface declares what its caller calls.
 */
public interface BroadcastModuleContract {

    /**
     * Bound of the screen a view model drives.
     */
    interface SessionScreenBase {
    }

    /**
     * The screen as the view model calls it through its screen field.
     */
    interface SessionScreen extends SessionScreenBase {
        void showReceivedVideo(boolean enableDirections);
        void showLimitReachedDialog();
        void showDuration(String duration);
        void showViewerCount(String count);
        void onStreamPublished();
        void onExternalCameraError();
        void addSurfaceCallback(SurfaceHolder.Callback callback);
        void removeSurfaceCallback(SurfaceHolder.Callback callback);
        void showPreview(boolean external, View view);
        void showCameraDialog();
        void showBadNetworkDialog();
        void showPublishedView(View view);
        void showSubscribedView(View view);
        void showStatus(String message, boolean fromCaster, String flagUrl);
    }

    /**
     * The screen as the view model calls it through its view field.
     */
    interface CastScreen {
        void showCallEndedDialog();
        void finishActivity();
        void setViewerCount(int viewerCount);
        void showPairingDialog(String message, String pairingString);
        void showErrorText(String msg);
        void showToast(String text);
        void showLocationText(String text);
        void toggleMuteButton(boolean audioOn);
        void showArrows(boolean show);
        void showDirection(int direction);
        void showCastResumed(boolean resumed);
    }

    /**
     * The view model as the interactor calls it.
     */
    interface Presenter {
        void onCasterLeft();
        void finishActivity();
        void showViewerCount(String count);
        void showLocation(String value);
        void setCameraPosition(int cameraPosition);
        void showPairingDialog(String message, String pairingString);
        void showErrorText(String error);
        void showCameraName(String cameraName);
        void toggleMuteButton(boolean audioOn);
        void showArrows(boolean show);
        void showDirection(int direction);
        void showCastResumed(boolean resumed);
    }

    /**
     * Bound of the view a session presenter reports to.
     */
    interface SessionViewBase {
    }

    /**
     * The view model as the session presenter calls it through its view field.
     */
    interface SessionView extends SessionViewBase {
        void showPublishedView(View view);
        void showSubscribedView(View view);
        void addSurfaceCallback(SurfaceHolder.Callback callback);
        void removeSurfaceCallback(SurfaceHolder.Callback callback);
        void showPreview(boolean external, View view);
        void showDuration(String duration);
        void showViewerCount(String count);
        void showStatus(String message, boolean fromCaster, String flagUrl);
        void showReceivedVideo(boolean enableDirections);
        void onStreamPublished();
        void showLimitReachedDialog();
        void onExternalCameraError();
        void showCameraDialog();
        void showBadNetworkDialog();
    }

    /**
     * Bound of the model a session presenter reports to.
     */
    interface SessionModelBase {
    }

    /**
     * The interactor as the session presenter calls it through its model field.
     */
    interface SessionModel extends SessionModelBase {
        void createTiltDetector();
        void setSessionConnected();
        void onCasterLeft();
        void stopTiltDetector();
        void setAppBackground(boolean background);
        void setLocation(String message);
        void setCastPaused(boolean paused);
        void onPublishAudioChanged(boolean publishAudio);
        void onSubscribeAudioChanged(boolean subscribeAudio);
        void showCameraName(String cameraName);
        void showCameraNameIfExternal(String cameraName, boolean external);
        void sendCoordinates();
    }
}
