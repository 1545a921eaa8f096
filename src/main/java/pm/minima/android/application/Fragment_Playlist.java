/*
 * Shows the queue of the running music service as a reorderable list, with playlist totals and a
 * cover that opens the full player. onCreateView stores each looked-up view in the static fields,
 * applies the host's bottom padding, and builds the list through loadDatas only when the host
 * already has a music service. loadDatas attaches a drag/swipe adapter over the service's playlist
 * and then fills the count and duration labels. Releasing a touch on the cover calls openPlayer,
 * which replaces this fragment with Fragment_Player on the back stack. All service and navigation
 * calls go through the host set in onAttach, so onAttach must run before onCreateView.
 */
package pm.minima.android.application;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.transition.TransitionInflater;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import pm.minima.android.R;
import pm.minima.android.adapters.AdapterMusicMoveable;
import pm.minima.android.playlist_current.SimpleItemTouchHelperCallback;
import pm.minima.android.scrollbar.TouchScrollBar;
import pm.minima.android.views.CoverView;
import pm.minima.android.views.PlayPauseButton;
import pm.minima.android.views.ProgressView;

/**
 * Shows the current playlist. Its views sit in static fields so Application_Main, ServiceMusic
 * and ProgressBar can reach them. Each onCreateView reassigns them, so they point at
 * the latest view, and they are null before the first one.
 */
public class Fragment_Playlist extends Fragment {

    /**
     * Public no-argument constructor, which the Android fragment manager needs to re-create this
     * fragment after state loss.
     */
    public Fragment_Playlist(){}

    /**
     * Host activity, set in onAttach; every later call to the service, padding helpers and
     * navigation goes through it.
     */
    private CallbacksInterface mActivity;
    private Preferences mPreferences;
    private Vibrator mVibrate;

    // Element visuel de l'app
    public static LinearLayout mPlaylist;
    public static TextView mTimeView, mDurationView, mPlaylistTotalItem, mPlaylistDuration;
    public static ProgressView mProgressView;
    public static CoverView mCoverView;
    public static ImageView mCoverHoverView;
    public static PlayPauseButton mFabView;

    // Playlist view
    public static RecyclerView mPlaylistItems;
    /**
     * Replaced by a new adapter on every loadDatas call.
     */
    public static AdapterMusicMoveable mItemsAdapter;
    public static TouchScrollBar mScrollBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Requires the host activity to implement CallbacksInterface; onCreateView, loadDatas
            // and openPlayer all dereference mActivity.
            mActivity = (CallbacksInterface) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }



    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_playlist, container, false);

        mPlaylist = (LinearLayout) rootView.findViewById(R.id.playlist);

        mTimeView = (TextView) rootView.findViewById(R.id.time);
        mDurationView = (TextView) rootView.findViewById(R.id.duration);

        mPlaylistTotalItem = (TextView) rootView.findViewById(R.id.playlist_count);
        mPlaylistDuration = (TextView) rootView.findViewById(R.id.playlist_duration);

        mProgressView = (ProgressView) rootView.findViewById(R.id.progress);
        mCoverView = (CoverView) rootView.findViewById(R.id.cover);

        mCoverHoverView = (ImageView) rootView.findViewById(R.id.cover_hover_square);

        mPlaylistItems = (RecyclerView) rootView.findViewById(R.id.playlist_items);
        mScrollBar = (TouchScrollBar) rootView.findViewById(R.id.fastscroller);
        mFabView = (PlayPauseButton) rootView.findViewById(R.id.fab_playlist);

        // The cover touch listener uses both objects to decide on and perform the short vibration.
        mPreferences = new Preferences(getContext());
        mVibrate = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);

        // With a positive padding, the list gets that much bottom padding so its last rows can
        // scroll clear. The button's bottom margin becomes 16dp plus the padding. For example,
        // 48px of padding at a density where 16dp is 32px gives an 80px margin. When padding is
        // zero or less, the XML margins are kept.
        int paddingBottom = mActivity.getPaddingBottom(getContext());
        if (paddingBottom>0) {
            mPlaylistItems.setPadding(0, 0, 0, paddingBottom);
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) mFabView.getLayoutParams();
            p.setMargins(0, 0, 0, mActivity.convertDpToPx(16) + paddingBottom);
            mFabView.setLayoutParams(p);
        }

        // With no service yet, no adapter is built here. loadDatas needs a non-null
        // getServiceMusic() and must be called once the service exists.
        if (mActivity.getServiceMusic() == null){
            mActivity.setFragment(20);
        }else{
            loadDatas();
        }


        // ACTION_DOWN must return true, or the view would not receive the matching ACTION_UP that
        // opens the player. Other actions such as CANCEL return false and do nothing.
        mCoverHoverView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean rep = false;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.playSoundEffect(SoundEffectConstants.CLICK);
                        if (mPreferences.getSettingsUIVibration()) {
                            // A 5 ms pulse, only when the UI-vibration setting is on.
                            mVibrate.vibrate(5L);
                        }
                        rep = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        openPlayer();
                        rep = true;
                        break;
                }
                return rep;
            }
        });




        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();
        Application_Extend.getInstance().trackScreenView("Playlist");
    }

    public void loadDatas() {
        mActivity.setFragment(20);
        mActivity.showSearchIcon(true);
        mActivity.refreshNavigation(1);

        // The live playlist is given, so swipes and moves change the playing list itself.
        mItemsAdapter = new AdapterMusicMoveable(getContext(), mActivity.getServiceMusic().playlistPlayed.getPlaylist(), this, mActivity.getServiceMusic(), mActivity.getSubtitleView());
        // The layout manager is set before the adapter so the RecyclerView can lay out rows as
        // soon as it has data.
        mPlaylistItems.setLayoutManager(new LinearLayoutManager(getActivity()));
        mPlaylistItems.setAdapter(mItemsAdapter);
        mItemsAdapter.notifyDataSetChanged();
        // The callback routes drag and swipe gestures on the list to mItemsAdapter.
        ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(mItemsAdapter);
        ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(mPlaylistItems);

        // Refresh des information de l'activité principale
        mActivity.refreshPlayerVinyl(getContext());
        // This must come after the static view fields are assigned, because it writes into
        // mPlaylistDuration and mPlaylistTotalItem.
        refreshPlaylitsInformations();
    }




    public void refreshPlaylitsInformations(){
        Context context = getContext();
        // The duration is treated as whole seconds: it is split with 3600 and 60 below.
        long PlaylistTotalItems = mActivity.getServiceMusic().playlistPlayed.getPlaylistSize();
        long PlaylistDuration = mActivity.getServiceMusic().playlistPlayed.getPlaylistDuration();

        // Example: 3725 s gives hours 1, minutes 2, seconds 5. Example: 754 s gives hours 0,
        // minutes 12, seconds 34.
        long hours = PlaylistDuration / 3600;
        long minutes = (PlaylistDuration % 3600) / 60;
        long seconds = PlaylistDuration % 60;

        // Under one hour, the label uses minutes and seconds, so 754 shows 12 and 34. From 3600 s
        // up, it uses hours and minutes and drops the seconds, so 3725 shows 1 and 2.
        if (PlaylistDuration / 60 < 60) {
            mPlaylistDuration.setText(context.getString(R.string.time_minute, minutes, seconds));
        } else {
            mPlaylistDuration.setText(context.getString(R.string.time_hour, hours, minutes));
        }

        // Only counts above one use the plural string; 0 and 1 both use the singular form.
        if (PlaylistTotalItems > 1) {
            mPlaylistTotalItem.setText(context.getString(R.string.items_tracks, PlaylistTotalItems));
        } else {
            mPlaylistTotalItem.setText(context.getString(R.string.items_track, PlaylistTotalItems));
        }
    }


    // Animate to player  layout from playlist layout_current
    private void openPlayer(){
        // This does nothing when the current playlist is empty.
        if (mActivity.getServiceMusic().playlistPlayed.getPlaylistSize() > 0) {

            // Starts playback when nothing has been launched yet, so the player opens on a playing
            // track.
            if (!mActivity.getServiceMusic().musicLaunched()) {
                mActivity.getServiceMusic().play(getContext(), true);
            }

            // The transition ID is set and the scrollbar hidden before the fragment is replaced.
            mActivity.setTransitionID(2015);
            mScrollBar.setVisibility(View.INVISIBLE);

            Fragment fragment = new Fragment_Player();

            // Shared-element transitions exist only from Lollipop; older versions take the else
            // branch with plain custom animations.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Transition des éléments statistiques et du play pause
                setReenterTransition(TransitionInflater.from(getActivity()).inflateTransition(R.transition.transition_playlist_to_player_back));
                setExitTransition(TransitionInflater.from(getActivity()).inflateTransition(R.transition.transition_playlist_to_player));

                // Des transitions element constructor
                fragment.setSharedElementEnterTransition(TransitionInflater.from(getActivity()).inflateTransition(R.transition.transition_shared_element_enter));
                fragment.setSharedElementReturnTransition(TransitionInflater.from(getActivity()).inflateTransition(R.transition.transition_shared_element_return));



                // Each shared element uses the view's own transition name, which must match a view
                // in Fragment_Player for it to animate across. addToBackStack lets Back return
                // here, playing the reenter transition set above.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .addSharedElement(mTimeView, ViewCompat.getTransitionName(mTimeView))
                        .addSharedElement(mDurationView, ViewCompat.getTransitionName(mDurationView))
                        .addSharedElement(mProgressView, ViewCompat.getTransitionName(mProgressView))
                        .addSharedElement(mCoverView, ViewCompat.getTransitionName(mCoverView))
                        .addSharedElement(mFabView, ViewCompat.getTransitionName(mFabView))
                        .replace(R.id.container_body, fragment)
                        .addToBackStack(null)
                        .commit();

            }else{


                // The four animations are, in order, enter, exit, pop-enter and pop-exit, so the
                // closing pair plays when Back pops the player.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.animation_player_opening_close, R.anim.animation_player_opening_open, R.anim.animation_player_closing_close, R.anim.animation_player_closing_open)
                        .replace(R.id.container_body, fragment)
                        .addToBackStack(null)
                        .commit();


            }
        }

    }


}
