package com.dorronia.modules.broadcast.main;

import android.view.SurfaceHolder;
import android.view.View;

/**
 * The contract between the parts of the broadcast screen: the activity (TBView, View2), the view
 * model (Presenter, TBPresenter), the interactor (TBInteractorDelegate) and the session presenter
 * that drives OpenTok. Each interface declares what its caller calls.
 */
public interface BroadcastModuleContract {

    /**
     * Bound of the screen a view model drives.
     */
    interface TBViewBase {
    }

    /**
     * The screen as the view model calls it through its presenter field.
     */
    interface TBView extends TBViewBase {
        void setMuteIndicator(boolean enableDirections);
        void onCleanup();
        void showError(String errorText);
        void showInfo(String st);
        void onEnd();
        void onExternalCameraError();
        void addSurfaceCallback(SurfaceHolder.Callback callback);
        void removeSurfaceCallback(SurfaceHolder.Callback callback);
        void showPreview(boolean mirror, View view);
        void onPause2();
        void onResume2();
        void showPublishedView(View view);
        void showSubscribedView(View view);
        void showStatus(String st, boolean isMine, String name);
    }

    /**
     * The screen as the view model calls it through its view field.
     */
    interface View2 {
        void hideLoading2();
        void finishActivity();
        void setViewerCount(int viewerCount);
        void showMessage(String msg, String otk);
        void showErrorText(String msg);
        void showWarning(String st);
        void showPreviewText(String st);
        void setRecording(boolean isRecording);
        void setMuted(boolean muted);
        void setCameraPosition(int cameraPosition);
        void setCameraEnabled(boolean resumed);
    }

    /**
     * The view model as the interactor calls it.
     */
    interface Presenter {
        void onStart2();
        void onStop2();
        void showInfo(String value);
        void showLocation(String value);
        void setCameraPosition(int cameraPosition);
        void showMessage(String message, String strength);
        void showError2(String error);
        void showChat(String path);
        void setMuted(boolean muted);
        void setCameraEnabled(boolean enabled);
        void setViewerCount(int count);
        void setRecording(boolean rec);
    }

    /**
     * Bound of the view a session presenter reports to.
     */
    interface TBPresenterBase {
    }

    /**
     * The view model as the session presenter calls it through its view field.
     */
    interface TBPresenter extends TBPresenterBase {
        void addView(View view);
        void removeView(View view);
        void addSurfaceCallback(SurfaceHolder.Callback callback);
        void removeSurfaceCallback(SurfaceHolder.Callback callback);
        void showPreview(boolean enable, View view);
        void showError(String value);
        void showInfo(String value);
        void showStatus(String path, boolean b, String viewerCount);
        void setMuteIndicator(boolean muted);
        void showSpinner();
        void hideSpinner();
        void showRetry();
        void onStart();
        void onStop();
    }

    /**
     * Bound of the model a session presenter reports to.
     */
    interface TBInteractor {
    }

    /**
     * The interactor as the session presenter calls it through its model field.
     */
    interface TBInteractorDelegate extends TBInteractor {
        void startOrientation();
        void resumeBroadcast();
        void pauseBroadcast();
        void stopBroadcast();
        void setAppBackground(boolean background);
        void setLocation(String message);
        void setMuted(boolean muted);
        void setCameraDisabled(boolean publishAudio);
        void setMuteStatus(boolean subscribeAudio);
        void sendChat(String cameraName);
        void sendMessageFlagged(String cameraName, boolean external);
        void sendStatus();
    }
}
