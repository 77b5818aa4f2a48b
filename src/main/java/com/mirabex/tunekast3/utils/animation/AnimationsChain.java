package com.mirabex.tunekast3.utils.animation;

import android.view.View;
import android.view.animation.Animation;

/**
 * Runs animations one after another on a view. The end adapter hears the start of the first and
 * the end of the last.
 */
public class AnimationsChain
{
	private final View view;
	private final AnimationEndAdapter endAdapter;
	private final Animation[] animations;

	public AnimationsChain(View view, AnimationEndAdapter endAdapter, Animation... animations)
	{
		this.view = view;
		this.endAdapter = endAdapter;
		this.animations = animations;
	}

	public void startAnimation()
	{
		start(0);
	}

	private void start(final int index)
	{
		animations[index].setAnimationListener(new AnimationEndAdapter()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
				if (index == 0)
				{
					endAdapter.onAnimationStart(animation);
				}
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				if (index + 1 < animations.length)
				{
					start(index + 1);
				}
				else
				{
					endAdapter.onAnimationEnd(animation);
				}
			}
		});
		view.startAnimation(animations[index]);
	}
}
