/*
 * A beta-program screen hosted by an activity that implements CallbacksInterface. On creation it
 * sets the toolbar and navigation through that interface and shows one of two panels. The try
 * panel has a press-animated button that opens the tester page when a network is reported, or
 * shows error text. The beta panel has buttons for changelog, mail, community and tester pages.
 * The changelog button slides the beta panel out and the changelog panel in through openSection,
 * which starts downloadChangelog to fill the text; closeSection slides them back. inTransition
 * guards openSection against a second start while a slide runs.
 */
package pm.minima.android.application;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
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

public class Fragment_ReadyForBeta extends Fragment {
	
	// Activity
	private CallbacksInterface mActivity;
	
	// Les préférences
	private Preferences mPreferences;
	/**
	 * Fetched in onCreateView; every button gives a 5 ms pulse only when the vibration preference
	 * is on.
	 */
	private Vibrator mVibrate;

    /**
     * Set as the data of the ACTION_SENDTO intent built by the contact button.
     */
    private String mailto = "mailto:beta@app.example"; 
    private String URLCommunity = "https://plus.google.com/communities/106708378052621943635";
    /**
     * Opened by the exit button in the beta panel.
     */
    private String URLTester = "https://play.google.com/apps/testing/pm.minima.android";
    /**
     * Read line by line by downloadChangelog on a background thread.
     */
    private String URLChangelog = "http://www.app.example/application/changelog.txt";
    
	// The View
	private TextView uMessage,uTitre;
	/**
	 * Exists only after the beta branch of onCreateView has run; downloadChangelog writes into it.
	 */
	private TextView uChangeLog;
	private Button uCheck;
	
	// The Animation
	private Animation ButtonAnimationDown;
	/**
	 * Loaded in onCreateView; the try button plays Down on ACTION_DOWN and Up on ACTION_UP.
	 */
	private Animation ButtonAnimationUp;
	
	// Les layouts changement + fix
	public static LinearLayout uTryLayout,uBetaLayout,uChangelogLayout;
	
	// Basic
	@Override public void onAttach(Context context) {
	    super.onAttach(context);
	     
	    // Set the Activity's listener
	    try {
	    	// When the cast fails, the stack trace is only printed and mActivity is not assigned.
	    	mActivity = (CallbacksInterface) context;
	    } catch (ClassCastException castException) {
				/** The activity does not implement the listener. */
	    	castException.printStackTrace();
	    }
	}
	
	@Override
	public void onResume(){
		// "Beta" is the label sent each time the fragment becomes visible again.
		super.onResume();
	    // Track screen hits
	    Application_Extend.getInstance().trackScreenView("Beta");
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater,final ViewGroup container, Bundle savedInstanceState) {
        
		// Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_readyforbeta, container, false);
				    	
        // Instantiate Global components from UI
        mActivity.setFragment(30);
        // The values 30 here and 2 below are codes passed to the host activity, which interprets
        // them.
        mActivity.hideSearchIcon(true);
        
        // The subtitle embeds the current version; every comma in the whole formatted string
        // becomes a dot, so "1,5" shows as "1.5".
        String mSubTitle = getString(R.string.updater_sub, Utils.getCurrentVersion(getContext()));
        if (mSubTitle.contains(",")) {
        	mSubTitle =mSubTitle.replace(",",".");
        }
        
        // To the toolbar
        mActivity.setToolbarText(getString(R.string.updater_global),mSubTitle);
        
        // Refresh the navigation
        mActivity.refreshNavigation(2);
		
		// Le préférences
        mPreferences = new Preferences(getContext());
        mVibrate = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        
        // L'animation du bouton
        ButtonAnimationDown = AnimationUtils.loadAnimation(getContext(), R.anim.animation_bouton_down);
        // Both animations are loaded once per view creation and reused by every touch on the
        // button.
        ButtonAnimationUp = AnimationUtils.loadAnimation(getContext(), R.anim.animation_bouton_up);
		
		// Une rocket
		ImageView Rocket = (ImageView) rootView.findViewById(R.id.rocket);
		// The deltas are in pixels: the rocket moves from (20, 20) to (0, -5) over 600 ms. REVERSE
		// with repeat count -1 (infinite) bobs it back and forth for as long as the view lives.
		TranslateAnimation animationFly = new TranslateAnimation(20f,0f,20f,-5f);
		animationFly.setDuration(600);
		animationFly.setRepeatMode(Animation.REVERSE);
		animationFly.setRepeatCount(-1);
		animationFly.setInterpolator(new AccelerateDecelerateInterpolator());
		Rocket.startAnimation(animationFly);
		
		// Get the layout
		uTryLayout = (LinearLayout) rootView.findViewById(R.id.view_try);
		// The three panels are static, so they are shared across instances and always hold the
		// views of the last created screen.
		uBetaLayout = (LinearLayout) rootView.findViewById(R.id.view_beta);
		uChangelogLayout = (LinearLayout) rootView.findViewById(R.id.view_changelog);
		
		// Modifiy bottom layout
		int mSizeNav = mActivity.getPaddingBottom(getContext());
				
		// Beta picks the panel. mSizeNav, the host's bottom padding, is added to the bottom
		// margins of the shown panels only when it is positive.
		boolean Beta = false;
		
		if (Beta){
			
			// Switch
			uTryLayout.setVisibility(View.GONE);
			// The changelog panel keeps its layout visibility here; openSection and closeSection
			// show and hide it.
			uBetaLayout.setVisibility(View.VISIBLE);
			
			// Modifiy bottom layout
	        if (mSizeNav > 0) {
	  			((ViewGroup.MarginLayoutParams) uBetaLayout.getLayoutParams()).bottomMargin += mSizeNav;
	  			((ViewGroup.MarginLayoutParams) uChangelogLayout.getLayoutParams()).bottomMargin += mSizeNav;
	  		}
			
			Button uChangelog = (Button) rootView.findViewById(R.id.ou_changelog);
			Button uContact = (Button) rootView.findViewById(R.id.ou_contact);
			Button uCommunity = (Button) rootView.findViewById(R.id.ou_community);
			Button uExit = (Button) rootView.findViewById(R.id.ou_exit);
			
			uChangeLog = (TextView) rootView.findViewById(R.id.changelog);
			// Lets the TextView scroll its own text when the changelog is longer than the view.
			uChangeLog.setMovementMethod(new ScrollingMovementMethod());
			
		    uChangelog.setOnClickListener(new View.OnClickListener(){ 
		    	public void onClick(View view){
		    		if (mPreferences.getSettingsUIVibration()){
						mVibrate.vibrate(5); 
					}
		    		// The vibration happens before the slide starts, even when openSection ignores
		    		// the tap because a slide is already running.
		    		openSection(getContext());
		    	}
		    });
		    
		    uContact.setOnClickListener(new View.OnClickListener(){ 
		    	public void onClick(View view){
		    		if (mPreferences.getSettingsUIVibration()){
						mVibrate.vibrate(5); 
					}
					// SENDTO with mailto data asks for an app that handles mail. The body opens
					// with blank lines and ends with a signature that carries the current version.
					Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
			        emailIntent.setData(Uri.parse(mailto));
			        emailIntent.putExtra(Intent.EXTRA_TEXT, "\n\n_______________\n\nSend with love with Minima v"+Utils.getCurrentVersion(getContext()) );
			        // With no app able to handle the intent, ActivityNotFoundException is thrown
			        // and the tap does nothing.
			        try {
			        	startActivity(emailIntent);
			        } catch (ActivityNotFoundException ex) {
			        	// Do nothing for now
			        }
		    	}
		    });
		    
		    uCommunity.setOnClickListener(new View.OnClickListener(){ 
		    	public void onClick(View view){
		    		if (mPreferences.getSettingsUIVibration()){
						mVibrate.vibrate(5); 
					}
		    		// Every exception from starting the view intent is swallowed, so a tap with no
		    		// browser is silent.
		    		try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URLCommunity)));
					} catch (Exception ex) {
						// Do nothing for now
					}
		    	}
		    });
		    
		    uExit.setOnClickListener(new View.OnClickListener(){ 
		    	public void onClick(View view){
		    		if (mPreferences.getSettingsUIVibration()){
						mVibrate.vibrate(5); 
					}
		    		try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URLTester)));
					} catch (Exception ex) {
						// Do nothing for now
					}
		    	}
		    });
		}else{
			
			// Switch
			uTryLayout.setVisibility(View.VISIBLE);
			uBetaLayout.setVisibility(View.GONE);
			// Only the try panel stays; GONE removes the other two from layout as well as from
			// view.
			uChangelogLayout.setVisibility(View.GONE);
			
			// Modifiy bottom layout
	        if (mSizeNav > 0) {
	  			((ViewGroup.MarginLayoutParams) uTryLayout.getLayoutParams()).bottomMargin += mSizeNav;
	  		}
			
			// Cela va concerner le try
			uTitre = (TextView) rootView.findViewById(R.id.title);
			uMessage = (TextView) rootView.findViewById(R.id.message);
			// Title and message get default texts below; the ACTION_UP handler replaces them with
			// error texts.
			uCheck = (Button) rootView.findViewById(R.id.check);
			
			// Set the Text
	    	uTitre.setText(getContext().getString(R.string.updater_title_default));
	    	uMessage.setText(getContext().getString(R.string.updater_message_default));
	    	uCheck.setText(getContext().getString(R.string.updater_button_default));
			
			// A touch listener is used instead of a click listener so that press and release can
			// each run their own animation. The action runs on any ACTION_UP, wherever the finger
			// is lifted. Other actions, such as CANCEL, return false and play no release
			// animation.
			uCheck.setOnTouchListener(new View.OnTouchListener() {
			    @Override
			    public boolean onTouch(View view, MotionEvent event) {
			       switch (event.getAction()) {
			           case MotionEvent.ACTION_DOWN:
			        	   view.startAnimation(ButtonAnimationDown);
			   			   view.playSoundEffect(SoundEffectConstants.CLICK);
			   			   if (mPreferences.getSettingsUIVibration()){
								mVibrate.vibrate(5); 
						   }
			               // Consuming ACTION_DOWN makes the view receive the rest of the gesture,
			               // including ACTION_UP.
			               return true;
			           case MotionEvent.ACTION_UP:
			        	   view.startAnimation(ButtonAnimationUp);
			        	   // Only an active network is checked; a network without real internet
			        	   // access still passes.
			        	   if (isNetworkAvailable(getContext())){
						    	try {
									// Opens the same address held in URLTester.
									startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/apps/testing/pm.minima.android")));
								} catch (Exception ex) {
									// Any failure to start the intent leaves the user on the
									// screen with the unknown-error title and message.
									uTitre.setText(getString(R.string.updater_title_error_unknown));
									uMessage.setText(getString(R.string.updater_message_error_unknown));
								} 
						    }else{
						    	// With no active network the browser is not tried at all.
						    	uTitre.setText(getString(R.string.updater_title_error_internet));
								uMessage.setText(getString(R.string.updater_message_error_internet));
						    }
			               return true;
			           }
			       return false;
			    }
			});
		}
		
		// OK
	    return rootView;
	}
	
	/**
	 * 	Slides the changelog section in and loads the changelog
	 */
	private void openSection(final Context context) {
		
		// The flag is cleared only in sectionShow's onAnimationEnd, so taps during the slide are
		// ignored.
		if(!inTransition){
			inTransition = true;
			
			final Animation sectionShow = AnimationUtils.loadAnimation(context, R.anim.animation_settings_show_right);
			sectionShow.setAnimationListener(new Animation.AnimationListener(){
			
				@Override
			    public void onAnimationStart(Animation animation) {
					// The download begins as the changelog panel starts sliding in, so the text
					// can arrive during or after the slide.
					new downloadChangelog().execute(getContext());
			    }
			
			    @Override
			    public void onAnimationRepeat(Animation animation) {}
			
			    @Override
			    public void onAnimationEnd(Animation animation) {
			       inTransition = false;
			    }
			
			});
			
			Animation sectionHide = AnimationUtils.loadAnimation(context, R.anim.animation_settings_hide_right);
		    sectionHide.setAnimationListener(new Animation.AnimationListener() {
		
				@Override
			    public void onAnimationStart(Animation animation) {
					// Starting the show animation when the hide animation starts makes both panels
					// slide at the same time.
					uChangelogLayout.startAnimation(sectionShow);
					uChangelogLayout.setVisibility(View.VISIBLE);
			    }
			
			    @Override
			    public void onAnimationRepeat(Animation animation) {}
			
			    @Override
			    public void onAnimationEnd(Animation animation) {
			       // INVISIBLE, not GONE, so the beta panel keeps its layout space while hidden.
			       uBetaLayout.setVisibility(View.INVISIBLE);
			    }
			
			});
		    uBetaLayout.startAnimation(sectionHide);
		    
		    // Reports the open state to the host; closeSection reports false.
		    mActivity.setUpdaterSectionOpen(true);
		    
		}
	}
	    
	/**
	 * Set and cleared only by openSection; closeSection neither checks nor sets it.
	 */
	boolean inTransition = false;
	 
	 /**
	  * Mirror of openSection using the left-hand animations: the changelog panel slides out while
	  * the beta panel slides back in. No download is started and the text already loaded stays in
	  * the view.
	  */
	 public void closeSection(final Context context){
		mActivity.setUpdaterSectionOpen(false);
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
	 
	// Downloads the changelog in the background
	private class downloadChangelog extends AsyncTask<Context, Void, Void> {
		Context context;
		/**
		 * Filled in doInBackground and read in onPostExecute; AsyncTask runs the second after the
		 * first has finished.
		 */
		StringBuilder text = new StringBuilder();
		@Override
		protected Void doInBackground(Context... contexts) {
				
			context = contexts[0];
				try {
						// MalformedURLException is a subclass of IOException, so a bad address
						// also ends in the catch below.
						URL url = new URL(URLChangelog);
						try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()))) {
							String line;
							while ((line = in.readLine()) != null) {
								// Every line is followed by "<br>" so fromHtml keeps the breaks:
								// lines "a" and "b" become "a<br>b<br>".
								text.append(line);
						        text.append("<br>");
						    }
						}
				} catch (IOException e) {
					// The fallback text is appended after any lines read before the failure.
					text.append(context.getString(R.string.updater_empty));
				}
				return null;
			}
		@Override
		protected void onPostExecute(Void test) {
			// On Android N and later, fromHtml takes a mode flag; LEGACY is the mode of the
			// one-argument form used below.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				uChangeLog.setText(Html.fromHtml(text.toString(),Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
	        } else {
	        	uChangeLog.setText(Html.fromHtml(text.toString()), TextView.BufferType.SPANNABLE);
	        }
			uChangeLog.setText(Html.fromHtml(text.toString()), TextView.BufferType.SPANNABLE);
		}
	}
	
	/*
	* Pour savoir si internet
	*/
	public boolean isNetworkAvailable(Context mContext){
	    final String TAG = "NetworkAvailable";
	    boolean Connected = false;
	    try {
	    	ConnectivityManager connectivityManager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	        // A null active network, or any exception while asking the connectivity service,
	        // leaves Connected false.
	        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	        if(activeNetworkInfo != null){
	        		Log.e(TAG, "Device connected to the internet");
	        		Connected = true;
	        } else {
	        		Log.e(TAG, "Device not connected to the internet");
	        }
	    } catch (Exception e) {
	    	Log.e(TAG, "Device not connected to the internet");
	    }
	    // Return
	    return Connected;
	}
	
}
