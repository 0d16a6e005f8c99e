/*
 * Serializable holder for one gift entry returned in GetGiftResponse.
 */
package ctrip.android.imlib.sdk.implus.ai;

import java.io.Serializable;

public class GiftInfo implements Serializable {
    public String giftName;
    public int giftScore;
    public long giftId;
    public int receiveCount;
    public String giftUrl;
    public String giftScript;
    public String serviceType;
    public String sharkKey;
}
