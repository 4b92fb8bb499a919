/*
 * Robolectric tests that run a live broadcast end to end against the base class's test server: a
 * signed-in user opens the tabs screen, starts a broadcast in the session named "server", and
 * viewers or a bare OpenTok Session join that same session. Every activity is built through start,
 * openTabs or startBroadcast, which record their controllers in started so the @After method can
 * end live calls and tear each screen down; watchSession leaves its Session in probe for the same
 * cleanup. Each test calls openTabs before startBroadcast, and startBroadcast before join, because
 * join and the helpers read the intent the tabs screen fires next. Assertions poll with waitFor on
 * view state, dialog fragments found by tag, fields read by reflection, or the server's rooms,
 * pairs and archives.
 */
package com.dorronia.modules.broadcast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorronia.AppTestBase;
import com.dorronia.modules.JoinCastFragment;
import com.dorronia.modules.TabsActivity;
import com.dorronia.modules.broadcast.camera.CameraController;
import com.dorronia.modules.broadcast.camera.UvcCapturer;
import com.dorronia.modules.broadcast.main.BroadcastActivity;
import com.dorronia.modules.broadcast.main.BroadcastPresenter;
import com.dorronia.pro.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.opentok.android.OpentokError;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;
import com.serenegiant.usb.CameraDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import wucserver.WucServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The live broadcast, a broadcaster and a viewer meeting in one OpenTok session.
 */
public class BroadcastTest extends AppTestBase {
    /**
     * Every controller the helpers build, in creation order; the last one is the most recently
     * started screen, which backgroundBroadcastIsNotifiedAndItsDisconnectEndsIt uses to pause the
     * broadcaster.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();
    /**
     * Set by openTabs; broadcasterGoesLive compares its id with the owner of the room the server
     * records.
     */
    private WucServer.User user;
    /**
     * Null until watchSession connects it; closeActivities disconnects it when it is set.
     */
    private Session probe;

    /**
     * Disconnects the probe session first, then walks every recorded controller: broadcast screens
     * not yet finishing are ended through the app's own end-call handler, and any activity not yet
     * destroyed is driven through pause, stop and destroy.
     */
    @After
    public void closeActivities() {
        if (probe != null) {
            probe.disconnect();
        }
        for (ActivityController<?> c : started) {
            // Tests that already pressed end-call leave the activity finishing, so the handler is
            // not run a second time for them.
            if (c.get() instanceof BroadcastActivity && !c.get().isFinishing()) {
                ((BroadcastActivity) c.get()).onClickEndCallButton(null);
            }
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
    }

    /**
     * Builds the activity with the given intent, records its controller for teardown, and runs
     * setup so it is created, started and resumed before it is returned.
     */
    private <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent);
        started.add(c);
        return c.setup().get();
    }

    /** Signs in, with these prefs at the server, and opens the main screen as the app's start does. */
    private TabsActivity openTabs(Object... prefs) throws InterruptedException {
        user = savedSession("caster@example.com");
        // Prefs come as alternating key and value, so the count must be even;
        // openTabs("ng_call_limit", 2) puts 2 under "ng_call_limit" before the tabs screen starts.
        for (int i = 0; i < prefs.length; i += 2) {
            user.prefs.put((String) prefs[i], prefs[i + 1]);
        }
        ActivityController<TabsActivity> tabs = startTabs();
        started.add(tabs);
        return tabs.get();
    }

    /** Taps the start-cast tab's button and opens the screen the app starts; waits until it is live. */
    private BroadcastActivity startBroadcast(TabsActivity tabs) throws InterruptedException {
        // The intent the tabs screen fires on this click is taken from it by waitForStarted and
        // replayed into a new BroadcastActivity, because Robolectric records started activities
        // without launching them.
        tabs.findViewById(R.id.scf_btn_broadcast).performClick();
        BroadcastActivity caster = start(BroadcastActivity.class, waitForStarted(tabs));
        // The broadcast counts as live only once the server holds a room for the session "server".
        waitFor(() -> server.rooms.containsKey("server"));
        return caster;
    }

    /** Joins the device's broadcast from the viewer tab, as a join invitation does; waits for the video. */
    private BroadcastActivity join(TabsActivity tabs) throws InterruptedException {
        joinCast(tabs);
        BroadcastActivity viewer = start(BroadcastActivity.class, waitForStarted(tabs));
        waitFor(() -> viewer.findViewById(R.id.video_view).getVisibility() == View.VISIBLE);
        return viewer;
    }

    private void joinCast(TabsActivity tabs) {
        // The broadcaster's own device id from the default preferences, or -1 if none is stored,
        // so the same app joins its own broadcast as viewer.
        int did = PreferenceManager.getDefaultSharedPreferences(app).getInt("ng_device_id", -1);
        fragment(tabs, JoinCastFragment.class).joinCast("server", did);
    }

    /** A third client joining the broadcast's session, as the video service lets one; collects the streams it gets. */
    private List<Stream> watchSession() {
        // The list is returned at once and filled later by the listener: a stream is added on
        // receipt and removed when dropped, so callers poll it with waitFor.
        List<Stream> streams = new ArrayList<>();
        // Stored in probe so teardown disconnects it; the session id is the same "server" room the
        // broadcaster uses.
        probe = new Session.Builder(app, server.apiKey, "server").build();
        probe.setSessionListener(new Session.SessionListener() {
            public void onConnected(Session s) {
            }

            public void onDisconnected(Session s) {
            }

            public void onStreamReceived(Session s, Stream stream) {
                streams.add(stream);
            }

            public void onStreamDropped(Session s, Stream stream) {
                streams.remove(stream);
            }

            public void onError(Session s, OpentokError e) {
            }
        });
        probe.connect("probe");
        return streams;
    }

    private static boolean visible(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Whether a view under the activity's window matches. */
    private static boolean shows(Activity a, Predicate<View> match) {
        List<View> views = new ArrayList<>();
        views.add(a.getWindow().getDecorView());
        for (int i = 0; i < views.size(); i++) {
            View v = views.get(i);
            if (match.test(v)) {
                return true;
            }
            if (v instanceof ViewGroup) {
                for (int j = 0; j < ((ViewGroup) v).getChildCount(); j++) {
                    views.add(((ViewGroup) v).getChildAt(j));
                }
            }
        }
        return false;
    }

    private static boolean showsText(Activity a, String text) {
        // Exact, whole-string comparison; text that only contains the value does not match.
        return shows(a, v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text));
    }

    private static boolean showsDialog(Activity a, String tag) {
        // Looks only in the support fragment manager, so the activity must be a FragmentActivity
        // and the dialog must be a support fragment added with this tag.
        return ((FragmentActivity) a).getSupportFragmentManager().findFragmentByTag(tag) != null;
    }

    @Test
    public void broadcasterGoesLive() throws Exception {
        TabsActivity tabs = openTabs();
        // an interrupted permission request answers with empty arrays: not granted, nothing starts
        tabs.onRequestPermissionsResult(5004, new String[0], new int[0]);
        tabs.onRequestPermissionsResult(5005, new String[0], new int[0]);
        // Neither empty answer may launch a screen; the broadcast screen is only started below by
        // the button.
        assertEquals(null, shadowOf(tabs).getNextStartedActivity());
        BroadcastActivity caster = startBroadcast(tabs);
        assertTrue(((ViewGroup) caster.findViewById(R.id.video_view)).getChildCount() > 0);
        // The duration label counts up as minutes and seconds, so "00:02" means the broadcast has
        // been running about two seconds.
        waitFor(() -> text(caster.findViewById(R.id.cast_duration_tv)).equals("00:02"));
        assertTrue(visible(caster, R.id.cast_number_of_viewers_root));
        // The room the server records belongs to the user signed in by openTabs.
        assertEquals(user.id, server.rooms.get("server").userId);
    }

    @Test
    public void viewerWatchesTheBroadcast() throws Exception {
        TabsActivity tabs = openTabs();
        BroadcastActivity caster = startBroadcast(tabs);
        BroadcastActivity viewer = join(tabs);
        assertTrue(((ViewGroup) viewer.findViewById(R.id.video_view)).getChildCount() > 0);
        // The viewer from join is the only viewer, so the broadcaster's counter reads 1.
        assertEquals("1", text(caster.findViewById(R.id.number_of_viewers_text)));
    }

    @Test
    public void joiningAnEndedBroadcastShowsNoLiveBroadcast() throws Exception {
        TabsActivity tabs = openTabs();
        // Ends the broadcast straight away, so the join that follows finds no live room and the
        // tabs screen shows a dialog instead of opening a viewer.
        startBroadcast(tabs).onClickEndCallButton(null);
        joinCast(tabs);
        waitFor(() -> showsDialog(tabs, "BroadcastEndedDialog"));
        assertTrue(showsText(tabs, "No live broadcast"));
    }

    @Test
    public void chosenResolutionReachesThePublisher() throws Exception {
        // With "hd_mode" on the resolution choice is visible; picking the regular button must give
        // a published stream 640 wide as the probe sees it.
        TabsActivity tabs = openTabs("hd_mode", true);
        assertTrue(visible(tabs, R.id.scf_seg_grp_res));
        tabs.findViewById(R.id.scf_btn_res_reg).performClick();
        startBroadcast(tabs);
        List<Stream> streams = watchSession();
        waitFor(() -> !streams.isEmpty());
        assertEquals(640, streams.get(0).getVideoWidth());
    }

    @Test
    public void chatTextShowsOnTheOtherSide() throws Exception {
        TabsActivity tabs = openTabs();
        BroadcastActivity caster = startBroadcast(tabs);
        BroadcastActivity viewer = join(tabs);
        viewer.findViewById(R.id.live_emoji_button).performClick();
        ((TextView) viewer.findViewById(R.id.viewer_chat_box)).setText("Hello there");
        viewer.findViewById(R.id.send_message_button).performClick();
        waitFor(() -> showsText(caster, "Hello there"));
    }

    @Test
    public void emojiShowsOnTheOtherSide() throws Exception {
        TabsActivity tabs = openTabs();
        BroadcastActivity caster = startBroadcast(tabs);
        BroadcastActivity viewer = join(tabs);
        viewer.findViewById(R.id.live_emoji_button).performClick();
        viewer.findViewById(R.id.emoji_22).performClick();
        // Matches the image message view by id and by the drawable resource it was built from, so
        // the check ties emoji_22 on the viewer to e22 on the broadcaster.
        waitFor(() -> shows(caster, v -> v.getId() == R.id.viewer_live_image_message
                && shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == R.drawable.e22));
    }

    @Test
    public void firstViewersArrowsFlashOnTheBroadcaster() throws Exception {
        TabsActivity tabs = openTabs();
        BroadcastActivity caster = startBroadcast(tabs);
        BroadcastActivity viewer = join(tabs);
        // The viewer shows the arrows once joined, while the broadcaster shows none until a viewer
        // presses one.
        waitFor(() -> visible(viewer, R.id.arrow_left));
        assertTrue(!visible(caster, R.id.arrow_left));
        ShadowChoreographer.setPaused(true); // the flash holds still
        viewer.findViewById(R.id.arrow_left).performClick();
        waitFor(() -> visible(caster, R.id.arrow_left));
        // Only the pressed direction flashes on the broadcaster; the up arrow stays hidden.
        assertTrue(!visible(caster, R.id.arrow_up));
    }

    @Test
    public void tiltsAndArrowsMeanTheSameDirections() throws Exception {
        SensorManager sensors = app.getSystemService(SensorManager.class);
        // The gyroscope is registered before any screen opens, so it is already present when the
        // broadcast screens start.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        TabsActivity tabs = openTabs();
        BroadcastActivity caster = startBroadcast(tabs);
        BroadcastActivity viewer = join(tabs);
        waitFor(() -> visible(viewer, R.id.arrow_up));
        viewer.findViewById(R.id.toggle_sensor_button).performClick();
        // Switching to sensor steering hides the tap arrows on the viewer.
        assertTrue(!visible(viewer, R.id.arrow_up));
        // Each tilt pairs with the arrow at the same index: x +0.1 means up, y -0.1 down, x -0.1
        // left and y +0.1 right.
        float[][] tilts = {{0.1f, 0, 0}, {0, -0.1f, 0}, {-0.1f, 0, 0}, {0, 0.1f, 0}};
        int[] arrows = {R.id.arrow_up, R.id.arrow_down, R.id.arrow_left, R.id.arrow_right};
        for (int i = 0; i < arrows.length; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE)).setValues(tilts[i]).build());
            // a flashed arrow ends faded out; the others keep their alpha
            int arrow = arrows[i];
            waitFor(() -> caster.findViewById(arrow).getAlpha() == 0 && viewer.findViewById(arrow).getAlpha() == 0);
            // Only arrows later in the list are checked, since those have not been flashed yet;
            // earlier ones have already faded to zero.
            for (int j = i + 1; j < arrows.length; j++) {
                assertTrue(caster.findViewById(arrows[j]).getAlpha() > 0);
            }
        }
    }

    @Test
    public void pauseMuteAndSwitchCamera() throws Exception {
        TabsActivity tabs = openTabs();
        BroadcastActivity caster = startBroadcast(tabs);
        BroadcastActivity viewer = join(tabs);
        caster.findViewById(R.id.cast_pause_play_button).performClick();
        // Pausing shows the paused overlay on both sides, and pressing the button again removes it
        // on the viewer.
        waitFor(() -> visible(viewer, R.id.ab_ll_paused_cast_root));
        assertTrue(visible(caster, R.id.ab_ll_paused_cast_root));
        caster.findViewById(R.id.cast_pause_play_button).performClick();
        waitFor(() -> !visible(viewer, R.id.ab_ll_paused_cast_root));

        caster.findViewById(R.id.mute_call_button).performClick();
        // Muting swaps the button's background to the mic-off selector, read back by the resource
        // id the drawable was created from.
        assertEquals(R.drawable.mic_off_selector,
                shadowOf(caster.findViewById(R.id.mute_call_button).getBackground()).getCreatedFromResId());
        caster.findViewById(R.id.switch_camera_button).performClick();
        // Switching away from the default camera toasts "front".
        assertEquals("front", ShadowToast.getTextOfLatestToast());
    }

    /** A USB device as Android reports it, by its device node. */
    private static UsbDevice usbDevice() {
        // UsbDevice has no public constructor, so a shadow instance is made and its name field set
        // to a device node path by reflection.
        UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/002");
        return device;
    }

    private static SurfaceView surfaceView(Activity a) {
        List<View> found = new ArrayList<>();
        // List.add returns true, so the predicate both records the view and stops the walk at the
        // first SurfaceView; null means none is shown.
        shows(a, v -> v instanceof SurfaceView && found.add(v));
        return found.isEmpty() ? null : (SurfaceView) found.get(0);
    }

    /** Attaches the USB camera, which the user picks and lets the app use; its preview's surface is made. */
    private SurfaceHolder attachUsbCamera(BroadcastActivity caster, UsbDevice device) throws InterruptedException {
        UsbManager usb = app.getSystemService(UsbManager.class);
        // The device is first reported without permission; the attach broadcast must make the app
        // show its camera picker.
        shadowOf(usb).addOrUpdateUsbDevice(device, false);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        waitFor(() -> caster.getFragmentManager().findFragmentByTag("CameraDialog") != null);
        // the user picks the camera and lets the app use it
        shadowOf(usb).addOrUpdateUsbDevice(device, true);
        ((AlertDialog) ((CameraDialog) caster.getFragmentManager().findFragmentByTag("CameraDialog")).getDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> surfaceView(caster) != null);
        // the preview's surface is created as Android shows the SurfaceView
        Surface surface = new Surface(new SurfaceTexture(0));
        // The fake holder is subclassed so getSurface returns a real Surface that the camera code
        // can draw its preview into.
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return surface;
            }
        };
        // Every callback registered on the SurfaceView receives surfaceCreated with the holder, as
        // if Android had laid the view out.
        for (SurfaceHolder.Callback callback : shadowOf(surfaceView(caster)).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        return holder;
    }

    @Test
    public void usbCameraPublishesUntilDetached() throws Exception {
        BroadcastActivity caster = startBroadcast(openTabs());
        List<Stream> streams = watchSession();
        UsbManager usb = app.getSystemService(UsbManager.class);
        UsbDevice device = usbDevice();
        SurfaceHolder holder = attachUsbCamera(caster, device);
        // The capturer is read from the presenter's private "camera" field, so the test sees the
        // same object the publisher uses.
        UvcCapturer capturer = ReflectionHelpers.getField(caster.viewModel.model.host, "camera");
        waitFor(() -> capturer.getFrameCount() > 0);
        // The USB camera's frames and the stream the probe sees are both 1280 wide, against 640
        // for the regular camera restored after detach.
        assertEquals(1280, capturer.getLastFrameWidth());
        assertEquals(1280, streams.get(0).getVideoWidth());
        // the video service stops the capture while the camera goes on making frames
        capturer.stopCapture();
        int sent = capturer.getFrameCount();
        // Waits 200 ms and then expects the frame count unchanged, proving frames stopped reaching
        // the counter.
        Thread.sleep(200);
        assertEquals(sent, capturer.getFrameCount());
        // a second opening replaces the camera of the first, and a destroyed controller sends no frames
        CameraController controller = new CameraController(null);
        controller.getSurfaceCallback().surfaceCreated(holder);
        int[] frames = {0};
        // Holding the controller's own lock across both calls means any work that takes that lock
        // runs only after both calls have returned.
        synchronized (ReflectionHelpers.getField(controller, "cameraLock")) { // both openings wait their turn
            controller.startPreview(frame -> frames[0]++);
            controller.startPreview(frame -> frames[0]++);
        }
        waitFor(() -> frames[0] > 0);
        // After destroy the count is sampled, and the same 200 ms wait must leave it unchanged.
        controller.destroy();
        sent = frames[0];
        Thread.sleep(200);
        assertEquals(sent, frames[0]);

        shadowOf(usb).removeUsbDevice(device);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        // Detaching removes the USB preview and leaves the probe with exactly one stream, back at
        // 640 wide.
        waitFor(() -> surfaceView(caster) == null && streams.size() == 1 && streams.get(0).getVideoWidth() == 640);
        assertTrue(!capturer.isCaptureStarted());
        // The presenter's private stream list must end up equal to what the probe observed.
        assertEquals(streams, ReflectionHelpers.getField(caster.viewModel.model.host, "streams"));
    }

    @Test
    public void viewerWatchesOnThroughTheCameraSwitch() throws Exception {
        TabsActivity tabs = openTabs();
        BroadcastActivity caster = startBroadcast(tabs);
        BroadcastActivity viewer = join(tabs);
        attachUsbCamera(caster, usbDevice());
        waitFor(() -> {
            // The viewer's subscriber is null until it subscribes; the wait passes once it is
            // watching a 1280-wide stream, so the viewer keeps watching through the camera switch.
            Subscriber watched = ReflectionHelpers.getField(viewer.viewModel.model.host, "subscriber");
            return watched != null && watched.getStream().getVideoWidth() == 1280;
        });
    }

    /** A finger drawn across the video controls and lifted; the points are fractions of their size. */
    private static void swipe(Activity a, float x0, float y0, float x1, float y1) {
        View controls = a.findViewById(R.id.video_control_view_root);
        long t = SystemClock.uptimeMillis();
        // Eleven events 10 ms apart: down at step 0, up at step 10, moves between; positions are
        // interpolated, so for x from 0.3 to 0.7 step 5 lands at half the width.
        for (int i = 0; i <= 10; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            controls.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action,
                    controls.getWidth() * (x0 + (x1 - x0) * i / 10), controls.getHeight() * (y0 + (y1 - y0) * i / 10), 0));
        }
    }

    @Test
    public void swipesOnTheControls() throws Exception {
        TabsActivity tabs = openTabs();
        BroadcastActivity caster = startBroadcast(tabs);
        BroadcastActivity viewer = join(tabs);
        swipe(caster, 0.3f, 0.3f, 0.7f, 0.3f); // across the middle: the camera switches
        assertEquals("front", ShadowToast.getTextOfLatestToast());
        // a viewer's controls dragged down settle there, showing the location
        swipe(viewer, 0.3f, 0.3f, 0.3f, 0.6f);
        // Runs one second of main-looper time so the settle animation after the drag can finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Called by hand so the view applies the scroll position its settle reached before the
        // layout is measured.
        viewer.findViewById(R.id.video_control_view_root).computeScroll();
        // Settled, the controls' top sits exactly one location-label height down, leaving the
        // location visible above them.
        assertEquals(viewer.findViewById(R.id.broadcast_location_text).getHeight(),
                viewer.findViewById(R.id.video_control_view).getTop());
    }

    @Test
    public void endCallClosesBothScreens() throws Exception {
        TabsActivity tabs = openTabs();
        BroadcastActivity caster = startBroadcast(tabs);
        BroadcastActivity viewer = join(tabs);
        caster.onClickEndCallButton(null);
        // The broadcaster finishes at once; the viewer learns of the end only through its session
        // and shows a dialog.
        assertTrue(caster.isFinishing());
        waitFor(() -> showsDialog(viewer, "DidEndCallWithErrorDialog"));
    }

    @Test
    public void pairingAndBadNetworkDuringTheCast() throws Exception {
        BroadcastActivity caster = startBroadcast(openTabs());
        // A push carrying a pairing request; accepting it in the dialog must reach the server as
        // "ACCEPT" for pair string "p1".
        push("TYPE", "9", "MESSAGE", "Pair?", "PAIR_STRING", "p1");
        click(dialog(caster, "DevicePairingDialog"), R.id.positive_button2);
        waitFor(() -> "ACCEPT".equals(server.pairs.get("p1")));

        // the video service reports that its connection dropped
        BroadcastPresenter presenter = caster.viewModel.model.host;
        // The presenter's error handler is called directly with its own session from a private
        // field and a dropped-connection message, which must raise the bad-network dialog.
        presenter.onError((Session) ReflectionHelpers.getField(presenter, "session"), new OpentokError(
                "The connection to the OpenTok messaging server was dropped. Check the network connection."));
        click(dialog(caster, "BadNetworkConnectionDialog"), R.id.positive_button1);
        // Confirming the bad-network dialog ends the broadcast screen.
        assertTrue(caster.isFinishing());
    }

    @Test
    public void callLimitEndsTheBroadcast() throws Exception {
        BroadcastActivity caster = startBroadcast(openTabs("ng_call_limit", 2));
        // With a call limit of 2 the limit dialog is still absent at "00:01" and appears after
        // that.
        waitFor(() -> text(caster.findViewById(R.id.cast_duration_tv)).equals("00:01"));
        assertTrue(!showsDialog(caster, "LimitReachedDialog"));
        waitFor(() -> showsDialog(caster, "LimitReachedDialog"));
    }

    @Test
    public void noCallLimitNeverEndsTheBroadcast() throws Exception {
        // A limit of -1 means no limit: at "00:03" the dialog has still not appeared.
        BroadcastActivity caster = startBroadcast(openTabs("ng_call_limit", -1));
        waitFor(() -> text(caster.findViewById(R.id.cast_duration_tv)).equals("00:03"));
        assertTrue(!showsDialog(caster, "LimitReachedDialog"));
    }

    @Test
    public void onlyChatAndKnownCodesAreShown() throws Exception {
        BroadcastActivity caster = startBroadcast(openTabs());
        watchSession();
        // A text-chat payload template whose msg slot is filled by String.format; each signal
        // below is sent from the probe, not from a viewer screen.
        String signal = "{\"is_caster\":0,\"flag\":\"\",\"user_id\":\"1\",\"msg\":\"%s\"}";
        probe.sendSignal("TextChat", "not json");
        probe.sendSignal("TextChat", String.format(signal, "@$LE99$@"));
        probe.sendSignal("TextChat", String.format(signal, "@$X$@"));
        probe.sendSignal("TextChat", String.format(signal, "hi"));
        // "hi" is sent last, so once it appears the earlier signals have had their turn; the bad
        // JSON shows nothing, neither code makes an image, and the unknown code is not shown as
        // text.
        waitFor(() -> showsText(caster, "hi"));
        assertTrue(!shows(caster, v -> v.getId() == R.id.viewer_live_image_message));
        assertTrue(!showsText(caster, "@$X$@"));
    }

    @Test
    public void backgroundBroadcastIsNotifiedAndItsDisconnectEndsIt() throws Exception {
        BroadcastActivity caster = startBroadcast(openTabs());
        // The last recorded controller is the broadcast screen; pausing it sends the broadcast to
        // the background and posts the notification.
        started.get(started.size() - 1).pause();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        android.app.Notification notification = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Live broadcast in progress", notification.extras.getString("android.text"));
        // Firing the notification's first action ends the broadcast: the server drops the room and
        // the screen finishes.
        notification.actions[0].actionIntent.send();
        waitFor(() -> !server.rooms.containsKey("server"));
        assertTrue(caster.isFinishing());
    }

    @Test
    public void broadcastIsArchived() throws Exception {
        BroadcastActivity caster = startBroadcast(openTabs("archive_yes_no", true));
        // With "archive_yes_no" on, the broadcaster reports an archive id to the server.
        waitFor(() -> server.actions().contains("sendArchiveID"));
        // the start_archive answer may come after the video service's archive event
        waitFor(() -> !"".equals(ReflectionHelpers.getField(caster.viewModel.model.host, "archiveId")));
        caster.onClickEndCallButton(null);
        // The single archive the server recorded; it is stopped asynchronously after end-call, so
        // stoppedAt is polled under the server's monitor.
        WucServer.Archive archive = server.archives.values().iterator().next();
        waitFor(() -> {
            synchronized (server) {
                return archive.stoppedAt > 0;
            }
        });
        // The archive belongs to the broadcast's session.
        assertEquals("server", archive.sessionId);
    }
}
