/*
 * Base for activity groups that, on top of the child stack, create a main-thread handler wrapper
 * and the default preferences and initialize the audio UI controller. They also offer helpers for
 * a spinning load indicator, a widened touch area and the ad banner, whose views and request
 * properties subclasses supply.
 */
package com.mirabex.tunekast3.activities;

import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.admarvel.android.ads.AdMarvelView;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.mirabex.tunekast3.controllers.AudioUiController;
import com.mirabex.tunekast3.models.AdRequestProperties;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.StorageDAO;

/**
 * Base of the activity groups that show an ad banner, a loading indicator and the player state.
 */
public abstract class BaseAdActivityGroup extends BaseExtendedActivity
{
	@Inject
	protected StorageDAO storageDAO;
	@Inject
	protected AudioUiController audioUiController;
	@Inject
	protected MirabexHttpUtils mirabexHttpUtils;
	protected SharedPreferences preferences;
	protected HandlerWrapper handlerWrapper;

	protected abstract AdMarvelView getAdMarvelView();

	protected abstract ViewGroup getAdBannerContainer();

	protected abstract AdRequestProperties createAdBannerProperties();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Both fields are set before super.onCreate because the base calls onRestore from inside
		// its onCreate when there is saved state, and an onRestore override may use them.
		handlerWrapper = new HandlerWrapper(this, new Handler(Looper.getMainLooper()), null);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		super.onCreate(savedInstanceState);
		// Runs after super.onCreate, where the Robo base fills the injected fields.
		audioUiController.initialize(this, 0);
	}

	@Override
	protected void onDestroy()
	{
		handlerWrapper.dispose();
		super.onDestroy();
	}

	/** Shows the indicator turning. */
	protected void showIndicator(ImageView indicator)
	{
		indicator.setVisibility(View.VISIBLE);
		// Turns about the view's centre (half its width and half its height), one full turn per
		// 1000 ms, repeating until hideIndicator clears it.
		RotateAnimation rotation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		rotation.setDuration(1000);
		rotation.setRepeatCount(Animation.INFINITE);
		indicator.startAnimation(rotation);
	}

	protected void hideIndicator(ImageView indicator)
	{
		// The animation is cleared first; a view set to GONE would otherwise keep its endless
		// rotation attached.
		indicator.clearAnimation();
		indicator.setVisibility(View.GONE);
	}

	/** Lets touches on the whole parent reach the child. */
	protected void expandTouchArea(final View parent, final View child)
	{
		// Posted so the bounds are read after layout, since before it the width and height may
		// still be 0. The rectangle is in the parent's own coordinates, so a 200 by 80 parent
		// yields (0, 0, 200, 80).
		parent.post(new Runnable()
		{
			public void run()
			{
				parent.setTouchDelegate(new TouchDelegate(new Rect(0, 0, parent.getWidth(), parent.getHeight()), child));
			}
		});
	}

	/** The ad banner stand-in serves no ad, so the banner and its container stay hidden. */
	protected void initializeAdBanner()
	{
		LogFactory.get().i(BaseAdActivityGroup.class, "Ad banner properties: " + createAdBannerProperties());
		getAdMarvelView().setVisibility(View.GONE);
		getAdBannerContainer().setVisibility(View.GONE);
	}
}
