package com.mirabex.tunekast3.shadows;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Host fix: child activities of an ActivityGroup are no SDK sandbox activities. */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority
{
    @Implementation
    public static boolean isSdkSandboxActivityIntent(Context context, Intent intent)
    {
        return false;
    }
}
