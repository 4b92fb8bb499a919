package com.dorronia.modules.broadcast.main;

import android.view.SurfaceHolder;
import android.view.View;

import com.serenegiant.usb.USBMonitor;
import com.dorronia.modules.broadcast.base.BroadcastPresenter;

/**
 * Streaming Presenter
 */
public class BroadcastViewModel extends BroadcastPresenter<BroadcastModuleContract.TBView> {

    /**
     * The only state held here is these four observable holders. Every other method forwards to
     * model, view or presenter. The target of each call follows the code, not the method name:
     * onStart, for example, calls presenter.onPause2.
     */
    private final android.arch.lifecycle.MutableLiveData<String> errorData = new android.arch.lifecycle.MutableLiveData<>();
    private final android.arch.lifecycle.MutableLiveData<String> infoData = new android.arch.lifecycle.MutableLiveData<>();
    private final android.arch.lifecycle.MutableLiveData<String> locationData = new android.arch.lifecycle.MutableLiveData<>();
    private final android.arch.lifecycle.MutableLiveData<Integer> cameraPositionData = new android.arch.lifecycle.MutableLiveData<>();

    @Override
    public void onStart2() {
        view.hideLoading2();
    }

    @Override
    public void onStop2() {
        view.finishActivity();
    }

    /**
     * Handlers are attached to all four holders before model.startBroadcast() is called. errorData
     * goes to showTitle, infoData to showSubtitle, locationData to showError3 and
     * cameraPositionData to onCameraChanged.
     */
    void observeData(android.arch.lifecycle.LifecycleOwner owner) {
        errorData.observe(owner, new android.arch.lifecycle.Observer<String>() {
            @Override
            public void onChanged(String text) {
                showTitle(text);
            }
        });
        infoData.observe(owner, new android.arch.lifecycle.Observer<String>() {
            @Override
            public void onChanged(String text) {
                showSubtitle(text);
            }
        });
        locationData.observe(owner, new android.arch.lifecycle.Observer<String>() {
            @Override
            public void onChanged(String text) {
                showError3(text);
            }
        });
        cameraPositionData.observe(owner, new android.arch.lifecycle.Observer<Integer>() {
            @Override
            public void onChanged(Integer position) {
                onCameraChanged(position);
            }
        });
        model.startBroadcast();
    }

    /**
     * Receives the values posted through setCameraPosition by way of cameraPositionData.
     */
    void onCameraChanged(Integer cameraPosition) {
        view.setViewerCount(cameraPosition);
    }

    @Override
    public void showError(String value) {
        // The value does not reach the view directly. It goes through errorData to showTitle and
        // then to presenter.showError.
        errorData.setValue(value);
    }

    @Override
    public void showInfo(String value) {
        // Follows the same path through infoData and showSubtitle to presenter.showInfo.
        infoData.setValue(value);
    }

    @Override
    public void showLocation(String value) {
        // Reaches view.showPreviewText through locationData and showError3.
        locationData.setValue(value);
    }

    @Override
    public void setCameraPosition(int cameraPosition) {
        // The int is boxed to Integer when it is posted.
        cameraPositionData.setValue(cameraPosition);
    }

    void sendStatus(String path, int type) {
        model.sendMessage(path, type);
    }

    @Override
    public void showMessage(String message, String strength) {
        view.showMessage(message, strength);
    }

    @Override
    public void showError2(String error) {
        view.showErrorText(error);
    }

    @Override
    public void showChat(String path) {
        view.showWarning(path);
    }

    void showError3(String path) {
        view.showPreviewText(path);
    }

    void setExternalCameraEnabled(boolean enable) {
        model.setCameraEnabled(enable);
    }

    void setAudioPublishing(boolean publish) {
        model.setAudioPublishing(publish);
    }

    void setSubscribeAudio(boolean subscribe) {
        model.setSubscribeAudio(subscribe);
    }

    @Override
    public void setMuted(boolean muted) {
        view.setRecording(muted);
    }

    @Override
    public void setCameraEnabled(boolean enabled) {
        view.setMuted(enabled);
    }

    @Override
    public void setViewerCount(int count) {
        view.setCameraPosition(count);
    }

    @Override
    public void setRecording(boolean rec) {
        view.setCameraEnabled(rec);
    }

    @Override
    public void setMuteIndicator(boolean muted) {
        presenter.setMuteIndicator(muted);
    }

    @Override
    public void hideSpinner() {
        presenter.onCleanup();
    }

    void showTitle(String title) {
        presenter.showError(title);
    }

    void showSubtitle(String subTitle) {
        presenter.showInfo(subTitle);
    }

    @Override
    public void showSpinner() {
        presenter.onEnd();
    }

    @Override
    public void showRetry() {
        presenter.onExternalCameraError();
    }

    void pause(boolean enable) {
        model.pauseBroadcast(enable);
    }

    @Override
    public void addSurfaceCallback(SurfaceHolder.Callback callback) {
        presenter.addSurfaceCallback(callback);
    }

    @Override
    public void removeSurfaceCallback(SurfaceHolder.Callback callback) {
        presenter.removeSurfaceCallback(callback);
    }

    void release() {
        model.release();
    }

    void stopAll() {
        model.stopAll();
    }

    void switchCameraFacing() {
        model.switchCameraFacing();
    }

    void toggleGyro() {
        model.toggleGyro();
    }

    void toggleVideo() {
        model.toggleVideo();
    }

    void updateViewerCount() {
        model.updateViewerCount();
    }

    void onConfigChanged() {
        model.updateOrientation();
    }

    void acceptPairing() {
        model.acceptCall();
    }

    void rejectPairing() {
        model.rejectCall();
    }

    /**
     * Gets USB monitor.
     *
     * @return the USB monitor
     */
    USBMonitor getUsbMonitor() {
        return model.getUsbMonitor();
    }

    void resume(boolean enabled) {
        model.resumeBroadcast(enabled);
    }

    @Override
    public void showPreview(boolean enable, View view) {
        presenter.showPreview(enable, view);
    }

    @Override
    public void onStart() {
        presenter.onPause2();
    }

    @Override
    public void onStop() {
        presenter.onResume2();
    }

    @Override
    public void addView(View view) {
        presenter.showPublishedView(view);
    }

    @Override
    public void removeView(View view) {
        presenter.showSubscribedView(view);
    }

    @Override
    public void showStatus(String path, boolean b, String viewerCount) {
        presenter.showStatus(path, b, viewerCount);
    }

}
