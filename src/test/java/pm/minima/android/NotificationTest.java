package pm.minima.android;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import pm.minima.android.application.Application_Main;
import pm.minima.android.application.Preferences;
import pm.minima.android.application.ServiceMusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The notification of the app in the background: its content, its buttons, its removal, and the
 * settings it follows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NotificationTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Application_Main> controller;
    private ServiceMusic service;

    /** Launches on the six songs, plays the current one, then sends the app to the background. */
    private void playInBackground() throws Exception {
        controller = Start.launch(Songs.folder(tmp.newFolder("songs")));
        service = Start.service.get();
        service.play(app, true);
        Start.settle(500);
        controller.pause().stop();
        Start.idle();
    }

    private Notification posted() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(service.NOTIFICATION_ID);
    }

    private View show(RemoteViews views) {
        return views.apply(app, new FrameLayout(app));
    }

    /** Taps a button of the notification's small (false) or big (true) view. */
    private void tap(boolean big, int button) {
        Notification n = posted();
        show(big ? n.bigContentView : n.contentView).findViewById(button).performClick();
        Start.settle(500);
    }

    private String title() {
        return service.musicPlayed.getMusic(app).getTitle();
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void notification() throws Exception {
        playInBackground();
        Notification n = posted();
        View small = show(n.contentView);
        View big = show(n.bigContentView);
        assertEquals(title(), text(small, R.id.notification_small_title));
        assertEquals(service.musicPlayed.getMusic(app).getArtist(), text(small, R.id.notification_small_artist));
        assertNotNull(((ImageView) small.findViewById(R.id.notification_small_cover)).getDrawable());
        assertEquals(title(), text(big, R.id.notification_big_title));
        assertNotNull(((ImageView) big.findViewById(R.id.notification_big_cover)).getDrawable());
        assertEquals(View.VISIBLE, small.findViewById(R.id.btnPause).getVisibility());
        assertEquals(View.GONE, small.findViewById(R.id.btnPlay).getVisibility());
        assertNull(small.findViewById(R.id.btnPrevious));

        tap(false, R.id.btnPause);
        assertFalse(service.isPlaying());
        assertEquals(View.VISIBLE, show(posted().contentView).findViewById(R.id.btnPlay).getVisibility());
        tap(true, R.id.btnPlay);
        assertTrue(service.isPlaying());
        // Play again while playing: nothing changes
        tap(true, R.id.btnPlay);
        assertTrue(service.isPlaying());

        // The third song, not the random first one: next from the last song wraps, previous from the first stays
        service.musicPlayed.setPosition(2);
        service.play(app, true);
        Start.settle(500);
        String first = title();
        tap(false, R.id.btnNext);
        assertNotEquals(first, title());
        assertEquals(title(), text(show(posted().contentView), R.id.notification_small_title));
        tap(true, R.id.btnPrevious);
        assertEquals(first, title());

        // Back in the app, the notification goes; in the background again, it comes back
        controller.restart().resume();
        Start.idle();
        assertNull(posted());
        controller.pause().stop();
        Start.idle();
        assertNotNull(posted());

        // Swiped away while "close" is on (the default): the app ends
        posted().deleteIntent.send();
        Start.idle();
        assertNull(posted());
        assertNull(service.MusicPlayer);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void settingsChooseLayoutAndSwipeOnlyHides() throws Exception {
        Preferences preferences = new Preferences(app);
        preferences.setSettingsNotificationColored(false);
        preferences.setSettingsNotificationWhite(true);
        preferences.setSettingsNotificationExpandable(false);
        preferences.setSettingsNotificationSwipeable(false);
        preferences.setSettingsNotificationClose(false);
        playInBackground();

        Notification n = posted();
        assertEquals(R.layout.notification_normal_light, n.contentView.getLayoutId());
        assertNull(n.bigContentView);
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // Paused, it can be swiped; "close" is off, so the swipe only hides it: the next song
        // brings no notification back, and the app plays on
        tap(false, R.id.btnPause);
        assertEquals(0, posted().flags & Notification.FLAG_ONGOING_EVENT);
        posted().deleteIntent.send();
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        Start.idle();
        service.next(app);
        Start.settle(500);
        assertTrue(service.isPlaying());
        assertNull(posted());
        assertFalse(controller.get().isFinishing());

        // The colored setting gives the dark layout, with the big view when expandable
        preferences.setSettingsNotificationColored(true);
        preferences.setSettingsNotificationExpandable(true);
        controller.restart().resume();
        Start.idle();
        controller.pause().stop();
        Start.idle();
        n = posted();
        assertEquals(R.layout.notification_normal_dark, n.contentView.getLayoutId());
        assertEquals(R.layout.notification_large_dark, n.bigContentView.getLayoutId());
    }
}
