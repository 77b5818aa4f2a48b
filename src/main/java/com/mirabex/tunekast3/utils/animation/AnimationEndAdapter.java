package com.mirabex.tunekast3.utils.animation;

import android.view.animation.Animation;

/**
 * Animation listener with empty bodies, to override the events wanted.
 */
public class AnimationEndAdapter implements Animation.AnimationListener
{
	public void onAnimationStart(Animation animation)
	{
	}

	public void onAnimationEnd(Animation animation)
	{
	}

	public void onAnimationRepeat(Animation animation)
	{
	}
}
