// Stand-in for the navigation SDK, which can't be had here: only the members the app calls.
package com.baidu.navisdk.ui.routeguide.subview;

/** Base of the route-guide subviews: holds the listener; d() and e() are the show and hide hooks. */
public class h {
    protected b a_4;

    protected void d() {
    }

    protected void e() {
    }
}
