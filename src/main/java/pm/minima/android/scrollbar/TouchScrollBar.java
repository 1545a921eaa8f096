package pm.minima.android.scrollbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * A fast scroll bar for the RecyclerView next to it in the same parent. The handle follows the
 * list's scrolling; dragging it (or touching the bar) moves the list, and the indicator shows a
 * bubble with the text of the row under the handle, beside the bar.
 */
public class TouchScrollBar extends View {
    private RecyclerView mRecyclerView;
    private Indicator mIndicator;
    private boolean mIndicatorShown = false;
    private Paint mBarPaint;
    private Paint mHandlePaint;
    private RectF mHandleRect = new RectF();
    private float mBarWidth;
    private float mHandleWidth;
    private float mHandleHeight;
    private boolean mDragging = false;
    private float mDragFraction;

    private RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            invalidate();
        }
    };

    public TouchScrollBar(Context context) {
        this(context, null);
    }

    public TouchScrollBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBarWidth = dpToPx(4);
        mHandleWidth = dpToPx(6);
        mHandleHeight = dpToPx(48);
        mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBarPaint.setColor(Color.parseColor("#26FFFFFF"));
        mHandlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mHandlePaint.setColor(Color.WHITE);
    }

    /**
     * Replaces the current indicator. Returns this scroll bar, so the call can be followed by
     * the colour setters.
     */
    public TouchScrollBar addIndicator(Indicator indicator) {
        hideIndicator();
        mIndicator = indicator;
        mIndicator.setColour(mHandlePaint.getColor());
        return this;
    }

    public void setBarColour(int colour) {
        mBarPaint.setColor(colour);
        invalidate();
    }

    /**
     * The handle and the indicator's bubble share this colour.
     */
    public void setHandleColour(int colour) {
        mHandlePaint.setColor(colour);
        if (mIndicator != null) {
            mIndicator.setColour(colour);
        }
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ViewGroup parent = (ViewGroup) getParent();
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i) instanceof RecyclerView) {
                mRecyclerView = (RecyclerView) parent.getChildAt(i);
                mRecyclerView.addOnScrollListener(mScrollListener);
                break;
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        hideIndicator();
        if (mRecyclerView != null) {
            mRecyclerView.removeOnScrollListener(mScrollListener);
            mRecyclerView = null;
        }
        super.onDetachedFromWindow();
    }

    /**
     * The list's scroll position from 0 (top) to 1 (bottom), or -1 when the whole list fits on
     * the screen and the bar is not needed.
     */
    private float getScrollFraction() {
        int range = mRecyclerView.computeVerticalScrollRange() - mRecyclerView.computeVerticalScrollExtent();
        if (range <= 0) {
            return -1;
        }
        return Math.min(1f, Math.max(0f, mRecyclerView.computeVerticalScrollOffset() / (float) range));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mRecyclerView == null) {
            return;
        }
        float fraction = mDragging ? mDragFraction : getScrollFraction();
        if (fraction < 0) {
            return;
        }

        float centerX = getWidth() / 2f;
        canvas.drawRect(centerX - mBarWidth / 2, 0, centerX + mBarWidth / 2, getHeight(), mBarPaint);

        float top = fraction * (getHeight() - mHandleHeight);
        mHandleRect.set(centerX - mHandleWidth / 2, top, centerX + mHandleWidth / 2, top + mHandleHeight);
        canvas.drawRoundRect(mHandleRect, mHandleWidth / 2, mHandleWidth / 2, mHandlePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (mRecyclerView == null || mRecyclerView.getAdapter() == null || getScrollFraction() < 0) {
                    return false;
                }
                mDragging = true;
                getParent().requestDisallowInterceptTouchEvent(true);
                moveTo(event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                moveTo(event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                hideIndicator();
                invalidate();
                return true;
        }
        return false;
    }

    /**
     * Puts the handle's centre at y, scrolls the list to the row at that place and shows its
     * text in the indicator.
     */
    private void moveTo(float y) {
        mDragFraction = Math.min(1f, Math.max(0f, (y - mHandleHeight / 2) / (getHeight() - mHandleHeight)));
        int count = mRecyclerView.getAdapter().getItemCount();
        int element = Math.min(count - 1, (int) (mDragFraction * count));
        ((LinearLayoutManager) mRecyclerView.getLayoutManager()).scrollToPositionWithOffset(element, 0);
        showIndicator(element);
        invalidate();
    }

    /**
     * The bubble is drawn on the parent's overlay, left of the bar and level with the handle,
     * since the bar itself is too narrow to hold it.
     */
    private void showIndicator(int element) {
        if (mIndicator == null || !(mRecyclerView.getAdapter() instanceof IndicatorAdapter)) {
            return;
        }
        mIndicator.setText(mIndicator.getTextElement((IndicatorAdapter) mRecyclerView.getAdapter(), element));

        int width = mIndicator.getIntrinsicWidth();
        int height = mIndicator.getIntrinsicHeight();
        int right = getLeft() - (int) dpToPx(8);
        int centerY = getTop() + (int) (mDragFraction * (getHeight() - mHandleHeight) + mHandleHeight / 2);
        int top = Math.max(getTop(), Math.min(getBottom() - height, centerY - height / 2));
        mIndicator.setBounds(right - width, top, right, top + height);

        if (!mIndicatorShown) {
            ((ViewGroup) getParent()).getOverlay().add(mIndicator);
            mIndicatorShown = true;
        }
        mIndicator.invalidateSelf();
    }

    private void hideIndicator() {
        if (mIndicatorShown) {
            ((ViewGroup) getParent()).getOverlay().remove(mIndicator);
            mIndicatorShown = false;
        }
    }

    private float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * The bubble of a scroll bar: a rounded box in the handle's colour with a short text. Each
     * kind of indicator chooses the text of a row of an IndicatorAdapter.
     */
    public abstract static class Indicator extends Drawable {
        private Paint mBackgroundPaint;
        private Paint mTextPaint;
        private RectF mRect = new RectF();
        private String mText = "";
        private int mSize;
        private float mPadding;

        public Indicator(Context context) {
            float density = context.getResources().getDisplayMetrics().density;
            mSize = (int) (56 * density);
            mPadding = 12 * density;
            mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 26,
                    context.getResources().getDisplayMetrics()));
        }

        abstract String getTextElement(IndicatorAdapter adapter, int element);

        void setText(String text) {
            mText = text;
        }

        /**
         * The text is black on a light bubble and white on a dark one.
         */
        void setColour(int colour) {
            mBackgroundPaint.setColor(colour);
            double luminance = 0.299 * Color.red(colour) + 0.587 * Color.green(colour) + 0.114 * Color.blue(colour);
            mTextPaint.setColor(luminance > 160 ? Color.BLACK : Color.WHITE);
            invalidateSelf();
        }

        @Override
        public int getIntrinsicWidth() {
            return Math.max(mSize, (int) (mTextPaint.measureText(mText) + 2 * mPadding));
        }

        @Override
        public int getIntrinsicHeight() {
            return mSize;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            mRect.set(bounds);
            canvas.drawRoundRect(mRect, mSize / 4f, mSize / 4f, mBackgroundPaint);
            float baseline = bounds.exactCenterY() - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
            canvas.drawText(mText, bounds.exactCenterX(), baseline, mTextPaint);
        }

        @Override
        public void setAlpha(int alpha) {
            mBackgroundPaint.setAlpha(alpha);
            mTextPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            mBackgroundPaint.setColorFilter(colorFilter);
            mTextPaint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
