/*
 * Carries a custom system notice through an Android Parcel: the title, the action code, the ext
 * string and the isPresent flag. obtain sets all four fields. writeToParcel and the Parcel
 * constructor keep the same order, with the parent's default extend value first.
 */
package ctrip.android.imlib.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import ctrip.android.imlib.sdk.utils.ParcelUtil;

/**
 * Custom system notice: the text shown, an action code the UI handles (for example "CBZ02") with its ext JSON, and whether the notice is for the server as well.
 */
public class IMCustomSysMessage extends IMMessageContent {

    private String title;
    private String action;
    private String ext;
    private boolean isPresent;

    public IMCustomSysMessage() {
    }

    /**
     * All four fields come straight from the arguments. obtain does not touch the parent's default
     * extend value.
     */
    public static IMCustomSysMessage obtain(String title, String action, String ext, boolean isPresent) {
        IMCustomSysMessage message = new IMCustomSysMessage();
        message.setTitle(title);
        message.setAction(action);
        message.setExt(ext);
        message.setIsPresent(isPresent);
        return message;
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

    public boolean getIsPresent() {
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
        ParcelUtil.writeToParcel(dest, getDefaultExtend());
        ParcelUtil.writeToParcel(dest, title);
        ParcelUtil.writeToParcel(dest, action);
        ParcelUtil.writeToParcel(dest, ext);
        // The flag is written as an int, 1 for true and 0 for false, and is read back with
        // readIntFromParcel.
        ParcelUtil.writeToParcel(dest, isPresent ? 1 : 0);
    }

    public static final Parcelable.Creator<IMCustomSysMessage> CREATOR = new Creator<IMCustomSysMessage>() {

        @Override
        public IMCustomSysMessage createFromParcel(Parcel source) {
            return new IMCustomSysMessage(source);
        }

        @Override
        public IMCustomSysMessage[] newArray(int size) {
            return new IMCustomSysMessage[size];
        }
    };

    public IMCustomSysMessage(Parcel in) {
        setDefaultExtend(ParcelUtil.readFromParcel(in));
        title = ParcelUtil.readFromParcel(in);
        action = ParcelUtil.readFromParcel(in);
        ext = ParcelUtil.readFromParcel(in);
        // Only an int of exactly 1 reads back as true; 0 or any other int gives false.
        isPresent = ParcelUtil.readIntFromParcel(in) == 1;
    }
}
