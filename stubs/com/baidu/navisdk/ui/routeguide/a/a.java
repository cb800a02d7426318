// Stand-in for the navigation SDK, which can't be had here: only the members the app calls.
package com.baidu.navisdk.ui.routeguide.a;

/** Route-guide controller: records the last value it was given. */
public class a {
    private static final a INSTANCE = new a();
    public int last = -1;

    public static a b() {
        return INSTANCE;
    }

    public void b(int value) {
        last = value;
    }
}
