/*
 * Holds one voice message's content and moves it across an Android Parcel. A message is either
 * built empty and filled by setters, or built through obtain, which sets only the URL, local path
 * and duration and leaves size, file name, transId and callBackKey at null or 0. writeToParcel and
 * the Parcel constructor work as a pair. The constructor reads back, in the same order, exactly
 * what writeToParcel wrote, starting with the parent's default extend value.
 */
package ctrip.android.imlib.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import ctrip.android.imlib.sdk.utils.ParcelUtil;

/**
 * Voice content: local file, uploaded URL, duration in seconds and size.
 */
public class IMAudioMessage extends IMMessageContent {

    private String url;
    private String path;
    private int duration;
    private long size;
    private String fileName;
    private String transId;
    private String callBackKey;

    public IMAudioMessage() {
    }

    public static IMAudioMessage obtain(String url, String path, int duration) {
        IMAudioMessage message = new IMAudioMessage();
        message.setUrl(url);
        message.setPath(path);
        message.setDuration(duration);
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

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getTransId() {
        return transId;
    }

    public void setTransId(String transId) {
        this.transId = transId;
    }

    /**
     * The key has no getter in this type. It travels with the content only through writeToParcel
     * and the Parcel constructor.
     */
    public void setCallBackKey(String callBackKey) {
        this.callBackKey = callBackKey;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtil.writeToParcel(dest, getDefaultExtend());
        ParcelUtil.writeToParcel(dest, url);
        ParcelUtil.writeToParcel(dest, path);
        // duration is written as an int and size as a long, so the constructor must read them with
        // readIntFromParcel and then readLongFromParcel. Using the wrong helper would put the
        // later reads out of step.
        ParcelUtil.writeToParcel(dest, duration);
        ParcelUtil.writeToParcel(dest, size);
        ParcelUtil.writeToParcel(dest, fileName);
        ParcelUtil.writeToParcel(dest, transId);
        ParcelUtil.writeToParcel(dest, callBackKey);
    }

    public static final Parcelable.Creator<IMAudioMessage> CREATOR = new Creator<IMAudioMessage>() {

        @Override
        public IMAudioMessage createFromParcel(Parcel source) {
            return new IMAudioMessage(source);
        }

        @Override
        public IMAudioMessage[] newArray(int size) {
            return new IMAudioMessage[size];
        }
    };

    /**
     * CREATOR calls this constructor. Its reads mirror writeToParcel one for one, so a field added
     * to either method must go in at the same position in the other.
     */
    public IMAudioMessage(Parcel in) {
        setDefaultExtend(ParcelUtil.readFromParcel(in));
        url = ParcelUtil.readFromParcel(in);
        path = ParcelUtil.readFromParcel(in);
        duration = ParcelUtil.readIntFromParcel(in);
        size = ParcelUtil.readLongFromParcel(in);
        fileName = ParcelUtil.readFromParcel(in);
        transId = ParcelUtil.readFromParcel(in);
        callBackKey = ParcelUtil.readFromParcel(in);
    }
}
