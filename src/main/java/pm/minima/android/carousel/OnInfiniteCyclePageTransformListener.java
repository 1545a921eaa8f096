package pm.minima.android.carousel;

import android.view.View;

/**
 * Callbacks for one page of the cycle view. The position is measured from the front-and-center
 * page, so 0 means that page itself.
 */
interface OnInfiniteCyclePageTransformListener {

    /**
     * Apply any custom transformations to the page view at the specified infinite position.
     *
     * @param page     Apply the transformation to this page
     * @param position Position of view relative to the current front-and-center position of the infinite
     *                 view.
     */
    void onPreTransform(View page, float position);

    /**
     * Apply any custom transformations to the page view at the specified infinite position.
     *
     * @param page     Apply the transformation to this page
     * @param position Position of view relative to the current front-and-center position of the infinite
     *                 view.
     */
    void onPostTransform(View page, float position);
}
