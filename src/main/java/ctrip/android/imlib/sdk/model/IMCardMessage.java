/*
 * Carries a card message's title, text, image and click target, plus a free ext string, and
 * round-trips them through an Android Parcel. obtain fills every field except ext. writeToParcel
 * and the Parcel constructor must keep the same field order, with the parent's default extend
 * value first.
 */
package ctrip.android.imlib.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import ctrip.android.imlib.sdk.utils.ParcelUtil;

/**
 * Card content: title, text, image (an online URL, or a local image still to upload in imageBase64) and the URL a click opens.
 */
public class IMCardMessage extends IMMessageContent {

    private String title;
    private String content;
    private String imageUrl;
    private String imageBase64;
    private String clickUrl;
    private String ext;

    public IMCardMessage() {
    }

    /**
     * The parameters run imageUrl, clickUrl, imageBase64, while the fields and the Parcel put
     * imageBase64 before clickUrl. All of them are Strings, so swapped arguments still compile and
     * land in the wrong field. ext stays null here and must be set separately.
     */
    public static IMCardMessage obtain(String title, String content, String imageUrl, String clickUrl, String imageBase64) {
        IMCardMessage message = new IMCardMessage();
        message.setTitle(title);
        message.setContent(content);
        message.setImageUrl(imageUrl);
        message.setClickUrl(clickUrl);
        message.setImageBase64(imageBase64);
        return message;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImageBase64() {
        return imageBase64;
    }

    public void setImageBase64(String imageBase64) {
        this.imageBase64 = imageBase64;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public void setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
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

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtil.writeToParcel(dest, getDefaultExtend());
        ParcelUtil.writeToParcel(dest, title);
        ParcelUtil.writeToParcel(dest, content);
        ParcelUtil.writeToParcel(dest, imageUrl);
        // imageBase64 is written between imageUrl and clickUrl, matching the read order in the
        // constructor. Every value here is a String, so reordering only one of the two methods
        // would silently swap contents instead of failing.
        ParcelUtil.writeToParcel(dest, imageBase64);
        ParcelUtil.writeToParcel(dest, clickUrl);
        ParcelUtil.writeToParcel(dest, ext);
    }

    /**
     * Android looks up this public static CREATOR field to rebuild parcelled cards. newArray only
     * allocates the array and leaves each slot null.
     */
    public static final Parcelable.Creator<IMCardMessage> CREATOR = new Creator<IMCardMessage>() {

        @Override
        public IMCardMessage createFromParcel(Parcel source) {
            return new IMCardMessage(source);
        }

        @Override
        public IMCardMessage[] newArray(int size) {
            return new IMCardMessage[size];
        }
    };

    /**
     * CREATOR.createFromParcel calls this constructor to rebuild a card from what writeToParcel
     * produced.
     */
    public IMCardMessage(Parcel in) {
        setDefaultExtend(ParcelUtil.readFromParcel(in));
        title = ParcelUtil.readFromParcel(in);
        content = ParcelUtil.readFromParcel(in);
        imageUrl = ParcelUtil.readFromParcel(in);
        imageBase64 = ParcelUtil.readFromParcel(in);
        clickUrl = ParcelUtil.readFromParcel(in);
        ext = ParcelUtil.readFromParcel(in);
    }
}
