/*
 * Drives the main screen of a music player: it builds the toolbar, navigation drawer and search
 * bar, asks for storage and phone-state permissions, then starts and binds ServiceMusic. When the
 * service first connects, the fragment already in the container reloads its data, or, with no
 * fragment ID set, startManager scans the library in the background, prepares the default playlist
 * and song and adds the first fragment. Fragments reach shared state through the
 * CallbacksInterface methods: static fields such as fragmentID, the theme art and colours, and the
 * section flags. Many methods branch on fragmentID and cast the container's fragment or reach its
 * static views, so fragmentID must match the fragment in R.id.container_body.
 * smoothBackgroundChange builds a cross-fade of blurred covers off the main thread and then
 * recolours the floating play button.
 */
package pm.minima.android.application;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import pm.minima.android.R;
import pm.minima.android.manager.CurrentMusic;
import pm.minima.android.manager.CurrentPlaylist;
import pm.minima.android.manager.Manager;
import pm.minima.android.navigation.NavigationDrawer;
import pm.minima.android.views.CoverView;
import pm.minima.android.views.PlayPauseButton;

/**
 * Implements CallbacksInterface, which onServiceConnected hands to the service through
 * setCallbacks, and NavigationDrawer.FragmentDrawerListener, so drawer taps reach displayView.
 */
public class Application_Main extends AppCompatActivity implements CallbacksInterface, NavigationDrawer.FragmentDrawerListener {
    /**
     * Log tag for most log lines here; the permission code logs under its own tag instead.
     */
    String TAG = "MINIMA";

    /**
     * Null until onServiceConnected stores the bound instance, and null again after
     * setServiceKill. In this class startManager is only called from onServiceConnected, and
     * loadDefaultPlaylist and loadLastSong are called from its callback, which is why they
     * dereference this field without a check.
     */
    public ServiceMusic mServiceMusic = null;
    /**
     * Set true on the first onServiceConnected so the initial fragment work runs once per
     * connection; cleared by setServiceKill on disconnect, destroy and the finish broadcast.
     * bindService reads it to decide whether the service must be started.
     */
    public boolean mServiceRunning = false;
    /**
     * Cleared when the user refuses the phone-state permission; it is only put into the intent as
     * an extra on the path where bindService starts the service.
     */
    public boolean pauseOnIncomingCall = true;

    /**
     * Timestamps in milliseconds: startTime is taken in onCreate and startTimeService just before
     * starting or binding; both serve only to log elapsed times.
     */
    public long startTime = 0;
    public long startTimeService = 0;
    /**
     * Kept from onCreate so startManager can skip adding a first fragment when the system is
     * restoring one.
     */
    private Bundle savedInstanceState;

    // Allow context transition between classes
    public int cardPosition = 0;                        // Store the last item clicked
    public int cardItem = 0;                            // Store the last button clicked

    // Theme color
    public Bitmap themeArt;                             // Store the current cover of the music player
    /**
     * Small cover bitmap, blurScaled pixels square, built by smoothBackgroundChange. It stays null
     * until the first background change, and blurBackground does nothing while it is null.
     * smoothBackgroundChange compares the next cover with it to skip an unchanged cover.
     */
    public Bitmap themeThumbnail;                       // Store the actual thumbnail of the music player
    /**
     * Opaque white until the palette sets a colour.
     */
    public int themeColorVibrant = Color.WHITE;         // Store the more vibrant color of the Art
    /**
     * Light colour from the palette; refreshPlayerVinyl uses it for the song list scroll handle.
     */
    public int themeColorLight = Color.WHITE;           // Store the lighter color of the Art
    /**
     * Icon colour picked by findColorFrom from the vibrant colour, dark gray or white, so the play
     * icon contrasts with the button tint.
     */
    public int themeColorPlay = Color.WHITE;            // Store the color need to stand out with the back color (play icon)

    // Cover sizes
    public int blurScaled = 92;                         // Blur background, use in blend images.
    /**
     * Starting value only: onCreate replaces it with the screen width divided by 1.8, and
     * loadLastSong decodes the album cover at this size through getCoverScaled.
     */
    public int coverScaled = 640;                      // Scale cover, which is the less resolution app display.

    // File asked to be played when the app is opened from another app
    public File songAsked = null;

    // Information section for what fragment we are
    public static boolean searchBarVisible = false;     // Is the search bar visible or not
    /**
     * refreshPlayerVinyl reads it to restart the cover animation instead of pausing or resuming
     * it, and clears it once it has restarted.
     */
    public static boolean pressNextPrevious = false;    // Has next or previous been pressed
    /**
     * Static so every instance of this activity shares one count, raised in onStart and lowered in
     * onStop; zero means none is started, which is when the notification is created.
     */
    public static int runningActivities = 0;            // Running activities at the same time
    /**
     * ID of the fragment in R.id.container_body, written through setFragment and reset to 0 by
     * setServiceKill. The casts in this class pair 10 with Fragment_Home_Carousel, 11
     * Fragment_Home_Playlists, 12 Fragment_Home_Songs, 15 Fragment_Player, 20 Fragment_Playlist
     * and 50 Fragment_Settings. Any other value, 0 included, makes the next first service
     * connection run startManager.
     */
    public static int fragmentID = 0;                   // Current active fragment info inside this activity
    /**
     * Static value stored and returned by the transition ID accessors for the fragments; this
     * class does not read it otherwise.
     */
    public static int transitionID = 0;                 // Current active fragment transition between them

    // Preferences & Callbacks
    private Preferences mPreferences;
    /**
     * Gives 5 ms taps on the search icon and the clear icon when the vibration preference is on.
     */
    private Vibrator mVibrate;

    // Layouts & Callbacks
    private TextView mTitle, mSubTitle;
    private ImageButton mSearch;
    private EditText mSearchBar;
    private DrawerLayout mDrawer;
    private NavigationDrawer drawerFragment;
    private ImageView mCoverBackView;

    // Actual section is open ?
    public boolean updaterSectionIsOpen = false;
    public boolean settingSectionIsOpen = false;
    /**
     * These three flags route the back key. With either settings flag set, back goes to
     * Fragment_Settings.closeSection, and with the updater flag set it goes to
     * Fragment_ReadyForBeta.closeSection. displayView clears all three when the drawer switches
     * fragment.
     */
    public boolean settingSubSectionIsOpen = false;

    /**
     * Sets up in order: remembers a file passed by another app, sets the layout and recent-apps
     * entry, registers the local "finish" receiver, and wires the toolbar and drawer. Preferences
     * are created before the blur cap and the screen-on flag that read them. It then asks for
     * permissions or binds the service directly, and attaches the search listeners last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Save instance for later
        this.savedInstanceState = savedInstanceState;

        // Check if another app opened a file with this app
        if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            try {
                // An ACTION_VIEW intent without data makes getData() return null; the exception is
                // logged, songAsked stays null and the app opens normally.
                songAsked = new File(getIntent().getData().getPath());
            } catch (Exception e) {
                Log.e(TAG, "Couldn't open the file asked.");
                e.printStackTrace();
            }
        }

        // Save time of starting for comparing performance
        startTime = System.currentTimeMillis();

        // Get layout
        setContentView(R.layout.application);

        // Set the task description shown in the recent apps screen
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and above the recent-apps entry gets the app icon and a white colour.
            ActivityManager.TaskDescription MultiTaskingView = new ActivityManager.TaskDescription(
                    null,
                    BitmapFactory.decodeResource(getResources(),
                            R.mipmap.icon_application),
                    ContextCompat.getColor(getApplicationContext(),
                            R.color.colorWhite)
            );
            setTaskDescription(MultiTaskingView);
        }

        // Track event of launching the app
        Application_Extend.getInstance().trackEvent("Application", "Activity", "Open");

        // Load the default cover size
        Log.i(TAG, ("Launch Minima on " + System.getProperty("os.arch") + "."));
        // For example a 1080 pixel wide screen gives 1080 / 1.8 = 600, and the int cast truncates
        // any fraction.
        coverScaled = (int) (getScreenWidth() / 1.8f);

        // Start broacast for communicate inter-class
        LocalBroadcastManager.getInstance(this).registerReceiver(finishBroadcast,
                new IntentFilter("finish"));

        // Get layout for view configuration
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);                                            // Actionar bar,  used for Icon, Title and others options
        mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);                                          // Navigation drawer
        mTitle = (TextView) findViewById(R.id.title_title);                                                 // Title (Title)
        mSubTitle = (TextView) findViewById(R.id.title_artist);                                             // SubTitle (Artist)
        mSearch = (ImageButton) findViewById(R.id.toolbar_search);                                          // Search icon
        mSearchBar = (EditText) findViewById(R.id.searchbar);                                               // Search bar
        mCoverBackView = (ImageView) findViewById(R.id.background);                                         // Cover (background of all fragments)

        // Initialise actionbar for using it to show title, sub-title and options
        setSupportActionBar(mToolbar);
        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Save space for status bar
        ((ViewGroup.MarginLayoutParams) mToolbar.getLayoutParams()).topMargin = getStatusBarHeight(this);

        // Remove the drawer elevation on Lollipop and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mDrawer.setElevation(0);
        }
        // The drawer opens with no shadow; with the transparent scrim below, the content behind it
        // is not dimmed either.
        mDrawer.setDrawerShadow(new ColorDrawable(Color.TRANSPARENT), GravityCompat.START);

        // Disable background dimmed color
        mDrawer.setScrimColor(Color.TRANSPARENT);

        // Initialise the navigation drawer.
        drawerFragment = (NavigationDrawer) getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
        // The drawer fragment comes from the layout, so it is found by ID rather than created;
        // setDrawerListener routes item taps to onDrawerItemSelected.
        drawerFragment.setUp(R.id.fragment_navigation_drawer, mDrawer, mToolbar);
        drawerFragment.setDrawerListener(this);

        // Initialise preferences
        mPreferences = new Preferences(getApplicationContext());

        // Initialise vibrator service
        mVibrate = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // Update blur value according limits
        if (mPreferences.getSettingsUIBlurIntensity() > 25) {
            // Keeps the stored blur intensity at 25 or below; a higher value is written back as 25
            // before smoothBackgroundChange passes it to Utils.blur.
            mPreferences.setSettingsUIBlurIntensity(25);
        }

        // Set screen on according preference
        if (mPreferences.getSettingsUIScreenOn()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Check permissions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Runtime permissions exist from API 23; below that, manifest permissions are granted
            // at install, so the service is bound at once.
            checkAndRequestPermissions();
        } else {
            bindService();
        }

        // Initialise search button
        mSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Use vibration if available
                if (mPreferences.getSettingsUIVibration()) {
                    mVibrate.vibrate(5);
                }

                // Animate & show
                showSearchBar(true);
            }
        });

        // Initialise search bar
        mSearchBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Index 2 of getCompoundDrawables is the right drawable, in the order left, top,
                // right, bottom.
                final int DRAWABLE_RIGHT = 2;
                boolean clickHandled = false;
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Counts a touch as a tap on the clear icon when its raw X reaches the icon
                    // area widened by 36 dp. Example: right edge 1000 px, icon 72 px wide, density
                    // 3 so 36 dp is 108 px; the threshold is 1000 - 72 - 108 = 820, so a lift at X
                    // 820 or more clears the search.
                    if (event.getRawX() >= (mSearchBar.getRight() - mSearchBar.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width() - convertDpToPx(36))) { // Optimal distance
                        // Use vibration if available
                        if (mPreferences.getSettingsUIVibration()) {
                            mVibrate.vibrate(5);
                        }

                        resetSearch();
                        clickHandled = true;
                    }
                }
                // Returning false for other touches leaves the normal cursor and keyboard handling
                // to the EditText.
                return clickHandled;
            }
        });
        mSearchBar.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String searchedText = mSearchBar.getText().toString().trim();

                    // The search key filters the static adapter of the song list (ID 12) or of the
                    // playlist (ID 20); in any other fragment it only hides the keyboard.
                    if (fragmentID == 12) {
                        Fragment_Home_Songs.mItemsAdapter.getFilter(searchedText);
                    } else if (fragmentID == 20) {
                        Fragment_Playlist.mItemsAdapter.getFilter(searchedText);
                    }
                    hideKeyboard(getApplicationContext());
                    handled = true;
                }
                return handled;
            }
        });
    }

    /**
     * Counts this activity as started. If it is the first one started while music has been
     * launched, the notification created in onStop is removed and its swiped flag cleared. The
     * mServiceRunning check guards the dereference of mServiceMusic.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.i(TAG, "onStart.");

        // Stop old notification of app is swipped
        if (runningActivities == 0 && mServiceRunning && mServiceMusic.musicLaunched()) {
            mServiceMusic.deleteNotification();
            mServiceMusic.notificationSwiped = false;
        }
        // Incremented after the check, so the check sees the count from before this activity
        // started.
        runningActivities++;
    }

    /**
     * Mirrors onStart: when the count drops to zero with music launched, a notification is created
     * while no activity of this class is started. A null check on mServiceMusic guards the call
     * here.
     */
    @Override
    public void onStop() {
        super.onStop();

        Log.i(TAG, "onStop.");
        runningActivities--;

        // Write notification in the task list
        if (runningActivities == 0 && mServiceMusic != null && mServiceMusic.musicLaunched()) {
            mServiceMusic.createNotification();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stop close broadcast receiver and service connection
        try {
            // Unregistering or unbinding throws if the receiver or connection is not registered,
            // for example when permissions were refused before bindService ran. The exception is
            // ignored because the activity is ending, and setServiceKill still runs.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(finishBroadcast);
            unbindService(mConnection);
        } catch (Exception e) {
            // Do nothing because we are closing anyway
        }

        // Close service
        setServiceKill();
        Log.i(TAG, "onDestroy.");
    }

    /**
     * Drops the service reference and flag, and resets fragmentID to 0 so the next
     * onServiceConnected takes the startManager path and reloads the library. It does not stop the
     * service itself.
     */
    public void setServiceKill() {
        mServiceMusic = null;
        mServiceRunning = false;
        fragmentID = 0;
    }

    /**
     * Collects every missing permission and requests them together; read and write storage are
     * always asked as a pair. With nothing missing the service is bound straight away; otherwise
     * binding waits for onRequestPermissionsResult.
     */
    public void checkAndRequestPermissions() {
        final String TAG = "MINIMA PERMISSIONS";
        // Grab permissions states
        int permissionReadFiles = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int permissionWriteFiles = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permissionListenStatePhone = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);

        List<String> listPermissionsNeeded = new ArrayList<>();
        if (permissionReadFiles != PackageManager.PERMISSION_GRANTED || permissionWriteFiles != PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "Permission read or write missing.");
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (permissionListenStatePhone != PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "Permission read phone state missing.");
            listPermissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);
        }

        if (listPermissionsNeeded.isEmpty()) {
            Log.i(TAG, "All Permissions are granted.");
            bindService();
        } else {
            Log.e(TAG, "Permission(s) missing.");
            // 340 is the request code matched by the single case in onRequestPermissionsResult; an
            // answer under any other code is ignored there.
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 340);
        }
    }

    /**
     * Handles the answer to checkAndRequestPermissions. All granted binds the service, storage
     * granted with phone state refused continues with pauseOnIncomingCall cleared, and storage
     * refused closes the app or asks again. The dialogs appear only when
     * shouldShowRequestPermissionRationale is true, which after a denial means "don't ask again"
     * was not chosen; otherwise the refusal is handled without a dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        Log.i("MINIMA PERMISSIONS", "Permission callback called.");
        switch (requestCode) {
            case 340: {
                // Every permission starts as granted because only the missing ones were requested;
                // one granted earlier is absent from permissions[] and must not count as refused.
                Map<String, Integer> perms = new HashMap<>();
                // Initial
                perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);
                // Fill with results
                if (grantResults.length > 0) {
                    for (int i = 0; i < permissions.length; i++) {
                        perms.put(permissions[i], grantResults[i]);
                    }
                    // Check for all possible statuses
                    if (perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                            && perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                            && perms.get(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                        // All Permissions Granted
                        Log.i("MINIMA PERMISSIONS", "Both permisions are now granted.");
                        bindService();
                    } else if (perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                            && perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        if (perms.get(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                            if (perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                                    && perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                                    && perms.get(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                                Log.i("MINIMA PERMISSIONS", "There is no permission granted !");
                                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                                        || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                        || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
                                    try {
                                        new AlertDialog.Builder(this)
                                                .setMessage(getResources().getString(R.string.messagebox_message_permission_files))
                                                .setCancelable(false)
                                                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        Log.i("MINIMA PERMISSIONS", "Check again for permissions.");
                                                        checkAndRequestPermissions();
                                                    }
                                                })
                                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        Log.e("MINIMA PERMISSIONS", "User doesn't want the program can use permissions, close the app.");
                                                        finish();
                                                    }
                                                })
                                                .create()
                                                .show();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        finish();
                                    }
                                } else {
                                    Log.e("MINIMA PERMISSIONS", "User doesn't want the program can use permissions by default, app is closing.");
                                    finish();
                                }
                            }
                        } else {
                            // Phone state refused while storage is granted: playback works, but
                            // incoming calls cannot pause it.
                            Log.i("MINIMA PERMISSIONS", "Continue but can't pause music on call.");
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
                                try {
                                    // Cancel asks for the permissions again, while the positive
                                    // button accepts the limitation, clears pauseOnIncomingCall
                                    // and binds. If the dialog cannot be shown, the same fallback
                                    // runs.
                                    new AlertDialog.Builder(this)
                                            .setMessage(getResources().getString(R.string.messagebox_message_permission_phone_state))
                                            .setCancelable(false)
                                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Log.i("MINIMA PERMISSIONS", "Check again for permissions.");
                                                    checkAndRequestPermissions();
                                                }
                                            })
                                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Log.e("MINIMA PERMISSIONS", "User doesn't want the program read state phone, app work without this feature.");
                                                    pauseOnIncomingCall = false;
                                                    bindService();
                                                }
                                            })
                                            .create()
                                            .show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    pauseOnIncomingCall = false;
                                    bindService();
                                }
                            } else {
                                Log.e("MINIMA PERMISSIONS", "User doesn't want the program read state phone by default, app work without this feature.");
                                pauseOnIncomingCall = false;
                                bindService();
                            }
                        }
                    } else { // Read permission is disabled, the app can't work without it
                        // Storage refused: the app cannot read the music, so it either asks again
                        // or closes.
                        Log.i("MINIMA PERMISSIONS", "Can't continue, read permission is disabled.");
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                                || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            try {
                                // Here cancel asks again and the positive button finishes the
                                // activity; a failure to show the dialog asks again rather than
                                // closing.
                                new AlertDialog.Builder(this)
                                        .setMessage(getResources().getString(R.string.messagebox_message_permission_files))
                                        .setCancelable(false)
                                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                Log.i("MINIMA PERMISSIONS", "Check again for permissions.");
                                                checkAndRequestPermissions();
                                            }
                                        })
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                Log.e("MINIMA PERMISSIONS", "User doesn't want the program read its music so it will doesn't work, app is closing.");
                                                finish();
                                            }
                                        })
                                        .create()
                                        .show();
                            } catch (Exception e) {
                                checkAndRequestPermissions();
                            }
                        } else {
                            // "Don't ask again" was chosen for storage, so no request can succeed
                            // and the activity is finished.
                            Log.e("MINIMA PERMISSIONS", "User doesn't want the program read its music by default, app is closing.");
                            finish();
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Runs the Manager library scan on a background thread through AsyncTaskLoader and picks the
     * first fragment when it ends. The callback runs from onPostExecute on the main thread, so it
     * may touch views. mServiceMusic must be bound, which holds because onServiceConnected is the
     * only caller.
     */
    public void startManager() {
        new AsyncTaskLoader(new AsyncResponse() {
            @Override
            public void processFinish(int output) {
                Fragment fragment = null;
                if (songAsked != null) { // App have been asked to play a certain audio file
                    loadDefaultPlaylist();
                    // Opened for a file from another app: the drawer is locked closed, song 0 of
                    // the default playlist is played, and the player opens with its playlist
                    // disabled by the "allowplaylist" argument.
                    mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    mServiceMusic.musicPlayed = new CurrentMusic();
                    mServiceMusic.musicPlayed.newSong(getApplicationContext(), mServiceMusic.playlistPlayed.getSong(0), 0, 0);

                    // Do action
                    mServiceMusic.play(getApplicationContext(), true);
                    fragment = new Fragment_Player();

                    // Tell the fragment not to allow the playlist
                    Bundle arguments = new Bundle();
                    arguments.putBoolean("allowplaylist", false);
                    fragment.setArguments(arguments);
                    Log.i(TAG, "Launch player and play song.");
                } else {
                    if (output == 0) { // No music has been found
                        Log.i(TAG, "All datas loaded and takes " + (System.currentTimeMillis() - startTime) + " ms.");

                        // Set background art
                        Bitmap coverRaw = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.cover2);
                        // With no music the bundled cover is blurred with 40.0f and faded in over
                        // 2500 ms behind Fragment_Empty.
                        mCoverBackView.setImageBitmap(Utils.blur(coverRaw, 40.0f));
                        AlphaAnimation animationAlpha = new AlphaAnimation(0.0f, 1.0f);
                        animationAlpha.setDuration(2500);
                        mCoverBackView.startAnimation(animationAlpha);
                        Log.e(TAG, "No music has been found, show error screen :)");
                        fragment = new Fragment_Empty();
                    } else {
                        // The default playlist must exist before loadLastSong, which looks the
                        // saved song up in it and indexes into it.
                        loadDefaultPlaylist();
                        loadLastSong();

                        Log.i(TAG, "All datas loaded and takes " + (System.currentTimeMillis() - startTime) + " ms.");
                        Log.i(TAG, "Launch home...");

                        // Set bolt mode if possible.
                        if (mPreferences.getSettingsPlayerBolt()) {
                            // With the bolt preference on, playback starts as soon as the library
                            // is loaded.
                            mServiceMusic.play(getApplicationContext(), true);
                        }

                        // If there is a savedInstanceState the fragment is restored by the system
                        if (savedInstanceState != null) {
                            // Returns before the transaction so no second fragment is stacked over
                            // the one the system restores; the library and last song are still
                            // loaded above.
                            return;
                        }
                        fragment = new Fragment_Home_Carousel();
                    }
                }

                // Show the chosen fragment
                getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.container_body, fragment)
                        .commit();
            }
        }).execute();
    }

    /**
     * Three cases: the service is running but not bound here, so only bind; it is not running and
     * no connection is flagged, so start it with the phone-call extra and bind, the start keeping
     * it alive past unbinding; or a connection is already flagged and only the swiped-notification
     * flag is cleared.
     */
    @Override
    public void bindService() {
        // Start the music service
        if (isMyServiceRunning(ServiceMusic.class)) {
            Log.e(TAG, "Service is already running.");

            if (mServiceMusic == null || !mServiceRunning) {
                Log.i(TAG, "Try to make connection with it.");
                startTimeService = System.currentTimeMillis();
                Intent serviceIntent = new Intent(this, ServiceMusic.class);
                bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
            } else {
                Log.i(TAG, "Service is already connected.");
            }
        } else if (!mServiceRunning) {
            Log.i(TAG, "Starting service.");

            // Load the entire service and start it
            startTimeService = System.currentTimeMillis();
            Intent serviceIntent = new Intent(this, ServiceMusic.class);
            serviceIntent.putExtra("pauseOnIncomingCall", pauseOnIncomingCall);
            startService(serviceIntent);
            bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
        } else {
            mServiceMusic.notificationSwiped = false;
        }
    }

    /**
     * The binder is cast to ServiceMusic.LocalBinder to get the service instance directly, which
     * works because the service runs in this process.
     */
    ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The system calls onServiceDisconnected when the service's process goes away
            // unexpectedly, not after unbindService; the references are dropped so a later bind
            // starts over.
            Log.i(TAG, "Service has been stopped.");
            setServiceKill();
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Get service binder
            ServiceMusic.LocalBinder mLocalBinder = (ServiceMusic.LocalBinder) service;

            // Get service instance to this activity and register an interface callback
            Log.i(TAG, "Service successfully started in " + (System.currentTimeMillis() - startTimeService) + "ms.");
            mServiceMusic = mLocalBinder.getMusicInstance();
            // Registers this activity as the callback target before the fragment refresh below.
            mServiceMusic.setCallbacks(Application_Main.this);

            // Set service active
            if (!mServiceRunning) {
                // The block runs once per connection; a second connection while the flag is set
                // does not reload.
                mServiceRunning = true;

                // Update actual fragment, or display it if it's never been called before
                if (getFragment() == 10) {
                    // When a fragment already occupies the container, for example after
                    // recreation, it reloads its data now that the service exists; each ID must
                    // match the fragment class in the container or the cast fails. Any other ID,
                    // including 0 at a fresh start and IDs 30 and 40, runs startManager.
                    Fragment_Home_Carousel fragment = (Fragment_Home_Carousel) getSupportFragmentManager().findFragmentById(R.id.container_body);
                    fragment.loadDatas();
                } else if (getFragment() == 11) {
                    Fragment_Home_Playlists fragment = (Fragment_Home_Playlists) getSupportFragmentManager().findFragmentById(R.id.container_body);
                    fragment.loadDatas();
                } else if (getFragment() == 12) {
                    Fragment_Home_Songs fragment = (Fragment_Home_Songs) getSupportFragmentManager().findFragmentById(R.id.container_body);
                    fragment.loadDatas();
                } else if (getFragment() == 15) {
                    Fragment_Player fragment = (Fragment_Player) getSupportFragmentManager().findFragmentById(R.id.container_body);
                    fragment.loadDatas();
                } else if (getFragment() == 20) {
                    Fragment_Playlist fragment = (Fragment_Playlist) getSupportFragmentManager().findFragmentById(R.id.container_body);
                    fragment.loadDatas();
                } else if (getFragment() == 50) {
                    Fragment_Settings fragment = (Fragment_Settings) getSupportFragmentManager().findFragmentById(R.id.container_body);
                    fragment.loadDatas();
                } else {
                    startManager();
                }
            }
        }
    };

    /**
     * Check if a service is running
     *
     * @param serviceClass the service to scan
     * @return if is running or not
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        // Walks every running service the system reports and matches by class name, so it is true
        // whenever ServiceMusic is listed, even if this activity holds no connection to it.
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates a playlist instance that first point at the default category
     */
    public void loadDefaultPlaylist() {
        // Set the default current playlist
        Log.i(TAG, "Initialise the default current playlist.");
        // Builds playlistPlayed from category 0 with ID 0: title, cover, size and duration come
        // from the category, the songs from its first playlist. It needs the categories loaded by
        // Manager; an empty category list or playlist list would throw here.
        mServiceMusic.playlistPlayed = new CurrentPlaylist();
        mServiceMusic.playlistPlayed.newPlaylist(
                mServiceMusic.getCategory(getApplicationContext(), 0).getTitle(), // Title
                0,                                                                // ID (0)
                mServiceMusic.getCategory(getApplicationContext(), 0).getCover(), // Cover URL
                mServiceMusic.getCategory(getApplicationContext(), 0).getSize(),  // Playlist size
                mServiceMusic.getCategory(getApplicationContext(), 0).getDuration(),
                mServiceMusic.getCategory(getApplicationContext(), 0).getPlaylists().get(0).getPlaylistMusics()
        ); // Duration and Songs
    }

    /**
     * Restore the last saved song from the preferences,
     * or pick a random song of the default category if none was saved.
     */
    @Override
    public void loadLastSong() {
        // Try to load the last save song
        Log.i(TAG, "Restore values of the last song played.");
        // The saved filename only serves to check that the last file still exists; the song itself
        // is found by its saved ID in the default playlist.
        File file = new File(mPreferences.getSaveMusicFilename("charliedeltacommando"));
        if (file.exists()) {
            // Declare song to play index
            int music = 0;

            // Get the id of the last save song
            final long MUSICID = mPreferences.getSaveMusicID();

            // Find the position of the song on the playlist
            for (int i = 0; i < mServiceMusic.playlistPlayed.getPlaylistSize(); i++) {
                // Linear search by ID; if nothing matches, music stays 0 and the first song of the
                // playlist is restored.
                if (mServiceMusic.playlistPlayed.getSong(i).getID() == MUSICID) {
                    music = i;
                    break;
                }
            }

            // Correct the music position if it is out of the playlist size
            if (music > mServiceMusic.playlistPlayed.getPlaylistSize()) {
                music = 0;
            }

            // Set a song instance to the music fileservice
            mServiceMusic.musicPlayed = new CurrentMusic();
            mServiceMusic.musicPlayed.newSong(getApplicationContext(), mServiceMusic.playlistPlayed.getSong(music), music, 0);
            Log.i(TAG, "Last song played successfully restored.");
        } else {
            Log.e(TAG, "The app has no last song saved, time to suggest a new one :)");

            // Set a song instance to the music fileservice but not suggest always the same one
            Random random = new Random();
            // With n songs the index comes from nextInt(n), which ranges from 0 to n - 1. For
            // example, 10 songs give 0 to 9. With 0 or 1 song the value is forced to 0, the one
            // index of a single song (nextInt needs a positive bound).
            int songRandom = (int) (mServiceMusic.getCategory(getApplicationContext(), 0).getSize());
            if ((songRandom - 1) <= 0) { // Exceptional case where the device have 1 or 0 song
                songRandom = 0;
            } else {
                // The random index is drawn from the size of category 0 but used on
                // playlistPlayed, which loadDefaultPlaylist built from that same category.
                songRandom = random.nextInt(songRandom);
            }
            // Whichever branch ran, musicPlayed is set, so the code below can decode that song's
            // cover at getCoverScaled size into themeArt and copy the cover ID onto category 0.
            mServiceMusic.musicPlayed = new CurrentMusic();
            mServiceMusic.musicPlayed.newSong(getApplicationContext(), mServiceMusic.playlistPlayed.getSong(songRandom), songRandom, 0);
        }

        // Charge album cover
        setThemeArt(Utils.getCoverBitamp(getApplicationContext(),
                mServiceMusic.musicPlayed.getMusic(getApplicationContext()).getCover(),
                R.drawable.cover0,
                getCoverScaled()));

        // Update the default playlist with the current cover
        mServiceMusic.getCategory(getApplicationContext(), 0).setCover(
                mServiceMusic.musicPlayed.getMusic(getApplicationContext()).getCover()
        );
    }

    @Override
    public void onDrawerItemSelected(View view, int position) {
        // Drawer taps go straight to displayView.
        displayView(position);
    }

    public void displayView(int position) {
        // Switches the content fragment for a drawer position. The search icon is hidden and the
        // section flags cleared first, so back handling starts fresh in the new fragment.
        mSearch.setVisibility(View.INVISIBLE);

        // Close settings section
        settingSubSectionIsOpen = false;
        settingSectionIsOpen = false;
        updaterSectionIsOpen = false;

        Fragment fragmentView = null;
        // Positions 0 to 4 create a fragment. Position 5 sets fragmentID to 0 and calls
        // deleteApplication and deleteNotification on the service without changing the fragment.
        // Other values do nothing.
        switch (position) {
            case 0:
                fragmentView = new Fragment_Home_Carousel();
                break;
            case 1:
                fragmentView = new Fragment_Playlist();
                break;
            case 2:
                fragmentView = new Fragment_ReadyForBeta();
                break;
            case 3:
                fragmentView = new Fragment_RegulateAudio();
                break;
            case 4:
                fragmentView = new Fragment_Settings();
                break;
            case 5:
                // Reset the current fragment
                setFragment(0);

                // Delete instance and notification
                mServiceMusic.deleteApplication();
                mServiceMusic.deleteNotification();
                break;
            default:
                break;
        }

        if (fragmentView != null) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container_body);
            if (fragment != null) {
                // The outgoing fragment's reenter and exit transitions and the incoming one's
                // shared-element transitions are cleared, so the drawer switch runs without them.
                fragment.setReenterTransition(null);
                fragment.setExitTransition(null);
            }
            fragmentView.setSharedElementEnterTransition(null);
            fragmentView.setSharedElementReturnTransition(null);

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // No addToBackStack here: back from the new fragment is handled by onBackPressed
            // through fragmentID, not by popping.
            fragmentTransaction.replace(R.id.container_body, fragmentView);
            fragmentTransaction.commit();
        }
    }

    @Override
    public int getFragment() {
        // fragmentID is static, so the value outlives a recreation of the activity within the same
        // process.
        return fragmentID;
    }

    @Override
    public void setFragment(int value) {
        fragmentID = value;
    }

    @Override
    public int getCardItem() {
        return cardItem;
    }

    @Override
    public void setCardItem(int value) {
        cardItem = value;
    }

    @Override
    public int getCardPosition() {
        return cardPosition;
    }

    @Override
    public void setCardPosition(int value) {
        cardPosition = value;
    }

    @Override
    public int getTransitionID() {
        return transitionID;
    }

    @Override
    public void setTransitionID(int value) {
        transitionID = value;
    }

    @Override
    public void setToolbarText(String title, String subtitle) {
        // A null argument leaves that line's current text in place, so callers can change just one
        // line.
        if (title != null) {
            mTitle.setText(title);
        }
        if (subtitle != null) {
            mSubTitle.setText(subtitle);
        }
    }

    @Override
    public void showSearchBar(boolean animation) {
        // Does nothing if the bar is already showing. Without animation it simply appears. With
        // animation, API 21 and above use a circular reveal and older versions an XML expand
        // animation; both animated paths then focus the field and show the soft keyboard.
        if (!searchBarVisible) {
            if (!animation) {
                mSearchBar.setVisibility(View.VISIBLE);
                searchBarVisible = true;
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // The reveal centre sits 23 dp in from the right edge at mid-height, and the
                    // radius reaches the left corners. Example: a 900 x 120 px field at density 3
                    // gives cx 831, cy 60 and a radius of about 833.
                    int cx = mSearchBar.getWidth() - convertDpToPx(23); // Right bound
                    int cy = mSearchBar.getHeight() / 2; // Middle of the TextBox height.
                    float finalRadius = (float) Math.hypot(cx, cy); // Pythagorean theorem
                    Animator anim = ViewAnimationUtils.createCircularReveal(mSearchBar, cx, cy, 0, finalRadius);
                    anim.start();
                    // searchBarVisible turns true as the reveal starts, so a second call during
                    // the animation returns early.
                    mSearchBar.setVisibility(View.VISIBLE);
                    searchBarVisible = true;

                    // Focus it
                    mSearchBar.requestFocus();

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(mSearchBar, InputMethodManager.SHOW_IMPLICIT);
                } else {
                    // Pre-21 path: visibility and the flag change when the animation starts, focus
                    // and the keyboard when it ends.
                    Animation expand = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.animate_search_expand);
                    expand.setInterpolator(new DecelerateInterpolator());
                    expand.setAnimationListener(new AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            mSearchBar.setVisibility(View.VISIBLE);
                            searchBarVisible = true;
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Focus it
                            mSearchBar.requestFocus();

                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(mSearchBar, InputMethodManager.SHOW_IMPLICIT);
                        }
                    });
                    mSearchBar.startAnimation(expand);
                }
            }
        }
    }

    @Override
    public void hideSearchBar(boolean animation) {
        // The text is cleared even when the bar is already hidden. On the animated paths
        // searchBarVisible stays true until the animation ends.
        mSearchBar.setText("");
        if (searchBarVisible) {
            if (!animation) {
                mSearchBar.setVisibility(View.INVISIBLE);
                searchBarVisible = false;
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    int cx = mSearchBar.getWidth() - convertDpToPx(23); // Right bound
                    int cy = mSearchBar.getHeight() / 2; // Middle of the TextBox height.
                    float initialRadius = (float) Math.hypot(cx, cy); // Pythagorean theorem
                    // Reverse of the reveal in showSearchBar: same centre and radius, shrinking to
                    // 0, with the keyboard hidden as it starts.
                    Animator anim = ViewAnimationUtils.createCircularReveal(mSearchBar, cx, cy, initialRadius, 0);
                    anim.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            hideKeyboard(getApplicationContext());
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            searchBarVisible = false;

                            // Restore the alpha before hiding the bar
                            mSearchBar.setAlpha(1.0f);
                            mSearchBar.setVisibility(View.INVISIBLE);
                        }
                    });

                    anim.start();
                } else {
                    // Pre-21 path: the keyboard is hidden when it starts; alpha is restored, the
                    // view hidden and the flag cleared when it ends.
                    Animation collapse = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.animate_search_collapse);
                    collapse.setInterpolator(new AccelerateInterpolator());
                    collapse.setAnimationListener(new AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            hideKeyboard(getApplicationContext());
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            mSearchBar.setAlpha(1.0f);
                            mSearchBar.setVisibility(View.INVISIBLE);
                            searchBarVisible = false;
                        }
                    });
                    mSearchBar.startAnimation(collapse);
                }
            }
        }
    }

    @Override
    public void hideSearchIcon(boolean animation) {
        // Fades only when asked to and when the icon is not already invisible, collapsing an open
        // search bar first; otherwise the icon is hidden at once. The view is set invisible at the
        // end because an AlphaAnimation does not change visibility.
        if (animation && mSearch.getVisibility() != View.INVISIBLE) {
            if (searchBarVisible) {
                hideSearchBar(true);
            }

            // Hide animation
            AlphaAnimation animationHide = new AlphaAnimation(1.0f, 0.0f);
            animationHide.setDuration(getResources().getInteger(R.integer.transition_duration_fragments));
            animationHide.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mSearch.setVisibility(View.INVISIBLE);
                }
            });
            mSearch.startAnimation(animationHide);
        } else {
            mSearch.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void showSearchIcon(boolean animation) {
        if (!animation) {
            mSearch.setVisibility(View.VISIBLE);
        } else {
            // Show animation
            AlphaAnimation animationShow = new AlphaAnimation(0.0f, 1.0f);
            // The fade starts transition_duration_coverback + 50 ms after the call and lasts
            // transition_duration_coverback; with a value of 300 it would run from 350 to 650 ms.
            // The icon becomes visible when the fade starts, not at the call.
            animationShow.setDuration(getResources().getInteger(R.integer.transition_duration_coverback));

            int startFade = getResources().getInteger(R.integer.transition_duration_coverback) + 50;
            animationShow.setStartOffset(startFade);
            animationShow.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mSearch.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }
            });
            mSearch.startAnimation(animationShow);
        }
    }

    @Override
    public void setSearchIconAlpha(float alpha) {
        // Alpha changes apply only while the search bar is showing.
        if (searchBarVisible) {
            mSearch.setAlpha(alpha);
        }
    }

    public void resetSearch() {
        // The song list (12) and playlist (20) filters are reset with an empty string only when
        // the bar held text; the bar is hidden in every case.
        if (mSearchBar != null && mSearchBar.getText().length() > 0) {
            mSearchBar.setText("");

            // Reset filters
            if (fragmentID == 12) {
                Fragment_Home_Songs.mItemsAdapter.getFilter("");
            } else if (fragmentID == 20) {
                Fragment_Playlist.mItemsAdapter.getFilter("");
            }
        }

        // Hide bar
        hideSearchBar(true);
    }

    public void hideKeyboard(Context context) {
        // Uses the focused view's window token; with nothing focused the keyboard is left as it
        // is.
        View v = getCurrentFocus();
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    @Override
    public void refreshNavigation(int position) {
        // Marks the position as selected in the drawer and redraws its list, so the highlight
        // follows fragments that were not opened by a drawer tap.
        drawerFragment.lastClick = position;
        drawerFragment.mAdapter.selected_item = position;
        drawerFragment.mAdapter.notifyDataSetChanged();
    }

    @Override
    public int getRunningActivities() {
        return runningActivities;
    }

    @Override
    public int getCoverScaled() {
        return coverScaled;
    }

    /**
     * Run refreshFabIcon(), refreshFabBackColor(int) and refreshFabIconColor(int)
     *
     * @param vibrant   back color of the fab
     * @param iconColor icon color of the fab
     */
    public void refreshFab(int vibrant, int iconColor) {
        // Sets the icon state first, then the button tint and the icon colour; each call acts only
        // for fragment IDs 10, 11, 12, 15 and 20.
        refreshFabIcon();
        refreshFabBackColor(vibrant);
        refreshFabIconColor(iconColor);
    }

    @Override
    public Bitmap getThemeArt() {
        return themeArt;
    }

    @Override
    public Bitmap getThemeThumbnail() {
        return themeThumbnail;
    }

    @Override
    public int getThemeColorVibrant() {
        return themeColorVibrant;
    }

    @Override
    public int getThemeColorLight() {
        return themeColorLight;
    }

    @Override
    public int getThemeColorFab() {
        return themeColorPlay;
    }

    @Override
    public void setThemeArt(Bitmap art) {
        themeArt = art;
    }

    public void setThemeThumbnail(Bitmap thumb) {
        themeThumbnail = thumb;
    }

    @Override
    public void setThemeColorVibrant(int color) {
        themeColorVibrant = color;
    }

    @Override
    public void setThemeColorLight(int color) {
        themeColorLight = color;
    }

    @Override
    public void setThemeColorFab(int color) {
        themeColorPlay = color;
    }

    /**
     * Sets the three theme colours together; smoothBackgroundChange calls it only after its tint
     * animation has read the old vibrant colour.
     */
    public void setThemeColors(int vibrant, int light, int fabicon) {
        themeColorVibrant = vibrant;
        themeColorLight = light;
        themeColorPlay = fabicon;
    }

    /**
     * Colorize the fab back color to a determined color
     *
     * @param backColor the back color
     */
    public void refreshFabBackColor(int backColor) {
        // Tints the static fab of the fragment named by fragmentID; any other ID leaves everything
        // unchanged. That fragment's static mFabView must be set while its ID is active.
        if (fragmentID == 10) {
            Fragment_Home_Carousel.mFabView.setBackgroundTintList(ColorStateList.valueOf(backColor));
        } else if (fragmentID == 11) {
            Fragment_Home_Playlists.mFabView.setBackgroundTintList(ColorStateList.valueOf(backColor));
        } else if (fragmentID == 12) {
            Fragment_Home_Songs.mFabView.setBackgroundTintList(ColorStateList.valueOf(backColor));
        } else if (fragmentID == 15) {
            Fragment_Player.mFabView.setBackgroundTintList(ColorStateList.valueOf(backColor));
        } else if (fragmentID == 20) {
            Fragment_Playlist.mFabView.setBackgroundTintList(ColorStateList.valueOf(backColor));
        }
    }

    /**
     * Change fab icon color because the background color has changed too
     *
     * @param iconColor dark or light?
     */
    public void refreshFabIconColor(int iconColor) {
        // Same mapping as refreshFabBackColor, applied to the icon colour.
        if (fragmentID == 10) {
            Fragment_Home_Carousel.mFabView.setColor(iconColor);
        } else if (fragmentID == 11) {
            Fragment_Home_Playlists.mFabView.setColor(iconColor);
        }
        if (fragmentID == 12) {
            Fragment_Home_Songs.mFabView.setColor(iconColor);
        } else if (fragmentID == 15) {
            Fragment_Player.mFabView.setColor(iconColor);
        } else if (fragmentID == 20) {
            Fragment_Playlist.mFabView.setColor(iconColor);
        }
    }

    /**
     * Update the state of the fab icon
     */
    @Override
    public void refreshFabIcon() {
        // showPlay gets the current playing state, which is false while no service is bound.
        if (fragmentID == 10) {
            Fragment_Home_Carousel.mFabView.showPlay(isPlaying());
        } else if (fragmentID == 11) {
            Fragment_Home_Playlists.mFabView.showPlay(isPlaying());
        } else if (fragmentID == 12) {
            Fragment_Home_Songs.mFabView.showPlay(isPlaying());
        } else if (fragmentID == 15) {
            Fragment_Player.mFabView.showPlay(isPlaying());
        } else if (fragmentID == 20) {
            Fragment_Playlist.mFabView.showPlay(isPlaying());
        }
    }

    @Override
    public void updateBackground(Context context, long cover, int defaultcover, int duration) {
        // Each call starts a new task whose constructor picks the fab from fragmentID as it is at
        // this moment.
        new smoothBackgroundChange(context, cover, defaultcover, duration).execute();
    }

    /**
     * Used by smoothBackgroundChange, blend two bitmaps into one
     *
     * @param size    Size of the cover
     * @param a       Transparency 0 - 256
     * @param source  First cover
     * @param overlay Second cover which will blend over the first one
     * @return the blend bitmap
     */
    private Bitmap blendImages(int size, int a, Bitmap source, Bitmap overlay) {
        // Alpha above 255 is clamped, so the last frame's value of 256 draws the overlay fully
        // opaque.
        if (a > 255) {
            a = 255;
        }

        Bitmap.Config config = source.getConfig();
        if (config == null) {
            // When the source config is unknown (getConfig returns null) the output falls back to
            // RGB_565, which has no alpha channel.
            config = Bitmap.Config.RGB_565;
        }
        // The output is size x size pixels and both inputs are drawn from the top-left corner;
        // smoothBackgroundChange passes blurScaled and thumbnails decoded at that size.
        Bitmap output = Bitmap.createBitmap(size, size, config);

        Canvas newCanvas = new Canvas(output);
        newCanvas.drawBitmap(source, 0, 0, null);

        Paint paint = new Paint();
        paint.setAlpha(a);
        newCanvas.drawBitmap(overlay, 0, 0, paint);
        return output;
    }

    /**
     * Find if the color is dark or not
     *
     * @param color to inspect
     * @return dark gray for a light color, white otherwise
     */
    private int findColorFrom(int color) {
        // Weighs the 0-255 channels by 0.299, 0.587 and 0.114; a colour counts as light when 1 -
        // luma / 255 < 0.3, that is luma above 178.5. Example: (200, 200, 200) gives 0.78 and 1 -
        // 0.78 = 0.22, so DKGRAY; pure red gives 0.299 and 0.70, so WHITE.
        return 1.0 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255 < 0.3 ? Color.DKGRAY : Color.WHITE;
    }

    @Override
    public void blurBackground(Context context, int blur) {
        // Create a blur background cover
        if (getThemeThumbnail() != null) {
            // Redraws the background from the stored thumbnail with the given blur; does nothing
            // before the first thumbnail exists.
            mCoverBackView.setImageBitmap(Utils.blur(getThemeThumbnail(), blur));
        }
    }

    @Override
    public int convertDpToPx(int dp) {
        Resources r = getResources();
        // Scales by the display density and rounds to whole pixels; 23 dp at density 3 gives 69
        // px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
    }

    @Override
    public float convertDpToPx(float dp) {
        // The float overload rounds too, so it returns whole pixels as a float; 10.4 dp at density
        // 1.5 gives 15.6, returned as 16.0.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
    }

    public static int getStatusBarHeight(Context context) {
        int result = 0;
        // Reads the platform's status_bar_height dimension by name; an ID of 0 means no such
        // resource, and 0 is returned.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public static int getNavigationBarHeight(Context context) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    public int getPaddingBottom(Context context) {
        int bottomPadding = 0;
        // The padding is the navigation bar height when a bar is detected on API 21 and above, and
        // always that height below 21, where no detection is done.
        Point p = getNavigationBarSize(context);
        // getNavigationBarSize returns (0, 0) when no bar takes space, so p.x != 0 means a bar was
        // found on the right or at the bottom.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && p.x != 0)
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            int resourceId = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0) {
                bottomPadding += getNavigationBarHeight(context);
            }
        }
        return bottomPadding;
    }

    public static Point getNavigationBarSize(Context context) {
        // Detects the navigation bar by comparing the usable app area with the real display size.
        // Example: real 1080 x 1920 and usable 1080 x 1794 give a bottom bar of (1080, 126). A
        // right-side bar is checked first and returns its width with the usable height.
        Point appUsableSize = getAppUsableScreenSize(context);
        Point realScreenSize = getRealScreenSize(context);

        // Navigation bar on Right ?
        if (appUsableSize.x < realScreenSize.x) {
            return new Point(realScreenSize.x - appUsableSize.x, appUsableSize.y);
        }
        // Navigation bar on Bottom ?
        if (appUsableSize.y < realScreenSize.y) {
            return new Point(appUsableSize.x, realScreenSize.y - appUsableSize.y);
        }
        // Navigation bar not present
        return new Point();
    }

    public static Point getAppUsableScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    public static Point getRealScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        // getRealSize reports the full display, including the area of system bars that getSize
        // leaves out; the difference between the two is the bar.
        display.getRealSize(size);
        return size;
    }

    @Override
    public int getScreenWidth() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Width in pixels from the display metrics; onCreate derives coverScaled from it.
        return dm.widthPixels;
    }

    @Override
    public int getScreenHeight() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }

    @Override
    public boolean getPressNext() {
        return pressNextPrevious;
    }

    @Override
    public void setPressNext(boolean value) {
        pressNextPrevious = value;
    }

    @Override
    public TextView getTitleView() {
        return mTitle;
    }

    @Override
    public TextView getSubtitleView() {
        return mSubTitle;
    }

    @Override
    public void setUpdaterSectionOpen(boolean value) {
        updaterSectionIsOpen = value;
    }

    @Override
    public void setSettingSectionOpen(boolean value) {
        settingSectionIsOpen = value;
    }

    @Override
    public void setSettingSubSectionOpen(boolean value) {
        settingSubSectionIsOpen = value;
    }

    @Override
    public void onBackPressed() {
        // Back key order: close the drawer; for a file opened from another app, stop through the
        // service; clear an open search; close a settings or updater section; step back from
        // albums, songs or player; return home from the other listed fragments; otherwise move the
        // task to the background instead of finishing.
        if (drawerFragment.getDrawerOpened()) { // Drawer is opened ?
            drawerFragment.closeDrawer();
        } else if (songAsked != null) { // The app have been opened via another app
            // Opened by another app: back stops playback and the service, whose finish broadcast
            // closes every activity, instead of returning to home.
            mServiceMusic.deleteNotification();
            mServiceMusic.deleteApplication();
        } else if (searchBarVisible) { // Search bar is visible ?
            resetSearch();
            hideSearchBar(true);
        } else if (!settingSubSectionIsOpen && !settingSectionIsOpen) { // No settings section is open
            if (updaterSectionIsOpen) { // Updater is open
                // With the updater flag set the container must hold Fragment_ReadyForBeta, which
                // closes its own section.
                Fragment_ReadyForBeta fragment = (Fragment_ReadyForBeta) getSupportFragmentManager().findFragmentById(R.id.container_body);
                fragment.closeSection(getApplicationContext());
            } else if (fragmentID == 11) { // Exit fragment album
                albumsToHome();
            } else if (fragmentID == 12) { // Exit fragment songs
                songsToAlbums();
            } else if (fragmentID == 15) { // Exit player
                closePlayer();
            } else if (fragmentID == 20 || fragmentID == 30
                    || fragmentID == 40 || fragmentID == 50) { // Exit completly an fragment
                // Fragments 20, 30, 40 and 50 return to the carousel by replacing the container,
                // not by popping the back stack.
                openHome();
            } else {
                // Anywhere else, such as the carousel, back keeps the activity and service alive
                // and only moves the task behind others.
                moveTaskToBack(true);
            }
        } else { // Settings fragment opened
            // A settings flag is set: Fragment_Settings closes its open section itself.
            Fragment_Settings fragment = (Fragment_Settings) getSupportFragmentManager().findFragmentById(R.id.container_body);
            fragment.closeSection(getApplicationContext());
        }
    }

    /**
     * Clears the settings flags and puts a new carousel in the container, using the player opening
     * and closing animations for enter, exit and the two pop directions.
     */
    public void openHome() {
        settingSubSectionIsOpen = false;
        settingSectionIsOpen = false;
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(
                R.anim.animation_player_opening_close,
                R.anim.animation_player_opening_open,
                R.anim.animation_player_closing_close,
                R.anim.animation_player_closing_open);
        fragmentTransaction.replace(R.id.container_body, new Fragment_Home_Carousel());
        fragmentTransaction.commit();
    }

    public void albumsToHome() {
        // popBackStack is asynchronous and does nothing when the back stack is empty.
        getSupportFragmentManager().popBackStack();
    }

    public void songsToAlbums() {
        getSupportFragmentManager().popBackStack();
    }

    public void closePlayer() {
        // Fades out the player's cover hover view over transition_duration_coverback. When the
        // fade starts, the playlist closes, the four controls slide out and a running cover
        // animation is cancelled; when it ends, the hover view is hidden and the back stack
        // popped. The container must hold Fragment_Player, as fragmentID 15 implies.
        Animation hideControlsLeftLeft = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.animate_controls_left_left);
        Animation hideControlsLeft = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.animate_controls_left);
        Animation hideControlsRight = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.animate_controls_right);
        Animation hideControlsRightRight = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.animate_controls_right_right);

        final Fragment_Player fragment = (Fragment_Player) getSupportFragmentManager().findFragmentById(R.id.container_body);
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setDuration(getResources().getInteger(R.integer.transition_duration_coverback));
        alphaAnimation.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Close playlist
                fragment.closePlaylistButton();

                // Hide controls
                fragment.pAdd.startAnimation(hideControlsLeftLeft);
                fragment.pPrevious.startAnimation(hideControlsLeft);
                fragment.pNext.startAnimation(hideControlsRight);
                fragment.pLoop.startAnimation(hideControlsRightRight);

                // Stop the cover animation
                if (CoverView.mStartAnimator.isStarted()) {
                    CoverView.mStartAnimator.cancel();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                fragment.mCoverHoverView.setVisibility(View.INVISIBLE);
                // The pop waits for the fade's end, so the controls animate out while the player
                // is still shown.
                getSupportFragmentManager().popBackStack();
            }
        });
        fragment.mCoverHoverView.startAnimation(alphaAnimation);
    }

    @Override
    public ServiceMusic getServiceMusic() {
        return mServiceMusic;
    }

    @Override
    public boolean isPlaying() {
        // False while no service is bound, so it is safe to call before the connection.
        return mServiceMusic != null && mServiceMusic.isPlaying();
    }

    public void seekTo(int value) {
        if (mServiceMusic != null) {
            // Ignored while no service is bound.
            mServiceMusic.MusicPlayer.seekTo(value);
        }
    }

    @Override
    public void refreshPlayerVinyl(Context context) {
        // Update scroll bar handle color if present
        if (Fragment_Home_Songs.mTimeView != null) {
            // When the song list's static views exist, its scroll handle takes the light theme
            // colour.
            Fragment_Home_Songs.mScrollBar.setHandleColour(getThemeColorLight());
        }

        // Draw correct state of it
        if (fragmentID == 15 && !pressNextPrevious) {
            // In the player without next or previous pressed, the cover animator follows playback:
            // started the first time, resumed while playing, paused when stopped.
            if (isPlaying() && !CoverView.mStartAnimator.isStarted()) {
                CoverView.mStartAnimator.start();
            } else if (isPlaying() && CoverView.mStartAnimator.isStarted()) {
                CoverView.mStartAnimator.resume();
            } else if (!isPlaying() && CoverView.mStartAnimator.isStarted()) {
                CoverView.mStartAnimator.pause();
            }
        } else if (fragmentID == 15 && runningActivities != 0) {
            // After next or previous while an activity is started, a first refresh cancels a
            // running cover animation and a later one restarts it and clears the flag, so the
            // refresh after that follows playback again.
            if (Fragment_Player.mCoverView.isRunning()) {
                CoverView.mStartAnimator.cancel();
            } else {
                CoverView.mStartAnimator.start();
                pressNextPrevious = false;
            }
        }

        // Each fragment ID refreshes its own views: the carousel gets a title with the current
        // song and reset recents, the song list retints only for the playing playlist, and the
        // player and playlist start a background cross-fade and show themeArt.
        if (fragmentID == 10) {
            setToolbarText(getString(R.string.menu_main), getServiceMusic().musicPlayed.getMusic(context).getMusic().getTitle());

            Fragment_Home_Carousel fragment = (Fragment_Home_Carousel) getSupportFragmentManager().findFragmentById(R.id.container_body);
            Fragment_Home_Carousel.mRecentsAdapter.refreshRecentList();
            fragment.refreshRecentTitleName();
            fragment.scrollReset();
        } else if (fragmentID == 12) {
            Fragment_Home_Songs fragment = (Fragment_Home_Songs) getSupportFragmentManager().findFragmentById(R.id.container_body);
            // Only the list of the playlist that is playing changes its theme.
            if (mServiceMusic.playlistPlayed.getPlaylistID() == fragment.getPlaylistID()) {
                fragment.refreshTheme(0);
            }
        } else if (fragmentID == 15) {
            // 400 ms in all gives eight frames of 50 ms each.
            new smoothBackgroundChange(context,
                    mServiceMusic.musicPlayed.getMusic(context).getCover(),
                    R.drawable.cover0,
                    400).execute(); // Try to create a smooth background with an animation :)
            setToolbarText(getServiceMusic().musicPlayed.getMusic(context).getTitle(), getServiceMusic().musicPlayed.getMusic(context).getArtist());
            Fragment_Player.mCoverView.setImageBitmap(getThemeArt());
        } else if (fragmentID == 20) {
            // 300 ms gives eight frames of 300 / 8 = 37 ms each after integer division, 296 ms in
            // all.
            new smoothBackgroundChange(context,
                    mServiceMusic.musicPlayed.getMusic(context).getCover(),
                    R.drawable.cover0,
                    300).execute(); // Try to create a smooth background with an animation :)
            Fragment_Playlist.mCoverView.setImageBitmap(getThemeArt());
            setToolbarText(getString(R.string.menu_playlist), mServiceMusic.playlistPlayed.getPlaylistName());
        }
    }

    /**
     * Set a smooth background image when the art changes
     */
    public class smoothBackgroundChange extends AsyncTask<Void, Void, AnimationDrawable> {
        /**
         * Loads the next cover thumbnail, derives its colours and builds eight blended frames from
         * the blurred old and new thumbnails; then, on the main thread, it plays them on the
         * background view and animates the fab tint. As an inner class it reads and writes this
         * activity's theme fields directly.
         */
        private Context mContext;
        private long mNextAlbumId;
        private int mDefaultCover;
        private int mDuration;
        /**
         * Colours of the next cover, computed in doInBackground and applied in onPostExecute: icon
         * colour, vibrant tint and light colour.
         */
        private int nextColor, nextColorVibrant, nextColorLight;
        /**
         * Captured when the task is created, from the fragment active then; it stays null for IDs
         * without a fab, and then no button is touched.
         */
        private PlayPauseButton fab;

        smoothBackgroundChange(Context context, long nextAlbumId, int defaultCover, int duration) {
            mContext = context;
            mNextAlbumId = nextAlbumId;
            mDefaultCover = defaultCover;
            mDuration = duration;

            // Get the actual fab for the selected fragment
            if (fragmentID == 10) {
                fab = Fragment_Home_Carousel.mFabView;
            } else if (fragmentID == 11) {
                fab = Fragment_Home_Playlists.mFabView;
            } else if (fragmentID == 12) {
                fab = Fragment_Home_Songs.mFabView;
            } else if (fragmentID == 15) {
                fab = Fragment_Player.mFabView;
            } else if (fragmentID == 20) {
                fab = Fragment_Playlist.mFabView;
            }
        }

        @Override
        protected AnimationDrawable doInBackground(Void... params) {
            // The next cover is decoded at blurScaled size with mDefaultCover as the fallback
            // resource and copied with createBitmap.
            Bitmap nextThumbnail = Bitmap.createBitmap(Utils.getCoverBitamp(
                    mContext,
                    mNextAlbumId,
                    mDefaultCover,
                    blurScaled));

            // If the new cover equals the current thumbnail pixel for pixel, no frames are built
            // and onPostExecute only refreshes the fab icon.
            if (getThemeThumbnail() != null && nextThumbnail.sameAs(getThemeThumbnail())) {
                return null;
            }

            // Just in case
            if (getThemeThumbnail() == null) { // Actual cover thumbnail is empty
                // With no thumbnail yet, the current song's cover becomes the starting image and
                // the current theme colours are derived from it, so the first fade and tint start
                // from that cover instead of the white defaults.
                setThemeThumbnail(Utils.getCoverBitamp(
                        mContext,
                        mServiceMusic.musicPlayed.getMusic(mContext).getCover(),
                        R.drawable.cover0,
                        blurScaled));

                // Generate the initial dominant and light color with the current art
                Palette palette = Palette.from(getThemeThumbnail()).generate();
                // Fallback chain: vibrant swatch, else muted, else white; the light colour uses
                // light vibrant, else light muted, else white.
                setThemeColorVibrant(palette.getVibrantColor(palette.getMutedColor(ContextCompat.getColor(mContext, R.color.colorWhite))));
                setThemeColorLight(palette.getLightVibrantColor(palette.getLightMutedColor(ContextCompat.getColor(mContext, R.color.colorWhite))));
                setThemeColorFab(findColorFrom(getThemeColorVibrant()));
            }

            // Get color out of the nextThumbnail
            Palette palette = Palette.from(nextThumbnail).generate();
            nextColorVibrant = palette.getVibrantColor(palette.getMutedColor(ContextCompat.getColor(mContext, R.color.colorWhite)));
            nextColorLight = palette.getLightVibrantColor(palette.getLightMutedColor(ContextCompat.getColor(mContext, R.color.colorWhite)));
            nextColor = findColorFrom(nextColorVibrant);

            // Adjust brightness of the next thumbnail if needed
            int brightnessCorrection = Utils.getBrightnessCorrection(nextThumbnail);
            // A non-zero correction adjusts the thumbnail before blurring, and this adjusted image
            // is what is stored as the new thumbnail.
            if (brightnessCorrection != 0) {
                nextThumbnail = Utils.doBrightness(nextThumbnail, brightnessCorrection);
            }

            // Blur the next thumbnail and the current one
            Bitmap blurNextThumb = Utils.blur(nextThumbnail, mPreferences.getSettingsUIBlurIntensity());
            // Both blurs use the preference intensity, capped at 25 in onCreate.
            Bitmap blurThumb = Utils.blur(getThemeThumbnail(), mPreferences.getSettingsUIBlurIntensity());

            AnimationDrawable smoothAnimation = new AnimationDrawable();

            // Create all fade in animated frames of the background art
            for (int i = 32; i <= 256; i += 32) {
                // Alpha steps 32, 64 and so on up to 256 make eight frames; the last is clamped to
                // 255 in blendImages, so the sequence ends on the new cover. Each frame shows for
                // mDuration / 8 ms.
                smoothAnimation.addFrame(new BitmapDrawable(mContext.getResources(),
                                blendImages(blurScaled, i, blurThumb, blurNextThumb)),
                        (mDuration / 8));
            }

            // Set new cover thumbnail
            setThemeThumbnail(nextThumbnail);

            // The frames hold new bitmaps from blendImages, so the two blurred inputs can be
            // recycled once all frames exist.
            blurNextThumb.recycle();
            blurThumb.recycle();
            return smoothAnimation;
        }

        @Override
        protected void onPostExecute(AnimationDrawable result) {
            if (result == null) {
                if (fab != null) {
                    fab.showPlay(isPlaying());
                }
            } else {
                mCoverBackView.setImageDrawable(result);
                // One-shot, so the animation stops on its last frame, the new cover, instead of
                // looping.
                result.setOneShot(true);
                result.start();

                if (fab != null) {
                    // Change colors
                    fab.setColor(nextColor);
                    fab.showPlay(isPlaying());
                    // Runs from the current vibrant colour, read here before setThemeColors below
                    // overwrites it, to the next one; ArgbEvaluator blends each channel instead of
                    // treating the colour ints as plain numbers.
                    ObjectAnimator animator = ObjectAnimator.ofInt(fab, "backgroundTint", getThemeColorVibrant(), nextColorVibrant);
                    animator.setDuration(mDuration);
                    animator.setEvaluator(new ArgbEvaluator());
                    animator.setInterpolator(new DecelerateInterpolator(2));

                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                            // Each animated colour is applied as the button's background tint
                            // list.
                            int animatedValue = (int) valueAnimator.getAnimatedValue();
                            fab.setBackgroundTintList(ColorStateList.valueOf(animatedValue));
                        }
                    });
                    // Theme colours are saved only when frames were built, so an unchanged cover
                    // keeps the old ones.
                    animator.start();
                }

                // Save the new theme colors
                setThemeColors(nextColorVibrant, nextColorLight, nextColor);
            }
        }
    }

    // Broadcast for finish all activities at once
    public final BroadcastReceiver finishBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs when the local "finish" broadcast registered in onCreate arrives: the service
            // references are dropped and finishAffinity closes this activity and those below it in
            // the task.
            Log.i(TAG, "Finish Broadcast.");
            Application_Extend.getInstance().trackEvent("Application", "Activity", "Close");

            // Stop Minima if it is running
            setServiceKill();

            // Finish all acivities
            finishAffinity();
        }
    };

    // Load an asynctask with the Manager (loading in background) interface for receiving a callback.
    public class AsyncTaskLoader extends AsyncTask<Integer, Integer, Integer> {
        /**
         * Callback supplied by startManager and called with the result on the main thread.
         */
        AsyncResponse response = null;
        AsyncTaskLoader(AsyncResponse asyncResponse) {
            response = asyncResponse;
        }
        @Override
        protected Integer doInBackground(Integer... params) {
            Log.i(TAG, "Starting manager.");
            // Load the Manager Class to import music to service arraylist
            Manager manager = new Manager(getApplicationContext(), mPreferences, mServiceMusic, songAsked);
            // Only the Manager constructor is called here, with the service to fill; its
            // timePassed, cast to int, is passed on, and startManager's callback treats 0 as no
            // music found.
            return (int) manager.timePassed;
        }
        @Override
        protected void onPostExecute(Integer result) {
            // onPostExecute runs on the main thread, so processFinish may change views and commit
            // fragments.
            response.processFinish(result);
        }
    }

    // Interface for allowing a callback of the counted time on loading the manager
    public interface AsyncResponse {
        /**
         * Receives the value returned by doInBackground, which startManager's callback reads as
         * the loading result.
         */
        void processFinish(int output);
    }
}
