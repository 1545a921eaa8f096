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
 * Services screen. It sets the toolbar and navigation state and inflates its layout.
 */
public class Fragment_Services extends Fragment {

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
	    Application_Extend.getInstance().trackScreenView("Services");
	}

	
	@Override
    public View onCreateView(LayoutInflater inflater,final ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_services, container, false);
		  
        // Instantiate Global components from UI
        mActivity.setFragment(50);
        mActivity.hideSearchIcon(true);
        
        // To the toolbar
        mActivity.setToolbarText(getString(R.string.services_global),getString(R.string.services_sub));
        
        // Refresh the navigation
        mActivity.refreshNavigation(4);
        
        // Bottom padding of the navigation
  		mActivity.getPaddingBottom(getContext());
        
		// OK
	    return rootView;
	}
}
