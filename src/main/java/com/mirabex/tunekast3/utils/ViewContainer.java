package com.mirabex.tunekast3.utils;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

/**
 * Looks up views below a root view. Calls on an id the root does not hold are skipped.
 */
public class ViewContainer
{
	private final View root;
	private final Set<Integer> touchListenerIds = new HashSet<Integer>();

	public ViewContainer(View root)
	{
		this.root = root;
	}

	/** The view with the id, or null when the root holds none. */
	public View getView(int id)
	{
		return root.findViewById(id);
	}

	public ImageView getImageView(int id)
	{
		return (ImageView) getView(id);
	}

	public void setOnClickListener(int id, View.OnClickListener listener)
	{
		View view = getView(id);
		if (view != null)
		{
			view.setOnClickListener(listener);
		}
	}

	/** Sets the touch listener only the first time it is asked for the id. */
	public void firstTimeSetOnTouchListener(int id, View.OnTouchListener listener)
	{
		View view = getView(id);
		if (view != null && touchListenerIds.add(id))
		{
			view.setOnTouchListener(listener);
		}
	}

	public void setVisibility(int id, int visibility)
	{
		View view = getView(id);
		if (view != null)
		{
			view.setVisibility(visibility);
		}
	}

	public void setText(int id, CharSequence text)
	{
		View view = getView(id);
		if (view != null)
		{
			((TextView) view).setText(text);
		}
	}
}
