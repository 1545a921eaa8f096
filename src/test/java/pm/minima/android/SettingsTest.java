/*
 * Drives the settings screen under Robolectric by launching the app on generated songs, opening
 * settings from the drawer and feeding synthetic touches to its views. Each test then checks what
 * the setting changed elsewhere: the toolbar subtitle and page visibility, the library the music
 * service holds, window flags, vibration, the notification, the media session's art and the stored
 * preferences. The tap, press and turn helpers all share the main looper: tap lets the animations
 * finish, while press and turn do not advance the fake time. Start.service and Start.controller
 * point at the latest launch. Relaunching inside a test replaces them, but the settings survive
 * because they are kept in shared preferences.
 */
package pm.minima.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowVibrator;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pm.minima.android.application.Application_Main;
import pm.minima.android.application.Fragment_Home_Carousel;
import pm.minima.android.application.ServiceMusic;
import pm.minima.android.application.Utils;
import pm.minima.android.manager.Music;
import pm.minima.android.manager.Playlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen (drawer row 4) run from the start: each section, each setting's effect on the
 * code that reads it, and the sleep timer. For the timer, ServiceMusic is instrumented so that its
 * stop thread reads the host's clock (System.currentTimeMillis becomes Robolectric's fake clock there):
 * the test lets the minutes pass in fake time, and the thread still checks every 15 s of real time.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsTest {

    /**
     * Gives each test an empty folder, so the songs written into it are the whole library the
     * media store stub serves.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application_Main launch() throws Exception {
        // Returns the activity of the standard six-song folder, after Start.launch has waited for
        // the first screen.
        return Start.launch(Songs.folder(tmp.newFolder())).get();
    }

    /** Opens the settings from the drawer's row 4. */
    private static void openSettings(Application_Main a) {
        ((RecyclerView) a.findViewById(R.id.drawerList)).getChildAt(4).performClick();
        // The 500 ms let the drawer close and the settings fragment come in before anything is
        // asserted.
        Start.settle(500);
    }

    /** A finger put down and lifted on the middle of the view, then the animations run. */
    private static void tap(View v) {
        // Uses the looper's uptime clock for the event times, so the events agree with the delayed
        // posts that the view schedules.
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Lifts the finger 50 ms after putting it down, well under the long-press delay, so the
        // view reads the pair as a click.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The 700 ms of fake time let a section's slide animation end before the next touch or
        // assertion.
        Start.settle(700);
    }

    /** A finger put down and lifted on the view, with no time let pass. */
    private static void press(View v) {
        // No time passes afterwards, so whatever transition this touch starts is still running
        // when the caller touches the next view.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** Drags the wheel's ticks to the left by the width that turns it by the given degrees. */
    private static void turn(View wheel, double degrees) {
        long t = SystemClock.uptimeMillis();
        float x = wheel.getWidth() / 2f, y = wheel.getHeight() / 2f;
        // Moves the finger degrees/60 of the wheel's width, to the left for positive degrees. For
        // example, 3.75° on a 600 px wheel is a 37.5 px drag, and negative degrees drag to the
        // right.
        float to = (float) (x - degrees / 60 * wheel.getWidth());
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, to, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, to, y, 0));
        // Only runs the posted work, so the fake clock does not move while the timer is being set.
        Start.idle();
    }

    private static String text(Application_Main a, int id) {
        // Throws ClassCastException if the id is not a TextView.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean checked(Application_Main a, int id) {
        return ((CompoundButton) a.findViewById(id)).isChecked();
    }

    private static Context app() {
        // Sends the broadcasts and reaches the system services and preferences through the
        // application context, which outlives each relaunched activity.
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void sectionsOpenWithTheirSubtitleAndBackClosesThemFirst() throws Exception {
        Application_Main a = launch();
        openSettings(a);
        // 50 is the fragment id of the settings screen, and the general section opens first.
        assertEquals(50, Application_Main.fragmentID);
        assertEquals("Settings", a.getTitleView().getText().toString());
        assertEquals("General", a.getSubtitleView().getText().toString());

        // A second section tapped while the first one slides in is left: the first opens alone
        press(a.findViewById(R.id.os_player));
        tap(a.findViewById(R.id.os_ui));
        assertEquals("Player", a.getSubtitleView().getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.view_player).getVisibility());
        assertNotEquals(View.VISIBLE, a.findViewById(R.id.view_ui).getVisibility());
        // One back press from a section returns to the general section.
        a.onBackPressed();
        Start.settle(700);

        // Each row pairs a section's button with its page, and the rows line up index by index
        // with subtitles.
        int[][] sections = {{R.id.os_player, R.id.view_player}, {R.id.os_ui, R.id.view_ui},
                {R.id.os_notification, R.id.view_notification}, {R.id.os_lockscreen, R.id.view_lockscreen}};
        String[] subtitles = {"Player", "Interface", "Notification", "Lock screen"};
        for (int i = 0; i < sections.length; i++) {
            tap(a.findViewById(sections[i][0]));
            assertEquals(subtitles[i], a.getSubtitleView().getText().toString());
            assertEquals(View.VISIBLE, a.findViewById(sections[i][1]).getVisibility());
            assertEquals(View.INVISIBLE, a.findViewById(R.id.view_general).getVisibility());
            // Rows 0 (player) and 2 (notification) are the only sections with a page below them:
            // the sleep timer and the notification colours.
            if (i == 0 || i == 2) {
                // The pages under player and notification, one back brings their section again
                tap(a.findViewById(i == 0 ? R.id.os_timer : R.id.os_custom_notification));
                assertEquals(i == 0 ? "Sleep timer" : "Notification colours", a.getSubtitleView().getText().toString());
                assertEquals(View.VISIBLE, a.findViewById(i == 0 ? R.id.view_timer : R.id.view_custom_notification).getVisibility());
                assertEquals(View.INVISIBLE, a.findViewById(sections[i][1]).getVisibility());
                a.onBackPressed();
                Start.settle(700);
                assertEquals(subtitles[i], a.getSubtitleView().getText().toString());
                assertEquals(View.VISIBLE, a.findViewById(sections[i][1]).getVisibility());
            }
            // Back from each section has to land on General again, with that section's page
            // hidden.
            a.onBackPressed();
            Start.settle(700);
            assertEquals(50, Application_Main.fragmentID);
            assertEquals("General", a.getSubtitleView().getText().toString());
            assertEquals(View.VISIBLE, a.findViewById(R.id.view_general).getVisibility());
            assertEquals(View.INVISIBLE, a.findViewById(sections[i][1]).getVisibility());
        }
        // Back from General leaves the settings. 10 is the same id the home screen has after
        // drawer row 0.
        a.onBackPressed();
        Start.settle(700);
        assertEquals(10, Application_Main.fragmentID);
    }

    @Test
    public void playerSettingsBoltHeadsetAndShortSongs() throws Exception {
        File folder = tmp.newFolder();
        // The 20 s song is shorter than the default 30 s minimum, so the first scan drops it.
        Songs.wav(folder, "short.wav", 20, "Short", "Ann", "First", "Rock");
        Songs.wav(folder, "middle.wav", 40, "Middle", "Bob", "Second", "Jazz");
        Songs.wav(folder, "long.wav", 50, "Long", "Ann", "First", "Rock");
        Application_Main a = Start.launch(folder).get();
        assertEquals("[Long, Middle]", allSongs());
        assertFalse(Start.service.get().isPlaying());

        openSettings(a);
        tap(a.findViewById(R.id.os_player));
        assertFalse(checked(a, R.id.switch_player_schumi));
        assertTrue(checked(a, R.id.switch_player_headset));
        assertEquals("30", text(a, R.id.picker_player_duration));
        // Turns auto-play on, which the relaunch below relies on, and turns the headset pause off.
        tap(a.findViewById(R.id.switch_player_schumi));
        tap(a.findViewById(R.id.switch_player_headset));
        // 30 s → 45 s: the library is scanned again and the 40 s song leaves every category
        tap(a.findViewById(R.id.picker_player_duration));
        assertEquals("45", text(a, R.id.picker_player_duration));
        assertEquals("[Long]", allSongs());
        // With Middle gone, every remaining song shares one artist, album and genre, so category 2
        // is down to a single playlist.
        assertEquals(1, Start.service.get().getCategory(app(), 2).getPlaylists().size());

        // Auto-play on the next launch; the unplugged headset no longer pauses
        a = Start.launch(folder).get();
        ServiceMusic service = Start.service.get();
        assertTrue(service.isPlaying());
        assertEquals("[Long]", allSongs());
        // ACTION_AUDIO_BECOMING_NOISY is the broadcast Android sends when headphones are
        // unplugged.
        app().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        Start.idle();
        assertTrue(service.isPlaying());

        openSettings(a);
        tap(a.findViewById(R.id.os_player));
        assertTrue(checked(a, R.id.switch_player_schumi));
        assertFalse(checked(a, R.id.switch_player_headset));
        assertEquals("45", text(a, R.id.picker_player_duration));
        // With the headset switch on again, the same broadcast now pauses the music.
        tap(a.findViewById(R.id.switch_player_headset));
        app().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        Start.idle();
        assertFalse(service.isPlaying());
    }

    @Test
    public void shortSongsPickerCyclesAndKeepsSongsOfAtLeastItsLength() throws Exception {
        File folder = tmp.newFolder();
        Songs.wav(folder, "a.wav", 15, "A", "Ann", "First", "Rock");
        Songs.wav(folder, "b.wav", 45, "B", "Ann", "First", "Rock");
        Songs.wav(folder, "c.wav", 60, "C", "Ann", "First", "Rock");
        Application_Main a = Start.launch(folder).get();
        openSettings(a);
        tap(a.findViewById(R.id.os_player));
        // Each tap steps the picker once from its default of 30 s, and after 03 min it wraps round
        // to 00 s.
        String[] shown = {"45 s", "01 min", "02 min", "03 min", "00 s", "15 s", "30 s"};
        // A song is kept when its length is at least the shown value. For example, at 45 s the 45
        // s song B stays, at 01 min only the 60 s song C stays, and at 15 s the 15 s song A stays.
        String[] kept = {"[B, C]", "[C]", "[]", "[]", "[A, B, C]", "[A, B, C]", "[B, C]"};
        for (int i = 0; i < shown.length; i++) {
            tap(a.findViewById(R.id.picker_player_duration));
            // The number and its unit are two views, joined here with a space.
            assertEquals(shown[i], text(a, R.id.picker_player_duration) + " " + text(a, R.id.picker_player_unite));
            assertEquals(kept[i], allSongs());
        }

        // Changed, then the settings left from the drawer before the scan that follows: it runs
        tap(a.findViewById(R.id.picker_player_duration));
        ((DrawerLayout) a.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        Start.settle(500);
        // From 45 s this press goes to 01 min. The label changes only after a short step, so the
        // loop polls it for at most 50 × 10 ms of fake time.
        press(a.findViewById(R.id.picker_player_duration));
        for (int i = 0; i < 50 && !text(a, R.id.picker_player_duration).equals("01"); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        ((RecyclerView) a.findViewById(R.id.drawerList)).getChildAt(0).performClick();
        // Runs the fragment swap at once, so the settings screen is gone before the pending scan
        // would finish.
        a.getSupportFragmentManager().executePendingTransactions();
        Start.settle(500);
        assertEquals(10, Application_Main.fragmentID);
        // [C] is the 60 s result, which shows the rescan still ran after the settings were left.
        assertEquals("[C]", allSongs());
    }

    /**
     * Flattens category 0's playlists into their titles. A song that sits in two playlists is
     * listed twice.
     */
    private static String allSongs() {
        List<String> titles = new ArrayList<>();
        for (Playlist playlist : Start.service.get().getCategory(app(), 0).getPlaylists()) {
            for (Music music : playlist.getPlaylistMusics()) {
                titles.add(music.getTitle());
            }
        }
        // Sorting removes any dependence on the order of playlists and songs, so expected strings
        // such as "[B, C]" can be written alphabetically.
        Collections.sort(titles);
        return titles.toString();
    }

    @Test
    public void interfaceVibrationScreenOnAndBlur() throws Exception {
        Application_Main a = launch();
        openSettings(a);
        // Clears what the shadow recorded, so only the vibrations of the next tap are counted.
        ShadowVibrator.reset();
        tap(a.findViewById(R.id.os_ui));
        // Opening the interface section vibrates for 5 ms while the vibration setting is on.
        assertEquals(5, vibrated());
        assertTrue(checked(a, R.id.switch_ui_vibration));
        tap(a.findViewById(R.id.switch_ui_vibration));
        a.onBackPressed();
        Start.settle(700);
        ShadowVibrator.reset();
        tap(a.findViewById(R.id.os_ui));
        assertEquals(0, vibrated());

        int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // The keep-screen-on flag starts cleared, and the switch below sets it on the window right
        // away.
        assertEquals(0, a.getWindow().getAttributes().flags & keepOn);
        tap(a.findViewById(R.id.switch_ui_screen_on));
        assertEquals(keepOn, a.getWindow().getAttributes().flags & keepOn);

        // The blur bar dragged to its end: 20 + 5, the background blurred again at once
        SeekBar bar = a.findViewById(R.id.blur_value);
        assertEquals(10, bar.getProgress());
        long t = SystemClock.uptimeMillis();
        // y = 10 px keeps the finger inside the bar's height, and ACTION_MOVE to the full width
        // pushes the progress to its maximum.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, bar.getWidth(), 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, bar.getWidth(), 10, 0));
        Start.idle();
        assertEquals("Blur intensity: 20", text(a, R.id.blur_text));
        assertTrue(background(a).sameAs(Utils.blur(a.getThemeThumbnail(), 25)));
        // The default button puts the progress back to 10 and redraws the background with radius
        // 15.
        tap(a.findViewById(R.id.blur_default));
        assertEquals(10, bar.getProgress());
        assertTrue(background(a).sameAs(Utils.blur(a.getThemeThumbnail(), 15)));

        // The next start reads what the screen stored
        a = launch();
        // The relaunch applies the stored settings: the screen stays on, and the home FAB tap does
        // not vibrate.
        assertEquals(keepOn, a.getWindow().getAttributes().flags & keepOn);
        ShadowVibrator.reset();
        tap(Fragment_Home_Carousel.mFabView);
        assertEquals(0, vibrated());
    }

    private static long vibrated() {
        // Returns the length of the last vibration the shadow saw. After ShadowVibrator.reset, 0
        // means there was no vibration.
        return shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
    }

    private static Bitmap background(Application_Main a) {
        // Assumes the background ImageView holds a BitmapDrawable; any other drawable throws
        // ClassCastException.
        return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.background)).getDrawable()).getBitmap();
    }

    @Test
    public void notificationSwitchesAndCustomLayout() throws Exception {
        Application_Main a = launch();
        ServiceMusic service = Start.service.get();
        // Starts playback first, because the notification is checked against a playing service.
        tap(Fragment_Home_Carousel.mFabView);
        assertTrue(service.isPlaying());
        openSettings(a);
        tap(a.findViewById(R.id.os_notification));
        // Toggles the expand, swipe and stop switches from their defaults.
        tap(a.findViewById(R.id.switch_notification_expand));
        tap(a.findViewById(R.id.switch_notification_swipe));
        tap(a.findViewById(R.id.switch_notification_stop));
        tap(a.findViewById(R.id.os_custom_notification));
        assertTrue(checked(a, R.id.switch_notification_colored));
        // The white colour choice stays disabled while coloured notifications are on, so coloured
        // is switched off before white is picked.
        assertFalse(a.findViewById(R.id.choose_notification_color_white).isEnabled());
        tap(a.findViewById(R.id.switch_notification_colored));
        tap(a.findViewById(R.id.choose_notification_color_white));

        // The app goes to the background: the service shows its notification
        Start.controller.pause().stop();
        Start.idle();
        Notification n = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(service.NOTIFICATION_ID);
        assertNotNull(n);
        // The layout matches the white choice, and the missing big view matches the expand switch
        // having been turned off.
        assertEquals(R.layout.notification_normal_light, n.contentView.getLayoutId());
        assertNull(n.bigContentView);
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // Swiped away: only marked, the app goes on
        n.deleteIntent.send();
        Start.idle();
        assertTrue(service.notificationSwiped);
        assertTrue(service.isPlaying());
        assertFalse(a.isFinishing());
    }

    @Test
    public void lockScreenArtAndBlur() throws Exception {
        Application_Main a = launch();
        ServiceMusic service = Start.service.get();
        openSettings(a);
        tap(a.findViewById(R.id.os_lockscreen));
        // The art switch starts on and the blur switch off.
        assertTrue(checked(a, R.id.switch_lockscreen_background));
        assertFalse(checked(a, R.id.switch_lockscreen_blur));
        tap(a.findViewById(R.id.switch_lockscreen_background));
        // With the background switch off, the session's metadata carries no album art.
        assertNull(art(service));
        tap(a.findViewById(R.id.switch_lockscreen_background));
        assertTrue(art(service).sameAs(a.getThemeArt()));
        tap(a.findViewById(R.id.switch_lockscreen_blur));
        // Turning blur on sets the art to the theme art blurred with radius 15.
        assertTrue(art(service).sameAs(Utils.blur(a.getThemeArt(), 15)));
    }

    /** The metadata the session was last given (the host's media session keeps none to read back). */
    private static Bitmap art(ServiceMusic service) throws Exception {
        // Reads MediaSessionCompat's private mImpl and its superclass's mMetadata, so renamed
        // support-library fields break this helper. It throws NullPointerException if no metadata
        // was ever set.
        Field impl = MediaSessionCompat.class.getDeclaredField("mImpl");
        impl.setAccessible(true);
        Object session = impl.get(service.mMediaSessionCompat);
        Field metadata = session.getClass().getSuperclass().getDeclaredField("mMetadata");
        metadata.setAccessible(true);
        return ((MediaMetadataCompat) metadata.get(session)).getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART);
    }

    @Test
    @Config(instrumentedPackages = "pm.minima.android.application.ServiceMusic")
    public void sleepTimerWheelStartPauseAndStop() throws Exception {
        Application_Main a = launch();
        ServiceMusic service = Start.service.get();
        tap(Fragment_Home_Carousel.mFabView);
        openSettings(a);
        tap(a.findViewById(R.id.os_player));
        tap(a.findViewById(R.id.os_timer));
        View wheel = a.findViewById(R.id.timer_value);
        View start = a.findViewById(R.id.timer_start);
        assertEquals("Timer off", text(a, R.id.timer_text));
        // Start stays disabled while the wheel reads zero.
        assertFalse(start.isEnabled());

        // 4 minutes a degree under 15°, snapped to tens; an hour every 15°
        turn(wheel, 3.75);
        assertEquals("Stop in 10 minutes", text(a, R.id.timer_text));
        assertTrue(start.isEnabled());
        // This test class is not instrumented, so started is real host time, the clock by which
        // the stop thread spaces its 15 s checks.
        long started = System.currentTimeMillis();
        // The start button toggles: running, then paused, then running again, as threadPause
        // shows.
        tap(start);
        assertFalse(service.threadPause);
        tap(start);
        assertTrue(service.threadPause);
        tap(start);
        assertFalse(service.threadPause);
        turn(wheel, 9);
        assertEquals("Stop in 50 minutes", text(a, R.id.timer_text));
        turn(wheel, 2.5);
        assertEquals("Stop in 1 hour", text(a, R.id.timer_text));
        turn(wheel, 17.5);
        assertEquals("Stop in 2 hours", text(a, R.id.timer_text));
        // The wheel stores its value in minutes, so 2 hours is saved as 120.
        assertEquals(120, prefs().getInt("settings_pl_stop_time", -1));
        // Back to zero: disabled, the running countdown paused
        turn(wheel, -60);
        assertEquals("Timer off", text(a, R.id.timer_text));
        assertFalse(start.isEnabled());
        assertEquals(0, prefs().getInt("settings_pl_stop_time", -1));

        // 11 minutes pass; the thread's next check (every 15 s from its start) finds the timer paused
        for (int i = 0; i < 660; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // Counts the 15 s checks since start and sleeps until one second after the next. For
        // example, if 7 s of real time have passed, checks is 1 and the test sleeps until started
        // + 16 s.
        long checks = (System.currentTimeMillis() - started) / 15000 + 1;
        Thread.sleep(Math.max(0, started + checks * 15000 + 1000 - System.currentTimeMillis()));
        // The music player is still there and the activity is still open, because the paused timer
        // stopped nothing.
        assertNotNull(service.MusicPlayer);
        assertFalse(a.isFinishing());

        // Started again: the check after finds the time up, the music stops and the app closes
        turn(wheel, 3.75);
        tap(start);
        assertTrue(service.isPlaying());
        // The page opened again shows the running timer's stored value
        a.onBackPressed();
        Start.settle(700);
        tap(a.findViewById(R.id.os_timer));
        assertEquals("Stop in 10 minutes", text(a, R.id.timer_text));
        assertTrue(start.isEnabled());
        // Waits up to 170 × 100 ms, that is 17 s of real time and more than one check interval,
        // idling the looper each time so the stop thread's posts run.
        for (int i = 0; i < 170 && service.MusicPlayer != null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(service.MusicPlayer);
        Start.idle();
        // Stopping the music by timer also finishes the activity.
        assertTrue(a.isFinishing());
    }

    private static android.content.SharedPreferences prefs() {
        // Package name plus "_preferences" is the file Android uses for the default shared
        // preferences.
        return app().getSharedPreferences(app().getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }
}
