/*
 * Shows either the beta-program panel or an invitation to join the beta, chosen by
 * Main.betaVersion when the view is created. In the beta branch, buttons open an email app,
 * community and opt-out pages, or slide the beta panel out for a changelog panel. The changelog
 * panel's text is fetched from a URL by a background task started as the slide begins. The static
 * closeSection slides back the other way. The panels are kept in static fields so closeSection can
 * reach them without an instance. Main.updaterSectionIsOpen records which panel is showing, and
 * inTransition stops openSection from starting twice while its animation runs.
 */
package pm.minima.android.application;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import pm.minima.android.R;

public class Fragment_Updater extends Fragment {

    /**
     * Targets for the beta-panel buttons; URLChangelog is the text file that downloadChangelog
     * reads line by line.
     */
    String mailto = "mailto:beta@app-maker.example", URLCommunity = "https://plus.google.com/000000000000000000000", URLTester = "https://play.google.com/apps/testing/pm.minima.android", URLChangelog = "http://www.app-maker.example/application/changelog.txt";
    /**
     * Set when openSection starts and cleared when the changelog panel's show animation ends.
     */
    boolean inTransition = false;

    public Fragment_Updater() {
    }

    TextView uTitre, uMessage, uChangeLog;
    Button uCheck;
    /**
     * Static so closeSection can reach them. They are reassigned on every onCreateView, so they
     * refer to the latest inflated view.
     */
    public static LinearLayout uTryLayout, uBetaLayout, uChangelogLayout;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_updater, container, false);

        ImageView Rocket = (ImageView) rootView.findViewById(R.id.rocket);
        // Moves the rocket from an offset of (25,25) to (-15,-15) pixels and back, 800 ms each
        // way, forever: a 40-pixel diagonal bob.
        TranslateAnimation animationFly = new TranslateAnimation(25.0f, -15.0f, 25.0f, -15.0f);
        animationFly.setDuration(800);
        animationFly.setRepeatMode(Animation.REVERSE);
        animationFly.setRepeatCount(Animation.INFINITE);
        animationFly.setInterpolator(new AccelerateDecelerateInterpolator());
        Rocket.startAnimation(animationFly);

        uTryLayout = (LinearLayout) rootView.findViewById(R.id.view_try);
        uBetaLayout = (LinearLayout) rootView.findViewById(R.id.view_beta);
        uChangelogLayout = (LinearLayout) rootView.findViewById(R.id.view_changelog);


        // The padding is added to each layout's XML bottom margin rather than replacing it.
        int paddingBottom = Main.getPaddingBottom(getContext());

        if (Main.betaVersion) {
            uTryLayout.setVisibility(View.GONE);
            uBetaLayout.setVisibility(View.VISIBLE);

            if (paddingBottom>0) {

                ((ViewGroup.MarginLayoutParams) uBetaLayout.getLayoutParams()).bottomMargin += paddingBottom;
                ((ViewGroup.MarginLayoutParams) uChangelogLayout.getLayoutParams()).bottomMargin += paddingBottom;
            }

            Button seeChangelog = (Button) rootView.findViewById(R.id.ou_changelog);
            Button sendComment = (Button) rootView.findViewById(R.id.ou_contact);
            Button openCommunity = (Button) rootView.findViewById(R.id.ou_community);
            Button exitBeta = (Button) rootView.findViewById(R.id.ou_exit);

            uChangeLog = (TextView) rootView.findViewById(R.id.changelog);
            // Lets the changelog TextView scroll its own content when the text is taller than the
            // view.
            uChangeLog.setMovementMethod(new ScrollingMovementMethod());

            seeChangelog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Main.PREFS.getSettingsUIVibration()) {
                        Main.Vibration.vibrate(5L);
                    }
                    openSection(getContext());
                }
            });

            sendComment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Main.PREFS.getSettingsUIVibration()) {
                        Main.Vibration.vibrate(5L);
                    }
                    // ACTION_SENDTO with a mailto URI is answered only by email apps. If none is
                    // installed, the ActivityNotFoundException is swallowed and the tap does
                    // nothing.
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                    emailIntent.setData(Uri.parse(mailto));
                    try
                    {
                        startActivity(emailIntent);
                    }
                    catch (ActivityNotFoundException e)
                    {
                    }
                }
            });

            openCommunity.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Main.PREFS.getSettingsUIVibration()) {
                        Main.Vibration.vibrate(5L);
                    }
                    try
                    {
                        // Any exception from the launch is swallowed, so the tap does nothing when
                        // no app can open the page.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URLCommunity)));
                    }
                    catch (Exception ex)
                    {

                    }

                }
            });

            exitBeta.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Main.PREFS.getSettingsUIVibration()) {
                        Main.Vibration.vibrate(5L);
                    }
                    try
                    {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URLTester)));
                    }
                    catch (Exception ex)
                    {

                    }

                }
            });


        } else {
            uTryLayout.setVisibility(View.VISIBLE);
            uBetaLayout.setVisibility(View.GONE);
            // Outside the beta, the changelog panel is hidden too, since only the beta branch can
            // open it.
            uChangelogLayout.setVisibility(View.GONE);

            if (paddingBottom>0) {
                ((ViewGroup.MarginLayoutParams) uTryLayout.getLayoutParams()).bottomMargin += paddingBottom;
            }

            uTitre = (TextView) rootView.findViewById(R.id.title);
            uMessage = (TextView) rootView.findViewById(R.id.message);
            uCheck = (Button) rootView.findViewById(R.id.check);





            // Default texts are set on each creation, so error texts from an earlier attempt do
            // not remain.
            uTitre.setText(getContext().getString(R.string.updater_title_default));
            uMessage.setText(getContext().getString(R.string.updater_message_default));
            uCheck.setText(getContext().getString(R.string.updater_button_default));


            uCheck.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean rep = false;
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // Press and release animations come from Main, giving this button the
                            // same feedback as other buttons there.
                            uCheck.startAnimation(Main.ButtonAnimationDown);
                            if (Main.PREFS.getSettingsUIVibration()) {
                                Main.Vibration.vibrate(5L);
                            }
                            rep = true;
                            break;
                        case MotionEvent.ACTION_UP:
                            uCheck.startAnimation(Main.ButtonAnimationUp);
                            // Online, a failed launch shows the unknown-error texts. Offline, the
                            // internet-error texts are shown and no launch is tried.
                            if (Main.isNetworkAvailable(getContext())) {
                                try
                                {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/apps/testing/pm.minima.android")));
                                }
                                catch (Exception ex)
                                {
                                    uTitre.setText(getString(R.string.updater_title_error_unknown));
                                    uMessage.setText(getString(R.string.updater_message_error_unknown));
                                }
                            } else {
                                uTitre.setText(getString(R.string.updater_title_error_internet));
                                uMessage.setText(getString(R.string.updater_message_error_internet));
                            }
                            rep = true;
                            break;
                    }
                    return rep;
                }
            });
        }

        return rootView;
    }





    @Override
    public void onResume() {
        super.onResume();
        ApplicationExtend.getInstance().trackScreenView("Beta");
    }

    /**
     * Sequence: the beta panel's hide animation starts. At its start, the changelog panel becomes
     * visible and begins its show animation, whose start launches the download. When the hide
     * ends, the beta panel goes INVISIBLE, keeping its layout space. A call made while
     * inTransition is true is ignored.
     */
    private void openSection(Context context){
        if (!inTransition) {
            inTransition = true;
            final Animation sectionShow     = AnimationUtils.loadAnimation(context, R.anim.animation_settings_show_right);

            sectionShow.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                    // Starting the download here lets the text load while the panel slides in.
                    // onPostExecute fills it in whenever the request finishes.
                    new downloadChangelog().execute(getContext());

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Only after the changelog panel has fully appeared can openSection run again.
                    inTransition = false;
                }
            });

            Animation sectionHide           = AnimationUtils.loadAnimation(context, R.anim.animation_settings_hide_right);
            sectionHide.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    uChangelogLayout.startAnimation(sectionShow);
                    uChangelogLayout.setVisibility(View.VISIBLE);
                }
                @Override
                public void onAnimationRepeat(Animation animation) {}
                @Override
                public void onAnimationEnd(Animation animation) {
                    uBetaLayout.setVisibility(View.INVISIBLE);
                }
            });








            uBetaLayout.startAnimation(sectionHide);
            // The flag is set as soon as the animation starts, not when it ends.
            Main.updaterSectionIsOpen = true;
        }
    }


    /**
     * Reads the changelog text off the UI thread and shows it in uChangeLog. Each line gets a
     * trailing newline. On an IOException, the empty-changelog string is appended after any lines
     * already read. For example, a failure after 3 lines shows those 3 lines followed by that
     * message.
     */
    private class downloadChangelog extends AsyncTask<Context, Void, Void> {

        Context context;
        StringBuilder text = new StringBuilder();
        String changelog;

        @Override
        protected Void doInBackground(Context... c) {
            // The context is kept only to load the error string if the download fails.
            context = c[0];

            try {
                URL url = new URL(URLChangelog);
                // try-with-resources closes the reader and its stream whether reading finishes or
                // throws.
                try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()))) {
                    String line;
                    while ((line = in.readLine()) != null) {
                        text.append(line);
                        text.append('\n');
                    }
                }
            } catch (IOException e) {
                text.append(context.getString(R.string.updater_empty));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // onPostExecute runs on the UI thread, so the TextView can be set here.
            uChangeLog.setText(text.toString());
        }

    }



    /**
     * Mirror of openSection using the left-hand animations: the changelog panel hides while the
     * beta panel shows, and the changelog ends INVISIBLE. It needs the static layouts from an
     * onCreateView and does not check or change inTransition.
     */
    public static void closeSection(Context context){
        Main.updaterSectionIsOpen = false;

        Animation sectionHide = AnimationUtils.loadAnimation(context, R.anim.animation_settings_hide_left);

        final Animation sectionShow = AnimationUtils.loadAnimation(context, R.anim.animation_settings_show_left);
        sectionHide.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                uBetaLayout.startAnimation(sectionShow);
                uBetaLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                uChangelogLayout.setVisibility(View.INVISIBLE);
            }
        });
        uChangelogLayout.startAnimation(sectionHide);
    }

}
