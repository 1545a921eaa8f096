/*
 * Shows one playlist's songs, chosen by a category index and a playlist index passed in its
 * arguments. It also shows a header with the cover, track count and total duration, sort controls
 * and a fast-scroll bar. onCreateView binds the views and applies the navigation inset.
 * onActivityCreated calls loadDatas only when the host's music service exists. loadDatas builds
 * the adapter from the service's playlist, sets the cover and background, fills the header and
 * wires the touch handlers. Sorting updates the stored preferences and then reorders both the
 * service's list and the adapter's list. Tapping the cover starts playback if needed and replaces
 * this screen with Fragment_Player using shared-element transitions.
 */
package pm.minima.android.application;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.transition.TransitionInflater;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import pm.minima.android.R;
import pm.minima.android.adapters.AdapterMusicArt;
import pm.minima.android.manager.Music;
import pm.minima.android.scrollbar.IndicatorAlphabet;
import pm.minima.android.scrollbar.IndicatorDate;
import pm.minima.android.scrollbar.TouchScrollBar;
import pm.minima.android.views.CoverView;
import pm.minima.android.views.PlayPauseButton;
import pm.minima.android.views.ProgressView;

public class Fragment_Home_Songs extends Fragment
{
    /**
     * Set in onAttach; every service lookup, toolbar update and pixel conversion in this class
     * goes through it.
     */
    private CallbacksInterface mActivity;
    private Preferences mPreferences;

    private Vibrator mVibrate;

    private String playlistName;
    /**
     * Filled by loadAdapter from the playlist's id, narrowed to int, and returned by
     * getPlaylistID.
     */
    private int playlistid;
    /**
     * Index into the service's category list; 0 is handled as the all-music view, which keeps the
     * sort controls and uses the theme art as cover.
     */
    private int category = 0;
    /**
     * Index of the playlist within the category; every lookup here reads
     * getPlaylists().get(position).
     */
    private int position = 0;

    /**
     * Static and replaced on each loadAdapter; sortMusic calls notifyDataSetChanged on it, so it
     * must exist before any sort.
     */
    public static AdapterMusicArt mItemsAdapter;


    private Button sortOrder;
    private ImageButton sortSwap;

    /**
     * These static views are shared by all instances; each onCreateView rebinds them to its own
     * layout.
     */
    static public TouchScrollBar mScrollBar;
    static public RecyclerView mPlaylistItems;

    static public CoverView mCoverView;
    static public TextView mTimeView;
    static public TextView mDurationView;
    static public ProgressView mProgressView;
    static public PlayPauseButton mFabView;

    private TextView headerTitle;
    private TextView headerInfo;



    private Animation ButtonAnimationUp;
    private Animation ButtonAnimationDown;
    private Animation ButtonRotateFull;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        try
        {
            mActivity = (CallbacksInterface) context;
        } catch (ClassCastException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The screen name depends on whether the all-music category is shown.
        if(category == 0)
        {
            Application_Extend.getInstance().trackScreenView("All musics");
        }
        else
        {
            Application_Extend.getInstance().trackScreenView("Songs");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_home_songs_all, container, false);

        Bundle mArguments = this.getArguments();
        // Keys match the bundle built by Fragment_Home_Playlists.openPlaylist; missing ints read
        // as 0, which opens category 0 at playlist 0.
        if (mArguments != null)
        {
            playlistName = mArguments.getString("playlist");
            category = mArguments.getInt("category");
            position = mArguments.getInt("position");
        }
        Log.i("MINIMA", "Details opened.");


        // Both are created here because the touch listeners installed in loadDatas read the
        // vibration and sort settings through them.
        mPreferences = new Preferences(getContext());
        mVibrate = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);


        // Loaded once and reused on every press of the sort buttons.
        ButtonAnimationDown = AnimationUtils.loadAnimation(getContext(), R.anim.animation_bouton_down);
        ButtonAnimationUp = AnimationUtils.loadAnimation(getContext(), R.anim.animation_bouton_up);
        ButtonRotateFull = AnimationUtils.loadAnimation(getContext(), R.anim.animation_bouton_up_rotation);


        mCoverView = (CoverView) rootView.findViewById(R.id.cover);
        mTimeView = (TextView) rootView.findViewById(R.id.time);
        mDurationView = (TextView) rootView.findViewById(R.id.duration);
        mProgressView = (ProgressView) rootView.findViewById(R.id.progress);
        mFabView = (PlayPauseButton) rootView.findViewById(R.id.fab);

        headerTitle = (TextView) rootView.findViewById(R.id.playlist_title);
        headerInfo = (TextView) rootView.findViewById(R.id.playlist_details);
        sortOrder = (Button) rootView.findViewById(R.id.playlist_items_order);
        sortSwap = (ImageButton) rootView.findViewById(R.id.playlist_items_swap);

        mPlaylistItems = (RecyclerView) rootView.findViewById(R.id.list_songs);
        mScrollBar = (TouchScrollBar) rootView.findViewById(R.id.fastscroller);


        int mNavigationHeight = mActivity.getPaddingBottom(getContext());

        // Same inset handling as the playlists grid: the play button sits 16dp above the
        // navigation bar and the list is padded by the bar's height.
        if (mNavigationHeight > 0)
        {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mFabView.getLayoutParams();
            params.setMargins(0, 0, 0, mNavigationHeight + mActivity.convertDpToPx(16));
            mFabView.setLayoutParams(params);

            mPlaylistItems.setPadding(0,0,0,mNavigationHeight);
        }

        // Sorting is offered only in the all-music category.
        if(category != 0)
        {
            sortOrder.setVisibility(View.GONE);
            sortSwap.setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Without a running music service only the fragment id is reported; the list, header and
        // listeners stay unset.
        if (mActivity.getServiceMusic() == null){
            mActivity.setFragment(12);
        }else{
            loadDatas();
        }
    }

    public void loadDatas()
    {
        mActivity.setFragment(12);
        mActivity.showSearchIcon(true);
        mActivity.setToolbarText(getString(R.string.menu_main), playlistName);
        mActivity.refreshNavigation(0);


        // Builds mItemsAdapter, which must exist before setAdapter and before any sortMusic call.
        loadAdapter(category,position);
        mPlaylistItems.setAdapter(mItemsAdapter);
        mPlaylistItems.setLayoutManager(new LinearLayoutManager(getActivity()));

        // refreshOrderButton below adds a further indicator that matches the current sort key.
        mScrollBar.addIndicator(new IndicatorAlphabet(getContext())).setBarColour(Color.parseColor("#26FFFFFF"));


        refreshTheme(category);

        refreshOrderButton(sortOrder);



        refreshPlaylitsInformations();

        mCoverView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true on ACTION_DOWN keeps the touch stream coming, so the matching
                // ACTION_UP reaches this listener and opens the player.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                        // The 5 ms pulse is a tap cue, given only when the vibration setting is
                        // on.
                        if (mPreferences.getSettingsUIVibration()) { mVibrate.vibrate(5); }
                        return true;
                    case MotionEvent.ACTION_UP:
                        openPlayer();
                        return true;
                }
                return false;
            }
        });

        sortSwap.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        v.startAnimation(ButtonAnimationDown);
                        v.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                        if (mPreferences.getSettingsUIVibration()) { mVibrate.vibrate(5); }

                        // The direction is flipped on press so that the sorting on release, which
                        // reads the preference, already sees the new value.
                        if (mPreferences.getItemsSortAsc()) { mPreferences.setItemsSortAsc(false); }
                        else { mPreferences.setItemsSortAsc(true); }
                        return true;
                    case MotionEvent.ACTION_UP:
                        // Sorting is done on release, after the flag was flipped on press.
                        v.startAnimation(ButtonRotateFull);
                        // The category's own list is sorted too, so the copies the adapter makes of
                        // it (on opening, or when a search is cleared) keep the order.
                        sortMusic(mPreferences, mActivity.getServiceMusic().getCategory(getContext(), category).getPlaylists().get(position).getPlaylistMusics());
                        // Sorts the list the adapter is currently showing, then notifies the
                        // adapter.
                        sortMusic(mPreferences, mItemsAdapter.getMusics());
                        return true;
                }
                return false;
            }
        });

        sortOrder.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        v.startAnimation(ButtonAnimationDown);
                        v.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                        if (mPreferences.getSettingsUIVibration()) { mVibrate.vibrate(5); }

                        // Cycles title → artist → date_modified → title; any other stored value is
                        // left unchanged, so the button then does nothing.
                        if (mPreferences.getItemsSortBy().equals("title")) { mPreferences.setItemsSortBy("artist"); }
                        else if (mPreferences.getItemsSortBy().equals("artist")) { mPreferences.setItemsSortBy("date_modified"); }
                        else if (mPreferences.getItemsSortBy().equals("date_modified")) { mPreferences.setItemsSortBy("title"); }
                        return true;
                    case MotionEvent.ACTION_UP:
                        v.startAnimation(ButtonAnimationUp);
                        // Refreshed on release so the label and scroll indicator match the key
                        // chosen on press.
                        refreshOrderButton(sortOrder);
                        // Sorts the category's own list as well as the adapter's list.
                        sortMusic(mPreferences, mActivity.getServiceMusic().getCategory(getContext(), category).getPlaylists().get(position).getPlaylistMusics());
                        sortMusic(mPreferences, mItemsAdapter.getMusics());
                        return true;
                }
                return false;
            }
        });
    }

    public void refreshTheme(int category)
    {
        // A real playlist uses its own cover for both image and background; category 0 uses the
        // theme art and the cover of the music being played.
        if(category != 0)
        {
            mCoverView.setImageBitmap(Utils.getCoverBitamp(getContext(), mActivity.getServiceMusic().getCategory(getContext(), category).getPlaylists().get(position).getPlaylistCover(), R.drawable.cover0, mActivity.getCoverScaled()));
            mActivity.updateBackground(getContext(), (int)mActivity.getServiceMusic().getCategory(getContext(), category).getPlaylists().get(position).getPlaylistCover(), R.drawable.cover0, 250);
        }
        else
        {
            mCoverView.setImageBitmap(mActivity.getThemeArt());
            mActivity.updateBackground(getContext(), mActivity.getServiceMusic().musicPlayed.getMusic(getContext()).getCover(), R.drawable.cover0, 250);
        }
    }

    public int getPlaylistID()
    {
        return playlistid;
    }

    /**
     * Sorts the list in place, so for the adapter's own list notifyDataSetChanged is enough to
     * redraw it in the new order. The preferences are read on every comparison.
     */
    private void sortMusic(final Preferences pref, List<Music> musics)
    {
        // Runs on the caller's list, so the music service's list and the adapter's list each
        // change order in place.
        Collections.sort(musics, new Comparator<Music>()
        {
            @Override
            public int compare(Music lhs, Music rhs)
            {
                // Sign multiplier: 1 keeps the key's natural order, -1 reverses it.
                int Asc = 1;

                if(pref.getItemsSortAsc()) { Asc = 1; }
                else { Asc = -1; }

                if(pref.getItemsSortBy().equals("title")) { Asc *= lhs.getTitle().compareToIgnoreCase(rhs.getTitle()); }
                else if(pref.getItemsSortBy().equals("artist")) { Asc *= lhs.getArtist().compareToIgnoreCase(rhs.getArtist()); }
                else if(pref.getItemsSortBy().equals("date_modified"))
                {
                    // Orders by date. With ascending on, lhs 100 and rhs 200 give -1, so older
                    // items come first; equal dates give 0; descending flips both results.
                    if(rhs.getDate() > lhs.getDate()) { Asc = -Asc; }
                    else if (rhs.getDate() < lhs.getDate()) { Asc *= 1; }
                    else if (rhs.getDate() >= lhs.getDate()) { Asc *= 0; }
                }
                else { Asc = 1; }

                return Asc;
            }
        });
        mItemsAdapter.notifyDataSetChanged();
    }

    /**
     * Sets the button text and adds a scroll indicator matching the sort key: letters for title
     * and artist, dates for date_modified. Any other key changes neither.
     */
    private void refreshOrderButton(Button mButton)
    {
        if(mPreferences.getItemsSortBy().equals("title"))
        {
            mScrollBar.addIndicator(new IndicatorAlphabet(getContext()));
            mButton.setText(getString(R.string.song_title));
        }
        else if(mPreferences.getItemsSortBy().equals("artist"))
        {
            mScrollBar.addIndicator(new IndicatorAlphabet(getContext()));
            mButton.setText(getString(R.string.song_artist));
        }
        else if(mPreferences.getItemsSortBy().equals("date_modified"))
        {
            mScrollBar.addIndicator(new IndicatorDate(getContext()));
            mButton.setText(getString(R.string.song_modified));

        }
    }

    public void refreshPlaylitsInformations()
    {
        long PlaylistTotalItems = mActivity.getServiceMusic().getCategory(getContext(), category).getPlaylists().get(position).getPlaylistSize();
        long PlaylistDuration = mActivity.getServiceMusic().getCategory(getContext(), category).getPlaylists().get(position).getPlaylistDuration();

        // The duration is split as seconds. For example, 3725 gives 1 h 2 min 5 s.
        long hours = PlaylistDuration / 3600l;
        long minutes = (PlaylistDuration % 3600l) / 60l;
        long seconds = PlaylistDuration % 60l;

        String PlaylistDurationText;
        String PlaylistTracksText;

        // Under one hour the minute format shows minutes and seconds; otherwise hours and minutes,
        // so 3725 shows 1 and 2 and drops the 5 seconds.
        if((PlaylistDuration / 60l) < 60)
        {
            PlaylistDurationText = "(" +  getString(R.string.time_minute, minutes, seconds) + ")";
        }
        else
        {
            PlaylistDurationText = "(" +  getString(R.string.time_hour, hours, minutes) + ")";
        }

        // Only counts above 1 use the plural string; 0 and 1 both use the singular one.
        if(PlaylistTotalItems > 1)
        {
            PlaylistTracksText = getString(R.string.items_tracks, PlaylistTotalItems);
        }
        else
        {
            PlaylistTracksText = getString(R.string.items_track, PlaylistTotalItems);
        }


        headerTitle.setText(playlistName);
        headerInfo.setText(PlaylistTracksText + " " + PlaylistDurationText);
    }

    private void loadAdapter(int category, int position)
    {
        // The adapter receives the playlist's music list from the service, not a fresh one, along
        // with the indices and the host's title view.
        mItemsAdapter = new AdapterMusicArt(
                getContext(),
                mActivity.getServiceMusic().getCategory(getContext(), category).getPlaylists().get(position).getPlaylistMusics(),
                category,
                position,
                mActivity.getServiceMusic(),
                mActivity.getTitleView());

        playlistid = (int)mActivity.getServiceMusic().getCategory(getContext(), category).getPlaylists().get(position).getPlaylistID();
    }

    private void openPlayer()
    {
        // Starts playback first if nothing has been launched, so the player screen opens with a
        // track playing.
        if(!mActivity.getServiceMusic().musicLaunched()){
            mActivity.getServiceMusic().play(getContext(),true);
        }

        mActivity.setTransitionID(1215);

        // The scroll bar is hidden before the fragment is replaced.
        mScrollBar.setVisibility(View.INVISIBLE);

        Fragment myfragment = new Fragment_Player();

        Bundle mArguments = new Bundle();
        // The player is told to allow its playlist view.
        mArguments.putBoolean("allowplaylist", true);
        myfragment.setArguments(mArguments);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            setReenterTransition(TransitionInflater.from(getActivity()).inflateTransition(R.transition.transition_songs_to_player));
            setExitTransition(TransitionInflater.from(getActivity()).inflateTransition(R.transition.transition_songs_to_player));
            myfragment.setSharedElementEnterTransition(TransitionInflater.from(getActivity()).inflateTransition(R.transition.transition_shared_element_enter));
            myfragment.setSharedElementReturnTransition(TransitionInflater.from(getActivity()).inflateTransition(R.transition.transition_shared_element_return));


            // The time, duration, progress, cover and play button are paired by transition name
            // with the player's views; the back stack entry lets Back return to this list.
            getActivity().getSupportFragmentManager().beginTransaction()
                    .addSharedElement(mTimeView, ViewCompat.getTransitionName(mTimeView))
                    .addSharedElement(mDurationView, ViewCompat.getTransitionName(mDurationView))
                    .addSharedElement(mProgressView, ViewCompat.getTransitionName(mProgressView))
                    .addSharedElement(mCoverView, ViewCompat.getTransitionName(mCoverView))
                    .addSharedElement(mFabView, ViewCompat.getTransitionName(mFabView))
                    .replace(R.id.container_body, myfragment)
                    .addToBackStack(null)
                    .commit();

        }
        else
        {
            getActivity().getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.animation_player_opening_close,R.anim.animation_player_opening_open,R.anim.animation_player_closing_close,R.anim.animation_player_closing_open)
                    .replace(R.id.container_body, myfragment)
                    .addToBackStack(null)
                    .commit();

        }
    }
}
