/*
 * Stand-in for the ad banner SDK's view, which cannot be had: a plain view that serves no ad.
 */
package com.admarvel.android.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdMarvelView extends View
{
    public AdMarvelView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
