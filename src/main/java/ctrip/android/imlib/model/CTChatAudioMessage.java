/*
 * Voice content of a chat message, built through obtain or rebuilt from a Parcel. writeToParcel
 * writes the seven fields in a fixed order through ParcelUtils, and the Parcel constructor,
 * reached via CREATOR, reads them back in that same order. Any new field needs the same slot on
 * both sides, or every later field is read into the wrong place.
 */
package ctrip.android.imlib.model;

import android.os.Parcel;

import ctrip.android.imlib.utils.ParcelUtils;

/**
 * Voice payload: the uploaded URL, the local file, the duration in seconds, file name and size,
 * and the keys of a speech-to-text request (callBackKey, transId).
 */
public class CTChatAudioMessage extends CTChatMessageContent {

    private String url;
    private String path;
    private int duration;
    private String fileName;
    private long size;
    private String callBackKey;
    private String transId;

    /**
     * Leaves every String null and both numbers 0 until the setters or obtain fill them.
     */
    protected CTChatAudioMessage() {
    }

    /**
     * Factory. Each argument is stored as given, including null.
     */
    public static CTChatAudioMessage obtain(String url, String path, int duration, String callBackKey, String transId) {
        // fileName and size are not parameters, so they stay null and 0 until their setters are
        // called.
        CTChatAudioMessage audioMessage = new CTChatAudioMessage();
        audioMessage.setUrl(url);
        audioMessage.setPath(path);
        audioMessage.setDuration(duration);
        audioMessage.setCallBackKey(callBackKey);
        audioMessage.setTransId(transId);
        return audioMessage;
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

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setCallBackKey(String callBackKey) {
        this.callBackKey = callBackKey;
    }

    public String getTransId() {
        return transId;
    }

    public void setTransId(String transId) {
        this.transId = transId;
    }

    /**
     * 0 means the parceled fields hold no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeToParcel(dest, url);
        ParcelUtils.writeToParcel(dest, path);
        ParcelUtils.writeToParcel(dest, duration);
        ParcelUtils.writeToParcel(dest, fileName);
        ParcelUtils.writeToParcel(dest, size);
        ParcelUtils.writeToParcel(dest, callBackKey);
        ParcelUtils.writeToParcel(dest, transId);
    }

    /**
     * Android uses this to rebuild the message and its arrays when reading from a Parcel.
     */
    public static final Creator<CTChatAudioMessage> CREATOR = new Creator<CTChatAudioMessage>() {
        public CTChatAudioMessage createFromParcel(Parcel source) {
            return new CTChatAudioMessage(source);
        }

        public CTChatAudioMessage[] newArray(int size) {
            return new CTChatAudioMessage[size];
        }
    };

    /**
     * Reads in the order writeToParcel writes.
     */
    public CTChatAudioMessage(Parcel in) {
        setUrl(ParcelUtils.readFromParcel(in));
        setPath(ParcelUtils.readFromParcel(in));
        // The typed reads match the int duration and the long size written at the same positions.
        setDuration(ParcelUtils.readIntFromParcel(in));
        setFileName(ParcelUtils.readFromParcel(in));
        setSize(ParcelUtils.readLongFromParcel(in));
        setCallBackKey(ParcelUtils.readFromParcel(in));
        setTransId(ParcelUtils.readFromParcel(in));
    }
}
