/*
 * Sits between a broadcast model and two UI targets, view and screen: UI calls go straight to the
 * model, and model callbacks go to whichever target each method names. Duration, viewer count,
 * location and camera position take a detour through LiveData holders, so they reach the UI only
 * while the lifecycle owner given to observeData is active. observeData has to be called before
 * those four values can reach the UI, and it also starts the broadcast. The model, view and screen
 * objects are supplied from outside, for example by the injection component's injectViewModel.
 */
package com.dorronia.modules.broadcast.main;

import android.view.SurfaceHolder;
import android.view.View;

import com.serenegiant.usb.USBMonitor;
import com.dorronia.modules.broadcast.base.BroadcastPresenter;

/**
 * Streaming Presenter
 */
public class BroadcastViewModel extends BroadcastPresenter<BroadcastModuleContract.SessionScreen> {

    /**
     * The only state held here is these four observable holders. Every other method forwards to
     * model, view or screen.
     */
    private final android.arch.lifecycle.MutableLiveData<String> durationData = new android.arch.lifecycle.MutableLiveData<>();
    private final android.arch.lifecycle.MutableLiveData<String> viewerCountData = new android.arch.lifecycle.MutableLiveData<>();
    private final android.arch.lifecycle.MutableLiveData<String> locationData = new android.arch.lifecycle.MutableLiveData<>();
    private final android.arch.lifecycle.MutableLiveData<Integer> cameraPositionData = new android.arch.lifecycle.MutableLiveData<>();

    @Override
    public void onCasterLeft() {
        view.showCallEndedDialog();
    }

    @Override
    public void finishActivity() {
        view.finishActivity();
    }

    /**
     * Handlers are attached to all four holders before model.startBroadcast() is called. durationData
     * goes to onDurationChanged, viewerCountData to onViewerCountChanged, locationData to onLocationChanged and
     * cameraPositionData to onCameraChanged.
     */
    void observeData(android.arch.lifecycle.LifecycleOwner owner) {
        // Each holder is tied to the owner's lifecycle, so it delivers only while the owner is
        // STARTED or RESUMED and drops the observer when the owner is destroyed. New observer
        // objects are created on every call, so calling this twice adds a second set, handles each
        // value twice and starts the broadcast again.
        durationData.observe(owner, new android.arch.lifecycle.Observer<String>() {
            @Override
            public void onChanged(String text) {
                onDurationChanged(text);
            }
        });
        viewerCountData.observe(owner, new android.arch.lifecycle.Observer<String>() {
            @Override
            public void onChanged(String text) {
                onViewerCountChanged(text);
            }
        });
        locationData.observe(owner, new android.arch.lifecycle.Observer<String>() {
            @Override
            public void onChanged(String text) {
                onLocationChanged(text);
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

    void onCameraChanged(Integer cameraPosition) {
        view.setViewerCount(cameraPosition);
    }

    /**
     * setValue must run on the main thread, or LiveData throws. While the owner is stopped, only
     * the latest value is kept: setting "00:01" and then "00:02" delivers just "00:02" to
     * onDurationChanged once the owner starts again.
     */
    @Override
    public void showDuration(String value) {
        // The value does not reach the view directly. It goes through durationData to
        // onDurationChanged and then to screen.showDuration.
        durationData.setValue(value);
    }

    @Override
    public void showViewerCount(String value) {
        // Follows the same path through viewerCountData and onViewerCountChanged to screen.showViewerCount.
        viewerCountData.setValue(value);
    }

    @Override
    public void showLocation(String value) {
        // Reaches view.showLocationText through locationData and onLocationChanged.
        locationData.setValue(value);
    }

    /**
     * The int is boxed to Integer for the holder. Setting the same position twice notifies
     * observers twice, because LiveData does not skip equal values.
     */
    @Override
    public void setCameraPosition(int cameraPosition) {
        cameraPositionData.setValue(cameraPosition);
    }

    /**
     * Message and target go to the model unchanged; what target selects is decided there.
     */
    void sendStatus(String message, int target) {
        model.sendMessage(message, target);
    }

    @Override
    public void showPairingDialog(String message, String pairingString) {
        view.showPairingDialog(message, pairingString);
    }

    @Override
    public void showErrorText(String error) {
        view.showErrorText(error);
    }

    /**
     * The camera name is shown only as a passing toast through view, not as lasting text.
     */
    @Override
    public void showCameraName(String cameraName) {
        view.showToast(cameraName);
    }

    void onLocationChanged(String text) {
        view.showLocationText(text);
    }

    void setExternalCameraEnabled(boolean enable) {
        model.setExternalCameraEnabled(enable);
    }

    void setAudioPublishing(boolean publish) {
        model.setAudioPublishing(publish);
    }

    void setSubscribeAudio(boolean subscribe) {
        model.setSubscribeAudio(subscribe);
    }

    @Override
    public void toggleMuteButton(boolean audioOn) {
        view.toggleMuteButton(audioOn);
    }

    @Override
    public void showArrows(boolean show) {
        view.showArrows(show);
    }

    @Override
    public void showDirection(int direction) {
        view.showDirection(direction);
    }

    @Override
    public void showCastResumed(boolean resumed) {
        view.showCastResumed(resumed);
    }

    /**
     * From here on, several callbacks go to screen rather than view. Which target gets each call
     * is fixed per method, so moving a call means changing the method that forwards it.
     */
    @Override
    public void showReceivedVideo(boolean enableDirections) {
        screen.showReceivedVideo(enableDirections);
    }

    @Override
    public void showLimitReachedDialog() {
        screen.showLimitReachedDialog();
    }

    void onDurationChanged(String duration) {
        screen.showDuration(duration);
    }

    void onViewerCountChanged(String count) {
        screen.showViewerCount(count);
    }

    @Override
    public void onStreamPublished() {
        screen.onStreamPublished();
    }

    @Override
    public void onExternalCameraError() {
        screen.onExternalCameraError();
    }

    /**
     * The release flag, like resumedBefore in resume, is passed to the model as is; its effect is
     * decided there.
     */
    void pause(boolean release) {
        model.pauseBroadcast(release);
    }

    @Override
    public void addSurfaceCallback(SurfaceHolder.Callback callback) {
        screen.addSurfaceCallback(callback);
    }

    @Override
    public void removeSurfaceCallback(SurfaceHolder.Callback callback) {
        screen.removeSurfaceCallback(callback);
    }

    /**
     * release and stopAll both forward to the model without any state check here, so their order
     * is up to the caller.
     */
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
        model.acceptPairing();
    }

    void rejectPairing() {
        model.rejectPairing();
    }

    /**
     * Gets USB monitor.
     *
     * @return the USB monitor
     */
    USBMonitor getUsbMonitor() {
        // The monitor comes from the model on each call; none is stored in this class.
        return model.getUsbMonitor();
    }

    void resume(boolean resumedBefore) {
        model.resumeBroadcast(resumedBefore);
    }

    /**
     * The View parameter shadows the inherited view field, so inside this method "view" is the
     * preview widget, which is handed to screen.
     */
    @Override
    public void showPreview(boolean external, View view) {
        screen.showPreview(external, view);
    }

    @Override
    public void showCameraDialog() {
        screen.showCameraDialog();
    }

    @Override
    public void showBadNetworkDialog() {
        screen.showBadNetworkDialog();
    }

    @Override
    public void showPublishedView(View view) {
        // The same shadowing applies here: the argument goes to screen, not to the view field.
        screen.showPublishedView(view);
    }

    @Override
    public void showSubscribedView(View view) {
        screen.showSubscribedView(view);
    }

    @Override
    public void showStatus(String message, boolean fromCaster, String flagUrl) {
        screen.showStatus(message, fromCaster, flagUrl);
    }

}
