/*
 * Carries a video message's content from creation through sending and across processes. obtain
 * records the local file, the local cover, the duration and the size. url and cover are separate
 * fields for the remote copies, and width and height stay 0 unless set. writeToParcel and the
 * Parcel constructor serialise all eight fields plus the default extension in one fixed order.
 */
package ctrip.android.imlib.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import ctrip.android.imlib.sdk.utils.ParcelUtil;

/**
 * Video content: local file, uploaded URL, cover image, duration in seconds and size.
 */
public class IMVideoMessage extends IMMessageContent {

    private String url;
    private String path;
    private String cover;
    private String coverPath;
    private int duration;
    private long size;
    private int width;
    private int height;

    public IMVideoMessage() {
    }

    /**
     * The cover argument is stored as coverPath, the local cover file, not as cover; url, cover,
     * width and height are left at null or 0.
     */
    public static IMVideoMessage obtain(String path, String cover, int duration, long size) {
        IMVideoMessage message = new IMVideoMessage();
        message.setPath(path);
        message.setCoverPath(cover);
        message.setDuration(duration);
        message.setSize(size);
        return message;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public void setCoverPath(String coverPath) {
        this.coverPath = coverPath;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order: extension, url, path, cover, coverPath, duration, size, width, height. The
        // Parcel constructor must read in exactly this order and with matching types, or every
        // later field is shifted.
        ParcelUtil.writeToParcel(dest, getDefaultExtend());
        ParcelUtil.writeToParcel(dest, url);
        ParcelUtil.writeToParcel(dest, path);
        ParcelUtil.writeToParcel(dest, cover);
        ParcelUtil.writeToParcel(dest, coverPath);
        ParcelUtil.writeToParcel(dest, duration);
        // size is a long and is read back with readLongFromParcel; using the int reader would
        // misalign width and height.
        ParcelUtil.writeToParcel(dest, size);
        ParcelUtil.writeToParcel(dest, width);
        ParcelUtil.writeToParcel(dest, height);
    }

    public static final Parcelable.Creator<IMVideoMessage> CREATOR = new Creator<IMVideoMessage>() {

        @Override
        public IMVideoMessage createFromParcel(Parcel source) {
            return new IMVideoMessage(source);
        }

        @Override
        public IMVideoMessage[] newArray(int size) {
            return new IMVideoMessage[size];
        }
    };

    /**
     * Rebuilds the object from a Parcel written by writeToParcel, reading each field with the
     * reader that matches the type written.
     */
    public IMVideoMessage(Parcel in) {
        setDefaultExtend(ParcelUtil.readFromParcel(in));
        url = ParcelUtil.readFromParcel(in);
        path = ParcelUtil.readFromParcel(in);
        cover = ParcelUtil.readFromParcel(in);
        coverPath = ParcelUtil.readFromParcel(in);
        duration = ParcelUtil.readIntFromParcel(in);
        size = ParcelUtil.readLongFromParcel(in);
        width = ParcelUtil.readIntFromParcel(in);
        height = ParcelUtil.readIntFromParcel(in);
    }
}
