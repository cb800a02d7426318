// Stand-in for the navigation SDK, which can't be had here: only the members the app calls.
package com.baidu.navisdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.baidu.navisdk.util.verify.BNKeyVerifyListener;

/**
 * The engine starts, but the key check is a licence check that no licence server here can pass:
 * every key is refused, and launchNavigator does not navigate unverified. Bundle keys of the
 * route: start_name, start_lon, start_lat, end_name, end_lon, end_lat.
 */
public class BaiduNaviManager {
    private static final int VERIFY_FAILED = 1;
    private static final String VERIFY_FAILED_MESSAGE = "导航授权验证失败：密钥未获授权，无法使用导航";

    public interface OnStartNavigationListener {
        void onJumpToNavigator(Bundle configParams);

        void onJumpToDownloader();
    }

    private static final BaiduNaviManager INSTANCE = new BaiduNaviManager();
    /** Never set: no licence can be verified here. */
    private boolean verified;

    public static BaiduNaviManager getInstance() {
        return INSTANCE;
    }

    public void initEngine(Activity activity, String sdcardDir,
            BNaviEngineManager.NaviEngineInitListener initListener, String key,
            BNKeyVerifyListener verifyListener) {
        initListener.engineInitStart();
        initListener.engineInitSuccess();
        verifyListener.onVerifyFailed(VERIFY_FAILED, VERIFY_FAILED_MESSAGE);
    }

    public void launchNavigator(Activity activity, BNaviPoint start, BNaviPoint end, int mode,
            boolean flag, int option, OnStartNavigationListener listener) {
        if (!verified) {
            return;
        }
        Bundle route = new Bundle();
        put(route, "start", start);
        put(route, "end", end);
        listener.onJumpToNavigator(route);
    }

    /** The navigation view for a route bundle from launchNavigator: its two points. */
    public View buildNaviView(Activity activity, Bundle route) {
        TextView view = new TextView(activity);
        view.setText(line(route, "start") + "\n" + line(route, "end"));
        return view;
    }

    private static void put(Bundle route, String which, BNaviPoint p) {
        route.putString(which + "_name", p.name);
        route.putDouble(which + "_lon", p.lon);
        route.putDouble(which + "_lat", p.lat);
    }

    private static String line(Bundle route, String which) {
        return route.getString(which + "_name") + ": " + route.getDouble(which + "_lon") + ", "
                + route.getDouble(which + "_lat");
    }
}
