/*
 * Binds a list of orders to a two-level list in which each order is a group header with exactly
 * one child row of details. getGroupView works out a display status: the cancel flag overrides the
 * stored status, and NOT_ENTRIED is refined by payStatus. It then sets the name, fee, status text,
 * color and icon, and shows either the status text or the open-detail button depending on
 * isExpanded. getChildView fills three detail lines and, when a different group's child is bound,
 * reaches into the visible rows to switch that group's header at once, tracking this in
 * expandedIndex. The setClickListener listener is attached when a header switches, so it should be
 * set before groups are expanded.
 */
package adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrovo.tutu.R;

import java.util.ArrayList;

import myObjects.OrderInfo;

public class MyOrderExpandableListAdapter extends BaseExpandableListAdapter {

    private Activity activity;
    /**
     * The list is held by reference, not copied, so callers that change it must call
     * notifyDataSetChanged to keep counts and positions in step with the rows.
     */
    private final ArrayList<OrderInfo> ordersList;
    private int expandedIndex;   // index of the group whose header was last switched to the open-detail button.
    /**
     * Only stored and returned by getView; the bind methods use the parent passed to them instead.
     */
    private ExpandableListView expandableListView;
    /**
     * Attached to the open-detail button of an expanded header; it is null until setClickListener
     * is called.
     */
    private View.OnClickListener clickListener;

    /**
     * Scratch fields overwritten on every bind: status holds only the display status of the header
     * being bound.
     */
    LayoutInflater inflater;
    String status;

    public MyOrderExpandableListAdapter(Activity act, ArrayList<OrderInfo> orderInfoArrayList) {
        activity = act;
        ordersList = orderInfoArrayList;
        // -1 matches no group, so the first child bound always switches its group's header.
        expandedIndex = -1;
    }

    public void setView(ExpandableListView v) {
        expandableListView = v;
    }
    public ExpandableListView getView() {
        return expandableListView;
    }

    public void setClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }
    public View.OnClickListener getClickListener() {
        return clickListener;
    }

    // -----------  functions below for GROUP ---------------
    @Override
    public int getGroupCount() {
        // One group per order, in list order.
        return ordersList.size();
    }

    @Override
    public Object getGroup(int i) {
        return ordersList.get(i);
    }

    @Override
    public long getGroupId(int i) {
        // Ids are just positions; with hasStableIds false, the list does not carry them across
        // data changes.
        return i;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        OrderInfo currentOrderInfo = ordersList.get(groupPosition);

        GroupViewHolder groupViewHolder;
        // A new row is inflated with its holder stored in the tag, while a recycled row supplies
        // its holder, so every view field below is set again on each bind to replace the previous
        // order's state.
        if (convertView == null) {
            inflater = activity.getLayoutInflater();
            // With a null root, the layout's root params are not tied to a parent and the attach
            // flag has no effect.
            convertView = inflater.inflate(R.layout.order_group, null, true);
            groupViewHolder = new GroupViewHolder();
            groupViewHolder.orderName = convertView.findViewById(R.id.order_name);
            groupViewHolder.orderFee = convertView.findViewById(R.id.order_fee);
            groupViewHolder.orderStatus1 = convertView.findViewById(R.id.order_status_1);

            groupViewHolder.openDetailImg = convertView.findViewById(R.id.openDetailImg);
            groupViewHolder.imageView = convertView.findViewById(R.id.order_status);

            convertView.setTag(groupViewHolder);
        }
        else
            groupViewHolder = (GroupViewHolder) convertView.getTag();

        if (groupPosition < ordersList.size()) {
            // A cancelled order is shown as CANCELLED whatever its status, so cancellation
            // overrides every other state.
            if (currentOrderInfo.cancelled)
                status = OrderInfo.CANCELLED;
            else
                status = currentOrderInfo.status;

            // Example: a 14-character name keeps its first 10 characters plus "...", so 13
            // characters are shown; names of 10 or fewer characters are left as they are.
            String lotNameOnly = currentOrderInfo.lotName;
            // add ... in the end of lotname if content is too long.
            if (lotNameOnly.length() > 10)
                lotNameOnly = lotNameOnly.substring(0, 10) + "...";

            groupViewHolder.orderName.setText(lotNameOnly);

            // The fee label depends only on the cancel flag; the amount shown is finalFee either
            // way.
            if (currentOrderInfo.cancelled)
                groupViewHolder.orderFee.setText(activity.getResources().getString(R.string.final_fee_failed)
                        + " ¥" + currentOrderInfo.finalFee);
            else
                groupViewHolder.orderFee.setText(activity.getResources().getString(R.string.final_fee)
                        + " ¥" + currentOrderInfo.finalFee);
            // status must be non-null here. It is CANCELLED for cancelled orders and the order's
            // own status otherwise.
            switch (status) {
                case OrderInfo.CANCELLED:   // order flagged as cancelled.
                    groupViewHolder.orderStatus1.setText(R.string.reserve_status_cancelled);
                    groupViewHolder.orderStatus1.setTextColor(0xFF6D6D6D);
                    groupViewHolder.imageView.setImageResource(com.baidu.navisdk.R.drawable.nsdk_drawable_rg_demogps_play_night);
                    groupViewHolder.openDetailImg.setBackgroundColor(0xFF6D6D6D);
                    break;
                // NOT_ENTRIED is split by payment: a failed payment looks like a cancellation, a
                // paid order shows as waiting to enter, and both not-registered and not-paid show
                // as unpaid.
                case OrderInfo.NOT_ENTRIED:
                    switch (currentOrderInfo.payStatus) {
                        case OrderInfo.PAY_FAILED:   // cancelled.
                            groupViewHolder.orderStatus1.setText(R.string.reserve_status_cancelled);
                            groupViewHolder.orderStatus1.setTextColor(0xFF6D6D6D);
                            groupViewHolder.imageView.setImageResource(com.baidu.navisdk.R.drawable.nsdk_drawable_rg_demogps_play_night);
                            groupViewHolder.openDetailImg.setBackgroundColor(0xFF6D6D6D);
                            break;
                        case OrderInfo.PAIED:  // not enter now.
                            groupViewHolder.orderStatus1.setText(R.string.reserve_status_not_enteried);
                            groupViewHolder.orderStatus1.setTextColor(0xFF56DBA2);
                            groupViewHolder.imageView.setImageResource(com.baidu.navisdk.R.drawable.nsdk_drawable_rg_enlargeroadmap_progressbar);
                            groupViewHolder.openDetailImg.setBackgroundColor(0xFF56DBA2);
                            break;
                        case OrderInfo.NOT_REGISTE:     // not paid yet
                        case OrderInfo.NOT_PAIED:
                            groupViewHolder.orderStatus1.setText(R.string.reserve_status_not_paied);
                            groupViewHolder.orderStatus1.setTextColor(0xFF56DBA2);
                            groupViewHolder.imageView.setImageResource(com.baidu.navisdk.R.drawable.nsdk_drawable_rg_enlargeroadmap_progressbar);
                            groupViewHolder.openDetailImg.setBackgroundColor(0xFF56DBA2);
                            break;
                    }
                    break;
                case OrderInfo.ENTRIED:   // entered now.
                    groupViewHolder.orderStatus1.setText(R.string.reserve_status_enteried);
                    groupViewHolder.orderStatus1.setTextColor(0xFF56DBA2);
                    groupViewHolder.imageView.setImageResource(com.baidu.navisdk.R.drawable.nsdk_drawable_rg_enlargeroadmap_progressbar);
                    groupViewHolder.openDetailImg.setBackgroundColor(0xFF56DBA2);
                    break;
                case OrderInfo.HAS_LEAVED:   // has leaved finally.
                    groupViewHolder.orderStatus1.setText(R.string.reserve_status_has_leaved);
                    groupViewHolder.orderStatus1.setTextColor(0xFFC35747);
                    groupViewHolder.imageView.setImageResource(com.baidu.navisdk.R.drawable.nsdk_drawable_rg_fullview_prj_right_selector);
                    groupViewHolder.openDetailImg.setBackgroundColor(0xFFC35747);
                    break;
                default:
                    break;
            }
            // By default the status text shows and the open-detail button is hidden.
            int detailVisibility = View.GONE, statusVisibility = View.VISIBLE;
            // make the open detail button and the status visible or invisible.
            if (isExpanded) {
                detailVisibility = View.VISIBLE;
                statusVisibility = View.GONE;
                // The listener is attached only while the header is expanded; a collapsed header
                // hides the button, so any listener it still holds cannot be clicked.
                groupViewHolder.openDetailImg.setOnClickListener(clickListener);
            }
            groupViewHolder.openDetailImg.setVisibility(detailVisibility);
            groupViewHolder.orderStatus1.setVisibility(statusVisibility);
        }
        return convertView;
    }

    /**
     * Caches the header's views so findViewById runs once per inflated row rather than on every
     * bind.
     */
    class GroupViewHolder {
        TextView orderName;
        TextView orderFee;
        TextView orderStatus1;
        ImageView imageView;
        TextView openDetailImg;
    }


    // ----- function below for child
    @Override
    public int getChildrenCount(int i) {
        // Every order has exactly one child, its detail row.
        return 1;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // The child object is the order itself, the same one getGroup returns.
        return ordersList.get(groupPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // This is always 0, because childPosition only takes that value.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        OrderInfo currentOrderInfo = ordersList.get(groupPosition);
        ChildViewHolder childViewHolder;

        if (convertView == null) {
            inflater = activity.getLayoutInflater();
            convertView = inflater.inflate(R.layout.order_child, null, true);
            childViewHolder = new ChildViewHolder();
            childViewHolder.line1 = convertView.findViewById(R.id.orderChildLine1);
            childViewHolder.line2 = convertView.findViewById(R.id.orderChildLine2);
            childViewHolder.line3 = convertView.findViewById(R.id.orderChildLine3);
            convertView.setTag(childViewHolder);
        }
        else
            childViewHolder = (ChildViewHolder) convertView.getTag();

        // A child view is only requested while its group is expanded, so binding it is where that
        // group's header is switched. The expandedIndex check limits this to the first child bind
        // after a different group opens.
        if (expandedIndex != groupPosition) {
            // switch the header of the newly expanded group to show the open detail button.
            expandedIndex = groupPosition;
            // The parent passed to getChildView is the ExpandableListView, which this cast depends
            // on.
            ExpandableListView list = (ExpandableListView) parent;
            // Example: with groups 1 and 3 expanded, group 3's header is flat row 4 (groups 0–3
            // plus group 1's child); if flat row 2 is the first on screen, the header is child
            // view 2.
            int firstIndex = list.getFirstVisiblePosition();

            // getChildAt counts flat rows (groups and their children) from the first visible row,
            // hence the flat position and the subtraction. A header off screen has no row to switch.
            View groupRow = list.getChildAt(list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(groupPosition)) - firstIndex);
            if (groupRow != null) {
                // The tag is the GroupViewHolder stored by getGroupView, so this row was produced
                // by this adapter.
                GroupViewHolder gholder = (GroupViewHolder) groupRow.getTag();
                gholder.openDetailImg.setVisibility(View.VISIBLE);
                gholder.orderStatus1.setVisibility(View.GONE);
                gholder.openDetailImg.setOnClickListener(clickListener);         // set listener every time
            }
        }
        childViewHolder.line1.setText(activity.getResources().getText(R.string.order_child_reserved_time)
                + currentOrderInfo.reservedTime);
        // The cancel check comes first, so a cancelled order always shows grid and address; only a
        // non-cancelled order with status HAS_LEAVED shows its enter and leave times instead.
        if (currentOrderInfo.cancelled || !currentOrderInfo.status.equals(OrderInfo.HAS_LEAVED)) {
            childViewHolder.line2.setText(activity.getResources().getText(R.string.order_child_grid)
                    + currentOrderInfo.grid);
            childViewHolder.line3.setText(activity.getResources().getText(R.string.order_child_address)
                    + currentOrderInfo.address);
        }
        else {
            childViewHolder.line2.setText(activity.getResources().getText(R.string.order_child_enter_time)
                    + currentOrderInfo.enterTime);
            childViewHolder.line3.setText(activity.getResources().getText(R.string.order_child_leave_time)
                    + currentOrderInfo.leaveTime);
        }
        return convertView;
    }

    class ChildViewHolder {
        TextView line1;
        TextView line2;
        TextView line3;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children are selectable, so clicks on the detail row reach the list's child click
        // listener.
        return true;
    }

    @Override
    public boolean hasStableIds() {
        // False because ids are positions, which shift when the list changes.
        return false;
    }


}
