/*
 * Holds a shared parking space as public strings, built either empty or from a string-keyed map,
 * with a list of ShareInfo records attached; the review and sharing states are string constants
 * compared against its status fields.
 */
package myObjects;

import java.util.ArrayList;
import java.util.Map;

public class ShareSpaceInfo {

    /**
     * Two groups: "0" to "2" for the check state and "10", "11" for current sharing; the ranges do
     * not overlap, so one string compare tells them apart.
     */
    public static final String NO_SHARE = "0";
    public static final String CHECKED = "1";
    public static final String ON_CHECKING = "2";
    
    public static final String IS_SHARING = "10";
    public static final String ON_FREE = "11";

    public String id;
    public String pid;
    public String uid;
    public String lotName;
    public String fee;
    public String lat, lon;
    public String address;
    public String gridHeight;
    public String phone;
    public String type;
    public String status;
    public String description;
    public String grid;
    public String isShare;
    /**
     * One string per weekday, mon through sun, each read from the map key of the same name.
     */
    public String mon;
    public String tue;
    public String wed;
    public String thu;
    public String fri;
    public String sat;
    public String sun;
    /**
     * Neither constructor creates this list, so it is null until a caller assigns it.
     */
    public ArrayList<ShareInfo> shareInfoArray;

    /**
     * Sets every string field to an empty string, so toString prints '' rather than null for a
     * fresh object.
     */
    public ShareSpaceInfo() {
        this.id = "";
        this.pid = "";
        this.uid = "";
        this.lotName = "";
        this.fee = "";
        this.lat = "";
        this.lon = "";
        this.address = "";
        this.gridHeight = "";
        this.phone = "";
        this.type = "";
        this.status = "";
        this.description = "";
        this.grid = "";
        this.isShare = "";
        this.mon = "";
        this.tue = "";
        this.wed = "";
        this.thu = "";
        this.fri = "";
        this.sat = "";
        this.sun = "";
    }

    /**
     * Copies each value by the key matching its field name; a key the map lacks leaves that field
     * null, not empty, and extra keys are ignored.
     */
    public ShareSpaceInfo(Map<String, String> jsonObject) {
        id = jsonObject.get("id");
        pid = jsonObject.get("pid");
        uid = jsonObject.get("uid");
        lotName = jsonObject.get("lotName");
        fee = jsonObject.get("fee");
        lat = jsonObject.get("lat");
        phone = jsonObject.get("phone");
        lon = jsonObject.get("lon");
        address = jsonObject.get("address");
        status = jsonObject.get("status");
        gridHeight = jsonObject.get("gridHeight");
        type = jsonObject.get("type");
        description = jsonObject.get("description");
        grid = jsonObject.get("grid");
        isShare = jsonObject.get("isShare");
        mon = jsonObject.get("mon");
        tue = jsonObject.get("tue");
        wed = jsonObject.get("wed");
        thu = jsonObject.get("thu");
        fri = jsonObject.get("fri");
        sat = jsonObject.get("sat");
        sun = jsonObject.get("sun");
    }

    /**
     * Covers all string fields but not shareInfoArray.
     */
    @Override
    public String toString() {
        return "ShareSpaceInfo{" +
                "id='" + id + '\'' +
                ", pid='" + pid + '\'' +
                ", uid='" + uid + '\'' +
                ", lotName='" + lotName + '\'' +
                ", phone='" + phone + '\'' +
                ", fee='" + fee + '\'' +
                ", lat='" + lat + '\'' +
                ", lon='" + lon + '\'' +
                ", address='" + address + '\'' +
                ", status='" + status + '\'' +
                ", gridHeight='" + gridHeight + '\'' +
                ", type='" + type + '\'' +
                ", description='" + description + '\'' +
                ", grid='" + grid + '\'' +
                ", isShare='" + isShare + '\'' +
                ", mon='" + mon + '\'' +
                ", tue='" + tue + '\'' +
                ", wed='" + wed + '\'' +
                ", thu='" + thu + '\'' +
                ", fri='" + fri + '\'' +
                ", sat='" + sat + '\'' +
                ", sun='" + sun + '\'' +
                '}';
    }
}
