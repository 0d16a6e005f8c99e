/*
 * Contract for filling a ChatQaView with rows for a question list.
 */
package ctrip.android.imkit.widget.chat.qa;

import ctrip.android.imlib.sdk.implus.ai.AIQModel;

import java.util.List;

public interface ChatQaStyleBuilder {

    void build(ChatQaView contentView, List<AIQModel> qaList);

}
