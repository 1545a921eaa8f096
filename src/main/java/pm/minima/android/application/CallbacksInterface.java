/*
 * Declares the methods a host activity offers to fragments: play state and running-activity count,
 * fragment navigation, the toolbar and search UI, dp-to-px conversion, screen and cover sizes,
 * theme colours and art, and background blur. Fragment_Empty casts its context to this type when
 * attached and then calls it for its screen id, toolbar text, bottom padding, service and last
 * song.
 */
package pm.minima.android.application;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.TextView;

/**
 * Callbacks between service / fragments
 */
public interface CallbacksInterface {
    boolean isPlaying();
    int getRunningActivities();

    void setSearchIconAlpha(float alpha);

    /**
     * Fragment_Empty passes 0 for its screen.
     */
    void setFragment(int fragment);
    int getFragment();
    void loadLastSong();

    int convertDpToPx(int dps);
    float convertDpToPx(float dps);

    void setToolbarText(String title, String subtitle);
    void bindService();

    /**
     * Fragment_Empty adds a positive result to its button's bottom margin to clear the navigation
     * bar; zero or less leaves the margin unchanged.
     */
    int getPaddingBottom(Context context);

    // Card position
    int getCardPosition();
    void setCardPosition(int position);
    int getCardItem();
    void setCardItem(int item);

    void refreshNavigation(int position);
    void refreshFabIcon();
    void refreshPlayerVinyl(Context context);

    boolean getPressNext();
    void setPressNext(boolean press);

    void setSettingSectionOpen(boolean open);
    void setSettingSubSectionOpen(boolean open);
    void setUpdaterSectionOpen(boolean open);

    void blurBackground(Context context, int blur);
    void updateBackground(Context context, long cover, int defaultcover, int duration);

    /**
     * Fragment_Empty hands the returned service to its Manager on a background thread.
     */
    ServiceMusic getServiceMusic();

    void setTransitionID(int id);
    int getTransitionID();

    int getCoverScaled();
    int getScreenHeight();
    int getScreenWidth();


    TextView getTitleView();
    TextView getSubtitleView();

    void setThemeArt(Bitmap bitmap);
    Bitmap getThemeArt();
    Bitmap getThemeThumbnail();

    int getThemeColorVibrant();
    void setThemeColorVibrant(int color);
    int getThemeColorLight();
    void setThemeColorLight(int color);

    int getThemeColorFab();
    void setThemeColorFab(int color);

    void hideSearchIcon(boolean animation);
    void showSearchIcon(boolean animation);
    void hideSearchBar(boolean animation);
    void showSearchBar(boolean animation);
}
