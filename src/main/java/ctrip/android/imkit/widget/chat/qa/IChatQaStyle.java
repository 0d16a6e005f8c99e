/*
 * Lets callers swap the layout builder and supply the question list to show.
 */
package ctrip.android.imkit.widget.chat.qa;

import ctrip.android.imlib.sdk.implus.ai.AIQModel;

import java.util.List;

public interface IChatQaStyle {

    void setStyleBuilder(ChatAbstractQaStyleBuilder builder);

    void setQaData(List<AIQModel> data);
}
