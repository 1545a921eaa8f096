package pm.minima.android.application;

import android.app.Application;
import android.util.Log;

/**
 * The application class named in the manifest. It holds the analytics calls of the program:
 * the analytics service is not reached here, so this is a logged stand-in that writes each screen
 * view and event with Log.i and sends nothing.
 */
public class Application_Extend extends Application {

    private static Application_Extend mInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    /**
     * Set in onCreate, so null before the application has been created.
     */
    public static Application_Extend getInstance() {
        return mInstance;
    }

    public void trackScreenView(String screenName) {
        Log.i("MINIMA", "Screen view : " + screenName);
    }

    public void trackEvent(String category, String action, String label) {
        Log.i("MINIMA", "Event : " + category + " / " + action + " / " + label);
    }
}
