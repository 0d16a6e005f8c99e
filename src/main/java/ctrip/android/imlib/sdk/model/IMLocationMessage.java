/*
 * Holds a location message's coordinates, place name, address, country, city, snapshot URL and
 * coordinate type, and sends them through an Android Parcel. Unlike the other fields, latitude and
 * longitude cross the Parcel as text: writeToParcel turns each double into a String, and the
 * Parcel constructor parses it back. Both methods use one field order after the parent's default
 * extend value.
 */
package ctrip.android.imlib.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import ctrip.android.imlib.sdk.utils.ParcelUtil;

/**
 * Location content: coordinates, place name, address and a map snapshot.
 */
public class IMLocationMessage extends IMMessageContent {

    /**
     * The doubles start at 0.0, so a location whose coordinates were never set reads as 0.0, 0.0.
     */
    private double lat;
    private double lng;
    private String poiname;
    private String address;
    private String country;
    private String city;
    private String thumburl;
    private String coordinateType;

    public IMLocationMessage() {
    }

    /**
     * obtain sets the coordinates, place name and address; country, city, thumburl and
     * coordinateType stay null.
     */
    public static IMLocationMessage obtain(double lat, double lng, String poiname, String address) {
        IMLocationMessage message = new IMLocationMessage();
        message.setLat(lat);
        message.setLng(lng);
        message.setPoiname(poiname);
        message.setAddress(address);
        return message;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public String getPoiname() {
        return poiname;
    }

    public void setPoiname(String poiname) {
        this.poiname = poiname;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getThumburl() {
        return thumburl;
    }

    public void setThumburl(String thumburl) {
        this.thumburl = thumburl;
    }

    public String getCoordinateType() {
        return coordinateType;
    }

    public void setCoordinateType(String coordinateType) {
        this.coordinateType = coordinateType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtil.writeToParcel(dest, getDefaultExtend());
        // String.valueOf gives Double.toString's text, which parses back to the same double. For
        // example, 31.2304 becomes "31.2304" and returns as 31.2304.
        ParcelUtil.writeToParcel(dest, String.valueOf(lat));
        ParcelUtil.writeToParcel(dest, String.valueOf(lng));
        ParcelUtil.writeToParcel(dest, poiname);
        ParcelUtil.writeToParcel(dest, address);
        ParcelUtil.writeToParcel(dest, country);
        ParcelUtil.writeToParcel(dest, city);
        ParcelUtil.writeToParcel(dest, thumburl);
        ParcelUtil.writeToParcel(dest, coordinateType);
    }

    public static final Parcelable.Creator<IMLocationMessage> CREATOR = new Creator<IMLocationMessage>() {

        @Override
        public IMLocationMessage createFromParcel(Parcel source) {
            return new IMLocationMessage(source);
        }

        @Override
        public IMLocationMessage[] newArray(int size) {
            return new IMLocationMessage[size];
        }
    };

    public IMLocationMessage(Parcel in) {
        setDefaultExtend(ParcelUtil.readFromParcel(in));
        // Double.parseDouble needs a number in the text. A null or non-numeric string makes the
        // constructor throw instead of returning a location.
        lat = Double.parseDouble(ParcelUtil.<String>readFromParcel(in));
        lng = Double.parseDouble(ParcelUtil.<String>readFromParcel(in));
        poiname = ParcelUtil.readFromParcel(in);
        address = ParcelUtil.readFromParcel(in);
        country = ParcelUtil.readFromParcel(in);
        city = ParcelUtil.readFromParcel(in);
        thumburl = ParcelUtil.readFromParcel(in);
        coordinateType = ParcelUtil.readFromParcel(in);
    }
}
