/*
 * Draws music playback progress as a line when the view is no taller than its stroke, and
 * otherwise as a lower arc whose start and sweep scale with the morph factor. Touches in the lower
 * outer ring seek the application's music service and repaint at once. While a finger is down,
 * allowRefresh is false and external setProgress calls are ignored. Progress and max share one
 * scale: startup divides the service position by 100, seekTo multiplies it by 100, and max is the
 * track duration times 10.
 */
package pm.minima.android.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import pm.minima.android.R;
import pm.minima.android.application.Application_Main;

public class ProgressView extends View {

    /**
     * Stroke widths in dp; the constructor multiplies them by screen density, so 3 becomes 6 px at
     * density 2.
     */
    private float STROKE_BAR_SIZE                 = 3f;
    private float STROKE_BACK_SIZE                = 1f;

    private float FULLPROGRESS_ANGLE;//所在的圆圈角度范围
    private float START_ANGLE                     = 12;
    private float MIDDLE_ANGLE                    = 180f;
    private float GAP_ANGLE                       = 204;
    {
        // With GAP_ANGLE 204, the full arc spans 156 degrees.
        FULLPROGRESS_ANGLE = 360 - GAP_ANGLE;
    }

    private float mStrokeSize;
    private float mStrokeBackSize;

    private int mForegroundColor;
    private int mBackgroundColor;

    /**
     * Defaults to 0, which makes onDraw take the half-circle branch until setMorph is called.
     */
    private float mMorph;

    private int mProgress;
    private int mMax;

    private RectF mBounds                = new RectF();;
    private Paint mPaint                = new Paint();

    public ProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // 绑定触控事件
        setOnTouchListener(handleTouch);

        // The context must be an Application_Main, since the casts below and in the touch and seek
        // paths depend on it.
        final Resources res = getResources();
        final float density = res.getDisplayMetrics().density;
        mStrokeSize = (STROKE_BAR_SIZE*density);
        mStrokeBackSize = (STROKE_BACK_SIZE*density);

        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mStrokeSize);
        mPaint.setStrokeCap(Paint.Cap.ROUND);

        mForegroundColor = ContextCompat.getColor(context, R.color.colorWhite);
        mBackgroundColor = ContextCompat.getColor(context, R.color.colorGrey);

        //初始化进度条大小，判断是否第一次启动播放
        if (((Application_Main)getContext()).getServiceMusic() != null && ((Application_Main)getContext()).getServiceMusic().musicLaunched()){
            // When nothing has been launched yet, the placeholder values 1 of 400 are used
            // instead.
            mProgress = ((Application_Main)getContext()).getServiceMusic().getCurrentPosition()/100;
            mMax = (int) ((Application_Main)getContext()).getServiceMusic().musicPlayed.getMusic(getContext()).getDuration()*10;
        } else {
            mProgress = 1;
            mMax = 400;
        }
    }

    public ProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressView(Context context) {
        this(context, null, 0);
    }

    private ProgressView.OnTouchListener handleTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The bar is measured from the view's own width, so x and y are local to the view.
            int x = (int) event.getX();
            int y = (int) event.getY();
            int width = v.getWidth();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (isOnProgressBar(x,y,width)){
                        // Blocks setProgress while dragging so playback updates do not pull the
                        // bar back under the finger; ACTION_UP or ACTION_CANCEL lifts the block.
                        allowRefresh = false;
                        setMovement(x, width);
                    } else {
                        //点屏幕外部返回播放界面
                        if(Application_Main.fragmentID == 15){
                            ((Application_Main) getContext()).onBackPressed();
                        }
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (isOnProgressBar(x,y,width)){
                        setMovement(x, width);
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    allowRefresh = true;
                    break;
            }
            return true;
        }
    };

    /**
     * Accepts points in the lower half of a circle centred at (width/2, width/2) whose distance
     * from the centre is more than 80% of the radius. For width 200, (100,190) lies 90 from the
     * centre and passes, while (100,150) lies 50 from it and fails.
     */
    public boolean isOnProgressBar(int x, int y, int width){
        int rayon = width / 2;
        double hyp = Math.sqrt(Math.pow((rayon - x), 2) + Math.pow((rayon - y), 2));
        return (y>rayon)&&(hyp + rayon*0.2)>rayon;
    }

    private boolean allowRefresh = true;

    public void setMovement(int x, int width){

        int duration = (int) ((Application_Main) getContext()).getServiceMusic().musicPlayed.getMusic(getContext()).getDuration();
        // Integer arithmetic maps x linearly across the full width, in the order
        // ((duration*x)/width)*10. Duration 240, width 480 and x 240 give 1200, then
        // seekTo(120000).
        int progress = duration*x / width*10;

        // Negative values become 1 and values above mMax become mMax-1, matching setProgress.
        if (progress < 0)
            progress = 1;
        else if (progress > mMax)
            progress = mMax-1;

        // update display bar progress & movement on music
        ((Application_Main) getContext()).seekTo(progress*100);

        // Repaint user defined progress view
        mProgress = progress;
        invalidate();
    }

    /**
     * A value is dropped when it equals the current one or while a drag holds allowRefresh false.
     */
    public void setProgress(int progress) {

        // Out-of-range progress is clamped
        if (progress < 0)
            progress = 1;
        if (progress > mMax)
            progress = mMax-1;

        // If the two values are different then the view is refreshed
        if(progress != mProgress && allowRefresh){
            // Set the new progress
            this.mProgress = progress;
            // Repaint views
            invalidate();
        }

    }

    /**
     * A negative max is replaced by 400. Lowering the max pulls the current progress down to it,
     * so the drawn fraction never exceeds 1.
     */
    public void setMax(int max) {

        // Max is checked to be positive and different from previous one
        if (max < 0)
            max = 400;

        if (max != mMax) {
            // Set the new max
            mMax = max;

            // If the progress greater than the max then reducing the progress
            if (mProgress > max)
                mProgress = max;

            invalidate();
        }
    }

    public void setMorph(float morph) {
        if (morph != mMorph) {
            mMorph = morph;
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The smallest content size is the bar stroke, plus padding, resolved against the parent's
        // constraints.
        int minWidth = Math.max(getSuggestedMinimumWidth(), (int) mStrokeSize);
        int minHeight = Math.max(getSuggestedMinimumHeight(), (int) mStrokeSize);

        int dw = minWidth + getPaddingLeft() + getPaddingRight();
        int dh = minHeight + getPaddingTop() + getPaddingBottom();

        int w = resolveSizeAndState(dw, widthMeasureSpec, 0);
        int h = resolveSizeAndState(dh, heightMeasureSpec, 0);

        setMeasuredDimension(w, h);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The bounds are inset by half the stroke so the stroke is not clipped at the edges.
        final float xpad = mStrokeSize/2;
        mBounds.top = getPaddingTop() + xpad;
        mBounds.bottom = h - getPaddingBottom() - xpad;
        mBounds.left = getPaddingLeft() + xpad;
        mBounds.right = w - getPaddingRight() - xpad;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final float progressPer;//：进度百分比
        // A zero max would divide by zero, so the fraction falls back to 0.
        if (mMax > 0) {
            progressPer = (float) mProgress / mMax;
        } else {
            progressPer = 0;
        }

        final float mStartangle;//展示起始位置
        final float mSweep;//展示角度范围大小

        // Angles are measured clockwise from three o'clock, and sweeps are negative so arcs run
        // counterclockwise through the bottom. With morph 1, the arc starts at 168 and sweeps 156,
        // ending at 12.
        mStartangle = MIDDLE_ANGLE - START_ANGLE*mMorph;
        mSweep = FULLPROGRESS_ANGLE*mMorph;

        // A view no taller than the bar stroke gets a flat track along the top of the bounds with
        // a filled segment over it.
        if(mBounds.height() <= mStrokeSize){
            // Lower line : a simple line is drawn to mark the music progression
            mPaint.setColor(mBackgroundColor);
            mPaint.setStrokeWidth(mStrokeBackSize);
            canvas.drawLine(mBounds.left, mBounds.top, mBounds.right, mBounds.top, mPaint);

            float lineProgress = mBounds.width() * progressPer;

            mPaint.setColor(mForegroundColor);
            mPaint.setStrokeWidth(mStrokeSize);
            canvas.drawLine(mBounds.left, mBounds.top, lineProgress+mBounds.left, mBounds.top, mPaint);
        }
        else if (mStartangle < 180) {
            // Contour : a large grey arc is drawn
            mPaint.setColor(mBackgroundColor);
            mPaint.setStrokeWidth(mStrokeBackSize);
            canvas.drawArc(mBounds, mStartangle, -mSweep, false, mPaint);
            // Circular progress : a white arc is drawn
            mPaint.setColor(mForegroundColor);
            mPaint.setStrokeWidth(mStrokeSize);
            // The foreground arc covers the same start as the grey contour, shortened by the
            // progress fraction.
            canvas.drawArc(mBounds, mStartangle, -mSweep*progressPer, false, mPaint);
        }
        else {
            // Contour : a large grey arc is drawn
            mPaint.setColor(mBackgroundColor);
            mPaint.setStrokeWidth(mStrokeBackSize);
            // Draws from 180 back to 0 through the bottom, the same shape the touch test accepts.
            canvas.drawArc(mBounds, 180, -180, false, mPaint);
            // Circular progress : a white arc is drawn
            mPaint.setColor(mForegroundColor);
            mPaint.setStrokeWidth(mStrokeSize);
            canvas.drawArc(mBounds, 180, -180*progressPer, false, mPaint);

        }

    }
}
