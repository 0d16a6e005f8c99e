/*
 * Describes a message thread with an id, a subject, three link strings and an extend string. An
 * instance comes from the no-arg constructor and the setters, from a database row through create,
 * or from a Parcel through CREATOR. writeToParcel and the Parcel constructor move all six strings
 * in one fixed order. CTConversationInfo nests this object inside its own parcel.
 */
package ctrip.android.imlib.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import ctrip.android.imlib.utils.ParcelUtils;

public class CTChatThreadInfo implements Parcelable {

    private String threadId;

    private String subject;

    private String nativeLink;

    private String hybridLink;

    private String h5Link;

    private String extend;

    public String getThreadId() {
        return threadId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getNativeLink() {
        return nativeLink;
    }

    public void setNativeLink(String nativeLink) {
        this.nativeLink = nativeLink;
    }

    public String getHybridLink() {
        return hybridLink;
    }

    public void setHybridLink(String hybridLink) {
        this.hybridLink = hybridLink;
    }

    public String getH5Link() {
        return h5Link;
    }

    public void setH5Link(String h5Link) {
        this.h5Link = h5Link;
    }

    public String getExtend() {
        return extend;
    }

    public void setExtend(String extend) {
        this.extend = extend;
    }



    /**
     * Reads the six strings in exactly the order writeToParcel writes them, so a change on one
     * side must be made on the other.
     */
    public CTChatThreadInfo(Parcel in) {
        setThreadId(ParcelUtils.readFromParcel(in));
        setSubject(ParcelUtils.readFromParcel(in));
        setNativeLink(ParcelUtils.readFromParcel(in));
        setHybridLink(ParcelUtils.readFromParcel(in));
        setH5Link(ParcelUtils.readFromParcel(in));
        setExtend(ParcelUtils.readFromParcel(in));

    }

    /**
     * Used by create, which then fills the fields directly, and by callers that fill it through
     * the setters.
     */
    public CTChatThreadInfo() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeToParcel(dest, threadId);
        ParcelUtils.writeToParcel(dest, subject);
        ParcelUtils.writeToParcel(dest, nativeLink);
        ParcelUtils.writeToParcel(dest, hybridLink);
        ParcelUtils.writeToParcel(dest, h5Link);
        ParcelUtils.writeToParcel(dest, extend);
    }

    public static final Creator<CTChatThreadInfo> CREATOR = new Creator<CTChatThreadInfo>() {
        public CTChatThreadInfo createFromParcel(Parcel source) {
            return new CTChatThreadInfo(source);
        }

        public CTChatThreadInfo[] newArray(int size) {
            return new CTChatThreadInfo[size];
        }
    };


    /**
     * Builds an instance from the cursor's current row, so the cursor must already be moved onto a
     * row. Each column is found by name with getColumnIndexOrThrow, which throws
     * IllegalArgumentException when the query lacks that column. Fields are assigned directly, not
     * through the setters.
     */
    public static CTChatThreadInfo create(Cursor cursor) {
        CTChatThreadInfo threadInfo = new CTChatThreadInfo();
        threadInfo.threadId = cursor.getString(cursor.getColumnIndexOrThrow("thread_id"));
        threadInfo.subject = cursor.getString(cursor.getColumnIndexOrThrow("subject"));
        threadInfo.nativeLink = cursor.getString(cursor.getColumnIndexOrThrow("native_link"));
        threadInfo.hybridLink = cursor.getString(cursor.getColumnIndexOrThrow("hybrid_link"));
        threadInfo.h5Link = cursor.getString(cursor.getColumnIndexOrThrow("h5_link"));
        threadInfo.extend = cursor.getString(cursor.getColumnIndexOrThrow("extend"));
        return threadInfo;
    }
}
