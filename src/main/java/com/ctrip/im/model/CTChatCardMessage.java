/*
 * Card-style chat message carrying a title, body text, an image given as a URL and/or as base64
 * text, and a click-through URL. Instances are built through the constructors or obtain, edited
 * with setters, and moved between components as a Parcelable. writeToParcel and the Parcel
 * constructor must handle the five strings in the same sequence, because a Parcel carries no field
 * names.
 */
package com.ctrip.im.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ctrip.im.utils.ParcelUtils;

public class CTChatCardMessage extends CTChatMessageContent {

    private String title;
    private String content;
    private String imageUrl;
    /**
     * Defaults to an empty string, so the no-argument and three-argument constructors leave it
     * empty rather than null; the five-argument constructor can replace it with null.
     */
    private String clickUrl = "";
    private String imageBase64;

    public CTChatCardMessage() {
    }

    /**
     * Leaves imageBase64 null and clickUrl at its empty default.
     */
    public CTChatCardMessage(String title, String content, String imageUrl) {
        this.title = title;
        this.content = content;
        this.imageUrl = imageUrl;
    }

    public CTChatCardMessage(String title, String content, String imageUrl, String clickUrl, String imageBase64) {
        this.title = title;
        this.content = content;
        this.imageUrl = imageUrl;
        this.clickUrl = clickUrl;
        this.imageBase64 = imageBase64;
    }

    /**
     * Factory equivalent to the five-argument constructor; it adds no validation or defaults.
     */
    public static CTChatCardMessage obtain(String title, String content, String imageUrl, String clickUrl, String imageBase64) {

        return new CTChatCardMessage(title, content, imageUrl, clickUrl, imageBase64);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is title, content, imageUrl, imageBase64, clickUrl. This differs from the
        // constructor's argument order but must match the Parcel constructor field for field.
        ParcelUtils.writeToParcel(dest, title);
        ParcelUtils.writeToParcel(dest, content);
        ParcelUtils.writeToParcel(dest, imageUrl);
        ParcelUtils.writeToParcel(dest, imageBase64);
        ParcelUtils.writeToParcel(dest, clickUrl);
    }

    /**
     * Android looks up this static field when unparcelling this concrete class; it forwards to the
     * protected Parcel constructor.
     */
    public static final Parcelable.Creator<CTChatCardMessage> CREATOR = new Parcelable.Creator<CTChatCardMessage>() {
        @Override
        public CTChatCardMessage createFromParcel(Parcel source) {
            return new CTChatCardMessage(source);
        }

        @Override
        public CTChatCardMessage[] newArray(int size) {
            return new CTChatCardMessage[size];
        }
    };

    /**
     * Reads back in exactly the writeToParcel order. Swapping any two lines would put one string
     * into another field, for example imageBase64 landing in clickUrl.
     */
    protected CTChatCardMessage(Parcel source) {
        title = ParcelUtils.readFromParcel(source);
        content = ParcelUtils.readFromParcel(source);
        imageUrl = ParcelUtils.readFromParcel(source);
        imageBase64 = ParcelUtils.readFromParcel(source);
        clickUrl = ParcelUtils.readFromParcel(source);
    }


    /**
     * 取得标题
     *
     * @return title 显示消息的标题
     */
    public String getTitle() {
        return title;
    }

    /**
     * 设置标题
     *
     * @param title 显示消息的标题
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * 取得显示内容
     *
     * @return content 显示消息的主要内容
     */
    public String getContent() {
        return content;
    }

    /**
     * 设置显示内容
     *
     * @param content 显示消息的主要内容
     */
    public void setContent(String content) {
        this.content = content;
    }


    /**
     * 取得跳转的Url
     *
     * @return clickUrl 点击消息后要跳转的URL
     */
    public String getClickUrl() {
        return clickUrl;
    }

    /**
     * 设置跳转的Url
     *
     * @param clickUrl 点击消息后要跳转的URL
     */
    public void setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
    }

    /**
     * 取得显示图片的URL
     *
     * @return 图片地址
     */
    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }


    /**
     * 取得显示图片的base64编码
     */
    public String getImageBase64() {
        return imageBase64;
    }

    /**
     * 设置显示图片的base64编码
     */
    public void setImageBase64(String imageBase64) {
        this.imageBase64 = imageBase64;
    }
}
