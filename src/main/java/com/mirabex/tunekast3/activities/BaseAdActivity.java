/*
 * Base for screens that set up a main-thread handler wrapper and the audio UI controller on create
 * and dispose the wrapper on destroy. On every resume they ask the interstitial controller for an
 * ad when the subclass reports the player stopped.
 */
package com.mirabex.tunekast3.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.inject.Inject;
import com.mirabex.tunekast3.controllers.AudioUiController;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.ads.InterstitialController;

import roboguice.activity.RoboActivity;

/**
 * Base of screens that may show an interstitial ad when they come back while nothing plays.
 */
public abstract class BaseAdActivity extends RoboActivity
{
	@Inject
	protected AudioUiController audioUiController;
	@Inject
	protected InterstitialController interstitialController;
	protected HandlerWrapper handlerWrapper;

	protected abstract String getMyName();

	protected abstract boolean isPlayerStopped();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		handlerWrapper = new HandlerWrapper(this, new Handler(Looper.getMainLooper()), null);
		audioUiController.initialize(this, 0);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Checked on each resume, so coming back while the player runs shows no interstitial; the
		// subclass name tells the controller which screen is asking.
		if (isPlayerStopped())
		{
			interstitialController.tryDisplayInterstitial(getMyName(), this);
		}
	}

	@Override
	protected void onDestroy()
	{
		handlerWrapper.dispose();
		super.onDestroy();
	}
}
