package pm.minima.android.soundanimation;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * The "now playing" sign of a song row: four white bars that rise and fall while the song plays.
 * The bars follow one looping phase (mBeatAnimator); mAmplitude scales them between the resting
 * height (0, stopped) and their full movement (1, playing).
 */
public class BeatView extends View {
    // Each bar moves 1 to 3 times per loop, so the loop joins up without a jump
    private static final float[] SPEEDS = {2f, 3f, 1f, 2f};
    private static final float[] OFFSETS = {0f, 0.3f, 0.6f, 0.15f};
    private static final float REST = 0.2f;

    private Paint mPaint;
    private ValueAnimator mBeatAnimator;
    private ValueAnimator mAmplitudeAnimator;
    private float mPhase = 0f;
    private float mAmplitude = 0f;

    public BeatView(Context context) {
        this(context, null);
    }

    public BeatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(Color.WHITE);

        mBeatAnimator = ValueAnimator.ofFloat(0f, 1f);
        mBeatAnimator.setDuration(1200);
        mBeatAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mBeatAnimator.setInterpolator(new LinearInterpolator());
        mBeatAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mPhase = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
    }

    /**
     * Starts the bars, or lets paused bars move on. With animate, the bars grow from their
     * resting height instead of jumping to it.
     */
    public void resume(boolean animate) {
        setAmplitude(1f, animate);
        if (!mBeatAnimator.isStarted()) {
            mBeatAnimator.start();
        } else if (mBeatAnimator.isPaused()) {
            mBeatAnimator.resume();
        }
    }

    /**
     * Freezes the bars where they are.
     */
    public void pause() {
        if (mBeatAnimator.isStarted()) {
            mBeatAnimator.pause();
        }
        if (mAmplitudeAnimator != null && mAmplitudeAnimator.isStarted()) {
            mAmplitudeAnimator.pause();
        }
    }

    /**
     * Stops the bars and brings them back to their resting height, shrinking them with animate.
     */
    public void stop(boolean animate) {
        mBeatAnimator.cancel();
        setAmplitude(0f, animate);
    }

    private void setAmplitude(float amplitude, boolean animate) {
        if (mAmplitudeAnimator != null) {
            mAmplitudeAnimator.cancel();
        }
        if (mAmplitude == amplitude) {
            return;
        }
        if (animate) {
            mAmplitudeAnimator = ValueAnimator.ofFloat(mAmplitude, amplitude);
            mAmplitudeAnimator.setDuration(250);
            mAmplitudeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    mAmplitude = (float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            mAmplitudeAnimator.start();
        } else {
            mAmplitude = amplitude;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = SPEEDS.length;
        float left = getPaddingLeft();
        float bottom = getHeight() - getPaddingBottom();
        float maxHeight = bottom - getPaddingTop();
        // Bars and gaps share the width: four bars, three gaps of the same size
        float barWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) (2 * count - 1);

        for (int i = 0; i < count; i++) {
            float level = (float) Math.abs(Math.sin(Math.PI * (mPhase * SPEEDS[i] + OFFSETS[i])));
            float height = maxHeight * (REST + (1f - REST) * level * mAmplitude);
            float x = left + i * 2 * barWidth;
            canvas.drawRect(x, bottom - height, x + barWidth, bottom, mPaint);
        }
    }
}
