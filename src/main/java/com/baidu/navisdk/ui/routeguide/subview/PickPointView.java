/*
 * Lets the user pick a point on the map during route guidance by tapping it. A tap relayed by
 * PickPointMapObserver reaches handleSingleClick, which converts the screen position to a
 * GeoPoint, shows it in the pick-point widget under a title chosen by
 * RGCacheStatus.sPickPointType, and sets pointPicked. The confirm button, or the observer's other
 * notification, passes the widget's point to a call on the a.b singleton that depends on the same
 * type. Confirm and back both finish in onBackClick, which drives the route-guide state machine.
 */
package com.baidu.navisdk.ui.routeguide.subview;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.navisdk.R;
import com.baidu.navisdk.comapi.mapcontrol.BNMapController;
import com.baidu.navisdk.comapi.mapcontrol.BNMapObserver;
import com.baidu.navisdk.model.NaviDataEngine;
import com.baidu.navisdk.model.RoutePlanModel;
import com.baidu.navisdk.ui.routeguide.a.a;
import com.baidu.navisdk.ui.routeguide.fsm.RouteGuideFSM;
import com.baidu.navisdk.ui.routeguide.model.RGCacheStatus;
import com.baidu.navisdk.util.common.LogUtil;
import com.baidu.navisdk.util.jar.JarUtils;
import com.baidu.nplatform.comapi.basestruct.GeoPoint;

/**
 * Inflated and added to the container once, in the constructor. d() and e() toggle visibility.
 * Map taps reach this view only while it is shown: d() registers mapObserver, and e() and
 * destroy() remove it.
 */
public class PickPointView extends h implements
		View.OnClickListener {

	private Activity activity;
	private ViewGroup container;
	private View rootView;
	private com.baidu.navisdk.ui.routeguide.subview.widget.b pickPointWidget;
	private RelativeLayout titleLayout;

	private TextView titleText;
	private ImageButton backButton;
	private ImageButton confirmButton;
	/**
	 * Set true by handleSingleClick and never reset in this class; commitIfPicked reads it so a
	 * confirm press before any tap commits nothing.
	 */
	private boolean pointPicked = false;
	/**
	 * A single instance per view, so deleteObserver in e() and destroy() removes exactly the
	 * object that d() added.
	 */
	private BNMapObserver mapObserver = new PickPointMapObserver(this);

	public PickPointView(Activity activity, ViewGroup container,
			b listener) {
		this.activity = activity;
		a_4 = listener;
		this.container = container;
		rootView = JarUtils.inflate(activity,
				R.layout.nsdk_layout_rg_selectpt_view, null);
		this.container.addView(rootView);

		pickPointWidget = new com.baidu.navisdk.ui.routeguide.subview.widget.b(activity);
		pickPointWidget.a(false);
		pickPointWidget.a(BNMapController.getInstance().getMapController());
		this.container.addView(pickPointWidget.d());

		// Views are looked up through container, which searches all its descendants including
		// rootView.
		titleLayout = this.container
				.findViewById(R.id.pickpoint_title_layout);

		titleText = this.container.findViewById(R.id.pickpoint_title_tv);

		backButton = this.container
				.findViewById(R.id.btn_pickpoint_back);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackClick();
			}
		});

		confirmButton = this.container
				.findViewById(R.id.btn_confirm_pickpoint);
		confirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Commits only if a tap happened, then always leaves through the same path as the
				// back button.
				commitIfPicked();
				onBackClick();
			}
		});
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	protected void d() {
		super.d();
		// Registered on every show and removed again in e() and destroy().
		BNMapController.getInstance().addObserver(mapObserver);
		if (rootView != null) {
			rootView.setVisibility(View.VISIBLE);
		}
		a.b().b(4);
	}

	@Override
	protected void e() {
		super.e();
		BNMapController.getInstance().deleteObserver(mapObserver);
		if (rootView != null) {
			rootView.setVisibility(View.INVISIBLE);
		}
		a.b().b(3);
	}

	public void destroy() {
		// Both checks make repeat calls harmless; nulling rootView also makes later d() and e()
		// skip the visibility change.
		if (container != null && rootView != null) {
			container.removeView(rootView);
			rootView = null;
		}
		BNMapController.getInstance().deleteObserver(mapObserver);
	}
	
	
	/**
	 * navi_day true selects the day text colour and drawables, false the night ones; nothing is
	 * changed if any of the four views is missing. The confirm button's background follows the
	 * mode but its image is left as it is.
	 */
	public void applyStyle(boolean navi_day)
	{
		if(backButton == null || confirmButton == null || titleLayout == null|| titleText ==null)
			return;
		titleText.setTextColor(navi_day ? 0xff333333 : 0xffb2bdc1);
		backButton.setBackgroundDrawable(JarUtils.getResources().getDrawable(navi_day ? R.drawable.nsdk_drawable_common_bg_prj_card_selector : R.drawable.nsdk_drawable_common_bg_prj_card_night));
		backButton.setImageDrawable(JarUtils.getResources().getDrawable(navi_day ? R.drawable.nsdk_drawable_common_ic_map_back : R.drawable.nsdk_drawable_common_ic_map_back_night));
		confirmButton.setBackgroundDrawable(JarUtils.getResources().getDrawable(navi_day ? R.drawable.nsdk_drawable_common_bg_prj_card_selector : R.drawable.nsdk_drawable_common_bg_prj_card_night));
		titleLayout.setBackgroundDrawable(JarUtils.getResources().getDrawable(navi_day ? R.drawable.nsdk_drawable_common_bg_prj_card_selector : R.drawable.nsdk_drawable_common_bg_prj_card_night));
	}

	void handleSingleClick(MotionEvent motionEvent) {
		LogUtil.e("RouteGuide", "handleSingleClick START");

		// Touch coordinates are truncated to whole pixels before the map controller converts them
		// to a GeoPoint.
		GeoPoint clickPoint = BNMapController.getInstance().getGeoPosByScreenPos(
				(int) motionEvent.getX(), (int) motionEvent.getY());

		RoutePlanModel rpModel = (RoutePlanModel) NaviDataEngine.getInstance()
				.getModel("RoutePlanModel");
		rpModel.getPointSelectNode().setFrom(4);

		String stringName = JarUtils.getResources().getString(R.string.nsdk_string_rg_pick_point);
		// sPickPointType 1 gives the via-point title, 2 the end-point title, and any other value
		// keeps the generic pick-point title.
		if (RGCacheStatus.sPickPointType == 1) {
			stringName = JarUtils.getResources().getString(
					R.string.nsdk_string_rg_pick_via_point);
		} else if (RGCacheStatus.sPickPointType == 2) {
			stringName = JarUtils.getResources().getString(
					R.string.nsdk_string_rg_pick_end_point);
		}

		if (pickPointWidget != null) {
			pickPointWidget.a(clickPoint, stringName,
					null, 0, true, null);
		}

		pointPicked = true;
	}

	final void commitPickedPoint() {
		LogUtil.e("RouteGuide", "BNPoiSearcherObserver");
		// Nothing happens unless the widget exists and its b() returns true; the widget's c() is
		// called before its point is read with a().
		if (pickPointWidget != null && pickPointWidget.b()) {
			pickPointWidget.c();
			GeoPoint tmpPoint = pickPointWidget.a();

			// Type 1 sends the point to a() and type 2 to b() of the a.b singleton; any other type
			// reads the point but sends it nowhere.
			switch (RGCacheStatus.sPickPointType) {
			case 1: {
				com.baidu.navisdk.ui.routeguide.a.b.a().a(tmpPoint);
				LogUtil.e("RouteGuide", "PICK_VIA_POINT");
				break;
			}

			case 2: {
				com.baidu.navisdk.ui.routeguide.a.b.a().b(tmpPoint);
				LogUtil.e("RouteGuide", "PICK_END_POINT ");
				break;
			}

			default:
				break;
			}

		}
	}

	final void commitIfPicked() {
		if (pointPicked) {
			commitPickedPoint();
		}
	}

	public void onBackClick() {
		// The state machine runs with the back-button event name first, then two calls on the a.c
		// singleton in that order, then the widget's c() only when its b() is true; the confirm
		// button reuses this whole sequence.
		RouteGuideFSM.getInstance().run("[返回]按钮点击");
		com.baidu.navisdk.ui.routeguide.a.c.a().l();
		com.baidu.navisdk.ui.routeguide.a.c.a().m();
		if (pickPointWidget != null && pickPointWidget.b()) {
			pickPointWidget.c();
		}
	}

}
