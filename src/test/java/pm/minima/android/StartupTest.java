/*
 * Robolectric tests that start Application_Main on a temporary folder of generated songs and check
 * the screen, the playing song and the started service at launch, with no songs, on reopening,
 * when a file is opened from another app, and for each set of permission answers. Most tests
 * launch through the Start and Songs helpers, then read the shown fragment through screen() and
 * the static Application_Main.fragmentID, which holds the id of the last screen set.
 * reopenAndAnswer and answerDialog drive the permission request and its explanation dialog in that
 * order: the request is answered first, then the dialog that follows it.
 */
package pm.minima.android;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;

import pm.minima.android.application.Application_Main;
import pm.minima.android.application.Fragment_Empty;
import pm.minima.android.application.Fragment_Home_Carousel;
import pm.minima.android.application.Fragment_Player;
import pm.minima.android.application.Preferences;
import pm.minima.android.application.ServiceMusic;
import pm.minima.android.manager.Music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start-up jobs: launch, no music and its check, restore of the last song, bolt, open a file from another app, permissions. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartupTest {

    /**
     * A fresh folder for each test, removed afterwards, so songs written by one test never reach
     * the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Sends a down and, 50 ms later, an up at point (1, 1) of the view, then runs what was queued,
     * so the view's click listener fires as it would on a real tap.
     */
    static void touch(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        Start.idle();
    }

    /**
     * The fragment in the main container decides the screen; tests check its type.
     */
    static Object screen(Application_Main activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container_body);
    }

    @Test
    public void launchShowsTheHomeCarouselOverTheCategories() throws Exception {
        // The home screen is id 10 in fragmentID, the empty screen 0, the player 15.
        Application_Main activity = Start.launch(Songs.folder(tmp.newFolder("music"))).get();
        ServiceMusic service = activity.getServiceMusic();

        // The activity's service must be the very instance Start created, so the tests that drive
        // Start.service act on what the activity shows.
        assertEquals(Start.service.get(), service);
        assertTrue(screen(activity) instanceof Fragment_Home_Carousel);
        assertEquals(10, Application_Main.fragmentID);
        // The pager shows one page per entry of category 0, so both counts are 6 here.
        assertEquals(6, service.getCategory(activity, 0).getSize());
        assertEquals(activity.getString(R.string.menu_main), activity.getTitleView().getText().toString());
        assertEquals(service.musicPlayed.getMusic(activity).getTitle(), activity.getSubtitleView().getText().toString());
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(6, pager.getAdapter().getCount());
        // Page 0 is the first child only because no page has been scrolled yet.
        assertEquals(service.getCategory(activity, 0).getTitle(),
                ((TextView) pager.getChildAt(0).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void noMusicScreenAndItsCheck() throws Exception {
        File folder = tmp.newFolder("music");
        Application_Main activity = Start.launch(folder).get();

        // An empty folder leads to the empty screen with id 0 and the error text as subtitle.
        assertTrue(screen(activity) instanceof Fragment_Empty);
        assertEquals(0, Application_Main.fragmentID);
        assertEquals(activity.getString(R.string.introduction_error), activity.getSubtitleView().getText().toString());
        assertNotNull(((ImageView) activity.findViewById(R.id.background)).getDrawable());

        // Still no songs: the check stays on the screen
        touch(activity.findViewById(R.id.check));
        // A second of fake time is enough for the scan started by the check to end.
        Start.settle(1000);
        assertTrue(screen(activity) instanceof Fragment_Empty);

        // Songs copied to the device: the check scans them and leaves for home
        Songs.folder(folder);
        touch(activity.findViewById(R.id.check));
        Start.settle(1000);
        assertTrue(screen(activity) instanceof Fragment_Home_Carousel);
        assertEquals(10, Application_Main.fragmentID);
        assertEquals(activity.getServiceMusic().musicPlayed.getMusic(activity).getTitle(), activity.getSubtitleView().getText().toString());
    }

    @Test
    public void untitledSongNamedAfterAFileOfThreePieces() throws Exception {
        // No title (the "<unknown>" of the media database), a file name whose second piece is short
        File folder = tmp.newFolder("music");
        // The title is the media database's "<unknown>", so the name falls back to the whole file
        // name, extension included, as the assert below shows.
        Songs.wav(folder, "Band - A - B.wav", 31, "<unknown>", "Band", "Live", "Rock");
        Application_Main activity = Start.launch(folder).get();
        assertEquals(10, Application_Main.fragmentID);
        assertEquals("Band - A - B.wav", activity.getServiceMusic().musicPlayed.getMusic(activity).getTitle());
    }

    @Test
    public void noMusicScreenLeftWhileItsCheckScans() throws Exception {
        // The folder starts empty, so the empty screen and its check are shown; the songs are
        // added only after launch.
        File folder = tmp.newFolder("music");
        Application_Main activity = Start.launch(folder).get();
        Songs.folder(folder);
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        // Half a second lets the drawer finish opening, so its list has laid out children to
        // click.
        Start.settle(500);
        // The check tapped, then at once the equalizer from the drawer: the scan ends there
        long t = SystemClock.uptimeMillis();
        View check = activity.findViewById(R.id.check);
        // The tap is sent without idling, so the scan is still running when the drawer item is
        // clicked.
        check.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        check.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        ((RecyclerView) activity.findViewById(R.id.drawerList)).getChildAt(3).performClick();
        // Commits the switch to the equalizer at once, before the scan's end can act on the
        // screen.
        activity.getSupportFragmentManager().executePendingTransactions();
        Start.settle(1000);
        // The equalizer screen stays (id 40), and the scan's results are still stored in the
        // service.
        assertEquals(40, Application_Main.fragmentID);
        assertEquals(6, activity.getServiceMusic().getCategory(activity, 0).getSize());
        assertNotNull(activity.getServiceMusic().musicPlayed);
    }

    /** Plays the first recent card whose song is not the current one, as a user would tap it. */
    static Music playRecentOtherThanCurrent(Application_Main activity) {
        ServiceMusic service = activity.getServiceMusic();
        RecyclerView recents = (RecyclerView) activity.findViewById(R.id.list_recents);
        // Adapter position card shows recent song card - 1, since position 0 of the strip is
        // another card; the loop has no bound and ends only on a song other than the current one.
        for (int card = 1; ; card++) {
            Music song = service.getRecent().getPlaylistMusics().get(card - 1);
            if (song.getID() != service.musicPlayed.getMusic(activity).getID()) {
                // Scrolling binds the card first; otherwise its view holder can be null.
                recents.scrollToPosition(card);
                Start.idle();
                recents.findViewHolderForAdapterPosition(card).itemView.findViewById(R.id.cover).performClick();
                // Half a second lets the tap's playback start before the song is returned.
                Start.settle(500);
                return song;
            }
        }
    }

    @Test
    public void lastSongIsRestoredAtTheNextLaunchOrAnotherPickedWhenItsFileIsGone() throws Exception {
        File folder = Songs.folder(tmp.newFolder("music"));
        Application_Main activity = Start.launch(folder).get();
        assertFalse(activity.isPlaying());
        // The activity is paused at launch; the tap makes the chosen song current.
        Music played = playRecentOtherThanCurrent(activity);
        assertEquals(played.getID(), activity.getServiceMusic().musicPlayed.getMusic(activity).getID());

        // Closed and opened again: the song played is the current song, at its place in all songs
        activity = Start.launch(folder).get();
        ServiceMusic service = activity.getServiceMusic();
        assertEquals(played.getID(), service.musicPlayed.getMusic(activity).getID());
        // The restored position must point at that song in the played list, not only at its id.
        assertEquals(played.getID(), service.playlistPlayed.getSong(service.musicPlayed.getPosition()).getID());
        assertEquals(played.getTitle(), activity.getSubtitleView().getText().toString());

        // Its file deleted before the next launch: another song of all songs is current (the
        // stand-in numbers the files again, so songs are told apart by their files)
        assertTrue(new File(played.getFile()).delete());
        activity = Start.launch(folder).get();
        service = activity.getServiceMusic();
        Music current = service.musicPlayed.getMusic(activity);
        assertNotEquals(played.getFile(), current.getFile());
        assertEquals(current.getFile(), service.playlistPlayed.getSong(service.musicPlayed.getPosition()).getFile());
        assertEquals(current.getTitle(), activity.getSubtitleView().getText().toString());
    }

    @Test
    public void boltPlaysOnLaunch() throws Exception {
        // The setting is written before launch, so the startup code reads it.
        new Preferences(RuntimeEnvironment.getApplication()).setSettingsPlayerBolt(true);
        Application_Main activity = Start.launch(Songs.folder(tmp.newFolder("music"))).get();
        assertTrue(activity.isPlaying());
        // The player's data source is the current song's file, so playback started on the restored
        // song.
        assertEquals(DataSource.toDataSource(activity.getServiceMusic().musicPlayed.getMusic(activity).getFile()),
                shadowOf(activity.getServiceMusic().MusicPlayer).getDataSource());
    }

    @Test
    public void fileOpenedFromAnotherAppPlaysInTheLockedPlayerAndBackCloses() throws Exception {
        File folder = Songs.folder(tmp.newFolder("music"));
        File song = new File(folder, "three.wav");
        // An ACTION_VIEW intent with a file address opens the app on that song instead of the home
        // screen.
        Application_Main activity = Start.launch(folder, new Intent(Intent.ACTION_VIEW, Uri.fromFile(song))).get();
        ServiceMusic service = activity.getServiceMusic();

        assertTrue(screen(activity) instanceof Fragment_Player);
        assertEquals(15, Application_Main.fragmentID);
        assertTrue(activity.isPlaying());
        assertEquals(song.getAbsolutePath(), service.musicPlayed.getMusic(activity).getFile());
        // The title bar shows the value the test expects for three.wav, not the menu title.
        assertEquals("Charlie", activity.getTitleView().getText().toString());
        // The drawer is locked shut, so back is the only way out of this player.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).getDrawerLockMode(GravityCompat.START));

        activity.onBackPressed();
        Start.idle();
        // Back from the opened file finishes the activity instead of going to another screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backAfterOpeningAFileStopsPlaybackAndTheService() throws Exception {
        File folder = Songs.folder(tmp.newFolder("music"));
        Application_Main activity = Start.launch(folder, new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(folder, "two.wav")))).get();
        ServiceMusic service = activity.getServiceMusic();
        assertTrue(service.isPlaying());

        activity.onBackPressed();
        Start.idle();
        assertTrue(activity.isFinishing());
        assertFalse(service.isPlaying());
        // The service ended itself with stopSelf, not only paused.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void onlyFileAddressesReachTheActivity() {
        // Resolution uses the manifest's intent filters: a file address maps to Application_Main,
        // a content address to no activity.
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        Intent file = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file:///sdcard/Music/two.wav"), "audio/wav");
        Intent content = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://media/external/audio/media/7"), "audio/wav");
        assertEquals(Application_Main.class.getName(), packages.resolveActivity(file, 0).activityInfo.name);
        assertTrue(packages.queryIntentActivities(content, 0).isEmpty());
    }

    /**
     * The order matters: results arrays are read by index, 0 read storage, 1 write storage, 2
     * phone state.
     */
    static final String[] ALL = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};

    /** Opens the app again with the permissions of ALL marked false taken back, the user answers as results. */
    static Application_Main reopenAndAnswer(int[] results, String... rationale) {
        Application app = RuntimeEnvironment.getApplication();
        // Cleared so the peeks below see only services started by this new activity.
        shadowOf(app).clearStartedServices();
        shadowOf(app).denyPermissions(ALL);
        for (String permission : rationale) {
            // Each permission named here makes the activity show its explanation instead of taking
            // the refusal as final.
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        // Only created, so the request made during create can be read before any answer.
        Application_Main activity = Robolectric.buildActivity(Application_Main.class).create().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // 340 is the request code the activity uses; the answers below are sent back with it.
        assertEquals(340, request.requestCode);
        assertEquals(Arrays.asList(ALL), Arrays.asList(request.requestedPermissions));
        // Nothing starts before the user answers.
        assertEquals(null, shadowOf(app).peekNextStartedService());
        activity.onRequestPermissionsResult(340, request.requestedPermissions, results);
        return activity;
    }

    /** Taps a button of the dialog shown and tells whether the permissions were asked again. */
    static boolean answerDialog(Application_Main activity, int message, int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Kept to compare by reference after the click: a different request object means the
        // permissions were asked again.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        dialog.getButton(button).performClick();
        Start.idle();
        return asked != shadowOf(activity).getLastRequestedPermission();
    }

    @Test
    public void permissionResults() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int granted = PackageManager.PERMISSION_GRANTED, denied = PackageManager.PERMISSION_DENIED;
        Start.launch(Songs.folder(tmp.newFolder("music")));
        // The first activity is destroyed, so each reopen below starts from a fresh activity.
        Start.controller.pause().stop().destroy();
        // The service is not bound again: each answer is checked by what the activity starts, not by scans
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, ServiceMusic.class));

        // All granted: the service starts, set to pause on calls
        Application_Main activity = reopenAndAnswer(new int[]{granted, granted, granted});
        // getNextStartedService takes the intent off the queue, so each check sees only the start
        // of its own answer.
        assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("pauseOnIncomingCall", false));
        assertFalse(activity.isFinishing());

        // Phone state refused for good: the service starts without pausing on calls
        reopenAndAnswer(new int[]{granted, granted, denied});
        assertFalse(shadowOf(app).getNextStartedService().getBooleanExtra("pauseOnIncomingCall", true));

        // Phone state refused, with its explanation: "cancel" asks again, "yes" goes on without pausing on calls
        activity = reopenAndAnswer(new int[]{granted, granted, denied}, Manifest.permission.READ_PHONE_STATE);
        // Cancel asks again, and no service starts while the new answer is pending.
        assertTrue(answerDialog(activity, R.string.messagebox_message_permission_phone_state, AlertDialog.BUTTON_NEGATIVE));
        assertEquals(null, shadowOf(app).peekNextStartedService());
        // The second answer refuses phone state again, which brings back the explanation dialog.
        activity.onRequestPermissionsResult(340, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{denied});
        assertFalse(answerDialog(activity, R.string.messagebox_message_permission_phone_state, AlertDialog.BUTTON_POSITIVE));
        // Yes starts the service with pausing on calls off.
        assertFalse(shadowOf(app).getNextStartedService().getBooleanExtra("pauseOnIncomingCall", true));

        // Storage refused for good: the app closes without its service
        activity = reopenAndAnswer(new int[]{denied, denied, granted});
        // Both storage permissions refused with no explanation: the activity finishes and starts
        // nothing.
        assertTrue(activity.isFinishing());
        assertEquals(null, shadowOf(app).peekNextStartedService());

        // Storage refused, with its explanation: "cancel" asks again, "yes" closes
        activity = reopenAndAnswer(new int[]{granted, denied, granted}, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(answerDialog(activity, R.string.messagebox_message_permission_files, AlertDialog.BUTTON_NEGATIVE));
        assertFalse(activity.isFinishing());
        // The second answer refuses all three, which shows the files dialog again.
        activity.onRequestPermissionsResult(340, ALL, new int[]{denied, denied, denied});
        assertFalse(answerDialog(activity, R.string.messagebox_message_permission_files, AlertDialog.BUTTON_POSITIVE));
        // Yes on the files dialog closes the app without starting its service.
        assertTrue(activity.isFinishing());
        assertEquals(null, shadowOf(app).peekNextStartedService());
    }
}
