/*
 * Maps the server's message status strings to constants, with getStatus giving each constant's
 * string back.
 */
package ctrip.android.imkit.messagecenter.v3;

import android.text.TextUtils;

public enum  MsgStatus {
    NEW("NEW"),
    PREVIEWED("PREVIEWED"),
    UNDISPLAYED("UNDISPLAYED"),
    OMITTED("OMITTED"),
    READ("READ"),
    DELETE("DELETE");

    private String status;
    private MsgStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Matching is exact and case-sensitive, so null, empty or any unknown text, such as lowercase
     * "read", yields NEW.
     */
    public static MsgStatus parseStatus(String ServiceStatus) {
        if(TextUtils.isEmpty(ServiceStatus)) {
            return NEW;
        }
        switch (ServiceStatus) {
            case "PREVIEWED":
                return PREVIEWED;
            case "UNDISPLAYED":
                return UNDISPLAYED;
            case "OMITTED":
                return OMITTED;
            case "READ":
                return READ;
            case "DELETE":
                return DELETE;
            case "NEW":
            default:
                return NEW;
        }
    }
}
