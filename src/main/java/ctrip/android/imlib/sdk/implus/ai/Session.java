/*
 * Serializable session record with a string id and channel and three integer fields: getMod, type
 * and status.
 */
package ctrip.android.imlib.sdk.implus.ai;

import java.io.Serializable;

public class Session implements Serializable {
    public String sid;
    public int getMod;
    public int type;
    public int status;
    public String channel;

}
