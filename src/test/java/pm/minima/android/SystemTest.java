package pm.minima.android;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.session.ISessionCallback;
import android.media.session.MediaSession;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Field;

import pm.minima.android.application.Application_Main;
import pm.minima.android.application.Preferences;
import pm.minima.android.application.ServiceMusic;
import pm.minima.android.views.CoverView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The service with the system: media session, media keys, headset, calls, audio focus and the end
 * of the app, each from the start on generated songs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SystemTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Application_Main> controller;
    private ServiceMusic service;

    /** Launches on the six songs and plays the current one. */
    private void launchAndPlay() throws Exception {
        controller = Start.launch(Songs.folder(tmp.newFolder("songs")));
        service = Start.service.get();
        service.play(app, true);
        Start.settle(500);
        assertTrue(service.isPlaying());
    }

    private String title() {
        return service.musicPlayed.getMusic(app).getTitle();
    }

    private int state() {
        return service.mMediaSessionCompat.getController().getPlaybackState().getState();
    }

    /** What the session last published (Robolectric's controller does not relay metadata). */
    private MediaMetadataCompat metadata() throws Exception {
        Field f = MediaSessionCompat.class.getDeclaredField("mImpl");
        f.setAccessible(true);
        Object impl = f.get(service.mMediaSessionCompat);
        Class<?> c = impl.getClass();
        while (c.getSuperclass() != Object.class) {
            c = c.getSuperclass();
        }
        Field m = c.getDeclaredField("mMetadata");
        m.setAccessible(true);
        return (MediaMetadataCompat) m.get(impl);
    }

    /**
     * The binder through which Android's media session service hands the session the transport
     * controls and media keys of the lock screen, headsets and other apps: the test calls it where
     * Android would (Robolectric's session service drops what a controller sends).
     */
    private ISessionCallback system() throws Exception {
        Field f = MediaSession.class.getDeclaredField("mCbStub");
        f.setAccessible(true);
        return (ISessionCallback) f.get(service.mMediaSessionCompat.getMediaSession());
    }

    private void key(int code) throws Exception {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        system().onMediaButton("com.android.systemui", 0, 0, intent, 0, null);
        Start.settle(500);
    }

    private boolean notified() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(service.NOTIFICATION_ID) != null;
    }

    private boolean closed() {
        return service.MusicPlayer == null && shadowOf(service).isStoppedBySelf() && controller.get().isFinishing();
    }

    @Test
    public void mediaSession() throws Exception {
        launchAndPlay();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        MediaMetadataCompat meta = metadata();
        assertEquals(title(), meta.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertEquals(service.musicPlayed.getMusic(app).getArtist(), meta.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        assertEquals(service.musicPlayed.getMusic(app).getAlbum(), meta.getString(MediaMetadataCompat.METADATA_KEY_ALBUM));
        assertEquals(service.MusicPlayer.getDuration(), meta.getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
        assertNotNull(meta.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART));

        system().onPause("com.android.systemui", 0, 0);
        Start.idle();
        assertFalse(service.isPlaying());
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());
        system().onPause("com.android.systemui", 0, 0);
        Start.idle();
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());
        system().onPlay("com.android.systemui", 0, 0);
        Start.idle();
        assertTrue(service.isPlaying());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());

        system().onSeekTo("com.android.systemui", 0, 0, 20000);
        Start.idle();
        assertTrue(service.getCurrentPosition() >= 20000);

        // The art follows the lock-screen settings: blurred, then none
        Preferences preferences = new Preferences(app);
        preferences.setSettingsLockscreenBlur(true);
        // The third song, not the random first one: next from the last song wraps, previous from the first stays
        service.musicPlayed.setPosition(2);
        service.play(app, true);
        Start.settle(500);
        String before = title();
        system().onNext("com.android.systemui", 0, 0);
        Start.settle(500);
        assertNotEquals(before, title());
        assertTrue(service.isPlaying());
        assertEquals(title(), metadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertFalse(metadata().getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART).sameAs(controller.get().getThemeArt()));
        preferences.setSettingsLockscreenBackground(false);
        system().onPrevious("com.android.systemui", 0, 0);
        Start.settle(500);
        assertEquals(before, title());
        assertNull(metadata().getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART));

        system().onStop("com.android.systemui", 0, 0);
        Start.idle();
        assertEquals(PlaybackStateCompat.STATE_NONE, state());
        assertTrue(closed());
        // The lock screen's play, late: the session has ended with the app
        system().onPlay("com.android.systemui", 0, 0);
        Start.idle();
        assertTrue(closed());
    }

    @Test
    public void mediaButtons() throws Exception {
        launchAndPlay();
        key(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertFalse(service.isPlaying());
        key(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(service.isPlaying());
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(service.isPlaying());
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(service.isPlaying());
        // The third song, not the random first one: next from the last song wraps, previous from the first stays
        service.musicPlayed.setPosition(2);
        service.play(app, true);
        Start.settle(500);
        String first = title();
        key(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertNotEquals(first, title());
        key(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals(first, title());

        // A key broadcast by another app reaches ActionsBroadcast: the press acts, its release not
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        Start.idle();
        assertFalse(service.isPlaying());

        key(KeyEvent.KEYCODE_MEDIA_STOP);
        assertTrue(closed());
    }

    @Test
    public void startedAgainByAMediaKey() throws Exception {
        launchAndPlay();
        MediaSessionCompat session = service.mMediaSessionCompat;
        // The key's start command reaches the running service, as MediaButtonReceiver sends it
        Start.service.withIntent(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY))).startCommand(0, 2);
        Start.settle(500);
        assertTrue(service.isPlaying());
        // Still the one session, the one that the app's end releases
        assertSame(session, service.mMediaSessionCompat);

        // The notification's next acts once
        service.musicPlayed.setPosition(2);
        service.play(app, true);
        Start.settle(500);
        app.sendBroadcast(new Intent(app.getString(R.string.action_next)));
        Start.settle(500);
        assertEquals(3, service.musicPlayed.getPosition());
    }

    private void unplug() {
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        Start.idle();
    }

    @Test
    public void headsetUnplugged() throws Exception {
        launchAndPlay();
        unplug();
        assertFalse(service.isPlaying());
        // Unplugged again while paused: it stays paused
        unplug();
        assertFalse(service.isPlaying());

        new Preferences(app).setSettingsPlayerHeadset(false);
        service.play(app, false);
        unplug();
        assertTrue(service.isPlaying());
    }

    private void call(int state) {
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(state);
        Start.settle(300);
    }

    private boolean turning() {
        return CoverView.mStartAnimator.isRunning() && !CoverView.mStartAnimator.isPaused();
    }

    @Test
    public void incomingCall() throws Exception {
        launchAndPlay();
        // Animators on, frames at the display's pace: otherwise Robolectric runs the turning cover's
        // frames, and the fake time with them, to the song's end within one idle
        ValueAnimator.setDurationScale(1f);
        ShadowChoreographer.setPaused(true);
        // The player open (card 0 of the recent strip), its cover turning
        RecyclerView recents = (RecyclerView) controller.get().findViewById(R.id.list_recents);
        recents.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cover).performClick();
        Start.settle(2000);
        assertEquals(15, Application_Main.fragmentID);
        assertTrue(turning());

        call(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(service.isPlaying());
        assertFalse(turning());
        call(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(service.isPlaying());
        assertTrue(turning());
        call(TelephonyManager.CALL_STATE_OFFHOOK);
        assertFalse(service.isPlaying());
        call(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(service.isPlaying());

        // A call while paused: it stays paused after the call
        service.pause();
        call(TelephonyManager.CALL_STATE_RINGING);
        call(TelephonyManager.CALL_STATE_IDLE);
        assertFalse(service.isPlaying());
    }

    @Test
    public void noCallListenerWhenPhonePermissionRefused() {
        // The user refuses the phone permission when the app asks at its start
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        Application_Main activity = Robolectric.buildActivity(Application_Main.class).create().get();
        activity.onRequestPermissionsResult(340, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_DENIED});
        // The service gets the start the app asked for
        Intent started = shadowOf(app).getNextStartedService();
        ServiceMusic refused = Robolectric.buildService(ServiceMusic.class, started).get();
        refused.onCreate();
        refused.onStartCommand(started, 0, 1);
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        assertNull(shadowOf(phone).getListener());
    }

    @Test
    public void audioFocusLoss() throws Exception {
        launchAndPlay();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(service.isPlaying());
        // Lost again while paused: nothing more happens
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(service.isPlaying());

        // Playing again asks for the focus again
        Object request = shadowOf(audio).getLastAudioFocusRequest();
        service.play(app, false);
        assertTrue(service.isPlaying());
        assertNotSame(request, shadowOf(audio).getLastAudioFocusRequest());
        assertEquals(focus, shadowOf(audio).getLastAudioFocusRequest().listener);
    }

    @Test
    public void swipedFromRecents() throws Exception {
        launchAndPlay();
        controller.pause().stop();
        Start.idle();
        assertTrue(notified());
        service.onTaskRemoved(new Intent());
        Start.idle();
        assertFalse(notified());
        assertTrue(closed());
        // Android then destroys the service: the app stays closed
        Start.service.destroy();
        Start.idle();
        assertTrue(closed());
    }
}
