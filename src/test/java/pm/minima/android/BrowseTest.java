/*
 * Robolectric tests that drive the app's browsing screens through their views, on a 360x640 dp
 * screen. Each test launches the app over a temporary folder of generated WAV songs and uses the
 * static helpers to open a carousel card, read rows by title, send raw touches, pick popup menu
 * items and run searches. Almost every helper ends with Start.settle, so animations and posted
 * work finish before the next lookup. The assertions then check the static screen state
 * (Application_Main.fragmentID, Fragment_Home_Songs.mItemsAdapter), the service's queue and played
 * song, the stored sort preferences, and saved playlist files.
 */
package pm.minima.android;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pm.minima.android.application.Application_Main;
import pm.minima.android.application.Fragment_Home_Songs;
import pm.minima.android.application.Fragment_Playlist;
import pm.minima.android.application.Preferences;
import pm.minima.android.application.ServiceMusic;
import pm.minima.android.manager.Music;
import pm.minima.android.manager.Playlist;
import pm.minima.android.manager.Playlists;
import pm.minima.android.scrollbar.TouchScrollBar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Browsing from the home carousel: the playlists grid and its card menu, the songs list, search,
 * sort, and saved playlists. Legacy graphics: the search bar's closing reveal only ends there.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BrowseTest {

    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so the songs and files
     * written by one test never reach another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Taps the home carousel's card of a category: a side card scrolls, then the front card opens. */
    static void open(Application_Main a, int category) {
        // The target title is read before the loop, because the loop moves the current item and
        // the front card must be found again by this title afterwards.
        String title = a.getServiceMusic().getCategory(a, category).getTitle();
        ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
        // Each pass taps the card of category current+1, which scrolls the pager one step to the
        // right. Example: open(a, 5) from item 0 taps five times. With category 0 and the pager at
        // 0, it taps nothing.
        while (pager.getCurrentItem() != category) {
            page(pager, a.getServiceMusic().getCategory(a, pager.getCurrentItem() + 1).getTitle()).performClick();
            // The scroll is let to finish, so the next getCurrentItem and child search see the new
            // page.
            Start.settle(500);
        }
        // Once the wanted card is in front, a tap opens its screen. The longer settle covers the
        // fragment change.
        page(pager, title).performClick();
        Start.settle(1000);
    }

    /**
     * Searches only the pages the pager holds as children, matching the R.id.title text exactly.
     * If nothing matches, the test fails with the card's name.
     */
    private static View page(ViewPager pager, String title) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (((TextView) pager.getChildAt(i).findViewById(R.id.title)).getText().toString().equals(title)) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("No card " + title);
    }

    /** A list of the screen, once its rows are laid out. */
    static RecyclerView list(Application_Main a, int id) {
        // Gives the RecyclerView time to bind and lay out its rows. Before that, getChildCount and
        // the row lookups below would see nothing.
        Start.settle(200);
        return (RecyclerView) a.findViewById(id);
    }

    /** The titles (R.id.title) of the rows shown. */
    static List<String> shown(Application_Main a) {
        // Collects the titles of the attached rows, top to bottom. This is the visible order,
        // which is what the order assertions compare.
        RecyclerView list = list(a, R.id.list_songs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    /**
     * The title view id is a parameter because the current playlist screen's rows use
     * R.id.items_title instead of R.id.title. The first matching row is returned.
     */
    static View row(Application_Main a, int listId, int titleId, String title) {
        RecyclerView list = list(a, listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(titleId)).getText().toString().equals(title)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("No row " + title);
    }

    /**
     * Keeps the list order, so a queue or adapter can be compared with an expected order through
     * Arrays.asList.
     */
    static List<String> titles(List<Music> musics) {
        List<String> titles = new ArrayList<>();
        for (Music music : musics) {
            titles.add(music.getTitle());
        }
        return titles;
    }

    /**
     * Both times are 0 and the meta state is 0. The coordinates are local to the view, and the
     * event goes straight to it instead of through its parents.
     */
    static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** A press and release, as the sort buttons and the fab take them. */
    static void press(View view) {
        // Presses at (1, 1) so both events fall inside the view's bounds.
        touch(view, MotionEvent.ACTION_DOWN, 1, 1);
        touch(view, MotionEvent.ACTION_UP, 1, 1);
        Start.settle(300);
    }

    /** Opens a card's "more" menu and taps the item of that title; returns the menu's titles. */
    static List<String> menu(Application_Main a, String card, String item) {
        // The card's "more" button opens a popup window. Start.idle lets it show before
        // Robolectric's shadow hands back the latest one.
        row(a, R.id.list_cards, R.id.title, card).findViewById(R.id.more).performClick();
        Start.idle();
        // The popup's content is taken to be a ListView, and its adapter items' toString values
        // are the menu labels.
        ListView menu = (ListView) shadowOf(a.getApplication()).getLatestPopupWindow().getContentView();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            items.add(menu.getAdapter().getItem(i).toString());
        }
        // The item is clicked by its index among the labels. All labels are returned, so one call
        // both checks the menu and acts on it.
        menu.performItemClick(null, items.indexOf(item), 0);
        Start.settle(1000);
        return items;
    }

    static void search(Application_Main a, String text) {
        EditText bar = (EditText) a.findViewById(R.id.searchbar);
        bar.setText(text);
        // Sends the keyboard's search action, as pressing the search key would, instead of waiting
        // for typing to take effect.
        bar.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Start.settle(300);
    }

    @Test
    public void playlistsGridShowsCardsAndTheirMenuOpensPlaysAndAdds() throws Exception {
        // Songs.wav takes the file name, seconds, title, artist, album and genre, going by how the
        // tests in this class use it.
        File folder = Songs.folder(tmp.newFolder());
        // A genre of its own, first, whose only song is too short to be kept
        Songs.wav(folder, "a.wav", 10, "Short", "Cid", "Third", "Blues");
        Application_Main a = Start.launch(folder).get();
        ServiceMusic service = a.getServiceMusic();
        open(a, 1);

        // The albums category opens the card grid as fragment 11.
        assertEquals(11, Application_Main.fragmentID);
        assertEquals("Albums", a.getSubtitleView().getText().toString());
        RecyclerView grid = list(a, R.id.list_cards);
        // Three cards only: the album "Third" of the dropped short song gets no card.
        assertEquals(3, grid.getChildCount());
        assertNotNull(((ImageView) row(a, R.id.list_cards, R.id.title, "Others").findViewById(R.id.cover)).getDrawable());

        // An album plays in its own order, Delta before Charlie, not in title order, and playback
        // starts at its first song.
        assertEquals(Arrays.asList("Open", "Play", "Add to current playlist"), menu(a, "Second", "Play"));
        assertEquals(Arrays.asList("Delta", "Charlie"), titles(service.playlistPlayed.getPlaylist()));
        assertTrue(service.isPlaying());
        assertEquals("Delta", service.musicPlayed.getMusic(a).getTitle());

        // Adding appends the album's songs after the current queue in album order: 2 + 3 = 5
        // songs.
        menu(a, "First", "Add to current playlist");
        assertEquals(Arrays.asList("Delta", "Charlie", "Echo", "Alpha", "Bravo"), titles(service.playlistPlayed.getPlaylist()));
        assertEquals(5, service.playlistPlayed.getPlaylistSize());

        // Opening a card shows the songs list screen (fragment 12) with only that album's songs.
        menu(a, "First", "Open");
        assertEquals(12, Application_Main.fragmentID);
        assertEquals(Arrays.asList("Echo", "Alpha", "Bravo"), shown(a));

        // Index 0 already holds Delta and Charlie, so the dropped song's genre, which would come
        // first, has no playlist. The other two genres keep the same song orders as their albums.
        List<Playlist> genres = service.getCategory(a, 4).getPlaylists();
        assertEquals(Arrays.asList("Delta", "Charlie"), titles(genres.get(0).getPlaylistMusics()));
        assertEquals(Arrays.asList("Echo", "Alpha", "Bravo"), titles(genres.get(1).getPlaylistMusics()));
    }

    @Test
    public void songsListShowsHeaderRowsAndTheBeatOfThePlayingSong() throws Exception {
        Application_Main a = Start.launch(Songs.folder(tmp.newFolder())).get();
        open(a, 0);

        // The first category opens the songs list directly as fragment 12.
        assertEquals(12, Application_Main.fragmentID);
        assertEquals("All songs", ((TextView) a.findViewById(R.id.playlist_title)).getText().toString());
        // 31 + 32 + ... + 36 s
        assertEquals("6 tracks (3:21)", ((TextView) a.findViewById(R.id.playlist_details)).getText().toString());
        View bravo = row(a, R.id.list_songs, R.id.title, "Bravo");
        assertEquals("Ann", ((TextView) bravo.findViewById(R.id.artist)).getText().toString());
        assertEquals("00:32", ((TextView) bravo.findViewById(R.id.duration)).getText().toString());
        // A song with no artist tag shows this fallback label.
        assertEquals("Unknown artist", ((TextView) row(a, R.id.list_songs, R.id.title, "Foxtrot").findViewById(R.id.artist)).getText().toString());

        // The fab starts playback. The extra second lets the service pick a song and the rows
        // rebind.
        press(a.findViewById(R.id.fab));
        Start.settle(1000);
        String playing = a.getServiceMusic().musicPlayed.getMusic(a).getTitle();
        for (String title : shown(a)) {
            View row = row(a, R.id.list_songs, R.id.title, title);
            // The row title is the message, so a failure names the row. Only the playing row swaps
            // its duration for the beat view.
            assertEquals(title, title.equals(playing) ? View.VISIBLE : View.GONE, row.findViewById(R.id.beat).getVisibility());
            assertEquals(title, title.equals(playing) ? View.GONE : View.VISIBLE, row.findViewById(R.id.duration).getVisibility());
        }
    }

    @Test
    public void searchFiltersTheListAndClearOrBackRestoresIt() throws Exception {
        Application_Main a = Start.launch(Songs.folder(tmp.newFolder())).get();
        open(a, 0);
        List<String> all = Arrays.asList("Alpha", "Bravo", "Charlie", "Delta", "Echo", "Foxtrot");

        assertEquals(View.VISIBLE, a.findViewById(R.id.toolbar_search).getVisibility());
        a.findViewById(R.id.toolbar_search).performClick();
        Start.settle(500);
        EditText bar = (EditText) a.findViewById(R.id.searchbar);
        assertEquals(View.VISIBLE, bar.getVisibility());

        search(a, " ANN ");
        // The padding spaces and the capitals still match, so the query is trimmed and compared
        // without case.
        assertEquals(Arrays.asList("Alpha", "Bravo", "Echo"), shown(a));
        // The clear icon at the bar's right end
        touch(bar, MotionEvent.ACTION_UP, bar.getRight() - 5, bar.getHeight() / 2f);
        Start.settle(1000);
        assertEquals(all, shown(a));
        // Clearing restores the full list and hides the bar, but leaves it INVISIBLE rather than
        // GONE.
        assertEquals(View.INVISIBLE, bar.getVisibility());

        a.findViewById(R.id.toolbar_search).performClick();
        Start.settle(500);
        // An empty query leaves every row in place.
        search(a, "");
        assertEquals(all, shown(a));
        search(a, "second");
        assertEquals(Arrays.asList("Charlie", "Delta"), shown(a));
        // Back first closes the search and restores the list, staying on the songs screen instead
        // of leaving it.
        a.onBackPressed();
        Start.settle(1000);
        assertEquals(all, shown(a));
        assertFalse(Application_Main.searchBarVisible);
        assertEquals(12, Application_Main.fragmentID);
    }

    /** Reads the text the fast-scroll bar's bubble shows when the bar is touched at its top. */
    private static String bubble(Application_Main a) throws Exception {
        // The bubble's text lives in private fields, so it is read by reflection. The indicator is
        // captured while the bar is held at its top, and its text is read after the release.
        TouchScrollBar bar = (TouchScrollBar) a.findViewById(R.id.fastscroller);
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, 0);
        Field indicator = TouchScrollBar.class.getDeclaredField("mIndicator");
        indicator.setAccessible(true);
        Object shown = indicator.get(bar);
        Field text = TouchScrollBar.Indicator.class.getDeclaredField("mText");
        text.setAccessible(true);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() / 2f, 0);
        return (String) text.get(shown);
    }

    @Test
    public void sortButtonsCycleTheKeyFlipTheDirectionAndTheChoiceIsKept() throws Exception {
        File folder = Songs.folder(tmp.newFolder());
        // Enough rows for the list to scroll, so the fast-scroll bar works
        for (String title : new String[]{"Golf", "Hotel", "India", "Juliet"}) {
            // The four added songs share one older modification time and bring the list to ten
            // rows. They come first when sorting by Modified ascending, so the top bubble shows
            // their year.
            Songs.wav(folder, title + ".wav", 31, title, "Cid", "Third", "Pop").setLastModified(1500000000000L);
        }
        Application_Main a = Start.launch(folder).get();
        Preferences preferences = new Preferences(a);
        open(a, 0);
        Button order = (Button) a.findViewById(R.id.playlist_items_order);
        View swap = a.findViewById(R.id.playlist_items_swap);

        assertEquals("Title", order.getText().toString());
        // Sorted by title, the top row is Alpha, so the bubble shows its initial.
        assertEquals("A", bubble(a));
        // Each press moves to the next sort key, Title to Artist to Modified and back to Title.
        // The key is stored at once.
        press(order);
        assertEquals("Artist", order.getText().toString());
        assertEquals("artist", preferences.getItemsSortBy());
        press(order);
        assertEquals("Modified", order.getText().toString());
        assertEquals("2017", bubble(a));
        press(swap);
        assertFalse(preferences.getItemsSortAsc());
        // The swap flips only the direction, so the key stays Modified, Alpha comes first and the
        // top year changes.
        assertEquals("Alpha", titles(Fragment_Home_Songs.mItemsAdapter.getMusics()).get(0));
        assertEquals("2023", bubble(a));

        // Opening the list again keeps the choice, and the order button goes on from it
        a.onBackPressed();
        Start.settle(1000);
        open(a, 0);
        order = (Button) a.findViewById(R.id.playlist_items_order);
        // The reopened screen reads the stored key and direction. The button then cycles on from
        // Modified to Title.
        assertEquals("Modified", order.getText().toString());
        assertEquals("date_modified", preferences.getItemsSortBy());
        assertFalse(preferences.getItemsSortAsc());
        press(order);
        assertEquals("Title", order.getText().toString());
    }

    @Test
    public void sortComparatorOrdersEachKeyBothWays() throws Exception {
        File folder = tmp.newFolder();
        // Each key gives its own order: titles x < y < z, artists y < x < z, dates x < z < y
        Songs.wav(folder, "x.wav", 31, "alpha", "Bob", "A", "Pop").setLastModified(1000000000000L);
        Songs.wav(folder, "y.wav", 32, "Bravo", "amy", "A", "Pop").setLastModified(3000000000000L);
        Songs.wav(folder, "z.wav", 33, "charlie", "cid", "A", "Pop").setLastModified(2000000000000L);
        Application_Main a = Start.launch(folder).get();
        open(a, 0);
        View order = a.findViewById(R.id.playlist_items_order);
        View swap = a.findViewById(R.id.playlist_items_swap);

        // The scan sorts by title, ascending
        assertEquals(Arrays.asList("alpha", "Bravo", "charlie"), titles(Fragment_Home_Songs.mItemsAdapter.getMusics()));
        press(swap);
        assertEquals(Arrays.asList("charlie", "Bravo", "alpha"), titles(Fragment_Home_Songs.mItemsAdapter.getMusics()));
        press(order);
        // The direction stays descending when the key changes. Artists descending are cid, Bob,
        // amy, which gives charlie, alpha, Bravo.
        assertEquals(Arrays.asList("charlie", "alpha", "Bravo"), titles(Fragment_Home_Songs.mItemsAdapter.getMusics()));
        press(swap);
        assertEquals(Arrays.asList("Bravo", "alpha", "charlie"), titles(Fragment_Home_Songs.mItemsAdapter.getMusics()));
        press(order);
        // Modified ascending follows the three setLastModified times: x, then z, then y, which
        // gives alpha, charlie, Bravo.
        assertEquals(Arrays.asList("alpha", "charlie", "Bravo"), titles(Fragment_Home_Songs.mItemsAdapter.getMusics()));
        press(swap);
        assertEquals(Arrays.asList("Bravo", "charlie", "alpha"), titles(Fragment_Home_Songs.mItemsAdapter.getMusics()));
        assertEquals(Arrays.asList("Bravo", "charlie", "alpha"), shown(a));

        // The next scan sorts by the kept choice
        a = Start.launch(folder).get();
        open(a, 0);
        assertEquals(Arrays.asList("Bravo", "charlie", "alpha"), shown(a));
    }

    @Test
    public void reopenedAllSongsShowsTheKeptOrder() throws Exception {
        File folder = tmp.newFolder();
        Songs.wav(folder, "x.wav", 31, "alpha", "Bob", "A", "Pop");
        Songs.wav(folder, "y.wav", 32, "Bravo", "amy", "A", "Pop");
        Application_Main a = Start.launch(folder).get();
        open(a, 0);
        // The swap turns the title order to descending, so Bravo comes before alpha. Going back
        // and reopening must keep that order.
        press(a.findViewById(R.id.playlist_items_swap));
        assertEquals(Arrays.asList("Bravo", "alpha"), shown(a));

        a.onBackPressed();
        Start.settle(1000);
        open(a, 0);
        assertEquals(Arrays.asList("Bravo", "alpha"), shown(a));
    }

    @Test
    public void filterMatchesTitleArtistOrAlbumAndLeavesTheQueueWhole() throws Exception {
        Application_Main a = Start.launch(Songs.folder(tmp.newFolder())).get();
        ServiceMusic service = a.getServiceMusic();
        open(a, 0);

        // getFilter takes the query directly and applies it to the shown rows without the search
        // bar. Matching ignores case.
        Fragment_Home_Songs.mItemsAdapter.getFilter("ALP");
        assertEquals(Arrays.asList("Alpha"), shown(a));
        Fragment_Home_Songs.mItemsAdapter.getFilter("bOb");
        assertEquals(Arrays.asList("Charlie", "Delta"), shown(a));
        Fragment_Home_Songs.mItemsAdapter.getFilter("untag");
        assertEquals(Arrays.asList("Foxtrot"), shown(a));
        Fragment_Home_Songs.mItemsAdapter.getFilter("zz");
        // A query that matches nothing leaves the list empty rather than unchanged.
        assertEquals(0, shown(a).size());

        // A filtered list plays as its own playlist; filtering again leaves that queue alone
        Fragment_Home_Songs.mItemsAdapter.getFilter("ann");
        // Tapping a song in a filtered list queues only the three matching rows and starts Bravo.
        row(a, R.id.list_songs, R.id.title, "Bravo").performClick();
        Start.settle(1000);
        Fragment_Home_Songs.mItemsAdapter.getFilter("");
        assertEquals(6, shown(a).size());
        // Clearing the filter brings back all six rows, but the queue keeps the three filtered
        // songs.
        assertEquals(Arrays.asList("Alpha", "Bravo", "Echo"), titles(service.playlistPlayed.getPlaylist()));
        assertEquals("Bravo", service.musicPlayed.getMusic(a).getTitle());

        // The current playlist screen (drawer row 1) filters its rows, not the queue
        ((RecyclerView) a.findViewById(R.id.drawerList)).getChildAt(1).performClick();
        Start.settle(1000);
        assertEquals(20, Application_Main.fragmentID);
        a.findViewById(R.id.toolbar_search).performClick();
        Start.settle(500);
        search(a, "echo");
        assertEquals(1, list(a, R.id.playlist_items).getChildCount());
        assertEquals(Arrays.asList("Alpha", "Bravo", "Echo"), titles(service.playlistPlayed.getPlaylist()));
        row(a, R.id.playlist_items, R.id.items_title, "Echo").performClick();
        Start.settle(1000);
        assertEquals("Echo", service.musicPlayed.getMusic(a).getTitle());
        // Echo is the only row left after the filter, yet its queue position is 2, its place in
        // the whole queue, not in the filtered rows.
        assertEquals(2, service.musicPlayed.getPosition());
        a.onBackPressed();
        Start.settle(1000);
        // Back clears this screen's filter and shows all three queued songs again. The queue
        // itself is never changed by the filtering.
        assertEquals(3, list(a, R.id.playlist_items).getChildCount());
        assertEquals(Arrays.asList("Alpha", "Bravo", "Echo"), titles(service.playlistPlayed.getPlaylist()));
    }

    @Test
    public void savedPlaylistIsShownReadBackAtTheScanAndDeletedFromItsCard() throws Exception {
        File folder = Songs.folder(tmp.newFolder());
        // The title holds characters that XML must escape, and the saved playlist is an .xml file.
        // The round trip below checks that they come back unchanged.
        Songs.wav(folder, "rock.wav", 40, "Rock & <Roll>", "Dee", "Live", "Rock");
        Application_Main a = Start.launch(folder).get();
        ServiceMusic service = a.getServiceMusic();
        List<Music> all = service.getCategory(a, 0).getPlaylists().get(0).getPlaylistMusics();
        // Foxtrot, Alpha, Rock & <Roll>
        List<Music> songs = Arrays.asList(all.get(5), all.get(0), all.get(6));

        // Saving writes "<name>.xml" into the app's files directory. The saved-playlists category
        // (5) then shows it as a card.
        Playlists.save(a, "Road trip", 0, service, songs);
        assertTrue(new File(a.getFilesDir(), "Road trip.xml").exists());
        open(a, 5);
        assertEquals("Road trip", ((TextView) list(a, R.id.list_cards).getChildAt(0).findViewById(R.id.title)).getText().toString());

        // The next start's scan reads it back whole
        a = Start.launch(folder).get();
        service = a.getServiceMusic();
        Playlist loaded = service.getCategory(a, 5).getPlaylists().get(0);
        assertEquals("Road trip", loaded.getPlaylistName());
        // The playlist's ID is 60 plus the index given to load. The scan reads this file as index
        // 0, so 60, and load with index 3 gives 63.
        assertEquals(60, loaded.getPlaylistID());
        assertEquals(3, loaded.getPlaylistSize());
        // The total duration is the sum of the three songs' durations: Foxtrot 36 s, Alpha 31 s
        // and Rock 40 s.
        assertEquals(songs.get(0).getDuration() + songs.get(1).getDuration() + songs.get(2).getDuration(), loaded.getPlaylistDuration());
        for (int i = 0; i < 3; i++) {
            Music expected = songs.get(i), music = loaded.getPlaylistMusics().get(i);
            // Every field of each song must be read back equal, and in the saved order.
            assertEquals(Arrays.asList(expected.getID(), expected.getCover(), expected.getDuration(), expected.getDate()),
                    Arrays.asList(music.getID(), music.getCover(), music.getDuration(), music.getDate()));
            assertEquals(Arrays.asList(expected.getFile(), expected.getTitle(), expected.getArtist(), expected.getAlbum()),
                    Arrays.asList(music.getFile(), music.getTitle(), music.getArtist(), music.getAlbum()));
        }
        assertEquals(63, Playlists.load(a, "Road trip.xml", 3).getPlaylistID());
        // A missing file yields null instead of an exception.
        assertNull(Playlists.load(a, "Gone.xml", 0));
        // One saved from an empty list holds no songs: no playlist is read from it
        Playlists.save(a, "Empty", 1, service, new ArrayList<Music>());
        assertNull(Playlists.load(a, "Empty.xml", 1));

        open(a, 5);
        // Saved playlist cards offer a fourth item, Delete, which album cards lack.
        assertEquals(Arrays.asList("Open", "Play", "Add to current playlist", "Delete"), menu(a, "Road trip", "Delete"));
        // Deleting removes the file, the card and the category's playlist, so nothing of it is
        // left.
        assertFalse(new File(a.getFilesDir(), "Road trip.xml").exists());
        assertEquals(0, list(a, R.id.list_cards).getChildCount());
        assertEquals(0, service.getCategory(a, 5).getPlaylists().size());
    }
}
