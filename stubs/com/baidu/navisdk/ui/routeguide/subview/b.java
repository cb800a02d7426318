// Stand-in for the navigation SDK, which can't be had here: only the members the app calls.
package com.baidu.navisdk.ui.routeguide.subview;

/** Listener of a route-guide subview. */
public interface b {
}
