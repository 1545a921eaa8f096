package pm.minima.android;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.PixelCopy;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;

import pm.minima.android.adapters.AdapterCardRecent;
import pm.minima.android.adapters.AdapterMusicArt;
import pm.minima.android.adapters.AdapterMusicMoveable;
import pm.minima.android.application.Application_Main;
import pm.minima.android.application.Fragment_Home_Carousel;
import pm.minima.android.application.Fragment_Home_Playlists;
import pm.minima.android.application.Fragment_Home_Songs;
import pm.minima.android.application.Fragment_Player;
import pm.minima.android.application.Fragment_Playlist;
import pm.minima.android.application.Fragment_ReadyForBeta;
import pm.minima.android.application.Fragment_Settings;
import pm.minima.android.application.ServiceMusic;
import pm.minima.android.navigation.NavigationDrawerAdapter;
import pm.minima.android.views.CoverView;
import pm.minima.android.views.PlayPauseButton;
import pm.minima.android.stubs.MediaStoreStub;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start under Robolectric, its host here: {@code mvn -q test -Dtest=Start -Dmusic=<folder>}
 * (and {@code -Dopen=<file>} to open a file as another app would). It does what Android does when the user
 * opens the app, waits for the first screen, writes target/start.png and prints the toolbar and screen id.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    /** The service and the activity the last launch started. */
    public static ServiceController<ServiceMusic> service;
    public static ActivityController<Application_Main> controller;

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        String music = System.getProperty("music");
        File folder = music == null || music.isEmpty() ? Songs.folder(new File("target/songs")) : new File(music);
        String open = System.getProperty("open");
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (open != null && !open.isEmpty()) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(open)));
        }
        Application_Main activity = launch(folder, intent).get();
        screenshot(activity, new File("target/start.png"));
        System.out.println("Toolbar: " + activity.getTitleView().getText() + " | " + activity.getSubtitleView().getText());
        System.out.println("Fragment: " + Application_Main.fragmentID);
    }

    /** Opens the app from the launcher on the songs of a folder. */
    public static ActivityController<Application_Main> launch(File folder) {
        return launch(folder, new Intent(Intent.ACTION_MAIN));
    }

    /**
     * Starts the program as Android would: the media database over the folder, the permissions granted,
     * the activity through its lifecycle, the music service created, bound and started, then waits for
     * the scan and the first screen.
     */
    public static ActivityController<Application_Main> launch(File folder, Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        MediaStoreStub.setFolder(folder);
        Robolectric.setupContentProvider(MediaStoreStub.class, "media");
        MediaStoreStub.registerPlayback(folder);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);

        freshProcess();
        // Animator duration scale off, as the developer setting does: the player's endless cover
        // rotation would otherwise turn Robolectric's running choreographer from song to song
        ValueAnimator.setDurationScale(0f);

        Intent serviceIntent = new Intent(app, ServiceMusic.class);
        service = Robolectric.buildService(ServiceMusic.class, serviceIntent).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ServiceMusic.class),
                service.get().onBind(serviceIntent));

        intent.setClass(app, Application_Main.class);
        controller = Robolectric.buildActivity(Application_Main.class, intent).create();
        // The activity starts the service in onCreate: the start command comes before the binding
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null) {
            service.withIntent(started).startCommand(0, 1);
        }
        controller.start().postCreate(null).resume().visible();
        waitFor(controller.get(), 20000);
        settle(1000);
        return controller;
    }

    /**
     * The previous launch ends as its process would, and the program's statics start as a new process
     * gives them.
     */
    private static void freshProcess() {
        if (controller != null) {
            try {
                service.get().deleteApplication();
                controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                // Already closed by the test
            }
        }
        try {
            for (Class<?> c : new Class<?>[]{Fragment_Home_Carousel.class, Fragment_Home_Playlists.class,
                    Fragment_Home_Songs.class, Fragment_Player.class, Fragment_Playlist.class,
                    Fragment_ReadyForBeta.class, Fragment_Settings.class, CoverView.class}) {
                for (Field f : c.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) && !f.getType().isPrimitive()) {
                        f.setAccessible(true);
                        f.set(null, null);
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        Application_Main.fragmentID = 0;
        Application_Main.transitionID = 0;
        Application_Main.runningActivities = 0;
        Application_Main.searchBarVisible = false;
        Application_Main.pressNextPrevious = false;
        Fragment_Settings.sectionNumber = 0;
        NavigationDrawerAdapter.selected_item = 0;
        PlayPauseButton.mPlayed = false;
        AdapterMusicArt.lastSelectedPosition = -1;
        AdapterCardRecent.lastSelectedPosition = -1;
        AdapterMusicMoveable.lastSelectedPosition = -1;
    }

    /** Runs the main looper until the activity shows a screen, or the time is up. */
    public static void waitFor(Application_Main activity, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.container_body);
            if (fragment != null && fragment.getView() != null) {
                break;
            }
            sleep(20);
        }
        idle();
    }

    /** Lets the given time pass on the main looper (animations, delayed posts), in steps of 100 ms. */
    public static void settle(long millis) {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            sleep(10);
        }
        idle();
    }

    /** Runs what is posted on the main looper, letting background tasks end first. */
    public static void idle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void screenshot(Application_Main activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Drawn as the device's hardware renderer draws it, each view on a canvas of its own size
        System.setProperty("robolectric.pixelCopyRenderMode", "hardware");
        PixelCopy.request(activity.getWindow(), bitmap, new PixelCopy.OnPixelCopyFinishedListener() {
            @Override
            public void onPixelCopyFinished(int result) {
            }
        }, new Handler(Looper.getMainLooper()));
        idle();
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
