/*
 * Plain holder for one picked place's names, address, thumbnail and coordinates.
 */
package ctrip.android.chat.helper.map;

public class IMLocationParams {
    public String poiname;
    public String address;
    public String city;
    public String thumburl;
    public String country;
    public double lat; // 纬度
    public double lng; // 经度
}
