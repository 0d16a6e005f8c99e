/*
 * Renders a custom system message as a notice line whose default text is the message title. The
 * JSON in ext can stop binding by visibility rule, hide the line for local-delete actions, or
 * replace the text for the VoIP, NBZ10 and NBZ18 action codes. The line is shown only when both
 * the final plain text and its spannable are non-empty, and it is hidden otherwise.
 */
package ctrip.android.imkit.widget.chat;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;

import ctrip.android.imbridge.model.voip.VoIPResultType;
import ctrip.android.imkit.utils.ChatMessageHandlerUtil;
import ctrip.android.imkit.viewmodel.ChatSysDecorate;
import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imlib.sdk.constant.MessageDirection;
import ctrip.android.imlib.sdk.model.IMCustomSysMessage;

import org.json.JSONObject;

/*
 *  自定义系统消息
 * */
public class ChatCustomSysMessageHolder extends BaseChatNoticeMessageHolder<IMCustomSysMessage> {

    public ChatCustomSysMessageHolder(Context context) {
        super(context);
    }

    @Override
    public void setData(ImkitChatMessage iMMessage, IMCustomSysMessage message) {
        String action = message.getAction();
        String content = message.getTitle();
        // richText is null when the title is empty, so the title alone cannot make the line
        // visible.
        Spannable richText = !TextUtils.isEmpty(content) ? new SpannableString(content) : null;
        try {
            // A null or malformed ext throws, the exception is ignored, and the title is used as
            // the text.
            JSONObject jsonObject = new JSONObject(message.getExt());
            if (jsonObject != null) {
                // visibleRule defaults to 1. When the role check fails, the method returns before
                // touching visibility or text, so the view keeps its previous state.
                int visibleRole = jsonObject.optInt("visibleRule", 1);
                if (!checkVisibleRole(visibleRole))
                    return;

                // Local-delete actions hide the line and stop; every other action makes it visible
                // before its text is chosen.
                if (ChatMessageHandlerUtil.checkDeleteLocal(action)) {//删除IM本地会话
                    setVisibility(false);
                    return;
                } else {
                    setVisibility(true);
                }

                if (TextUtils.equals("NBZ03", action) || TextUtils.equals("NBZ04", action)) { //自定义消息-VOIP
                    // statusCode maps to a VoIP result, and the text depends on whether this side
                    // sent the message. An unknown result or empty text keeps the title.
                    VoIPResultType type = VoIPResultType.getCustomType(jsonObject.optString("statusCode"));
                    if (type != VoIPResultType.UNKNOWN) {
                        String customText = type.getCustomText(iMMessage.getMessageDirection() == MessageDirection.SEND);
                        if (!TextUtils.isEmpty(customText)) {
                            richText = new SpannableString(customText);
                            content = customText;
                        }
                    }
                } else if (TextUtils.equals("NBZ10", action)) {
                    // A non-empty "txt" replaces the title. An empty or missing one keeps it.
                    String txt = jsonObject.optString("txt");
                    if (!TextUtils.isEmpty(txt)) {
                        richText = new SpannableString(txt);
                        content = txt;
                    }
                } else if (TextUtils.equals("NBZ18", action)) {//多装饰
                    // The decorated spans replace the title only when they are non-null. content
                    // is then taken from richText, so the check below passes whenever the spans
                    // have text.
                    Spannable answers = getValue(iMMessage.getBizType(), jsonObject);
                    if (answers != null) {
                        richText = answers;
                    }
                    content = richText != null ? richText.toString() : null;
                }
            }
        } catch (Exception ignored) {
        }
        // For example, an empty title with NBZ10 and txt "x" is shown as "x", while an empty title
        // with any other unhandled action is hidden.
        if (!TextUtils.isEmpty(content) && richText != null) {
            setVisibility(true);
            // The movement method makes link spans in the text respond to taps.
            tvMessage.setMovementMethod(new LinkTextViewMovementMethod());
            tvMessage.setText(richText);
        } else {
            setVisibility(false);
        }
    }

    /**
     * 提取多装饰内容
     */
    private Spannable getValue(String bizType, JSONObject jObj) {
        if (jObj == null)
            return null;
        // When "decorates" is missing, optJSONArray yields null, and that null is passed on to
        // getAnswers.
        return ChatSysDecorate.getAnswers(context, bizType, jObj.optJSONArray("decorates"));
    }
}
