/*
 * Shows a file message with its name, formatted size, type icon and upload spinner. Each holder
 * registers with the event bus when it is built, and an IMFileUploadEvent toggles the spinner only
 * when its localId matches the bound message. A tap logs a code and posts a
 * ChatFileMessageClickEvent, leaving the actual handling to its subscriber. The content width is
 * fixed to holderWidth, which is computed on the first bind if it is still zero. A long press
 * offers forwarding and deletion.
 */
package ctrip.android.imkit.widget.chat;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import ctrip.android.imkit.R;
import ctrip.android.imkit.manager.ChatMessageManager;
import ctrip.android.imkit.utils.LogUtil;
import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imkit.viewmodel.events.ChatFileMessageClickEvent;
import ctrip.android.imlib.sdk.event.IMFileUploadEvent;
import ctrip.android.imlib.sdk.manager.EventBusManager;
import ctrip.android.imlib.sdk.model.IMFileMessage;
import ctrip.android.imlib.sdk.msg.IMSendMessageManager;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.utils.FileUtil;
import ctrip.android.kit.widget.IMTextView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;

public class ChatUserFileMessageHolder extends BaseChatUserMessageHolder<IMFileMessage> {

    private IMTextView mFileName;
    private IMTextView mFileSize;
    private ImageView mFileTypeImg;
    private ProgressBar mFileUploading;
    private String localId;
    private View content;

    
    @Override
    protected int contentResId() {
        return isSelf ? R.layout.imkit_chat_item_file_right : R.layout.imkit_chat_item_file_left;
    }

    
    public ChatUserFileMessageHolder(Context context, boolean isSelf) {
        super(context, isSelf);
        // Registration happens once per holder, so every holder receives every upload event and
        // filters by localId in onEvent.
        EventBusManager.register(this);

        content = itemView.findViewById(R.id.file_layout);
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Map<String, Object> logMap = new HashMap<>();
                // baseMessage is read at tap time, so it reflects the latest bind. With no message
                // bound, the id is logged as an empty string.
                logMap.put("msgId", baseMessage == null ? "" : baseMessage.getMessageId());
                logMap.put("chatType", isGroupChat ? "groupchat" : "chat");
                IMActionLogUtil.logCode("c_im_message_file", logMap);
                EventBusManager.post(new ChatFileMessageClickEvent(baseMessage, isSelf));
            }
        });
        // This is the same view as content. The long press goes to the shared pop window listener.
        itemView.findViewById(R.id.file_layout).setOnLongClickListener(onPopWindowLongClickListener);
        mFileName = itemView.findViewById(R.id.file_name);
        mFileSize = itemView.findViewById(R.id.file_size);
        mFileTypeImg = itemView.findViewById(R.id.file_type_img);
        mFileUploading = itemView.findViewById(R.id.file_uploading);
        if (holderWidth > 0) {
            ViewGroup.LayoutParams layoutParams = content.getLayoutParams();
            layoutParams.width = holderWidth;
            content.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void setData(ImkitChatMessage msg,IMFileMessage message) {
        super.setData(msg,message);
        // When the width is still 0, it is computed once and stored, so later binds skip this
        // step. After a configuration change, the stored holderWidth is applied again as it is
        // rather than recomputed.
        if(holderWidth == 0){
            holderWidth = generateMaxHolderWidth(baseContext);
            if (holderWidth > 0) {
                ViewGroup.LayoutParams layoutParams = content.getLayoutParams();
                layoutParams.width = holderWidth;
                content.setLayoutParams(layoutParams);
            }
        }
        else if(configurationChanged){
            if (holderWidth > 0) {
                ViewGroup.LayoutParams layoutParams = content.getLayoutParams();
                layoutParams.width = holderWidth;
                content.setLayoutParams(layoutParams);
            }
        }
        // The local id is kept so onEvent can match upload events to this bind.
        localId = msg.getLocalId();
        mFileName.setText(message.getFileName());
        mFileSize.setText(FileUtil.formatFileSize(message.getFileSize()));
        int resId = generateImg(FileUtil.getFileType(message.getFileName()));
        if (resId != -1) {
            mFileTypeImg.setImageResource(resId);
        }
        if (mFileUploading != null) {
            // The first spinner state comes from IMSendMessageManager, because upload events
            // posted before this bind were not seen by this holder.
            mFileUploading.setVisibility(IMSendMessageManager.isUploading(msg.getLocalId()) ? View.VISIBLE : View.GONE);
        }
    }
    @Subscribe
    public void onEvent(IMFileUploadEvent fileUploadEvent) {
        // Only holders for the user's own messages react, and events with an empty localId are
        // dropped before the id comparison.
        if (isSelf && null != fileUploadEvent && !TextUtils.isEmpty(fileUploadEvent.localId)) {
            LogUtil.d("uploadAndSendFileMessage & localId = " + fileUploadEvent.localId + ", uploading = " + fileUploadEvent.isUploading);
            if (TextUtils.equals(localId, fileUploadEvent.localId)) {
                if (mFileUploading != null) {
                    mFileUploading.setVisibility(fileUploadEvent.isUploading ? View.VISIBLE : View.GONE);
                }
            }
        }
    }

    /**
     * Maps a file type to an icon without regard to case. "DOCX" becomes "docx" and gives the Word
     * icon, while "xls"/"xlsx" give Excel and "pdf" gives PDF. A null, empty or any other type
     * gives the default image.
     */
    public static int generateImg(String type) {
        if (TextUtils.isEmpty(type)) {
            return R.drawable.imkit_image_default;
        } else {
            String lowerType = type.toLowerCase();
            if (TextUtils.equals(lowerType, "doc") || TextUtils.equals(lowerType, "docx")) {
                return R.drawable.imkit_file_message_word;
            } else if (TextUtils.equals(lowerType, "xls") || TextUtils.equals(lowerType, "xlsx")) {
                return R.drawable.imkit_file_message_excel;
            } else if (TextUtils.equals(lowerType, "pdf")) {
                return R.drawable.imkit_file_message_pdf;
            } else {
                return R.drawable.imkit_image_default;
            }
        }
    }

    @Override
    protected List<ChatMessageManager.PopActions> getPopActions() {
        // Files also allow forwarding, not only deletion.
        return Arrays.asList(ChatMessageManager.PopActions.FORWARD, ChatMessageManager.PopActions.DELETE);
    }
}
