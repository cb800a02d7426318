// Stand-in for the navigation SDK, which can't be had here: only the members the app calls.
package com.baidu.navisdk.util.jar;

import android.app.Activity;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/** The SDK's resources are linked into the app's, so they are the inflating activity's. */
public class JarUtils {
    private static Resources resources;

    public static View inflate(Activity activity, int layoutId, ViewGroup root) {
        resources = activity.getResources();
        return LayoutInflater.from(activity).inflate(layoutId, root);
    }

    public static Resources getResources() {
        return resources;
    }
}
