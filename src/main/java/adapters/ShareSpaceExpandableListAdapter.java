/*
 * Binds a list of shared parking spaces to a two-level list in which each space is a group header
 * with one child detail row. getGroupView turns the stored share flag into a display state,
 * treating CHECKED as sharing when shareInfoArray has entries and as free when it is empty. It
 * then shows the lot name, the hourly fee, a state-specific text, color and icon, and either the
 * status text or the share button depending on isExpanded. getChildView picks a time window for
 * the current weekday, which the latest share entry overrides, and shows it with the grid height
 * and phone. As in the order adapter, expandedIndex makes the first child bind of a newly opened
 * group switch that group's header.
 */
package adapters;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrovo.tutu.R;

import java.util.ArrayList;
import java.util.Calendar;

import myObjects.ShareSpaceInfo;

public class ShareSpaceExpandableListAdapter extends BaseExpandableListAdapter {

    private Activity activity;
    /**
     * The list is held by reference, not copied; callers that change it must call
     * notifyDataSetChanged.
     */
    private final ArrayList<ShareSpaceInfo> sList;
    private int expandedIndex;   // index of the group whose header was last switched to the share button.
    private ExpandableListView expandableListView;
    /**
     * Attached to the share button when a header is expanded or switched; it is null until
     * setClickListener is called.
     */
    private View.OnClickListener clickListener;

    LayoutInflater inflater;
    /**
     * Scratch fields reused on every bind: inSharing holds the resolved state of the current
     * header, and start2end_time holds the time window text of the current child.
     */
    String inSharing, start2end_time;

    public ShareSpaceExpandableListAdapter(Activity act, ArrayList<ShareSpaceInfo> sl) {
        activity = act;
        sList = sl;
        // -1 matches no group, so the first child bound always switches its header.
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
        return sList.size();
    }

    @Override
    public Object getGroup(int i) {
        return sList.get(i);
    }

    @Override
    public long getGroupId(int i) {
        return i;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        GroupViewHolder groupViewHolder;
        // A new row gets a holder in its tag, while a recycled row reuses its holder; text, fee
        // and both visibilities are therefore set again on every bind.
        if (convertView == null) {
            inflater = activity.getLayoutInflater();
            convertView = inflater.inflate(R.layout.share_space_group, null, true);
            groupViewHolder = new GroupViewHolder();
            groupViewHolder.lotName = convertView.findViewById(R.id.lot_name);
            groupViewHolder.fee = convertView.findViewById(R.id.fee);
            groupViewHolder.shareStatus1 = convertView.findViewById(R.id.space_share_status_1);

            groupViewHolder.isShareImg = convertView.findViewById(R.id.isShareImg);
            groupViewHolder.imageView = convertView.findViewById(R.id.space_status);

            convertView.setTag(groupViewHolder);
        }
        else
            groupViewHolder = (GroupViewHolder) convertView.getTag();

        if (groupPosition < sList.size()) {
            inSharing = sList.get(groupPosition).isShare;   // current share flag in app
            // Only CHECKED is resolved further; every other flag value is used as the display
            // state directly.
            if (inSharing.equals(ShareSpaceInfo.CHECKED)){   // in share.
                if(sList.get(groupPosition).shareInfoArray.isEmpty())
                    inSharing = ShareSpaceInfo.ON_FREE;  // free, not shared
                else
                    inSharing = ShareSpaceInfo.IS_SHARING;   // in share.
            }

            String lotNameOnly = sList.get(groupPosition).lotName;
            // add ... in the end of lotname if content is too long.
            if (lotNameOnly.length() > 10)
                lotNameOnly = lotNameOnly.substring(0, 10) + "...";

            groupViewHolder.lotName.setText(lotNameOnly);
            // Example: a fee of 5 is shown as "¥5/h".
            groupViewHolder.fee.setText("¥" + sList.get(groupPosition).fee + "/h");

            // Each case sets the text, its color, the icon and the button background together; the
            // two grey cases differ only in their text.
            switch (inSharing) {
                case ShareSpaceInfo.ON_CHECKING:   // 0: refuse    , 2: checking
                    groupViewHolder.shareStatus1.setText(R.string.status_checking);
                    groupViewHolder.shareStatus1.setTextColor(0xFF6D6D6D);
                    groupViewHolder.imageView.setImageResource(com.baidu.navisdk.R.drawable.nsdk_drawable_rg_demogps_play_night);
                    groupViewHolder.isShareImg.setBackgroundColor(0xFF6D6D6D);
                    break;
                case ShareSpaceInfo.NO_SHARE:   // 0: refuse  , 2: checking
                    groupViewHolder.shareStatus1.setText(R.string.status_refuse_share);
                    groupViewHolder.shareStatus1.setTextColor(0xFF6D6D6D);
                    groupViewHolder.imageView.setImageResource(com.baidu.navisdk.R.drawable.nsdk_drawable_rg_demogps_play_night);
                    groupViewHolder.isShareImg.setBackgroundColor(0xFF6D6D6D);
                    break;
                case ShareSpaceInfo.IS_SHARING:
                    groupViewHolder.shareStatus1.setText(R.string.text_inshare);
                    groupViewHolder.shareStatus1.setTextColor(0xFFC35747);
                    groupViewHolder.imageView.setImageResource(com.baidu.navisdk.R.drawable.nsdk_drawable_rg_fullview_prj_right_selector);
                    groupViewHolder.isShareImg.setBackgroundColor(0xFFC35747);
                    break;
                case ShareSpaceInfo.ON_FREE:
                    groupViewHolder.shareStatus1.setText(R.string.status_free);
                    groupViewHolder.shareStatus1.setTextColor(0xFF56DBA2);
                    groupViewHolder.imageView.setImageResource(com.baidu.navisdk.R.drawable.nsdk_drawable_rg_enlargeroadmap_progressbar);
                    groupViewHolder.isShareImg.setBackgroundColor(0xFF56DBA2);
                    break;
                default:
                    break;
            }
            // make the open detail button and the status visible or invisible.
            groupViewHolder.isShareImg.setVisibility(isExpanded?View.VISIBLE: View.GONE);
            // Both visibilities are set on every bind, so a recycled header is always reset.
            // Any expanded group shows the share button whatever its status.
            groupViewHolder.shareStatus1.setVisibility(isExpanded?View.GONE: View.VISIBLE);
        }
        return convertView;
    }

    class GroupViewHolder {
        TextView lotName;
        TextView fee;
        TextView shareStatus1;
        ImageView imageView;
        TextView isShareImg;   // here, this img is actual a TextView.
    }


    // ----- function below for child
    @Override
    public int getChildrenCount(int i) {
        // Every space has exactly one child, its detail row.
        return 1;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // The child object is the space record itself, the same one getGroup returns.
        return sList.get(groupPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        ChildViewHolder childViewHolder;

        if (convertView == null) {
            inflater = activity.getLayoutInflater();
            convertView = inflater.inflate(R.layout.share_space_child, null, true);
            childViewHolder = new ChildViewHolder();
            childViewHolder.line1 = convertView.findViewById(R.id.shareSpaceChildLine1);
            childViewHolder.line2 = convertView.findViewById(R.id.shareSpaceChildLine2);
            childViewHolder.line3 = convertView.findViewById(R.id.shareSpaceChildLine3);
            convertView.setTag(childViewHolder);
        }
        else
            childViewHolder = (ChildViewHolder) convertView.getTag();

        if (expandedIndex != groupPosition) {
            // switch the header of the newly expanded group to show the share button.
            expandedIndex = groupPosition;
            // The parent passed here is the ExpandableListView, which the cast and the position
            // lookups depend on.
            ExpandableListView list = (ExpandableListView) parent;
            // Example: if group 2 is flat row 2 and flat row 1 is the first visible row, the
            // header is child view 1.
            int firstIndex = list.getFirstVisiblePosition();

            // getChildAt counts flat rows (groups and their children) from the first visible row,
            // hence the flat position and the subtraction. A header off screen has no row to switch.
            View groupRow = list.getChildAt(list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(groupPosition)) - firstIndex);
            if (groupRow != null) {
                GroupViewHolder gholder = (GroupViewHolder) groupRow.getTag();
                gholder.shareStatus1.setVisibility(View.GONE);
                gholder.isShareImg.setVisibility(View.VISIBLE);
                gholder.isShareImg.setOnClickListener(clickListener);         // set listener every time
            }
        }

        // pick the share time of the current day of week.
        Calendar cal = Calendar.getInstance();
        ShareSpaceInfo ssinfo = sList.get(groupPosition);
        // DAY_OF_WEEK follows the device's default time zone; for example, on a Wednesday the wed
        // string is used.
        switch (cal.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY:
                this.start2end_time = ssinfo.sun;
                break;
            case Calendar.MONDAY:
                this.start2end_time = ssinfo.mon;
                break;
            case Calendar.TUESDAY:
                this.start2end_time = ssinfo.tue;
                break;
            case Calendar.WEDNESDAY:
                this.start2end_time = ssinfo.wed;
                break;
            case Calendar.THURSDAY:
                this.start2end_time = ssinfo.thu;
                break;
            case Calendar.FRIDAY:
                this.start2end_time = ssinfo.fri;
                break;
            case Calendar.SATURDAY:
                this.start2end_time = ssinfo.sat;
                break;
            default:
                break;
        }
        // An empty window, or the literal text "null", for today falls back to a default window
        // from string resources.
        if(this.start2end_time.equals("") || this.start2end_time.equals("null"))
            this.start2end_time =  activity.getResources().getString(R.string.default_start2end_time);

        // When share entries exist, the shareTime of the last one replaces the weekday window,
        // including the default.
        if (!ssinfo.shareInfoArray.isEmpty()) {
            this.start2end_time = ssinfo.shareInfoArray.get(ssinfo.shareInfoArray.size() - 1).shareTime;
        }

        // Verbose log of the whole record behind this row.
        Log.v("time-->", sList.get(groupPosition).toString());
        // The window must read "HH:MM-HH:MM": splitting on "-" gives start and end, and splitting
        // each on ":" gives hour and minute, which are rejoined as start~end. For example,
        // "08:30:00-18:00:00" shows 08:30~18:00, because any seconds part is dropped.
        childViewHolder.line1.setText(activity.getResources().getText(R.string.shareSpaceChild_line1)
                + this.start2end_time.split("-")[0].split(":")[0] + ":" + this.start2end_time.split("-")[0].split(":")[1] +
                "~" + this.start2end_time.split("-")[1].split(":")[0] + ":" + this.start2end_time.split("-")[1].split(":")[1]);
        childViewHolder.line2.setText(activity.getResources().getText(R.string.shareSpaceChild_line2)
                + sList.get(groupPosition).gridHeight + " m");
        childViewHolder.line3.setText(activity.getResources().getText(R.string.shareSpaceChild_line3)
                + sList.get(groupPosition).phone);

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
