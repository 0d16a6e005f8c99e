/*
 * Carries an AI order choice for a chat, along with its index.
 */
package ctrip.android.imkit.viewmodel.events;

import ctrip.android.imlib.sdk.implus.ai.AIOrderInfo;

import org.json.JSONObject;

public class ActionOrderChangeEvent {
    public int index;
    public AIOrderInfo orderInfo;
    public String chatId;
    public String newOrderMsgTitle;
    public String newOrderMsgAction;
    public JSONObject newOrderMsgExt;



    /**
     * The three newOrderMsg fields are not set here and stay null until a caller fills them.
     */
    public ActionOrderChangeEvent(AIOrderInfo orderInfo, String chatId, int index) {
        this.orderInfo = orderInfo;
        this.chatId = chatId;
        this.index = index;
    }

}
