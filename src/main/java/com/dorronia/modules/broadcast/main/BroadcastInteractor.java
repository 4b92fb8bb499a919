package com.dorronia.modules.broadcast.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Surface;
import android.view.WindowManager;

import com.serenegiant.usb.USBMonitor;
import com.dorronia.gcm.PairingHelper;
import com.dorronia.modules.broadcast.TiltDetector;
import com.dorronia.modules.broadcast.base.BroadcastController;
import com.dorronia.support.CoordinatesSender;
import com.dorronia.support.SessionStore;

/**
 * The view model's model: starts the broadcast and drives the session presenter (host) for it,
 * and reports the host's events to the view model (presenter). It also watches the gyroscope for
 * a viewer's directions and takes pairing requests and remote commands arriving during the cast
 * ("EntCastEvents").
 */
public class BroadcastInteractor extends BroadcastController<BroadcastPresenter> {

    /**
     * Direction signals indexed by TiltDetector.Direction; the same codes onClickArrow sends.
     */
    private static final String[] DIRECTION_CODES = {"@$U$@", "@$D$@", "@$L$@", "@$R$@"};

    private final Context context;
    private final BroadcastConfig config;
    /**
     * Made when a viewer's session connects; null for the broadcaster.
     */
    private TiltDetector tiltDetector;
    /**
     * True while the gyro switch is on.
     */
    private boolean gyroOn;

    private final BroadcastReceiver castEventsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Pairing requests (type 9) are answered through the screen's pairing dialog. Remote
            // commands act as the screen's buttons do: 805 ends the call, 804 mutes or unmutes it
            // and 803 switches to the named camera, each only when not in that state already.
            boolean mute = intent.getBooleanExtra("is_mute", false);
            switch (intent.getIntExtra("loc_msg", -1)) {
                case 9:
                    presenter.showPairingDialog(intent.getStringExtra("message"), intent.getStringExtra("pairing_string"));
                    break;
                case 805:
                    presenter.finishActivity();
                    break;
                case 804:
                    if (host.isPublishingAudio() == mute) {
                        setAudioPublishing(!mute);
                    }
                    break;
                case 803:
                    if (!host.getCameraName().equals(intent.getStringExtra("cam_pos"))) {
                        switchCameraFacing();
                    }
                    break;
            }
        }
    };

    public BroadcastInteractor(Context context, BroadcastConfig config) {
        this.context = context;
        this.config = config;
    }

    /**
     * Marks the cast as running with the config's session token, starts the camera and connects
     * to the session in SessionStore.
     */
    void startBroadcast() {
        SessionStore store = SessionStore.getInstance();
        store.token = config.getSessionToken();
        store.isBusy = true;
        LocalBroadcastManager.getInstance(context).registerReceiver(castEventsReceiver, new IntentFilter("EntCastEvents"));
        host.startCapture();
        host.connectSession(store.sessionId, store.token);
    }

    /**
     * Sends a chat text or a control code; target 1000 goes to everyone, 1001 to the caster.
     */
    void sendMessage(String message, int target) {
        host.sendSignal(message, target);
    }

    /**
     * Answer of the USB camera dialog.
     */
    void setExternalCameraEnabled(boolean enabled) {
        host.onPermissionResult(enabled);
    }

    /**
     * The broadcaster's mute button: publishes audio or not.
     */
    void setAudioPublishing(boolean enabled) {
        host.setAudioPublishing(enabled);
    }

    /**
     * The viewer's mute button: subscribes to audio or not.
     */
    void setSubscribeAudio(boolean enabled) {
        host.setSubscribeAudio(enabled);
    }

    /**
     * The screen pauses; release is true when it is finishing.
     */
    void pauseBroadcast(boolean release) {
        host.pauseBroadcast(release);
    }

    /**
     * The screen resumes; resumedBefore is false on its first resume.
     */
    void resumeBroadcast(boolean resumedBefore) {
        host.resumeBroadcast(resumedBefore);
    }

    /**
     * Releases the session presenter when the screen goes.
     */
    void release() {
        stopTiltDetector();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(castEventsReceiver);
        host.release();
    }

    /**
     * Ends the call: archive, timer and session.
     */
    void stopAll() {
        host.stopAll();
    }

    /**
     * Switches between the front and back camera.
     */
    void switchCameraFacing() {
        host.switchCameraFacing();
    }

    /**
     * The gyro switch: starts or stops the tilt detector. Arrows show while it is off.
     */
    void toggleGyro() {
        gyroOn = !gyroOn;
        if (gyroOn) {
            tiltDetector.startListening();
        } else {
            tiltDetector.stopListening();
        }
        presenter.showArrows(!gyroOn);
    }

    /**
     * Pauses or resumes the broadcast.
     */
    void toggleVideo() {
        host.toggleVideo();
    }

    void updateViewerCount() {
        presenter.showViewerCount(String.valueOf(host.getConnectionCount()));
    }

    /**
     * Gives the tilt detector the new screen rotation.
     */
    void updateOrientation() {
        if (tiltDetector != null) {
            tiltDetector.setMode(getTiltMode());
        }
    }

    void acceptPairing() {
        PairingHelper.acceptPairRequest(context);
    }

    void rejectPairing() {
        PairingHelper.rejectPairRequest(context, "REJECT");
    }

    USBMonitor getUsbMonitor() {
        return host.getUsbMonitor();
    }

    /**
     * TiltDetector's mode for the display rotation: 0 portrait, 1 reverse portrait, 2 landscape,
     * 3 reverse landscape.
     */
    private int getTiltMode() {
        int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_90:
                return 2;
            case Surface.ROTATION_180:
                return 1;
            case Surface.ROTATION_270:
                return 3;
            default:
                return 0;
        }
    }

    /**
     * A viewer's session is connected: each tilt is sent to the caster and shown as an arrow.
     */
    @Override
    public void createTiltDetector() {
        tiltDetector = new TiltDetector(context, getTiltMode());
        tiltDetector.setListener(new TiltDetector.TiltListener() {
            @Override
            public void onTilt(int direction) {
                host.sendSignal(DIRECTION_CODES[direction], 1001);
                presenter.showDirection(direction);
            }
        });
    }

    /**
     * A stream was published or received.
     */
    @Override
    public void setSessionConnected() {
        SessionStore.getInstance().connected = true;
    }

    /**
     * The caster left a viewer's session: the call has ended.
     */
    @Override
    public void onCasterLeft() {
        presenter.onCasterLeft();
    }

    @Override
    public void stopTiltDetector() {
        if (tiltDetector != null) {
            tiltDetector.stopListening();
        }
    }

    /**
     * The gyroscope is not watched while the screen is in the background.
     */
    @Override
    public void setAppBackground(boolean background) {
        if (gyroOn) {
            if (background) {
                tiltDetector.stopListening();
            } else {
                tiltDetector.startListening();
            }
        }
    }

    @Override
    public void setLocation(String message) {
        presenter.showLocation(message);
    }

    /**
     * paused is true when the broadcast was paused.
     */
    @Override
    public void setCastPaused(boolean paused) {
        presenter.showCastResumed(!paused);
    }

    @Override
    public void onPublishAudioChanged(boolean publishAudio) {
        presenter.toggleMuteButton(publishAudio);
    }

    @Override
    public void onSubscribeAudioChanged(boolean subscribeAudio) {
        presenter.toggleMuteButton(subscribeAudio);
    }

    /**
     * Shows the name of the camera now in use.
     */
    @Override
    public void showCameraName(String cameraName) {
        presenter.showCameraName(cameraName);
    }

    /**
     * Shows the camera's name when the broadcast starts from the external camera.
     */
    @Override
    public void showCameraNameIfExternal(String cameraName, boolean external) {
        if (external) {
            presenter.showCameraName(cameraName);
        }
    }

    /**
     * Every five minutes of a broadcast: sends the device's coordinates.
     */
    @Override
    public void sendCoordinates() {
        int deviceId = PreferenceManager.getDefaultSharedPreferences(context).getInt("ng_device_id", -1);
        new CoordinatesSender(context, deviceId).sendCoordinatesInBackground();
    }
}
