/*
 * Carries an image message's original and thumbnail paths and URLs, with pixel sizes for both, and
 * round-trips them through an Android Parcel. obtain starts from just the local image path, and
 * the URLs and sizes stay null or 0 until setters fill them. writeToParcel and the Parcel
 * constructor share one field order after the parent's default extend value.
 */
package ctrip.android.imlib.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import ctrip.android.imlib.sdk.utils.ParcelUtil;

/**
 * Image content: the local original and thumbnail, their uploaded URLs and the thumbnail size.
 */
public class IMImageMessage extends IMMessageContent {

    private String imagePath;
    private String imageUrl;
    private String thumbPath;
    private String thumbUrl;
    /**
     * The sizes are ints and default to 0, which is what a reader sees until they are set.
     */
    private int thumbWidth;
    private int thumbHeight;
    private int imageWidth;
    private int imageHeight;

    public IMImageMessage() {
    }

    /**
     * Only imagePath is set; every other field keeps its default.
     */
    public static IMImageMessage obtain(String imagePath) {
        IMImageMessage message = new IMImageMessage();
        message.setImagePath(imagePath);
        return message;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public int getThumbWidth() {
        return thumbWidth;
    }

    public void setThumbWidth(int thumbWidth) {
        this.thumbWidth = thumbWidth;
    }

    public int getThumbHeight() {
        return thumbHeight;
    }

    public void setThumbHeight(int thumbHeight) {
        this.thumbHeight = thumbHeight;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public void setImageHeight(int imageHeight) {
        this.imageHeight = imageHeight;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtil.writeToParcel(dest, getDefaultExtend());
        ParcelUtil.writeToParcel(dest, imagePath);
        ParcelUtil.writeToParcel(dest, imageUrl);
        ParcelUtil.writeToParcel(dest, thumbPath);
        ParcelUtil.writeToParcel(dest, thumbUrl);
        // The four sizes are written as ints in the order thumbWidth, thumbHeight, imageWidth,
        // imageHeight. They share a type, so reading them in another order would swap dimensions
        // with no error; a 200 by 100 thumbnail, for example, would come back as 100 by 200.
        ParcelUtil.writeToParcel(dest, thumbWidth);
        ParcelUtil.writeToParcel(dest, thumbHeight);
        ParcelUtil.writeToParcel(dest, imageWidth);
        ParcelUtil.writeToParcel(dest, imageHeight);
    }

    public static final Parcelable.Creator<IMImageMessage> CREATOR = new Creator<IMImageMessage>() {

        @Override
        public IMImageMessage createFromParcel(Parcel source) {
            return new IMImageMessage(source);
        }

        @Override
        public IMImageMessage[] newArray(int size) {
            return new IMImageMessage[size];
        }
    };

    /**
     * This constructor mirrors writeToParcel: four Strings, then four ints, each read in the order
     * it was written.
     */
    public IMImageMessage(Parcel in) {
        setDefaultExtend(ParcelUtil.readFromParcel(in));
        imagePath = ParcelUtil.readFromParcel(in);
        imageUrl = ParcelUtil.readFromParcel(in);
        thumbPath = ParcelUtil.readFromParcel(in);
        thumbUrl = ParcelUtil.readFromParcel(in);
        thumbWidth = ParcelUtil.readIntFromParcel(in);
        thumbHeight = ParcelUtil.readIntFromParcel(in);
        imageWidth = ParcelUtil.readIntFromParcel(in);
        imageHeight = ParcelUtil.readIntFromParcel(in);
    }
}
