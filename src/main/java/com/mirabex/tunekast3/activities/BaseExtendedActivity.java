package com.mirabex.tunekast3.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;

import java.util.Stack;

import roboguice.activity.RoboActivityGroup;

/**
 * Activity group that shows getExtendedActivityLayoutId() and stacks child activities in the view
 * getContentViewId().
 */
public abstract class BaseExtendedActivity extends RoboActivityGroup
{
	private final Stack<String> childIds = new Stack<String>();
	private int childCount;

	protected abstract int getExtendedActivityLayoutId();

	protected abstract int getContentViewId();

	protected abstract ViewGroup.LayoutParams getContentViewLayoutParams();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(getExtendedActivityLayoutId());
		if (savedInstanceState != null)
		{
			onRestore();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		onSave();
	}

	/** Called when the state is saved. */
	protected void onSave()
	{
	}

	/** Called before the subclass's onCreate body when there is a saved state. */
	protected void onRestore()
	{
	}

	/** Starts the child activity and shows it on top of the others. */
	public void pushActivity(Intent intent)
	{
		String id = "child" + childCount++;
		Window window = getLocalActivityManager().startActivity(id, intent);
		((ViewGroup) findViewById(getContentViewId())).addView(window.getDecorView(), getContentViewLayoutParams());
		childIds.push(id);
	}

	/** Removes the top child activity. */
	public void popActivity()
	{
		if (!childIds.isEmpty())
		{
			Window window = getLocalActivityManager().destroyActivity(childIds.pop(), true);
			if (window != null)
			{
				((ViewGroup) findViewById(getContentViewId())).removeView(window.getDecorView());
			}
		}
	}

	/**
	 * Closes the top child activity and returns false; true when there is none, so the caller may
	 * leave.
	 */
	public boolean onExiting()
	{
		if (childIds.isEmpty())
		{
			return true;
		}
		Activity top = getLocalActivityManager().getActivity(childIds.peek());
		if (top instanceof ResponsibleForClose)
		{
			((ResponsibleForClose) top).closeActivity();
		}
		else
		{
			popActivity();
		}
		return false;
	}
}
