package pm.minima.android.application;

import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pm.minima.android.R;

/**
 * Equalizer screen. It sets the toolbar and navigation state and inflates its layout.
 */
public class Fragment_RegulateAudio extends Fragment {

	// Activity
	private CallbacksInterface mActivity;
	
	// Les préférences
	private Preferences mPreferences;
	private Vibrator mVibrate;
	
	// Basic
	
	@Override public void onAttach(Context context) {
	    super.onAttach(context);
		     
	    // Set the Activity's listener
	    try {
	    	// The host activity must implement CallbacksInterface. Otherwise mActivity stays null
	    	// and onCreateView throws on its first call to it.
	    	mActivity = (CallbacksInterface) context;
	    } catch (ClassCastException castException) {
			/** The activity does not implement the listener. */
	        castException.printStackTrace();
	    }
	}
	
	@Override
	public void onResume(){
		super.onResume();
	    // Track screen hits
	    Application_Extend.getInstance().trackScreenView("Equalizer");
	}

	
	@Override
    public View onCreateView(LayoutInflater inflater,final ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_equalizer, container, false);
		  
        // Instantiate Global components from UI
        mActivity.setFragment(40);
        mActivity.hideSearchIcon(true);
        
        // To the toolbar
        mActivity.setToolbarText(getString(R.string.menu_equalizer),getString(R.string.equalizer_sub_off));
        
        // Refresh the navigation
        mActivity.refreshNavigation(3);
		
		// Le préférences
        mPreferences = new Preferences(getContext());
        mVibrate = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        
		// OK
	    return rootView;
	}
}
