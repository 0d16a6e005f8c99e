/*
 * Interface that receives the full updated list of conversations whenever they change.
 */
package ctrip.android.imlib.listener;

import ctrip.android.imlib.model.CTConversationInfo;

import java.util.List;

public interface OnConversationChangedListener {

    void onChanged(List<CTConversationInfo> conversationInfoList);
}
