/*
 * Holds a shared location: latitude and longitude, a thumbnail URL, a title, descriptive place
 * fields and ext. obtain fills only the coordinates, the thumbnail URL and the title, and leaves
 * poiname, address, city, country and ext null for the setters to fill. writeToParcel writes nine
 * values in a fixed order. The Parcel constructor, reached through CREATOR, reads them back in
 * that order and turns the two coordinate strings back into doubles.
 */
package ctrip.android.imlib.model;

import android.os.Parcel;

import ctrip.android.imlib.utils.ParcelUtils;

/**
 * Location payload: coordinates, a map snapshot URL, a title, and the place's name, address, city
 * and country.
 */
public class CTChatLocationMessage extends CTChatMessageContent {

    /**
     * The coordinates are stored as doubles but parcelled as their String.valueOf text.
     */
    private double lat;
    private double lng;
    private String thumburl;
    private String title;
    private String poiname;
    private String address;
    private String city;
    private String country;
    private String ext;

    /**
     * Leaves every field at its default: 0.0 for the coordinates and null for the strings.
     */
    protected CTChatLocationMessage() {
    }

    /**
     * Factory. The strings are stored as given, including null.
     */
    public static CTChatLocationMessage obtain(double lat, double lng, String thumburl, String title) {
        CTChatLocationMessage locationMessage = new CTChatLocationMessage();
        locationMessage.setLat(lat);
        locationMessage.setLng(lng);
        locationMessage.setThumburl(thumburl);
        locationMessage.setTitle(title);
        return locationMessage;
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

    public String getThumburl() {
        return thumburl;
    }

    public void setThumburl(String thumburl) {
        this.thumburl = thumburl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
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

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The coordinates travel as strings, so no precision is lost.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // String.valueOf on a double gives text such as "31.2304", which Double.parseDouble turns
        // back into the same double. The constructor relies on these two strings coming first.
        ParcelUtils.writeToParcel(dest, String.valueOf(lat));
        ParcelUtils.writeToParcel(dest, String.valueOf(lng));
        // The remaining seven values are strings in the order thumburl, title, poiname, address,
        // city, country, ext, and the constructor reads them in exactly this order.
        ParcelUtils.writeToParcel(dest, thumburl);
        ParcelUtils.writeToParcel(dest, title);
        ParcelUtils.writeToParcel(dest, poiname);
        ParcelUtils.writeToParcel(dest, address);
        ParcelUtils.writeToParcel(dest, city);
        ParcelUtils.writeToParcel(dest, country);
        ParcelUtils.writeToParcel(dest, ext);
    }

    public static final Creator<CTChatLocationMessage> CREATOR = new Creator<CTChatLocationMessage>() {
        public CTChatLocationMessage createFromParcel(Parcel source) {
            return new CTChatLocationMessage(source);
        }

        public CTChatLocationMessage[] newArray(int size) {
            return new CTChatLocationMessage[size];
        }
    };

    public CTChatLocationMessage(Parcel in) {
        // The String type argument makes readFromParcel return the text that writeToParcel stored
        // with String.valueOf, and parseDouble turns that text back into the double.
        setLat(Double.parseDouble(ParcelUtils.<String>readFromParcel(in)));
        setLng(Double.parseDouble(ParcelUtils.<String>readFromParcel(in)));
        // The strings follow in write order; reading one out of place would shift every later
        // field.
        setThumburl(ParcelUtils.readFromParcel(in));
        setTitle(ParcelUtils.readFromParcel(in));
        setPoiname(ParcelUtils.readFromParcel(in));
        setAddress(ParcelUtils.readFromParcel(in));
        setCity(ParcelUtils.readFromParcel(in));
        setCountry(ParcelUtils.readFromParcel(in));
        setExt(ParcelUtils.readFromParcel(in));
    }
}
