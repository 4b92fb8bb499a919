/*
 * Hosts the app's main screen: a tabbed ViewPager of fragments, a navigation drawer and toolbar,
 * all coloured from a ScreenConfig taken from the launch intent or from a stored config file.
 * Fragments, the local-broadcast MessageReceiver and the USB camera dialog call back into the
 * activity through listener interfaces, and most callbacks raise an alert dialog identified by a
 * numeric request code. The two button handlers switch on that code to start or join a broadcast,
 * delete videos, accept pairing, open settings or log out. Join-session data and dialog flags are
 * kept in fields and mirrored into the shared SessionStore. onResume and onPause register and
 * unregister the message receiver and the USB monitor.
 */
package com.dorronia.modules;

import android.Manifest;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.usb.UsbDevice;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.serenegiant.usb.CameraDialog;
import com.serenegiant.usb.USBMonitor;
import com.squareup.picasso.Picasso;
import com.dorronia.modules.broadcast.main.BroadcastActivity;
import com.dorronia.modules.broadcast.main.BroadcastConfig;
import com.dorronia.gcm.NotificationHelper;
import com.dorronia.gcm.PairingHelper;
import com.dorronia.pro.R;
import com.dorronia.startup.CodeCredsActivity;
import com.dorronia.support.BaseAlertActivity;
import com.dorronia.support.InfoActivity;
import com.dorronia.support.LocationTracker;
import com.dorronia.support.LogUtils;
import com.dorronia.support.MessageDialogFragment;
import com.dorronia.support.PermissionHandler;
import com.dorronia.support.Recording;
import com.dorronia.support.ScheduledLocationManager;
import com.dorronia.support.ScreenConfig;
import com.dorronia.support.SessionStore;
import com.dorronia.support.ApiClient;

import java.util.HashMap;

import org.json.JSONException;

/**
 * Request codes used in this class: 101 incoming broadcast request, 104 broadcast ended, 108
 * location off, 109 new version, 112 device disconnected, 113 pairing, 114 join broadcast and 401
 * delete videos. The positive handler also reacts to 107 and 190.
 */
public class TabsActivity extends BaseAlertActivity
        implements NavigationView.OnNavigationItemSelectedListener, 
                    CameraDialog.CameraDialogParent,
                    ArchiveFragment.ArchiveFragmentListener, 
                    EnterpriseMapFragment.EnterpriseMapListener,
                    MessageReceiver.MessageListener, 
                    StartCastFragment.StartCastFragmentListener, 
                    VideoFragment.VideoFragmentListener, 
                    JoinCastFragment.JoinCastListener {

    private TextView usernameView;
    private DrawerLayout drawerLayout;
    /**
     * Bundle read by the default branch of handleNotificationIntent. onCreate fills it from the
     * dialog fields, and onSaveInstanceState replaces it with the outgoing state bundle.
     */
    private Bundle savedState;
    /**
     * Blocks onBroadcastRequest while true. onPause resets it and clears the session id in
     * SessionStore.
     */
    private boolean isInCall;
    /**
     * Starts true and is exposed to fragments through needsRefresh and setNeedsRefresh.
     */
    private boolean isRefreshNeeded = true;
    /**
     * Restored from the "isAppLaunch" key. onResume uses it to choose between the one-time update
     * check and handling the current intent as a notification.
     */
    private boolean hasLaunched;
    /**
     * Set when the incoming-call dialog (101) is shown and cleared by either of its buttons. It is
     * saved so that a recreated activity shows the dialog again.
     */
    private boolean isCallDialogShowing;
    /**
     * Set by UsbConnectListener once a USB device is connected with permission. buildCastParams
     * reads it and resets it.
     */
    private boolean isUsbReady;
    private ScreenConfig config;
    private TabLayout tabLayout;
    private TabsPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private MessageReceiver messageReceiver;
    private Toolbar toolbar;
    private ImageView avatarImageView;
    /**
     * Message of the last incoming broadcast request, kept so the dialog can be rebuilt after
     * recreation.
     */
    private String connectionMessage;
    private String webUrl;
    private USBMonitor usbMonitor;
    /**
     * Keeps a second CameraDialog from opening while one is already waiting for a USB permission
     * answer.
     */
    private boolean isCameraDialogShown;
    /**
     * Pending join data under the keys "message", "session_id" and "server_did". onSession and
     * notification type 10 fill it, joinBroadcast reads it, and clearJoinState empties and drops
     * it.
     */
    private Bundle pendingExtras;
    private boolean isJoinCastDialogOn;
    private boolean isVideoFragmentShown;
    /**
     * Set by logout so that onStop also stops the scheduled location service.
     */
    private boolean isSigningOut;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for requests made through checkAndRequestPermissions, such as codes 5004 and
        // 5005 below, go to PermissionHandler instead of re-running the guarded action here.
        new PermissionHandler(this).handleResult(requestCode, permissions, grantResults);
    }

    /**
     * When the intent carried a config, onCreate has already stored it in the field, so nothing
     * happens here. When it did not, the "wus_config" file is parsed. A JSONException is logged
     * and the field stays null.
     */
    private void initConfig(ScreenConfig config){
        // load the stored config when none was passed in the intent
        if (config == null){
            if (fileExists("wus_config")){
                try {
                    String json = readConfig(this);
                    this.config = new ScreenConfig(json);
                } catch (JSONException e) {
                    LogUtils.logException(e);
                }
            }
        }

    }

    /**
     * The tag lookup keeps a second video fragment from being added on top of an open one. The
     * fragment goes on the back stack so that onBackPressed can pop it.
     */
    private void showVideoFragment(Recording video, int position, boolean showLeftButton, boolean showRightButton){
        FragmentManager fManager = getSupportFragmentManager();
        if (fManager.findFragmentByTag("VideoFragment") == null) {
            FragmentTransaction fTransaction = fManager.beginTransaction();
            fTransaction.setCustomAnimations(R.anim.slide_from_right_animation, R.anim.slide_to_left_animation);

            VideoFragment videoFragment = VideoFragment.newInstance(video.getUrl(), video.getShareUrl(),
                    video.getPreviewUrl(), video.getLocation(), video.getArchiveId(), video.getBroadcasterId(),
                    position, video.isLiked(), showLeftButton, showRightButton, video.hasOffers());
            fTransaction.add(R.id.main_content, videoFragment, "VideoFragment");
            fTransaction.addToBackStack(null);
            fTransaction.commit();

            isVideoFragmentShown = true;

            // Fullscreen and blur-behind are added while the video shows, and onBackPressed clears
            // the same two flags.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
            }

            // Rotation is unlocked for playback, and onBackPressed locks the screen back to
            // portrait.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /**
     * Dispatches on the "notif_type" extra. Type 0 starts a broadcast, 10 joins one, 5 shows the
     * disconnected dialog, and anything else, including a missing extra (-1), restores a dialog
     * from savedState.
     */
    private void handleNotificationIntent(Intent intent){
        // handle notification intents
        int notifType = intent.getIntExtra("notif_type", -1);
        // The type is reset in the intent itself because onResume passes getIntent() here on every
        // resume after the first. For example, a tapped type-10 notification is handled once, and
        // the next resume takes the default branch.
        intent.putExtra("notif_type", -1);

        switch (notifType){
            case 0: // broadcast request

                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancelAll();
                // NotificationHelper builds the loading message from the intent, and onStartCast
                // still applies its permission and location checks.
                onStartCast(new NotificationHelper().getControlMessage(this, intent));
                break;

            case 10: // join broadcast

                notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancelAll();
                String message = intent.getStringExtra("message");
                String sessionId = intent.getStringExtra("session_id");
                int serverDid = intent.getIntExtra("server_did", -1);

                // joinBroadcast reads its session data from pendingExtras, so the extras are
                // copied there first. A missing server_did becomes -1.
                pendingExtras = new Bundle();
                pendingExtras.putString("message", message);
                pendingExtras.putString("session_id", sessionId);
                pendingExtras.putInt("server_did", serverDid);

                joinBroadcast();
                break;

            case 5:
                // Shows dialog 112, whose OK button logs the user out.
                onMessage(intent.getStringExtra("message"));
                break;

            default: // restore a dialog that was showing before

                // The call dialog takes precedence: the join dialog is restored only when no call
                // dialog was flagged.
                if (this.savedState != null){
                    // dialog was showing, restore it
                    if (this.savedState.getBoolean("isCallDialogShowing", false)) {
                        // connectionRequestMessage is written in onCreate and in
                        // onSaveInstanceState. The connectionMessage fallback covers a null value.
                        String locationMessage = this.savedState.getString("connectionRequestMessage", connectionMessage); // get the message
                        onBroadcastRequest(locationMessage); // re-show the dialog with the message
                    } else if (this.savedState.getBoolean("isJoinCastDialogOn", false)) {
                        // The join dialog comes back only while pendingExtras still holds data,
                        // with "" and -1 as fallbacks for missing keys.
                        Bundle bundle = pendingExtras;
                        if (bundle !=null){
                            onSession(bundle.getString("message", ""), bundle.getString("session_id", ""), bundle.getInt("server_did", -1));
                        }
                    }
                }
        }

    }

    /**
     * Called from onNewIntent. Search and view intents go to the map fragment, but only when the
     * adapter currently returns one.
     */
    private void handleDeepLink(Intent intent){
        // is incoming deep link
        boolean isDeepLink = intent.getBooleanExtra("is_deep_link", false);
        if (isDeepLink){
            intent.getStringArrayListExtra("deep_link_params");
        } else {
            // is it a search or view intent?
            String action = intent.getAction();
            if (Intent.ACTION_SEARCH.equals(action) || Intent.ACTION_VIEW.equals(action)) {
                EnterpriseMapFragment enterpriseMapFragment = pagerAdapter.getMapFragment();
                if (enterpriseMapFragment != null) {
                    enterpriseMapFragment.handleIntent(intent);
                }
            }
        }
    }

    private void setRefreshNeeded(boolean refreshNeeded) {
        isRefreshNeeded = refreshNeeded;
    }

    /**
     * Lets the activity appear over the lock screen and turn the display on. API 27 and later use
     * the setter methods and add no flags. API 26 adds SHOW_WHEN_LOCKED, API 25 adds
     * DISMISS_KEYGUARD, older versions add both, and every pre-27 case also adds TURN_SCREEN_ON.
     * It reads this.config, so it must run after the config is loaded.
     */
    private void configureWindowFlags(){
        int flags;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
            setTurnScreenOn(true);
            setShowWhenLocked(true);
            flags = 0;
        } else {
            flags = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O ? WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    : (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N_MR1 ?
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD : (WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD));
            flags = flags | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
        }

        // On Lollipop and later, a colour-update config paints the status bar dark. Otherwise a
        // single-screen layout gets a translucent status bar.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            if (config.isColorUpdate()){
                getWindow().setStatusBarColor(this.config.getDarkThemeColor());
            } else if (config.getActiveScreens() == 1) { // non-tabs mode
                flags = flags | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            }
        }
        getWindow().addFlags(flags);
    }

    /**
     * Called from onDestroy. The monitor is nulled after destroy so the released instance is not
     * used again.
     */
    private void releaseUsb() {
        USBMonitor.disposeChosenUsbControlBlock();
        if (usbMonitor != null) {
            usbMonitor.destroy();
            usbMonitor = null;
        }
    }

    /**
     * The lock uses ACQUIRE_CAUSES_WAKEUP, so acquiring it turns the screen on. It is released
     * right away because only the wake-up is needed, not a held lock.
     */
    private void wakeScreen(){
        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock screenWLock = pm.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                "TAG");
        if (screenWLock.isHeld()){
            screenWLock.release();
        }
        screenWLock.acquire();
        screenWLock.release();
    }

    /**
     * Counts as locked when the keyguard restricts input. Without a keyguard, a non-interactive
     * device (API 20 and later) or a screen that is off (older versions) also counts as locked.
     */
    private boolean isScreenLocked() {
        boolean isLocked = true;
        KeyguardManager myKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        if (!myKeyguardManager.inKeyguardRestrictedInputMode()){
            PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT_WATCH){
                isLocked = !powerManager.isInteractive();
            } else {
                if (powerManager.isScreenOn()){
                    isLocked = false;
                } else {
                    isLocked = true;            }
            }
        }
        return isLocked;
    }

    /**
     * Attaching a device that already has permission connects it and marks USB as ready. Attaching
     * one without permission opens CameraDialog once. Detaching resets both flags, and the
     * permission result becomes the ready state.
     */
    private class UsbConnectListener implements USBMonitor.OnDeviceConnectListener {
        @Override
        public void onAttach(UsbDevice device) {
            if (usbMonitor.hasPermission(device)) {
                usbMonitor.processConnect(device);
                isUsbReady = true;
            } else {
                if (!isCameraDialogShown) {
                    isCameraDialogShown = true;
                    CameraDialog.showDialog(TabsActivity.this);
                }
            }
        }
        @Override
        public void onDettach(UsbDevice device) {
            isUsbReady = false;
            isCameraDialogShown = false;
            USBMonitor.disposeChosenUsbControlBlock();
        }

        @Override
        public void onConnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock, boolean createNew) {
        }
        @Override
        public void onDisconnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock) {
        }
        @Override
        public void onCancel(UsbDevice device) {
        }

        @Override
        public void onPermissionResult(boolean result) {
            isUsbReady = result;
            isCameraDialogShown = false;
        }
    }

    /**
     * Builds server-role settings for a new broadcast and switches SessionStore into server mode
     * with session id "server"; clearJoinState turns server mode off again.
     */
    private BroadcastConfig buildCastParams(){
        int color = this.config.getThemeColor();
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // HD comes from "is_hd", falling back to "hd_mode" and then false. Because logout removes
        // "is_hd", the next session falls back to "hd_mode".
        boolean isHdMode = defaultSharedPreferences.getBoolean("is_hd", defaultSharedPreferences.getBoolean("hd_mode", false));
        boolean isArchive = defaultSharedPreferences.getBoolean("archive_yes_no", false);
        boolean isUsbReady = this.isUsbReady;
        // USB readiness is used by one broadcast only. A later broadcast uses the USB camera only
        // if the listener sets the flag again.
        this.isUsbReady = false;  // reset usb state
        SessionStore sessionStore = SessionStore.getInstance();
        sessionStore.serverMode = true;
        sessionStore.sessionId = "server";

        return new BroadcastConfig.Builder()
                .setBroadcaster(true)
                .setUsbCamera(isUsbReady)
                .setArchive(isArchive)
                .setHdMode(isHdMode)
                .setRole("server")
                .setColor(color)
                .build();
    }

    /**
     * When location services are off, shows dialog 108, whose positive button opens the location
     * settings screen, and returns false.
     */
    public boolean checkLocationEnabled(String message){
        boolean isLocationEnabled = true;
        if (!LocationTracker.isLocationEnabled(this)){
            showAlertDialog("NoLocationServicesDialog", 108, 2, message, getString(R.string.yes_button_text), getString(R.string.no_button_text));
            isLocationEnabled = false;
        }
        return isLocationEnabled;
    }
    /**
     * Starts a broadcast once the permissions are granted and location services are on.
     */
    @Override
    public void onStartCast(String message){
        String[] requiredPermissions = {
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION
        };
        // The runnable runs now only if every permission is already granted. Otherwise the request
        // goes out with code 5004 and no broadcast starts from this call.
        runWithPermissions(requiredPermissions, 5004, new Runnable() {
            @Override
            public void run() {
                if (checkLocationEnabled(getString(R.string.NO_LOCATION_FOR_START_BROADCAST))){
                    BroadcastConfig castParams = buildCastParams();
                    Intent intent = new Intent(TabsActivity.this, BroadcastActivity.class);
                    intent.putExtra("cast_params", castParams);
                    // The message given by the caller becomes the loading text on the broadcast
                    // screen.
                    intent.putExtra("cast_loading_msg", message);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_fadein_from_bottom, R.anim.stay);
                }
            }
        });
    }

    /**
     * Runs the action synchronously when checkAndRequestPermissions reports that all permissions
     * are held. Otherwise that call is left to request them under the given code.
     */
    public void runWithPermissions(String[] permissions, int requestCode, Runnable runnable){
        if (checkAndRequestPermissions(permissions, requestCode)){
            runnable.run();
        }
    }

    @Override
    public void onActionModePrepare(){
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            int statusBarColor = this.config.getDarkThemeColor();
            Window window = getWindow();
            // Translucency is cleared first so that the dark status-bar colour is actually visible
            // during action mode.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(statusBarColor);
        }
    }

    @Override
    public void applyTheme(boolean isSelectionMode){
        updateThemeColors(isSelectionMode);
    }

    /**
     * Selection mode uses the fixed gray action-mode colour for toolbar and tabs and a dark blue
     * status bar. The normal path restores the config theme colour and, for single-screen layouts,
     * the translucent status bar.
     */
    public void updateThemeColors(boolean isSelectionMode){
        // apply action mode colors or default theme color
        if (isSelectionMode) { // show application predefined action mode
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                if (this.config.getActiveScreens() == 1){  // non-tabs mode
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                }
                int darkColor = android.support.v4.content.ContextCompat.getColor(this, R.color.logoBlueDarker);
                getWindow().setStatusBarColor(darkColor);
            }
            int actionModeColor = android.support.v4.content.ContextCompat.getColor(this, R.color.logoGrayDarker);
            tabLayout.setBackgroundColor(actionModeColor);
            toolbar.setBackgroundColor(actionModeColor);
        } else { // set to state's theme
            int themeColor = this.config.getThemeColor();
            toolbar.setBackgroundColor(themeColor);
            tabLayout.setBackgroundColor(themeColor);
            if (this.config.getActiveScreens() == 1) { // non-tabs mode
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                }
            }
        }
    }

    @Override
    public void onDeleteRequested() {
        String message = getString(R.string.VIDEO_REMOVAL_CONFIRMATION);
        showAlertDialog("DeleteVideoDialog", 401,2,message, getString(R.string.yes_button_text), getString(R.string.no_button_text));
    }

    @Override
    public void onMoreOptions(String archiveId, boolean favorite) {
    }

    @Override
    public void onVideoSelected(Recording video, int position, boolean showLeftButton, boolean showRightButton) {
        showVideoFragment(video, position, showLeftButton, showRightButton);
    }

    @Override
    public void onLike(String archiveId, int position) {
    }

    @Override
    public void onShare(String shareUrl) {
    }

    public void openInfoPage(String url) {
        Intent intentToOpenInfo = new Intent(this, InfoActivity.class);
        intentToOpenInfo.putExtra("info_url", url);
        startActivity(intentToOpenInfo);
    }

    /**
     * Ending a cast session empties the pending join data and resets the session fields in
     * SessionStore.
     */
    @Override
    public void onCastSessionEnded() {
        clearJoinState();
    }

    @Override
    public void onLiveCastReset() {
        String message = getString(R.string.BROADCAST_ENDED);
        showAlertDialog("BroadcastEndedDialog", 104, 2, message, getString(R.string.watch_offline_button_text), getString(R.string.dismiss_button_text));
    }

    @Override
    public void onBroadcastRequest(String message){
        if (!isInCall){
            connectionMessage = message;
            SessionStore sessionStore = SessionStore.getInstance();
            sessionStore.incomingCall = true;
            isCallDialogShowing = true;

            showAlertDialog("IncomingCallDialog", 101, 2, message, getString(R.string.broadcast_button_text), getString(R.string.dismiss_button_text));
        }
    }

    /**
     * Does nothing when the adapter currently returns no archive fragment.
     */
    public void loadArchiveVideos(String sortType, boolean saveSortType){
        ArchiveFragment arFragment = pagerAdapter.getArchiveFragment();
        if (arFragment!=null){
            arFragment.loadVideos(sortType, saveSortType);
        }
    }

    @Override
    public void onMessage(String message) {

        // Request type 1 with a null negative label gives a single OK button, which leads to
        // logout through code 112.
        this.showAlertDialog("DeviceDisconnectedDialog", 112, 1, message, getString(R.string.ok_button_text), null);

    }

    @Override
    public void onPairing(String message, String pairingString) {
        // The pairing string is stored before the dialog opens so it is already in place when
        // either button of dialog 113 is pressed.
        PairingHelper.setPairingString(pairingString);
        this.showAlertDialog("DevicePairingDialog", 113, 2, message, getString(R.string.accept_button_text), getString(R.string.reject_button_text));
    }

    @Override
    public void onSession(String message, String sessionId, int serverDid) {
        // A newer session replaces any earlier pending one, because pendingExtras is rebuilt
        // rather than merged.
        pendingExtras = new Bundle();
        pendingExtras.putString("message", message);
        pendingExtras.putString("session_id", sessionId);
        pendingExtras.putInt("server_did", serverDid);

        isJoinCastDialogOn = true;
        showAlertDialog("JoinBroadcastDialog", 114, 2, message, getString(R.string.join_button_text),
                getString(R.string.dismiss_button_text));
    }

    @Override
    public void onConnect(int broadcasterId, boolean hasOffers) {
    }

    @Override
    public void onClickNegativeButton(View view) {
        // The code of the dialog that was answered is read from MessageDialogFragment. After the
        // switch, the current dialog is dismissed for every code.
        switch (MessageDialogFragment.getRequestCode()){
            case 101:
                clearJoinState();
                isCallDialogShowing = false;
                break;
            case 401:
                ArchiveFragment archiveFragment = pagerAdapter.getArchiveFragment();
                if (archiveFragment!=null){
                    archiveFragment.finishActionMode();
                }
                break;
            case 114:
                clearJoinState();
                isJoinCastDialogOn = false;
                break;
            case 113:
                PairingHelper.rejectPairRequest(this, "REJECT");
                break;
        }
        dismissDialogByTag(currentDialogTag);
    }

    @Override
    public void onClickPositiveButton(View view) {
        // Every code except 107 falls through to the dismissal after the switch.
        switch (MessageDialogFragment.getRequestCode()){
            case 401:
                ArchiveFragment archiveFragment = pagerAdapter.getArchiveFragment();
                if (archiveFragment!=null){
                    archiveFragment.deleteSelected();
                }
                break;
            case 114:
                joinBroadcast();
                isJoinCastDialogOn = false;
                break;
            case 113:
                PairingHelper.acceptPairRequest(this);
                break;
            case 104:
                // take user to offline screen
                int viewPosition = pagerAdapter.getPosition("archive_screen");
                // The archive is marked for a refresh before switching to its page.
                setRefreshNeeded(true);
                viewPager.setCurrentItem(viewPosition);
                break;
            case 101:
                onStartCast(getString(R.string.STARTING_BROADCAST));
                isCallDialogShowing = false;
                break;
            case 108:
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
                break;
            case 109:

                // commit writes synchronously, so clearing the update flag is on disk before the
                // browser opens and the dialog does not return on the next fresh start.
                PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putBoolean("is_pro_update", false)
                    .commit();

                // Opens webUrl, which comes from the "app_url" preference.
                Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl));
                try {
                    startActivity(marketIntent);
                } catch (ActivityNotFoundException e){
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)));
                }
                break;
            case 112:
                logout();
                break;
            case 107:
                // This case closes its own dialog by tag and returns, so the shared dismissal
                // below is skipped.
                dismissDialogByTag("ChooseSmallerAreaDialog");
                EnterpriseMapFragment enterpriseMapFragment = pagerAdapter.getMapFragment();
                if (enterpriseMapFragment!=null){
                    enterpriseMapFragment.moveToUserLocation();
                }
                return;
            case 190:
                // Requests fine location under request code 1, which PermissionHandler receives.
                checkAndRequestPermissions(new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION }, 1);
                break;
        }

        dismissDialogByTag(currentDialogTag);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The config must be ready before configureWindowFlags and every theme lookup below,
        // because they all dereference it. The window flags are also set before setContentView.
        this.config = getIntent().getParcelableExtra("wus_config");
        initConfig(this.config);
        configureWindowFlags();

        setContentView(R.layout.activity_tabs_enterprise);

        final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        if (savedInstanceState != null){
            // On recreation, "isAppLaunch" is always true (see onSaveInstanceState), so onResume
            // handles the intent instead of checking for updates.
            this.hasLaunched = savedInstanceState.getBoolean("isAppLaunch");
        }

        int themeColor = this.config.getThemeColor();
        final int textColor = this.config.getTextColor();

        this.toolbar = findViewById(R.id.toolbar);
        AppBarLayout appBarLayout = findViewById(R.id.appbar);

        // Each app-bar offset change re-tints every ImageButton inside the toolbar with the text
        // colour, so buttons such as the drawer toggle keep that colour.
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                for (int j = 0; j < toolbar.getChildCount(); j++) {
                    View view = toolbar.getChildAt(j);
                    if (view instanceof ImageButton) {
                        ImageButton imageButton = (ImageButton) view;
                        Drawable drawable = imageButton.getDrawable();
                        drawable.setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
                        imageButton.setImageDrawable(drawable);
                    }
                }
            }
        });

        setSupportActionBar(toolbar);
        int activeScreens = this.config.getActiveScreens();
        HashMap<String, Integer> screenMap = this.config.getScreenMap();
        String landingPage = this.config.getLandingPage();

        // Create the adapter that will return a fragment for each section of the activity.
        this.pagerAdapter = new TabsPagerAdapter(this, this.config);

        // Set up the ViewPager with the sections adapter.
        this.viewPager = findViewById(R.id.container);
        // With a limit of activeScreens minus 1, every page stays within range of any other. For
        // example, 3 screens give a limit of 2, so no tab's fragment is destroyed while paging.
        if (activeScreens > 1){
            viewPager.setOffscreenPageLimit(activeScreens - 1);
        }
        viewPager.setAdapter(pagerAdapter);
        // The landing page name must be a key of the screen map, because a missing key unboxes
        // null.
        viewPager.setCurrentItem(screenMap.get(landingPage));

        if (this.config.getActiveScreens() == 1) { // if it's 1 hide tabs
            findViewById(R.id.tabs).setVisibility(View.GONE);
        }

        // The title is the stored "ent_name", or the app name when none is stored.
        String accountName = defaultSharedPreferences.getString("ent_name", getString(R.string.app_name));
        android.support.v7.app.ActionBar actionBar =
                getSupportActionBar();
        actionBar.setTitle(accountName);

        drawerLayout = findViewById(R.id.drawer_layout);
        android.support.v7.app.ActionBarDrawerToggle toggle =
                new android.support.v7.app.ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open,
                        R.string.navigation_drawer_close);

        Drawable drawerDrawable = toggle.getDrawerArrowDrawable(); // tint the hamburger to text color
        drawerDrawable.setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);

        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        // nav drawer
        NavigationView navDrawer = findViewById(R.id.nav_view);
        navDrawer.setNavigationItemSelectedListener(this);

        View navDrawerHeader = navDrawer.getHeaderView(0);  // index of default layout header. Should be zero.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
            // Pushes the header content below the status bar, which the drawer draws under on
            // Lollipop and later.
            navDrawerHeader.setPadding(0, this.getStatusBarHeight(), 0, 0);
        }

        // reference to make it easy to update account info
        avatarImageView = navDrawerHeader.findViewById(R.id.avatar_image_view);
        String avatarUrl = defaultSharedPreferences.getString("ent_logo_url", "");

        // The logo is loaded only when a URL is stored, and the bundled company logo is shown if
        // loading fails.
        if (!avatarUrl.isEmpty()){
            Picasso.with(this).load(avatarUrl)
                    .error(android.support.v4.content.ContextCompat.getDrawable(this,
                    R.drawable.wus_company_logo)).into(avatarImageView);
        }

        // user name
        usernameView = navDrawerHeader.findViewById(R.id.ndh_tv_username);

        actionBar.setBackgroundDrawable(new ColorDrawable(themeColor));

        // drawer header background and inner colors
        (navDrawerHeader.findViewById(R.id.ndmh_root)).setBackgroundColor(themeColor);
        (navDrawerHeader.findViewById(R.id.ndmh_inner_root)).setBackgroundColor(themeColor);
        (navDrawerHeader.findViewById(R.id.ndmh_user_info_holder)).setBackgroundColor(themeColor);

        // set tab layout colors
        tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setBackgroundColor(themeColor);
        tabLayout.setSelectedTabIndicatorColor(textColor);
        int unselectedTabTextColor = android.support.v4.content.ContextCompat.getColor(this, R.color.unselected_tab_text);
        tabLayout.setTabTextColors(unselectedTabTextColor, textColor);

        // The title is set again as a span so that it takes the config text colour.
        final Spannable spannableTitle = new SpannableString(actionBar.getTitle());
        spannableTitle.setSpan(new ForegroundColorSpan(textColor), 0, spannableTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        actionBar.setTitle(spannableTitle);
        usernameView.setTextColor(textColor);

        // web url, fetches from pref file
        this.webUrl = defaultSharedPreferences.getString("app_url", "https://web.app.example");

        // Without a stored username, a temporary one is built from a label plus the device id. For
        // example, device 42 gives the label followed by "42", and a missing id gives "-1".
        int deviceId = defaultSharedPreferences.getInt("ng_device_id", -1);
        String userName = defaultSharedPreferences.getString("username", "");
        if (userName.isEmpty()){
            // set temp username
            userName = getString(R.string.WUSER_TEXT)+String.valueOf(deviceId);
        }
        usernameView.setText(userName);

        this.messageReceiver = new MessageReceiver(this);

        // A call dialog that was open before recreation is shown again. Because that sets
        // isCallDialogShowing, the snapshot below also records it.
        if (savedInstanceState != null){
            if (savedInstanceState.getBoolean("isCallDialogShowing", false)){
                String message = savedInstanceState.getString("connectionRequestMessage", connectionMessage);
                this.onBroadcastRequest(message);
            }
        }

        // Only created here. onResume and onPause register and unregister it, and onDestroy
        // releases it.
        this.usbMonitor = new USBMonitor(this.getApplicationContext(), new UsbConnectListener());

        // Snapshot of the dialog state at creation, read by the default branch of
        // handleNotificationIntent until onSaveInstanceState replaces it.
        savedState = new Bundle();
        savedState.putBoolean("isCallDialogShowing", isCallDialogShowing);
        savedState.putBoolean("isJoinCastDialogOn", isJoinCastDialogOn);
        savedState.putString("connectionRequestMessage", connectionMessage);
    }

    @Override
    public USBMonitor getUSBMonitor() {
        return this.usbMonitor;
    }

    @Override
    public void onDialogResult(boolean canceled) {
        // A cancelled camera dialog clears the flag so that the next attach can open the dialog
        // again.
        if (canceled) {
            isCameraDialogShown = false;
        }
    }


    @Override
    public void onDestroy() {
        releaseUsb();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes the next onResume, which reads getIntent(), handle the new notification
        // extras.
        setIntent(intent);
        handleDeepLink(intent);
    }

    @Override
    protected void onPause(){
        // Mirrors onResume: the receiver, the USB monitor and dialogs are active only while the
        // activity is in the foreground.
        android.support.v4.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(this.messageReceiver);
        if (usbMonitor.isRegistered()){
            usbMonitor.unregister();
        }

        if (dialogShowing){ // dismiss the showing dialog
            dismissDialogByTag(currentDialogTag);
        }

        // Leaving the foreground drops any incoming-call mark, and an active call also loses its
        // session id.
        SessionStore sessionStore = SessionStore.getInstance();
        if (isInCall){
            sessionStore.sessionId = "";
            isInCall = false;
        }
        sessionStore.incomingCall = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // MessageReceiver receives local broadcasts with the "CallInitiationEvents" action and
        // calls the MessageListener methods of this activity.
        android.support.v4.content.LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, new IntentFilter("CallInitiationEvents"));
        if (!usbMonitor.isRegistered()){
            usbMonitor.register();
        }

        // Wakes the display when resumed behind a lock or with the screen off, together with the
        // show-when-locked flags set in onCreate.
        if (isScreenLocked()){
            wakeScreen();
        }

        if (!this.hasLaunched){
            this.hasLaunched = true;
            // The update dialog shows only on a fresh start and only while is_pro_update is set;
            // dialogs show only once resumed.
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("is_pro_update", false)){
                showUpdateDialog();
            }
        } else {
            // check if it's a notification (click)
            handleNotificationIntent(getIntent());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // This is always written as true. A recreated activity therefore skips the update dialog
        // and handles its intent on its first onResume.
        savedInstanceState.putBoolean("isAppLaunch", true);
        savedInstanceState.putBoolean("isCallDialogShowing", this.isCallDialogShowing);
        savedInstanceState.putBoolean("isJoinCastDialogOn", isJoinCastDialogOn);
        savedInstanceState.putString("connectionRequestMessage", connectionMessage);
        // The outgoing bundle also becomes savedState for the default branch of
        // handleNotificationIntent.
        this.savedState = savedInstanceState;
    }

    @Override
    protected void onStop(){
        if (isSigningOut){
            // Runs only after logout has set isSigningOut, so leaving the app normally keeps the
            // location service running.
            stopService(new Intent(getApplicationContext(), ScheduledLocationManager.class));
        }

        // The dialog flags are reset when the activity stops. From API 28 the state is saved after
        // onStop, so there they are kept for onSaveInstanceState.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.P) {
            isCallDialogShowing = false;
            isJoinCastDialogOn = false;
        }
        super.onStop();
    }

    protected void logout(){
        // Clears notifications, the stored config file, the device and session preferences and the
        // SessionStore cookie, then opens CodeCredsActivity. finish keeps Back from returning
        // here.
        isSigningOut = true;
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE); // cancel all notifications on sign out
        notificationManager.cancelAll();

        if (fileExists("wus_config")){ // delete from internal storage
            deleteFile("wus_config");
        }

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPref.edit()
                .remove("ng_device_id")
                .remove("registration_id")
                .remove("cookie_token")
                .remove("pref_stamp")
                .remove("user_details_stamp")
                .remove("ux_actions_stamp")
                .remove("o_auth_type")
                .remove("username")
                .remove("db_url")
                .remove("is_hd")
                .apply();

        SessionStore.getInstance().cookieToken = "";
        Intent intent = new Intent(this, CodeCredsActivity.class);
        startActivity(intent);
        finish();
    }

    public void clearJoinState(){
        // Resets every join-related SessionStore field, so after this call neither a client join
        // nor server mode stays marked.
        if (pendingExtras != null) {
            pendingExtras.clear();
            pendingExtras = null;
        }
        SessionStore sessionStore = SessionStore.getInstance();
        sessionStore.sessionId = "";
        sessionStore.pendingSessionId = "";
        sessionStore.incomingCall = false;
        sessionStore.serverMode = false;
        sessionStore.isBusy = false;
    }

    public void showUpdateDialog(){
        // Raises dialog 109, whose positive button clears "is_pro_update" and opens webUrl.
        showAlertDialog("NewVersionDialog", 109, 2, getString(R.string.version_dialog_title), getString(R.string.update_button_text), getString(R.string.dismiss_button_text));
    }

    @Override
    public void onBackPressed(){

        // Back first pops a fragment such as the video, then closes an open drawer, and only then
        // falls back to the default behaviour.
        FragmentManager fragmentManager = getSupportFragmentManager();
        int backstackCount = fragmentManager.getBackStackEntryCount();
        if (backstackCount > 0) {
            // When the popped fragment is the video, the fullscreen flags and the rotation unlock
            // from showVideoFragment are undone first.
            if (fragmentManager.findFragmentByTag("VideoFragment") != null) {
                isVideoFragmentShown = false;

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    // leaving the video, clear its window flags
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                            | WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
                }

                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            fragmentManager.popBackStack();

        } else if (drawerLayout.isDrawerOpen(Gravity.START)){
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The refresh state is stored in isRefreshNeeded, which code 104 also sets to true.
     */
    @Override
    public void setNeedsRefresh(boolean needsRefresh){
        setRefreshNeeded(needsRefresh);
    }

    @Override
    public boolean needsRefresh(){
        return isRefreshNeeded;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.nav_signout:
                signOut();
                break;
            case R.id.nav_tos:
                openInfoPage("https://web.app.example/tos.html");
                break;
        }
        // The drawer is closed and the selection handled for every item, including ids without a
        // case.
        drawerLayout.closeDrawer(Gravity.START);
        return true;
    }

    // network tasks

    public void signOut(){
        // Sends a sign-out request for the stored device id (-1 when none is stored). Local data
        // is cleared only on success; a failure shows a plain error dialog with code 0 and no
        // buttons.
        final int deviceId = PreferenceManager.getDefaultSharedPreferences(this).getInt("ng_device_id", -1);
        final ApiClient apiClient = new ApiClient(this.getApplicationContext());
        String data = apiClient.buildUrl("signout", "DID", String.valueOf(deviceId));

        apiClient.sendAsyncNoRetry(data, null, new Runnable() {
            @Override
            public void run() {
                if (apiClient.getSuccess()){
                    logout();
                } else {
                    showAlertDialog("AlertDialogFragment", 0,0, getString(R.string.SIGNOUT_ERROR), null, null);
                }
            }
        });
    }

    public void joinBroadcast(){
        // Joining needs audio and phone-state permissions only. A missing permission sends the
        // request with code 5005 instead of joining.
        String[] requiredPermissions = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE
        };

        runWithPermissions(requiredPermissions, 5005, new Runnable() {
            @Override
            public void run() {
                // Needs pendingExtras filled by onSession or notification type 10. The join
                // happens only when the adapter returns a viewer fragment.
                JoinCastFragment joinCastFragment = pagerAdapter.getViewerFragment();
                if (joinCastFragment != null){
                    String sessionId = pendingExtras.getString("session_id");
                    int partnerId = pendingExtras.getInt("server_did");
                    joinCastFragment.joinCast(sessionId, partnerId);
                }
            }
        });

    }
}
