/*
 * Robolectric tests that drive the home screen's carousel and recents strip, the drawer's rows,
 * exit, the beta screen and the back key, all on a 360×640 dp xhdpi screen. Each test launches the
 * activity on a folder of songs from Songs.folder, acts through the helpers below, lets
 * Start.settle run the resulting work, and only then asserts. Assertions read state that persists
 * outside the views, mainly the static Application_Main.fragmentID and
 * NavigationDrawerAdapter.selected_item, and the ServiceMusic the activity is bound to. Views are
 * looked up again after a screen change rather than kept.
 */
package pm.minima.android;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.List;

import pm.minima.android.application.Application_Main;
import pm.minima.android.application.Fragment_Home_Carousel;
import pm.minima.android.application.Fragment_Home_Playlists;
import pm.minima.android.application.Fragment_Home_Songs;
import pm.minima.android.application.Fragment_Player;
import pm.minima.android.application.ServiceMusic;
import pm.minima.android.application.Utils;
import pm.minima.android.manager.Music;
import pm.minima.android.navigation.NavigationDrawerAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen, the drawer and its screens, back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NavigationTest {

    /**
     * JUnit deletes this folder after each test, so every test starts from its own song files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Creates a subfolder named "music", and TemporaryFolder.newFolder throws if that name already
     * exists, so this can be called only once per test; get() returns the activity of the
     * controller that Start.launch returns.
     */
    Application_Main launch() throws Exception {
        return Start.launch(Songs.folder(tmp.newFolder("music"))).get();
    }

    /**
     * Returns the fragment now in container_body, or null; callers check it with instanceof, which
     * is false for null.
     */
    static Object screen(Application_Main activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container_body);
    }

    /**
     * The view must be a TextView, or the cast throws ClassCastException.
     */
    static String text(Application_Main activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The carousel card showing the title. */
    static View card(Application_Main activity, String title) {
        // Searches only the pages the pager currently holds as children, so a card the pager has
        // not created fails here with an AssertionError rather than returning null.
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (title.equals(((TextView) pager.getChildAt(i).findViewById(R.id.title)).getText().toString())) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("No card " + title);
    }

    /**
     * The settle lets the screen change that back starts run to its end before the caller asserts.
     */
    static void back(Application_Main activity) {
        activity.onBackPressed();
        Start.settle(1500);
    }

    /** Opens the drawer and taps a row: the drawer closes. */
    static void drawer(Application_Main activity, int row) {
        DrawerLayout layout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // Opening and settling first lets the drawer lay out its rows;
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, and the
        // click would then throw.
        layout.openDrawer(GravityCompat.START);
        Start.settle(500);
        RecyclerView rows = (RecyclerView) activity.findViewById(R.id.drawerList);
        rows.findViewHolderForAdapterPosition(row).itemView.performClick();
        Start.settle(1000);
        // Each drawer tap must also close the drawer, so every caller checks this too.
        assertFalse(layout.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void homeCarouselScrollsToASideCardAndOpensTheFrontOne() throws Exception {
        Application_Main activity = launch();
        ServiceMusic service = activity.getServiceMusic();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // Category 0 is the songs card and category 1 the albums card; their titles are read from
        // the service so the test does not depend on the strings.
        String songs = service.getCategory(activity, 0).getTitle(), albums = service.getCategory(activity, 1).getTitle();

        // A first tap on a side card only scrolls it to the front: the pager moves to item 1 and
        // the screen stays home (ID 10). A second tap on the same card, now at the front, opens
        // the albums screen (ID 11).
        card(activity, albums).performClick();
        Start.settle(1000);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(10, Application_Main.fragmentID);

        card(activity, albums).performClick();
        Start.settle(1500);
        assertTrue(screen(activity) instanceof Fragment_Home_Playlists);
        assertEquals(11, Application_Main.fragmentID);
        back(activity);
        assertTrue(screen(activity) instanceof Fragment_Home_Carousel);
        assertEquals(10, Application_Main.fragmentID);
        // After back the home view is looked up again, since the pager found earlier may no longer
        // be the one shown; the check is that the carousel kept item 1.
        pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());

        // The songs card is again a side card, so the first tap scrolls back to item 0 and the
        // second opens the songs screen (ID 12).
        card(activity, songs).performClick();
        Start.settle(1000);
        assertEquals(0, pager.getCurrentItem());
        card(activity, songs).performClick();
        Start.settle(1500);
        assertTrue(screen(activity) instanceof Fragment_Home_Songs);
        assertEquals(12, Application_Main.fragmentID);
        back(activity);
        assertTrue(screen(activity) instanceof Fragment_Home_Carousel);
        assertEquals(10, Application_Main.fragmentID);
    }

    @Test
    public void recentStripPlaysFromTheRecentsAndItsFirstCardOpensThePlayer() throws Exception {
        Application_Main activity = launch();
        ServiceMusic service = activity.getServiceMusic();
        RecyclerView strip = (RecyclerView) activity.findViewById(R.id.list_recents);

        // The current song, then the newest songs first
        List<Music> recents = service.getRecent().getPlaylistMusics();
        String[] newest = {"Alpha", "Bravo", "Charlie", "Delta", "Echo", "Foxtrot"};
        // The strip holds one card more than the recents: 6 + 1 = 7, card 0 being the current
        // song, so card i + 1 shows recent song i.
        assertEquals(newest.length + 1, strip.getAdapter().getItemCount());
        for (int i = 0; i < newest.length; i++) {
            assertEquals(newest[i], recents.get(i).getTitle());
        }
        // The durations add up as 31 + 32 + 33 + 34 + 35 + 36 = 201.
        assertEquals(31 + 32 + 33 + 34 + 35 + 36, service.getRecent().getPlaylistDuration());

        // Card 2 is recent song 1, Bravo; playing it makes the recent playlist the one played.
        strip.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.cover).performClick();
        Start.settle(1000);
        assertTrue(activity.isPlaying());
        assertEquals("Bravo", service.musicPlayed.getMusic(activity).getTitle());
        assertEquals(service.getRecentPlaylist().getTitle(), service.playlistPlayed.getPlaylistName());

        // The player's turning cover keeps frames due, so the screen is checked before time passes
        strip.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cover).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(screen(activity) instanceof Fragment_Player);
        // ID 15 is the player, and its title shows Bravo, the song that card 2 started.
        assertEquals(15, Application_Main.fragmentID);
        assertEquals("Bravo", text(activity, R.id.title_title));
    }

    @Test
    public void songChangedOnHomeMovesThePlayingMarkToItsRecentCard() throws Exception {
        Application_Main activity = launch();
        ServiceMusic service = activity.getServiceMusic();
        // The album Second plays, then on home the fab's long press skips to Charlie, recent card 3
        BrowseTest.open(activity, 1);
        BrowseTest.menu(activity, "Second", "Play");
        back(activity);
        assertEquals(10, Application_Main.fragmentID);
        View fab = activity.findViewById(R.id.fab);
        // The fab is held for 500 ms between down and up before it is released.
        BrowseTest.touch(fab, MotionEvent.ACTION_DOWN, 1, 1);
        Start.settle(500);
        BrowseTest.touch(fab, MotionEvent.ACTION_UP, 1, 1);
        Start.settle(500);
        assertEquals("Charlie", service.musicPlayed.getMusic(activity).getTitle());
        RecyclerView strip = (RecyclerView) activity.findViewById(R.id.list_recents);
        // Cards 1 to 3 are checked: only card 3, the card of the playing song, shows its playing
        // mark.
        for (int card = 1; card <= 3; card++) {
            assertEquals(card == 3 ? View.VISIBLE : View.GONE,
                    strip.findViewHolderForAdapterPosition(card).itemView.findViewById(R.id.playing).getVisibility());
        }
    }

    @Test
    public void drawerRowsOpenTheirScreens() throws Exception {
        Application_Main activity = launch();
        // ids is indexed by row, row r giving ID 10 × (r + 1); row 0 comes last so the home screen
        // is also reached from another screen and not only at launch. selected_item must follow
        // the tapped row.
        int[] ids = {10, 20, 30, 40, 50};
        for (int row : new int[]{1, 2, 3, 4, 0}) {
            drawer(activity, row);
            assertEquals(ids[row], Application_Main.fragmentID);
            assertEquals(row, NavigationDrawerAdapter.selected_item);
        }
        // Row 3 (ID 40) is the equalizer screen; its header reads the equalizer title with the
        // "off" subtitle.
        drawer(activity, 3);
        assertEquals(activity.getString(R.string.menu_equalizer), text(activity, R.id.title_title));
        assertEquals(activity.getString(R.string.equalizer_sub_off), text(activity, R.id.title_artist));
    }

    @Test
    public void exitStopsPlaybackAndTheServiceAndFinishes() throws Exception {
        Application_Main activity = launch();
        ServiceMusic service = activity.getServiceMusic();
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Playback is started and a notification posted first, so that exit has one notification
        // and a playing service to undo.
        service.play(activity, true);
        service.createNotification();
        Start.settle(500);
        assertTrue(service.isPlaying());
        assertEquals(1, shadowOf(notifications).size());

        // Row 5 has no entry in ids because it opens no screen: it stops playback, clears
        // MusicPlayer, stops the service by itself, drops the activity's service reference,
        // cancels the notification and finishes the activity.
        drawer(activity, 5);
        assertFalse(service.isPlaying());
        assertNull(service.MusicPlayer);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(activity.getServiceMusic());
        assertTrue(activity.isFinishing());
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void betaScreenChecksTheNetworkThenOpensTheTestingPage() throws Exception {
        Application_Main activity = launch();
        // Row 2 (ID 30) is the beta screen; its subtitle formats the version that
        // Utils.getCurrentVersion gives.
        drawer(activity, 2);
        assertEquals(activity.getString(R.string.updater_global), text(activity, R.id.title_title));
        assertEquals(activity.getString(R.string.updater_sub, Utils.getCurrentVersion(activity)), text(activity, R.id.title_artist));
        View check = activity.findViewById(R.id.check);

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, a tap on check starts no activity and shows the internet error
        // title and message instead.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        StartupTest.touch(check);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.updater_title_error_internet), text(activity, R.id.title));
        assertEquals(activity.getString(R.string.updater_message_error_internet), text(activity, R.id.message));

        // With a connected Wi-Fi network, the same tap starts an ACTION_VIEW intent for the
        // testing page.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        StartupTest.touch(check);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://play.google.com/apps/testing/pm.minima.android", page.getDataString());
    }

    @Test
    public void backGoesWhereTheActivitySays() throws Exception {
        Application_Main activity = launch();
        // Back with the drawer open only closes the drawer; the screen stays home (ID 10).
        DrawerLayout layout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        layout.openDrawer(GravityCompat.START);
        Start.settle(500);
        back(activity);
        assertFalse(layout.isDrawerOpen(GravityCompat.START));
        assertEquals(10, Application_Main.fragmentID);

        // From each of the screens of rows 1 to 4, a single back returns home.
        for (int row : new int[]{1, 2, 3, 4}) {
            drawer(activity, row);
            back(activity);
            assertTrue(screen(activity) instanceof Fragment_Home_Carousel);
            assertEquals(10, Application_Main.fragmentID);
        }
        RecyclerView strip = (RecyclerView) activity.findViewById(R.id.list_recents);
        // Card 0 of the recents strip opens the player (ID 15), and back from it also returns
        // home.
        strip.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cover).performClick();
        Start.settle(1500);
        assertEquals(15, Application_Main.fragmentID);
        back(activity);
        assertTrue(screen(activity) instanceof Fragment_Home_Carousel);
        assertEquals(10, Application_Main.fragmentID);

        // Back on home neither finishes the activity nor leaves the carousel.
        back(activity);
        assertFalse(activity.isFinishing());
        assertTrue(screen(activity) instanceof Fragment_Home_Carousel);
    }
}
