package pm.minima.android;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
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

import java.io.File;
import java.io.FileOutputStream;

import pm.minima.android.application.Application_Main;
import pm.minima.android.application.ServiceMusic;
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

    /** The service the last launch started. */
    public static ServiceController<ServiceMusic> service;

    @Test
    public void start() throws Exception {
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

        // A new process: the activity's statics start afresh
        Application_Main.fragmentID = 0;
        Application_Main.runningActivities = 0;
        Application_Main.searchBarVisible = false;
        Application_Main.pressNextPrevious = false;

        Intent serviceIntent = new Intent(app, ServiceMusic.class);
        service = Robolectric.buildService(ServiceMusic.class, serviceIntent).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ServiceMusic.class),
                service.get().onBind(serviceIntent));

        intent.setClass(app, Application_Main.class);
        ActivityController<Application_Main> controller = Robolectric.buildActivity(Application_Main.class, intent).setup();
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null) {
            service.withIntent(started).startCommand(0, 1);
        }
        waitFor(controller.get(), 20000);
        return controller;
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
        root.draw(new Canvas(bitmap));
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
