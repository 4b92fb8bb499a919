/*
 * Tests the archive tab against recordings placed directly in the test server's archives map.
 * record fills in an archive the way a stopped recording leaves it, and openArchive starts the app
 * and selects the tab titled Archive. loads and waitForLoad count getArchivedBroadcasts actions to
 * tell when a fetch has finished and the refresh indicator has stopped. rows and titles read the
 * list through its adapter, skipping row 0, which holds the sort spinner.
 */
package com.dorronia.modules;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.dorronia.AppTestBase;
import com.dorronia.pro.R;
import com.dorronia.support.Recording;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import wucserver.WucServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The archive tab, signed in, against the recordings stored at the server stand-in.
 */
public class ArchiveTest extends AppTestBase {
    /**
     * Set by savedSession and read by record for the archive's userId, so it must be assigned
     * before any record call.
     */
    private WucServer.User user;
    private TabsActivity tabs;

    /** Stores a stopped recording of the user's device at the server, as start_archive and stop_archive leave it. */
    private void record(String id, String place, long startedAt, int seconds) {
        WucServer.Archive archive = new WucServer.Archive();
        archive.id = id;
        archive.name = "archive_" + id;
        archive.sessionId = "session" + id;
        // The device id is read from the ng_device_id preference, or -1 when that preference is
        // not set.
        archive.did = PreferenceManager.getDefaultSharedPreferences(app).getInt("ng_device_id", -1);
        archive.userId = user.id;
        archive.description = place;
        archive.startedAt = startedAt;
        // The multiplication is done in long; 90 s gives a stoppedAt 90000 ms after startedAt, and
        // the list shows the difference as minutes and seconds, so 65 s shows as "01:05".
        archive.stoppedAt = startedAt + seconds * 1000L;
        server.archives.put(id, archive);
    }

    /** Signs in with a saved session, recordings "1" Acre 30 s, "2" Eilat 90 s and "3" Dimona 10 s stored, latest last. */
    private void signedInWithThreeRecordings() {
        user = savedSession("ann@example.com");
        // Starts are 1000000 ms apart in the order 1, 2, 3, so the latest-first order is Dimona,
        // Eilat, Acre, and the longest-first order is Eilat 90 s, Acre 30 s, Dimona 10 s.
        record("1", "Acre", 1700000000000L, 30);
        record("2", "Eilat", 1700001000000L, 90);
        record("3", "Dimona", 1700002000000L, 10);
    }

    /** Starts the app as Android does, opens the TabsActivity it sends, taps the archive tab and waits for the list. */
    private ListView openArchive() throws Exception {
        // The load count is taken before starting, so waitForLoad waits for a fetch made by this
        // start and not one left from an earlier start in the same test.
        int before = loads();
        tabs = startTabs().get();
        TabLayout tabLayout = tabs.findViewById(R.id.tabs);
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            // Tabs are matched by title because their positions follow the user's screen config;
            // contentEquals compares against the tab's CharSequence text.
            if ("Archive".contentEquals(tabLayout.getTabAt(i).getText())) {
                tabLayout.getTabAt(i).select();
            }
        }
        waitForLoad(before);
        return tabs.findViewById(R.id.fa_videos_list);
    }

    /** Pulls the list to refresh (the app's listener on the swipe layout) and waits for the load. */
    private void pullToRefresh() throws Exception {
        int before = loads();
        // Calls the SwipeRefreshLayout's private mListener through reflection, the same listener
        // the layout invokes when the user pulls down.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(
                tabs.findViewById(R.id.fa_swiperefresh), "mListener").onRefresh();
        waitForLoad(before);
    }

    private int loads() {
        // Each getArchivedBroadcasts request the server recorded counts as one load, so a rise in
        // the count shows that a new fetch was made.
        return (int) server.actions().stream().filter("getArchivedBroadcasts"::equals).count();
    }

    private void waitForLoad(int before) throws InterruptedException {
        SwipeRefreshLayout refresh = tabs.findViewById(R.id.fa_swiperefresh);
        // Waits for both a new request and the refresh indicator being off, so the reply has been
        // handled before rows are read.
        waitFor(() -> loads() > before && !refresh.isRefreshing());
    }

    /** The video rows as the list shows them: "title | date | duration" (row 0 is the sort spinner). */
    private static List<String> rows(ListView list) {
        // Idles the main looper first so pending UI updates from a load are applied.
        idle();
        List<String> rows = new ArrayList<>();
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row for each position.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(text(row.findViewById(R.id.ali_video_title)) + " | " + text(row.findViewById(R.id.ali_video_date))
                    + " | " + text(row.findViewById(R.id.ali_video_duration)));
        }
        return rows;
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (String row : rows(list)) {
            // The title is the text before the first " | " of the row string.
            titles.add(row.substring(0, row.indexOf(" | ")));
        }
        return titles;
    }

    private String lastSort() {
        return server.log.get(server.log.size() - 1).get("SORT_BY");
    }

    private String host() {
        // The app builds media and share links from this host and port, so expected links are
        // formed the same way.
        return "http://127.0.0.1:" + server.port();
    }

    private void tap(int id) {
        // Clicks and then idles, so work the click posts runs before the test asserts.
        tabs.findViewById(id).performClick();
        idle();
    }

    @Test
    public void archiveListsRecordingsAndSaysWhenThereAreNone() throws Exception {
        user = savedSession("ann@example.com");
        ListView list = openArchive();
        // With no recordings, the no-videos text shows; after one is stored and the list
        // refreshed, a single row appears and the text is gone.
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.fa_no_videos_text).getVisibility());

        record("7", "Haifa", new GregorianCalendar(2024, 2, 5, 14, 30).getTimeInMillis(), 65);
        pullToRefresh();
        assertEquals(List.of("Haifa | 2024-03-05 at 14:30 | 01:05"), rows(list));
        assertEquals(View.GONE, tabs.findViewById(R.id.fa_no_videos_text).getVisibility());

        // a row shown again for a recording with no preview ("0") drops the thumbnail it had
        VideoListAdapter adapter = (VideoListAdapter) list.getAdapter();
        // Row 1 is built and given a red thumbnail, then reused as convertView for row 2, a
        // Recording with no preview; the reused ImageView must end with no drawable rather than
        // the stale red one.
        View row = adapter.getView(1, null, list);
        ImageView preview = row.findViewById(R.id.ali_video_preview);
        preview.setImageDrawable(new ColorDrawable(Color.RED));
        adapter.addVideo(new Recording());
        adapter.getView(2, row, list);
        assertNull(preview.getDrawable());
    }

    @Test
    public void sortSpinnerReloadsInTheChosenOrderAndKeepsIt() throws Exception {
        signedInWithThreeRecordings();
        ListView list = openArchive();
        // The first load shows the latest start first.
        assertEquals(List.of("Dimona", "Eilat", "Acre"), titles(list));

        // Spinner position 2 sorts by Duration, longest first: Eilat 90 s, Acre 30 s, Dimona 10 s.
        int before = loads();
        ((Spinner) tabs.findViewById(R.id.archive_sorting_spinner)).setSelection(2);
        waitForLoad(before);
        assertEquals("Duration", lastSort());
        assertEquals(List.of("Eilat", "Acre", "Dimona"), titles(list));

        // the next start of the app loads in the kept order and shows it on the spinner
        tabs.finish();
        // After finish, openArchive starts the app again; the Duration choice was kept, so the
        // first load already asks for it and the spinner shows position 2.
        list = openArchive();
        assertEquals("Duration", lastSort());
        assertEquals(2, ((Spinner) tabs.findViewById(R.id.archive_sorting_spinner)).getSelectedItemPosition());
        assertEquals(List.of("Eilat", "Acre", "Dimona"), titles(list));

        // there, choosing Latest again reloads in that order
        before = loads();
        ((Spinner) tabs.findViewById(R.id.archive_sorting_spinner)).setSelection(0);
        // Choosing position 0 again restores the latest-first order Dimona, Eilat, Acre.
        waitForLoad(before);
        assertEquals(List.of("Dimona", "Eilat", "Acre"), titles(list));
    }

    @Test
    public void failedSortLoadLeavesTheListEnabledAfterARefresh() throws Exception {
        signedInWithThreeRecordings();
        ListView list = openArchive();
        // With the server stopped, choosing position 1 fails and the list falls back to the
        // no-videos text.
        server.stop();
        ((Spinner) tabs.findViewById(R.id.archive_sorting_spinner)).setSelection(1);
        waitFor(() -> tabs.findViewById(R.id.fa_no_videos_text).getVisibility() == View.VISIBLE);
        server.restart();
        // A refresh after the restart loads in the order position 1 chose, oldest start first
        // (Acre, Eilat, Dimona), and the list must be enabled again.
        pullToRefresh();
        assertEquals(List.of("Acre", "Eilat", "Dimona"), titles(list));
        assertTrue(list.isEnabled());
    }

    @Test
    public void tappedRecordingPlaysWithItsControlsAndBackReturnsToTheTabs() throws Exception {
        user = savedSession("ann@example.com");
        record("7", "Haifa", 1700000000000L, 60);
        ListView list = openArchive();
        // The player gets 60000 ms of media with no preparation delay that reports video rendering
        // start 100 ms in, registered for the URL the app requests for recording 7.
        ShadowMediaPlayer.MediaInfo media = new ShadowMediaPlayer.MediaInfo(60000, 0);
        media.scheduleInfoAtOffset(100, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host() + "/archive/7.mp4"), media);

        // Position 1 is the first recording, below the spinner row.
        list.performItemClick(list.getChildAt(1), 1, 1);
        idle();
        RecordingView video = tabs.findViewById(R.id.video_fragment_video_view);
        // the surface comes as Android hands it to a TextureView on the screen
        video.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
        // Ten seconds of looper time let the player prepare and reach the rendering-start event,
        // after which it plays with its controller visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(video.isPlaying());
        assertEquals(View.VISIBLE, video.getMediaController().getVisibility());
        assertEquals("Haifa", text(tabs.findViewById(R.id.recording_location_text)));

        tap(R.id.play_pause_video_button);
        assertFalse(video.isPlaying());
        tap(R.id.play_pause_video_button);
        assertTrue(video.isPlaying());
        int at = video.getCurrentPosition();
        tap(R.id.seek_forward_button);
        // Seeking moves 5000 ms forward and back again; the 100 ms tolerance allows for playback
        // continuing between taps.
        assertEquals(at + 5000, video.getCurrentPosition(), 100);
        tap(R.id.seek_backward_button);
        assertEquals(at, video.getCurrentPosition(), 100);
        // A user-made seek bar change to 500 lands at 30000 ms, half of the 60000 ms media.
        video.getMediaController().onProgressChanged(tabs.findViewById(R.id.video_seek_bar), 500, true);
        idle();
        assertEquals(30000, video.getCurrentPosition(), 100);

        tap(R.id.fill_fit_video_button);
        assertTrue(video.isFilled());
        tap(R.id.fill_fit_video_button);
        assertFalse(video.isFilled());
        // The private player field is read so that mute can be checked through the volume: 0 when
        // muted, 1 when not.
        MediaPlayer player = ReflectionHelpers.getField(video, "player");
        tap(R.id.mute_video_button);
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0);
        tap(R.id.mute_video_button);
        assertEquals(1f, shadowOf(player).getLeftVolume(), 0);

        // Back removes VideoFragment and leaves the screen requesting portrait orientation.
        tabs.onBackPressed();
        idle();
        assertNull(tabs.getSupportFragmentManager().findFragmentByTag("VideoFragment"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, tabs.getRequestedOrientation());
    }

    @Test
    public void sharedRecordingGoesToTheShareChooser() throws Exception {
        user = savedSession("ann@example.com");
        record("7", "Haifa", 1700000000000L, 60);
        ListView list = openArchive();
        // Checking row 1 selects the recording, so the share option acts on it; the chooser wraps
        // an ACTION_SEND whose text is the server's share link for id 7.
        list.setItemChecked(1, true);
        idle();
        tap(R.id.my_video_option_share);
        Intent chooser = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(host() + "/share/7", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void deletedRecordingsLeaveTheListAndTheServer() throws Exception {
        signedInWithThreeRecordings();
        ListView list = openArchive();
        // In latest-first order, rows 1 and 3 are Dimona and Acre; after the delete is confirmed
        // in the dialog, only Eilat is left.
        list.setItemChecked(1, true);
        list.setItemChecked(3, true);
        idle();
        tap(R.id.my_video_option_delete);
        click(ShadowDialog.getLatestDialog(), R.id.positive_button2);
        waitFor(() -> server.actions().contains("removeMyVideo"));
        assertEquals(List.of("Eilat"), titles(list));

        // The refresh shows the server deleted them too, leaving only archive "2".
        pullToRefresh();
        assertEquals(List.of("Eilat"), titles(list));
        assertEquals(List.of("2"), new ArrayList<>(server.archives.keySet()));
    }
}
