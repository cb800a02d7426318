// Stand-in for the navigation SDK, which can't be had here: only the members the app calls.
package com.baidu.navisdk;

public class BNaviEngineManager {
    public interface NaviEngineInitListener {
        void engineInitStart();

        void engineInitSuccess();
    }
}
