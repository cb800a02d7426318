// Stand-in for the navigation SDK, which can't be had here: only the members the app calls.
package com.baidu.navisdk.ui.routeguide.a;

/** Route-guide controller: records the calls it gets, in order. */
public class c {
    private static final c INSTANCE = new c();
    public final StringBuilder calls = new StringBuilder();

    public static c a() {
        return INSTANCE;
    }

    public void l() {
        calls.append('l');
    }

    public void m() {
        calls.append('m');
    }
}
