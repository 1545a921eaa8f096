/*
 * Runs a settings screen made of a general menu and six section panels stacked in one layout, each
 * shown by a slide animation. A menu click stores the target in the static sectionNumber.
 * openSection then animates from the current panel to that one, and loadValues fills the panel
 * from Preferences and wires its controls to write changes back. Some controls also push a change
 * to ServiceMusic or to the host activity. The timer and custom-notification panels open from
 * inside the player and notification panels, and closeSection climbs one level per call.
 * setSectionListeners rebinds the static layouts on every onCreateView, so it must run before
 * anything touches them.
 */
package pm.minima.android.application;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Locale;

import pm.minima.android.R;
import pm.minima.android.manager.Manager;
import pm.minima.android.wheelbar.HorizontalWheelView;

/**
 * Per-view state lives in instance fields and navigation state in statics. A new instance of this
 * fragment therefore starts with the sectionNumber left by the previous one, until a menu click
 * replaces it.
 */
public class Fragment_Settings extends Fragment
{
    /**
     * openSection sets this and the show animation's end callback clears it. The menu buttons
     * return early while it is true, so a click during a slide cannot change sectionNumber under
     * the running animation listeners. closeSection neither reads nor sets it.
     */
    boolean mInTransition = false;
    /**
     * Stays true unless onCreateView finds an API level below Lollipop. loadValues uses it to
     * choose how switch drawables are applied: setTrackResource on Lollipop and later, or a
     * background drawable plus thumb text padding on older devices.
     */
    boolean mLollipop = true;
    /**
     * One flag per section, set the first time loadValues styles that section's switches. The
     * drawable setup therefore runs once per fragment instance, and a later open of the same
     * section only reloads values and replaces listeners.
     */
    boolean mOpenSection1 = false, mOpenSection2 = false, mOpenSection3 = false, mOpenSection4 = false, mOpenSection5 = false, mOpenSection6 = false;
    /**
     * The current section: 0 before any is opened, and 1 to 6 matching the buttons and the onClick
     * handlers. It is static, so it keeps its value across fragment instances.
     */
    public static int sectionNumber = 0;
    /**
     * They are reassigned on every onCreateView by
     * setSectionListeners.
     */
    private static LinearLayout mGeneralLayout, mPlayerLayout, mUiLayout, mNotificationLayout, mLockscreenLayout, mTimerLayout, mCustomLayout;
    /**
     * System vibrator fetched in onCreateView. Every control in this screen gives a 5 ms buzz
     * through it, but only when the UI vibration preference is on.
     */
    Vibrator Vibration;
    /**
     * Assigned only by loadDatas. The lockscreen, timer and custom-notification sections call into
     * it, so those sections expect loadDatas to have run before they are opened.
     */
    ServiceMusic service;
    /**
     * intTime holds the player exclude duration in seconds. The load code and the tap-to-cycle
     * listener both use it, and the listener re-reads it from Preferences before each step.
     */
    int intTime, kitkatWidth;
    /**
     * Created afresh in each onCreateView from the fragment's context. Every read and write of a
     * setting in this screen goes through it.
     */
    Preferences PREFS;
    /**
     * The host activity, cast in onAttach. The toolbar, subtitle view, section flags, dp
     * conversion, background blur and the music service are all reached through it.
     */
    private CallbacksInterface mActivity;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    /**
     * The host must implement CallbacksInterface. If it does not, the cast failure is only
     * printed, mActivity stays null, and the first call on it in onCreateView throws
     * NullPointerException.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        try
        {
            mActivity = (CallbacksInterface) context;
        }
        catch (ClassCastException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup mContainer, Bundle savedInstanceState)
    {
        // Inflated with attachToRoot false, because the fragment machinery attaches the returned
        // view itself.
        View rootView = inflater.inflate(R.layout.fragment_settings, mContainer, false);
        // A new Preferences is built per view creation rather than once per fragment, so it always
        // uses the current context.
        PREFS = new Preferences(getContext());
        Vibration = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        // The service may not be bound yet. Then only the fragment id is reported, and the
        // activity calls loadDatas once it binds. loadDatas takes the service used by all
        // section listeners.
        if(mActivity.getServiceMusic() == null)
            mActivity.setFragment(50);
        else
            loadDatas();
        // Two cog images spin forever in opposite directions at different speeds. Each
        // RotateAnimation gets its pivot as absolute pixels, 20dp and 40dp from the image's
        // top-left, converted by the activity.
        ImageView CogLittle = (ImageView) rootView.findViewById(R.id.coglittle);
        ImageView CogBig = (ImageView) rootView.findViewById(R.id.cogbig);
        // The little cog runs from 360 to 0 degrees, so it turns counter-clockwise, over 3989 ms
        // per turn. The big cog runs 0 to 360 over 8000 ms. A LinearInterpolator keeps both
        // turning at an even speed with no pause between repeats.
        final RotateAnimation animationRotateLittle = new RotateAnimation(360.0f, 0.0f, mActivity.convertDpToPx(20), mActivity.convertDpToPx(20));
        animationRotateLittle.setDuration(3989);
        animationRotateLittle.setRepeatCount(Animation.INFINITE);
        animationRotateLittle.setInterpolator(new LinearInterpolator());
        final RotateAnimation animationRotateBig = new RotateAnimation(0.0f, 360.0f, mActivity.convertDpToPx(40), mActivity.convertDpToPx(40));
        animationRotateBig.setDuration(8000);
        animationRotateBig.setRepeatCount(Animation.INFINITE);
        animationRotateBig.setInterpolator(new LinearInterpolator());
        CogLittle.startAnimation(animationRotateLittle);
        CogBig.startAnimation(animationRotateBig);

        // This assigns the static section layouts. The margin adjustment and the setVisibility
        // call below both dereference them, so it has to come first.
        setSectionListeners(rootView, getContext());

        // Below API 21 the flag is cleared, so loadValues styles switches through background
        // drawables.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            mLollipop = false;
            kitkatWidth = mActivity.convertDpToPx(40);
        }

        // Each section layout gets the activity's bottom padding added to its bottom margin, so
        // its last rows clear the navigation bar. For example, a 16 px margin with a 48 px bar
        // becomes 64 px. The layouts are freshly inflated on each call, so the addition does not
        // pile up across recreations, and a height of 0 leaves every margin as it is.
        final int navigationBarHeight = mActivity.getPaddingBottom(getContext());
        if (navigationBarHeight > 0)
        {
            ((ViewGroup.MarginLayoutParams) mGeneralLayout.getLayoutParams()).bottomMargin += navigationBarHeight;
            ((ViewGroup.MarginLayoutParams) mPlayerLayout.getLayoutParams()).bottomMargin += navigationBarHeight;
            ((ViewGroup.MarginLayoutParams) mUiLayout.getLayoutParams()).bottomMargin += navigationBarHeight;
            ((ViewGroup.MarginLayoutParams) mNotificationLayout.getLayoutParams()).bottomMargin += navigationBarHeight;
            ((ViewGroup.MarginLayoutParams) mLockscreenLayout.getLayoutParams()).bottomMargin += navigationBarHeight;
            ((ViewGroup.MarginLayoutParams) mTimerLayout.getLayoutParams()).bottomMargin += navigationBarHeight;
            ((ViewGroup.MarginLayoutParams) mCustomLayout.getLayoutParams()).bottomMargin += navigationBarHeight;
        }

        // The general menu is the starting panel. The other panels keep whatever visibility the
        // layout file gives them until a section is opened.
        mGeneralLayout.setVisibility(View.VISIBLE);

        return rootView;
    }

    /**
     * Sets the toolbar and drawer for this screen and takes the service. Called from onCreateView,
     * or by the activity once the service is bound.
     */
    public void loadDatas()
    {
        // Reports the same id that onCreateView sends when the service is missing, so the activity
        // gets it on both paths.
        mActivity.setFragment(50);
        mActivity.hideSearchIcon(true);
        mActivity.setToolbarText(getString(R.string.settings_global), getString(R.string.settings_sub));
        mActivity.refreshNavigation(4);
        // Taken last and not checked. If the activity still has no service, the field stays null.
        service = mActivity.getServiceMusic();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Sends the screen view on every resume, so coming back to this fragment counts again.
        Application_Extend.getInstance().trackScreenView("Settings");
    }

    /**
     * Looks up the views of the section numbered mSection inside the root view v. It styles the
     * section's switches once, fills them from Preferences, and attaches listeners that save each
     * change. Numbers outside 1 to 6 match no branch and do nothing. On the first open, setChecked
     * and setProgress run before the new listener exists, so loading a value neither vibrates nor
     * writes it back.
     */
    private void loadValues(final View v, int mSection)
    {
        if(mSection == 1) // Player
        {
            final Switch mSwitchPlayerSchumi = (Switch) v.findViewById(R.id.switch_player_schumi);
            final Switch mSwitchPlayerHeadset = (Switch) v.findViewById(R.id.switch_player_headset);
            final Button mNumberDuration = (Button) v.findViewById(R.id.picker_player_duration);
            final TextView mUnite = (TextView) v.findViewById(R.id.picker_player_unite);

            // On Lollipop and later, the first open sets the track and thumb drawables and then
            // the flag blocks any repeat. Below Lollipop, the first open falls to the else branch
            // and uses a background plus 4 px thumb padding. After that the flag routes later
            // opens into this branch, where the inner check skips styling.
            if(mLollipop || mOpenSection1)
            {
                if(!mOpenSection1)
                {
                    mSwitchPlayerSchumi.setTrackResource(R.drawable.track);
                    mSwitchPlayerSchumi.setThumbResource(R.drawable.thumb);
                    mSwitchPlayerHeadset.setTrackResource(R.drawable.track);
                    mSwitchPlayerHeadset.setThumbResource(R.drawable.thumb);
                    mOpenSection1 = true;
                }
            }
            else
            {
                mSwitchPlayerSchumi.setBackgroundResource(R.drawable.track);
                mSwitchPlayerSchumi.setThumbResource(R.drawable.thumb);
                mSwitchPlayerSchumi.setThumbTextPadding(4);
                mSwitchPlayerHeadset.setBackgroundResource(R.drawable.track);
                mSwitchPlayerHeadset.setThumbResource(R.drawable.thumb);
                mSwitchPlayerHeadset.setThumbTextPadding(4);
                mOpenSection1 = true;
            }

            // The duration is stored in seconds. Exactly 60, 120 and 180 are shown as minutes "01"
            // to "03"; any other value is shown as raw seconds with the seconds unit. For example,
            // 120 shows "02" with minutes and 45 shows "45" with seconds, while an unlisted value
            // such as 7 shows unpadded as "7".
            intTime = PREFS.getSettingsPlayerExcludeMusic();
            if(intTime == 60)
            {
                mUnite.setText(R.string.settings_player_duration_exclude_min);
                mNumberDuration.setText("01");
            }
            else if(intTime == 120)
            {
                mUnite.setText(R.string.settings_player_duration_exclude_min);
                mNumberDuration.setText("02");
            }
            else if(intTime == 180)
            {
                mUnite.setText(R.string.settings_player_duration_exclude_min);
                mNumberDuration.setText("03");
            }
            else
            {
                mUnite.setText(R.string.settings_player_duration_exclude_sec);
                mNumberDuration.setText(String.valueOf(intTime));
            }

            mSwitchPlayerSchumi.setChecked(PREFS.getSettingsPlayerBolt());
            mSwitchPlayerHeadset.setChecked(PREFS.getSettingsPlayerHeadset());

            // Each switch listener buzzes when vibration is on, then saves the new checked state
            // straight to Preferences.
            mSwitchPlayerSchumi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
                {
                    if(PREFS.getSettingsUIVibration())
                    {
                        Vibration.vibrate(5L);
                    }
                    PREFS.setSettingsPlayerBolt(isChecked);
                }
            });

            mSwitchPlayerHeadset.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
                {
                    if(PREFS.getSettingsUIVibration())
                    {
                        Vibration.vibrate(5L);
                    }
                    PREFS.setSettingsPlayerHeadset(isChecked);
                }
            });

            // Each tap advances the duration one step along 0, 15, 30, 45, 60, 120, 180 and back
            // to 0 seconds. The number plays goTop, and the new value is chosen and shown only
            // when goTop ends.
            mNumberDuration.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if(PREFS.getSettingsUIVibration())
                    {
                        Vibration.vibrate(5L);
                    }
                    // Re-read so the step starts from the stored value rather than from whatever
                    // intTime holds.
                    intTime = PREFS.getSettingsPlayerExcludeMusic();

                    final Animation goTop = AnimationUtils.loadAnimation(getContext(), R.anim.animation_settings_number_gotop);
                    final Animation goBottom = AnimationUtils.loadAnimation(getContext(), R.anim.animation_settings_number_gobottom);
                    goTop.setAnimationListener(new Animation.AnimationListener()
                    {
                        @Override
                        public void onAnimationStart(Animation animation)
                        {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation)
                        {

                        }

                        // The text is swapped at the end of goTop and then goBottom plays on the
                        // same button. A stored value outside the cycle, such as 20, matches no
                        // branch: it stays unchanged, is saved again as it is, and still triggers
                        // the reload.
                        @Override
                        public void onAnimationEnd(Animation animation)
                        {
                            // 00
                            if(intTime == 0)
                            {
                                mUnite.setText(R.string.settings_player_duration_exclude_sec);
                                intTime = 15;
                                mNumberDuration.setText("15");
                            }
                            // 15
                            else if(intTime == 15)
                            {
                                mUnite.setText(R.string.settings_player_duration_exclude_sec);
                                intTime = 30;
                                mNumberDuration.setText("30");
                            }
                            // 30
                            else if(intTime == 30)
                            {
                                mUnite.setText(R.string.settings_player_duration_exclude_sec);
                                intTime = 45;
                                mNumberDuration.setText("45");
                            }
                            // 45
                            else if(intTime == 45)
                            {
                                mUnite.setText(R.string.settings_player_duration_exclude_min);
                                intTime = 60;
                                mNumberDuration.setText("01");
                            }
                            // 01
                            else if(intTime == 60)
                            {
                                mUnite.setText(R.string.settings_player_duration_exclude_min);
                                intTime = 120;
                                mNumberDuration.setText("02");
                            }
                            // 02
                            else if(intTime == 120)
                            {
                                mUnite.setText(R.string.settings_player_duration_exclude_min);
                                intTime = 180;
                                mNumberDuration.setText("03");
                            }
                            // 03
                            else if(intTime == 180)
                            {
                                mUnite.setText(R.string.settings_player_duration_exclude_sec);
                                intTime = 0;
                                mNumberDuration.setText("00");
                            }

                            mNumberDuration.startAnimation(goBottom);
                            // Saved before the reload is posted, so the Manager built 250 ms later
                            // receives PREFS already holding the new duration.
                            PREFS.setSettingsPlayerExcludeMusic(intTime);

                            // Reloads the music list 250 ms after the new value is saved. The
                            // Manager rescans on the main thread and rebuilds the service's
                            // categories.
                            Handler handler = new Handler();
                            // new Handler() binds to the looper of the calling thread. This
                            // callback runs on the main thread, so the delayed Runnable runs there
                            // too.
                            handler.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // The Manager is built only for what its constructor does, and
                                    // the instance is not kept. The service is fetched from the
                                    // activity at run time instead of from the service field.
                                    new Manager(v.getContext(), PREFS, mActivity.getServiceMusic(), null);
                                }
                            }, 250L);
                        }
                    });
                    // Only goTop starts here. The value change, save and reload all happen in its
                    // end callback, and each tap loads fresh animation objects.
                    mNumberDuration.startAnimation(goTop);
                }
            });
        }

        else if(mSection == 2) // UI
        {
            // The UI section has two switches plus a blur slider with a reset button. Its changes
            // also affect the live window and the background.
            final Switch mSwitchUIVibration = (Switch) v.findViewById(R.id.switch_ui_vibration);
            final Switch mSwitchUIScreenOn = (Switch) v.findViewById(R.id.switch_ui_screen_on);
            final TextView mBlur = (TextView) v.findViewById(R.id.blur_text);
            final SeekBar mBlurBar = (SeekBar) v.findViewById(R.id.blur_value);
            ImageButton BlurDefault = (ImageButton) v.findViewById(R.id.blur_default);

            if(mLollipop || mOpenSection2)
            {
                if(!mOpenSection2)
                {
                    mSwitchUIVibration.setTrackResource(R.drawable.track);
                    mSwitchUIVibration.setThumbResource(R.drawable.thumb);
                    mSwitchUIScreenOn.setTrackResource(R.drawable.track);
                    mSwitchUIScreenOn.setThumbResource(R.drawable.thumb);
                    mOpenSection2 = true;
                }
            }
            else
            {
                mSwitchUIVibration.setBackgroundResource(R.drawable.track);
                mSwitchUIVibration.setThumbResource(R.drawable.thumb);
                mSwitchUIVibration.setThumbTextPadding(4);
                mSwitchUIScreenOn.setBackgroundResource(R.drawable.track);
                mSwitchUIScreenOn.setThumbResource(R.drawable.thumb);
                mSwitchUIScreenOn.setThumbTextPadding(4);
                mOpenSection2 = true;
            }

            // Blur intensity is stored with an offset of 5. The bar shows the stored value minus
            // 5, and the listener stores progress plus 5. For example, a stored 15 gives progress
            // 10 and the text "10". The text is formatted as %02d with Locale.US, so progress 3
            // shows "03".
            int value = PREFS.getSettingsUIBlurIntensity() - 5;

            mSwitchUIVibration.setChecked(PREFS.getSettingsUIVibration());
            mSwitchUIScreenOn.setChecked(PREFS.getSettingsUIScreenOn());
            mBlur.setText(getString(R.string.settings_ui_blur_message, String.format(Locale.US, "%02d", value)));
            mBlurBar.setProgress(value);

            mSwitchUIVibration.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
                {
                    // The check reads the preference before it is saved, so turning vibration on
                    // gives no buzz and turning it off gives one.
                    if(PREFS.getSettingsUIVibration())
                    {
                        Vibration.vibrate(5L);
                    }
                    PREFS.setSettingsUIVibration(isChecked);
                }
            });

            // Besides saving, this applies FLAG_KEEP_SCREEN_ON to the activity window at once,
            // adding it when checked and clearing it otherwise.
            mSwitchUIScreenOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
                {
                    if(PREFS.getSettingsUIVibration())
                    {
                        Vibration.vibrate(5L);
                    }
                    PREFS.setSettingsUIScreenOn(isChecked);
                    if(isChecked)
                    {
                        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                    else
                    {
                        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                }
            });

            // The reset button uses a touch listener rather than a click listener. DOWN plays the
            // press animation, a click sound and the buzz, and returns true so the UP arrives. UP
            // performs the reset. Any other action returns false.
            BlurDefault.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View view, MotionEvent mEvent)
                {
                    switch (mEvent.getAction())
                    {
                        case MotionEvent.ACTION_DOWN:
                        {
                            view.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.animation_bouton_down));
                            view.playSoundEffect(SoundEffectConstants.CLICK);
                            if(PREFS.getSettingsUIVibration())
                            {
                                Vibration.vibrate(5L);
                            }
                            return true;
                        }
                        case MotionEvent.ACTION_UP:
                        {
                            view.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.animation_bouton_up_rotation_full));
                            // The reset keeps the offset: the bar goes to 10 and the stored value
                            // to 15. If the bar was not already at 10, setProgress also fires
                            // onProgressChanged, which saves 15 and re-blurs the background. If it
                            // was at 10, SeekBar skips the callback and only the explicit save
                            // below runs.
                            mBlur.setText(getString(R.string.settings_ui_blur_message, "10"));
                            mBlurBar.setProgress(10);
                            PREFS.setSettingsUIBlurIntensity(15);
                            return true;
                        }
                    }
                    return false;
                }
            });

            // Every progress change, whether from a drag or from setProgress, updates the text,
            // saves progress plus 5 and asks the activity to re-blur the background with that
            // value. For example, progress 0 saves and applies 5. The start and stop tracking
            // callbacks do nothing.
            mBlurBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b)
                {
                    mBlur.setText(getString(R.string.settings_ui_blur_message, String.format(Locale.US, "%02d", i)));
                    PREFS.setSettingsUIBlurIntensity(i + 5);

                    mActivity.blurBackground(getContext(), i + 5);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {

                }
            });
        }

        else if(mSection == 3) // Notification
        {
            // The notification section has three switches that only save to Preferences, with no
            // call to the service or the activity.
            final Switch mSwitchNotificationExpand = (Switch) v.findViewById(R.id.switch_notification_expand);
            final Switch mSwitchNotificationSwipe = (Switch) v.findViewById(R.id.switch_notification_swipe);
            final Switch mSwitchNotificationClose = (Switch) v.findViewById(R.id.switch_notification_stop);

            if(mLollipop || mOpenSection3)
            {
                if(!mOpenSection3)
                {
                    mSwitchNotificationExpand.setTrackResource(R.drawable.track);
                    mSwitchNotificationExpand.setThumbResource(R.drawable.thumb);
                    mSwitchNotificationSwipe.setTrackResource(R.drawable.track);
                    mSwitchNotificationSwipe.setThumbResource(R.drawable.thumb);
                    mSwitchNotificationClose.setTrackResource(R.drawable.track);
                    mSwitchNotificationClose.setThumbResource(R.drawable.thumb);
                    mOpenSection3 = true;
                }
            }
            else
            {
                mSwitchNotificationExpand.setBackgroundResource(R.drawable.track);
                mSwitchNotificationExpand.setThumbResource(R.drawable.thumb);
                mSwitchNotificationExpand.setThumbTextPadding(4);
                mSwitchNotificationSwipe.setBackgroundResource(R.drawable.track);
                mSwitchNotificationSwipe.setThumbResource(R.drawable.thumb);
                mSwitchNotificationSwipe.setThumbTextPadding(4);
                mSwitchNotificationClose.setBackgroundResource(R.drawable.track);
                mSwitchNotificationClose.setThumbResource(R.drawable.thumb);
                mSwitchNotificationClose.setThumbTextPadding(4);
                mOpenSection3 = true;
            }

            mSwitchNotificationExpand.setChecked(PREFS.getSettingsNotificationExpandable());
            mSwitchNotificationSwipe.setChecked(PREFS.getSettingsNotificationSwipeable());
            mSwitchNotificationClose.setChecked(PREFS.getSettingsNotificationClose());

            mSwitchNotificationExpand.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
                {
                    if(PREFS.getSettingsUIVibration())
                    {
                        Vibration.vibrate(5L);
                    }
                    PREFS.setSettingsNotificationExpandable(isChecked);
                }
            });

            mSwitchNotificationSwipe.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
                {
                    if(PREFS.getSettingsUIVibration())
                    {
                        Vibration.vibrate(5L);
                    }
                    PREFS.setSettingsNotificationSwipeable(isChecked);
                }
            });

            mSwitchNotificationClose.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
                {
                    if(PREFS.getSettingsUIVibration())
                    {
                        Vibration.vibrate(5L);
                    }
                    PREFS.setSettingsNotificationClose(isChecked);
                }
            });
        }

        else if(mSection == 4) // Lockscreen
        {
            // The lockscreen section has two switches. Each saves its value first and then calls
            // refreshLockScreenPlayer on the service, so the lockscreen player is redrawn with the
            // change applied.
            final Switch mSwitchLockscreenBackground = (Switch) v.findViewById(R.id.switch_lockscreen_background);
            final Switch mSwitchLockscreenBlur = (Switch) v.findViewById(R.id.switch_lockscreen_blur);

            if(mLollipop || mOpenSection4)
            {
                if(!mOpenSection4)
                {
                    mSwitchLockscreenBackground.setTrackResource(R.drawable.track);
                    mSwitchLockscreenBackground.setThumbResource(R.drawable.thumb);
                    mSwitchLockscreenBlur.setTrackResource(R.drawable.track);
                    mSwitchLockscreenBlur.setThumbResource(R.drawable.thumb);
                    mOpenSection4 = true;
                }
            }
            else
            {
                mSwitchLockscreenBackground.setBackgroundResource(R.drawable.track);
                mSwitchLockscreenBackground.setThumbResource(R.drawable.thumb);
                mSwitchLockscreenBackground.setThumbTextPadding(4);
                mSwitchLockscreenBlur.setBackgroundResource(R.drawable.track);
                mSwitchLockscreenBlur.setThumbResource(R.drawable.thumb);
                mSwitchLockscreenBlur.setThumbTextPadding(4);
                mOpenSection4 = true;
            }

            mSwitchLockscreenBackground.setChecked(PREFS.getSettingsLockscreenBackground());
            mSwitchLockscreenBlur.setChecked(PREFS.getSettingsLockscreenBlur());

            mSwitchLockscreenBackground.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
                {
                    if(PREFS.getSettingsUIVibration())
                    {
                        Vibration.vibrate(5L);
                    }
                    PREFS.setSettingsLockscreenBackground(isChecked);
                    service.refreshLockScreenPlayer();
                }
            });

            mSwitchLockscreenBlur.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
                {
                    if(PREFS.getSettingsUIVibration())
                    {
                        Vibration.vibrate(5L);
                    }
                    PREFS.setSettingsLockscreenBlur(isChecked);
                    service.refreshLockScreenPlayer();
                }
            });
        }

        else if(mSection == 5) // Timer
        {
            // The timer section holds a wheel that picks a stop delay, a label, and a start/pause
            // button that drives the service's timer fields threadRun, threadPause and stoper.
            final TextView mTimerText = (TextView) v.findViewById(R.id.timer_text);
            final ImageButton mStartStop = (ImageButton) v.findViewById(R.id.timer_start);
            final HorizontalWheelView mNumberHours = (HorizontalWheelView) v.findViewById(R.id.timer_value);

            // This section has no switches, so there is no styling step. The flag is simply set.
            mOpenSection5 = true;
            // Limits the wheel to positive values, so its angle gives non-negative hour and minute
            // readings below.
            mNumberHours.setOnlyPositiveValues(true);

            // While the service timer runs, the label is rebuilt from the stored delay in minutes.
            // Under 60 it shows as minutes; otherwise it shows as whole hours by integer division.
            // For example, 90 gives 1 hour and 150 gives 2 hours. The button shows play when
            // paused and stop when running, and it is enabled only for a non-zero delay.
            if(service.threadRun)
            {
                int valueMinutes = PREFS.getSettingsPlayerStopMusic();
                int intermValue = valueMinutes / 60;
                int hoursValue;
                if(valueMinutes<60)
                {
                    hoursValue = 0;
                }
                else
                {
                    hoursValue = intermValue;
                }
                mStartStop.setImageResource(service.threadPause ? R.drawable.ic_timer_play_18dp : R.drawable.ic_timer_stop_18dp);
                mStartStop.setEnabled(false);

                // A stored delay of 0 while the timer runs pauses the service timer and shows the
                // disabled text with a play icon.
                if(hoursValue==0 && valueMinutes==0)
                {
                    service.threadPause = true;
                    if(service.threadRun)
                    {
                        mStartStop.setImageResource(R.drawable.ic_timer_play_18dp);
                    }
                    mStartStop.setEnabled(false);
                    mTimerText.setText(getString(R.string.settings_player_close_app_disabled));
                }
                else if(valueMinutes<60)
                {
                    mStartStop.setEnabled(true);
                    mTimerText.setText(getString(R.string.settings_player_close_app_minutes, valueMinutes));
                }
                else if(hoursValue==1)
                {
                    mStartStop.setEnabled(true);
                    mTimerText.setText(getString(R.string.settings_player_close_app_hour, hoursValue));
                }
                else
                {
                    mStartStop.setEnabled(true);
                    mTimerText.setText(getString(R.string.settings_player_close_app_hours, hoursValue));
                }
            }
            else
            {
                // When the timer has not been started, the label reads disabled and the button
                // shows play and is disabled whatever delay is stored. Turning the wheel to a
                // non-zero value enables it.
                mTimerText.setText(getString(R.string.settings_player_close_app_disabled));
                mStartStop.setImageResource(R.drawable.ic_timer_play_18dp);
                mStartStop.setEnabled(false);
            }
            mNumberHours.setListener(new HorizontalWheelView.Listener()
            {
                @Override
                public void onRotationChanged(double radians)
                {
                    // Both readings come from the wheel angle in degrees, truncated toward zero:
                    // hours are degrees / 15 and minutes are degrees × 4, so 15 degrees equal one
                    // hour. For example, 7.3 degrees gives 0 hours and 29 minutes, and 40 degrees
                    // gives 2 hours and 160 minutes.
                    int hoursValue = (int) (mNumberHours.getDegreesAngle() / 15);
                    int blocageValue =(int) (mNumberHours.getDegreesAngle() * 4);

                    // Minute values under 60 snap down to a multiple of 10, so 29 becomes 20 and 9
                    // becomes 0. Values of 60 or more are left alone because the hours branches
                    // below use hoursValue instead.
                    if(blocageValue<10)
                    {
                        blocageValue = 0;
                    }
                    else if(blocageValue<20)
                    {
                        blocageValue = 10;
                    }
                    else if(blocageValue<30)
                    {
                        blocageValue = 20;
                    }
                    else if(blocageValue<40)
                    {
                        blocageValue = 30;
                    }
                    else if(blocageValue<50)
                    {
                        blocageValue = 40;
                    }
                    else if(blocageValue<60)
                    {
                        blocageValue = 50;
                    }

                    // hoursValue is 0 exactly when blocageValue is under 60, since both come from
                    // the same angle truncated toward zero.
                    if(hoursValue==0 && blocageValue==0)
                    {
                        // Turning the wheel back to zero pauses the service timer and stores 0.
                        // The icon switches to play only if the timer thread has already been
                        // started.
                        service.threadPause = true;
                        if(service.threadRun)
                        {
                            mStartStop.setImageResource(R.drawable.ic_timer_play_18dp);
                        }
                        mStartStop.setEnabled(false);
                        mTimerText.setText(getString(R.string.settings_player_close_app_disabled));
                        PREFS.setSettingsPlayerStopMusic(0);
                    }
                    else if(blocageValue<60)
                    {
                        mStartStop.setEnabled(true);
                        mTimerText.setText(getString(R.string.settings_player_close_app_minutes, blocageValue));
                        // Under an hour the snapped minutes are stored as they are. From one hour
                        // up, whole hours times 60 are stored, so 40 degrees stores 120 and not
                        // 160.
                        PREFS.setSettingsPlayerStopMusic(blocageValue);
                    }
                    else if(hoursValue==1)
                    {
                        mStartStop.setEnabled(true);
                        mTimerText.setText(getString(R.string.settings_player_close_app_hour, hoursValue));
                        PREFS.setSettingsPlayerStopMusic(hoursValue*60);
                    }
                    else
                    {
                        mStartStop.setEnabled(true);
                        mTimerText.setText(getString(R.string.settings_player_close_app_hours, hoursValue));
                        PREFS.setSettingsPlayerStopMusic(hoursValue*60);
                    }
                }
            });

            // The start/stop button also uses a touch listener. DOWN gives the press feedback, and
            // UP toggles the service timer between paused and running. Elsewhere this section
            // calls setEnabled(false), and a disabled view does not call its touch listener, so
            // taps are ignored while the delay is zero.
            mStartStop.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View view, MotionEvent mEvent)
                {
                    switch (mEvent.getAction())
                    {
                        case MotionEvent.ACTION_DOWN:
                        {
                            view.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.animation_bouton_down));
                            view.playSoundEffect(SoundEffectConstants.CLICK);
                            if(PREFS.getSettingsUIVibration())
                            {
                                Vibration.vibrate(5L);
                            }
                            return true;
                        }
                        case MotionEvent.ACTION_UP:
                        {
                            view.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.animation_bouton_up));

                            // Going from paused to running shows the stop icon and clears the
                            // pause. stoper.start() is called only while threadRun is false, and
                            // threadRun is then set, so a later resume only clears the pause.
                            // Going from running to paused shows play and sets the pause, and
                            // threadRun stays true.
                            if(service.threadPause)
                            {
                                mStartStop.setImageResource(R.drawable.ic_timer_stop_18dp);
                                service.threadPause = false;

                                if(!service.threadRun) // not running yet, start it
                                {
                                    service.stoper.start();
                                    service.threadRun = true;
                                }
                            }
                            else
                            {
                                mStartStop.setImageResource(R.drawable.ic_timer_play_18dp);
                                service.threadPause = true;
                            }
                            return true;
                        }
                    }
                    return false;
                }
            });
        }

        else if(mSection == 6) // Custom notification
        {
            // The custom-notification section has a colored switch and a white/black choice that
            // is dimmed and disabled while colored is on.
            Switch mSwitchNotificationColored = (Switch) v.findViewById(R.id.switch_notification_colored);
            final LinearLayout Colored = (LinearLayout) v.findViewById(R.id.text_notification_colored);
            final ImageButton mChooseNotificationWhite = (ImageButton) v.findViewById(R.id.choose_notification_color_white);
            final ImageButton mChooseNotificationBlack = (ImageButton) v.findViewById(R.id.choose_notification_color_black);

            if(mLollipop || mOpenSection6)
            {
                if(!mOpenSection6)
                {
                    mSwitchNotificationColored.setTrackResource(R.drawable.track);
                    mSwitchNotificationColored.setThumbResource(R.drawable.thumb);
                    mOpenSection6 = true;
                }
            }
            else
            {
                mSwitchNotificationColored.setBackgroundResource(R.drawable.track);
                mSwitchNotificationColored.setThumbResource(R.drawable.thumb);
                mSwitchNotificationColored.setThumbTextPadding(4);

                mOpenSection6 = true;
            }

            // Both reads pass a value from the service's current needWhiteNotification flag to
            // Preferences: inverted for the colored switch, and as it is for the white choice
            // below.
            mSwitchNotificationColored.setChecked(PREFS.getSettingsNotificationColored(!service.needWhiteNotification));
            // With colored on, both colour buttons are disabled and their row sits at 25% alpha.
            // With it off they are enabled at full alpha. The switch listener makes the same
            // change, but animates the alpha over 275 ms between fixed end points.
            if(mSwitchNotificationColored.isChecked())
            {
                mChooseNotificationWhite.setEnabled(false);
                mChooseNotificationBlack.setEnabled(false);
                Colored.setAlpha(0.25f);
            }
            else
            {
                mChooseNotificationWhite.setEnabled(true);
                mChooseNotificationBlack.setEnabled(true);
                Colored.setAlpha(1f);
            }

            // The chosen colour gets its selection drawable and the other gets the plain one, so
            // exactly one of the two appears selected.
            if(PREFS.getSettingsNotificationWhite(service.needWhiteNotification))
            {
                mChooseNotificationWhite.setBackgroundResource(R.drawable.xml_color_white_selection);
                mChooseNotificationBlack.setBackgroundResource(R.drawable.xml_color_black);
            }
            else
            {
                mChooseNotificationWhite.setBackgroundResource(R.drawable.xml_color_white);
                mChooseNotificationBlack.setBackgroundResource(R.drawable.xml_color_black_selection);
            }

            mSwitchNotificationColored.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
                {
                    if(PREFS.getSettingsUIVibration())
                    {
                        Vibration.vibrate(5L);
                    }
                    PREFS.setSettingsNotificationColored(isChecked);
                    if(isChecked)
                    {
                        mChooseNotificationWhite.setEnabled(false);
                        mChooseNotificationBlack.setEnabled(false);
                        ObjectAnimator alphaAnimation = ObjectAnimator.ofFloat(Colored, View.ALPHA, 1, 0.25f);
                        alphaAnimation.setDuration(275);
                        alphaAnimation.start();
                    }
                    else
                    {
                        mChooseNotificationWhite.setEnabled(true);
                        mChooseNotificationBlack.setEnabled(true);
                        ObjectAnimator alphaAnimation = ObjectAnimator.ofFloat(Colored, View.ALPHA, 0.25f, 1);
                        alphaAnimation.setDuration(275);
                        alphaAnimation.start();
                    }
                }
            });

            mChooseNotificationWhite.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if(PREFS.getSettingsUIVibration())
                    {
                        Vibration.vibrate(5L);
                    }

                    // The choice is saved and also written to the service's field at once, so the
                    // running service sees it without reading Preferences again.
                    PREFS.setSettingsNotificationWhite(true);
                    service.needWhiteNotification = true;

                    mChooseNotificationWhite.setBackgroundResource(R.drawable.xml_color_white_selection);
                    mChooseNotificationBlack.setBackgroundResource(R.drawable.xml_color_black);
                }
            });

            mChooseNotificationBlack.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if(PREFS.getSettingsUIVibration())
                    {
                        Vibration.vibrate(5L);
                    }
                    PREFS.setSettingsNotificationWhite(false);
                    service.needWhiteNotification = false;

                    mChooseNotificationWhite.setBackgroundResource(R.drawable.xml_color_white);
                    mChooseNotificationBlack.setBackgroundResource(R.drawable.xml_color_black_selection);
                }
            });
        }
    }

    /**
     * Binds the static section layouts, then wires each menu button. Each button sets
     * sectionNumber before openSection, because the animation listeners read it. loadValues then
     * reads the section's views and replaces their listeners. A click during a transition is
     * ignored, so sectionNumber stays on the section being shown.
     */
    private void setSectionListeners(final View v, final Context context)
    {
        mGeneralLayout = (LinearLayout) v.findViewById(R.id.view_general);
        mPlayerLayout = (LinearLayout) v.findViewById(R.id.view_player);
        mUiLayout = (LinearLayout) v.findViewById(R.id.view_ui);
        mNotificationLayout = (LinearLayout) v.findViewById(R.id.view_notification);
        mLockscreenLayout = (LinearLayout) v.findViewById(R.id.view_lockscreen);
        mTimerLayout = (LinearLayout) v.findViewById(R.id.view_timer);
        mCustomLayout = (LinearLayout) v.findViewById(R.id.view_custom_notification);

        Button openPlayerSettings = (Button) v.findViewById(R.id.os_player);
        Button openUiSettings = (Button) v.findViewById(R.id.os_ui);
        Button openNotificationSettings = (Button) v.findViewById(R.id.os_notification);
        Button openLockscreenSettings = (Button) v.findViewById(R.id.os_lockscreen);
        Button openTimerSettings = (Button) v.findViewById(R.id.os_timer);
        Button openNotificationCustomSettings = (Button) v.findViewById(R.id.os_custom_notification);

        // All six buttons follow the same order: vibrate, skip if a transition is running, set
        // sectionNumber, start the slide, then load values. loadValues runs while the slide plays,
        // because openSection only starts animations.
        openPlayerSettings.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(PREFS.getSettingsUIVibration())
                {
                    Vibration.vibrate(5L);
                }
                // The buzz comes before this check, so a click ignored during a transition still
                // vibrates.
                if(mInTransition) return;
                sectionNumber = 1;
                openSection(context);
                loadValues(v, sectionNumber);
            }
        });

        openUiSettings.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(PREFS.getSettingsUIVibration())
                {
                    Vibration.vibrate(5L);
                }
                if(mInTransition) return;
                sectionNumber = 2;
                openSection(context);
                loadValues(v, sectionNumber);
            }
        });

        openNotificationSettings.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(PREFS.getSettingsUIVibration())
                {
                    Vibration.vibrate(5L);
                }
                if(mInTransition) return;
                sectionNumber = 3;
                openSection(context);
                loadValues(v, sectionNumber);
            }
        });

        openLockscreenSettings.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(PREFS.getSettingsUIVibration())
                {
                    Vibration.vibrate(5L);
                }
                if(mInTransition) return;
                sectionNumber = 4;
                openSection(context);
                loadValues(v, sectionNumber);
            }
        });

        openTimerSettings.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(PREFS.getSettingsUIVibration())
                {
                    Vibration.vibrate(5L);
                }
                if(mInTransition) return;
                // openSection treats 5 as a sub-section of player: it slides out the player panel,
                // not the general menu.
                sectionNumber = 5;
                openSection(context);
                loadValues(v, sectionNumber);
            }
        });

        openNotificationCustomSettings.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(PREFS.getSettingsUIVibration())
                {
                    Vibration.vibrate(5L);
                }
                if(mInTransition) return;
                // Like 5, section 6 slides out a section panel, here the notification panel,
                // instead of the general menu.
                sectionNumber = 6;
                openSection(context);
                loadValues(v, sectionNumber);
            }
        });
    }

    /**
     * Sets the subtitle for the target section, then starts a right-slide hide on the panel being
     * left. The hide's start callback slides in the target panel and makes it visible. The hide's
     * end callback makes the old panel invisible, and the show's end clears mInTransition. A call
     * made while a transition runs does nothing.
     */
    private void openSection(final Context context)
    {
        if(!mInTransition)
        {
            mInTransition = true;

            if(sectionNumber == 1)
            {
                mActivity.getSubtitleView().setText(R.string.settings_player);
            }
            else if(sectionNumber == 2)
            {
                mActivity.getSubtitleView().setText(R.string.settings_ui);
            }
            else if(sectionNumber == 3)
            {
                mActivity.getSubtitleView().setText(R.string.settings_notification);
            }
            else if(sectionNumber == 4)
            {
                mActivity.getSubtitleView().setText(R.string.settings_lockscreen);
            }
            else if(sectionNumber == 5)
            {
                mActivity.getSubtitleView().setText(R.string.settings_player_timer);
            }
            else if(sectionNumber == 6)
            {
                mActivity.getSubtitleView().setText(R.string.settings_notification_custom);
            }

            // Animations are loaded fresh on every call, so each one carries only the listener set
            // here.
            final Animation sectionShow = AnimationUtils.loadAnimation(context, R.anim.animation_settings_show_right);
            sectionShow.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {

                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {

                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    mInTransition = false;
                }
            });
            // Both callbacks read sectionNumber when they fire, not when they are created. They
            // rely on it staying fixed until the slide ends, which the click guard ensures.
            final Animation sectionHide = AnimationUtils.loadAnimation(context, R.anim.animation_settings_hide_right);
            sectionHide.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {
                    if(sectionNumber == 1)
                    {
                        mPlayerLayout.startAnimation(sectionShow);
                        mPlayerLayout.setVisibility(View.VISIBLE);
                    }
                    else if(sectionNumber == 2)
                    {
                        mUiLayout.startAnimation(sectionShow);
                        mUiLayout.setVisibility(View.VISIBLE);
                    }
                    else if(sectionNumber == 3)
                    {
                        mNotificationLayout.startAnimation(sectionShow);
                        mNotificationLayout.setVisibility(View.VISIBLE);
                    }
                    else if(sectionNumber == 4)
                    {
                        mLockscreenLayout.startAnimation(sectionShow);
                        mLockscreenLayout.setVisibility(View.VISIBLE);
                    }
                    else if(sectionNumber == 5)
                    {
                        mTimerLayout.startAnimation(sectionShow);
                        mTimerLayout.setVisibility(View.VISIBLE);
                    }
                    else if(sectionNumber == 6)
                    {
                        mCustomLayout.startAnimation(sectionShow);
                        mCustomLayout.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {

                }

                // The panel hidden here is the one that was showing: player under the timer,
                // notification under custom notification, otherwise the general menu. INVISIBLE
                // keeps its layout space, unlike GONE.
                @Override
                public void onAnimationEnd(Animation animation)
                {
                    if(sectionNumber == 5)
                        mPlayerLayout.setVisibility(View.INVISIBLE);
                    else if(sectionNumber == 6)
                        mNotificationLayout.setVisibility(View.INVISIBLE);
                    else
                        mGeneralLayout.setVisibility(View.INVISIBLE);
                }
            });

            // The activity's two flags record which level is showing, and closeSection restores
            // them one level up.
            if(sectionNumber == 5)
            {
                // For the two sub-sections the sub-section flag goes on and the section flag off.
                // For every other section it is the reverse.
                mActivity.setSettingSubSectionOpen(true);
                mActivity.setSettingSectionOpen(false);
                mPlayerLayout.startAnimation(sectionHide);
            }
            else if(sectionNumber == 6)
            {
                mActivity.setSettingSubSectionOpen(true);
                mActivity.setSettingSectionOpen(false);
                mNotificationLayout.startAnimation(sectionHide);
            }
            else
            {
                mActivity.setSettingSubSectionOpen(false);
                mActivity.setSettingSectionOpen(true);
                mGeneralLayout.startAnimation(sectionHide);
            }
        }
    }

    /**
     * Called by the activity on back while a section is open. It works only through the static
     * layouts and sectionNumber. It reverses openSection one level at a time: the timer (5) goes
     * back to player, custom notification (6) goes back to notification, and every other section
     * goes back to the general list. For example, with the timer open, one close shows player and
     * sets sectionNumber to 1, and a second close shows the general list. With sectionNumber 0
     * only the flags and subtitle change, because no animation is started.
     */
    public void closeSection(final Context context)
    {
        // The activity flags and subtitle are set at once to the level being returned to, before
        // any animation runs.
        if(sectionNumber == 5)
        {
            mActivity.setSettingSubSectionOpen(false);
            mActivity.setSettingSectionOpen(true);
            mActivity.getSubtitleView().setText(R.string.settings_player);
        }
        else if(sectionNumber == 6)
        {
            mActivity.setSettingSubSectionOpen(false);
            mActivity.setSettingSectionOpen(true);
            mActivity.getSubtitleView().setText(R.string.settings_notification);
        }
        else
        {
            mActivity.setSettingSubSectionOpen(false);
            mActivity.setSettingSectionOpen(false);
            mActivity.getSubtitleView().setText(R.string.settings_sub);
        }

        // Left-slide animations mirror openSection's right-slide ones. The hide listener shows the
        // parent panel when the hide starts and hides the closed panel when it ends.
        final Animation sectionHide = AnimationUtils.loadAnimation(context, R.anim.animation_settings_hide_left);
        final Animation sectionShow = AnimationUtils.loadAnimation(context, R.anim.animation_settings_show_left);
        sectionHide.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                if(sectionNumber == 5)
                {
                    mPlayerLayout.startAnimation(sectionShow);
                    mPlayerLayout.setVisibility(View.VISIBLE);
                }
                else if(sectionNumber == 6)
                {
                    mNotificationLayout.startAnimation(sectionShow);
                    mNotificationLayout.setVisibility(View.VISIBLE);
                }
                else
                {
                    mGeneralLayout.startAnimation(sectionShow);
                    mGeneralLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }

            // After a timer or custom-notification close, sectionNumber is moved to its parent, 1
            // or 3, so the next close climbs again. For sections 1 to 4 sectionNumber keeps its
            // value until the next menu click replaces it.
            @Override
            public void onAnimationEnd(Animation animation)
            {
                if(sectionNumber == 1)
                {
                    mPlayerLayout.setVisibility(View.INVISIBLE);
                }
                else if(sectionNumber == 2)
                {
                    mUiLayout.setVisibility(View.INVISIBLE);
                }
                else if(sectionNumber == 3)
                {
                    mNotificationLayout.setVisibility(View.INVISIBLE);
                }
                else if(sectionNumber == 4)
                {
                    mLockscreenLayout.setVisibility(View.INVISIBLE);
                }
                else if(sectionNumber == 5)
                {
                    mTimerLayout.setVisibility(View.INVISIBLE);
                    sectionNumber = 1;
                }
                else if(sectionNumber == 6)
                {
                    mCustomLayout.setVisibility(View.INVISIBLE);
                    sectionNumber = 3;
                }
            }
        });

        // Starting the hide on the current section's panel triggers the listener above. A
        // sectionNumber of 0 matches none of these branches, so no panel moves.
        if(sectionNumber == 1)
        {
            mPlayerLayout.startAnimation(sectionHide);
        }
        else if(sectionNumber == 2)
        {
            mUiLayout.startAnimation(sectionHide);
        }
        else if(sectionNumber == 3)
        {
            mNotificationLayout.startAnimation(sectionHide);
        }
        else if(sectionNumber == 4)
        {
            mLockscreenLayout.startAnimation(sectionHide);
        }
        else if(sectionNumber == 5)
        {
            mTimerLayout.startAnimation(sectionHide);
        }
        else if(sectionNumber == 6)
        {
            mCustomLayout.startAnimation(sectionHide);
        }
    }
}
