// Stand-in for the navigation SDK, which can't be had here: only the members the app calls.
package com.baidu.navisdk.comapi.base;

import com.baidu.navisdk.comapi.mapcontrol.BNMapObserver;

import java.util.ArrayList;
import java.util.List;

/** Keeps observers and hands each event (subId, refId, param) to all of them. */
public class BNSubject {
    private final List<BNMapObserver> observers = new ArrayList<BNMapObserver>();

    public void addObserver(BNMapObserver observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void deleteObserver(BNMapObserver observer) {
        observers.remove(observer);
    }

    public void notifyObservers(int subId, int refId, Object param) {
        for (BNMapObserver observer : new ArrayList<BNMapObserver>(observers)) {
            observer.update(this, subId, refId, param);
        }
    }
}
