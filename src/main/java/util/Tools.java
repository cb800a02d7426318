/*
 * Static helpers shared by the screens: input checks for phone and email, a Toast reuser, a
 * process-wide double-click guard, and two writers that turn backend JSON into the RESERVEDINFO
 * and USERINFO preference files through SpfManager.
 */
package util;

import android.content.SharedPreferences;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Tools {
    /**
     * 两次点击间隔小于该值时视为重复点击
     */
    private static final long FAST_CLICK_INTERVAL = 800;
    /**
     * Shared by every caller in the process, so one accepted click anywhere blocks the next click
     * for the whole interval.
     */
    private static long lastClickTime = 0;

    /**
     * 大陆手机号：1开头的11位数字
     */
    public static boolean isPhoneNumber(String phone) {
        return phone != null && phone.matches("1\\d{10}");
    }

    public static boolean isEmailAddress(String email) {
        return email != null && email.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
    }

    /**
     * 复用调用者的Toast，连续提示时只显示最新的一条
     */
    public static void showToast(String text, Toast toast) {
        toast.setText(text);
        toast.show();
    }

    /**
     * The time is updated only on an accepted click: clicks at 0, 500 and 1000 ms give false,
     * true, false, since 1000 is at least 800 past the last accepted one.
     */
    public static synchronized boolean isFastDoubleClick() {
        long now = System.currentTimeMillis();
        if (now - lastClickTime < FAST_CLICK_INTERVAL) {
            return true;
        }
        lastClickTime = now;
        return false;
    }

    /**
     * 把服务器返回的预约（"reservation"和"parkingLot"）存入RESERVEDINFO，键与ReserveActivity保存的一致
     */
    public static void saveReserveInfo(JSONObject obj, SpfManager spfManager) throws JSONException {
        // Every value is read before setPref, so a missing key throws JSONException and nothing is
        // stored.
        JSONObject reserve = obj.getJSONObject("reservation");
        JSONObject lot = obj.getJSONObject("parkingLot");
        String reservedTime = reserve.getString("reservedTime");
        String start = reservedTime.split("[-]")[0];
        String end = reservedTime.split("[-]")[1];
        HashMap<String, String> reservedInfo = new HashMap<>();
        reservedInfo.put("lotName", lot.getString("lotName"));
        reservedInfo.put("dLat", lot.getString("lat"));
        reservedInfo.put("dLon", lot.getString("lon"));
        reservedInfo.put("address", lot.getString("address"));
        reservedInfo.put("startTime", start);
        reservedInfo.put("endTime", end);
        reservedInfo.put("code", reserve.getString("code"));
        reservedInfo.put("reserveTime", reservedTime);
        reservedInfo.put("status", reserve.getString("status"));
        reservedInfo.put("payStatus", reserve.getString("payStatus"));
        // From "09:30-11:00": 660 - 570 = 90 minutes, stored as 1 + ".5h" = "1.5h"; any remainder
        // other than zero is written as .5h.
        int minutes = minutesOf(end) - minutesOf(start);
        reservedInfo.put("totalTime", minutes / 60 + (minutes % 60 == 0 ? "h" : ".5h"));
        spfManager.setPref(spfManager.getPref(spfManager.RESERVEDINFO), reservedInfo);
    }

    private static int minutesOf(String time) {
        // Hours times 60 plus minutes; "24:00" gives 1440, so an end at midnight still counts.
        return Integer.parseInt(time.split("[:]")[0]) * 60 + Integer.parseInt(time.split("[:]")[1]);
    }

    /**
     * 把用户资料合并进USERINFO，本地保存的id、account、password、lat、lon保持不变
     */
    public static void saveUserInfo(JSONObject userInfo, SpfManager spfManager) throws JSONException {
        SharedPreferences spf = spfManager.getPref(spfManager.USERINFO);
        HashMap<String, String> userMap = new HashMap<>((Map<String, String>) spf.getAll());
        Iterator<String> keys = userInfo.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // A protected key is filled from the server only while it isn't stored yet (for
            // example id on the first save) and kept from then on; all other keys are overwritten.
            // Values are stored in their string form.
            if (!userMap.containsKey(key) || !key.matches("id|account|password|lat|lon")) {
                userMap.put(key, userInfo.getString(key));
            }
        }
        spfManager.setPref(spf, userMap);
    }
}
