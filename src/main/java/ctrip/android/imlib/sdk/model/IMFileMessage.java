/*
 * Holds a file message's local path and uploaded URL, along with its name, title, type, size and
 * an ext string, and round-trips them through an Android Parcel. obtain fills the values known
 * before sending and leaves the URL, type and ext null until they are set. writeToParcel and the
 * Parcel constructor list the seven fields in one shared order after the parent's default extend
 * value, and the two must stay aligned.
 */
package ctrip.android.imlib.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import ctrip.android.imlib.sdk.utils.ParcelUtil;

/**
 * File content: name, local path, uploaded URL and size.
 */
public class IMFileMessage extends IMMessageContent {

    private String fileName;
    private String filePath;
    private String fileUrl;
    private long fileSize;
    private String fileType;
    private String fileTitle;
    private String ext;

    public IMFileMessage() {
    }

    /**
     * The first parameter, title, goes to fileTitle, and the file name comes last. Because several
     * parameters are Strings, mixing up title and fileName still compiles. For example,
     * obtain("Report", "/sdcard/r.pdf", 2048L, "r.pdf") sets fileTitle to "Report" and fileName to
     * "r.pdf".
     */
    public static IMFileMessage obtain(String title, String filePath, long fileSize, String fileName) {
        IMFileMessage message = new IMFileMessage();
        message.setFileTitle(title);
        message.setFilePath(filePath);
        message.setFileSize(fileSize);
        message.setFileName(fileName);
        return message;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getFileTitle() {
        return fileTitle;
    }

    public void setFileTitle(String fileTitle) {
        this.fileTitle = fileTitle;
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
        ParcelUtil.writeToParcel(dest, fileName);
        ParcelUtil.writeToParcel(dest, filePath);
        ParcelUtil.writeToParcel(dest, fileUrl);
        // fileSize is the only long. It is written between fileUrl and fileType, and the
        // constructor reads it at that position with readLongFromParcel.
        ParcelUtil.writeToParcel(dest, fileSize);
        ParcelUtil.writeToParcel(dest, fileType);
        ParcelUtil.writeToParcel(dest, fileTitle);
        ParcelUtil.writeToParcel(dest, ext);
    }

    public static final Parcelable.Creator<IMFileMessage> CREATOR = new Creator<IMFileMessage>() {

        @Override
        public IMFileMessage createFromParcel(Parcel source) {
            return new IMFileMessage(source);
        }

        @Override
        public IMFileMessage[] newArray(int size) {
            return new IMFileMessage[size];
        }
    };

    /**
     * CREATOR invokes this constructor. Each read matches the write at the same position in
     * writeToParcel.
     */
    public IMFileMessage(Parcel in) {
        setDefaultExtend(ParcelUtil.readFromParcel(in));
        fileName = ParcelUtil.readFromParcel(in);
        filePath = ParcelUtil.readFromParcel(in);
        fileUrl = ParcelUtil.readFromParcel(in);
        fileSize = ParcelUtil.readLongFromParcel(in);
        fileType = ParcelUtil.readFromParcel(in);
        fileTitle = ParcelUtil.readFromParcel(in);
        ext = ParcelUtil.readFromParcel(in);
    }
}
