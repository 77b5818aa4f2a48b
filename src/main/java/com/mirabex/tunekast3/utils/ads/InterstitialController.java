package com.mirabex.tunekast3.utils.ads;

import android.app.Activity;

import com.axhive.logging.LogFactory;

/**
 * Stand-in for the interstitial ad service, which cannot be had here: it shows no ad.
 */
public class InterstitialController
{
	public interface OperationComplete
	{
		void onComplete(boolean isComplete);
	}

	public void tryDisplayInterstitial(String placement, Activity activity)
	{
		LogFactory.get().i(InterstitialController.class, "No interstitial ad for " + placement);
	}
}
