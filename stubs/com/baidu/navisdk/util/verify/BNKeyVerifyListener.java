// Stand-in for the navigation SDK, which can't be had here: only the members the app calls.
package com.baidu.navisdk.util.verify;

public interface BNKeyVerifyListener {
    void onVerifySucc();

    void onVerifyFailed(int code, String message);
}
