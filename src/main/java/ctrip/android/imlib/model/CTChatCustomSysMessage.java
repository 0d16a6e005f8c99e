/*
 * Carries a system notice of four values (title, action, ext and a shown flag) and moves them
 * across a Parcel. obtain sets all four through the setters. writeToParcel writes them in a fixed
 * order, and the Parcel constructor, reached through CREATOR, reads them back in that same order,
 * so the two must be changed together.
 */
package ctrip.android.imlib.model;

import android.os.Parcel;

import ctrip.android.imlib.utils.ParcelUtils;

/**
 * Custom system payload (type 1007): the text shown, an action code the UI handles with its ext
 * JSON, and whether the notice is shown to the user.
 */
public class CTChatCustomSysMessage extends CTChatMessageContent {

    private String title;
    private String action;
    private String ext;
    /**
     * In a parcel this flag travels as an int rather than a boolean.
     */
    private boolean isPresent;

    protected CTChatCustomSysMessage() {
    }

    /**
     * Factory. Each argument is stored as given.
     */
    public static CTChatCustomSysMessage obtain(String title, String action, String ext, boolean isPresent) {
        CTChatCustomSysMessage sysMessage = new CTChatCustomSysMessage();
        sysMessage.setTitle(title);
        sysMessage.setAction(action);
        sysMessage.setExt(ext);
        sysMessage.setIsPresent(isPresent);
        return sysMessage;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public boolean isPresent() {
        return isPresent;
    }

    public void setIsPresent(boolean isPresent) {
        this.isPresent = isPresent;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeToParcel(dest, title);
        ParcelUtils.writeToParcel(dest, action);
        ParcelUtils.writeToParcel(dest, ext);
        // The flag is written as the fourth and last item, as 1 for true and 0 for false.
        ParcelUtils.writeToParcel(dest, isPresent ? 1 : 0);
    }

    public static final Creator<CTChatCustomSysMessage> CREATOR = new Creator<CTChatCustomSysMessage>() {
        public CTChatCustomSysMessage createFromParcel(Parcel source) {
            return new CTChatCustomSysMessage(source);
        }

        public CTChatCustomSysMessage[] newArray(int size) {
            return new CTChatCustomSysMessage[size];
        }
    };

    public CTChatCustomSysMessage(Parcel in) {
        setTitle(ParcelUtils.readFromParcel(in));
        setAction(ParcelUtils.readFromParcel(in));
        setExt(ParcelUtils.readFromParcel(in));
        // Only 1 restores true, and any other int, such as 0, gives false. The reads must keep the
        // write order: title, action, ext, then the flag.
        setIsPresent(ParcelUtils.readIntFromParcel(in) == 1);
    }
}
