/*
 * Robolectric shadow of Activity whose getParent falls back to the real activity's private mParent
 * field whenever ShadowActivity's own answer is null.
 */
package com.mirabex.tunekast3.shadows;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** Host fix: getParent() answers the parent that LocalActivityManager sets. */
@Implements(Activity.class)
public class ShadowChildActivity extends ShadowActivity
{
    @RealObject
    private Activity realActivity;

    @Implementation
    @Override
    public Activity getParent()
    {
        Activity parent = super.getParent();
        // If mParent is unset too, null is still returned.
        return parent != null ? parent : (Activity) ReflectionHelpers.getField(realActivity, "mParent");
    }
}
