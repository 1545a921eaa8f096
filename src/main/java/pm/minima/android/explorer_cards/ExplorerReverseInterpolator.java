/*
 * Wraps another interpolator and returns 1 minus its output, so an animation runs from its end
 * value back to its start; for example, a linear interpolator at 0.25 gives 0.75.
 */
package pm.minima.android.explorer_cards;

import android.support.annotation.NonNull;
import android.view.animation.Interpolator;

public class ExplorerReverseInterpolator implements Interpolator {

    @NonNull
    private final Interpolator mInterpolator;

    public ExplorerReverseInterpolator(@NonNull final Interpolator interpolator) {
        mInterpolator = interpolator;
    }

    @Override
    public float getInterpolation(final float pInput) {

        return 1 - mInterpolator.getInterpolation(pInput);

    }

}
