/*
 * Image chat message that tracks a full image and its thumbnail, both as local file paths and as
 * remote URLs, plus a boolean full flag. obtain starts from a local image path only; the other
 * paths and URLs are filled in later through setters. The Parcelable form is four strings followed
 * by the flag encoded as an int.
 */
package com.ctrip.im.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ctrip.im.utils.ParcelUtils;

public class CTChatImageMessage extends CTChatMessageContent {

    private String thumbPath;

    private String imagePath;

    private String imageUrl;

    private String thumbUrl;

    private boolean full;


    public CTChatImageMessage() {
    }

    /**
     * Private, so obtain is the only way to call it. It sets imagePath and leaves the URLs,
     * thumbPath and full at their defaults.
     */
    private CTChatImageMessage(String imagePath) {
        this.imagePath = imagePath;
    }

    public static CTChatImageMessage obtain(String imagePath) {

        return new CTChatImageMessage(imagePath);
    }


    /**
     * 取得缩略图本地路径
     *
     * @return thumbPath 缩略图路径 (本地文件路径 + 文件名称)
     */
    public String getThumbPath() {
        return thumbPath;
    }

    /**
     * 设置缩略图本地路径
     *
     * @param thumbPath 缩略图路径 (本地文件路径+文件名称)
     */
    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    /**
     * 取得图片地址
     *
     * @return imageUrl 链接地址
     */
    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * 设置图片地址
     *
     * @param imageUrl 链接地址
     */
    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    /**
     * 取得缩略图地址
     *
     * @return thumbUrl 链接地址
     */
    public String getThumbUrl() {
        return thumbUrl;
    }

    /**
     * 设置缩略图地址
     *
     * @param thumbUrl 链接地址
     */
    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    /**
     * 取得本地图片地址
     *
     * @return 本地图片地址
     */
    public String getImagePath() {
        return imagePath;
    }

    /**
     * 设置本地图片地址
     *
     * @param localPath 本地图片地址
     */
    public void setImagePath(String localPath) {
        this.imagePath = localPath;
    }

    public boolean isFull() {
        return full;
    }

    public void setIsFull(boolean full) {
        this.full = full;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        //写入图片数据
        ParcelUtils.writeToParcel(dest, imageUrl);
        ParcelUtils.writeToParcel(dest, thumbUrl);
        ParcelUtils.writeToParcel(dest, thumbPath);
        ParcelUtils.writeToParcel(dest, imagePath);
        // The flag is stored as the int 1 for true and 0 for false.
        ParcelUtils.writeToParcel(dest, full ? 1 : 0);
    }


    /**
     * Lets Android recreate a CTChatImageMessage; it forwards to the public Parcel constructor.
     */
    public static final Parcelable.Creator<CTChatImageMessage> CREATOR = new Parcelable.Creator<CTChatImageMessage>() {

        @Override
        public CTChatImageMessage createFromParcel(Parcel source) {
            return new CTChatImageMessage(source);
        }

        @Override
        public CTChatImageMessage[] newArray(int size) {
            return new CTChatImageMessage[size];
        }
    };

    /**
     * The order must match writeToParcel: the four strings first, then the flag int.
     */
    public CTChatImageMessage(Parcel source) {

        //读取图片数据
        setImageUrl(ParcelUtils.readFromParcel(source));
        setThumbUrl(ParcelUtils.readFromParcel(source));
        setThumbPath(ParcelUtils.readFromParcel(source));
        setImagePath(ParcelUtils.readFromParcel(source));
        // Only exactly 1 yields true; 0 or any other int read here gives false.
        full = (ParcelUtils.readIntFromParcel(source) == 1) ? true : false;

    }
}
