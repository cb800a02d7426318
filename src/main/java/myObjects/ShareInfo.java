/*
 * Holds one share record, linked to a parking space through sid.
 */
package myObjects;

public class ShareInfo {
    public String id;
    public String sid;      // 停车份id
    public String status;
    public String code;
    public String shareTime;
}
