/*
 * Builds the full-screen player: it inflates the layout, publishes its views through static
 * fields, sizes margins from the screen height and the host's navigation-bar padding, and wires
 * handlers that drive the music service reached through the host activity. The service field is
 * filled by loadDatas, either at once in onCreateView or later when the host calls it. Closing the
 * player and opening the current playlist both clear makeAction, fade the podium, slide the
 * controls away and shrink the playlist button. Closing then pops the back stack, while opening
 * the playlist replaces the container with the playlist fragment. The loop button cycles a stored
 * mode through 0, 1 and 2, and loadDatas shows the icon that matches the stored value.
 */
package pm.minima.android.application;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.transition.TransitionInflater;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import pm.minima.android.R;
import pm.minima.android.bottom_menu.BottomDialog;
import pm.minima.android.views.CoverView;
import pm.minima.android.views.PlayPauseButton;
import pm.minima.android.views.ProgressView;

public class Fragment_Player extends Fragment {

	/**
	 * Fragments need a public no-argument constructor so the framework can recreate them, for
	 * example after a configuration change.
	 */
	public Fragment_Player() {
		
	}

	/**
	 * Host activity cast in onAttach; it supplies the music service, screen metrics, toolbar text
	 * and navigation-drawer updates used throughout.
	 */
	private CallbacksInterface mActivity;
	private Preferences mPreferences;
	private Vibrator mVibrate;

	/**
	 * Set only by loadDatas, so it is null until then; every playback handler dereferences it.
	 */
	ServiceMusic service;
	/**
	 * Gate for the two exit transitions: closePlayer and openCurrentPlaylist clear it as they
	 * start, so a second tap during the fade returns early.
	 */
	boolean makeAction = true;
	/**
	 * Seconds to jump on a long press of previous or next; 30 seeks by 30000 ms.
	 */
	int moveSongFrom = 30;

	/**
	 * These static views are overwritten on every onCreateView, so they always refer to the most
	 * recently created player layout. closePlaylistButton depends on this.
	 */
	public static TextView mTimeView;
	public static TextView mDurationView;
	public static ImageView mCoverHoverView;
	public static CoverView mCoverView;
	public static ProgressView mProgressView;

	public static PlayPauseButton mFabView;
	
	public static RelativeLayout mControls;

	public static ImageButton pPrevious;
	public static ImageButton pNext;
	public static ImageButton pLoop;
	public static ImageButton pAdd;

	public static Button pOpen;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
	}
	
	@TargetApi(Build.VERSION_CODES.M)
	@Override
    public void onAttach(Context context) {
        // The host context is cast to CallbacksInterface here; if the cast fails, the exception is
        // only printed.
        super.onAttach(context);
        try {
            mActivity = (CallbacksInterface) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

	@Override
	public void onDetach() {
		super.onDetach();
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @SuppressWarnings("deprecation")
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_player, container, false);

		/**
		 * Set Views
		 */
        mTimeView = (TextView) rootView.findViewById(R.id.time);
		mDurationView = (TextView) rootView.findViewById(R.id.duration);
		mProgressView = (ProgressView) rootView.findViewById(R.id.progress);
		mCoverHoverView = (ImageView) rootView.findViewById(R.id.cover_hover_round);
		mCoverView = (CoverView) rootView.findViewById(R.id.cover);
		mControls = (RelativeLayout) rootView.findViewById(R.id.controls);
		pAdd = (ImageButton) rootView.findViewById(R.id.action_favorite);
		pLoop = (ImageButton) rootView.findViewById(R.id.action_repeat);
		pPrevious = (ImageButton) rootView.findViewById(R.id.action_previous);
		pNext = (ImageButton) rootView.findViewById(R.id.action_next);
		pOpen = (Button) rootView.findViewById(R.id.action_playlist_open);
		mFabView = (PlayPauseButton) rootView.findViewById(R.id.fab_player);

		mPreferences = new Preferences(getContext());
		mVibrate = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);

		/**
		 * Open the playlist button animation
		 */
		if (getArguments() == null || getArguments().getBoolean("allowplaylist", true))
			openPlaylistButton();
		else
			pOpen.setVisibility(View.GONE);

		// The click and long-click listeners below read this service when they fire. loadDatas sets
		// it, here or once the service binds.
		if (mActivity.getServiceMusic() == null) {
			// With no bound service only the fragment id is reported here; the host later calls
			// loadDatas, which reports it again and fetches the service.
			mActivity.setFragment(15);
		} else {
			loadDatas();
		}

		//make action on view
		makeAction = true;

		/**
		 * Adjust layout depending on the used device
		 */

		// get padding (navigation bar), 0 = no navigation bar
	    int mPaddingBottom = mActivity.getPaddingBottom(getContext());
		
		// Shared bottom margin for the time and duration labels, as 24% of a height minus 28 dp.
		// If the screen is 1920 px and convertDpToPx gives 144 for 48 dp and 84 for 28 dp, then
		// with a navigation bar (1920+144)*0.24-84 = 411.36, truncated to 411. Without one,
		// 1920*0.24-84 = 376.8, truncated to 376.
		int mTimeViewMargin;

	    // A positive bottom padding means a navigation bar is present. The controls are then
	    // raised by three quarters of its height, so a 144 px bar gives a bottomMargin of 108.
	    if (mPaddingBottom > 0) {
	    	//Time textView padding
	    	mTimeViewMargin = (int) (((mActivity.getScreenHeight()+mActivity.convertDpToPx(48)) * 0.24) - mActivity.convertDpToPx(28));

	    	// Before Lollipop, a negative 16 dp top margin pulls the play/pause button up.
	    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
		    	//Player Controller position for pre 5 os
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mFabView.getLayoutParams();
				params.setMargins(0, -mActivity.convertDpToPx(16), 0, 0);
				mFabView.setLayoutParams(params);
			}

			//Player controls position
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mControls.getLayoutParams();
			// 0.75 to center the playpause button
			params.bottomMargin = (int) (mPaddingBottom * 0.75f);
	    } else {
	    	//Time textView padding
		    mTimeViewMargin = (int) ((mActivity.getScreenHeight() * 0.24) - mActivity.convertDpToPx(28));
	    }

		//Podium padding
		ViewGroup.MarginLayoutParams paramsPodiumRound = (ViewGroup.MarginLayoutParams) mCoverHoverView.getLayoutParams();
		// These margins are written into the existing LayoutParams without calling
		// setLayoutParams. The root has only just been inflated, so its first layout pass reads
		// them. For a 1920 px screen, the podium gets 19 px and the cover 57 px.
		paramsPodiumRound.bottomMargin =  (int) (mActivity.getScreenHeight() * 0.01);

		//Cover padding
		ViewGroup.MarginLayoutParams paramsCover = (ViewGroup.MarginLayoutParams) mCoverView.getLayoutParams();
		paramsCover.bottomMargin = (int) (mActivity.getScreenHeight() * 0.03);

		//time textView padding
		ViewGroup.MarginLayoutParams paramsTime = (ViewGroup.MarginLayoutParams) mTimeView.getLayoutParams();
		paramsTime.bottomMargin = mTimeViewMargin;

		//duration textView
		ViewGroup.MarginLayoutParams paramsDuration = (ViewGroup.MarginLayoutParams) mDurationView.getLayoutParams();
		// The duration label uses the same margin as the time label, so both sit at the same
		// height.
		paramsDuration.bottomMargin = mTimeViewMargin;
		
		/**
		 * Close the fragment by clicking on the Podium
		 */
		mCoverHoverView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// ACTION_DOWN must return true so this view receives the matching ACTION_UP.
				// Feedback is given on the press and the player closes on release. Other actions
				// return false.
				switch (event.getAction()) {
		        	case MotionEvent.ACTION_DOWN:
		        		v.playSoundEffect(SoundEffectConstants.CLICK);

		                if (mPreferences.getSettingsUIVibration()) {
			            	// A 5 ms vibration, given only when the UI-vibration setting is on;
			            	// the other buttons use the same check.
			            	mVibrate.vibrate(5);
			            }

		                return true;
		            case MotionEvent.ACTION_UP:
		            	closePlayer();
		                return true;
		        }
				return false;
			}
		});

		/**
		 * Button to open the current Playlist
		 */
		pOpen.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Same press and release pattern as the podium. The button is dimmed to half alpha
				// while held, and full alpha is restored before the playlist opens.
				switch (event.getAction()) {
		        	case MotionEvent.ACTION_DOWN:
		        		v.setAlpha(0.5f);

		        		v.playSoundEffect(SoundEffectConstants.CLICK);

		                if (mPreferences.getSettingsUIVibration()) {
			            	mVibrate.vibrate(5);
			            }

		                return true;
		            case MotionEvent.ACTION_UP:
		            	v.setAlpha(1.0f);
		            	
		            	openCurrentPlaylist();
		                return true;
		        }
				return false;
			}
		});
		
		/**
         * Previous button
         */
        pPrevious.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//Make an action with the views
				if (makeAction) {
					// makeAction is set to true by onCreateView and cleared by closePlayer and
					// openCurrentPlaylist, so presses during their animations do nothing.
					mActivity.setPressNext(true);

					if (mPreferences.getSettingsUIVibration()) {
						mVibrate.vibrate(5);
					}
					// Unlike the podium and playlist handlers, playback buttons act on click
					// rather than on raw touch, so a long press triggers the long-click seek
					// instead.
					service.previous(getContext());
		        }
			}

        });

		/**
         * Next button
         */
        pNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//Make an action with the views
				if (makeAction) {
					mActivity.setPressNext(true);

					if (mPreferences.getSettingsUIVibration()) {
						mVibrate.vibrate(5);
					}
					// The press is flagged to the host before the service skips to the next song.
					service.next(getContext());
		        }
			}

        });

		/**
		 * Move back in the song with the previous button
		 */
        pPrevious.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Seeks back by moveSongFrom seconds only if at least 100 ms would remain
				// before the start; otherwise nothing happens. With moveSongFrom 5 and position
				// 5050 ms: 5050 - 5000 - 100 = -50, so no seek.
				if (service.MusicPlayer.getCurrentPosition()-(moveSongFrom * 1000)-100 > 0) {
					service.MusicPlayer.seekTo(service.MusicPlayer.getCurrentPosition() - (moveSongFrom * 1000));
				}
				
				return true;
			}

        });
        
        /**
         * Move forward in the song with the next button
         */
        pNext.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Forward seek happens only if at least 100 ms would remain before the end. For
				// example, at 100000 ms into a 130050 ms song with moveSongFrom 30:
				// 100000+30000+100 = 130100, which is not below 130050, so no seek.
				if (service.MusicPlayer.getCurrentPosition()+(moveSongFrom * 1000)+100 < service.MusicPlayer.getDuration()) {
					service.MusicPlayer.seekTo(service.MusicPlayer.getCurrentPosition() + (moveSongFrom * 1000));
				}
				
				// Returning true consumes the long press, so no click, and no skip, follows it.
				return true;
			}

        });

		/**
         * Button to switch between continuous, repeat and random mode
         */
        pLoop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mPreferences.getSettingsUIVibration()) {
					mVibrate.vibrate(5);
				}
				
				// Each tap advances the stored mode 0 to 1, 1 to 2, and 2 to 0, and sets the icon
				// of the new mode. This is the same mapping loadDatas uses. Any other stored value
				// matches no branch and leaves both the mode and the icon unchanged.
				if (mPreferences.getPlayerLoop() == 0) {
					pLoop.setImageResource(R.drawable.ic_repeat_all_white_24dp);

					//Save the loop mode in the shared preferences
					mPreferences.setPlayerLoop(1);
				} else if (mPreferences.getPlayerLoop() == 1) {
					pLoop.setImageResource(R.drawable.ic_repeat_one_white_24dp);
		
					//Save the loop mode in the shared preferences
					mPreferences.setPlayerLoop(2);
				} else if (mPreferences.getPlayerLoop() == 2) {
					pLoop.setImageResource(R.drawable.ic_shuffle_all_white_24dp);

					//Save the loop mode in the shared preferences
					mPreferences.setPlayerLoop(0);
				}
			}

        });
        
		/**
		 * Add button: shows the player menu
		 */
        pAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mPreferences.getSettingsUIVibration()) {
					mVibrate.vibrate(5);
				}

				//Show the bottom sheet menu
				BottomDialog dialog = new BottomDialog(getActivity());
		        dialog.title(R.string.menu_playlist);
		        dialog.canceledOnTouchOutside(true);
		        dialog.cancelable(true);
		        dialog.inflateMenu(R.menu.menu_bottom_player);
		        dialog.setOnItemSelectedListener(new BottomDialog.OnItemSelectedListener() {
		            @Override
		            public boolean onItemSelected(int id) {

                        switch (id) {
                            case R.id.current_song_details:
                                //Show the informations window
                                new InformationsWindow().show(getContext(), service.musicPlayed.getMusic(getContext()));
                                break;
                            case R.id.current_playlist_remove:
                                //Remove the playing music from the current playlist
                                if (service.playlistPlayed.getPlaylistSize() > 1) {
                                    // The song is removed through removeSong, which reads its
                                    // duration, and then from the list, both using the
                                    // playing position. The position then steps back, so that
                                    // next plays the song that followed.
                                    service.playlistPlayed.removeSong(service.musicPlayed.getPosition(), null);
                                    service.playlistPlayed.getPlaylist().remove(service.musicPlayed.getPosition());
                                    service.musicPlayed.setPosition(service.musicPlayed.getPosition() - 1);

                                    // After removal, the played playlist takes the
                                    // temporary-playlist name string.
                                    service.playlistPlayed.setPlaylistName(getContext().getString(R.string.playlist_temp), null);
                                }
                                break;
                        }
                        // True is returned for every id, including ids that match no case.
                        return true;
		            }
		        });
		        dialog.show();	          
			}

        });
        
        return rootView;
    }     

	@Override
	public void onResume() {
        super.onResume();
	    
	    // Track the screen view
		Application_Extend.getInstance().trackScreenView("Player");
	}

	/**
	 * Needs the music service: called by onCreateView, or by Application_Main once it binds
	 */
	public void loadDatas() {
		// Reports the fragment id, hides search, takes the service from the host and refreshes the
		// vinyl display before the loop icon is synced.
		mActivity.setFragment(15);
		mActivity.hideSearchIcon(true);
		service = mActivity.getServiceMusic();
		mActivity.refreshPlayerVinyl(getContext());

		// The loop icon is set from the stored mode: 0 shuffle, 1 repeat all, 2 repeat one. This
		// matches what pLoop's click handler sets.
		if (mPreferences.getPlayerLoop() == 0) {
			pLoop.setImageResource(R.drawable.ic_shuffle_all_white_24dp);
		} else if (mPreferences.getPlayerLoop() == 1) {
			pLoop.setImageResource(R.drawable.ic_repeat_all_white_24dp);
		} else if (mPreferences.getPlayerLoop() == 2) {
			pLoop.setImageResource(R.drawable.ic_repeat_one_white_24dp);
		}
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)	
	private void openPlaylistButton() {
		// Grows the playlist button from 32 dp to 100 dp over 300 ms after a 700 ms delay. The
		// animated width is written into its layout params on every frame.
		ValueAnimator anim = ValueAnimator.ofInt(mActivity.convertDpToPx(32), mActivity.convertDpToPx(100));
		anim.setDuration(300).setStartDelay(700);
		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
		    public void onAnimationUpdate(ValueAnimator animation) {
		        int val = (Integer) animation.getAnimatedValue();
		        ViewGroup.LayoutParams layoutParams = pOpen.getLayoutParams();
		        layoutParams.width = val;
		        pOpen.setLayoutParams(layoutParams);
		    }
		});
		anim.start();
	}
	
	/**
	 * Playlist button closing animation
	 */
	public void closePlaylistButton() {
		// Reverse of openPlaylistButton: the button narrows from 100 dp back to 32 dp in 200 ms.
		ValueAnimator anim = ValueAnimator.ofInt(mActivity.convertDpToPx(100), mActivity.convertDpToPx(32));
		anim.setDuration(200);
		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
		    public void onAnimationUpdate(ValueAnimator animation) {
		        int val = (Integer) animation.getAnimatedValue();
		        ViewGroup.LayoutParams layoutParams = pOpen.getLayoutParams();
		        layoutParams.width = val;
		        pOpen.setLayoutParams(layoutParams);
		    }
		});
		
		anim.addListener(new AnimatorListenerAdapter() {
			
			@Override
			public void onAnimationEnd(Animator animation) {
                // Once the button has narrowed, it slides down by three times its height in 100
                // ms. setFillAfter keeps it at that offset instead of letting it snap back.
                TranslateAnimation anim = new TranslateAnimation(0, 0, 0, pOpen.getHeight() * 3f);
                anim.setDuration(100);
                anim.setFillAfter(true);
                pOpen.startAnimation(anim);
			}
		});
        
		anim.start();
	}

	/**
	 * Close the player by fading out the podium
	 */
    public void closePlayer() {
		//Make an action with the views
		if (makeAction) {
			// Cleared before any animation starts, so a repeat call during the fade is ignored.
			makeAction = false;

			//Controls views animations to hide
			Animation hideControlsLeftLeft = AnimationUtils.loadAnimation(getContext(), R.anim.animate_controls_left_left);
			Animation hideControlsLeft = AnimationUtils.loadAnimation(getContext(), R.anim.animate_controls_left);
			Animation hideControlsRight = AnimationUtils.loadAnimation(getContext(), R.anim.animate_controls_right);
			Animation hideControlsRightRight = AnimationUtils.loadAnimation(getContext(), R.anim.animate_controls_right_right);

			// set the animation type to alphaAnimation
			AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);

			// alphaAnimation duration
			alphaAnimation.setDuration(getResources().getInteger(R.integer.transition_duration_coverback));

			// set alphaAnimation listener
			alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					// The playlist button, the four side controls and the cover's start animator
					// are all handled when the podium fade begins, so they move together.
					closePlaylistButton();

					pAdd.startAnimation(hideControlsLeftLeft);
					pPrevious.startAnimation(hideControlsLeft);
					pNext.startAnimation(hideControlsRight);
					pLoop.startAnimation(hideControlsRightRight);

					// Stops the cover's entry animation if it is still running when the player
					// closes.
					if (CoverView.mStartAnimator.isStarted()) {
						CoverView.mStartAnimator.cancel();
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Without setFillAfter, an alpha animation restores full opacity when it ends.
					// Hiding the podium first keeps it from flashing back before the fragment is
					// popped.
					mCoverHoverView.setVisibility(View.INVISIBLE);
					getActivity().getSupportFragmentManager().popBackStack();
				}
			});

			mCoverHoverView.startAnimation(alphaAnimation);
		}
	}

	/**
	 * Open the current playlist fragment
	 */
	private void openCurrentPlaylist() {
		// Acts only when a song has been launched, the played playlist is non-empty and no
		// transition is running. Otherwise the tap does nothing and makeAction stays true.
		if (service.musicLaunched() && makeAction && service.playlistPlayed.getPlaylistSize() > 0) {
			makeAction = false;

			//Set titles
			mActivity.setToolbarText(getString(R.string.menu_playlist), service.playlistPlayed.getPlaylistName());

			//update the navigation drawer
			mActivity.refreshNavigation(1);

			//Controls views animations to hide
			final Animation hideControlsLeftLeft = AnimationUtils.loadAnimation(getContext(), R.anim.animate_controls_left_left);
			final Animation hideControlsLeft = AnimationUtils.loadAnimation(getContext(), R.anim.animate_controls_left);
			Animation hideControlsRight = AnimationUtils.loadAnimation(getContext(), R.anim.animate_controls_right);
			Animation hideControlsRightRight = AnimationUtils.loadAnimation(getContext(), R.anim.animate_controls_right_right);

			// set the animation type to alphaAnimation
			AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);

			// alphaAnimation duration
			alphaAnimation.setDuration(getResources().getInteger(R.integer.transition_duration_coverback));

			// set alphaAnimation listener
			alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					closePlaylistButton();

					//Controls views animations to hide
					pAdd.startAnimation(hideControlsLeftLeft);
					pPrevious.startAnimation(hideControlsLeft);
					pNext.startAnimation(hideControlsRight);
					pLoop.startAnimation(hideControlsRightRight);

					if (CoverView.mStartAnimator.isStarted()) {
						CoverView.mStartAnimator.cancel();
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// As in closePlayer, the podium is hidden so it does not reappear at full
					// alpha while the fragment is replaced.
					mCoverHoverView.setVisibility(View.INVISIBLE);

					//create a new fragment
					final Fragment myFragment = new Fragment_Playlist();
					// From Lollipop on, the time, duration, progress, cover and play/pause views
					// are paired with the playlist fragment by transition name. The exit and
					// reenter transitions are set on this fragment, so going back plays the
					// reverse movement. Older versions use four custom slide animations instead.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						setReenterTransition(TransitionInflater.from(getActivity()).inflateTransition(R.transition.transition_player_to_playlist));
						setExitTransition(TransitionInflater.from(getActivity()).inflateTransition(R.transition.transition_player_to_playlist));
						myFragment.setSharedElementEnterTransition(TransitionInflater.from(getActivity()).inflateTransition(R.transition.transition_shared_element_enter));
						myFragment.setSharedElementReturnTransition(TransitionInflater.from(getActivity()).inflateTransition(R.transition.transition_shared_element_return));
						getActivity().getSupportFragmentManager().beginTransaction()
								.addSharedElement(mTimeView, ViewCompat.getTransitionName(mTimeView))
								.addSharedElement(mDurationView, ViewCompat.getTransitionName(mDurationView))
								.addSharedElement(mProgressView, ViewCompat.getTransitionName(mProgressView))
								.addSharedElement(mCoverView, ViewCompat.getTransitionName(mCoverView))
								.addSharedElement(mFabView, ViewCompat.getTransitionName(mFabView))
								.replace(R.id.container_body, myFragment)
								.addToBackStack(null)
								.commit();
					} else {
						getActivity().getSupportFragmentManager().beginTransaction()
								.setCustomAnimations(R.anim.animation_player_opening_close, R.anim.animation_player_opening_open, R.anim.animation_player_closing_close, R.anim.animation_player_closing_open)
								.replace(R.id.container_body, myFragment)
								.addToBackStack(null)
								.commit();
					}
				}
			});

			mCoverHoverView.startAnimation(alphaAnimation);
		}
	}

}
