/*
 * Robolectric tests of the current-playlist screen over the generated six-song folder, Alpha to
 * Foxtrot, lasting 31 to 36 s. openQueue starts playback with home's fab and opens the queue from
 * drawer row 1. The tests then change the queue through real touch gestures, row clicks and direct
 * calls to the adapter's onItemMove and onItemDismiss. After each change they check that the
 * service's index still points at the playing song and that only that song's row shows the playing
 * icon. Gesture, search and title helpers are shared with PlayerTest and BrowseTest.
 */
package pm.minima.android;

import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

import pm.minima.android.adapters.AdapterMusicMoveable;
import pm.minima.android.application.Application_Main;
import pm.minima.android.application.Fragment_Home_Carousel;
import pm.minima.android.application.Fragment_Player;
import pm.minima.android.application.Fragment_Playlist;
import pm.minima.android.application.ServiceMusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The current playlist screen (fragment 20, drawer row 1) run from the start, and the rule that the
 * playing song keeps its place in the queue across moves and removals.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class QueueTest {

    /**
     * A fresh directory per test holds the generated songs.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Filled by openQueue, which every test here calls first.
     */
    Application_Main activity;
    ServiceMusic service;

    /** Home's fab plays, then the drawer's row 1 opens the current playlist. */
    void openQueue() throws Exception {
        activity = Start.launch(Songs.folder(tmp.newFolder())).get();
        service = activity.getServiceMusic();
        PlayerTest.tap(Fragment_Home_Carousel.mFabView);
        activity.displayView(1);
        Start.settle(1000);
    }

    String playing() {
        return service.musicPlayed.getMusic(activity).getTitle();
    }

    View row(int position) {
        // findViewHolderForAdapterPosition only finds attached holders, so the row must be laid
        // out on screen.
        return Fragment_Playlist.mPlaylistItems.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A finger on the list: down on a row, then moves by steps, then up. */
    void gesture(int position, float dx, float dy, long hold) {
        RecyclerView list = Fragment_Playlist.mPlaylistItems;
        View row = row(position);
        // The finger starts at a quarter of the row's width and at its vertical centre; getY is
        // relative to the list, which receives the events.
        float x = row.getWidth() / 4f, y = row.getY() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // A hold of 0 makes a swipe; the 800 ms used for dragging is longer than the platform's
        // long-press timeout.
        Start.settle(hold);
        for (int i = 1; i <= 10; i++) {
            // Ten equal steps, 20 ms apart, reach the full offset (dx, dy) on the last move.
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
            Start.settle(20);
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        Start.settle(1000);
    }

    /** The playing song is where the service's index says, and only its row is marked. */
    void assertPlayingKept() {
        int position = service.musicPlayed.getPosition();
        assertEquals(playing(), service.playlistPlayed.getSong(position).getTitle());
        RecyclerView list = Fragment_Playlist.mPlaylistItems;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // For each attached row, the drag handle must show the playing icon if and only if the
            // row's title is the one playing.
            boolean marked = shadowOf(((ImageView) row.findViewById(R.id.items_drag)).getDrawable()).getCreatedFromResId() == R.drawable.ic_playing_white_24dp;
            assertEquals(playing().equals(((TextView) row.findViewById(R.id.items_title)).getText().toString()), marked);
        }
    }

    @Test
    public void currentPlaylistScreen() throws Exception {
        openQueue();
        assertEquals(20, Application_Main.fragmentID);
        assertEquals(activity.getString(R.string.menu_playlist), activity.getTitleView().getText().toString());
        assertEquals(service.playlistPlayed.getPlaylistName(), activity.getSubtitleView().getText().toString());
        // The folder has six songs.
        assertEquals("6 tracks", Fragment_Playlist.mPlaylistTotalItem.getText().toString());
        // 31 + 32 + 33 + 34 + 35 + 36 s
        assertEquals("3:21", Fragment_Playlist.mPlaylistDuration.getText().toString());

        // Tapping a row plays it
        int tapped = (service.musicPlayed.getPosition() + 2) % 6;
        row(tapped).performClick();
        Start.settle(1000);
        assertEquals(service.playlistPlayed.getSong(tapped).getTitle(), playing());
        assertPlayingKept();

        // Swiping away a row that is not playing
        int other = service.musicPlayed.getPosition() == 0 ? 1 : 0;
        String removed = service.playlistPlayed.getSong(other).getTitle();
        gesture(other, row(other).getWidth() * 0.9f, 0, 0);
        assertEquals(5, service.playlistPlayed.getPlaylist().size());
        assertNotEquals(removed, service.playlistPlayed.getSong(other).getTitle());
        assertEquals("5 tracks", Fragment_Playlist.mPlaylistTotalItem.getText().toString());
        // After a removal the subtitle shows the temporary playlist's name.
        assertEquals(activity.getString(R.string.playlist_temp), activity.getSubtitleView().getText().toString());
        assertPlayingKept();

        // Dragging the first row two rows down
        String first = service.playlistPlayed.getSong(0).getTitle();
        // A hold of 800 ms and then a drag of 2.5 row heights move the first row to index 2.
        gesture(0, 0, row(0).getHeight() * 2.5f, 800);
        assertEquals(first, service.playlistPlayed.getSong(2).getTitle());
        assertPlayingKept();
    }

    @Test
    public void playingSongKeptAcrossMovesAndRemovals() throws Exception {
        openQueue();
        AdapterMusicMoveable queue = Fragment_Playlist.mItemsAdapter;
        row(3).performClick();
        Start.settle(500);
        String song = playing();

        // Playing index trace from 3: 3→1 carries it to 1; 0→4 shifts it up to 0; 5→0 pushes it
        // down to 1; 4→5 leaves it at 1.
        int[][] moves = {{3, 1}, {0, 4}, {5, 0}, {4, 5}};
        int[] expected = {1, 0, 1, 1};
        for (int i = 0; i < moves.length; i++) {
            queue.onItemMove(moves[i][0], moves[i][1]);
            Start.settle(300);
            assertEquals(expected[i], service.musicPlayed.getPosition());
            assertPlayingKept();
        }

        // A row above the playing one, then one below
        queue.onItemDismiss(0);
        Start.settle(300);
        assertEquals(0, service.musicPlayed.getPosition());
        assertPlayingKept();
        queue.onItemDismiss(2);
        Start.settle(300);
        assertPlayingKept();

        // Next plays the song that follows it
        String following = service.playlistPlayed.getSong(1).getTitle();
        service.next(activity);
        Start.settle(1000);
        assertEquals(following, playing());

        // The last song is not removed
        while (service.playlistPlayed.getPlaylistSize() > 1) {
            queue.onItemDismiss(service.musicPlayed.getPosition() == 0 ? 1 : 0);
            Start.settle(300);
            assertPlayingKept();
        }
        // Dismissing the only row leaves that song in the playlist.
        queue.onItemDismiss(0);
        Start.settle(300);
        assertEquals(1, service.playlistPlayed.getPlaylistSize());
        assertEquals(1, service.playlistPlayed.getPlaylist().size());
        assertEquals(following, service.playlistPlayed.getSong(0).getTitle());
        assertNotEquals(song, following);
    }

    @Test
    public void swipeAndDragInAFilteredListActOnTheQueue() throws Exception {
        openQueue();
        row(3).performClick();
        Start.settle(1000);
        activity.findViewById(R.id.toolbar_search).performClick();
        Start.settle(500);
        // Rows are now positions in the filtered list: the third row shown is Echo, which is index
        // 4 in the queue, and the asserts check that the queue itself changed.
        BrowseTest.search(activity, "ann");

        // Echo, the third row shown, swiped away; then Bravo dragged onto Alpha's row
        gesture(2, row(2).getWidth() * 0.9f, 0, 0);
        assertEquals(Arrays.asList("Alpha", "Bravo", "Charlie", "Delta", "Foxtrot"), BrowseTest.titles(service.playlistPlayed.getPlaylist()));
        assertEquals("5 tracks", Fragment_Playlist.mPlaylistTotalItem.getText().toString());
        // 3:21 less Echo's 35 s
        assertEquals("2:46", Fragment_Playlist.mPlaylistDuration.getText().toString());
        Fragment_Playlist.mItemsAdapter.onItemMove(1, 0);
        Start.settle(300);
        assertEquals(Arrays.asList("Bravo", "Alpha", "Charlie", "Delta", "Foxtrot"), BrowseTest.titles(service.playlistPlayed.getPlaylist()));
        assertEquals("Bravo", ((TextView) row(0).findViewById(R.id.items_title)).getText().toString());

        // Delta, clicked at row 3 before the search, stays at index 3, because Echo was below it
        // and the swap only touched indices 0 and 1.
        activity.onBackPressed();
        Start.settle(1000);
        assertEquals(3, service.musicPlayed.getPosition());
        assertPlayingKept();
    }

    @Test
    public void removingThePlayingSongPlaysTheFollowingOneNext() throws Exception {
        openQueue();
        // Swiped away while playing: Charlie, then the first song
        row(2).performClick();
        Start.settle(1000);
        gesture(2, row(2).getWidth() * 0.9f, 0, 0);
        // With Charlie gone, next plays Delta, the song that followed it; then Alpha is played and
        // removed at the top, and next gives Bravo.
        service.next(activity);
        Start.settle(1000);
        assertEquals("Delta", playing());
        row(0).performClick();
        Start.settle(1000);
        gesture(0, row(0).getWidth() * 0.9f, 0, 0);
        service.next(activity);
        Start.settle(1000);
        assertEquals("Bravo", playing());

        // Removed with the player's menu, then played to its end
        PlayerTest.tap(Fragment_Playlist.mCoverHoverView);
        Start.settle(1000);
        // The menu removes Bravo, leaving Delta, Echo and Foxtrot; seeking to half a second before
        // the end lets Bravo finish into Delta.
        PlayerTest.menu(1);
        activity.seekTo((int) service.musicPlayed.getMusic(activity).getDuration() * 1000 - 500);
        Start.settle(1500);
        assertEquals("Delta", playing());
        // Removed as the first song, previous plays the new first song
        PlayerTest.menu(1);
        service.previous(activity);
        Start.settle(1000);
        assertEquals("Echo", playing());
    }
}
