package pm.minima.android.application;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.transition.TransitionInflater;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import pm.minima.android.R;
import pm.minima.android.adapters.AdapterCardRecent;
import pm.minima.android.adapters.AdapterCarousel;
import pm.minima.android.views.PlayPauseButton;

/**
 * Home screen (fragment id 10, drawer row 0): a pager of category cards above the strip of recent
 * songs, whose card 0 is the song currently played.
 */
public class Fragment_Home_Carousel extends Fragment
{
    private CallbacksInterface mActivity;

    /**
     * Static, so Application_Main reaches the fab of the home screen without an instance.
     */
    public static PlayPauseButton mFabView;
    /**
     * ServiceMusic treats a non-null value as "the home screen is shown", so it is cleared in
     * onDestroyView.
     */
    public static AdapterCardRecent mRecentsAdapter;

    private ViewPager mCarousel;
    private RecyclerView mRecentsList;
    private TextView mRecentsTitle;
    private ImageView mCoverView;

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
        Application_Extend.getInstance().trackScreenView("Home");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_home_carousel, container, false);
        Log.i("MINIMA", "Home opened.");

        mFabView = (PlayPauseButton) rootView.findViewById(R.id.fab);
        mCarousel = (ViewPager) rootView.findViewById(R.id.pager);
        mRecentsTitle = (TextView) rootView.findViewById(R.id.recents_title);
        mRecentsList = (RecyclerView) rootView.findViewById(R.id.list_recents);

        // Each card is as wide as a scaled cover. The rest of the width shows the side cards,
        // which stay tappable because the pager does not clip its padding.
        int mSidePadding = (mActivity.getScreenWidth() - mActivity.getCoverScaled()) / 2;
        mCarousel.setPadding(mSidePadding, 0, mSidePadding, 0);
        mCarousel.setClipToPadding(false);
        mCarousel.setPageMargin(mActivity.convertDpToPx(16));
        mCarousel.setOffscreenPageLimit(2);

        int mNavigationHeight = mActivity.getPaddingBottom(getContext());

        // When a bottom navigation bar takes space, the FAB and the content above it are lifted.
        if (mNavigationHeight > 0)
        {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mFabView.getLayoutParams();
            params.bottomMargin = mNavigationHeight + mActivity.convertDpToPx(16);
            mFabView.setLayoutParams(params);

            View mContent = rootView.findViewById(R.id.home_content);
            mContent.setPadding(0, mContent.getPaddingTop(), 0, mContent.getPaddingBottom() + mNavigationHeight);
        }

        // loadDatas needs the music service. Without the service, only the fragment id is
        // reported, and onServiceConnected calls loadDatas later.
        if (mActivity.getServiceMusic() == null){
            mActivity.setFragment(10);
        }else{
            loadDatas();
        }

        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        mRecentsAdapter = null;
    }

    public void loadDatas()
    {
        ServiceMusic service = mActivity.getServiceMusic();

        mActivity.setFragment(10);
        mActivity.hideSearchIcon(true);
        mActivity.setToolbarText(getString(R.string.menu_main), service.musicPlayed.getMusic(getContext()).getTitle());
        mActivity.refreshNavigation(0);

        // The pager opens on the card shown last, so back from a category returns to it.
        mCarousel.setAdapter(new AdapterCarousel(getContext(), this, service, mActivity.getCoverScaled()));
        mCarousel.setCurrentItem(mActivity.getCardPosition(), false);
        mCarousel.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
        {
            @Override
            public void onPageSelected(int position)
            {
                mActivity.setCardPosition(position);
            }
        });

        mRecentsAdapter = new AdapterCardRecent(getContext(), service.getRecent().getPlaylistMusics(), service, this);
        mRecentsList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        mRecentsList.setAdapter(mRecentsAdapter);
        refreshRecentTitleName();

        mActivity.updateBackground(getContext(), service.musicPlayed.getMusic(getContext()).getCover(), R.drawable.cover0, 250);
    }

    /**
     * Current page of the carousel, from 0 to the number of categories minus one.
     */
    public int getCardPosition()
    {
        return mCarousel.getCurrentItem();
    }

    /**
     * Scrolls one card to the right or to the left. Past the last card comes the first one again,
     * and before the first one the last.
     */
    public void scrollTo(boolean right)
    {
        int count = mCarousel.getAdapter().getCount();
        int next = mCarousel.getCurrentItem() + (right ? 1 : -1);
        mCarousel.setCurrentItem((next + count) % count, true);
    }

    /**
     * Category 0 is the all-music list: it opens as the first playlist of category 0.
     */
    public void openMusics(int category, String title, ImageView picture, TextView titleView)
    {
        Fragment myFragment = new Fragment_Home_Songs();

        Bundle mArgument = new Bundle();
        mArgument.putInt("category", 0);
        mArgument.putInt("position", 0);
        mArgument.putString("playlist", title);
        myFragment.setArguments(mArgument);

        ViewCompat.setTransitionName(picture, getString(R.string.transition_name_cover));
        ViewCompat.setTransitionName(titleView, getString(R.string.transition_name_title));
        openScreen(myFragment, R.transition.transition_playlists_to_songs, picture, titleView);
    }

    /**
     * Opens the grid of playlists of a category. The card's cover, title and menu button move to
     * card 0 of the grid, which carries the same transition names.
     */
    public void openPlaylists(int category, String title, ImageView picture, TextView titleView, ImageButton more)
    {
        Fragment myFragment = new Fragment_Home_Playlists();

        Bundle mArgument = new Bundle();
        mArgument.putInt("category", category);
        mArgument.putString("name", title);
        myFragment.setArguments(mArgument);

        ViewCompat.setTransitionName(picture, getString(R.string.transition_card_cover));
        ViewCompat.setTransitionName(titleView, getString(R.string.transition_card_title));
        ViewCompat.setTransitionName(more, getString(R.string.transition_card_button));
        openScreen(myFragment, R.transition.transition_playlists_to_songs, picture, titleView, more);
    }

    /**
     * Keeps the cover of the recent card of the current song, the one shared with the player.
     */
    public void setCover(ImageView cover)
    {
        mCoverView = cover;
    }

    public void openPlayer(ImageView cover)
    {
        // Starts playback first if nothing has been launched, so the player opens on a track.
        if(!mActivity.getServiceMusic().musicLaunched()){
            mActivity.getServiceMusic().play(getContext(),true);
        }

        mActivity.setTransitionID(1015);

        Fragment myfragment = new Fragment_Player();

        Bundle mArguments = new Bundle();
        mArguments.putBoolean("allowplaylist", true);
        myfragment.setArguments(mArguments);

        ViewCompat.setTransitionName(cover, getString(R.string.transition_name_cover));
        openScreen(myfragment, R.transition.transition_songs_to_player, cover);
    }

    /**
     * Replaces the home screen, which back brings again. From Lollipop on, the fab and the given
     * views move to the new screen, whose views carry the same transition names.
     */
    private void openScreen(Fragment myFragment, int transition, View... sharedViews)
    {
        FragmentTransaction mTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            setReenterTransition(TransitionInflater.from(getActivity()).inflateTransition(transition));
            setExitTransition(TransitionInflater.from(getActivity()).inflateTransition(transition));
            myFragment.setSharedElementEnterTransition(TransitionInflater.from(getActivity()).inflateTransition(R.transition.transition_shared_element_enter));
            myFragment.setSharedElementReturnTransition(TransitionInflater.from(getActivity()).inflateTransition(R.transition.transition_shared_element_return));

            mTransaction.addSharedElement(mFabView, ViewCompat.getTransitionName(mFabView));
            for (View view : sharedViews)
            {
                mTransaction.addSharedElement(view, ViewCompat.getTransitionName(view));
            }
        }
        else
        {
            mTransaction.setCustomAnimations(R.anim.animation_player_opening_close,R.anim.animation_player_opening_open,R.anim.animation_player_closing_close,R.anim.animation_player_closing_open);
        }
        mTransaction.replace(R.id.container_body, myFragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * The label follows the strip: the song of card 0, the one played, then the recent songs.
     */
    public void refreshRecentTitleName()
    {
        mRecentsTitle.setText(mActivity.getServiceMusic().musicPlayed.getMusic(getContext()).getTitle() + "  ·  " + getString(R.string.recents_title));
    }

    public void scrollReset()
    {
        mRecentsList.smoothScrollToPosition(0);
    }
}
