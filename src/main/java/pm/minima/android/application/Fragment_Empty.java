package pm.minima.android.application;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;

import pm.minima.android.R;
import pm.minima.android.manager.Manager;

/**
 * Fragment: No music screen
 */
public class Fragment_Empty extends Fragment {

    // Service
    private CallbacksInterface mActivity;

    // Preferences
    private Preferences mPreferences;
    private Vibrator mVibrate;

    // Attach fragment
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // If the context does not implement the interface, the exception is only printed and
            // mActivity stays null.
            mActivity = (CallbacksInterface) context;
        } catch (ClassCastException castException) {
            /** The activity does not implement the listener. */
            castException.printStackTrace();
        }
    }

    /**
     * Track screen view
     */
    @Override
    public void onResume() {
        super.onResume();
        Application_Extend.getInstance().trackScreenView("No music");
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // Load interface
        final View rootView = inflater.inflate(R.layout.fragment_empty, container, false);

        // 0 tells the activity that the no-music screen is showing.
        mActivity.setFragment(0);

        // Set toolbar title/subtitle
        mActivity.setToolbarText(getString(R.string.app_name), getString(R.string.introduction_error));

        // No-music image and check button
        ImageView Loader = (ImageView) rootView.findViewById(R.id.nomusic);
        Button uCheck = (Button) rootView.findViewById(R.id.check);

        // Preferences
        mPreferences = new Preferences(getContext());
        mVibrate = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);

        // Button press and release animations
        final Animation ButtonAnimationDown = AnimationUtils.loadAnimation(getContext(), R.anim.animation_bouton_down);
        final Animation ButtonAnimationUp = AnimationUtils.loadAnimation(getContext(), R.anim.animation_bouton_up);

        // Add margin button according to navigation bar height
        int paddingBottom = mActivity.getPaddingBottom(getContext());
        // The navigation bar height is added on top of the layout's own margin. For example, 16 px
        // from the layout plus a 48 px bar gives 64 px.
        if (paddingBottom > 0){
            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) uCheck.getLayoutParams();
            marginParams.bottomMargin += paddingBottom;
        }

        // Blinking animation on the no-music image
        AlphaAnimation animationAlert = new AlphaAnimation(1f, 0.5f);
        animationAlert.setDuration(1000);
        animationAlert.setRepeatMode(Animation.REVERSE);
        animationAlert.setRepeatCount(Animation.INFINITE);
        animationAlert.setInterpolator(new AccelerateDecelerateInterpolator());
        Loader.startAnimation(animationAlert);

        uCheck.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {

                    // Motion down
                    case MotionEvent.ACTION_DOWN:
                        v.startAnimation(ButtonAnimationDown);

                        if(mPreferences.getSettingsUIVibration()){
                            // Gives a 5 ms tick, and only when the vibration setting is on.
                            mVibrate.vibrate(5);
                        }
                        // Consuming ACTION_DOWN is what lets this listener receive the matching
                        // ACTION_UP.
                        return true;

                    // Motion up
                    case MotionEvent.ACTION_UP:
                        v.startAnimation(ButtonAnimationUp);

                        // Queries every audio row on external storage. The manager starts only
                        // when the query returns a cursor with rows.
                        Cursor cursor = getContext().getContentResolver().query(
                                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,null,null, null);;
                        if (cursor != null) {
                            if (cursor.moveToFirst())
                            {
                                new AsyncTaskLoader().execute();
                                cursor.close();
                            }
                            cursor.close();
                        }
                        return true;
                }
                // Other actions, such as move or cancel, are left unconsumed.
                return false;
            }
        });

        return rootView;
    }

    // Runs the manager in a background thread; a non-zero result means it found something
    public class AsyncTaskLoader extends AsyncTask<Integer, Integer, Integer> {
        @Override
        protected Integer doInBackground(Integer... params) {

            Log.i("MINIMA","Starting manager.");

            // The Manager constructor does the work on this background thread. Its timePassed is
            // cast to int, and only its comparison with zero is used. The activity is its context,
            // as this screen may be left while the scan runs.
            Manager manager = new Manager((Application_Main) mActivity, mPreferences, mActivity.getServiceMusic(), null);
            return (int) manager.timePassed;
        }

        @Override
        protected void onPostExecute(Integer result) {

            // result is non-zero if the manager found something
            if(result != 0){
                // The last song is loaded before the carousel replaces this screen, so the
                // carousel starts with it.
                ((Application_Main) mActivity).loadDefaultPlaylist();
                mActivity.loadLastSong();

                // A screen left while the scan ran has no fragment manager: the songs are loaded
                // and the screen the user went to stays.
                FragmentManager fragmentManager = getFragmentManager();
                if (fragmentManager == null) return;
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.setCustomAnimations(
                        R.anim.animation_player_opening_close,
                        R.anim.animation_player_opening_open,
                        R.anim.animation_player_closing_close,
                        R.anim.animation_player_closing_open);
                // Replace removes this fragment from container_body, which also stops the blinking
                // animation.
                fragmentTransaction.replace(R.id.container_body, new Fragment_Home_Carousel());
                fragmentTransaction.commit();

            }
        }
    }
}
