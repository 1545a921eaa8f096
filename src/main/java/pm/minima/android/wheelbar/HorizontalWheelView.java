package pm.minima.android.wheelbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A horizontal dial: the user drags its ticks left or right under the centre mark, which turns
 * the wheel's angle up or down. The angle goes from -360° (0° with only positive values) to 360°.
 */
public class HorizontalWheelView extends View {
    // Dragging over the whole width turns the wheel by 60°
    private static final double WIDTH_ANGLE = Math.toRadians(60);
    // A tick every 2.5°, a big one every 15°
    private static final double TICK_ANGLE = Math.toRadians(2.5);
    private static final int BIG_TICK_EVERY = 6;
    private static final double MAX_ANGLE = 2 * Math.PI;

    private double mAngle = 0;
    private boolean mOnlyPositiveValues = false;
    private Listener mListener;
    private float mLastX;
    private Paint mTickPaint;
    private Paint mMarkPaint;

    public interface Listener {
        void onRotationChanged(double radians);
    }

    public HorizontalWheelView(Context context) {
        this(context, null);
    }

    public HorizontalWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mTickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTickPaint.setColor(Color.WHITE);
        mTickPaint.setStrokeWidth(1.5f * density);
        mMarkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mMarkPaint.setColor(Color.WHITE);
        mMarkPaint.setStrokeWidth(3 * density);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * With true, the wheel stops at 0° instead of going on to negative angles.
     */
    public void setOnlyPositiveValues(boolean onlyPositiveValues) {
        mOnlyPositiveValues = onlyPositiveValues;
        setAngle(mAngle);
    }

    public double getDegreesAngle() {
        return Math.toDegrees(mAngle);
    }

    private void setAngle(double angle) {
        angle = Math.max(mOnlyPositiveValues ? 0 : -MAX_ANGLE, Math.min(MAX_ANGLE, angle));
        if (angle == mAngle) {
            return;
        }
        mAngle = angle;
        invalidate();
        if (mListener != null) {
            mListener.onRotationChanged(mAngle);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                // Keeps a scrolling parent from taking the drag
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Dragging to the left brings the higher values under the centre mark
                double angle = mAngle - (event.getX() - mLastX) / getWidth() * WIDTH_ANGLE;
                mLastX = event.getX();
                setAngle(angle);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                return true;
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float centerX = width / 2f;
        float centerY = getHeight() / 2f;
        double minAngle = mOnlyPositiveValues ? 0 : -MAX_ANGLE;

        // Only the ticks within half a width of the centre are drawn, fading out to the edges
        int first = (int) Math.ceil((Math.max(minAngle, mAngle - WIDTH_ANGLE / 2)) / TICK_ANGLE);
        int last = (int) Math.floor((Math.min(MAX_ANGLE, mAngle + WIDTH_ANGLE / 2)) / TICK_ANGLE);
        for (int i = first; i <= last; i++) {
            float x = centerX + (float) ((i * TICK_ANGLE - mAngle) / WIDTH_ANGLE * width);
            float height = getHeight() * (i % BIG_TICK_EVERY == 0 ? 0.6f : 0.3f);
            mTickPaint.setAlpha((int) (255 * Math.cos(Math.PI * (x - centerX) / width)));
            canvas.drawLine(x, centerY - height / 2, x, centerY + height / 2, mTickPaint);
        }

        canvas.drawLine(centerX, 0, centerX, getHeight(), mMarkPaint);
    }
}
