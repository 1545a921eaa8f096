/*
 * Robolectric tests of starting and changing playback from the lists: a tap on a song's row, the
 * fab's press and long press, the song's long-press bottom menu and its details window, and how
 * the queue grows. Songs are reached through the helpers in BrowseTest (open, row, menu, press,
 * touch, shown, titles) and through songMenu below. Each test checks the ServiceMusic's
 * musicPlayed and playlistPlayed and the static Application_Main.fragmentID and
 * PlayPauseButton.mPlayed, after letting Start.settle run the app's pending work. Timed steps are
 * given in milliseconds and set against the song lengths.
 */
package pm.minima.android;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import pm.minima.android.application.Application_Main;
import pm.minima.android.application.ServiceMusic;
import pm.minima.android.views.PlayPauseButton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static pm.minima.android.BrowseTest.menu;
import static pm.minima.android.BrowseTest.open;
import static pm.minima.android.BrowseTest.press;
import static pm.minima.android.BrowseTest.row;
import static pm.minima.android.BrowseTest.shown;
import static pm.minima.android.BrowseTest.titles;
import static pm.minima.android.BrowseTest.touch;

/**
 * Playing from the lists: a tap on a row, the fab, the song's long-press menu and its details.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PlayTest {

    /**
     * Each test creates its folder with tmp.newFolder(), which picks a fresh name, and JUnit
     * deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The view must be a TextView, or the cast throws ClassCastException.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Long-presses a song's row and taps an item of its bottom menu; returns the menu's titles. */
    private static List<String> songMenu(Application_Main a, String song, String item) {
        // The dialog's title must be the song's title, so a menu opened for the wrong row fails
        // here.
        row(a, R.id.list_songs, R.id.title, song).performLongClick();
        Start.idle();
        // The latest dialog is the bottom menu the long click has just opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(song, text(dialog.getWindow().getDecorView(), R.id.bottom_dialog_title));
        ViewGroup items = (ViewGroup) dialog.findViewById(R.id.bottom_dialog_items);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getChildCount(); i++) {
            titles.add(text(items.getChildAt(i), R.id.bottom_dialog_item_title));
        }
        // item must be one of the menu's titles: otherwise indexOf gives -1, getChildAt returns
        // null and the click throws NullPointerException. The titles are returned in menu order so
        // the caller can check the menu itself.
        items.getChildAt(titles.indexOf(item)).performClick();
        Start.settle(500);
        return titles;
    }

    @Test
    public void tapOnARowPlaysItAndTheNextFollowsAtItsEnd() throws Exception {
        Application_Main a = Start.launch(Songs.folder(tmp.newFolder())).get();
        ServiceMusic service = a.getServiceMusic();
        // Category 0 is the songs list.
        open(a, 0);

        // The tap plays Charlie, makes the shown list the played playlist, and shows the beat mark
        // on Charlie's row.
        row(a, R.id.list_songs, R.id.title, "Charlie").performClick();
        Start.settle(1000);
        assertTrue(service.isPlaying());
        assertEquals("Charlie", service.musicPlayed.getMusic(a).getTitle());
        assertEquals(shown(a), titles(service.playlistPlayed.getPlaylist()));
        assertEquals(View.VISIBLE, row(a, R.id.list_songs, R.id.title, "Charlie").findViewById(R.id.beat).getVisibility());

        // Back on home (ID 10), the subtitle and the recents title both show the playing song.
        a.onBackPressed();
        Start.settle(1000);
        assertEquals(10, Application_Main.fragmentID);
        assertEquals("Charlie", a.getSubtitleView().getText().toString());
        assertTrue(text(a.getWindow().getDecorView(), R.id.recents_title).startsWith("Charlie"));

        // Charlie lasts 33 s
        Start.settle(34000);
        // At 34 s, 1 s past Charlie's end, playback has gone on to the next song in the list,
        // Delta, and home shows Delta in both places.
        assertTrue(service.isPlaying());
        assertEquals("Delta", service.musicPlayed.getMusic(a).getTitle());
        assertEquals("Delta", a.getSubtitleView().getText().toString());
        assertTrue(text(a.getWindow().getDecorView(), R.id.recents_title).startsWith("Delta"));
    }

    @Test
    public void fabPressTogglesPlayAndPauseAndALongPressSkips() throws Exception {
        Application_Main a = Start.launch(Songs.folder(tmp.newFolder())).get();
        ServiceMusic service = a.getServiceMusic();

        // On home a press on the fab starts playback, and mPlayed follows the state.
        press(a.findViewById(R.id.fab));
        assertTrue(service.isPlaying());
        assertTrue(PlayPauseButton.mPlayed);

        open(a, 1);
        // On the albums screen the same fab press pauses.
        press(a.findViewById(R.id.fab));
        assertFalse(service.isPlaying());
        assertFalse(PlayPauseButton.mPlayed);

        // A tap on First's cover opens its songs screen (ID 12) without playing.
        row(a, R.id.list_cards, R.id.title, "First").findViewById(R.id.cover).performClick();
        Start.settle(1000);
        assertEquals(12, Application_Main.fragmentID);
        int position = service.musicPlayed.getPosition();
        View fab = a.findViewById(R.id.fab);
        touch(fab, MotionEvent.ACTION_DOWN, 1, 1);
        Start.settle(500);
        touch(fab, MotionEvent.ACTION_UP, 1, 1);
        Start.settle(500);
        assertTrue(service.isPlaying());
        // The long press skips to the next song and plays; the modulo wraps the last of the six
        // songs, for example 5 → (5 + 1) % 6 = 0.
        assertEquals((position + 1) % 6, service.musicPlayed.getPosition());
        assertTrue(PlayPauseButton.mPlayed);
    }

    @Test
    public void longPressMenuPutsTheSongNextOrAtTheEnd() throws Exception {
        Application_Main a = Start.launch(Songs.folder(tmp.newFolder())).get();
        ServiceMusic service = a.getServiceMusic();
        // The position is read before the queue changes, so position + 1 is where Play next
        // inserts.
        int position = service.musicPlayed.getPosition();
        // The album of single songs, here only Foxtrot
        open(a, 1);
        menu(a, "Others", "Open");
        assertEquals(Arrays.asList("Foxtrot"), shown(a));

        // Play next puts Foxtrot right after the playing song, growing the queue from 6 to 7.
        assertEquals(Arrays.asList("Play next", "Add to the end", "Details"), songMenu(a, "Foxtrot", "Play next"));
        assertEquals(7, service.playlistPlayed.getPlaylistSize());
        assertEquals("Foxtrot", service.playlistPlayed.getSong(position + 1).getTitle());

        // Add to the end appends Foxtrot at index 7, and both sizes agree at 8.
        songMenu(a, "Foxtrot", "Add to the end");
        assertEquals(8, service.playlistPlayed.getPlaylist().size());
        assertEquals(8, service.playlistPlayed.getPlaylistSize());
        assertEquals("Foxtrot", service.playlistPlayed.getSong(7).getTitle());
    }

    @Test
    public void detailsWindowShowsTheSongAndItsFile() throws Exception {
        // The folder is kept so the date can be read from the file itself.
        File folder = Songs.folder(tmp.newFolder());
        Application_Main a = Start.launch(folder).get();
        open(a, 0);

        songMenu(a, "Bravo", "Details");
        View window = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        Calendar date = Calendar.getInstance();
        // Calendar.MONTH counts from 0, hence the +1: January is written as 1.
        date.setTimeInMillis(new File(folder, "two.wav").lastModified());
        // The expected lines follow the window's fields in order; Bravo's 32 s shows as "0:32",
        // and a song without a year shows "Unknown".
        assertEquals(Arrays.asList("two.wav", "Title : Bravo", "Artist : Ann", "Album : First", "Genre : Rock",
                "Year : Unknown", "Duration : 0:32", "Bitrate : 64 Kbps", "WAV", "250KB",
                "Modified : " + date.get(Calendar.DATE) + "/" + (date.get(Calendar.MONTH) + 1) + "/" + date.get(Calendar.YEAR)),
                Arrays.asList(text(window, R.id.details_name), text(window, R.id.details_title), text(window, R.id.details_artist),
                        text(window, R.id.details_album), text(window, R.id.details_genre), text(window, R.id.details_year),
                        text(window, R.id.details_duration), text(window, R.id.details_bitrate), text(window, R.id.details_format),
                        text(window, R.id.details_size), text(window, R.id.details_date)));
        // Both the blurred and the plain cover get a drawable.
        assertNotNull(((ImageView) window.findViewById(R.id.details_cover_blur)).getDrawable());
        assertNotNull(((ImageView) window.findViewById(R.id.details_cover)).getDrawable());
    }

    @Test
    public void queueGrowsAtThePlayingSongOrItsEndAndTheListsStayAsScanned() throws Exception {
        Application_Main a = Start.launch(Songs.folder(tmp.newFolder())).get();
        ServiceMusic service = a.getServiceMusic();
        open(a, 0);

        // Play next while the last song plays: it comes after it, then Add to the end goes behind
        row(a, R.id.list_songs, R.id.title, "Foxtrot").performClick();
        Start.settle(1000);
        songMenu(a, "Alpha", "Play next");
        songMenu(a, "Bravo", "Add to the end");
        assertEquals(Arrays.asList("Alpha", "Bravo", "Charlie", "Delta", "Echo", "Foxtrot", "Alpha", "Bravo"),
                titles(service.playlistPlayed.getPlaylist()));
        // After 37 s, past Foxtrot's 36 s, playback goes to index 6, the inserted Alpha, rather
        // than wrapping to index 0.
        Start.settle(37000);
        assertEquals("Alpha", service.musicPlayed.getMusic(a).getTitle());
        assertEquals(6, service.musicPlayed.getPosition());

        // The songs lists are not the queue
        a.onBackPressed();
        Start.settle(1000);
        open(a, 0);
        // The songs list still shows the 6 scanned songs: 201 s in all, shown as 3:21.
        assertEquals(6, shown(a).size());
        assertEquals("6 tracks (3:21)", text(a.getWindow().getDecorView(), R.id.playlist_details));

        // Nor are the albums, and an album that plays can be added to itself
        a.onBackPressed();
        Start.settle(1000);
        open(a, 1);
        menu(a, "First", "Play");
        menu(a, "Second", "Add to current playlist");
        // The first album still has its 3 songs after Second is added to the queue.
        assertEquals(3, service.getCategory(a, 1).getPlaylists().get(0).getPlaylistMusics().size());
        // Adding the playing album First again appends its songs once more: 3 of First, 2 of
        // Second and 3 of First give 8.
        menu(a, "First", "Add to current playlist");
        assertEquals(Arrays.asList("Echo", "Alpha", "Bravo", "Delta", "Charlie", "Echo", "Alpha", "Bravo"),
                titles(service.playlistPlayed.getPlaylist()));
    }
}
