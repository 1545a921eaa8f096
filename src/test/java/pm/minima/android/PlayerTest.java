/*
 * Robolectric tests that start the app over a temporary folder of generated WAV songs, drive the
 * player screen with taps, drags and clicks, and then check the music service and the fragments'
 * static views. Each test calls launch first, which fills the shared activity and service fields
 * that the helpers read. The helpers touch, tap and tapAt build raw gestures, and animated runs
 * view fades with the choreographer briefly unpaused. Screens are identified by
 * Application_Main.fragmentID: the tests expect 15 for the player, 10 for home and 20 for the
 * current playlist, and 12 after leaving a player that was opened from the songs list. Progress
 * checks read the ProgressView's private mProgress and mMax fields by reflection.
 */
package pm.minima.android;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import pm.minima.android.application.Application_Main;
import pm.minima.android.application.Fragment_Home_Songs;
import pm.minima.android.application.Fragment_Player;
import pm.minima.android.application.Fragment_Playlist;
import pm.minima.android.application.Preferences;
import pm.minima.android.application.ServiceMusic;
import pm.minima.android.manager.Music;
import pm.minima.android.navigation.NavigationDrawerAdapter;
import pm.minima.android.stubs.MediaStoreStub;
import pm.minima.android.views.ProgressView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The player screen (fragment 15) run from the start: open and close, next/previous, seek, loop
 * modes, live progress, theme, menu, and the button to the current playlist.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PlayerTest {

    /**
     * Each test gets a fresh directory for its generated songs and, in themeFollowsTheCover, for
     * the red cover image.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set by launch, so playing, endSong and assertShows only work after a launch.
     */
    Application_Main activity;
    ServiceMusic service;

    void launch(File folder) {
        // Starts the app as the launcher would, with a plain ACTION_MAIN intent.
        launch(folder, new Intent(Intent.ACTION_MAIN));
    }

    void launch(File folder, Intent intent) {
        // Start-up runs with the choreographer free so that its first layout and frames are not
        // held back.
        ShadowChoreographer.setPaused(false);
        activity = Start.launch(folder, intent).get();
        // The service is fetched once; tests then query it directly for the playing state, the
        // current index and the playlist.
        service = activity.getServiceMusic();
        // The cover's rotation is seen with animators on, and with frames only as fake time
        // passes (settle): Robolectric's running choreographer would turn it until the song ends
        ValueAnimator.setDurationScale(1f);
        ShadowChoreographer.setPaused(true);
    }

    static void touch(View view, int action, float x, float y) {
        // Down time and event time are both now and meta state is 0; callers send DOWN and UP as
        // separate events, so MOVE events sent between them form a drag.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    static void tap(View view) {
        // The point (1, 1) is just inside the view's top-left corner, in the view's own
        // coordinates; the event goes straight to the view, with no hit test in the window.
        touch(view, MotionEvent.ACTION_DOWN, 1, 1);
        touch(view, MotionEvent.ACTION_UP, 1, 1);
    }

    /** View animations (the fades that close the player or open the playlist) need the choreographer running. */
    static void animated(Runnable action) {
        ShadowChoreographer.setPaused(false);
        action.run();
        // One second of fake time lets the fades finish before the choreographer is paused again,
        // so the callers' asserts see the screen after the transition.
        Start.settle(1000);
        ShadowChoreographer.setPaused(true);
    }

    String playing() {
        // The title comes from the song at the service's current index, so it can be compared with
        // the toolbar, playlist rows and earlier titles.
        return service.musicPlayed.getMusic(activity).getTitle();
    }

    /** Home's card 0 (all songs), then the cover of the songs list. */
    void openPlayerFromSongs() {
        ((ViewPager) activity.findViewById(R.id.pager)).getChildAt(0).performClick();
        Start.settle(1000);
        // Tapping the songs list's cover starts playback and opens the player; openAndClose checks
        // this with fragment 15 and isPlaying.
        tap(Fragment_Home_Songs.mCoverView);
        Start.settle(1000);
    }

    @Test
    public void openAndClose() throws Exception {
        launch(Songs.folder(tmp.newFolder()));
        openPlayerFromSongs();
        assertEquals(15, Application_Main.fragmentID);
        assertTrue(service.isPlaying());
        assertEquals(playing(), activity.getTitleView().getText().toString());
        // The rotation is sampled and half a second of fake time passes; a larger angle shows the
        // cover's animator advances while music plays.
        float angle = Fragment_Player.mCoverView.getRotation();
        Start.settle(500);
        assertTrue("turns while playing", Fragment_Player.mCoverView.getRotation() > angle);

        // The fab gets raw down and up events, and here they pause playback; the unchanged angle
        // after 500 ms shows the rotation stops.
        touch(Fragment_Player.mFabView, MotionEvent.ACTION_DOWN, 1, 1);
        touch(Fragment_Player.mFabView, MotionEvent.ACTION_UP, 1, 1);
        Start.settle(200);
        assertFalse(service.isPlaying());
        angle = Fragment_Player.mCoverView.getRotation();
        Start.settle(500);
        assertEquals("stops when paused", angle, Fragment_Player.mCoverView.getRotation(), 0);

        // Back from a player opened from the songs list returns to that list, fragment 12.
        animated(activity::onBackPressed);
        assertEquals(12, Application_Main.fragmentID);

        // From the recent strip's card 0 on home; the cover's ring closes it
        animated(activity::onBackPressed);
        ((RecyclerView) activity.findViewById(R.id.list_recents)).getChildAt(0).findViewById(R.id.cover).performClick();
        Start.settle(1000);
        assertEquals(15, Application_Main.fragmentID);
        // Tapping the ring over the cover closes a player opened from home back to home, fragment
        // 10.
        animated(() -> tap(Fragment_Player.mCoverHoverView));
        assertEquals(10, Application_Main.fragmentID);
        assertEquals("home has no search", View.INVISIBLE, activity.findViewById(R.id.toolbar_search).getVisibility());

        // From the current playlist's cover
        activity.displayView(1);
        Start.settle(1000);
        tap(Fragment_Playlist.mCoverHoverView);
        Start.settle(1000);
        assertEquals(15, Application_Main.fragmentID);
        animated(activity::onBackPressed);
        assertEquals(20, Application_Main.fragmentID);
    }

    @Test
    public void nextAndPrevious() throws Exception {
        launch(Songs.folder(tmp.newFolder()));
        // Charlie, not the random first song: next from the last song wraps, previous from the first stays
        ((ViewPager) activity.findViewById(R.id.pager)).getChildAt(0).performClick();
        Start.settle(1000);
        BrowseTest.row(activity, R.id.list_songs, R.id.title, "Charlie").performClick();
        Start.settle(1000);
        tap(Fragment_Home_Songs.mCoverView);
        Start.settle(1000);
        // The index and title are recorded so that next can be checked to move by exactly one and
        // previous to come back to this song.
        int first = service.musicPlayed.getPosition();
        String title = playing();

        Fragment_Player.pNext.performClick();
        Start.settle(1000);
        assertEquals(first + 1, service.musicPlayed.getPosition());
        assertEquals(service.playlistPlayed.getSong(first + 1).getTitle(), playing());
        assertEquals(playing(), activity.getTitleView().getText().toString());
        float angle = Fragment_Player.mCoverView.getRotation();
        Start.settle(500);
        assertTrue("turns again after next", Fragment_Player.mCoverView.getRotation() > angle);

        // Within 2.5 s: the previous song
        Fragment_Player.pPrevious.performClick();
        Start.settle(500);
        assertEquals(title, playing());

        // After 2.5 s: the same song again from its start
        Start.settle(2500);
        Fragment_Player.pPrevious.performClick();
        // Only 100 ms pass after the restart, so a position under one second proves the song
        // started again rather than continuing.
        Start.settle(100);
        assertEquals(title, playing());
        assertTrue(service.getCurrentPosition() < 1000);
    }

    @Test
    public void seek() throws Exception {
        File folder = tmp.newFolder();
        // A single 80-second song makes positions easy to read as fractions of the arc: 60 s is
        // three quarters and 30 s is three eighths.
        Songs.wav(folder, "long.wav", 80, "Long", "Ann", "First", "Rock");
        launch(folder);
        openPlayerFromSongs();
        ProgressView arc = Fragment_Player.mProgressView;
        // Both coordinates are given as fractions of the width, so the points assume a square arc
        // view.
        int w = arc.getWidth();

        // Dragged along the lower arc from its middle to three quarters of its width
        touch(arc, MotionEvent.ACTION_DOWN, w * 0.5f, w * 0.95f);
        touch(arc, MotionEvent.ACTION_MOVE, w * 0.75f, w * 0.9f);
        touch(arc, MotionEvent.ACTION_UP, w * 0.75f, w * 0.9f);
        Start.settle(100);
        // Three quarters of 80 s is 60 s, accepted within 1.5 s.
        assertEquals(60000, service.getCurrentPosition(), 1500);
        assertEquals(15, Application_Main.fragmentID);

        // Long clicks step 30 s: previous goes from 60 s to 30 s, and next goes back to 60 s.
        Fragment_Player.pPrevious.performLongClick();
        Start.settle(100);
        assertEquals(30000, service.getCurrentPosition(), 1500);
        Fragment_Player.pNext.performLongClick();
        Start.settle(100);
        assertEquals(60000, service.getCurrentPosition(), 1500);
        // Not past the end
        Fragment_Player.pNext.performLongClick();
        Start.settle(100);
        assertEquals(60000, service.getCurrentPosition(), 1500);

        // Touched on the screen at 40 degrees from the arc's bottom, near the cover: 19 % of the width
        double angle = Math.toRadians(40);
        // The point is 0.48 w from the centre: x = w(0.5 − 0.48·sin 40°) ≈ 0.19 w and y = w(0.5 +
        // 0.48·cos 40°) ≈ 0.87 w, and 15 s of the 80 is expected.
        tapAt(arc, w * (0.5f - 0.48f * (float) Math.sin(angle)), w * (0.5f + 0.48f * (float) Math.cos(angle)));
        Start.settle(300);
        assertEquals(15000, service.getCurrentPosition(), 1500);
        assertEquals(15, Application_Main.fragmentID);
        // The time label, the duration label and the arc must all follow the position set by the
        // tap.
        assertShows(Fragment_Player.mTimeView, Fragment_Player.mDurationView, arc);

        // The cover's centre, the arc's centre, closes the player
        animated(() -> tapAt(arc, w / 2f, w / 2f));
        assertEquals(12, Application_Main.fragmentID);
    }

    /** A tap at a point of a view, given to the window, which finds the view on top there. */
    void tapAt(View view, float x, float y) {
        int[] at = new int[2];
        // The view's offset in the window turns the view-relative point into decor-view
        // coordinates, so the window's hit test decides which view gets the tap, as it would for a
        // real finger.
        view.getLocationInWindow(at);
        touch(activity.getWindow().getDecorView(), MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y);
        touch(activity.getWindow().getDecorView(), MotionEvent.ACTION_UP, at[0] + x, at[1] + y);
    }

    @Test
    public void loopModes() throws Exception {
        launch(Songs.folder(tmp.newFolder()));
        openPlayerFromSongs();
        // Preferences read back the mode stored by the button; the clicks cycle through 2 (repeat
        // one), 0 (shuffle) and 1 (repeat all), each with its own icon.
        Preferences preferences = new Preferences(activity);
        ImageView loop = Fragment_Player.pLoop;
        int position = service.musicPlayed.getPosition();

        loop.performClick();
        assertEquals(2, preferences.getPlayerLoop());
        assertEquals(R.drawable.ic_repeat_one_white_24dp, shadowOf(loop.getDrawable()).getCreatedFromResId());
        // With repeat one, the end of the song keeps the same index and restarts near zero.
        endSong();
        assertEquals(position, service.musicPlayed.getPosition());
        assertTrue("the same song again", service.getCurrentPosition() < 2000);

        loop.performClick();
        assertEquals(0, preferences.getPlayerLoop());
        assertEquals(R.drawable.ic_shuffle_all_white_24dp, shadowOf(loop.getDrawable()).getCreatedFromResId());

        loop.performClick();
        assertEquals(1, preferences.getPlayerLoop());
        assertEquals(R.drawable.ic_repeat_all_white_24dp, shadowOf(loop.getDrawable()).getCreatedFromResId());
        endSong();
        // Repeat all moves on by one, wrapping over the folder's six songs: index 5 is followed by
        // 0.
        assertEquals((position + 1) % 6, service.musicPlayed.getPosition());
    }

    void endSong() {
        // The duration is in seconds, so a 31 s song is sought to 30 500 ms; the 1.5 s that follow
        // run past the end, so completion is handled.
        activity.seekTo((int) service.musicPlayed.getMusic(activity).getDuration() * 1000 - 500);
        Start.settle(1500);
    }

    @Test
    public void liveProgress() throws Exception {
        launch(Songs.folder(tmp.newFolder()));
        ((ViewPager) activity.findViewById(R.id.pager)).getChildAt(0).performClick();
        Start.settle(1000);
        // The songs screen's fab starts playback without opening the player; three seconds pass so
        // that the position exceeds the 2 s assertShows requires.
        touch(Fragment_Home_Songs.mFabView, MotionEvent.ACTION_DOWN, 1, 1);
        touch(Fragment_Home_Songs.mFabView, MotionEvent.ACTION_UP, 1, 1);
        Start.settle(3000);
        assertShows(Fragment_Home_Songs.mTimeView, Fragment_Home_Songs.mDurationView, Fragment_Home_Songs.mProgressView);

        tap(Fragment_Home_Songs.mCoverView);
        Start.settle(4000);
        assertShows(Fragment_Player.mTimeView, Fragment_Player.mDurationView, Fragment_Player.mProgressView);

        // The player's open button leads to the current playlist, whose labels and arc must show
        // the progress too.
        animated(() -> tap(Fragment_Player.pOpen));
        Start.settle(3000);
        assertShows(Fragment_Playlist.mTimeView, Fragment_Playlist.mDurationView, Fragment_Playlist.mProgressView);
    }

    /** After a tick of the service's timer the labels and the arc show the playing position. */
    void assertShows(TextView time, TextView duration, ProgressView arc) throws Exception {
        // Pausing freezes the position, so the labels and the arc are compared with a single
        // value; playback resumes at the end.
        service.pause();
        int position = service.getCurrentPosition();
        // Up to 20 rounds wait for the arc to reach the position in tenths of a second, for
        // example 3456 ms gives 34.
        for (int i = 0; i < 20 && field(arc, "mProgress") != position / 100; i++) {
            // A frame lets the timer's messages past the layout's sync barrier
            Thread.sleep(100);
            Start.settle(100);
        }
        // The duration is in seconds, while the arc's mMax counts tenths: a 31 s song gives 310.
        long seconds = service.musicPlayed.getMusic(activity).getDuration();
        // Over 2 s, so the comparison cannot pass on a player that never advanced.
        assertTrue(position > 2000);
        assertEquals(android.text.format.DateUtils.formatElapsedTime(position / 1000), time.getText().toString());
        assertEquals(android.text.format.DateUtils.formatElapsedTime(seconds), duration.getText().toString());
        assertEquals(position / 100, field(arc, "mProgress"));
        assertEquals(seconds * 10, field(arc, "mMax"));
        service.play(activity, false);
    }

    static int field(Object object, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so an inherited field would throw
        // NoSuchFieldException.
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.getInt(object);
    }

    /** The media database with a red cover for album 2. */
    public static class RedArt extends MediaStoreStub {
        /**
         * Static because setupContentProvider is given only the class and creates the instance
         * itself; the test sets the file before registering.
         */
        static File art;

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Only requests whose last path segment is "2" get the red PNG; every other request
            // falls back to the stub.
            if (uri.getLastPathSegment().equals("2")) {
                return ParcelFileDescriptor.open(art, ParcelFileDescriptor.MODE_READ_ONLY);
            }
            return super.openFile(uri, mode);
        }
    }

    @Test
    public void themeFollowsTheCover() throws Exception {
        File folder = tmp.newFolder();
        Songs.wav(folder, "a.wav", 31, "Grey", "Ann", "First", "Rock");
        Songs.wav(folder, "b.wav", 32, "Red", "Bob", "Second", "Jazz");
        RedArt.art = tmp.newFile("red.png");
        // A 64×64 solid PNG in the red the test uses serves as the cover; reddish accepts its
        // colour.
        Bitmap red = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        red.eraseColor(0xFFD02020);
        try (FileOutputStream out = new FileOutputStream(RedArt.art)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        launch(folder);
        // Registered after launch under the "media" authority, so later cover lookups go through
        // RedArt.
        Robolectric.setupContentProvider(RedArt.class, "media");
        openPlayerFromSongs();

        Object background = null;
        // Each of the two nexts changes the song, and the checks hold for whichever of Grey or Red
        // is playing.
        for (int i = 0; i < 2; i++) {
            Fragment_Player.pNext.performClick();
            Start.settle(1000);
            String title = playing();
            boolean isRed = title.equals("Red");
            assertEquals(title, activity.getTitleView().getText().toString());
            assertEquals(isRed ? "Bob" : "Ann", activity.getSubtitleView().getText().toString());
            assertEquals(isRed, reddish(activity.getThemeColorVibrant()));
            // The fab's tint must equal the vibrant theme colour taken from the cover.
            assertEquals(activity.getThemeColorVibrant(), Fragment_Player.mFabView.getBackgroundTintList().getDefaultColor());
            AnimationDrawable fade = (AnimationDrawable) ((ImageView) activity.findViewById(R.id.background)).getDrawable();
            // Each song change must put a new AnimationDrawable on the background rather than
            // reuse the previous one.
            assertNotSame(background, fade);
            background = fade;
            // The last frame is the image the fade ends on; its centre pixel shows whether the
            // background took the red cover.
            Bitmap last = ((BitmapDrawable) fade.getFrame(fade.getNumberOfFrames() - 1)).getBitmap();
            assertEquals(isRed, reddish(last.getPixel(last.getWidth() / 2, last.getHeight() / 2)));
        }
    }

    static boolean reddish(int color) {
        // 0xFFD02020 has red 208 and green 32, so it counts as reddish; a grey with equal channels
        // does not.
        return Color.red(color) > 2 * Color.green(color);
    }

    @Test
    public void playerMenu() throws Exception {
        File folder = tmp.newFolder();
        Songs.wav(folder, "a.wav", 31, "Alpha", "Ann", "First", "Rock");
        Songs.wav(folder, "b.wav", 32, "Bravo", "Bob", "Second", "Jazz");
        launch(folder);
        openPlayerFromSongs();
        String title = playing();

        // Row 0 of the bottom menu opens a details dialog whose title ends with the playing song's
        // title.
        menu(0);
        Dialog details = ShadowDialog.getLatestDialog();
        assertTrue(details.isShowing());
        assertTrue(((TextView) details.findViewById(R.id.details_title)).getText().toString().endsWith(title));
        details.dismiss();

        // Row 1 removes the playing song from the queue: of the two songs only the other one
        // stays, and the queue is renamed to the temporary playlist.
        menu(1);
        assertEquals(1, service.playlistPlayed.getPlaylistSize());
        assertEquals(1, service.playlistPlayed.getPlaylist().size());
        assertNotEquals(title, service.playlistPlayed.getSong(0).getTitle());
        assertEquals(activity.getString(R.string.playlist_temp), service.playlistPlayed.getPlaylistName());

        // Not the only song
        menu(1);
        assertEquals(1, service.playlistPlayed.getPlaylistSize());
        assertEquals(1, service.playlistPlayed.getPlaylist().size());
    }

    static void menu(int row) {
        // Opens the player's menu and clicks a row of the latest dialog; the click must also close
        // the dialog.
        Fragment_Player.pAdd.performClick();
        Start.idle();
        Dialog menu = ShadowDialog.getLatestDialog();
        ((LinearLayout) menu.findViewById(R.id.bottom_dialog_items)).getChildAt(row).performClick();
        Start.idle();
        assertFalse(menu.isShowing());
    }

    @Test
    public void openCurrentPlaylist() throws Exception {
        launch(Songs.folder(tmp.newFolder()));
        openPlayerFromSongs();
        animated(() -> tap(Fragment_Player.pOpen));
        assertEquals(20, Application_Main.fragmentID);
        assertEquals(activity.getString(R.string.menu_playlist), activity.getTitleView().getText().toString());
        assertEquals(service.playlistPlayed.getPlaylistName(), activity.getSubtitleView().getText().toString());
        // The drawer marks row 1, the current playlist, as selected.
        assertEquals(1, NavigationDrawerAdapter.selected_item);
    }

    @Test
    public void noPlaylistButtonForAFileFromAnotherApp() throws Exception {
        File folder = Songs.folder(tmp.newFolder());
        // A VIEW intent for one file opens the player directly, and the button to the playlist is
        // hidden.
        launch(folder, new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(folder, "two.wav"))));
        assertEquals(15, Application_Main.fragmentID);
        assertEquals(View.GONE, Fragment_Player.pOpen.getVisibility());
    }

    @Test
    public void unreadableSongsAreSkippedUntilNoneIsLeft() throws Exception {
        launch(Songs.folder(tmp.newFolder()));
        Preferences preferences = new Preferences(activity);
        // Repeat one: the third song's file can no longer be read, the fourth plays
        preferences.setPlayerLoop(2);
        // ShadowMediaPlayer throws this IOException when that file is set as a data source, so the
        // third song cannot be read.
        ShadowMediaPlayer.addException(DataSource.toDataSource(service.playlistPlayed.getSong(2).getFile()), new IOException("unreadable"));
        service.musicPlayed.setPosition(2);
        service.play(activity, true);
        Start.settle(500);
        // Even with repeat one, the failing song is not retried: playback moves on to index 3.
        assertEquals(3, service.musicPlayed.getPosition());
        assertTrue(service.isPlaying());

        // Repeat all, no file readable: playback ends
        preferences.setPlayerLoop(1);
        // Every song of the playlist is made to fail, so no index can be played.
        for (Music song : service.playlistPlayed.getPlaylist()) {
            ShadowMediaPlayer.addException(DataSource.toDataSource(song.getFile()), new IOException("unreadable"));
        }
        service.play(activity, true);
        Start.settle(500);
        assertFalse(service.isPlaying());
    }

    @Test
    public void serviceIndexRules() throws Exception {
        launch(Songs.folder(tmp.newFolder()));
        Preferences preferences = new Preferences(activity);
        // The last index of the six-song playlist, 5.
        int last = service.playlistPlayed.getPlaylist().size() - 1;

        // Repeat all: after the last song the first, before the first the first again
        service.musicPlayed.setPosition(last);
        service.next(activity);
        Start.settle(200);
        assertEquals(0, service.musicPlayed.getPosition());
        service.previous(activity);
        Start.settle(200);
        assertEquals(0, service.musicPlayed.getPosition());
        service.next(activity);
        Start.settle(200);
        assertEquals(1, service.musicPlayed.getPosition());

        // 2.5 s: before it the previous song, from it the same song from its start
        activity.seekTo(2300);
        Start.settle(100);
        service.previous(activity);
        Start.settle(200);
        assertEquals(0, service.musicPlayed.getPosition());
        service.next(activity);
        Start.settle(200);
        // 2600 ms is past the 2.5 s limit, so previous stays on index 1 and restarts it under 500
        // ms.
        activity.seekTo(2600);
        Start.settle(100);
        service.previous(activity);
        Start.settle(100);
        assertEquals(1, service.musicPlayed.getPosition());
        assertTrue(service.getCurrentPosition() < 500);

        // Repeat one: next starts the song again
        preferences.setPlayerLoop(2);
        activity.seekTo(10000);
        Start.settle(100);
        service.next(activity);
        Start.settle(100);
        assertEquals(1, service.musicPlayed.getPosition());
        assertTrue(service.getCurrentPosition() < 500);

        // Shuffle: any song of the playlist, each one in time
        preferences.setPlayerLoop(0);
        // 100 shuffled nexts over six songs should reach every index; an index never chosen fails
        // the test.
        boolean[] seen = new boolean[last + 1];
        for (int i = 0; i < 100; i++) {
            service.next(activity);
            seen[service.musicPlayed.getPosition()] = true;
        }
        Start.settle(200);
        assertEquals(service.playlistPlayed.getSong(service.musicPlayed.getPosition()).getTitle(), playing());
        for (boolean song : seen) {
            assertTrue(song);
        }
        // generateRandom must stay within [0, size) for sizes of one, twelve, thirteen, forty and
        // five hundred.
        for (int size : new int[]{1, 12, 13, 40, 500}) {
            for (int i = 0; i < 200; i++) {
                int index = service.generateRandom(size);
                assertTrue(index >= 0 && index < size);
            }
        }
    }
}


