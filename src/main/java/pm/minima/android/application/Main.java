/*
 * Hosts the music player's screens. It binds to ServiceMusic, asks for runtime permissions, reads
 * songs and albums from MediaStore into Items.ItemsList and Cards.CardsList, and swaps fragments
 * in container_body according to the integer fragmentID. Views, flags, colors and the current
 * cover live in public static fields, so fragments and static helpers can reach them without a
 * reference to the activity. onCreate reassigns these fields for each new instance. After binding,
 * onServiceConnected leads through the permission checks to refreshCoverCache, which shows the
 * explorer fragment. refreshUI and the smoothBackgroundChange task then keep the toolbar, play
 * buttons, cover and background colors in step with the current song.
 */
package pm.minima.android.application;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.transition.TransitionInflater;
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
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.commit451.nativestackblur.NativeStackBlur;

import java.io.File;
import java.io.FileDescriptor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import pm.minima.android.R;
import pm.minima.android.music.CurrentMusic;
import pm.minima.android.music.CurrentPlaylist;
import pm.minima.android.music.OpenPlaylist;
import pm.minima.android.music.ServiceMusic;
import pm.minima.android.navigation.NavigationDrawer;
import pm.minima.android.navigation.NavigationDrawerAdapter;
import pm.minima.android.playlist_cards.Cards;
import pm.minima.android.playlist_explorer.Items;
import pm.minima.android.playpausebutton.FloatingActionMenu;
import pm.minima.android.scrollbar.IndicatorAlphabet;
import pm.minima.android.scrollbar.IndicatorDate;
import pm.minima.android.views.CoverView;

/**
 * Receives drawer clicks through onDrawerItemSelected, and registers itself with the service
 * through setCallbacks once the binder arrives.
 */
public class Main extends AppCompatActivity implements NavigationDrawer.FragmentDrawerListener, ServiceMusic.ServiceCallbacks {

    // ---------------------------------------------- DESIGN ----------------------------------------------
    Toolbar mToolbar;
    DrawerLayout mDrawer;
    static public TextView mTitle;
    static public TextView mSubTitle;
    static public View mDot;
    static public EditText mSearchBar;
    static public ImageButton mSearch;
    /**
     * Full-screen image behind the content; smoothBackgroundChange and BlurBackground draw the
     * blurred cover into it.
     */
    static public ImageView mCoverBackView;
    static public boolean showCover = true;
    /**
     * Re-entry guard for closePlayer. closePlayer only runs its fade while this is true and clears
     * it at once, so a second back press during the fade starts nothing.
     */
    static public boolean makeAction = true;
    /**
     * Set to true as soon as showing starts, and back to false only when hiding finishes. The
     * search button therefore ignores taps until the collapse animation ends.
     */
    static public boolean searchBarVisible = false;
    static public boolean betaVersion = false;
    NavigationDrawer drawerFragment;
    static public boolean drawerOpen = false;
    static public boolean settingSectionIsOpen = false;
    static public boolean updaterSectionIsOpen = false;
    static public boolean settingSubSectionIsOpen = false;
    static public boolean pressNextPrevious = false;
    /**
     * While false, loadMusics picks or restores a first song and findMusicPlaying runs. Once true,
     * onStart and onStop swap the playback notification, and refreshDurations draws times.
     */
    static public boolean firstMusicAsBeenLaunch = false;
    static public Preferences PREFS;
    /**
     * Cleared in onRequestPermissionsResult when phone-state access is refused, so playback keeps
     * running through calls.
     */
    static public boolean pauseOnIncomingCall = true;
    /**
     * Read by closePlayer to choose the toolbar text shown after the player closes: the playlist
     * name or the current song.
     */
    static public boolean openPlayerFromPlaylist = false;
    /**
     * Raised by tagFinder whenever a title or artist is taken from a file name. The loaders then
     * sort Items.ItemsList, because those rows arrive out of the query's order.
     */
    static public boolean needComparator = false;
    /**
     * Cover of the song shown now. smoothBackgroundChange blends from it to the new cover and then
     * replaces it. While it is null, no cross-fade is built.
     */
    static public Bitmap albumArt;
    /**
     * Filled from the cover's Palette in smoothBackgroundChange. The FAB, its icons and the
     * scrollbar handles are tinted with it.
     */
    static public int colorVibrant = Color.WHITE;
    static public int colorLight = Color.WHITE;
    /**
     * Number of started, not yet stopped instances. onStart and onStop test it for zero to hand
     * playback control between the UI and the notification.
     */
    static public int runningActivities = 0;
    static public Vibrator Vibration;
    /**
     * Used by hideKeyboard, convertDpToPx and the screen-size helpers. It must be assigned in
     * onCreate before any of them runs.
     */
    static public AppCompatActivity mActivity;
    static public int moveSongFrom = 30;

    // ---------------------------------------- ANIMATIONS USED -------------------------------------------
    static public Animation ButtonAnimationGrowUp;
    static public Animation ButtonAnimationDown;
    static public Animation ButtonAnimationUp;
    static public Animation ButtonRotate;
    static public Animation ButtonRotateFull;

    // --------------------------------------------- MEDIASTORE -------------------------------------------
    static public Uri MediaURI = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    static public Uri AlbumURI = android.provider.MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;

    // ---------------------------------------- CALLBACK AND CLIENTS --------------------------------------
    public ServiceMusic mMusic = null;

    /**
     * True from onServiceConnected until onServiceDisconnected. bindService skips binding while it
     * is set, and onDestroy unbinds only when it is set.
     */
    public boolean mServiceRunning = false;

    /**
     * Which screen is shown: 0 explorer, 1 playlist, 2 updater, 3 settings, 5 albums, 10
     * full-screen player. The refresh methods and onBackPressed branch on it.
     */
    static public int fragmentID;
    /**
     * IDs of albums with exactly one track, collected by loadAlbums. loadMusicsFromAlbum adds
     * their songs to the synthetic "others" album.
     */
    static public List <Long> oneTrackAlbumsIDs = new ArrayList<Long>();
    /**
     * Index in Items.ItemsList of the current song, set while loading the list.
     */
    static public int musicPlaying = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("Application", "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.application);

        // ------------------------------------------ MULTITASKING VIEW ---------------------------
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Gives the recents screen the application icon and a white header color. The label is
            // null, so the task keeps its default label.
            ActivityManager.TaskDescription MultiTaskingView = new ActivityManager.TaskDescription(null,
                    BitmapFactory.decodeResource(getResources(), R.mipmap.icon_application),
                    ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
            setTaskDescription(MultiTaskingView);
        }

        // ------------------------------------------- DECLARATIONS USED OTHER CLASS --------------------------
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // These static fields now point at this instance's views, which the static helpers and
        // other classes use.
        mTitle = (TextView) findViewById(R.id.title_title);
        mSubTitle = (TextView) findViewById(R.id.title_artist);
        mDot = findViewById(R.id.notification_dot);
        mSearch = (ImageButton) findViewById(R.id.toolbar_search);
        mSearchBar = (EditText) findViewById(R.id.searchbar);
        mCoverBackView = (ImageView) findViewById(R.id.background);

        setSupportActionBar(mToolbar);

        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Add padding top according to device
        ((ViewGroup.MarginLayoutParams) mToolbar.getLayoutParams()).topMargin = getStatusBarHeight(this);

        // Hide Shadows
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mDrawer.setElevation(0);
        }
        mDrawer.setDrawerShadow(new ColorDrawable(Color.TRANSPARENT), GravityCompat.START);
        // A transparent scrim keeps the content behind the open drawer from being dimmed.
        mDrawer.setScrimColor(Color.TRANSPARENT);

        // ------------------------------------------ DRAWER MENU ---------------------------------------------

        drawerFragment = (NavigationDrawer) getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
        // Ties the drawer fragment to this DrawerLayout and the toolbar toggle. setDrawerListener
        // then routes item clicks to onDrawerItemSelected.
        drawerFragment.setUp(R.id.fragment_navigation_drawer, mDrawer, mToolbar);
        drawerFragment.setDrawerListener(this);

        // -------------------------------------- LOAD ANIMATIONS -----------------------------------------------

        ButtonAnimationGrowUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.animation_bouton_growup);
        ButtonAnimationDown = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.animation_bouton_down) ;
        ButtonAnimationUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.animation_bouton_up);
        ButtonRotate = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.animation_bouton_up_rotation);
        ButtonRotateFull = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.animation_bouton_up_rotation_full);

        // --------------------------------- MINIMA PREFERENCES AND OTHER -------------------------------------
        mActivity = this;
        PREFS = new Preferences(getApplicationContext());
        Vibration = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        // ---------------------------------------- LOADING PARAMETERS ------------------------------------------

        if(PREFS.getSettingsUIScreenOn())
        {
            // Keeps the display awake while this window is shown, if the screen-on setting is
            // enabled.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // ---------------------------------------- SEARCHBAR ACTION & ANIMATIONS ----------------------------------------

        mSearch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // A 5 ms vibration as touch feedback, only when the vibration setting is on.
                if (PREFS.getSettingsUIVibration()) {
                    Vibration.vibrate(5);
                }

                if (!searchBarVisible) {
                    showSearchBar(getApplicationContext());
                }
            }
        });

        mSearchBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int DRAWABLE_RIGHT = 2;

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // The tap counts as a press on the right-hand compound drawable when it lands
                    // within that drawable's width plus 36 dp of the bar's right edge. For
                    // example, with right edge 1080 px, a drawable 72 px wide and 36 dp = 108 px
                    // at density 3, any raw X of 900 or more clears the search.
                    if(event.getRawX() >= (mSearchBar.getRight() - mSearchBar.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width()) - convertDpToPx(36)) {
                        if (PREFS.getSettingsUIVibration()) {
                            Vibration.vibrate(5);
                        }
                        resetSearch(getApplicationContext());
                        // Consuming the event keeps the EditText from placing the cursor or
                        // opening the keyboard for this tap.
                        return true;
                    }
                }
                return false;
            }
        });

        mSearchBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // Trimming means a query of only spaces filters with an empty string. The
                    // adapter filters only on the keyboard's search action, not on each key.
                    String filterString = mSearchBar.getText().toString().trim();
                    Fragment_Explorer.mItemsAdapter.getFilter(filterString);
                    hideKeyboard(getApplicationContext());
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("Application", "onStart");
        // Binds on every start; bindService itself skips the call while already connected.
        bindService();
        // The test runs before the counter goes up. It therefore sees whether no instance was
        // visible, which is when the notification had taken over. mMusic is still null on a first
        // start because binding completes later.
        if(runningActivities == 0 && firstMusicAsBeenLaunch)
        {
            if(mMusic != null)
            {
                mMusic.deleteNotification();
            }
        }
        runningActivities++;
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("Application", "onStop");
        runningActivities--;
        // When the last visible activity stops and a song has been started, the playback
        // notification takes over, if the service is connected, as onStart checks too.
        if(runningActivities == 0 && firstMusicAsBeenLaunch && mMusic != null)
        {
            ApplicationExtend.getInstance().trackScreenView("Notification");
            mMusic.createNotification();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinds, so the connection keeps neither this activity nor a second binding when a new
        // instance binds again.
        if (mServiceRunning) unbindService();
    }

    @Override
    public void onBackPressed() {

        // Each press handles only the first matching state, in this order: drawer, full-screen
        // player, search bar, settings sections, updater section, album view, updater or settings
        // page, playlist, albums. If none matches, the task goes to the background.
        if (drawerOpen) {
            NavigationDrawer.closeDrawer();
        } else {

            // IF FULLSCREEN PLAYER
            if (fragmentID == 10) {
                closePlayer();
            }

            else if (searchBarVisible) {
                resetSearch(getApplicationContext());
                hideSearchBar(getApplicationContext());
            }

            // CLOSING SETTINGS SECTION
            else if (settingSubSectionIsOpen || settingSectionIsOpen)
            {
                Fragment_Settings.closeSection(getApplicationContext());
            }

            else if(updaterSectionIsOpen)
            {
                Fragment_Updater.closeSection(getApplicationContext());
            }

            // BACK TO ALL MUSICS FROM AN ALBUM
            else if (!OpenPlaylist.directoryAllMusicsOpen() && fragmentID == 0)
            {
                // An album is open in the explorer, so reload the full list of songs.
                loadMusics(getApplicationContext());
            }
            else if (fragmentID == 2 || fragmentID == 3)
            {
                // From the updater or settings page, back returns to the explorer without
                // shared-element transitions.
                openExplorer(false);
            }

            else {

                // OPEN EXPLORER IF IN PLAYLIST FRAGMENT
                if(fragmentID == 1) {
                    // Leaving the playlist screen animates the shared views back into the explorer
                    // on Lollipop and later.
                    openExplorer(true);
                }
                else if(fragmentID == 5)
                {
                    openExplorer(false);
                }
                // SEND THE APP TO THE BACKGROUND
                else
                {
                   // Moves the whole task behind other apps instead of finishing the activity, so
                   // the service binding and the loaded lists stay as they are.
                   moveTaskToBack(true);
                }
            }
        }
    }

    // ---------------------------------------- DRAWER MENU CLICK ACTION ---------------------------------------------

    @Override
    public void onDrawerItemSelected(View view, int position) {
        displayView(position);
    }

    public void displayView(int position) {
        // Choosing a drawer entry leaves any settings or updater subsection.
        settingSubSectionIsOpen = false;
        settingSectionIsOpen = false;
        updaterSectionIsOpen = false;
        // fragmentID changes before the new fragment exists. The refresh methods called meanwhile
        // already treat the target screen as open.
        fragmentID = position;
        Fragment fragmentView = null;

        // The explorer's expanded FAB menu is folded before the screen changes.
        if(FloatingActionMenu.isOpened()) {
            Fragment_Explorer.mFabExpand.toggle(FloatingActionMenu.mIsAnimated);
        }

            switch(position)
            {
                case 0:
                    mTitle.setText(CurrentMusic.getTitle());
                    mSubTitle.setText(CurrentMusic.getArtist());
                    mSearch.setVisibility(View.VISIBLE);
                    fragmentView = new Fragment_Explorer();
                    break;

                case 1:
                    mTitle.setText(getString(R.string.menu_playlist));
                    mSubTitle.setText(CurrentPlaylist.getPlaylistName());
                    mSearch.setVisibility(View.INVISIBLE);
                    fragmentView = new Fragment_Playlist();
                    break;

                case 2:
                    {
                        mTitle.setText(getString(R.string.updater_global));
                        if(betaVersion)
                        {
                            mSubTitle.setText(getString(R.string.updater_sub_beta, getCurrentVersion(getApplicationContext())));
                        }
                        else
                        {
                            mSubTitle.setText(getString(R.string.updater_sub, getCurrentVersion(getApplicationContext())));
                        }
                        mSearch.setVisibility(View.INVISIBLE);
                        fragmentView = new Fragment_Updater();
                    }
                    break;

                case 3:
                    mTitle.setText(getString(R.string.settings_global));
                    mSubTitle.setText(getString(R.string.settings_sub));
                    mSearch.setVisibility(View.INVISIBLE);
                    fragmentView = new Fragment_Settings();
                    break;

                case 4:
                    // Entry 4 shuts the app down. It leaves fragmentView null, so no transaction
                    // follows.
                    mMusic.deleteApplication();
                    finishAffinity();
                    break;

                case 5:
                    mTitle.setText(getString(R.string.menu_main));
                    mSubTitle.setText(CurrentMusic.getTitle());
                    mSearch.setVisibility(View.INVISIBLE);
                    fragmentView = new Fragment_Albums();
                    break;
            }

        // Any position without a case also leaves fragmentView null. fragmentID still takes the
        // new value, but the shown fragment stays.
        if (fragmentView != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.container_body, fragmentView);
            fragmentTransaction.commit();
        }
    }


    // ---------------------------------------- MAIN UI CHANGE BY MUSIC PLAYING ---------------------------------------------

    public void refreshCoverCache()
    {
        Log.d("Application", "Initialisation");


        // Display intro if first launch
        if(PREFS.getEvolution() == 0) {
            // Evolution 0 marks a first launch. It is set to 2 before the dialog, so the welcome
            // message appears only once.
            PREFS.setEvolution(2);
            new android.support.v7.app.AlertDialog.Builder(this)
                    .setMessage(getResources().getString(R.string.app_welcome))
                    .setCancelable(true)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }

        // Make sure that nothing is open
        settingSubSectionIsOpen = false;
        settingSectionIsOpen = false;
        updaterSectionIsOpen = false;

        // Reset UI for Explorer Fragment
        mTitle.setText(CurrentMusic.getTitle());
        mSubTitle.setText(CurrentMusic.getArtist());
        mSearch.setVisibility(View.VISIBLE);
        // Resets to the explorer, matching the toolbar text set just above.
        fragmentID = 0;

        Fragment fragmentView = new Fragment_Explorer();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.container_body, fragmentView);
        // This can run from the permission or service-connection callbacks, possibly after the
        // state was saved. Allowing state loss avoids the IllegalStateException a plain commit
        // would throw then.
        fragmentTransaction.commitAllowingStateLoss();
    }

    // ---------------------------------------- PLAYER ACTION OPEN CLOSE ---------------------------------------------

    public void openExplorer (boolean sharedElement)
    {
        // Close settings
        settingSectionIsOpen = false;
        settingSubSectionIsOpen = false;

        // Apply the toolbar
        mTitle.setText(CurrentMusic.getTitle());
        mSubTitle.setText(CurrentMusic.getArtist());
        // Reset UI for Explorer Fragment
        showToolbarSearch(getApplicationContext());

        // Show the cover
        showCover = true;
        // Fragment_Explorer.mCoverView is the view of the explorer instance still held by that
        // static field. It is made visible before the replacement explorer is created.
        Fragment_Explorer.mCoverView.setVisibility(View.VISIBLE);

        // Moves the drawer highlight back to entry 0 and redraws the list, so the menu matches the
        // explorer.
        NavigationDrawer.lastClick = 0;
        NavigationDrawerAdapter.selected_item = 0;
        NavigationDrawer.mDrawerList.getAdapter().notifyDataSetChanged();

        // The shared-element path pairs five Fragment_Playlist views by their transition names and
        // adds the transaction to the back stack. Older systems or a false flag use plain slide
        // animations instead.
        if (sharedElement && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            Fragment_Playlist.mScrollBar.setVisibility(View.INVISIBLE);

            Fragment fragment = new Fragment_Explorer();
            fragment.setSharedElementEnterTransition(TransitionInflater.from(this).inflateTransition(R.transition.transition_shared_element_enter));
            fragment.setSharedElementReturnTransition(TransitionInflater.from(this).inflateTransition(R.transition.transition_shared_element_return));

            getSupportFragmentManager().beginTransaction()
                    .addSharedElement(Fragment_Playlist.mTimeView, ViewCompat.getTransitionName(Fragment_Playlist.mTimeView))
                    .addSharedElement(Fragment_Playlist.mDurationView, ViewCompat.getTransitionName(Fragment_Playlist.mDurationView))
                    .addSharedElement(Fragment_Playlist.mProgressView, ViewCompat.getTransitionName(Fragment_Playlist.mProgressView))
                    .addSharedElement(Fragment_Playlist.mCoverView, ViewCompat.getTransitionName(Fragment_Playlist.mCoverView))
                    .addSharedElement(Fragment_Playlist.mFabView, ViewCompat.getTransitionName(Fragment_Playlist.mFabView))
                    .replace(R.id.container_body, fragment)
                    .addToBackStack(null)
                    .commit();


        } else {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.animation_player_opening_close, R.anim.animation_player_opening_open, R.anim.animation_player_closing_close, R.anim.animation_player_closing_open);
            fragmentTransaction.replace(R.id.container_body, new Fragment_Explorer());
            fragmentTransaction.commit();
        }
    }

    public void closePlayer() {
        // Clearing the flag first blocks a second close while the fade runs.
        if(makeAction) {
            makeAction = false;

            if(FloatingActionMenu.isOpened()) {
                Fragment_Explorer.mFabExpand.toggle(FloatingActionMenu.mIsAnimated);
            }

            // Four slide-out animations, one for each player control from far left to far right,
            // started together when the fade starts.
            final Animation hideControlsLeftLeft = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.animate_controls_left_left);
            final Animation hideControlsLeft = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.animate_controls_left);
            final Animation hideControlsRight = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.animate_controls_right);
            final Animation hideControlsRightRight = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.animate_controls_right_right);

            // The cover overlay fades from opaque to invisible over transition_duration_coverback.
            // Its listener drives the rest of the close.
            AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0f);
            alphaAnimation.setDuration(getResources().getInteger(R.integer.transition_duration_coverback));

            Animation.AnimationListener AnimListener = new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                    Fragment_Player.closePlaylistButton();
                    Fragment_Player.pAdd.startAnimation(hideControlsLeftLeft);
                    Fragment_Player.pPrevious.startAnimation(hideControlsLeft);
                    Fragment_Player.pNext.startAnimation(hideControlsRight);
                    Fragment_Player.pLoop.startAnimation(hideControlsRightRight);

                    // Stop the cover rotation
                    if(CoverView.mStartAnimator.isStarted()) {
                        CoverView.mStartAnimator.cancel();
                    }
                }
                public void onAnimationRepeat(Animation animation) {
                }
                public void onAnimationEnd(Animation animation) {
                    Fragment_Player.mCoverHoverView.setVisibility(View.INVISIBLE);
                    // Popping the back stack removes the player fragment and shows the screen
                    // below it. This happens only after the fade has ended.
                    getSupportFragmentManager().popBackStack(); // Remove du BackStack local, detruire
                    // false reuses the stored colorVibrant and albumArt instead of starting a new
                    // background blend.
                    refreshUI(getApplicationContext(), false);

                    // The player was opened from the playlist, so the toolbar goes back to the
                    // playlist title.
                    if(openPlayerFromPlaylist) {
                        mTitle.setText(getString(R.string.menu_playlist));
                        mSubTitle.setText(CurrentPlaylist.getPlaylistName());
                    }
                    else {
                        Fragment_Explorer.mScrollBar.setVisibility(View.VISIBLE);
                        mTitle.setText(CurrentMusic.getTitle());
                        mSubTitle.setText(CurrentMusic.getArtist());
                    }
                }
            };

            alphaAnimation.setAnimationListener(AnimListener);
            Fragment_Player.mCoverHoverView.startAnimation(alphaAnimation);
        }
    }

    // ---------------------------------------- SERVICES ---------------------------------------------
    ServiceConnection mConnection = new ServiceConnection() {

        // Android calls this only when the service's process ends unexpectedly, not on unbind. The
        // null checks in isPlaying and the other wrappers cover this gap.
        public void onServiceDisconnected(ComponentName name) {
            mMusic = null;
            mServiceRunning = false;
            Log.d("Service", "Disconnected");
        }

        public void onServiceConnected(ComponentName name, IBinder service) {

            // The cast holds only because ServiceMusic runs in this process and returns its
            // LocalBinder.
            ServiceMusic.LocalBinder mLocalBinder = (ServiceMusic.LocalBinder)service;
            mMusic = mLocalBinder.getMusicInstance();
            // Registering this activity lets the service call back into the UI; a new instance
            // registers again on its own connection.
            mMusic.setCallbacks(Main.this); // register
            mServiceRunning = true;
            Log.d("Service", "Connected");
            ApplicationExtend.getInstance().trackEvent("Event", "Application", "Launch");
            // If new Android, we need to ask permissions
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // From Marshmallow on, the lists load only after the permission flow reaches
                // refreshCoverCache. Older systems grant permissions at install and load at once.
                checkAndRequestPermissions();
            }
            else {
                // dont forget to load cover
                refreshCoverCache();
            }
        }
    };

    public void unbindService() {
        // Calls the framework's unbindService with the stored connection.
        unbindService(mConnection);
    }

    public void bindService() {

        // Skipping while connected avoids a second binding on each onStart.
        if (!mServiceRunning) {
            Log.d("Service", "Connection...");
            Intent mIntent = new Intent(this, ServiceMusic.class);
            // Starting the service as well as binding it lets playback outlive the binding, since
            // a started service keeps running after its clients unbind.
            startService(mIntent);
            bindService(mIntent, mConnection,Context.BIND_AUTO_CREATE);
        }
    }

    public ServiceMusic getServiceMusic() {
        return mMusic;
    }

    // ---------------------------------------- PERMISSIONS STUFF - SINCE M ---------------------------------------------

    public void checkAndRequestPermissions() {
        int permissionReadFiles  = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int permissionWriteFiles  = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permissionListenStatePhone  = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);

        List<String> listPermissionsNeeded = new ArrayList<>();

        // Read and write are always requested as a pair if either one is missing.
        if (permissionReadFiles != PackageManager.PERMISSION_GRANTED || permissionWriteFiles != PackageManager.PERMISSION_GRANTED) {
            Log.d("PERMISSION", "Permission read/write missing");
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (permissionListenStatePhone != PackageManager.PERMISSION_GRANTED) {
            Log.d("PERMISSION", "Permission read phone state missing");
            listPermissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);
        }

        if (!listPermissionsNeeded.isEmpty()) {
            Log.e("PERMISSION", "Permission missing");
            // The request code 340 is matched in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 340);
        } else {
            Log.d("PERMISSION", "All Permissions are granted");
            // dont forget to load cover
            refreshCoverCache();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Map<String, Integer> perms;

        Log.d("PERMISSION", "Permission callback called");

        switch (requestCode) {
            // Only the request code sent by checkAndRequestPermissions is handled; any other code
            // is ignored.
            case 340: {
                // Fill with results
                perms = new HashMap<>();
                // Both checked permissions start as granted. Any permission left out of this
                // request, because it was already held, still counts as granted. Example: only
                // READ_PHONE_STATE was asked and refused, so read stays granted and the
                // phone-state branch runs.
                perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);

                // Check all permissions
                if (grantResults.length > 0) {
                    // All Permissions
                    for (int i = 0; i < permissions.length; i++)
                        perms.put(permissions[i], grantResults[i]);
                    // Check for storage and phone state
                    if (perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                            && perms.get(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                        // All Permissions Granted
                        Log.d("PERMISSION", "Both permisions are now granted");

                        // Storage and phone state are both held, so the UI and song list can load.
                        refreshCoverCache();

                    } else if (perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                            && perms.get(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                        Log.d("PERMISSION", "Can't continue, read permission is disabled");
                        // The rationale check is false when the user chose not to be asked again.
                        // In that case the else branch closes the activity without a dialog.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            new AlertDialog.Builder(this)
                                    .setTitle(getResources().getString(R.string.messagebox_title_permission))
                                    .setMessage(getResources().getString(R.string.messagebox_message_permission_files))
                                    .setCancelable(false)
                                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            Log.d("PERMISSION", "Check again for permissions");
                                            // Cancel runs the check again, which asks the system
                                            // for the permissions again.
                                            checkAndRequestPermissions();
                                        }
                                    })
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            Log.e("PERMISSION", "User doesn't want the program read his music so it doesnt' work, app is closing");
                                            // Choosing yes accepts closing, because the songs
                                            // cannot be read without storage access.
                                            finish();
                                        }
                                    })
                                    .show();
                        } else {
                            Log.e("PERMISSION", "User doesn't want the program read his music by default, app is closing");
                            finish();
                        }
                    } else if (perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                            && perms.get(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                        Log.d("PERMISSION", "Continue but cant pause music on call");
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
                            new AlertDialog.Builder(this)
                                    .setTitle(getResources().getString(R.string.messagebox_title_permission))
                                    .setMessage(getResources().getString(R.string.messagebox_message_permission_phone_state))
                                    .setCancelable(false)
                                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            Log.d("PERMISSION", "Check again for permissions");
                                            checkAndRequestPermissions();
                                        }
                                    })
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            Log.e("PERMISSION", "User doesn't want the program read state phone, app work without this feature");
                                            // Without phone-state access the app keeps working but
                                            // no longer pauses for calls.
                                            pauseOnIncomingCall = false;
                                            refreshCoverCache();
                                        }
                                    })
                                    .show();
                        } else {
                            Log.e("PERMISSION", "User doesn't want the program read state phone by default, app work without this feature");
                            pauseOnIncomingCall = false;
                            refreshCoverCache();
                        }
                    }
                   else if (perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                           && perms.get(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                        Log.d("PERMISSION", "There is no permission granted, error");
                        // The dialog needs both rationale flags true; if either is false the
                        // activity finishes at once. A result array of length zero skips every
                        // branch, so nothing loads until the check runs again.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                                && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
                            new AlertDialog.Builder(this)
                                    .setTitle(getResources().getString(R.string.messagebox_title_permission))
                                    .setMessage(getResources().getString(R.string.messagebox_message_permission_files))
                                    .setCancelable(false)
                                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            Log.d("PERMISSION", "Check again for permissions");
                                            checkAndRequestPermissions();
                                        }
                                    })
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            Log.e("PERMISSION", "User doesn't want the program can use permissions, app is closing");
                                            finish();
                                        }
                                    })
                                    .show();
                        } else {
                            Log.e("PERMISSION", "User doesn't want the program can use permissions by default, app is closing");
                            finish();
                        }
                    }
                }
            }
            break;
        }
    }

    // ------------------------------------------------- METHODS USED OTHER CLASS -------------------------------------------------

    public boolean isPlaying() {
        // Reports false while no service is bound.
        return mMusic != null && mMusic.isPlaying();
    }

    public int getCurrentPosition() {
        // Returns 0 while unbound; otherwise the media player's position, which refreshDurations
        // treats as milliseconds.
        return mMusic != null ? mMusic.MusicPlayer.getCurrentPosition() : 0;
    }

    public void seekTo(int value) {
        if (mMusic != null) {
            mMusic.MusicPlayer.seekTo(value);
        }
    }

    // ---------------------------------------- SEARCHBAR ACTION & ANIMATIONS ---------------------------------------------


    public static void showSearchBar(final Context context)
    {
        // Before Lollipop, an XML expand animation is used. The bar becomes visible when it
        // starts, and focus and keyboard come when it ends.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Animation expand = AnimationUtils.loadAnimation(context, R.anim.animate_search_expand);
            expand.setInterpolator(new DecelerateInterpolator());
            expand.setAnimationListener(new Animation.AnimationListener() {

                public void onAnimationStart(Animation animation) {
                    Main.mSearchBar.setVisibility(View.VISIBLE);
                    searchBarVisible = true;
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                    mSearchBar.requestFocus();
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(mSearchBar, InputMethodManager.SHOW_IMPLICIT);
                }
            });

            mSearchBar.startAnimation(expand);
        }
        else {
            // get the center for the clipping circle
            int cx = Main.mSearchBar.getWidth() - convertDpToPx(23);
            // The reveal circle is centred 23 dp left of the bar's right edge, at half its height.
            // The radius reaches the far left corner. Example: width 900 px, 23 dp = 69 px at
            // density 3, so cx = 831. Height 144 gives cy = 72 and a radius of about 834.1.
            int cy = Main.mSearchBar.getHeight() / 2;

            // get the final radius for the clipping circle
            float finalRadius = (float) Math.hypot(cx, cy);

            // create the animator for this view (the start radius is zero)
            Animator anim = ViewAnimationUtils.createCircularReveal(Main.mSearchBar, cx, cy, 0, finalRadius);
            // The circular reveal starts before the view is made visible in the same frame, so the
            // clip grows from radius zero.
            anim.start();
            Main.mSearchBar.setVisibility(View.VISIBLE);
            searchBarVisible = true;
            mSearchBar.requestFocus();
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mSearchBar, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void hideSearchBar(final Context context) {

        // Mirrors showSearchBar, but the view stays visible until its animation ends, because the
        // collapse needs something to clip. searchBarVisible also turns false only at the end.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

            Animation collapse = AnimationUtils.loadAnimation(context, R.anim.animate_search_collapse);
            collapse.setInterpolator(new AccelerateInterpolator());
            collapse.setAnimationListener(new Animation.AnimationListener() {

                public void onAnimationStart(Animation animation) {
                    hideKeyboard(context);
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                   mSearchBar.setAlpha(1.0f);
                    Main.mSearchBar.setVisibility(View.INVISIBLE);
                    // Alpha goes back to 1 so the next expand starts fully opaque.
                    searchBarVisible = false;

                }

            });

            mSearchBar.startAnimation(collapse);
        } else {
            // get the center for the clipping circle
            int cx = Main.mSearchBar.getWidth() - convertDpToPx(23);
            int cy = Main.mSearchBar.getHeight() / 2;

            // get the final radius for the clipping circle
            float initialRadius = (float) Math.hypot(cx, cy);

            // create the animation (the final radius is zero)
            Animator anim = ViewAnimationUtils.createCircularReveal(Main.mSearchBar, cx, cy, initialRadius, 0);

            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    hideKeyboard(context);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // Marking the bar hidden only here blocks the search button from reopening it
                    // mid-animation.
                    searchBarVisible = false;
                    Main.mSearchBar.setAlpha(1.0f);
                    Main.mSearchBar.setVisibility(View.INVISIBLE);
                }
            });

            anim.start();
        }
    }

    public static void hideKeyboard(Context context) {

        // Focus is read from mActivity, not from context, which only supplies the input service.
        // When no view has focus, nothing is hidden.
        View v = mActivity.getCurrentFocus();

        if(v != null)
        {
            InputMethodManager imm = (InputMethodManager) (context.getSystemService(Context.INPUT_METHOD_SERVICE));
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    public static void resetSearch(Context context)
    {
        // The empty text and empty filter are applied before the collapse starts.
        mSearchBar.setText("");
        Fragment_Explorer.mItemsAdapter.getFilter("");
        hideSearchBar(context);
    }

    // ------------------------------------------ ANIMATE THE ALPHA CHANGE -------------------------------------------

    public static void hideToolbarSearch(final Context context)
    {
        // The fade uses transition_duration_fragments, and the button becomes INVISIBLE only when
        // the fade ends, so the fade can be seen.
        AlphaAnimation animationHide = new AlphaAnimation(1.0f, 0.0f);
        animationHide.setDuration(context.getResources().getInteger(R.integer.transition_duration_fragments));
        animationHide.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }
            public void onAnimationRepeat(Animation animation) {
            }
            public void onAnimationEnd(Animation animation) {
                mSearch.setVisibility(View.INVISIBLE);
            }
        });
        mSearch.startAnimation(animationHide);
    }

    public static void showToolbarSearch(final Context context)
    {
            // The view is set visible right after the fade-in starts; the animation draws it from
            // alpha 0 up to 1.
            AlphaAnimation animationShow = new AlphaAnimation(0.0f, 1.0f);
            animationShow.setDuration(context.getResources().getInteger(R.integer.transition_duration_coverback));
            mSearch.startAnimation(animationShow);
            mSearch.setVisibility(View.VISIBLE);
    }

    // --------------------------------  LOAD ALL THE MUSICS  -------------------------------

    public void loadAlbums(Context context)
    {
        // Rebuilds the album cards. It needs OpenPlaylist to hold the full song count, which
        // loadMusics sets just before calling it.
        String ORDER = " ASC";

        // Only CardsList is cleared; oneTrackAlbumsIDs keeps earlier entries.
        if (Cards.CardsList.size() > 0) {
            Cards.CardsList.clear();
        }

        if (!PREFS.getCardsSortAsc()) {
            ORDER = " DESC";
        }

        String[] Columns = { android.provider.BaseColumns._ID, android.provider.MediaStore.Audio.AlbumColumns.ALBUM, android.provider.MediaStore.Audio.AlbumColumns.NUMBER_OF_SONGS };

        // Sorted by album key in the direction of the cards sort setting.
        Cursor cursor = context.getContentResolver().query(AlbumURI, Columns, null, null, android.provider.MediaStore.Audio.Media.ALBUM_KEY + ORDER);

        if (cursor != null) {
            // move(0) leaves the cursor before the first row, so the loop's first moveToNext lands
            // on row 0.
            cursor.move(0);

            int totalTracks = 0;
            while (cursor.moveToNext()) {
                long id = cursor.getLong(cursor.getColumnIndex(android.provider.BaseColumns._ID));
                int tracks = Integer.parseInt(cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Audio.AlbumColumns.NUMBER_OF_SONGS)));
                String name = cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Audio.AlbumColumns.ALBUM));

                // An album becomes a card only if it has a real name and more than one track.
                // Blank, "<unknown>", the localized unknown and the localized others names are
                // skipped.
                if (name != null && !name.isEmpty() && !name.equals("") && !name.equals(" ") && !name.equals("<unknown>") && !name.equals(context.getString(R.string.unknown)) && !name.equals(context.getString(R.string.others)) && tracks > 1) {
                    Cards.add("PLAYLIST_ALBUM", id, name, tracks);
                    totalTracks += tracks;
                }

                // One-track albums are recorded by ID, whatever their name, so loadMusicsFromAlbum
                // can put their songs under the "others" card.
                if(tracks == 1)
                {
                    oneTrackAlbumsIDs.add(id);
                }
            }

            // Tracks not covered by any card go into one synthetic card. Example: 120 songs in the
            // open playlist and cards summing to 100 tracks give an others card of 20. When the
            // sum matches, no card is added.
            int unknowTracks = OpenPlaylist.getSize() - totalTracks;
            if (unknowTracks != 0) {
                // The fixed ID 123456789 is the marker that loadMusicsFromAlbum tests for to
                // gather these leftover songs.
                Cards.add("PLAYLIST_ALBUM", 123456789, context.getString(R.string.others), unknowTracks);
            }
            cursor.close();
        }

        // Sorting follows the cards' natural ordering, after the synthetic card is added.
        Collections.sort(Cards.CardsList);

        // The adapter is told to redraw, and then only the cards count text is refreshed.
        Fragment_Explorer.mCardsAdapter.notifyDataSetChanged();

        refreshTextMusic(context, true, false);
    }

    public void loadMusics(Context context)
    {
        // Cleared here; tagFinder raises it again if any title or artist comes from a file name.
        needComparator = false;

        if (Items.ItemsList.size() > 0) {
            Items.ItemsList.clear();
        }

        // A null projection returns every column, since duration, IDs, path, tags and display name
        // are all read.
        Cursor cursor = context.getContentResolver().query(MediaURI, null, null, null, null);

        if(cursor != null) {
            cursor.move(0);
            while (cursor.moveToNext()) {

                // DURATION is in milliseconds and the exclude setting is in seconds. With a
                // setting of 30, songs of 30000 ms or less are left out. Items store the duration
                // in whole seconds.
                long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));

                // COMPARE MUSIC DURATION WITH THE PREFERENCE FOR EXCLUDE DURATION
                if (duration > (PREFS.getSettingsPlayerExcludeMusic() * 1000)) {
                    long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                    long cover = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                    long date = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DATE_MODIFIED));
                    String filename = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                    String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                    String album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                    String name = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                    // Returns title, artist and album in that order, with gaps filled from the
                    // display name.
                    String[] tags = tagFinder(context, title, artist, album, name);
                    Items.add(id, cover, duration / 1000, date, filename, tags[0], tags[1], tags[2]);
                }
            }
            cursor.close();

            // With no songs, only the empty-list texts are set. The method returns before opening
            // the playlist and loading albums.
            if(Items.ItemsList.size() == 0)
            {
                refreshTextMusic(context, false, true);
                return;
            }
            else
            {
                Random music = new Random();
                int songRandom = 0;

                // GENERATE A FIRST MUSIC ONLY IF YOU LAUNCH THE APP AS NEVER BEEN LAUNCHED, OR IF MEMORY WAS KILLED
                if(!firstMusicAsBeenLaunch)
                {
                    // The random pick runs even when a saved song is restored; findMusicPlaying
                    // uses it as its fallback.
                    songRandom = music.nextInt(Items.ItemsList.size());

                    // Restore the saved song if its file still exists
                    if (new File(PREFS.getCurrentMusicFilename("minima_unknown_directory/none.mp3")).exists()) {

                        // The saved song is rebuilt from the stored preference fields, not from
                        // the fresh query.
                        CurrentMusic.newMusic(context, 0,
                                PREFS.getCurrentMusicID(0),
                                PREFS.getCurrentMusicCover(0),
                                PREFS.getCurrentMusicDuration(0),
                                PREFS.getCurrentMusicDate(0),
                                PREFS.getCurrentMusicFilename(null),
                                PREFS.getCurrentMusicTitle(null),
                                PREFS.getCurrentMusicArtist(null),
                                PREFS.getCurrentMusicAlbum(null));

                        // Sorting before the search means the index found below matches the order
                        // shown in the list.
                        if(needComparator)
                            Collections.sort(Items.ItemsList);

                        long currentMusicID = PREFS.getCurrentMusicID(0);

                        // Setting i to the size ends the loop at the first matching ID.
                        for (int i = 0; i < Items.ItemsList.size(); i++) {
                            if (Items.ItemsList.get(i).getID() == currentMusicID) {
                                musicPlaying = i;
                                i = Items.ItemsList.size();
                            }
                        }
                    } else {

                        // No valid saved file, so the randomly chosen row becomes the current
                        // song, and its index is stored as musicPlaying.
                        CurrentMusic.newMusic(context, 0
                                , Items.ItemsList.get(songRandom).getID(),
                                Items.ItemsList.get(songRandom).getCover(),
                                Items.ItemsList.get(songRandom).getDuration(),
                                Items.ItemsList.get(songRandom).getDate(),
                                Items.ItemsList.get(songRandom).getFilename(),
                                Items.ItemsList.get(songRandom).getTitle(),
                                Items.ItemsList.get(songRandom).getArtist(),
                                Items.ItemsList.get(songRandom).getAlbum());

                        musicPlaying = songRandom;
                    }

                    // true makes refreshUI start a background cross-fade for the new cover.
                    refreshUI(context, true); // Change the UI

                    // The current playlist becomes the full song list, with ID 0.
                    CurrentPlaylist.newPlaylist(0, context.getString(R.string.musics_all));
                }

                // Sorts the rows when any tags came from file names, before the adapter is told to
                // redraw.
                if(needComparator)
                    Collections.sort(Items.ItemsList);

                if(Fragment_Explorer.mItemsAdapter != null) {
                    Fragment_Explorer.mItemsAdapter.notifyDataSetChanged();
                }

                // Finds the saved song's index again in the now sorted list and may start
                // playback.
                findMusicPlaying(context, songRandom);
            }
        }

        // Records the open list as all songs, ID 0, with its size. loadAlbums reads this size to
        // work out the others card.
        OpenPlaylist.open(0, context.getString(R.string.musics_all), Items.ItemsList.size());

        // Albums load after the songs so the leftover count matches the list just built.
        loadAlbums(context);

        refreshTextMusic(context, false, true);
    }

    public void loadMusicsFromAlbum(long albumID, String albumName, Context context)
    {
        // Repeats the loadMusics query, but keeps only songs whose album ID matches. For the
        // synthetic others ID, it keeps songs whose album is blank or unknown, or that belong to a
        // one-track album.
        needComparator = false;

        if (Items.ItemsList.size() > 0) {
            Items.ItemsList.clear();
        }

        Cursor cursor = context.getContentResolver().query(MediaURI, null, null, null, null);

        if(cursor != null) {
            cursor.move(0);
            while (cursor.moveToNext()) {

                long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));

                // COMPARE MUSIC DURATION WITH THE PREFERENCE FOR EXCLUDE DURATION
                if (duration > (PREFS.getSettingsPlayerExcludeMusic() * 1000)) {

                    long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                    long cover = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                    long date = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DATE_MODIFIED));
                    String filename = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                    String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                    String album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));

                    // ALBUM_ID is compared with the requested album's ID.
                    if (cover == albumID)
                    {
                        String name = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                        String[] tags = tagFinder(context, title, artist, album, name);
                        Items.add(id, cover, duration / 1000, date, filename, tags[0], tags[1], tags[2]);
                    }
                    else if(albumID == 123456789)
                    {
                       // A null album becomes "", so the string tests below can run.
                       if (album == null)
                            album = "";
                        // Only reached for the synthetic album. It matches when the song's album
                        // is blank, "<unknown>" or one of the two localized labels, and the
                        // requested name is one of those labels. It also matches any song from a
                        // one-track album.
                        if ((album.isEmpty() && albumName.equals(context.getString(R.string.unknown)))
                                || (album.equals(" ") && albumName.equals(context.getString(R.string.unknown)))
                                || (album.equals("") && albumName.equals(context.getString(R.string.unknown)))
                                || (album.equals("<unknown>") && albumName.equals(context.getString(R.string.unknown)))
                                || (album.isEmpty() && albumName.equals(context.getString(R.string.others)))
                                || (album.equals(" ") && albumName.equals(context.getString(R.string.others)))
                                || (album.equals("") && albumName.equals(context.getString(R.string.others)))
                                || (album.equals("<unknown>") && albumName.equals(context.getString(R.string.others)))
                                || (album.equals(context.getString(R.string.unknown)) && albumName.equals(context.getString(R.string.unknown)))
                                || (album.equals(context.getString(R.string.others)) && albumName.equals(context.getString(R.string.others)))
                                || (album.equals(context.getString(R.string.others)) && albumName.equals(context.getString(R.string.unknown)))
                                || (album.equals(context.getString(R.string.unknown)) && albumName.equals(context.getString(R.string.others)))
                                || oneTrackAlbumsIDs.contains(cover))
                        {
                            String name = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                            String[] tags = tagFinder(context, title, artist, album, name);
                            Items.add(id, cover, duration / 1000, date, filename, tags[0], tags[1], tags[2]);
                        }
                   }
                }
            }
            cursor.close();

            // Rows are sorted only when tagFinder set needComparator while this list was built.
            if(needComparator)
                Collections.sort(Items.ItemsList);

            Fragment_Explorer.mItemsAdapter.notifyDataSetChanged();
        }

        // The open playlist takes the album's ID, its name and the number of songs kept.
        OpenPlaylist.open(albumID, albumName, Items.ItemsList.size());

        refreshTextMusic(context, false, true);
    }

    // Tags check, fixer, shaper etc
    static public String[] tagFinder(Context context, String title, String artist, String album, String filename) {

        // Starts from the localized unknown artist; the file name may improve on it below.
        String tempArtist = context.getString(R.string.unknown_artist);
        String tempAlbum = album;

        // A null display name becomes the localized unknown string, so every split and contains
        // below has text to work on.
        if(filename == null)
            filename = context.getString(R.string.unknown);

        // Title missing: take it from a file name like "Artist - Title.ext"
        if (title == null || title.isEmpty() || title.equals("") || title.equals(" ") || title.equals("<unknown>")) {

            String tempTitle;

            if (filename.contains(" - ")) {

                String[] parts = filename.split(" - ", -1);

                // The title is the second piece with its last four characters cut off. Example:
                // "Artist - Title.mp3" gives "Title" and artist "Artist". Only the first two
                // pieces of the split are used; a piece of four characters or less gives "".
                tempTitle = parts[1].substring(0, Math.max(0, parts[1].length() - 4));
                tempArtist = parts[0];

                // Very short pieces are thrown out. Example: "A - B.mp3" splits into "A" and
                // "B.mp3", giving title "B" and artist "A". Both are one character long, so the
                // title becomes the whole file name and the artist the unknown label.
                if (tempTitle.length() <= 1) {
                    tempTitle = filename;
                }
                if (tempArtist.length() <= 1) {
                    tempArtist = context.getString(R.string.unknown_artist);
                }

                // File-name titles can fall anywhere in the query order, so the caller must sort.
                needComparator = true;
            } else {
                tempTitle = filename;
                tempArtist = context.getString(R.string.unknown_artist);
            }

            title = tempTitle;
        }

        // Artist missing: take it from the file name if not found yet
        if (artist == null || artist.isEmpty() || artist.equals("") || artist.equals(" ") || artist.equals("<unknown>")) {

            // Splits again only when the title step did not already give an artist. If the tag
            // artist exists, a name taken during the title step is dropped, because artist is only
            // replaced when missing.
            if (tempArtist.equals(context.getString(R.string.unknown_artist))  && filename.contains(" - ")) {

                needComparator = true;

                String[] parts = filename.split(" - ", -1);
                tempArtist = parts[0];

                if (tempArtist.length() <= 1) {
                    tempArtist = context.getString(R.string.unknown_artist);
                }
            }

            artist = tempArtist;
        }

        // Album missing
        if (tempAlbum == null || tempAlbum.isEmpty() || tempAlbum.equals(" ") || tempAlbum.equals("<unknown>")) {

            tempAlbum = "";
        }
        // Fixed order: title, artist, album. The loaders read indexes 0, 1 and 2.
        String[] tags = {title, artist, tempAlbum};

        return tags;
    }

    public void findMusicPlaying(final Context context, int songRandom)
    {
        // Runs only before a first song has been launched; later calls leave musicPlaying alone.
        if(!firstMusicAsBeenLaunch) {
            int i = 0;
            int itemPlaying = 0;
            // Looks for the saved ID, or for the random row's ID when none is saved. If no row
            // matches, the index stays 0.
            long currentID = PREFS.getCurrentMusicID(Items.ItemsList.get(songRandom).getID());

            while (i < Items.ItemsList.size()) {
                if (Items.ItemsList.get(i).getID() == currentID) {
                    itemPlaying = i;
                    // Setting i to the size, then the i++ below, ends the loop at the first match.
                    i = Items.ItemsList.size();
                }
                i++;
            }
            musicPlaying = itemPlaying;

            if(PREFS.getSettingsPlayerBolt())
            {
                Handler handler = new Handler();
                // The Handler uses the calling thread's looper. Play runs 1200 ms later, when the
                // auto-play setting is on.
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mMusic.play(context, true);
                    }
                },1200);
            }
        }
    }

     // ------------------------------------- PLAYLIST TEXTS -------------------------------------

    public void refreshTextMusic(Context context, boolean cards, boolean items)
    {

        if (items)
        {
            // The explorer texts show the song count: a "no music" label for 0, the singular
            // string for 1 and the plural string above 1.
            int listSizeItems = Items.ItemsList.size();

            // HIDE SCROLLBAR IF 7 ITEMS OR LESS IN THE LIST
            if(listSizeItems <= 7)
            {
                // With 7 or fewer rows the fast scrollbar is hidden; from 8 on it is shown.
                Fragment_Explorer.mScrollBar.setScrollBarHidden(true);
            }
            else
            {
                Fragment_Explorer.mScrollBar.setScrollBarHidden(false);
            }

            if (listSizeItems == 0) {
                Fragment_Explorer.mPlaylistItemsName.setText(context.getString(R.string.musics_no));
                Fragment_Explorer.mPlaylistItemsNumber.setText(context.getString(R.string.items_number, 0));
            } else if (listSizeItems == 1) {
                Fragment_Explorer.mPlaylistItemsName.setText(OpenPlaylist.getTheName());
                Fragment_Explorer.mPlaylistItemsNumber.setText(context.getString(R.string.items_number, listSizeItems));
            } else {
                Fragment_Explorer.mPlaylistItemsName.setText(OpenPlaylist.getTheName());
                Fragment_Explorer.mPlaylistItemsNumber.setText(context.getString(R.string.items_numbers, listSizeItems));
            }
        }
        if (cards)
        {
            int listSizeCards = Cards.CardsList.size();

            // Counts of 0 and 1 both use the singular cards string.
            if (listSizeCards <= 1)
            {
                Fragment_Explorer.mPlaylistCardsName.setText(context.getResources().getString(R.string.musics_albums));
                Fragment_Explorer.mPlaylistCardsNumber.setText(context.getString(R.string.cards_number, listSizeCards));
            } else {
                Fragment_Explorer.mPlaylistCardsName.setText(context.getResources().getString(R.string.musics_albums));
                Fragment_Explorer.mPlaylistCardsNumber.setText(context.getString(R.string.cards_numbers, listSizeCards));
            }
        }
    }

    // ------------------------------------- CHANGE UI COLOR -------------------------------------

    public static void refreshScrollColor(int backColor)
    {
        // A fragment's time view is checked for null before its scrollbar handle is tinted.
        if(Fragment_Explorer.mTimeView != null) {
            Fragment_Explorer.mScrollBar.setHandleColour(backColor);
        }
        if(Fragment_Playlist.mTimeView != null) {
            Fragment_Playlist.mScrollBar.setHandleColour(backColor);
        }
    }

    public static void refreshFabBackColor(int backColor) {

        // Only the FAB of the screen in fragmentID is tinted; the explorer also tints its three
        // menu buttons.
        if (fragmentID == 0) {
            Fragment_Explorer.mFabMenu1.setColorNormal(backColor);
            Fragment_Explorer.mFabMenu2.setColorNormal(backColor);
            Fragment_Explorer.mFabMenu3.setColorNormal(backColor);
            Fragment_Explorer.mFabView.setBackgroundTintList(ColorStateList.valueOf(backColor));
        } else if(fragmentID == 10) {
            Fragment_Player.mFabView.setBackgroundTintList(ColorStateList.valueOf(backColor));
        } else if(fragmentID == 1) {
            Fragment_Playlist.mFabView.setBackgroundTintList(ColorStateList.valueOf(backColor));
        }
        else if(fragmentID == 5) {
            Fragment_Albums.mFabView.setBackgroundTintList(ColorStateList.valueOf(backColor));
        }
    }

    public static void refreshFabIconColor(int backColor)
    {
        int nbWhiteColor = Color.WHITE;
        int nbDarkColor = Color.DKGRAY;
        int iconColor = nbWhiteColor;

        // Perceived darkness of the background color
        double a = 1 - (0.299 * Color.red(backColor) + 0.587 * Color.green(backColor) + 0.114 * Color.blue(backColor))/255;

        // The formula weights red, green and blue to give darkness, and below 0.25 icons turn dark
        // gray. Example: white gives a = 0, so dark icons. Yellow (255,255,0) gives 225.9/255 ≈
        // 0.886, so a ≈ 0.114 and dark icons. Mid-gray 128 gives a ≈ 0.498, so white icons.
        if (a < 0.25)
            iconColor = nbDarkColor;

        // For the explorer the icon color goes to the FAB. The menu buttons get matching black or
        // white drawables, using the same 0.25 threshold.
        if(fragmentID == 0 && Fragment_Explorer.mFabView != null) {
            Fragment_Explorer.mFabView.setColor(iconColor);
            if (a < 0.25)
            {
                Fragment_Explorer.mFabMenu1.setImageResource(R.drawable.ic_next_black_24dp);
                Fragment_Explorer.mFabMenu2.setImageResource(R.drawable.ic_previous_black_24dp);
                Fragment_Explorer.mFabMenu3.setImageResource(R.drawable.ic_open_black_24dp);
            }
            else
            {
                Fragment_Explorer.mFabMenu1.setImageResource(R.drawable.ic_next_white_24dp);
                Fragment_Explorer.mFabMenu2.setImageResource(R.drawable.ic_previous_white_24dp);
                Fragment_Explorer.mFabMenu3.setImageResource(R.drawable.ic_open_white_24dp);
            }
        } else if(fragmentID == 10) {
            Fragment_Player.mFabView.setColor(iconColor);
        } else if(fragmentID == 1) {
            Fragment_Playlist.mFabView.setColor(iconColor);
        }
        else if(fragmentID == 5) {
            Fragment_Albums.mFabView.setColor(iconColor);
        }
    }

    // ------------------------------------- BUTTONS UI ACTION -------------------------------------

    public void refreshFabIcon()
    {
        // Does nothing until the service is bound; isPlaying would always be false before that.
        if(mServiceRunning)
        {
            if(fragmentID == 0) {
                Fragment_Explorer.mFabView.showPlay(isPlaying());
            } else if(fragmentID == 10) {
                Fragment_Player.mFabView.showPlay(isPlaying());
            } else if(fragmentID == 1) {
                Fragment_Playlist.mFabView.showPlay(isPlaying());
            }
            else if(fragmentID == 5) {
                Fragment_Albums.mFabView.showPlay(isPlaying());
            }
        }
    }

    public static void refreshAscButtons()
    {
        // The cards sort button shows A-Z when sorting ascending and Z-A otherwise.
        if (PREFS.getCardsSortAsc()) {
            Fragment_Explorer.mPlaylistCardsAsc.setImageResource(R.drawable.ic_sort_by_alpha_white_24dp);
        } else {
            Fragment_Explorer.mPlaylistCardsAsc.setImageResource(R.drawable.ic_sort_by_zulu_white_24dp);
        }
    }

    public void refreshOrderButtons(Context context)
    {
        String titles = context.getString(R.string.musics_titles);
        String artists = context.getString(R.string.musics_artists);
        String recents = context.getString(R.string.musics_recent);

        // Title and artist sorts get an alphabet scroll indicator, and date_modified gets a date
        // indicator. Any other stored value changes neither the indicator nor the label.
        if(PREFS.getItemsSortBy().equals("title"))
        {
            Fragment_Explorer.mScrollBar.addIndicator(new IndicatorAlphabet(context));
            Fragment_Explorer.mPlaylistItemsOrder.setText(titles);
        }
        else if(PREFS.getItemsSortBy().equals("artist"))
        {
            Fragment_Explorer.mScrollBar.addIndicator(new IndicatorAlphabet(context));
            Fragment_Explorer.mPlaylistItemsOrder.setText(artists);
        }
        else if(PREFS.getItemsSortBy().equals("date_modified"))
        {
            Fragment_Explorer.mScrollBar.addIndicator(new IndicatorDate(context));
            Fragment_Explorer.mPlaylistItemsOrder.setText(recents);
        }
    }

    public static void refreshLoopShuffle()
    {
        // Loop mode 0 shows shuffle, 1 repeat all and 2 repeat one. Other values keep the current
        // icon.
        if (PREFS.getPlayerLoop() == 0) {
            Fragment_Player.pLoop.setImageResource(R.drawable.ic_shuffle_all_white_24dp);
        } else if (PREFS.getPlayerLoop() == 1) {
            Fragment_Player.pLoop.setImageResource(R.drawable.ic_repeat_all_white_24dp);
        } else if (PREFS.getPlayerLoop() == 2) {
            Fragment_Player.pLoop.setImageResource(R.drawable.ic_repeat_one_white_24dp);
        }
    }

    public static void refreshProgression(int position, int duration)
    {
        if(Fragment_Explorer.mTimeView != null) {
            // position is in tenths of a second and duration in seconds. Example: position 1234
            // and duration 240 show "2:03" of "4:00", with progress 1234 of a 2400 maximum.
            Fragment_Explorer.mTimeView.setText(DateUtils.formatElapsedTime(position / 10));
            Fragment_Explorer.mDurationView.setText(DateUtils.formatElapsedTime(duration));
            Fragment_Explorer.mProgressView.setProgress(position);
            Fragment_Explorer.mProgressView.setMax(duration * 10);
        }

        if(Fragment_Player.mTimeView != null)
        {
            Fragment_Player.mTimeView.setText(DateUtils.formatElapsedTime(position / 10));
            Fragment_Player.mDurationView.setText(DateUtils.formatElapsedTime(duration));
            Fragment_Player.mProgressView.setProgress(position);
            Fragment_Player.mProgressView.setMax(duration * 10);
        }

        if(Fragment_Playlist.mTimeView != null)
        {
            Fragment_Playlist.mTimeView.setText(DateUtils.formatElapsedTime(position / 10));
            Fragment_Playlist.mDurationView.setText(DateUtils.formatElapsedTime(duration));
            Fragment_Playlist.mProgressView.setProgress(position);
            Fragment_Playlist.mProgressView.setMax(duration * 10);
        }

    }

    public void refreshDurations() {

        if(firstMusicAsBeenLaunch) {
            // Milliseconds divided by 100 give tenths, as refreshProgression expects. Example:
            // 125400 ms becomes 1254, and 1254 / 10 = 125 s shows "2:05".
            int position = getCurrentPosition() / 100;
            int duration = (int) CurrentMusic.getDuration();

            if(Fragment_Explorer.mTimeView != null) {
                Fragment_Explorer.mTimeView.setText(DateUtils.formatElapsedTime(position / 10));
                Fragment_Explorer.mDurationView.setText(DateUtils.formatElapsedTime(duration));
            }

            if(Fragment_Player.mTimeView != null)
            {
                Fragment_Player.mTimeView.setText(DateUtils.formatElapsedTime(position / 10));
                Fragment_Player.mDurationView.setText(DateUtils.formatElapsedTime(duration));
            }

            if(Fragment_Playlist.mTimeView != null)
            {
                Fragment_Playlist.mTimeView.setText(DateUtils.formatElapsedTime(position / 10));
                Fragment_Playlist.mDurationView.setText(DateUtils.formatElapsedTime(duration));
            }
        }
    }

    // ------------------------------------- REFRESH WHOLE UI -------------------------------------

    public void refreshUI(Context context, boolean refreshWindows) {

        // The three flags capture fragmentID once, so the whole refresh works on the same screen
        // even if the field changes.
        final boolean explorerOpen = fragmentID == 0;
        final boolean playerOpen = fragmentID == 10;
        final boolean playlistOpen = fragmentID == 1;

        // true redraws for a song change and starts a new background blend. false reapplies the
        // stored colors and cover without new work.
        if (refreshWindows) {

            refreshFabIcon();

            if (explorerOpen || playerOpen) {
                mTitle.setText(CurrentMusic.getTitle());
                mSubTitle.setText(CurrentMusic.getArtist());
            } else if (playlistOpen) {
                mTitle.setText(context.getString(R.string.menu_playlist));
                mSubTitle.setText(CurrentPlaylist.getPlaylistName());
            }

            // In the player, outside a next or previous press, cover rotation follows playback:
            // start if not started, resume if playing, pause if stopped.
            if (!pressNextPrevious && playerOpen) {

                if(isPlaying() && !CoverView.mStartAnimator.isStarted()) {
                    CoverView.mStartAnimator.start();
                } else if(isPlaying() && CoverView.mStartAnimator.isStarted()) {
                    CoverView.mStartAnimator.resume();
                } else if(!isPlaying() && CoverView.mStartAnimator.isStarted()) {
                    CoverView.mStartAnimator.pause();
                }
            }

            // Change background if next/previous pressed
            if (pressNextPrevious && playerOpen && runningActivities != 0) {
                // After next or previous, a cover still rotating is cancelled and the blend waits
                // for a later call. Otherwise rotation restarts, the flag is cleared and the blend
                // runs.
                if (Fragment_Player.mCoverView.isRunning()) {
                    CoverView.mStartAnimator.cancel();
                } else {
                    CoverView.mStartAnimator.start();
                    pressNextPrevious = false;

                    new smoothBackgroundChange(context).execute();
                }
            }
             else
                new smoothBackgroundChange(context).execute();
        } else {

            // The stored colorVibrant is applied straight away, since no Palette pass runs on this
            // path.
            refreshFabIcon();
            refreshFabBackColor(colorVibrant);
            refreshFabIconColor(colorVibrant);
            refreshScrollColor(colorVibrant);

            if (!pressNextPrevious && playerOpen) {

                // The player cover gets the stored albumArt before its rotation state is updated.
                Fragment_Player.mCoverView.setImageBitmap(albumArt);

                if(isPlaying() && !CoverView.mStartAnimator.isStarted()) {
                    CoverView.mStartAnimator.start();
                } else if(isPlaying() && CoverView.mStartAnimator.isStarted()) {
                    CoverView.mStartAnimator.resume();
                } else if(!isPlaying() && CoverView.mStartAnimator.isStarted()) {
                    CoverView.mStartAnimator.pause();
                }
            }
        }

        // Change text for Explorer Fragment
        if(explorerOpen) {
            // The explorer also refreshes sort buttons, time texts, both list counts and its cover
            // image.
            refreshAscButtons();
            refreshOrderButtons(context);
            refreshDurations();
            // Change text Items / Cards
            refreshTextMusic(context,true,true);
            Fragment_Explorer.mCoverView.setImageBitmap(albumArt);

        } else if(playerOpen) {
            refreshDurations();
            refreshLoopShuffle();
        } else if(playlistOpen) {
            Fragment_Playlist.mCoverView.setImageBitmap(albumArt);
            Fragment_Playlist.mItemsAdapter.notifyDataSetChanged();
        }
    }

    // ------------------------------------- SMOOTH BACKGROUND TASK -------------------------------------

    public static class smoothBackgroundChange extends AsyncTask<Void,Void,Bitmap>
    {
        /**
         * Frames are added in the background; the drawable is set and started in onPostExecute on
         * the UI thread.
         */
        private AnimationDrawable smoothAnimation = new AnimationDrawable();
        private Context mContext;
        private Bitmap newAlbumArt;

        public smoothBackgroundChange(Context context) {
            this.mContext = context;
            // The new cover is fetched in the constructor, on the thread that creates the task,
            // with argument 640.
            newAlbumArt = getAlbumCoverBitamp(CurrentMusic.getCover(), mContext, 640);
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            // The blur intensity setting is read on each run, so a changed setting takes effect on
            // the next song.
            int blur = PREFS.getSettingsUIBlurIntensity();

            // Both covers are scaled to 200 x 200 before blurring. This keeps the blur cheap and
            // gives blendImages equal sizes.
            Bitmap newCover = NativeStackBlur.process(Bitmap.createScaledBitmap(newAlbumArt, 200, 200, true), blur);

            if (albumArt != null) {
                Bitmap oldCover = NativeStackBlur.process(Bitmap.createScaledBitmap(albumArt, 200, 200, true), blur);

                // Alpha steps of 17 from 0 to 255 give 16 frames of 50 ms each, so the cross-fade
                // from the old cover to the new one lasts 800 ms.
                for (int i = 0; i <= 255; i+=17) {
                    smoothAnimation.addFrame(new BitmapDrawable(mContext.getResources(), blendImages(200, i, oldCover, newCover)), 50);
                }
            }
            else
            {
                // With no previous cover there is nothing to fade from, so the animation holds
                // just the new blurred cover.
                smoothAnimation.addFrame(new BitmapDrawable(mContext.getResources(), newCover), 0);
            }
            // The result value is unused; the frames are passed through the smoothAnimation field.
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap result)
        {
            // Plays once and stops on its last frame, which is the new cover at full alpha.
            mCoverBackView.setImageDrawable(smoothAnimation);
            smoothAnimation.setOneShot(true);
            smoothAnimation.start();
            // albumArt changes only after the animation starts, so the next run blends from this
            // cover.
            albumArt = newAlbumArt;

            // During a next or previous press the cover views are left alone; only the background
            // changes here.
            if(!pressNextPrevious) {
                if(Fragment_Explorer.mCoverView != null) {
                    Fragment_Explorer.mCoverView.setImageBitmap(newAlbumArt);
                }

                if(Fragment_Player.mCoverView != null)
                {
                    Fragment_Player.mCoverView.setImageBitmap(newAlbumArt);
                }

                if(Fragment_Playlist.mCoverView != null)
                {
                    Fragment_Playlist.mCoverView.setImageBitmap(newAlbumArt);
                }
            }

            //GENERATING COLORS
            Palette.Builder p = new Palette.Builder(newAlbumArt);
            // The palette is computed asynchronously. The FAB and scrollbar colors update later,
            // when onGenerated runs.
            p.generate(new Palette.PaletteAsyncListener() {
                public void onGenerated(Palette palette) {

                    // The vibrant color falls back to the muted color, then to white. The light
                    // color falls back to light vibrant, then light muted, then the colorLight
                    // resource.
                    colorVibrant = palette.getVibrantColor(palette.getMutedColor(ContextCompat.getColor(mContext, R.color.colorWhite)));
                    colorLight = palette.getLightVibrantColor(palette.getLightMutedColor(ContextCompat.getColor(mContext, R.color.colorLight)));

                    refreshFabBackColor(colorVibrant);
                    refreshFabIconColor(colorVibrant);
                    refreshScrollColor(colorVibrant);
                }
            });
        }
    }

    // -------------------------------- TOOLS ONLY FOR COVER ---------------------------------------------

    public static Bitmap blendImages(int size, int blendAlpha, Bitmap bitmap1, Bitmap bitmap2)
    {
        // getConfig can return null for some bitmaps; the output then falls back to ARGB_8888.
        Bitmap.Config conf = bitmap1.getConfig();
        if (conf == null)
            conf = Bitmap.Config.ARGB_8888;

        Bitmap output = Bitmap.createBitmap(size, size, conf);
        Canvas c = new Canvas(output);

        // The first bitmap is drawn opaque and the second on top with blendAlpha. At 0 only the
        // first shows; at 255 the second covers it where it is opaque.
        c.drawBitmap(bitmap1,0, 0, null);

        Paint paint = new Paint();
        paint.setAlpha(blendAlpha);
        c.drawBitmap(bitmap2, 0, 0, paint);

        return output;
    }

    public static void BlurBackground(int blur)
    {
        Bitmap albumCover;

        // Blurs the stored cover again at the given intensity. It does nothing while no cover is
        // loaded.
        if (albumArt != null) {
            albumCover = Bitmap.createScaledBitmap(albumArt, 200, 200, true);
            albumCover = NativeStackBlur.process(albumCover, blur);
            mCoverBackView.setImageBitmap(albumCover);
        }
    }

    // ------------------------------- TOOLS -------------------------------------

    public static int generateRandom(long nombre)
    {
        // Example: nombre 100 leaves nbDepart at 13, so randomSub is drawn from 0 to 6 (100 / 13 =
        // 7). A draw of 50 with randomSub 4 returns 46; a draw of 3 with randomSub 5 returns 3
        // unchanged.
        int nbDepart = 13;
        if(nbDepart > nombre)
        {
            nbDepart = (int)nombre;
        }

        int nbFinal = (int)nombre;
        int randomPhase = 0;

        Random generatedGlobal = new Random();
        Random generatedSub = new Random();

        // The main draw lies from 0 to nombre - 1. Subtracting randomSub only when it is smaller
        // keeps the result non-negative.
        int randomGenerated = generatedGlobal.nextInt(nbFinal);
        int randomSub = generatedSub.nextInt(nbFinal / nbDepart);

       // Below 13, nbDepart equals nombre, so nombre / nbDepart is 1 and randomSub is always 0;
       // the result is then just the main draw.
       if(randomGenerated > randomSub)
       {
           randomPhase = randomGenerated - randomSub;
       }
       else
       {
           randomPhase = randomGenerated;
       }

        return randomPhase;

    }

    public static boolean isNetworkAvailable(Context context) {

        final String TAG = "NetworkAvailable";
        boolean nReturn = false;

        try
        {
            // Any exception while asking the connectivity service is reported as no connection.
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // Any non-null active network counts as available; its connected state is not checked.
            if(activeNetwork != null)
            {
                Log.e(TAG, "Device connected to the internet");
                nReturn = true;
            }
            else
            {
                Log.e(TAG, "Device not connected to the internet");
            }
        }
        catch (Exception ex) {
            Log.e(TAG, "Device not connected to the internet");
        }
        return nReturn;
    }


    public static int convertDpToPx(int dp)
    {
        // Uses mActivity's display density and truncates toward zero. Example: 36 dp at density
        // 3.0 gives 108 px, and 23 dp at 2.625 gives 60.375, which becomes 60.
        Resources r = mActivity.getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    public static int getStatusBarHeight(Context context) {
        int result = 0;
        // Looks up the system's status_bar_height dimension by name, and returns 0 when the
        // platform has none.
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

    public static int getPaddingBottom(Context context)
    {
        int value = 0;
        Point p = getNavigationBarSize(context);

        // From Lollipop on, the navigation bar height is added only when a bar was detected (p.x
        // non-zero). Before Lollipop it is added whenever the dimension exists.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && p.x != 0) || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            int resourceId = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0) {
                value = value + getNavigationBarHeight(context);
            }
        }
        return value;
    }

    public static Point getNavigationBarSize(Context context) {
        // The gap between the usable and the real screen size shows where the navigation bar is.
        Point appUsableSize = getAppUsableScreenSize(context);
        Point realScreenSize = getRealScreenSize(context);

        // navigation bar on the right
        if (appUsableSize.x < realScreenSize.x) {
            // Right-side bar. Example: real 1920 x 1080 and usable 1794 x 1080 give Point(126,
            // 1080).
            return new Point(realScreenSize.x - appUsableSize.x, appUsableSize.y);
        }

        // navigation bar at the bottom
        if (appUsableSize.y < realScreenSize.y) {
            // Bottom bar. Example: real 1080 x 1920 and usable 1080 x 1794 give Point(1080, 126).
            // Equal sizes on both axes fall through to an empty Point, meaning no bar.
            return new Point(appUsableSize.x, realScreenSize.y - appUsableSize.y);
        }

        // navigation bar is not present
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

        // Before API 17 the size stays 0 x 0, so getNavigationBarSize never finds a bar there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(size);
        }
        return size;
    }

    public static int getScreenWidth() {
        DisplayMetrics dm = new DisplayMetrics();
        // Width and height come from the default display's metrics, through mActivity's window
        // manager.
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;

    }

    public static int getScreenHeight() {
        DisplayMetrics dm = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }
}
