package com.pelrovo.tutu.shadows;

import android.content.Context;
import android.content.Intent;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * SDK 35's ActivityThread.performLaunchActivity asks SdkSandboxActivityAuthority whether the
 * intent is an SDK-sandbox activity, using ActivityThread.mSystemContext, which is null under
 * Robolectric. LocalActivityManager (ActivityGroup/TabActivity) is the only path that reaches it.
 * An app never launches SDK-sandbox activities, so answer "no".
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {
    @Implementation
    protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
        return false;
    }
}
