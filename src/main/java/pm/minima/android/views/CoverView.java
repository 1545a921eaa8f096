package pm.minima.android.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import pm.minima.android.application.CallbacksInterface;

/**
 * The cover of the player, which turns like a vinyl while a song plays. Pausing the rotation keeps
 * its angle; cancelling it eases the cover back to 0°.
 */
public class CoverView extends ImageView {

    // The rotation of the last created cover: callers start, pause, resume and cancel it
    public static ValueAnimator mStartAnimator;

    private ObjectAnimator mRotateAnimator;
    private ObjectAnimator mBackAnimator;

    public CoverView(Context context) {
        this(context, null);
    }

    public CoverView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Ease back to 0° when the rotation is cancelled
        mBackAnimator = ObjectAnimator.ofFloat(this, View.ROTATION, 0f);
        mBackAnimator.setDuration(500);
        mBackAnimator.setInterpolator(new DecelerateInterpolator());
        mBackAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // After next or previous the player turns the cover again once it is back at 0°
                if (!mRotateAnimator.isStarted() && ((CallbacksInterface) getContext()).getPressNext()) {
                    ((CallbacksInterface) getContext()).refreshPlayerVinyl(getContext());
                }
            }
        });

        // One turn in 20 s, without end
        mRotateAnimator = ObjectAnimator.ofFloat(this, View.ROTATION, 0f, 360f);
        mRotateAnimator.setDuration(20000);
        mRotateAnimator.setInterpolator(new LinearInterpolator());
        mRotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mRotateAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                mBackAnimator.cancel();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // The shortest way back: 360° looks the same as 0°
                mBackAnimator.setFloatValues(getRotation(), getRotation() > 180 ? 360f : 0f);
                mBackAnimator.start();
            }
        });
        mStartAnimator = mRotateAnimator;
    }

    /**
     * True while the cover turns (paused too) or eases back to 0°.
     */
    public boolean isRunning() {
        return mRotateAnimator.isRunning() || mBackAnimator.isRunning();
    }
}
