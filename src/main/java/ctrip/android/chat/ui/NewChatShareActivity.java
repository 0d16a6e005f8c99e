/*
 * Lets the user pick a recent conversation as the target for forwarding the message passed in the
 * "share_message" intent extra. Conversations are fetched in pages of 20 through CTChatClientProxy
 * and merged into one sorted list that feeds the adapter. Paging uses the last entry's activity
 * time as the cursor. Tapping a row stores the chosen conversation, then opens a confirm dialog
 * whose OK button rebuilds the message for that target. If the target is the message's own
 * partner, the rebuilt message goes back to the caller as the activity result; otherwise it is
 * sent here and the screen closes at once.
 */
package ctrip.android.chat.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ctrip.im.callback.CTChatResultCallBack;
import com.ctrip.im.callback.CTChatSendMessageCallBack;
import com.ctrip.im.chatenum.ConversationType;
import com.ctrip.im.chatenum.MessageSendStatus;
import com.ctrip.im.message.CTChatMessageBuilder;
import com.ctrip.im.model.CTChatCardMessage;
import com.ctrip.im.model.CTChatImageMessage;
import com.ctrip.im.model.CTChatLocationMessage;
import com.ctrip.im.model.CTChatRemindMessage;
import com.ctrip.im.model.CTChatTextMessage;
import com.ctrip.im.service.CTChatMessage;
import com.ctrip.im.service.CTConversationInfo;

import ctrip.android.activity.CtripBaseActivityV2;
import ctrip.android.activity.manager.CtripDialogManager;
import ctrip.android.activity.model.CtripDialogType;
import ctrip.android.chat.R;
import ctrip.android.chat.adapter.ChatShareAdapter;
import ctrip.android.chat.bus.CTChatClientProxy;
import ctrip.android.chat.ui.recyclerview.ChatRecyclerView;
import ctrip.android.chat.ui.recyclerview.BaseRecyclerAdapter;
import ctrip.android.fragment.dialog.CtripBaseDialogFragmentV2;
import ctrip.android.fragment.dialog.CtripDialogHandleEvent;
import ctrip.base.core.util.CheckDoubleClick;
import ctrip.base.logical.model.exchangeModel.CtripDialogExchangeModel;
import ctrip.business.util.DeviceInfoUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jivesoftware.smack.util.LogUtils;

/**
 * Acts as its own listener for the back arrow, pull-to-refresh, load-more and row taps of the
 * list.
 */
public class NewChatShareActivity extends CtripBaseActivityV2 implements View.OnClickListener, ChatRecyclerView.OnRefreshListener,
        ChatRecyclerView.OnLoadMoreListener, BaseRecyclerAdapter.OnItemClickListener{
    private ChatRecyclerView recyclerView;
    /**
     * Backing list for the adapter, created once and kept across resumes; each merge replaces
     * entries that are equal by equals and then re-sorts the list by its natural order.
     */
    private List<CTConversationInfo> conversations;
    private ChatShareAdapter adapter;
    /**
     * Message to forward, re-read from the launching intent in initData; when null, any row tap
     * shows an error toast and closes the screen.
     */
    private CTChatMessage shareMessage;
    /**
     * Set on row tap before the dialog is built, since the dialog title and the OK button both
     * read it.
     */
    private CTConversationInfo selectedConversation;
    private View dialogView;
    /**
     * Kept so the dialog's Cancel and OK buttons can dismiss the fragment that hosts their view.
     */
    private CtripBaseDialogFragmentV2 dialogFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_chat_share_list);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the list is reloaded and "share_message" is re-read each time
        // the screen returns to the foreground.
        initData();
    }

    private void initViews(){
        findViewById(R.id.title_right_button).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.tv_chat_share_title)).setText(R.string.chat_latest);
        findViewById(R.id.title_back_iv).setOnClickListener(this);

        // Starts empty; rows appear only after the first loadConversations3 result is handed to
        // updateData.
        adapter = new ChatShareAdapter(new ArrayList<CTConversationInfo>(),R.layout.new_chat_share_item,true,getApplicationContext());
        adapter.setOnItemClickListener(this);

        recyclerView = (ChatRecyclerView) findViewById(R.id.crv_chat_share_list);
        recyclerView.setAdapter(adapter);
        recyclerView.setLoadingMoreEnabled(true);
        recyclerView.setOnRefreshListener(this);
        recyclerView.setLoadMoreListener(this);
        // Row dividers use spacing 2 and colour 0xffdddddd with full alpha.
        SpaceItemDecoration decoration = new SpaceItemDecoration();
        decoration.setSpacing(2);
        decoration.setColor(0xffdddddd);
        recyclerView.addItemDecoration(decoration);
    }

    private void initData(){
        shareMessage = getIntent().getParcelableExtra("share_message");
        // Created only once, so later resumes keep merging into and locking on the same list
        // object.
        if(conversations == null){
            conversations = new ArrayList<>();
        }
        // First page: no cursor, 20 items, replacing whatever was loaded before.
        loadConversations3(null,20,true);
    }

    @Override
    public void onClick(View v) {
        // Only the back arrow is registered with this listener.
        switch(v.getId()){
            case R.id.title_back_iv:
                onBackPressed();
                break;
        }
    }

    /**
     * Fetches up to limit normal conversations starting from the lastActivityTime cursor (null for
     * the first page) and applies them on the UI thread. The error code is not inspected; a null
     * or empty result leaves the current list untouched.
     */
    private void loadConversations3(String lastActivityTime, final int limit, final boolean clearExisting){
        CTChatClientProxy.getInstance("ct_chat").loadConversations(ConversationType.normal, false, limit, lastActivityTime, new CTChatResultCallBack() {
            @Override
            public void onResult(final ErrorCode errorCode, final Object data, Exception e) {
                LogUtils.d("will onResult data");
                final List<CTConversationInfo> list = (List<CTConversationInfo>)data;
                runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                // A full page leaves load-more on: with limit 20, a reply of 20
                                // keeps it enabled while a reply of 12 disables it. A null reply
                                // also leaves it enabled.
                                if(list == null || list.size() >= limit){
                                    recyclerView.setLoadingMoreEnabled(true);
                                }else{
                                    recyclerView.setLoadingMoreEnabled(false);
                                }

                                if(list != null && list.size() > 0){
                                    // Refresh passes true so old entries are dropped before the
                                    // new page is merged; load-more passes false so the page is
                                    // added to what is already there.
                                    if(clearExisting){
                                        conversations.clear();
                                    }
                                    mergeConversations(list);
                                    adapter.updateData(conversations);
                                }
                            }
                        }
                );
            }
        });
    }

    /**
     * Upserts each incoming conversation: one that equals an existing entry replaces it at the
     * same index, any other is appended, and the whole list is then re-sorted by
     * CTConversationInfo's natural ordering. For example, existing [A,B] plus incoming [B',C]
     * gives [A,B',C] before sorting.
     */
    private void mergeConversations(List<CTConversationInfo> convers){
        if(convers != null && convers.size() > 0){
            synchronized (conversations){
                for(CTConversationInfo convers2 : convers){
                    if(conversations.contains(convers2)){
                        int index = conversations.indexOf(convers2);
                        conversations.set(index,convers2);
                    }else{
                        conversations.add(convers2);
                    }
                }
                Collections.sort(conversations);
            }
        }
    }

    @Override
    public void onRefresh() {
        // Loads the first page immediately and again after one second, and stops the refresh
        // indicator once the second request is issued, not when its result arrives.
        loadConversations3(null,20,true);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadConversations3(null,20,true);
                recyclerView.stopRefresh();
            }
        },1000);
    }

    @Override
    public void onLoadMore() {
        // After a one-second delay, requests the next page using the activity time of the last
        // sorted entry, adding to the list rather than clearing it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The cursor is the last element after sorting. An empty list has none, so
                // nothing more is loaded.
                if(!conversations.isEmpty()){
                    loadConversations3(conversations.get(conversations.size()-1).getLastActivityTime(),20,false);
                }
                // Ends the load-more state as soon as the request is issued; the rows arrive later
                // through the callback.
                recyclerView.loadMoreComplete();
            }
        },1000);
    }

    @Override
    public void onItemClick(View v, int position) {
        // With no message to forward, any tap shows a failure toast and closes the screen.
        if(shareMessage == null){
            Toast.makeText(NewChatShareActivity.this, "消息转发失败", Toast.LENGTH_LONG).show();
            finish();
        }else{
            // Only a tap that CheckDoubleClick does not flag selects a row and opens the dialog.
            if (!CheckDoubleClick.isFastDoubleClick()) {
                // The click position is one past the list index, so position 1 selects
                // conversations.get(0).
                selectedConversation = conversations.get(position-1);
                showMessageDialog();
            }
        }
    }

    public void showMessageDialog() {
        CtripDialogExchangeModel.CtripDialogExchangeModelBuilder builder = new CtripDialogExchangeModel.CtripDialogExchangeModelBuilder(CtripDialogType.CUSTOMER, "chat_message_operation_dialog");
        // Configures the dialog model with no title and with the backable and spaceable flags set.
        builder.setHasTitle(false).setBackable(true).setSpaceable(true);

        ImagePreviewDialog dialog = new ImagePreviewDialog();
        // createDialogView reads selectedConversation, so this must run after the row tap that set
        // it.
        dialog.setCustomView(createDialogView(this));

        // The fragment is added under the tag "work" with state loss allowed, then passed to the
        // dialog manager, and the returned fragment is kept for dismissal.
        getSupportFragmentManager().beginTransaction().add(dialog, "work").commitAllowingStateLoss();
        dialogFragment = CtripDialogManager.showDialogFragment(getSupportFragmentManager(),builder.creat(), dialog, this);
        // Dismissal only logs; no state is reset, so selectedConversation keeps the last choice.
        dialogFragment.dismissCallBack = new CtripDialogHandleEvent() {
            @Override
            public void callBack() {
                LogUtils.d("dialog is dismiss");
            }
        };
    }

    /**
     * Inflates the confirm view at 270 by 180 dp converted to pixels, centred, and wires its
     * buttons; each call replaces the dialogView field.
     */
    private View createDialogView(final CtripBaseActivityV2 activity) {
        dialogView = LayoutInflater.from(activity.getApplicationContext())
                .inflate(R.layout.chat_share_message_dialog, null);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                DeviceInfoUtil.getPixelFromDip(getResources().getDisplayMetrics(),270f),
                DeviceInfoUtil.getPixelFromDip(getResources().getDisplayMetrics(),180f));
        params.gravity = Gravity.CENTER;
        dialogView.setLayoutParams(params);

        dialogView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (dialogFragment != null) {
                    dialogFragment.dismiss();
                }
            }
        });
        dialogView.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rebuilt for the selected conversation's type and partner id; shareMessage is
                // non-null here because onItemClick closes the screen otherwise.
                final CTChatMessage forwardMessage = buildForwardMessage(shareMessage,selectedConversation);
                // When the target's partner id matches the message's partner JID, ignoring case,
                // the target is the message's own partner. The rebuilt message is then returned to
                // the caller with result code 1001 under "send_message" instead of being sent
                // here.
                if(selectedConversation.getPartnerId().equalsIgnoreCase(shareMessage.getPartnerJId())){
                    setResult(1001,new Intent().putExtra("send_message",forwardMessage));
                    if (dialogFragment != null) {
                        dialogFragment.dismiss();
                    }
                    finish();
                }else {
                    // Marked SENDING before it is handed to the proxy; the callback shows a toast
                    // only for SENT and ERROR, and other statuses show nothing.
                    forwardMessage.setSendStatus(MessageSendStatus.SENDING);
                    CTChatClientProxy.getInstance("ct_chat").sendMessage(forwardMessage, new CTChatSendMessageCallBack() {
                        @Override
                        public void onSent(CTChatMessage ctChatMessage, MessageSendStatus messageSendStatus, String s) {
                            if (messageSendStatus == MessageSendStatus.SENT) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Uses the application context because the activity may
                                        // already have finished when this callback runs.
                                        Toast.makeText(getApplicationContext(), "转发成功", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } else if (messageSendStatus == MessageSendStatus.ERROR) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getApplicationContext(), "转发失败", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    });
                    // Dismisses and finishes without waiting for the send result.
                    if (dialogFragment != null) {
                        dialogFragment.dismiss();
                    }
                    finish();
                }
            }
        });
        TextView targetTV = (TextView) dialogView.findViewById(R.id.tv_share_dialog_title);
        // The title stays as inflated when no conversation has been selected.
        if(selectedConversation != null){
            targetTV.setText(selectedConversation.getTitle());
        }
        return dialogView;
    }

    /**
     * Recreates shareMessage's content for targetConversation: a type of "chat" maps to
     * ConversationType.chat, any other type to group_chat, and the partner id becomes the
     * recipient. Returns null only when shareMessage is null; content of any other type yields the
     * empty CTChatMessage created first.
     */
    private CTChatMessage buildForwardMessage(CTChatMessage shareMessage,CTConversationInfo targetConversation){
        CTChatMessage forwardMessage = null;
        if(shareMessage != null){
            forwardMessage = new CTChatMessage();
            try{
                // Text and remind content are both forwarded as plain text messages.
                if(shareMessage.getContent() instanceof CTChatTextMessage){
                    forwardMessage = CTChatMessageBuilder.createTextMessage("chat".equals(targetConversation.getType()) ? ConversationType.chat : ConversationType.group_chat,targetConversation.getPartnerId(),((CTChatTextMessage)shareMessage.getContent()).getContent());
                }else if(shareMessage.getContent() instanceof CTChatRemindMessage){
                    forwardMessage = CTChatMessageBuilder.createTextMessage("chat".equals(targetConversation.getType()) ? ConversationType.chat : ConversationType.group_chat,targetConversation.getPartnerId(),((CTChatRemindMessage)shareMessage.getContent()).getContent());
                }else if(shareMessage.getContent() instanceof CTChatImageMessage){
                    // A remote image URL is preferred over a local path when building the image
                    // message.
                    if(!TextUtils.isEmpty(((CTChatImageMessage)shareMessage.getContent()).getImageUrl())){
                        forwardMessage = CTChatMessageBuilder.creatImageMessage("chat".equals(targetConversation.getType()) ? ConversationType.chat : ConversationType.group_chat,targetConversation.getPartnerId(),((CTChatImageMessage)shareMessage.getContent()).getImageUrl());
                    }else if(!TextUtils.isEmpty(((CTChatImageMessage)shareMessage.getContent()).getImagePath())){
                        forwardMessage = CTChatMessageBuilder.creatImageMessage("chat".equals(targetConversation.getType()) ? ConversationType.chat : ConversationType.group_chat,targetConversation.getPartnerId(),((CTChatImageMessage)shareMessage.getContent()).getImagePath());
                    }
                    // The built content is then replaced by a copy carrying the original's path,
                    // URL and thumbnail fields. If both URL and path are empty, this content is
                    // set on the empty message created above.
                    CTChatImageMessage forwardImageMsg = new CTChatImageMessage();
                    ((CTChatImageMessage)forwardImageMsg).setImagePath(((CTChatImageMessage)shareMessage.getContent()).getImagePath());
                    ((CTChatImageMessage)forwardImageMsg).setImageUrl(((CTChatImageMessage)shareMessage.getContent()).getImageUrl());
                    ((CTChatImageMessage)forwardImageMsg).setThumbHeight(((CTChatImageMessage)shareMessage.getContent()).getThumbHeight());
                    ((CTChatImageMessage)forwardImageMsg).setThumbWidth(((CTChatImageMessage)shareMessage.getContent()).getThumbWidth());
                    ((CTChatImageMessage)forwardImageMsg).setThumbPath(((CTChatImageMessage)shareMessage.getContent()).getThumbPath());
                    ((CTChatImageMessage)forwardImageMsg).setThumbUrl(((CTChatImageMessage)shareMessage.getContent()).getThumbUrl());
                    forwardMessage.setContent(forwardImageMsg);
                }else if(shareMessage.getContent() instanceof CTChatCardMessage){
                    // Cards with an image URL use the URL builder, whose arguments run title,
                    // content, image URL, click URL. Otherwise the local-image builder takes the
                    // click URL before the Base64 image, whether or not that image is empty.
                    if(!TextUtils.isEmpty(((CTChatCardMessage)shareMessage.getContent()).getImageUrl())){
                        forwardMessage = CTChatMessageBuilder.creatCardMessageWithImageUrl("chat".equals(targetConversation.getType()) ? ConversationType.chat : ConversationType.group_chat,targetConversation.getPartnerId(),((CTChatCardMessage)shareMessage.getContent()).getTitle(),
                                ((CTChatCardMessage)shareMessage.getContent()).getContent(),((CTChatCardMessage)shareMessage.getContent()).getImageUrl(),
                                ((CTChatCardMessage)shareMessage.getContent()).getClickUrl());
                    }else{
                        if(!TextUtils.isEmpty(((CTChatCardMessage)shareMessage.getContent()).getImageBase64())){
                            forwardMessage = CTChatMessageBuilder.creatCardMessageWithLocalImage("chat".equals(targetConversation.getType()) ? ConversationType.chat : ConversationType.group_chat,targetConversation.getPartnerId(),((CTChatCardMessage)shareMessage.getContent()).getTitle(),
                                    ((CTChatCardMessage)shareMessage.getContent()).getContent(),((CTChatCardMessage)shareMessage.getContent()).getClickUrl(),
                                    ((CTChatCardMessage)shareMessage.getContent()).getImageBase64());
                        }else{
                            forwardMessage = CTChatMessageBuilder.creatCardMessageWithLocalImage("chat".equals(targetConversation.getType()) ? ConversationType.chat : ConversationType.group_chat,targetConversation.getPartnerId(),((CTChatCardMessage)shareMessage.getContent()).getTitle(),
                                    ((CTChatCardMessage)shareMessage.getContent()).getContent(),((CTChatCardMessage)shareMessage.getContent()).getClickUrl(),
                                    ((CTChatCardMessage)shareMessage.getContent()).getImageBase64());
                        }
                    }
                }else if(shareMessage.getContent() instanceof CTChatLocationMessage){
                    forwardMessage = CTChatMessageBuilder.creatLocationMessage("chat".equals(targetConversation.getType()) ? ConversationType.chat : ConversationType.group_chat,targetConversation.getPartnerId(),
                            ((CTChatLocationMessage)shareMessage.getContent()).getLng(),
                            ((CTChatLocationMessage)shareMessage.getContent()).getLat(),
                            ((CTChatLocationMessage)shareMessage.getContent()).getAddress(),
                            ((CTChatLocationMessage)shareMessage.getContent()).getCountry());
                    // City, POI name and thumbnail URL are not builder arguments, so they are
                    // copied onto the built content afterwards.
                    CTChatLocationMessage forwardCTChatLocationMessage = (CTChatLocationMessage)forwardMessage.getContent();
                    forwardCTChatLocationMessage.setCity(((CTChatLocationMessage)shareMessage.getContent()).getCity());
                    forwardCTChatLocationMessage.setPoiname(((CTChatLocationMessage)shareMessage.getContent()).getPoiname());
                    forwardCTChatLocationMessage.setThumburl(((CTChatLocationMessage)shareMessage.getContent()).getThumburl());
                }
            }catch (Exception e){
                // An exception while building is only logged, and whatever message was assigned up
                // to that point is returned.
                e.printStackTrace();
            }
        }
        return forwardMessage;
    }
}
