/*
 * Slides a top and a bottom bar in and out together. showBar moves the top bar down from one bar
 * height above its place and the bottom bar up from one height below; hideBar reverses both over
 * the same 500 ms. One shared instance holds the four AnimatorSets, and each set clears its own
 * field when it ends. A new show or hide is ignored while any of the four is still non-null. gc
 * cancels whatever is running and clears all four fields.
 */
package com.obtalin.anim;

import android.view.View;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

/**
 *歌手直播间上下的两个bar
 */
public class LiveSingerBarAnimation {
	
	/**
	 * Lazily created single instance returned by getInstance, so every caller shares the same
	 * running-set fields.
	 */
	private static LiveSingerBarAnimation animation;
	private AnimatorSet showTopbarSet, showBottombarSet, hideTopbarSet, hideBottombarSet;
	
	private LiveSingerBarAnimation(){};
	
	public static LiveSingerBarAnimation getInstance() {
		if (animation == null) {
			animation = new LiveSingerBarAnimation();
		}
		return animation;
	}
	
	
	public void showBar(final View topBar, final View bottomBar) {
		// Any set still in flight makes the call a no-op; e.g. showBar during a hide does nothing
		// rather than queueing.
		if (showTopbarSet != null || showBottombarSet != null || hideTopbarSet != null || hideBottombarSet != null) return;
		
		showTopbarSet = new AnimatorSet();
		showTopbarSet.setDuration(500);
		showTopbarSet.addListener(new BaseAnimationListener(){
			@Override
			public void onAnimationStart(Animator animation) {
				topBar.setVisibility(View.VISIBLE);
			}
			@Override
			public void onAnimationEnd(Animator animation) {
				showTopbarSet = null;
			}
		});
		// getHeight is read now; a bar not yet laid out reports 0, so it appears without moving.
		showTopbarSet.playTogether(ObjectAnimator.ofFloat(topBar, "translationY", -topBar.getHeight(), 0));
		
		showBottombarSet = new AnimatorSet();
		showBottombarSet.setDuration(500);
		showBottombarSet.addListener(new BaseAnimationListener(){
			@Override
			public void onAnimationStart(Animator animation) {
				bottomBar.setVisibility(View.VISIBLE);
			}
			@Override
			public void onAnimationEnd(Animator animation) {
				showBottombarSet = null;
			}
		});
		showBottombarSet.playTogether(ObjectAnimator.ofFloat(bottomBar, "translationY", bottomBar.getHeight(), 0));
		
		showTopbarSet.start();
		showBottombarSet.start();
		
	}
	
	
	public void hideBar(final View topBar, final View bottomBar) {
		if (hideTopbarSet != null || hideBottombarSet != null || showTopbarSet != null || showBottombarSet != null) return;
		
		hideTopbarSet = new AnimatorSet();
		hideTopbarSet.setDuration(500);
		hideTopbarSet.addListener(new BaseAnimationListener(){
			@Override
			public void onAnimationEnd(Animator animation) {
				hideTopbarSet = null;
				// INVISIBLE keeps the bar's layout space, so a later showBar still reads the same
				// height.
				topBar.setVisibility(View.INVISIBLE);
			}
		});
		hideTopbarSet.playTogether(ObjectAnimator.ofFloat(topBar, "translationY", 0, -topBar.getHeight()));
		
		hideBottombarSet = new AnimatorSet();
		hideBottombarSet.setDuration(500);
		hideBottombarSet.addListener(new BaseAnimationListener(){
			@Override
			public void onAnimationEnd(Animator animation) {
				bottomBar.setVisibility(View.INVISIBLE);
				hideBottombarSet = null;
			}
		});
		hideBottombarSet.playTogether(ObjectAnimator.ofFloat(bottomBar, "translationY", 0, bottomBar.getHeight()));
		
		hideTopbarSet.start();
		hideBottombarSet.start();
		
	}
	
	
	/**
	 * Empty base, so each anonymous listener overrides only the callbacks it needs.
	 */
	class BaseAnimationListener implements Animator.AnimatorListener {
		@Override
		public void onAnimationStart(Animator animation) {
		}
		@Override
		public void onAnimationEnd(Animator animation) {
		}
		@Override
		public void onAnimationCancel(Animator animation) {
		}
		@Override
		public void onAnimationRepeat(Animator animation) {
		}
	}
	
	
	/**
	 * Each field is nulled whether or not it was running, which reopens the guards in showBar and
	 * hideBar.
	 */
	public void gc() {
		if (showTopbarSet != null) {
			showTopbarSet.cancel();
		}
		showTopbarSet = null;
		if (hideTopbarSet != null) {
			hideTopbarSet.cancel();
		}
		hideTopbarSet = null;
		if (showBottombarSet != null) {
			showBottombarSet.cancel();
		}
		showBottombarSet = null;
		if (hideBottombarSet != null) {
			hideBottombarSet.cancel();
		}
		hideBottombarSet = null;
	}
	

}
