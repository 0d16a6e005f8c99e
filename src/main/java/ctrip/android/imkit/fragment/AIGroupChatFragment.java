/*
 * Extends the group chat screen with a robot mode in which typed text goes to an AI question
 * service instead of the normal send path. isRobotMode, hasAgent and supportRobot hold the mode,
 * and setChatRobotMode combines them and toggles the input bar and the close-service button.
 * Member sync on create, AI answers and bus events each switch the mode, and a TransferCustomEvent
 * can reopen the chat under another group id. Sends and text resends both go through
 * realSendAIText, which picks the AI path or the inherited path by the current mode.
 */
package ctrip.android.imkit.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import ctrip.android.imkit.ChatActivity;
import ctrip.android.imkit.R;
import ctrip.android.imkit.contract.ChatDetailContact;
import ctrip.android.imkit.implus.AIChatAPI;
import ctrip.android.imkit.implus.CloseWorkingSheetAPI;
import ctrip.android.imkit.implus.IMPlusManager;
import ctrip.android.imkit.utils.LogUtil;
import ctrip.android.imkit.utils.ThreadUtils;
import ctrip.android.imkit.viewmodel.events.AIChatQuestionEvent;
import ctrip.android.imkit.viewmodel.events.ForwardCustomEvent;
import ctrip.android.imkit.viewmodel.events.TransferCustomEvent;
import ctrip.android.imkit.widget.chat.ChatScoreMessageHolder;
import ctrip.android.imlib.CTChatClient;
import ctrip.android.imlib.CTChatMessageBuilder;
import ctrip.android.imlib.callback.CTChatResultCallBack;
import ctrip.android.imlib.callback.CTChatSendMessageCallBack;
import ctrip.android.imlib.chatenum.ConversationType;
import ctrip.android.imlib.chatenum.MessageSendStatus;
import ctrip.android.imlib.framework.chatdb.store.CTChatGroupMemberDbStore;
import ctrip.android.imlib.model.CTChatCustomSysMessage;
import com.ctrip.im.model.CTChatGroupMember;
import ctrip.android.imlib.model.CTChatMessageContent;
import ctrip.android.imlib.model.CTChatTextMessage;
import ctrip.android.imlib.service.CTChatMessage;
import ctrip.android.imlib.service.ConnectManager;
import ctrip.android.imlib.utils.CommonUtil;
import ctrip.android.imlib.utils.CtripActionLogUtil;
import ctrip.android.imlib.utils.LogUtils;
import ctrip.android.imlib.utils.StringUtils;
import ctrip.foundation.util.StringUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 如果对话是AI对话，走AIChatAPI拿结果；如果对话是运营+AI对话，也做相应处理
 */

public class AIGroupChatFragment extends GroupChatFragment {
  /**
   * Starts true, so text goes to the AI path until a member sync, a server answer or an event
   * changes it; setChatRobotMode ANDs it with supportRobot.
   */
  protected boolean isRobotMode = true;
  /**
   * Replaced in onActivityCreated by what IMPlusManager reports for bizType.
   */
  protected boolean supportRobot = true;
  /**
   * Written only as a side effect of getAgent in this class.
   */
  protected boolean hasAgent = false;
  /**
   * Passed to the AI and session calls; it stays empty unless a subclass fills it, as
   * CSGroupChatFragment does from the group's extend JSON.
   */
  protected String buType = "";
  protected View closeCustomer;

  protected String inputTitle;

  /**
   * switchAgent and entranceAIMode are only read by the im_aichat log in onDestroyView.
   */
  protected boolean switchAgent = false;
  protected boolean entranceAIMode = false;  // 是否从ai机器人进入

  public static AIGroupChatFragment newInstance(Bundle args) {
    AIGroupChatFragment fragment = new AIGroupChatFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // After the group members sync, the member list is read and the mode is set on the UI thread,
    // because the callback may run elsewhere.
    CTChatClient.getInstance("im").sycnGroupMembers(chatId, new CTChatResultCallBack() {
      @Override
      public void onResult(CTChatResultCallBack.ErrorCode code, Object response, Exception exception) {
        // Members are read from the local store whatever the sync result code, so a failed sync
        // still uses the members already stored.
        List<CTChatGroupMember> groupMembers = CTChatGroupMemberDbStore.instance().activityMembersForGroupId(chatId,-1);
        // The returned member is ignored; the call is made for its update of hasAgent.
        getAgent(groupMembers);
        ThreadUtils.runOnUiThread(new Runnable() {
          @Override public void run() {
            setChatRobotMode(isRobotMode, hasAgent);
          }
        });
      }
    });
    supportRobot = IMPlusManager.instance().supportAIChat(bizType);
    Bundle arguments = getArguments();
    if (arguments != null) {
      inputTitle = arguments.getString("chatTitle", "");
      if (!TextUtils.isEmpty(inputTitle)) {
        tvTitle.setText(inputTitle);
      }

    }
    settingView.setVisibility(View.GONE);
    closeCustomer = getView().findViewById(R.id.close_customer);
    // With the default isRobotMode of true this starts out GONE; it is shown only outside robot
    // mode with another member present.
    closeCustomer.setVisibility((!isRobotMode && hasAgent) ? View.VISIBLE : View.GONE);
    closeCustomer.setOnClickListener(new View.OnClickListener() {
      // Members are re-read at click time so the current user id from getAgent is used; with no
      // such member the click does nothing.
      @Override public void onClick(View v) {
        List<CTChatGroupMember> groupMembers =
            CTChatGroupMemberDbStore.instance().activityMembersForGroupId(chatId, -1);
        CTChatGroupMember agent = getAgent(groupMembers);
        if (agent != null) {
          Map<String, Object> tags = new HashMap<>();
          tags.put("gtype", bizType);
          CtripActionLogUtil.logCode("im_implus_endservice", tags);
          IMPlusManager.instance().closeWorkingSheet(agent.getUserId(), CommonUtil.getUserId(), chatId,
              new CTChatResultCallBack<CloseWorkingSheetAPI.CloseWorkSheetByCustomerResponseType>() {
                @Override
                public void onResult(CTChatResultCallBack.ErrorCode code,
                    CloseWorkingSheetAPI.CloseWorkSheetByCustomerResponseType response, Exception exception) {
                  onCloseWorkSheetResult(code, response, exception);
                }

                public void onCloseWorkSheetResult(CTChatResultCallBack.ErrorCode code,
                    CloseWorkingSheetAPI.CloseWorkSheetByCustomerResponseType response, Exception exception) {
                  // Only SUCCESS returns the screen to robot mode without a close button, posted
                  // through chatHandler; any other code, or a null chatHandler, leaves the mode as
                  // it is.
                  if (code == CTChatResultCallBack.ErrorCode.SUCCESS) {
                    if(chatHandler != null) {
                      chatHandler.post(new Runnable() {
                        @Override public void run() {
                          setChatRobotMode(true, false);
                        }
                      });
                    }
                  }
                }
              });
          LogUtil.d("closeWorkingSheet", agent.getUserId() + "/" + chatId);
        }
      }
    });
    // When the IM service is not connected, a connection is started and messages are pulled once
    // its callback fires, whatever the result code.
    if (!ConnectManager.getInstance().isServiceConnected()) {
      CTChatClient.mayBeInitConnnect(new CTChatResultCallBack() {
        @Override
        public void onResult(CTChatResultCallBack.ErrorCode code, Object response, Exception exception) {
          mPresenter.pullMessages();
        }
      });
    }
  }

  /**
   * Hides the ring icon instead of applying the inherited block state.
   */
  @Override protected void updateBlock() {
    if (ivRing != null) {
      ivRing.setVisibility(View.GONE);
    }
  }

  /**
   * Returns the first non-null member with role 3 or 5 whose user id differs, ignoring case, from
   * the current user. For example, for [current user with role 3, other user with role 5] it
   * returns the other user. hasAgent is set to match, so a null or empty list gives false.
   */
  protected CTChatGroupMember getAgent(List<CTChatGroupMember> groupMembers) {
    if (groupMembers != null && groupMembers.size() > 0) {
      for (CTChatGroupMember member : groupMembers) {
        if (member != null && (member.getUserRole() == 3 || member.getUserRole() == 5) && !StringUtils
            .equalsIgnoreCase(member.getUserId(), CommonUtil.getUserId())) {
          hasAgent = true;
          return member;
        }
      }
    }
    hasAgent = false;
    return null;
  }

  /**
   * New messages pass no former message and ask for a scroll to the bottom.
   */
  @Override protected void sendTextMessage(String txt) {
    CTChatMessage message = null;
    realSendAIText(txt, message, true);
  }

  /**
   * The im_aichat log is written only when robot mode is supported. It records entrance "ai" or
   * "operator" and result "Y" or "N" from the two flags.
   */
  @Override public void onDestroyView() {
    super.onDestroyView();
    if (supportRobot) {
      Map<String, Object> tags = new HashMap<>();
      tags.put("gtype", "" + bizType);
      tags.put("entrance", entranceAIMode ? "ai" : "operator");
      tags.put("result", switchAgent ? "Y" : "N");
      CtripActionLogUtil.logCode("im_aichat", tags);
    }
    ChatScoreMessageHolder.clearClickedMessage();
  }

  @Override protected boolean needChooseAction() {
    return false;
  }

  /**
   * Only text content is resent through the mode-aware path, without scrolling; other content uses
   * the inherited resend.
   */
  @Override public void reSendChatMessage(CTChatMessage message) {
    CTChatMessageContent content = message.getContent();
    if (content != null && content instanceof CTChatTextMessage) {
      realSendAIText(((CTChatTextMessage) content).getContent(), message, false);
    } else {
      super.reSendChatMessage(message);
    }
  }

  /**
   * preSendMessage runs before isRobotMode is read, because an override such as
   * CSGroupChatFragment's can switch the mode there. Outside robot mode, a non-null formerMessage
   * selects a resend and null selects a new send.
   */
  private void realSendAIText(String text, CTChatMessage formerMessage, boolean scroll) {
    preSendMessage();
    if (isRobotMode) {
      if (!ConnectManager.getInstance().isServiceConnected()) {
        // The connection is only started here; the AI question is sent without waiting for it.
        CTChatClient.mayBeInitConnnect(null);
      }
      sendAITextMessage(text, formerMessage);
      if (scroll) {
        scrollToBottom();
      }
    } else {
      if (formerMessage != null) {
        super.reSendChatMessage(formerMessage);
      } else {
        super.sendTextMessage(text);
      }
    }
  }

  /**
   * chatId must parse as a long, otherwise the NumberFormatException is caught and logged and
   * nothing is sent. A new message is first shown through sendMessageOnUI and stored with
   * insertAITextMessage; a storage failure marks it ERROR. A resend reuses the message already
   * shown.
   */
  private void sendAITextMessage(String text, CTChatMessage formerMessage) {
    try {
      CTChatMessage message =
          CTChatMessageBuilder.createTextMessage(generateConversationType(), chatId, text);
      long customerId = Long.parseLong(chatId);
      if (formerMessage == null) {
        formerMessage = this.mPresenter.sendMessageOnUI(message, true, false);
        CTChatClient.getInstance("im").insertAITextMessage(formerMessage,
            new CTChatSendMessageCallBack() {
              @Override public void onSent(CTChatMessage chatMessage, MessageSendStatus messageSendStatus,
                  String error) {
                if (messageSendStatus == MessageSendStatus.ERROR) {
                  refreshAIMessage(chatMessage, messageSendStatus);
                }
              }

            });
      }
      setMessageParams(formerMessage);
      // An effectively final copy, so the callback can use the message chosen above.
      CTChatMessage finalFormerMessage = formerMessage;
      IMPlusManager.instance().sendAIQuestion(formerMessage.getLocalId(), customerId, bizType, buType, text, "",
          new CTChatResultCallBack<AIChatAPI.SendAIChatMessageResponseType>() {
            @Override
            public void onResult(CTChatResultCallBack.ErrorCode code,
                AIChatAPI.SendAIChatMessageResponseType response, Exception exception) {
              onSendAIChatResult(code, response, exception);
            }

            public void onSendAIChatResult(CTChatResultCallBack.ErrorCode code,
                AIChatAPI.SendAIChatMessageResponseType response, Exception exception) {
              // A send counts as SENT only with SUCCESS, status code 0 or 3, and a non-empty
              // msgId. In that case the server id and time are copied into the message, the UI is
              // refreshed and the stored record is updated. Every other outcome marks it ERROR.
              // With status 0 or 3 the mode follows response.hasAgent even when msgId is empty.
              if (code == CTChatResultCallBack.ErrorCode.SUCCESS) {
                if (response != null && response.status != null && (response.status.code == 0
                    || response.status.code == 3)) {
                  if (!TextUtils.isEmpty(response.msgId)) {
                    finalFormerMessage.setMessageId(response.msgId);
                    finalFormerMessage.setReceivedTime(response.msgCreateTime);
                    refreshAIMessage(finalFormerMessage, MessageSendStatus.SENT);
                    CTChatClient.getInstance("im")
                        .updateATTextMessage(finalFormerMessage, response.msgId, response.msgCreateTime + "",
                            MessageSendStatus.SENT);
                  } else {
                    refreshAIMessage(finalFormerMessage, MessageSendStatus.ERROR);
                  }
                  setChatRobotMode(!response.hasAgent, true);
                } else {
                  refreshAIMessage(finalFormerMessage, MessageSendStatus.ERROR);
                }
              } else {
                refreshAIMessage(finalFormerMessage, MessageSendStatus.ERROR);
              }
            }
          });
    } catch (Exception e) {
      LogUtils.e("sendTextMessage failed:", e.getMessage());
    }
  }

  /**
   * Sets the status, then asks the presenter to redraw just this message.
   */
  private void refreshAIMessage(CTChatMessage chatMessage, MessageSendStatus status) {
    chatMessage.setSendStatus(status);
    ((ChatDetailContact.IPresenter) this.mPresenter).onRefreshAIQuestion(
        Arrays.asList(chatMessage));
  }

  /**
   * Asks the server whether this conversation needs AI. On status 0 with group info, needAIChat
   * false leaves robot mode and calls the startCommonChat hook. Otherwise any member that is not a
   * bot leaves robot mode, without the hook. A failure, or only bot members, keeps the current
   * mode.
   */
  protected void startAIChat() {
    IMPlusManager.instance()
        .startAIChatForCov(bizType, buType, chatId, new CTChatResultCallBack<AIChatAPI.StartAIChatResponseType>() {
          @Override public void onResult(CTChatResultCallBack.ErrorCode code,
              AIChatAPI.StartAIChatResponseType response, Exception exception) {
            onStartAIChatResult(code, response, exception);
          }

          public void onStartAIChatResult(CTChatResultCallBack.ErrorCode code,
              AIChatAPI.StartAIChatResponseType response, Exception exception) {
            if (response != null && response.status != null && response.groupInfo != null
                && response.status.code == 0) {
              if (!response.needAIChat) {     //如果不需要启动AI连接，直接转到人工服务
                entranceAIMode = false;
                setChatRobotMode(false, true);
                startCommonChat();
              } else if (response.members != null && response.members.size() != 0) {
                for (int i = 0; i < response.members.size(); i++) {
                  if (response.members.get(i) != null && !response.members.get(i).isBot) {
                    entranceAIMode = false;
                    setChatRobotMode(false, true);
                    return;
                  }
                }
              }
            }
          }
        });
  }

  /**
   * Empty hook here; CSGroupChatFragment overrides it to start a counsel session.
   */
  protected void startCommonChat() {
  }

  /**
   * For example, isRobot true with supportRobot false gives isRobotMode false. The close button
   * shows only outside robot mode when needCloseButton is true. The method relies on
   * closeCustomer, which onActivityCreated assigns.
   */
  protected void setChatRobotMode(boolean isRobot, boolean needCloseButton) {
    isRobotMode = isRobot && supportRobot;
    chatMessageInputBar.setRobotMode(isRobotMode);
    closeCustomer.setVisibility((isRobotMode || !needCloseButton) ? View.GONE : View.VISIBLE);
  }

  /**
   * Sends the question straight to the AI path whatever isRobotMode is, skipping preSendMessage
   * and the scroll.
   */
  @Subscribe public void onEvent(AIChatQuestionEvent aiChatQuestionEvent) {
    if (aiChatQuestionEvent != null && !TextUtils.isEmpty(aiChatQuestionEvent.question)) {
      sendAITextMessage(aiChatQuestionEvent.question, null);
    }
  }

  /**
   * Handles only events whose partner JId matches this chat, ignoring case. NBZ12 returns to robot
   * mode without a close button. NBZ11 or CBZ19 sets switchAgent, leaves robot mode with a close
   * button and resyncs members. Any other action reads the content's ext JSON: code "200" leaves
   * robot mode with a close button, "201" without one, and other codes are ignored.
   */
  @Subscribe public void onEvent(ForwardCustomEvent forwardCustomEvent) {
    if (forwardCustomEvent == null || forwardCustomEvent.mMessage == null) {
      return;
    }
    if (StringUtil.equalsIgnoreCase(forwardCustomEvent.mMessage.getPartnerJId(), generateChatId())) {
      LogUtil.d("ForwardCustomEvent", "action = " + forwardCustomEvent.action);
      if (TextUtils.equals("NBZ12", forwardCustomEvent.action)) {
        setChatRobotMode(true, false);
      } else if (TextUtils.equals("NBZ11", forwardCustomEvent.action) || TextUtils.equals("CBZ19",
          forwardCustomEvent.action)) {
        switchAgent = true;
        setChatRobotMode(false, true);
        CTChatClient.getInstance("im").sycnGroupMembers(chatId, null);
      } else {
        if (forwardCustomEvent.mMessage != null && !TextUtils.isEmpty(chatId) && chatId.equalsIgnoreCase(
            forwardCustomEvent.mMessage.getPartnerJId()) && forwardCustomEvent.mMessage.getContent()
            != null) {
          try {
            JSONObject response =
                new JSONObject(((CTChatCustomSysMessage) forwardCustomEvent.mMessage.getContent()).getExt());
            String code = response.optString("code");
            if (TextUtils.equals(code, "200") || TextUtils.equals(code, "201")) {
              switchAgent = true;
              setChatRobotMode(false, "200".equals(code));
            }
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
      }
    }
  }

  /**
   * Handles only custom system messages for this chat with a non-empty event action, and
   * dispatches on the content's own action. NBZ25, NBZ26 and NBZ27 refresh the title with 5, 6 and
   * 7. For NBZ27 the ext must have issuccess true and a non-empty gid. The same gid only resyncs
   * members; a different gid opens that group's chat with gtype (default 1110) and finishes this
   * activity.
   */
  @Subscribe public void onEvent(TransferCustomEvent transferCustomEvent) {
    if (transferCustomEvent == null || transferCustomEvent.mMessage == null) {
      return;
    }

    if (StringUtil.equalsIgnoreCase(transferCustomEvent.mMessage.getPartnerJId(), generateChatId())) {
      try {
        if (TextUtils.isEmpty(transferCustomEvent.action) || transferCustomEvent.mMessage == null
            || !(transferCustomEvent.mMessage.getContent() instanceof CTChatCustomSysMessage)) {
          return;
        }
        String action = ((CTChatCustomSysMessage) transferCustomEvent.mMessage.getContent()).getAction();
        LogUtil.d("customerTransfer", "action = " + action);
        if (TextUtils.equals(action, "NBZ25")) {
          refreshTitle(5, chatId);
        } else if (TextUtils.equals(action, "NBZ26")) {
          refreshTitle(6, chatId);
        } else if (TextUtils.equals(action, "NBZ27")) {
          refreshTitle(7, chatId);
          JSONObject ext =
              new JSONObject(((CTChatCustomSysMessage) transferCustomEvent.mMessage.getContent()).getExt());
          boolean isSuccess= ext.optBoolean("issuccess",false) ;
          if (!isSuccess){
            LogUtil.d("customerTransfer", "isSuccess = false");
            return;
          }
          String gid = ext.optString("gid");
          if (TextUtils.isEmpty(gid)) {
            LogUtil.d("customerTransfer", "gid is null");
            return;
          }
          if (TextUtils.equals(gid, chatId)) {
            // 这个时候chatId不改变 群刷新
            CTChatClient.getInstance("im").sycnGroupMembers(chatId, null);
            LogUtil.d("customerTransfer", "gid is same as current chatId, gid = " + gid);
            return;
          }
          // serviceType is only logged.
          String serviceType = ext.optString("servicetype");

          int gType = ext.optInt("gtype", 1110);
          LogUtil.d("customerTransfer", "buType = " + serviceType + ", gType = " + gType);
          if (getActivity() != null) {
            ChatActivity.startChatDetail(getActivity(), gid, gType, ConversationType.group_chat, false, "", "",
                "", "", "", true);
            getActivity().finish();
          }
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }
}
