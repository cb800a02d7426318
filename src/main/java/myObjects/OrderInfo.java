/*
 * Holds one order's data as public strings, with string constants for the payment, cancellation
 * and entry states that those strings are compared against.
 */
package myObjects;

public class OrderInfo {

    /**
     * Codes overlap across groups: "0" and "2" appear in both the payment and the entry sets, so a
     * code can only be read against the group it belongs to.
     */
    public static final String NOT_REGISTE = "0";
    public static final String NOT_PAIED = "1";
    public static final String PAIED = "2";

    public static final String CANCELLED = "10";
    public static final String NOT_CANCELLED = "11";

    public static final String NOT_ENTRIED = "0";
    public static final String ENTRIED = "2";
    public static final String HAS_LEAVED = "3";

    public static final String PAY_FAILED = "-1";

    public String address;
    public String description;
    public String discountPercent;
    public String enterTime;
    public String finalFee;
    public String floor;
    public String grid;
    public String gridHeight;
    public String gridLength;
    public String gridWidth;
    public String lat;
    public String leaveTime;
    public String lon;
    public String lotName;
    public String orderNo;
    public String ownerFirstName;
    public String ownerLastName;
    public String payStatus;
    public String phone;
    public String reservedTime;
    public String status;
    public String pid;
    public String sid;
    public String usedBeans;
    /**
     * A primitive, so it starts false, while every string field starts null.
     */
    public  boolean cancelled;


}
