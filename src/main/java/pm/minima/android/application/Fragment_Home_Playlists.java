/*
 * Shows the playlists of one music category as a grid of cards and opens a chosen playlist in
 * Fragment_Home_Songs. The host activity, reached through CallbacksInterface, provides the music
 * service, toolbar, navigation and pixel conversion. onCreateView reads the category from its
 * arguments and sizes the grid for the device. Playlists load only when the service already
 * exists. openCategory builds the adapter from the service's category, and loadDatas then attaches
 * it to the RecyclerView. openPlaylist passes the tapped card's indices to the songs screen, with
 * shared-element transitions from Lollipop on.
 */
package pm.minima.android.application;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.transition.TransitionInflater;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import pm.minima.android.R;
import pm.minima.android.adapters.AdapterCardPlaylist;
import pm.minima.android.manager.Playlist;
import pm.minima.android.views.PlayPauseButton;

public class Fragment_Home_Playlists extends Fragment
{
    /**
     * Set in onAttach; if the context does not implement CallbacksInterface, the exception is only
     * printed and this stays null.
     */
    private CallbacksInterface mActivity;
    private Preferences mPreferences;
    private Vibrator mVibrate;

    /**
     * Static, so every instance shares it; each onCreateView overwrites it with that view's
     * button.
     */
    public static PlayPauseButton mFabView;
    RecyclerView mPlaylistCard;
    AdapterCardPlaylist  mPlaylistCardAdapter;
    RecyclerView.ItemDecoration spacingItemDecoration;
    /**
     * Grid width in columns; onCreateView raises it to 4 on tablets before loadDatas builds the
     * layout manager and spacing from it.
     */
    int columnNumber = 3;
    String categoryName;
    /**
     * Category index used when no arguments arrive; arguments overwrite it.
     */
    int category = 2;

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
        Application_Extend.getInstance().trackScreenView("Playlists");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_home_playlists, container, false);

        // These keys are the ones set by whatever opens this screen; a missing "category" key
        // reads as 0 from getInt.
        Bundle mArguments = this.getArguments();
        if (mArguments != null)
        {
            category = mArguments.getInt("category");
            categoryName = mArguments.getString("name");
        }
        Log.i("MINIMA", "Playlists opened.");

        mFabView = (PlayPauseButton) rootView.findViewById(R.id.fab);
        mPlaylistCard = (RecyclerView) rootView.findViewById(R.id.list_cards);

        if (getResources().getBoolean(R.bool.isTablet)){ columnNumber = 4; }
        int mNavigationHeight = mActivity.getPaddingBottom(getContext());

        // With a navigation inset, the button is lifted above it by 16dp and the list is padded so
        // its last row can scroll clear of the bar.
        if (mNavigationHeight > 0)
        {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mFabView.getLayoutParams();
            params.setMargins(0, 0, 0, mNavigationHeight + mActivity.convertDpToPx(16));
            mFabView.setLayoutParams(params);
            mPlaylistCard.setPadding(0,0,0, mNavigationHeight);
        }

        // Without a running music service only the fragment id is reported and the grid is left
        // empty.
        if (mActivity.getServiceMusic() == null){
            mActivity.setFragment(11);
        }else{
            loadDatas();
        }

        return rootView;
    }

    public void loadDatas()
    {
        mActivity.setFragment(11);
        mActivity.hideSearchIcon(true);
        mActivity.setToolbarText(getString(R.string.menu_main), categoryName);
        mActivity.refreshNavigation(0);

        // Must run before setAdapter below, because it is what creates mPlaylistCardAdapter.
        openCategory(category);

        spacingItemDecoration = new Fragment_Home_Playlists.GridSpacingItemDecoration(columnNumber, mActivity.convertDpToPx(4));
        mPlaylistCard.setLayoutManager(new GridLayoutManager(getActivity(), columnNumber));
        mPlaylistCard.addItemDecoration(spacingItemDecoration);
        mPlaylistCard.setItemAnimator(new DefaultItemAnimator());
        mPlaylistCard.setAdapter(mPlaylistCardAdapter);
    }

    public void openCategory(int position)
    {
        // Looks up the category by index in the music service and passes its playlist list
        // straight to the adapter, together with this fragment.
        List<Playlist> listToOpen = mActivity.getServiceMusic().getCategory(getContext(), position).getPlaylists();

        mPlaylistCardAdapter = new AdapterCardPlaylist(
                getContext(),
                position,
                listToOpen,
                this,
                mActivity.getServiceMusic());
    }

    /**
     * The opened category travels under the "category" key, and myPostion is the card's index in
     * the category list.
     */
    public void openPlaylist(int CategoryOpened,int myPostion, String PlaylistName, ImageView PlaylistCover, TextView PlaylistTitle)
    {
        mActivity.showSearchIcon(true);
        // The bundle keys below match the ones Fragment_Home_Songs reads in onCreateView.
        Fragment myFragment = new Fragment_Home_Songs();

        Bundle mArgument = new Bundle();
        mArgument.putInt("category", CategoryOpened);
        mArgument.putInt("position", myPostion);
        mArgument.putString("playlist", PlaylistName);
        myFragment.setArguments(mArgument);

        FragmentManager mFragmentManager = getActivity().getSupportFragmentManager();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // Giving the tapped card's cover and title the shared transition names lets the new
            // fragment's views with the same names take part in the shared-element animation.
            PlaylistCover.setTransitionName(getString(R.string.transition_name_cover));
            PlaylistTitle.setTransitionName(getString(R.string.transition_name_title));

            setReenterTransition(TransitionInflater.from(getActivity()).inflateTransition(R.transition.transition_playlists_to_songs));
            setExitTransition(TransitionInflater.from(getActivity()).inflateTransition(R.transition.transition_playlists_to_songs));
            myFragment.setSharedElementEnterTransition(TransitionInflater.from(getActivity()).inflateTransition(R.transition.transition_shared_element_enter));
            myFragment.setSharedElementReturnTransition(TransitionInflater.from(getActivity()).inflateTransition(R.transition.transition_shared_element_return));
            // replace plus addToBackStack means Back pops the songs screen and restores this grid.
            mFragmentManager.beginTransaction()
                    .addSharedElement(mFabView, ViewCompat.getTransitionName(mFabView))
                    .addSharedElement(PlaylistCover, ViewCompat.getTransitionName(PlaylistCover))
                    .addSharedElement(PlaylistTitle, ViewCompat.getTransitionName(PlaylistTitle))
                    .replace(R.id.container_body, myFragment)
                    .addToBackStack(null)
                    .commit();
        }
        else
        {
            FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
            // The four animations are, in order, enter, exit, pop-enter and pop-exit.
            fragmentTransaction.setCustomAnimations(
                    R.anim.animation_player_opening_close,
                    R.anim.animation_player_opening_open,
                    R.anim.animation_player_closing_close,
                    R.anim.animation_player_closing_open);
            fragmentTransaction.replace(R.id.container_body, myFragment);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
    }

    private class GridSpacingItemDecoration extends RecyclerView.ItemDecoration
    {
        private int spanCount = 0;
        private int spacing = 0;

        GridSpacingItemDecoration(int spanCount, int spacing)
        {
            this.spanCount = spanCount;
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
        {
            int position = parent.getChildAdapterPosition(view);
            int column = position % spanCount;

            // Splits the spacing so that both outer edges get the full value and each inner gap
            // adds up to it. With 3 columns and 12px: column 0 gets 12/4, column 1 gets 8/8,
            // column 2 gets 4/12.
            outRect.left = spacing - column * spacing / spanCount;
            outRect.right = (column + 1) * spacing / spanCount;

            outRect.bottom = spacing;

            // Only the first row gets spacing on top; every row gets it at the bottom.
            if (position < spanCount)
                outRect.top = spacing;

            // Extra top space for the first row (fourth item only on tablets)
            if (parent.getChildAdapterPosition(view) == 0 ||
                parent.getChildAdapterPosition(view) == 1 ||
                parent.getChildAdapterPosition(view) == 2 ||
                parent.getChildAdapterPosition(view) == 3 &&
                getResources().getBoolean(R.bool.isTablet))
            {
                outRect.top += mActivity.convertDpToPx(35);
            }
        }
    }
}
