/*
 * Holds one parking lot's listing data as public strings plus a Boolean flag, filled either field
 * by field or through one of three constructors; toString gives a one-line text dump.
 */
package myObjects;

public class ParkingInfo {

    public String id;
    public String lotName;
    public String phone;
    public String spaceCount;
    public String fee;
    public String lat,lon;
    public String address;
    public String distance;
    public String location_distance;       //距离
    public String status;
    /**
     * Boxed Boolean: the no-argument constructor never sets it, so it stays null there, and only
     * the two longer constructors assign it.
     */
    public Boolean ispa;
    public String openTime;

    /**
     * Starts every string field as an empty string, so it can be printed or compared without null
     * checks; ispa is left null.
     */
    public ParkingInfo(){
        this.id = "";
        this.lotName = "";
        this.phone = "";
        this.spaceCount = "";
        this.fee = "";
        this.lat = "";
        this.lon = "";
        this.address = "";
        this.distance = "";
        this.location_distance = "";
        this.openTime = "";
        this.status = "";
    }

    /**
     * Sets only id, fee, position, the flag and both distances; lotName, phone, spaceCount,
     * address, status and openTime stay null, not empty as in the no-argument form.
     */
    public ParkingInfo(String id,
                       String fee,
                       String lat,
                       String lon,
                       Boolean ispa,
                       String distance,
                       String location_distance){
        this.id = id;
        this.fee = fee;
        this.lat = lat;
        this.lon = lon;
        this.ispa = ispa;
        this.distance = distance;
        this.location_distance = location_distance;
    }

    /**
     * Assigns every field; arguments are bound by position, so swapping two strings, such as lat
     * and lon, still compiles.
     */
    public ParkingInfo(String id,
                       String lotName,
                       String fee,
                       String lat,
                       String lon,
                       String address,
                       String spaceCount,
                       String phone,
                       String distance,
                       String status,
                       Boolean ispa,
                       String openTime,
                       String location_distance) {
        this.id = id;
        this.lotName = lotName;
        this.fee = fee;
        this.lat = lat;
        this.phone = phone;
        this.lon = lon;
        this.address = address;
        this.spaceCount = spaceCount;
        this.distance = distance;
        this.status = status;
        this.ispa = ispa;
        this.openTime = openTime;
        this.location_distance = location_distance;
    }

    /**
     * Lists every field except location_distance, which is left out of the text.
     */
    @Override
    public String toString() {
        return "ParkingInfo{" +
                "id='" + id + '\'' +
                ", lotName='" + lotName + '\'' +
                ", phone='" + phone + '\'' +
                ", spaceCount='" + spaceCount + '\'' +
                ", fee='" + fee + '\'' +
                ", lat='" + lat + '\'' +
                ", lon='" + lon + '\'' +
                ", address='" + address + '\'' +
                ", distance='" + distance + '\'' +
                ", status='" + status + '\'' +
                ", openTime='" + openTime + '\'' +
                ", ispa=" + ispa +
                '}';
    }
}
