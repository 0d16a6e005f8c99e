/*
 * Carries the conversation info found by a lookup and the fronNet flag set along with it.
 */
package ctrip.android.imkit.viewmodel.events;

import ctrip.android.imlib.sdk.model.IMConversation;

public class GetConversationEvent {
public IMConversation conversationInfo;
public boolean fronNet;//本次查询会话信息是本地还是网络

    public GetConversationEvent(IMConversation conversationInfo,boolean fronNet) {
        this.conversationInfo =conversationInfo;
        this.fronNet=fronNet;
    }
}
