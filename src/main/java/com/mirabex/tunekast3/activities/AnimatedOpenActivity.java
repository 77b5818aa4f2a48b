/*
 * Base for screens that slide horizontally. onCreate builds a main-thread handler wrapper and the
 * default shared preferences, and initializes the injected audio UI controller. onDestroy disposes
 * the wrapper. The two chain getters wrap a 400 ms slide in an AnimationsChain together with the
 * caller's end adapter.
 */
package com.mirabex.tunekast3.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.google.inject.Inject;
import com.mirabex.tunekast3.controllers.AudioUiController;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.animation.AnimationEndAdapter;
import com.mirabex.tunekast3.utils.animation.AnimationsChain;

import roboguice.activity.RoboActivity;

/**
 * Base of screens that slide in from the right and out again.
 */
public abstract class AnimatedOpenActivity extends RoboActivity
{
	private static final int SLIDING_DURATION = 400;

	@Inject
	protected AudioUiController audioUiController;
	@Inject
	protected LocationProvider locationProvider;
	protected HandlerWrapper handlerWrapper;
	protected SharedPreferences preferences;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		handlerWrapper = new HandlerWrapper(this, new Handler(Looper.getMainLooper()), null);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		audioUiController.initialize(this, 0);
	}

	@Override
	protected void onDestroy()
	{
		handlerWrapper.dispose();
		super.onDestroy();
	}

	protected AnimationsChain getSlidingOpenAnimationChain(View view, AnimationEndAdapter endAdapter)
	{
		// Shares are fractions of the view's own width: the view starts one width to the right
		// (1f) and ends in place (0f), so a 300 px wide view moves from x+300 to x.
		return new AnimationsChain(view, endAdapter, sliding(1f, 0f));
	}

	protected AnimationsChain getSlidingCloseAnimationChain(View view, AnimationEndAdapter endAdapter)
	{
		// Reverse of the opening slide: the view ends one full width to the right of its place.
		return new AnimationsChain(view, endAdapter, sliding(0f, 1f));
	}

	private Animation sliding(float fromXShare, float toXShare)
	{
		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, fromXShare,
				Animation.RELATIVE_TO_SELF, toXShare, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
		animation.setDuration(SLIDING_DURATION);
		// Keeps the view at its end position after the slide; without it a closing view would jump
		// back into place when the animation ends.
		animation.setFillAfter(true);
		return animation;
	}
}
