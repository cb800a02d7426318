/*
 * Relays map-controller notifications to the PickPointView it was built with: subId 2 with refId
 * 514 passes the MotionEvent param to handleSingleClick, subId 1 with refId 263 calls
 * commitPickedPoint, and every other pair is ignored.
 */
package com.baidu.navisdk.ui.routeguide.subview;

import android.view.MotionEvent;

import com.baidu.navisdk.comapi.base.BNSubject;
import com.baidu.navisdk.comapi.mapcontrol.BNMapObserver;

class PickPointMapObserver implements BNMapObserver{
	final PickPointView pickPointView;

	PickPointMapObserver(final PickPointView pickPointView) {
		this.pickPointView = pickPointView;
	}

	@Override
	public void update(BNSubject subject, int subId, int refId, Object param) {
		if (2 == subId) {
			switch (refId) {
			case 514:
				MotionEvent motionEvent = (MotionEvent) param;
				pickPointView.handleSingleClick(motionEvent);
				break;

			default:
				break;
			}
		}

		if (1 == subId) {

			switch (refId) {

			case 263: {
				pickPointView.commitPickedPoint();
				break;
			}

			default:
				break;
			}

		}
	}

}
