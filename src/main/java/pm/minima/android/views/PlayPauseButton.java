/*
 * Floating action button that shows a play or pause icon and turns touches into commands for the
 * music service. From Lollipop on it draws the icon as two filled paths whose corners come from
 * four ValueAnimators, and below Lollipop it draws one of four bitmaps instead. The played flag is
 * static, so every instance shares it and it outlives any one view. A press arms a 300 ms timer:
 * releasing first toggles playback, and letting the timer fire skips to the next track. The
 * context passed in is cast to Application_Main, so the button only works inside that activity.
 */
package pm.minima.android.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import pm.minima.android.R;
import pm.minima.android.application.Application_Main;
import pm.minima.android.application.Preferences;
import pm.minima.android.application.ServiceMusic;

@SuppressWarnings({"AccessStaticViaInstance", "NullableProblems", "ResourceType"})
public class PlayPauseButton extends FloatingActionButton {

    private Preferences mPreferences;
    private Vibrator mVibrate;
    // True from ACTION_DOWN until the long-press timer fires; ACTION_UP reads it to decide whether
    // to toggle.
    private boolean shortPress;

    // A new Handler is made on each ACTION_DOWN, and ACTION_UP and ACTION_CANCEL clear its pending
    // runnable.
    private Handler longHandler;

    // Static and shared by every instance; the constructor below Lollipop brings it in line with
    // the application's playing state.
    public static boolean mPlayed;
    private Point mPoint;
    private Paint mPaint;
    private Path mLeftPath;
    private Path mRightPath;
    // Fractions read by onDraw through getAnimatedValue, so all four must exist before the first
    // draw on Lollipop and later; setUpAnimator in the constructor ensures that.
    private ValueAnimator mPaddingEdgeAnimator;
    private ValueAnimator mCenterEdgeAnimator;
    private ValueAnimator mLeftEdgeAnimator;
    private ValueAnimator mRightEdgeAnimator;
    private Animation ButtonAnimationDown;
    private Animation ButtonAnimationUp;

    private Bitmap playWhite;
    private Bitmap playBlack;
    private Bitmap pauseWhite;
    private Bitmap pauseBlack;
    private boolean isWhiteIcon = true;
    // True below Lollipop; it selects bitmaps over paths, and mPaint, the paths and mPoint are
    // only created when it is false.
    private boolean isKitKat = false;

    // Fractions of half the button's size, the unit Point works in.
    private float iconWidth = 0.43f;
    private float iconPadding = 0.06f;


    public PlayPauseButton(Context context) {
        this(context, null);
    }
    public PlayPauseButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    // initialize runs first because both branches and onTouchEvent use its animations. The
    // Lollipop branch creates the paint before defaultColor runs, since setColor calls
    // mPaint.setColor on that branch.
    public PlayPauseButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mPreferences = new Preferences(context);
        mVibrate = (Vibrator)context.getSystemService(context.VIBRATOR_SERVICE);
        initialize();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            isKitKat = false;
            mPoint = new Point();
            setUpPaint();
            setUpPath();
            setUpAnimator();
        } else {
            isKitKat = true;
            if(mPlayed != ((Application_Main)context).isPlaying()){
                setPlayed(((Application_Main)context).isPlaying());
            }
        }
        defaultColor(context);
    }
    // The vibrant theme colour fills the button background and the FAB colour paints the icon.
    private void defaultColor(Context context) {
        setBackgroundTint(((Application_Main) context).getThemeColorVibrant());
        setColor(((Application_Main) context).getThemeColorFab());
    }
    private void initialize(){
        playWhite = BitmapFactory.decodeResource(getResources(), R.drawable.ic_play_white_24dp);
        playBlack = BitmapFactory.decodeResource(getResources(), R.drawable.ic_play_black_24dp);
        pauseWhite = BitmapFactory.decodeResource(getResources(), R.drawable.ic_pause_white_24dp);
        pauseBlack = BitmapFactory.decodeResource(getResources(), R.drawable.ic_pause_black_24dp);
        ButtonAnimationUp = AnimationUtils.loadAnimation(getContext(), R.anim.animation_bouton_up);
        ButtonAnimationDown = AnimationUtils.loadAnimation(getContext(), R.anim.animation_bouton_down);
    }
    // Each animator runs from a value to the same value, so the icon snaps to the resting shape of
    // the current state with no visible motion. When playing, the values are padding 0, centre 1,
    // left −0.1849 (0.43 × 0.43) and right 1; when paused, they are padding 0.06, centre 0.5, left
    // 0 and right 0.
    private void setUpAnimator() {
        if (mPlayed) {
            mPaddingEdgeAnimator = ValueAnimator.ofFloat(0, 0);
            mCenterEdgeAnimator = ValueAnimator.ofFloat(1, 1);
            mLeftEdgeAnimator = ValueAnimator.ofFloat(-iconWidth*iconWidth, -iconWidth*iconWidth);
            mRightEdgeAnimator = ValueAnimator.ofFloat(1, 1);
        } else {
            mPaddingEdgeAnimator = ValueAnimator.ofFloat(iconPadding, iconPadding);
            mCenterEdgeAnimator = ValueAnimator.ofFloat(0.5f, 0.5f);
            mLeftEdgeAnimator = ValueAnimator.ofFloat(0, 0);
            mRightEdgeAnimator = ValueAnimator.ofFloat(0, 0);
        }
        // Started so that getAnimatedValue returns these values instead of an unset one.
        mPaddingEdgeAnimator.start();
        mCenterEdgeAnimator.start();
        mLeftEdgeAnimator.start();
        mRightEdgeAnimator.start();
    }
    @Override
    protected void onDraw(Canvas canvas) {
        // Both paths are rebuilt from the current animator values on every frame. With a
        // right-edge value of 0, both far points of the right path fall at the vertical centre and
        // it closes to a point, while at 1 it spans the full height. On a 200 px tall canvas, the
        // outer edge of the left path runs from getY(−0.25) = 75 to getY(0.25) = 125. Some
        // horizontal positions go through getY, which scales by height, so they match getX only on
        // a square canvas.
        if (!isKitKat) {
            float WIDTH_RATIO = iconWidth;
            float HEIGHT_RATIO = 0.25f;

            mPoint.setHeight(canvas.getHeight());
            mPoint.setWidth(canvas.getWidth());
            mLeftPath.reset();
            mRightPath.reset();

            mLeftPath.moveTo(mPoint.getX(-WIDTH_RATIO * 0.5 +
                            (float) mPaddingEdgeAnimator.getAnimatedValue()),
                    mPoint.getY(HEIGHT_RATIO));
            mLeftPath.lineTo(WIDTH_RATIO + mPoint.getY(
                            (float) mPaddingEdgeAnimator.getAnimatedValue() +
                            WIDTH_RATIO * 1 * (float) mLeftEdgeAnimator.getAnimatedValue()),
                    mPoint.getY(HEIGHT_RATIO *
                            (float) mCenterEdgeAnimator.getAnimatedValue()));
            mLeftPath.lineTo(WIDTH_RATIO + mPoint.getY(
                            (float) mPaddingEdgeAnimator.getAnimatedValue() +
                            WIDTH_RATIO * 1 * (float) mLeftEdgeAnimator.getAnimatedValue()),
                    mPoint.getY(-HEIGHT_RATIO *
                            (float) mCenterEdgeAnimator.getAnimatedValue()));
            mLeftPath.lineTo(mPoint.getX(-WIDTH_RATIO * 0.5 +
                            (float) mPaddingEdgeAnimator.getAnimatedValue()),
                    mPoint.getY(-HEIGHT_RATIO));
            mRightPath.moveTo(mPoint.getY(
                            (float) mPaddingEdgeAnimator.getAnimatedValue() +
                            -WIDTH_RATIO * 1 * (float) mLeftEdgeAnimator.getAnimatedValue()),
                    mPoint.getY(HEIGHT_RATIO *
                            (float) mCenterEdgeAnimator.getAnimatedValue()));
            mRightPath.lineTo(mPoint.getX(WIDTH_RATIO * 0.5 +
                            (float) mPaddingEdgeAnimator.getAnimatedValue()),
                    mPoint.getY(HEIGHT_RATIO *
                            (float) mRightEdgeAnimator.getAnimatedValue()));
            mRightPath.lineTo(mPoint.getX(WIDTH_RATIO * 0.5 +
                            (float) mPaddingEdgeAnimator.getAnimatedValue()),
                    mPoint.getY(-HEIGHT_RATIO *
                            (float) mRightEdgeAnimator.getAnimatedValue()));
            mRightPath.lineTo(mPoint.getY(
                            (float) mPaddingEdgeAnimator.getAnimatedValue() +
                            -WIDTH_RATIO * 1 * (float) mLeftEdgeAnimator.getAnimatedValue()),
                    mPoint.getY(-HEIGHT_RATIO *
                            (float) mCenterEdgeAnimator.getAnimatedValue()));
            canvas.drawPath(mLeftPath, mPaint);
            canvas.drawPath(mRightPath, mPaint);
        } else {
            // Below Lollipop the bitmap sits at a fixed offset of 28 dp by 34 dp, whatever the
            // button's size.
            if (!mPlayed) {
                if(isWhiteIcon) {
                    canvas.drawBitmap(playWhite, dpToPx(28), dpToPx(34), null);
                } else {
                    canvas.drawBitmap(playBlack, dpToPx(28), dpToPx(34), null);
                }
            } else {
                if(isWhiteIcon) {
                    canvas.drawBitmap(pauseWhite, dpToPx(28), dpToPx(34), null);
                } else {
                    canvas.drawBitmap(pauseBlack, dpToPx(28), dpToPx(34), null);
                }
            }
        }
    }

    // Converts density-independent pixels to whole pixels; at density 2.0, 28 dp gives 56 px.
    private int dpToPx(int dp) {
        Resources r = getResources();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
    }

    // All four animators run toward the paused values over 200 ms, with each frame invalidating
    // the view. This method is called after mPlayed is set, so a switch to paused plays them
    // forward toward the play shape, and a switch to playing reverses them toward the bars. This
    // no-argument method is separate from the View method startAnimation(Animation) used in
    // onTouchEvent.
    public void startAnimation() {

        mPaddingEdgeAnimator = ValueAnimator.ofFloat(0, iconPadding);
        mPaddingEdgeAnimator.setDuration(200);
        mPaddingEdgeAnimator.addUpdateListener(mAnimatorUpdateListener);

        mCenterEdgeAnimator = ValueAnimator.ofFloat(1, 0.5f);
        mCenterEdgeAnimator.setDuration(200);
        mCenterEdgeAnimator.addUpdateListener(mAnimatorUpdateListener);

        mLeftEdgeAnimator = ValueAnimator.ofFloat(-iconWidth*iconWidth, 0);
        mLeftEdgeAnimator.setDuration(200);
        mLeftEdgeAnimator.addUpdateListener(mAnimatorUpdateListener);

        mRightEdgeAnimator = ValueAnimator.ofFloat(1, 0);
        mRightEdgeAnimator.setDuration(200);
        mRightEdgeAnimator.addUpdateListener(mAnimatorUpdateListener);

        if (!mPlayed) {
            mPaddingEdgeAnimator.start();
            mCenterEdgeAnimator.start();
            mLeftEdgeAnimator.start();
            mRightEdgeAnimator.start();

        } else {
            mPaddingEdgeAnimator.reverse();
            mCenterEdgeAnimator.reverse();
            mLeftEdgeAnimator.reverse();
            mRightEdgeAnimator.reverse();

        }

    }

    private ValueAnimator.AnimatorUpdateListener mAnimatorUpdateListener
            = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator) {
            invalidate();
        }
    };

    // White is only a starting value; the constructor replaces it through setColor.
    private void setUpPaint() {
        mPaint = new Paint();
        mPaint.setColor(Color.WHITE);
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
    }

    private void setUpPath() {
        mLeftPath = new Path();
        mRightPath = new Path();
    }

    // When the state changes on Lollipop or later the icon animates; when it is unchanged the
    // animators are reset to the resting shape. Below Lollipop only the flag changes and the next
    // draw picks the bitmap.
    public void showPlay(boolean playing) {
        if(!isKitKat) {
            if (mPlayed != playing) {
                setPlayed(playing);
                startAnimation();
            } else {
                setUpAnimator();
            }
        } else {
            if(mPlayed != playing) {
                setPlayed(playing);
            }
        }
        invalidate();
    }

    // The flag is static, so this changes the state seen by every instance, but only this view is
    // redrawn.
    public void setPlayed(boolean newPlayed) {
        mPlayed = newPlayed;
        invalidate();
    }

    // Below Lollipop only exactly Color.WHITE selects the white bitmaps; any other colour, even
    // 0xFFFEFEFE, gives the black ones.
    public void setColor(int color) {
        if(!isKitKat) {
            mPaint.setColor(color);
        } else {
            isWhiteIcon = color == Color.WHITE;
        }
        invalidate();
    }

    public void setBackgroundTint(int color) {
        setBackgroundTintList(ColorStateList.valueOf(color));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Holding the button for 300 ms skips to the next track
                shortPress = true;
                // Runs the scale animation from the loaded resource through View.startAnimation,
                // not the icon morph.
                startAnimation(ButtonAnimationDown);
                // Vibrates for 10 ms only when the vibration setting is on.
                if(mPreferences.getSettingsUIVibration()) mVibrate.vibrate(10);
                playSoundEffect(SoundEffectConstants.CLICK);
                // Touch events arrive on the UI thread, so the runnable runs there as well.
                longHandler = new Handler();
                longHandler.postDelayed(new Runnable() {
                    public void run() {
                        shortPress = false;
                        startAnimation(ButtonAnimationUp);
                        // The skip is not sent while Application_Main.fragmentID is 15, but the
                        // button still animates and the press still counts as long.
                        if (Application_Main.fragmentID != 15) {
                            ((Application_Main) getContext()).getServiceMusic().next(getContext());
                        }
                    }
                }, 300);
                return true;
            case MotionEvent.ACTION_UP:
                // A short press toggles play and pause
                longHandler.removeCallbacksAndMessages(null);
                // shortPress is false once the timer has fired and skipped the track, so releasing
                // after that does nothing more.
                if (shortPress) {
                    startAnimation(ButtonAnimationUp);
                    ServiceMusic service = ((Application_Main) getContext()).getServiceMusic();
                    if (service.isPlaying()) {
                        service.pause();
                    } else {
                        service.play(getContext(), false);
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A gesture taken over by a parent neither skips nor toggles
                longHandler.removeCallbacksAndMessages(null);
                return true;
        }
        // Other actions, such as ACTION_MOVE, return false; the gesture still stays with this view
        // because ACTION_DOWN returned true.
        return false;
    }

    // Maps a fraction from −1 to 1 onto pixels, with −1 at 0, 0 at the centre and 1 at the full
    // size. The halving is integer division, so a 101 px width gives 50 and getX(1) returns 100.
    static class Point {
        private int width;
        private int height;

        public void setWidth(int width) {
            this.width = width;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        float getX(float x) {
            return width / 2 * (1 + x);
        }

        float getY(float y) {
            return height / 2 * (1 + y);
        }

        /**
         * Lets callers pass double expressions such as −WIDTH_RATIO × 0.5 plus an animator value,
         * which become double because 0.5 is a double literal.
         */
        float getX(double d) {
            return getX((float) d);
        }
    }

}
