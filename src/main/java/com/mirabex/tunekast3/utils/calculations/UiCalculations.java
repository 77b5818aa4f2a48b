package com.mirabex.tunekast3.utils.calculations;

import android.app.Activity;
import android.app.Application;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import com.google.inject.Inject;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.utils.ViewContainer;

/**
 * Sizes views for the display: the dimension resources named after a key, "&lt;key&gt;_width" and
 * "&lt;key&gt;_height", scaled by display width / ui_default_width. The size depends only on the
 * resources, so setting it twice gives the same size. A key without such a resource leaves that
 * side as laid out.
 */
public class UiCalculations
{
	@Inject
	private Application application;

	/** Sizes the activity's view with the key's id. */
	public void setup(int key, Activity activity)
	{
		setup(key, activity.findViewById(key));
	}

	/** Sizes the container's view with the key's id. */
	public void setup(int key, ViewContainer viewContainer)
	{
		setup(key, viewContainer.getView(key));
	}

	public void setup(int key, View view)
	{
		if (view == null || view.getLayoutParams() == null)
		{
			return;
		}
		Resources resources = application.getResources();
		String name = resources.getResourceEntryName(key);
		int widthId = resources.getIdentifier(name + "_width", "dimen", application.getPackageName());
		int heightId = resources.getIdentifier(name + "_height", "dimen", application.getPackageName());
		float scale = resources.getDisplayMetrics().widthPixels / resources.getDimension(R.dimen.ui_default_width);
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (widthId != 0)
		{
			params.width = (int) (resources.getDimension(widthId) * scale);
		}
		if (heightId != 0)
		{
			params.height = (int) (resources.getDimension(heightId) * scale);
		}
		view.setLayoutParams(params);
	}
}
