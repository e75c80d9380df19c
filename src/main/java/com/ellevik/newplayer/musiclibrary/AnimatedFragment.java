/*
 * Runs enter and exit animations for a fragment's view. On first creation, if setSharedElement
 * supplied an image, onViewCreated moves and scales the fragment's shared view from that image's
 * screen bounds to its own bounds. It then fades in the views listed by subclass-supplied ids and
 * grows them vertically. If no image was supplied but requestAnimation was called, it plays a
 * slide-in instead. dispatchExitAnimation reverses the shared transition when the subclass opts
 * in, and otherwise slides the view out. isFinishing and isSupposedToBeAnimating track this
 * progress, and doCleanUp resets them and runs the one-shot action from setCleanUpAction.
 */
package com.ellevik.newplayer.musiclibrary;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.ellevik.newplayer.R;
import com.ellevik.newplayer.anim.VPACompat;
import com.ellevik.newplayer.classes.Utils;

public class AnimatedFragment extends Fragment {

	/**
	 * Decelerate drives the shared view's movement; accelerate drives the fade and vertical-scale
	 * steps.
	 */
	private static final TimeInterpolator sDecelerator = new DecelerateInterpolator();
	private static final TimeInterpolator sAccelerator = new AccelerateInterpolator();
	
	/**
	 * Keys that generateSharedTransitionParams fills: an int id for the shared view, and int
	 * arrays of view ids to fade and to scale vertically. Both shared paths read all three keys.
	 */
	public static final String SHARED_ID = AnimatedFragment.class.getSimpleName()+"shared";
	public static final String FADING_IDS = AnimatedFragment.class.getSimpleName()+"fading";
	public static final String SCALING_IDS = AnimatedFragment.class.getSimpleName()+"scaling";

    /**
     * The source image on the previous screen. It must be set before onCreate for a shared entry.
     * Posted callbacks check it for null, so onDestroyView and doCleanUp clearing it stops any
     * pending steps.
     */
    private ImageView SharedImageView;

    private boolean isFinishing;
	private boolean isSupposedToBeAnimating;
	private boolean mAnimationRequested;
	private boolean mEnteredViaSharedImage;
	
	private Runnable mCleanUpTrigger;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A restored instance (non-null state) never animates. Example: with setSharedElement
		// called and a fresh creation, this is true until the enter sequence ends.
		isSupposedToBeAnimating = (savedInstanceState == null && (SharedImageView != null || mAnimationRequested));
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Only the first creation animates; after a state restore the view simply appears.
		if(savedInstanceState == null) {
			if(SharedImageView != null) {
				mEnteredViaSharedImage = true;
				Bundle Anim = new Bundle();
				// The subclass fills Anim here, and prepareSharedEnterAnimation reads its id and
				// both arrays.
				generateSharedTransitionParams(Anim);
				prepareSharedEnterAnimation(Anim, view);
			} else {
				if(mAnimationRequested) {
					mAnimationRequested = false;
					makeEnterAnimation(view);
				}
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

        // Clearing these here drops the cleanup action without running it and makes pending posted
        // callbacks skip their work.
        SharedImageView = null;

        isFinishing = false;
        isSupposedToBeAnimating = false;
		mCleanUpTrigger = null;
		mAnimationRequested = false;
		mEnteredViaSharedImage = false;
	}

	/**
	 * Records the source image's screen position and size while it is still visible, and hides
	 * each fading view (alpha 0) and scaling view (scaleY 0). The start transform is deferred
	 * because the shared view's width, height and location are zero before layout.
	 */
	void prepareSharedEnterAnimation(Bundle AnimaParams, View root) {
		
		int shid = AnimaParams.getInt(SHARED_ID);
		
	    final int[] sharedLocation = new int[2];
	    SharedImageView.getLocationOnScreen(sharedLocation);
	    
	    final int[] sharedSize = new int[] {SharedImageView.getWidth(),SharedImageView.getHeight()};
	    
		final int[] fids = AnimaParams.getIntArray(FADING_IDS);
		final int[] scids = AnimaParams.getIntArray(SCALING_IDS);

		final int numfids = fids.length;
		final int numscids = scids.length;
		
	    final View shared = root.findViewById(shid);
	
		final View[] fading = new View[numfids];
		
		for(int i = 0;i < numfids ;i++) {
			
			View f = root.findViewById(fids[i]);
			f.setAlpha(0.0f);
			fading[i] = f;
		}
		
		final View[] scaling = new View[numscids];
		
		for(int i = 0;i < numscids;i++) {
		
			View f = root.findViewById(scids[i]);
			f.setScaleY(0.0f);
			scaling[i] = f;
			
		}
		
		final Runnable applyStartBounds = new Runnable() {

			@Override
			public void run() {
			    final int[] screenLocation = new int[2];
			    shared.getLocationOnScreen(screenLocation);
			
			    // Example: source at (40,300) and 100x100, shared at (0,200) and 400x400, gives
			    // translation (40,100) and scale 0.25. The pivot at 0,0 keeps the top-left corner
			    // on the translated point.
			    final int LeftDelta = sharedLocation[0] - screenLocation[0];
			    final int TopDelta = sharedLocation[1] - screenLocation[1];
			
			    float WidthScale = (float)sharedSize[0] / shared.getWidth();
			    float HeightScale = (float)sharedSize[1] / shared.getHeight();
			
			    shared.setPivotX(0);
			    shared.setPivotY(0);
			    shared.setScaleX(WidthScale);
			    shared.setScaleY(HeightScale);
			    shared.setTranslationX(LeftDelta);
			    shared.setTranslationY(TopDelta);	
			        
			    EnterAnimation(shared, fading, scaling);
				
			}
		};
		
		Utils.doInPreDraw(shared, applyStartBounds);
		
	}
	
	/**
	 * Step one returns the shared view to identity over 300 ms. Its end action posts step two to
	 * the source image's queue; step two reveals the other views and then finishes the sequence.
	 */
	void EnterAnimation(final View shared, final View[] fading, final View[] scaling) {
		
		// The source is hidden so only the moving copy is seen.
		SharedImageView.setVisibility(View.INVISIBLE);
	    
		final int numfading = fading.length;
		final int numscaling = scaling.length;
		
		VPACompat stepOne = VPACompat.withView(shared);
	    
		stepOne.setInterpolator(sDecelerator).setDuration(300).scaleX(1.0f).scaleY(1.0f).withLayer().translationX(0).translationY(0).withEndAction(new Runnable() {
	        @Override
	        public void run() {
	        	// If the view was destroyed during step one, step two, onEndAnimation and cleanup
	        	// are all skipped.
	        	if (SharedImageView != null) {
	        		
					SharedImageView.post(new Runnable()
	    			{
	    				@Override
	    				public void run()
	    				{
	    					
	    					// Ramps from 0 to 1 over 200 ms, driving alpha on fading views and
	    					// scaleY on scaling views in lockstep.
	    					ValueAnimator stepTwo = ValueAnimator.ofFloat(0.0f, 1.0f);
	    					stepTwo.setDuration(200);
	    					stepTwo.setInterpolator(sAccelerator);
	    					stepTwo.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
								
								@Override
								public void onAnimationUpdate(ValueAnimator animation) {
									
									float CurValue = (Float) animation.getAnimatedValue();
									
									for(int i = 0;i < numfading ;i++) {
									
										fading[i].setAlpha(CurValue);
										
									}
									
									for(int i = 0;i < numscaling;i++) {
									
										scaling[i].setScaleY(CurValue);
										
									}
								}
							});
		    				
	    					stepTwo.start();
	
	    					// When step two ends, the source is shown again, the flag is cleared,
	    					// the hook runs, and doCleanUp nulls SharedImageView.
	    					Utils.DoAfterAnimation(stepTwo, new Runnable() {

								@Override
								public void run() {
								
				    				if(SharedImageView != null) {
				        				SharedImageView.post(new Runnable() {
											
											@Override
											public void run() {
												
												// Checked again because onDestroyView or doCleanUp
												// may have run between posts.
												if(SharedImageView != null) {
								    				
							        				SharedImageView.setVisibility(View.VISIBLE);
							        				
							        				isSupposedToBeAnimating = false;
							        				
							        				AnimatedFragment.this.onEndAnimation();
								    				
								    				doCleanUp();
												}
												
											}
										});
				    				}
								}
							});
	    					
	    				}
	    			});
	            // Pins the shared view to its laid-out bounds once step one ends.
	            shared.setTranslationX(0);
	            shared.setTranslationY(0);
	            shared.setScaleX(1);
	            shared.setScaleY(1);
	        }
	        }
	    });
	}

	
	public void setSharedElement(ImageView iv) {
		SharedImageView = iv;
	}
	    
	/**
	 * The shared reverse runs only if SharedIV has a drawable, wannaExitTransition returns true
	 * and the entry came through a shared image; otherwise the view slides out. Without a view, it
	 * cleans up at once. The work is posted, and it is skipped if the fragment is being removed by
	 * then.
	 */
	public void dispatchExitAnimation(final ImageView SharedIV) {
		isFinishing = true;
		final View v = getView();
		
		if(v == null) {
			doCleanUp();
			return;
		}
		
		isSupposedToBeAnimating = true;
		
		if(SharedIV != null && SharedIV.getDrawable() != null && wannaExitTransition() && mEnteredViaSharedImage) {
			SharedIV.post(new Runnable() {
				@Override
				public void run() {
					if(!isRemoving()) {
						Bundle Anim = new Bundle();
						generateSharedTransitionParams(Anim);
						doSharedExitAnimation(Anim, v , SharedIV);
					}
				}
			});
		} else {
			v.post(new Runnable() {
				@Override
				public void run() {
					if(!isRemoving()) {
						// flush animation
						runFlushAnimation(v);
					}
				}
			});
		}
	}
	
	/**
	 * Mirrors the entry. It first fades out and shrinks the listed views over 200 ms, then moves
	 * and scales the shared view onto SharedIV over 300 ms, then shows SharedIV and cleans up.
	 */
	void doSharedExitAnimation(Bundle AnimaParams, View root, final View SharedIV) {
		int shid = AnimaParams.getInt(SHARED_ID);
	
		final int[] sharedLocation = new int[2];
		SharedIV.getLocationOnScreen(sharedLocation);
	
		final int[] sharedSize = new int[2];
		sharedSize[0] = SharedIV.getWidth();
		sharedSize[1] = SharedIV.getHeight();
	
		int[] fids = AnimaParams.getIntArray(FADING_IDS);
		int[] scids = AnimaParams.getIntArray(SCALING_IDS);
	
		int numfids = fids.length;
		int numscids = scids.length;
		
	    final View shared = root.findViewById(shid);
	
		final View[] fading = new View[numfids];
		
		for(int i = 0;i < numfids ;i++) {
		
			fading[i] = root.findViewById(fids[i]);
			
		}
		
		final View[] scaling = new View[numscids];
		
		for(int i = 0;i < numscids ;i++) {
		
			scaling[i] = root.findViewById(scids[i]);
			
		}
		
	    final int[] screenLocation = new int[2];
	    shared.getLocationOnScreen(screenLocation);
	
	    // Same arithmetic as the entry, but used as end values rather than start values, so the
	    // shared view lands exactly on SharedIV.
	    final int LeftDelta = sharedLocation[0] - screenLocation[0];
	    final int TopDelta = sharedLocation[1] - screenLocation[1];
	
	    final float WidthScale = (float)sharedSize[0] / shared.getWidth();
	    final float HeightScale = (float)sharedSize[1] / shared.getHeight();
	        
	    // Hidden so only the moving shared view shows; it becomes visible again just before
	    // cleanup.
	    SharedIV.setVisibility(View.INVISIBLE);
	    
		ValueAnimator stepOne = ValueAnimator.ofFloat(1.0f, 0.0f);
		stepOne.setDuration(200);
		stepOne.setInterpolator(sAccelerator);
		stepOne.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				
				float CurValue = (Float) animation.getAnimatedValue();
				
				for(int i = 0;i < numfids ;i++) {
				
					fading[i].setAlpha(CurValue);
					
				}
				
				for(int i = 0;i < numscids;i++) {
				
					scaling[i].setScaleY(CurValue);
					
				}
				
				
			}
		});
		
		stepOne.start();

		Utils.DoAfterAnimation(stepOne, new Runnable() {
				
			@Override
			public void run(){
								
				SharedIV.post(new Runnable() {
					
					@Override
					public void run() {
								
						VPACompat stepOne = VPACompat.withView(shared);
		                stepOne.setInterpolator(sDecelerator).setDuration(300).scaleX(WidthScale).scaleY(HeightScale).withLayer().translationX(LeftDelta).translationY(TopDelta).withEndAction(new Runnable() {
				        	
					        @Override
					        public void run() {
				    				
								SharedIV.post(new Runnable() {
										
									@Override
									public void run() {
												
										SharedIV.setVisibility(View.VISIBLE);
												
										doCleanUp();
											    				
									}
								});
					        }
					    });
					}
				});
			}
		});
	}

	/**
	 * The listener is attached before startAnimation so the end callback is registered when the
	 * slide begins.
	 */
	private void runFlushAnimation(final View v) {

		Animation slide = AnimationUtils.loadAnimation(getActivity(), R.anim.activity_close_exit);
		
		Utils.DoAfterAnimation(slide, new Runnable() {
			
			@Override
			public void run() {
				
				isSupposedToBeAnimating = false;
				doCleanUp();
			}
		}	);
		
		v.startAnimation(slide);
	}
	
	/**
	 * The flag is set immediately, but the slide starts at pre-draw so it runs on a laid-out view;
	 * its end clears the flag, calls onEndAnimation and cleans up.
	 */
	private void makeEnterAnimation(final View v) {
		
		isSupposedToBeAnimating = true;

		Utils.doInPreDraw(v, new Runnable()
		{
			@Override
			public void run()
			{
				Animation slide = AnimationUtils.loadAnimation(getActivity(), R.anim.activity_open_enter);
				
				Utils.DoAfterAnimation(slide, new Runnable() {
					
					@Override
					public void run() {
						
						isSupposedToBeAnimating = false;
						
		 				AnimatedFragment.this.onEndAnimation();

						doCleanUp();
					}
				}	);
				
				v.startAnimation(slide);
				
			}
		});
	}
	
	/**
	 * The default false makes every exit use the slide-out unless a subclass overrides this.
	 */
	public boolean wannaExitTransition() {
        return false;
    }
	
	/**
	 * Must be called before onViewCreated; it is consumed there once and ignored when a shared
	 * image is set.
	 */
	public void requestAnimation() {
		
		mAnimationRequested = true;
	}
	
	public void generateSharedTransitionParams(Bundle animaParams) {

	}
	
	/**
	 * Hook called only when an enter animation completes, never after an exit.
	 */
	public void onEndAnimation() {
		
	}
	
	/**
	 * Runs once at the next doCleanUp and is then forgotten.
	 */
	public void setCleanUpAction(Runnable action) {
		mCleanUpTrigger = action;
	}
	
	/**
	 * True from creation or a request until the enter ends, and from dispatchExitAnimation until
	 * cleanup.
	 */
	public boolean isAnimating() {
		return isSupposedToBeAnimating;
	}

    public boolean isFinishing() {
        return isFinishing;
    }

	/**
	 * Shared end point of every sequence; it also runs directly when there is no view to animate.
	 */
	private void doCleanUp() {
		SharedImageView = null;

		isFinishing = false;
		isSupposedToBeAnimating = false;
		
		if(mCleanUpTrigger != null) {
			mCleanUpTrigger.run();
			mCleanUpTrigger = null;
		}
	}
}
