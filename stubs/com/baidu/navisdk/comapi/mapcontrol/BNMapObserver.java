// Stand-in for the navigation SDK, which can't be had here: only the members the app calls.
package com.baidu.navisdk.comapi.mapcontrol;

import com.baidu.navisdk.comapi.base.BNSubject;

public interface BNMapObserver {
    void update(BNSubject subject, int subId, int refId, Object param);
}
