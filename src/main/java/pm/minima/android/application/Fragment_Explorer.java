/*
 * Main browsing screen: a horizontal row of playlist cards over Cards.CardsList, a vertical track
 * list over Items.ItemsList with a header and an alphabet fast-scroll bar, the cover, progress and
 * time views, and a play/pause button with a three-button menu. onCreateView stores every view and
 * both adapters in public static fields, applies bottom padding, then asks the Main activity to
 * load music and refresh the UI before notifying the items adapter. Touch handlers flip sort
 * preferences in Main.PREFS and re-sort the shared static lists. The music service is fetched in
 * onResume, and openPlayer swaps this screen for Fragment_Player on the back stack. The host
 * activity is cast to Main throughout.
 */
package pm.minima.android.application;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.transition.TransitionInflater;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Collections;

import pm.minima.android.R;
import pm.minima.android.music.CurrentPlaylist;
import pm.minima.android.music.ServiceMusic;
import pm.minima.android.playlist_cards.Cards;
import pm.minima.android.playlist_cards.CardsAdapter;
import pm.minima.android.playlist_explorer.Items;
import pm.minima.android.playlist_explorer.ItemsAdapter;
import pm.minima.android.playpausebutton.FloatingActionButton;
import pm.minima.android.playpausebutton.FloatingActionMenu;
import pm.minima.android.playpausebutton.PlayPauseButton;
import pm.minima.android.scrollbar.IndicatorAlphabet;
import pm.minima.android.scrollbar.TouchScrollBar;
import pm.minima.android.views.CoverView;
import pm.minima.android.views.ProgressView;
import pm.minima.android.views.RecyclerViewHeader;

public class Fragment_Explorer extends Fragment {

    /**
     * Null until onResume or openPlayer assigns it, so the next and previous menu actions expect
     * the fragment to have resumed.
     */
    ServiceMusic service;

    /**
     * These views are public and static so they can be reached without a fragment reference; each
     * inflation overwrites them with the newest views.
     */
    public static RelativeLayout mProgress;
    public static TextView mTimeView;
    public static TextView mDurationView;
    public static FrameLayout mListe;

    public static ProgressView mProgressView;
    public static CoverView mCoverView;

    public static FloatingActionMenu mFabExpand;
    public static FloatingActionButton mFabMenu1;
    public static FloatingActionButton mFabMenu2;
    public static FloatingActionButton mFabMenu3;
    public static PlayPauseButton mFabView;
    /**
     * One listener serves the three menu buttons and dispatches by view id: fab1 skips forward,
     * fab2 goes back, fab3 opens the player, and any other id does nothing.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.fab1:
                    service.next(getContext());
                    break;
                case R.id.fab2:
                    service.previous(getContext());
                    break;
                case R.id.fab3:
                    openPlayer();
                    break;
            }
        }
    };

    public static RecyclerViewHeader mRecyclerViewHeader;
    public static RecyclerView mPlaylistCards;
    public static TextView mPlaylistCardsName, mPlaylistCardsNumber, mPlaylistItemsName, mPlaylistItemsNumber;
    public static ImageButton mPlaylistCardsAsc, mPlaylistItemsAsc;
    public static RecyclerView mPlaylistItems;
    public static Button mPlaylistItemsOrder;

    public static TouchScrollBar mScrollBar;

    /**
     * Static like the views, so the shared lists can be re-sorted and the adapters notified from
     * these handlers.
     */
    public static CardsAdapter mCardsAdapter;
    public static ItemsAdapter mItemsAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View rootView = inflater.inflate(R.layout.fragment_explorer, container, false);

        // Init views
        mCoverView = (CoverView) rootView.findViewById(R.id.cover);
        mTimeView = (TextView) rootView.findViewById(R.id.time);
        mDurationView = (TextView) rootView.findViewById(R.id.duration);
        mProgressView = (ProgressView) rootView.findViewById(R.id.progress);
        mProgress = (RelativeLayout) rootView.findViewById(R.id.progressview);
        mFabView = (PlayPauseButton) rootView.findViewById(R.id.fab_explorer);
        mFabExpand = (FloatingActionMenu) rootView.findViewById(R.id.fab_expand);
        mFabMenu1 = (FloatingActionButton) rootView.findViewById(R.id.fab1);
        mFabMenu2 = (FloatingActionButton) rootView.findViewById(R.id.fab2);
        mFabMenu3 = (FloatingActionButton) rootView.findViewById(R.id.fab3);
        mListe = (FrameLayout) rootView.findViewById(R.id.explorer);
        mRecyclerViewHeader = (RecyclerViewHeader) rootView.findViewById(R.id.header);
        mPlaylistItems = (RecyclerView) rootView.findViewById(R.id.playlist_items);
        mPlaylistCards = (RecyclerView) rootView.findViewById(R.id.playlist_cards);
        mPlaylistCardsNumber = (TextView) rootView.findViewById(R.id.playlist_cards_header_details);
        mPlaylistCardsName = (TextView) rootView.findViewById(R.id.playlist_cards_header_title);
        mPlaylistItemsNumber = (TextView) rootView.findViewById(R.id.playlist_items_header_details);
        mPlaylistItemsName = (TextView) rootView.findViewById(R.id.playlist_items_header_title);
        mPlaylistCardsAsc = (ImageButton) rootView.findViewById(R.id.playlist_cards_swap);
        mPlaylistItemsAsc = (ImageButton) rootView.findViewById(R.id.playlist_items_swap);
        mPlaylistItemsOrder = (Button) rootView.findViewById(R.id.playlist_items_order);
        mScrollBar = (TouchScrollBar) rootView.findViewById(R.id.fastscroller);

        // Init CardsAdapter
        mCardsAdapter = new CardsAdapter(getActivity(), Cards.CardsList);
        // Cards scroll horizontally; the track list below uses the default vertical layout.
        mPlaylistCards.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        mPlaylistCards.setItemAnimator(new DefaultItemAnimator());
        mPlaylistCards.setAdapter(mCardsAdapter);

        // Init ItemsAdapter
        mItemsAdapter = new ItemsAdapter(getContext(), Items.ItemsList);
        mPlaylistItems.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerViewHeader.attachTo(mPlaylistItems);

        mPlaylistItems.setAdapter(mItemsAdapter);

        // addIndicator returns the scroll bar, which allows the chained colour call; the ARGB
        // value is black at alpha 0x80, roughly half transparent.
        mScrollBar.addIndicator(new IndicatorAlphabet(getContext()))
                .setBarColour(Color.parseColor("#80000000"));


        mFabMenu1.setOnClickListener(clickListener);
        mFabMenu2.setOnClickListener(clickListener);
        mFabMenu3.setOnClickListener(clickListener);

        int bottomPadding = Main.getPaddingBottom(getContext());
        // With a positive bottom padding, the list, the expanding menu and the play button are all
        // pushed up; for example, if 8dp is 24 px and the padding is 96, the list's bottom padding
        // is 120 px.
        if (bottomPadding > 0) {
            // list items padding
            mPlaylistItems.setPadding(0, 0, 0, (Main.convertDpToPx(8) + bottomPadding));

            // Expand menu padding
            mFabExpand.setPadding(0, 0, 0, (Main.convertDpToPx(16) + bottomPadding));

            // layout
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) mFabView.getLayoutParams();
            p.setMargins(0, 0, 0, Main.convertDpToPx(16) + bottomPadding);
            mFabView.setLayoutParams(p);
        }

        // Records this screen as fragment 0 in Main's shared state before the toolbar search is
        // shown.
        Main.fragmentID = 0;
        Main.showToolbarSearch(getContext());

        // Until the first track has played, the button fades in from alpha 0 to 1 over 500 ms
        // after a 500 ms delay; it is made visible after the animation starts so the animation
        // controls how it appears.
        if (!Main.firstMusicAsBeenLaunch) {

            mFabView.setVisibility(View.INVISIBLE);

            AlphaAnimation expandFAB = new AlphaAnimation(0.0f, 1.0f);
            expandFAB.setStartOffset(500);
            expandFAB.setDuration(500);
            mFabView.startAnimation(expandFAB);
            mFabView.setVisibility(View.VISIBLE);
        }

        if (Main.showCover) mCoverView.setVisibility(View.VISIBLE);

        // adapt views on pre-Lollipop devices
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            mTimeView.setVisibility(View.INVISIBLE);
            mDurationView.setVisibility(View.INVISIBLE);
        } else {
            setReenterTransition(null);
            setExitTransition(null);
        }

        ((Main) getActivity()).loadMusics(getContext());
        ((Main) getActivity()).refreshUI(getContext(), false);
        // Notified after loadMusics and refreshUI so the list shows the items they loaded.
        mItemsAdapter.notifyDataSetChanged();

        // Cover touch listener
        mCoverView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {


                // ACTION_DOWN must return true for the view to receive ACTION_UP, which is where
                // the player opens; other actions such as move or cancel return false.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {

                        v.playSoundEffect(SoundEffectConstants.CLICK);

                        // Every vibration in this screen is a 5 ms pulse, given only when the
                        // vibration setting is on.
                        if (Main.PREFS.getSettingsUIVibration()) Main.Vibration.vibrate(5);

                        return true;
                    }

                    case MotionEvent.ACTION_UP: {

                        openPlayer();
                        return true;
                    }

                }
                return false;
            }
        });

        // Images button listeners
        mPlaylistCardsAsc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (Main.PREFS.getSettingsUIVibration()) Main.Vibration.vibrate(5);

                // Flips the ascending flag for cards, updates the swap buttons, then re-sorts
                // CardsList by its natural ordering and redraws the row.
                if (Main.PREFS.getCardsSortAsc()) {
                    Main.PREFS.setCardsSortAsc(false);
                } else {
                    Main.PREFS.setCardsSortAsc(true);
                }

                Main.refreshAscButtons();
                Collections.sort(Cards.CardsList);
                mCardsAdapter.notifyDataSetChanged();
            }
        });
        mPlaylistCardsAsc.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Opens view 5 only when Main.betaVersion is set; returning true either way
                // consumes the long press so the click handler does not also fire.
                if (Main.betaVersion) ((Main) getActivity()).displayView(5);
                return true;
            }
        });

        mPlaylistItemsAsc.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {

                        v.startAnimation(Main.ButtonAnimationDown);
                        v.playSoundEffect(SoundEffectConstants.CLICK);

                        if (Main.PREFS.getSettingsUIVibration()) Main.Vibration.vibrate(5);

                        // The items ascending flag is flipped on press, while the re-sort happens
                        // on release.
                        if (Main.PREFS.getItemsSortAsc()) {
                            Main.PREFS.setItemsSortAsc(false);
                        } else {
                            Main.PREFS.setItemsSortAsc(true);
                        }

                        return true;
                    }

                    case MotionEvent.ACTION_UP: {

                        v.startAnimation(Main.ButtonRotate);

                        // Both the current playlist and the item list are re-sorted by their
                        // natural ordering so they stay in the same order.
                        Collections.sort(CurrentPlaylist.ItemsCurrentPlaylist);
                        Collections.sort(Items.ItemsList);

                        mItemsAdapter.notifyDataSetChanged();

                        return true;
                    }

                }
                return false;
            }
        });
        mPlaylistItemsOrder.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {

                        v.startAnimation(Main.ButtonAnimationDown);
                        v.playSoundEffect(SoundEffectConstants.CLICK);

                        if (Main.PREFS.getSettingsUIVibration()) Main.Vibration.vibrate(5);

                        // Cycles the sort key title → artist → date_modified → title on each
                        // press; any other stored value is left unchanged.
                        if (Main.PREFS.getItemsSortBy().equals("title")) {
                            Main.PREFS.setItemsSortBy("artist");
                        } else if (Main.PREFS.getItemsSortBy().equals("artist")) {
                            Main.PREFS.setItemsSortBy("date_modified");
                        } else if (Main.PREFS.getItemsSortBy().equals("date_modified")) {
                            Main.PREFS.setItemsSortBy("title");
                        }

                        return true;
                    }

                    case MotionEvent.ACTION_UP: {

                        v.startAnimation(Main.ButtonAnimationUp);

                        ((Main) getActivity()).refreshOrderButtons(getContext());

                        Collections.sort(CurrentPlaylist.ItemsCurrentPlaylist);
                        Collections.sort(Items.ItemsList);

                        mItemsAdapter.notifyDataSetChanged();

                        return true;
                    }

                }
                return false;
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Send Analytics event
        ApplicationExtend.getInstance().trackScreenView("Explorer");

        // Fetched on every resume from the Main activity, which is the only place the menu's next
        // and previous actions get their service.
        service = ((Main)getContext()).getServiceMusic();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void openPlayer() {
        if (Items.ItemsList.size() > 0) {

            if (!Main.firstMusicAsBeenLaunch) {
                service = ((Main)getContext()).getServiceMusic();
                // Re-fetches the service before calling play, so playback can start even if
                // onResume has not assigned it yet.
                service.play(getContext(), true);
            }

            if (FloatingActionMenu.isOpened()) mFabExpand.toggle(FloatingActionMenu.mIsAnimated);

            if (Main.searchBarVisible) Main.hideSearchBar(Main.mActivity.getApplicationContext());

            Main.openPlayerFromPlaylist = false;
            Main.makeAction = false;

            mScrollBar.setVisibility(View.INVISIBLE);

            Fragment mFragment = new Fragment_Player();

            // From Lollipop on, five views (time, duration, progress, cover and play button) are
            // shared elements matched by their transition names, and the same explorer-to-player
            // transition serves as exit and reenter.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Inflate transitions to apply
                setReenterTransition(TransitionInflater.from(getActivity()).inflateTransition(R.transition.transition_explorer_to_player));
                setExitTransition(TransitionInflater.from(getActivity()).inflateTransition(R.transition.transition_explorer_to_player));

                mFragment.setSharedElementEnterTransition(TransitionInflater.from(getActivity()).inflateTransition(R.transition.transition_shared_element_enter));
                mFragment.setSharedElementReturnTransition(TransitionInflater.from(getActivity()).inflateTransition(R.transition.transition_shared_element_return));

                getActivity().getSupportFragmentManager().beginTransaction()
                        .addSharedElement(mTimeView, ViewCompat.getTransitionName(mTimeView))
                        .addSharedElement(mDurationView, ViewCompat.getTransitionName(mDurationView))
                        .addSharedElement(mProgressView, ViewCompat.getTransitionName(mProgressView))
                        .addSharedElement(mCoverView, ViewCompat.getTransitionName(mCoverView))
                        .addSharedElement(mFabView, ViewCompat.getTransitionName(mFabView))
                        .replace(R.id.container_body, mFragment)
                        .addToBackStack(null)
                        .commit();

            } else {


                // Older devices use four custom animations instead, in the order enter, exit, pop
                // enter and pop exit.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(
                                R.anim.animation_player_opening_close, R.anim.animation_player_opening_open,
                                R.anim.animation_player_closing_close, R.anim.animation_player_closing_open)
                        .replace(R.id.container_body, mFragment)
                        .addToBackStack(null)
                        .commit();

            }

            // Runs only when the player was opened, hiding the toolbar search that onCreateView
            // showed.
            Main.hideToolbarSearch(getContext());
        }

    }
}
