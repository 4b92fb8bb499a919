/*
 * Runs one side of a live video broadcast over an OpenTok session. The caster publishes camera
 * video, from the device camera or a USB camera driven by UvcCapturer, and a viewer publishes
 * audio only and subscribes to one incoming stream. Session, publisher, subscriber, archive and
 * USB callbacks all arrive here and become view updates, model calls and ApiClient requests for
 * room activation, archive start and stop, and error reports. For the caster, startCapture builds
 * the publisher, connectSession opens the session, and onConnected publishes it. onStreamCreated
 * then starts a one-second timer that counts elapsedSeconds against the call limit. Flags such as
 * useExternalCamera, archiveActive, streamSwitching and disconnected carry state between these
 * callbacks, and release drops the model, view and context at the end.
 */
package com.dorronia.modules.broadcast.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.opentok.android.Connection;
import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;
import com.opentok.android.SubscriberKit;
import com.serenegiant.usb.USBMonitor;
import com.dorronia.gcm.NotificationHelper;
import com.dorronia.modules.broadcast.base.BroadcastBase;
import com.dorronia.modules.broadcast.camera.CameraController;
import com.dorronia.modules.broadcast.camera.UvcCapturer;
import com.dorronia.pro.R;
import com.dorronia.support.ApiClient;
import com.dorronia.support.LogUtils;
import com.dorronia.support.SessionStore;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the OpenTok listener interfaces itself and registers itself on the session, publisher
 * and subscriber, so those callbacks and the USB device callbacks all land in this one object.
 */
public class BroadcastPresenter extends BroadcastBase
                                <BroadcastModuleContract.SessionModel,
                                BroadcastModuleContract.SessionView>
       implements PublisherKit.PublisherListener, Session.ArchiveListener, Session.ConnectionListener,
       							Session.SessionListener, Session.SignalListener, SubscriberKit.VideoListener,
       							ApiClient.LogListener
{
	/**
	 * Each timer tick subtracts tickStep - 1 from callLimitMillis.
	 */
	private long tickStep = 1L;
	/**
	 * Remaining call budget in milliseconds, or -1 for no limit; set from preferences in the
	 * constructor or directly by setCallLimit.
	 */
	private long callLimitMillis = 0;
	private boolean isCaster;
	private boolean useExternalCamera;
	private boolean archiveEnabled;
	private boolean permissionPending;
	private boolean highQuality;
	/**
	 * Viewer only: becomes true once the connection whose id equals casterConnectionId appears,
	 * and guards every use of remoteConnection.
	 */
	private boolean hasRemoteConnection;
	/**
	 * Set when a "@$NARR$@" message arrives, which the caster sends to the first connection it
	 * sees.
	 */
	private boolean isFirstViewer;
	private boolean archiveActive;
	/**
	 * Overrides archiveEnabled: every archive request checks it first.
	 */
	private boolean archiveDisabled;
	private boolean previewRunning;
	private boolean cameraOpenFailed;
	/**
	 * Set by switchCamera so the onStreamDestroyed caused by its unpublish keeps publishing
	 * running.
	 */
	private boolean streamSwitching;
	/**
	 * Makes disconnectSession run at most once, and stops pauseBroadcast from posting the
	 * notification after a disconnect.
	 */
	private boolean disconnected;
	/**
	 * Raised for each created connection and lowered for each destroyed one; shown as the viewer
	 * count.
	 */
	private int connectionCount;

	private int elapsedSeconds;
	/**
	 * Holds received streams and also the device's own published stream, which subscribe skips.
	 */
	private ArrayList<Stream> streams;
	/**
	 * Caster only; created in onConnected and kept in arrival order, so index 0 is the earliest
	 * connection still present.
	 */
	private ArrayList<Connection> connections;
	private UvcCapturer camera;
	private CameraController cameraController;
	private String casterConnectionId;
	private String cameraName;
	private String flagUrl = "";
	private String baseUrl = "";
	private String apiKey;
	private String flagName = "";
	private String archiveId = "";
	private String archiveName = "";
	private String prevArchiveId = "";
	private Publisher publisher;
	private Subscriber subscriber;
	private Session session;
	private Timer timer;
	private Context context;
	private Connection remoteConnection;
	private String casterName = "";

	public BroadcastPresenter(Context context, BroadcastConfig config) {
		SharedPreferences preferences =
				PreferenceManager.getDefaultSharedPreferences(context);

		flagUrl       = preferences.getString("flag_url", "");
		// For "a/b/c.png", i is 4, so flagName is "c.png" and baseUrl is "a/b/"; with no slash, i
		// is 0, flagName is the whole string and baseUrl is empty.
		int i         = flagUrl.lastIndexOf("/") + 1;
		flagName      = flagUrl.substring(i, flagUrl.length());
		baseUrl       = flagUrl.substring(0, i);
		apiKey        = preferences.getString("video_api_key", "YOUR_OPENTOK_API_KEY");
		// The preference is in seconds; the default of 1800 gives 1,800,000. -1 stays -1 (no limit).
		int callLimit = preferences.getInt("ng_call_limit", 1800);
		callLimitMillis = (callLimit == -1) ? -1 : callLimit * 1000L;
		isCaster      = config.isBroadcaster();
		useExternalCamera = config.useExternalCamera();
		archiveEnabled = config.isArchiveEnabled();
		highQuality   = config.isHighQuality();
		casterConnectionId = config.getBroadcasterId();
		this.context = context;
		// The camera label shown to the user: "external" or "back" here; switchCameraFacing flips
		// it between "back" and "front".
		cameraName = (this.useExternalCamera) ? "external" : "back";
		streams = new ArrayList<>();
	}


	private void resetArchive() {
		archiveActive = false;
		archiveId = "";
		archiveName = "";
	}

	/**
	 * 3725 seconds gives h 1, m 2, s 5 and "1:02:05"; 125 seconds gives "02:05" with no hour
	 * field.
	 */
	private String formatTime(int seconds) {
		int s = seconds % 60;
		int m = (seconds/60) % 60;
		int h = seconds / 3600;
		StringBuilder mFormatBuilder = new StringBuilder();
		Formatter mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
		mFormatBuilder.setLength(0);
		return ((h > 0) ?
				mFormatter.format("%d:%02d:%02d", h, m, s).toString() :
				mFormatter.format("%02d:%02d", m, s).toString());
	}


	/**
	 * Only one stream is subscribed at a time; other received streams wait in the streams list
	 * until unsubscribe falls back to them. The device's own published stream is never subscribed.
	 */
	private void subscribe(Stream stream) {
		// Compares connection ids so that the device's own stream, added to streams in
		// onStreamCreated, is never subscribed.
		if (subscriber == null && !stream.getConnection().getConnectionId().equals(
				session.getConnection().getConnectionId())) {
			subscriber = new Subscriber.Builder(
					context.getApplicationContext(), stream).build();
			// The caster subscribes without showing the view or listening for video data; only a
			// viewer gets the video listener that drives onVideoDataReceived.
			if (!isCaster) {
				subscriber.setVideoListener(this);
				if (!useExternalCamera) {
					subscriber.setStyle("STYLE_VIDEO_SCALE",
							"STYLE_VIDEO_FILL");
				}
                view.showSubscribedView(subscriber.getView());
			}
			session.subscribe(subscriber);
		}
	}


	/**
	 * Sends JSON with is_caster as 1 or 0, the flag file name, msg and user_id; onSignalReceived
	 * reads the same keys back.
	 */
	private void sendChat(String message, Connection sendTo) {
		int casterInt = (isCaster) ? 1 : 0;
		JSONObject json = new JSONObject();

		try {
			json = json.put("is_caster", casterInt).
					put("flag",flagName).
					put("msg", message).
					put("user_id", "1");
		} catch (JSONException e) {
		    LogUtils.logException(e);
		}

		String jsonMessage = json.toString();

		// A null target goes to every connection. A caster may target any connection, while a
		// viewer sends only to the caster's connection and silently drops any other target.
		if (sendTo != null) {
			if (isCaster) {
				session.sendSignal("TextChat", jsonMessage, sendTo);
			} else if (hasRemoteConnection && sendTo.getConnectionId().
					equals(remoteConnection.getConnectionId())) {
				session.sendSignal("TextChat", jsonMessage, remoteConnection);
			}
		} else {
			session.sendSignal("TextChat", jsonMessage);
		}
	}


	private void unsubscribe(Stream stream) {
		// The stream is removed from the list whether or not a subscriber exists.
		streams.remove(stream);
		if (subscriber != null) {
			// Only when the subscribed stream goes away is the next one, the first in the list
			// that subscribe takes, subscribed.
			if (subscriber.getStream().equals(stream)) {
				subscriber = null;
				for (Stream next : streams) {
					subscribe(next);
				}
			}
		}
	}


	/**
	 * Marks the archive active before the request goes out, so onArchiveStarted does not register
	 * it twice; the request has no retry and no callbacks.
	 */
	private void startArchive(String id, String name) {
		if (!archiveDisabled) {
			archiveActive = true;

			String sessId = SessionStore.getInstance().sessionId;
			ApiClient api = new ApiClient(context);
			api.sendAsyncNoRetry(api.buildUrl("sendArchiveID",
					"SESSION_ID", sessId, "ARCHIVE_ID", id, "ARCHIVE_NAME", name), null, null);
		}
	}


	/**
	 * Skips the switch when an external camera failed to open or no session exists yet, since
	 * switchCamera unpublishes and republishes on the session.
	 */
	private void requestCameraSwitch(boolean withExternal) {
		if (!cameraOpenFailed && session != null) {
			switchCamera(withExternal);
		}
	}


	/**
	 * Destroys the inherited USB monitor; clearing the field makes a repeated call do nothing.
	 */
	private void releaseUsb() {
		if (monitor != null) {
			monitor.destroy();
			monitor = null;
		}
	}


	/**
	 * A caster gets optional 30 fps high resolution and, with an external camera, the polling
	 * UvcCapturer as its video source; a viewer gets a publisher with no video track.
	 */
	private Publisher createPublisher() {
		Publisher.Builder builder =
				new Publisher.Builder(
						context.getApplicationContext());

		if (isCaster) {
			if (highQuality) {
				builder.frameRate(Publisher.CameraCaptureFrameRate.FPS_30).
						resolution(Publisher.CameraCaptureResolution.HIGH);
			}

			if (useExternalCamera && camera != null) {
				camera.startPolling();
				builder.capturer(camera);
			}
		} else {
			builder.videoTrack(false);
		}

		Publisher publisher = builder.build();
		publisher.setPublisherListener(this);
		publisher.setAudioFallbackEnabled(false);
		// Fill scaling is applied only for the built-in camera.
		if (!useExternalCamera) {
			publisher.setStyle("STYLE_VIDEO_SCALE",
					"STYLE_VIDEO_FILL");
		}

		return publisher;
	}


	// Returns false and ends the call once the call limit has been used up.
	private boolean advanceCallTimer() {
		boolean further = true;

		if (callLimitMillis != -1) {
			// With the default tickStep of 1 nothing is subtracted, so the call ends only when
			// elapsedSeconds, in milliseconds, reaches callLimitMillis; a tickStep of 1001 takes
			// 1000 off per tick.
			callLimitMillis -= (tickStep - 1);
			// With callLimitMillis 1,800,000 and tickStep 1, the limit is hit on the tick that
			// starts with elapsedSeconds at 1800. This runs on the Timer thread, so endCall is
			// posted to the main looper.
			if (callLimitMillis <= elapsedSeconds * 1000L || callLimitMillis <= 0) {
				new Handler(Looper.getMainLooper()).post(
						new Runnable() {
							public void run() { endCall(); }
						});
				// Returning false also keeps elapsedSeconds from advancing on this tick.
				further = false;
			}
		}
		return further;
	}


	/**
	 * Runs on the main thread when the call limit is used up.
	 */
	private void endCall() {
		model.stopTiltDetector();
		disconnectSession();
		stopTimer();
		view.showLimitReachedDialog();
	}


	/**
	 * Caster only: registers its own connection id as broadcaster for the stored session id. On
	 * success an archive is requested, and on failure the model location is cleared.
	 */
	private void activateRoom() {
		if (!archiveDisabled && isCaster) {
			ApiClient api = new ApiClient(context);
			api.sendAsyncNoRetry(api.buildUrl("activateRoom",
					"SESSION_ID", SessionStore.getInstance().sessionId,
					"BROADCASTER_ID", session.getConnection().getConnectionId()), null,
					new Runnable() {
						public void run() {
							if (api.getSuccess()) {
								startArchiveRequest();
							} else {
								model.setLocation("");
							}
						}
					});
		}
	}


	/**
	 * The external camera is opened before startPublishing so that createPublisher can use the
	 * capturer.
	 */
	void startCapture() {
		if (useExternalCamera) {
			initCameraManager();
		}

		startPublishing();
	}

	/**
	 * A larger step makes each tick take more from the call budget; see advanceCallTimer.
	 */
	void setTickStep(long step) {
		tickStep = step;
	}


	/**
	 * Target 1000 broadcasts to everyone, 1001 goes to the caster's connection once it is known,
	 * and any other value is ignored.
	 */
	public void sendSignal(String message, int target) {
		switch (target) {
			case 1000:
				sendChat(message, null);
				break;
			case 1001:
				if (hasRemoteConnection) {
					sendChat(message, remoteConnection);
				}
				break;
			default:
				break;
		}
	}


	/**
	 * Builds and connects only while no session exists; later calls do nothing. Publishing waits
	 * for onConnected.
	 */
	protected void connectSession(String sessionId, String token) {
		if (session == null) {
			session = new Session.Builder(context.getApplicationContext(), this.apiKey,
					sessionId).build();
			session.setSessionListener(this);
			session.setConnectionListener(this);
			session.setSignalListener(this);
			session.setArchiveListener(this);
			session.connect(token);
		}
	}


	/**
	 * Re-registers the USB monitor and, when coming back from the background, cancels the
	 * in-progress notification. A camera open failure flagged by initCameraManager is handled here
	 * by releasing the capturer and telling the view.
	 */
	void resumeBroadcast(boolean resumedBefore) {
		if (!monitor.isRegistered()) {
			monitor.register();
		}

		if (resumedBefore) {
			NotificationHelper reminder = new NotificationHelper(context.getApplicationContext());
			reminder.cancelNotification("notificationTag", 101);

			model.setAppBackground(false);
		}

		if (cameraOpenFailed) {
			cameraOpenFailed = false;
			releaseCameraManager();
			view.onExternalCameraError();
		}
	}


	/**
	 * Clears the shared SessionStore and drops the model, view and context; any callback that
	 * still uses them after this would fail, which is why reportError checks context.
	 */
	void release() {
		releaseUsb();
		clearSession();

		model = null;
		view = null;
		cameraController = null;
		context = null;
	}


	/**
	 * Takes milliseconds directly, unlike the seconds preference read in the constructor; -1
	 * disables the limit.
	 */
	void setCallLimit(long millis) {
		callLimitMillis = millis;
	}


	public String getCameraName() {
		return cameraName;
	}


	/**
	 * ApiClient log messages are passed to the model as its location.
	 */
	@Override
	public void log(String message) {
		model.setLocation(message);
	}


	void setArchiveDisabled(boolean disabled) {
		archiveDisabled = disabled;
	}


	public int getElapsedSeconds() {
		return elapsedSeconds;
	}


	public void setPermissionPending(boolean permissionPending) {
		this.permissionPending = permissionPending;
	}


	public int getConnectionCount() {
		return connectionCount;
	}


	/**
	 * Does nothing without a publisher; the model hears of the change only after it is applied.
	 */
	void setAudioPublishing(boolean publishAudio) {
		if (publisher != null) {
			publisher.setPublishAudio(publishAudio);
			model.onPublishAudioChanged(publishAudio);
		}
	}


	public USBMonitor getUsbMonitor() {
		return monitor;
	}


	void setSubscribeAudio(boolean subscribeAudio) {
		if (subscriber != null) {
			subscriber.setSubscribeToAudio(subscribeAudio);
			model.onSubscribeAudioChanged(subscribeAudio);
		}
	}


	/**
	 * Resets the singleton fields that the archive and room requests read for the session id.
	 */
	protected void clearSession() {
		SessionStore ss = SessionStore.getInstance();
		ss.token = "";
		ss.sessionId = "";
		ss.connected = false;
		ss.isBusy = false;
	}


	/**
	 * Order matters. streamSwitching is set before unpublish so the resulting onStreamDestroyed
	 * keeps publishing. The old publisher and capturer are released before useExternalCamera
	 * changes, because releaseUvc acts only while the old flag is still true and createPublisher
	 * reads the new one.
	 */
	void switchCamera(boolean withExternal) {
		streamSwitching = true;

		cameraName = (withExternal) ? "external" : "back";
		model.showCameraName(cameraName);
		view.showPreview(withExternal, publisher.getView());

		session.unpublish(publisher);

		// The timer restarts in onStreamCreated once the new publisher's stream exists.
		stopTimer();
		stopPublishing();
		if (withExternal) {
			initCameraManager();
		} else {
			releaseUvc();
		}

		useExternalCamera = withExternal;

		startPublishing();
		session.publish(publisher);
	}

	/**
	 * Builds a new UvcCapturer on each call and opens it through CameraController; on success the
	 * view's surface callback feeds the preview.
	 */
	void initCameraManager() {
		camera = new UvcCapturer();
		if (camera instanceof CameraController.PreviewSizeListener) {
			cameraController = new CameraController(camera);
			if (cameraController.startPreview(camera.getFrameCallback())) {
				view.addSurfaceCallback(cameraController.getSurfaceCallback());
			} else {    // The camera can't be opened for some reason
				// A failed open is only flagged here; resumeBroadcast releases the capturer and
				// reports an external-camera error.
				cameraOpenFailed = true;
				useExternalCamera = false;
			}
		} else {
			// The capturer must implement PreviewSizeListener to be driven by CameraController.
			throw new RuntimeException(camera.toString() + " must implement CameraController.PreviewSizeListener");
		}
	}


	/**
	 * Caster only; previewRunning lets stopPublishing destroy this publisher only once.
	 */
	void startPublishing() {
		if (isCaster) {
			publisher = createPublisher();
			publisher.cycleCamera();
			publisher.startPreview();
			previewRunning = true;

			view.showPublishedView(publisher.getView());
		}
	}


	void stopPublishing() {
		if (isCaster && publisher != null && previewRunning) {
			// The capturer is released before the publisher that uses it is destroyed.
			releaseCameraManager();//Stops capture

			publisher.destroy();
			previewRunning = false;
		}
	}


	void releaseCameraManager() {
		if (camera != null) {
			camera.destroy();
			camera = null;
		}
	}


	boolean isPublishingVideo() {
		return (publisher != null) ? publisher.getPublishVideo() : false;
	}


	boolean isPublishingAudio() {
		return (publisher != null) ? publisher.getPublishAudio() : false;
	}


	/**
	 * Sends the archive stop while SessionStore still holds the session id, then stops the timer
	 * and tilt detector and disconnects.
	 */
	void stopAll() {
		stopArchiveRequest();
		stopTimer();
		model.stopTiltDetector();
		disconnectSession();
	}


	/**
	 * Clears every listener after disconnecting so no further session callbacks arrive; nothing in
	 * this class clears disconnected again.
	 */
	void disconnectSession() {
		if (!disconnected && session != null) {
			session.disconnect();
			session.setSessionListener(null);
			session.setConnectionListener(null);
			session.setSignalListener(null);
			session.setArchiveListener(null);
			disconnected = true;
		}
	}


	/**
	 * Acts only while useExternalCamera is still true, removing the surface callback before
	 * closing and destroying the controller.
	 */
	void releaseUvc() {
		if (cameraController != null && useExternalCamera) {
			view.removeSurfaceCallback(cameraController.getSurfaceCallback());
			cameraController.closeCamera(null, null);
			cameraController.destroy();
			cameraController = null;
		}
	}

	//client events

	@Override
	public void onArchiveStarted(Session session,
								 String id,
								 String name) {
		// Only a caster with archiving enabled and no active archive registers it; archiveActive
		// blocks repeats until resetArchive runs.
		if (!archiveActive && archiveEnabled && isCaster) {
			startArchive(id, name);
		}
	}


	@Override
	public void onArchiveStopped(Session session, String id) {}


	/**
	 * With release true the publisher and external camera are also torn down; the notification and
	 * background flag are set only while still connected.
	 */
	void pauseBroadcast(boolean release) {
		if (monitor.isRegistered()) {
			monitor.unregister();
		}

		if (release) {
			stopPublishing();
			releaseUvc();
		}

		if (!disconnected) {
			new NotificationHelper(context.getApplicationContext()).showNotification(
					context.getString(R.string.live_broadcast_in_progress_text));
			model.setAppBackground(true);
		}
	}


	/**
	 * With permission the device is connected and publishing moves to it; without permission the
	 * dialog is shown once until onPermissionResult or onDettach clears permissionPending.
	 */
	@Override
	public void onAttach(UsbDevice device) {
		if (monitor.hasPermission(device)) {
			monitor.processConnect(device);
			if (!useExternalCamera) {
				requestCameraSwitch(true);
			}
		} else if (!permissionPending) {
			permissionPending = true;
			view.showCameraDialog();
		}
	}


	@Override
	public void onCancel(UsbDevice device) {}


	@Override
	public void onConnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock, boolean createNew) {}


	@Override
	public void onDisconnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock) {}


	/**
	 * The caster publishes the publisher built earlier by startPublishing, while a viewer builds
	 * its audio-only publisher here the first time.
	 */
	@Override
	public void onConnected(Session session) {
		if (isCaster) {
			session.publish(publisher);
			model.showCameraNameIfExternal(cameraName, useExternalCamera);
			connections = new ArrayList<>();
			activateRoom();
		} else {
			if (publisher == null) {
				publisher = createPublisher();
				session.publish(publisher);
			}
			model.createTiltDetector();
		}
	}


	@Override
	public void onConnectionCreated(Session sess, Connection conn) {
		if (isCaster) {
			connections.add(conn);
			if (connections.size() == 1) {
				sendChat("@$NARR$@", conn);
			}
		} else if (!hasRemoteConnection &&
				conn.getConnectionId().equals(casterConnectionId)) {
			hasRemoteConnection = true;
			remoteConnection = conn;
		}
		connectionCount++;
        view.showViewerCount(String.valueOf(connectionCount));
	}


	@Override
	public void onConnectionDestroyed(Session session, Connection conn) {
		connectionCount--;
        view.showViewerCount(String.valueOf(connectionCount));

		if (isCaster) {
			connections.remove(conn);
			if (connections.size() > 0) {
				sendChat("@$YARR$@", connections.get(0));
			}
		} else {
			if (hasRemoteConnection && remoteConnection.getConnectionId().equals(conn.getConnectionId())) {
				model.onCasterLeft();
			}
		}
	}


	@Override
	public void onDettach(UsbDevice device) {
		if (useExternalCamera) {
			requestCameraSwitch(false);
		}

		permissionPending = false;
		USBMonitor.disposeChosenUsbControlBlock();
	}


	/**
	 * Drops publisher, subscriber and streams once the session reports the disconnect.
	 */
	@Override
	public void onDisconnected(Session sess) {
		publisher = null;
		subscriber = null;
		streams.clear();
	}


	@Override
	public void onError(PublisherKit publisherKit, OpentokError error) {
		reportError("OpentokError_onError", error.getMessage());
	}


	/**
	 * Only this exact message text shows the bad-network dialog; every session error is still
	 * reported.
	 */
	@Override
	public void onError(Session session, OpentokError error) {
		String message = error.getMessage();

		if (message.equals("The connection to the OpenTok messaging server was dropped. " +
				"Check the network connection.")) {
            view.showBadNetworkDialog();
		}

		reportError("OpentokError_SessionError", message);
	}


	@Override
	public void onPermissionResult(boolean useExternalCamera) {
		this.useExternalCamera = useExternalCamera;
		permissionPending = false;
		if (this.useExternalCamera) {
			requestCameraSwitch(true);
		}
	}


	@Override
	public void onSignalReceived(Session s, String type, String data, Connection conn) {
		try {
			JSONObject obj = new JSONObject(data);
			String pictureUrl = baseUrl + obj.getString("flag");
			boolean fromCaster = ((obj.getInt("is_caster")) == 1);
			String messageString = obj.getString("msg");

			if (messageString.equals("@$NARR$@")) {
				isFirstViewer = true;
			}

            view.showStatus(messageString, fromCaster, pictureUrl);
		} catch (JSONException e) {
		    LogUtils.logException(e);
		} catch (NumberFormatException e) {
			LogUtils.logException(e);
		} catch (NullPointerException e) {
			LogUtils.logException(e);
		} catch (Exception e) {
			LogUtils.logException(e);
		}
	}


	@Override
	public void onStreamCreated(PublisherKit publisherKit, Stream stream) {
		startTimer();
		model.setSessionConnected();
		streams.add(stream);
        view.onStreamPublished();
	}


	@Override
	public void onStreamDestroyed(PublisherKit publisherKit, Stream stream) {
		unsubscribe(stream);

		if (streamSwitching) {
			streamSwitching = false;
		} else {
			stopPublishing();
			releaseUvc();
		}
	}


	@Override
	public void onStreamDropped(Session session, Stream stream) {
		unsubscribe(stream);
	}


	@Override
	public void onStreamReceived(Session session, Stream stream) {
		model.setSessionConnected();
		streams.add(stream);
		subscribe(stream);
	}


	@Override
	public void onVideoDataReceived(SubscriberKit subscriberKit) {
		if (!isCaster) {
			view.showReceivedVideo(isFirstViewer);

			if (casterName != null && !casterName.isEmpty()) {
				sendChat(context.getResources().getString(R.string.JOINED_FROM)
						+ casterName, null);
			}

			reportError("OpentokError_connectedToBroadcast", "");
		}
	}


	@Override
	public void onVideoDisableWarning(SubscriberKit subscriberKit) {
		reportError("OpentokError_onVideoDisableWarning",
				"Video may be disabled soon due to network quality degradation.");
	}


	@Override
	public void onVideoDisableWarningLifted(SubscriberKit subscriberKit) {
		reportError("OpentokError_onVideoDisableWarningLifted",
				"Video may no longer be disabled as stream quality improved.");
	}


	@Override
	public void onVideoDisabled(SubscriberKit subscriberKit, String reason) {
		reportError("OpentokError_onVideoDisabled", reason);
	}


	@Override
	public void onVideoEnabled(SubscriberKit subscriberKit, String reason) {}

	/**
	 * Pausing stops an active archive, mutes video and audio, stops the timer and broadcasts
	 * "@$C_PAUSE$@". Resuming reverses these and requests a new archive if none is active;
	 * setCastPaused receives the old video state, so it is true on pause.
	 */
	void toggleVideo() {
		if (publisher != null) {
			boolean hasVideo = publisher.getPublishVideo();
			if (hasVideo) {
				if (archiveActive) {
					stopArchiveRequest();
				}
				publisher.setPublishVideo(false);
				publisher.setPublishAudio(false);
				stopTimer();
				model.setCastPaused(hasVideo);
				sendSignal("@$C_PAUSE$@", 1000);
			} else {
				publisher.setPublishVideo(true);
				publisher.setPublishAudio(true);
				startTimer();
				model.setCastPaused(hasVideo);
				sendSignal("@$C_PLAY$@", 1000);
				if (!archiveActive) {
					startArchiveRequest();
				}
			}
		}
	}


	/**
	 * Changes the label between "back" and "front"; from "external" it becomes "back".
	 */
	void switchCameraFacing() {
		if (publisher != null) {
			publisher.cycleCamera();
			cameraName = (cameraName.equals("back")) ? "front" : "back";
			model.showCameraName(cameraName);
		}
	}


	/**
	 * Ticks every second from now on a Timer thread and posts UI work to the main looper. Only the
	 * caster shows the duration, and it sends coordinates whenever elapsedSeconds is a multiple of
	 * 300, first at 300.
	 */
	void startTimer() {
		final Runnable tick = new Runnable() {
			public void run() {
				if (elapsedSeconds % 300 == 0) {
					model.sendCoordinates();
				}
				view.showDuration(formatTime(elapsedSeconds));
			}};

		final Handler handler =
				new Handler(Looper.getMainLooper());

		// The field is replaced without cancelling an older Timer, so stopTimer must run before a
		// restart.
		timer = new Timer();
		timer.scheduleAtFixedRate (new TimerTask() {
			public void run() {
				if (advanceCallTimer()) {
					elapsedSeconds += 1;
					if (isCaster) {
						handler.post(tick);
					}
				}
			}}, 0, 1000L);
	}


	/**
	 * A repeated call does nothing once the field is null.
	 */
	void stopTimer() {
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
	}


	/**
	 * prevArchiveId is copied and cleared, sent as PREV_ARCHIVE_ID, and set again from the
	 * response, so each start names the archive from the previous start. The second callback
	 * resets archive state when the request fails.
	 */
	void startArchiveRequest() {
		if (!archiveDisabled && archiveEnabled && isCaster) {
			String sessionId = SessionStore.getInstance().sessionId;
			String prevArchive = new String (prevArchiveId);

            prevArchiveId = "";
			ApiClient api = new ApiClient(context);
			api.sendAsyncNoRetry(api.buildUrl("start_archive",
					"SESSION_ID", sessionId, "PREV_ARCHIVE_ID",
					prevArchive), new Runnable() {
				public void run() {
					try {
						JSONObject json = api.getResponse();
						String id = json.getString("ARCHIVE_ID");
						String name = json.getString("ARCHIVE_NAME");

						archiveId = id;
						prevArchiveId = id;
						archiveName = name;
					} catch (JSONException e) {
					    LogUtils.logException(e);
					} catch (NullPointerException e) {
					    LogUtils.logException(e);
					}
				}}, new Runnable() {
				public void run() {
					if (!api.getSuccess()) {
						resetArchive();
					}
				}});
		}
	}


	/**
	 * Captures the current id and name before sending; the callback resets archive state.
	 */
	void stopArchiveRequest() {
		if (!archiveDisabled && archiveActive && archiveEnabled && isCaster) {
			String sessionId = SessionStore.getInstance().sessionId;
			String archive = archiveId;
			String name = archiveName;

			ApiClient api = new ApiClient(context.getApplicationContext());
			api.sendAsyncNoRetry(api.buildUrl("stop_archive",
					"SESSION_ID", sessionId, "ARCHIVE_ID",
					archive, "ARCHIVE_NAME", name), null, new Runnable() {
				public void run() {
					resetArchive();
				}});
		}
	}


	/**
	 * Logs locally, then on a new thread calls the location as the API action with IS_BROADCASTER
	 * and the URL-encoded message. The context check skips the request once release has cleared
	 * it.
	 */
	void reportError(final String location, final String message) {
		LogUtils.logMessage(BroadcastPresenter.class.getSimpleName() + ": Publisher exception: " + location + ": " + message);

		Thread thread =
			new Thread(new Runnable () {
				@Override
				public void run() {
					try {
						if (context != null) {
							String encoded = URLEncoder.encode(message, "UTF-8");
							ApiClient api = new ApiClient(context.getApplicationContext(), false);
							String url = api.buildUrl(location,
									"IS_BROADCASTER", Boolean.toString(isCaster)) + "&MESSAGE=" + encoded;
							api.putParam("MESSAGE", message);
							api.fetchJson(url);
						}
					} catch (UnsupportedEncodingException e) {
					    LogUtils.logException(e);
					}
				}});

		thread.start();
	}
}
