/*
 * Customer-service variant of the AI group chat that opens the service session once group info is
 * available. It reads butype from the group's extend JSON, then starts either the AI chat or a
 * counsel session, at most once per fragment. The starting mode comes from the chatCurrentAI
 * argument. Before each send outside robot mode, preSendMessage checks the first UI message and
 * may return to robot mode or restart counsel.
 */
package ctrip.android.imkit.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import ctrip.android.imkit.contract.ChatDetailContact;
import ctrip.android.imkit.implus.IMPlusManager;
import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imlib.CTChatSDKConfig;
import ctrip.android.imlib.model.CTChatCustomSysMessage;
import ctrip.android.imlib.service.CTChatMessage;

import java.util.List;

import org.json.JSONObject;

/**
 * 客服场景下的群聊界面
 */

public class CSGroupChatFragment extends AIGroupChatFragment {
  /**
   * Guards the session start so it happens at most once, whether triggered from onActivityCreated
   * or from groupInfoLoad.
   */
  private boolean startCounselSent = false;

  public static CSGroupChatFragment newInstance(Bundle args) {
    CSGroupChatFragment fragment = new CSGroupChatFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // If groupInfo is not loaded yet, reading its extend throws, the exception is caught and
    // nothing starts; groupInfoLoad tries again later.
    startChatOnCreate();
    boolean isCurrentAI = true;
    Bundle arguments = getArguments();
    if (arguments != null) {
      isCurrentAI = arguments.getBoolean("chatCurrentAI", true);
      // entranceAIMode becomes true only when the arguments say AI and robot mode is supported;
      // without arguments isCurrentAI stays true.
      entranceAIMode = isCurrentAI && supportRobot;
    }
    setChatRobotMode(isCurrentAI, true);
  }

  @Override protected void groupInfoLoad() {
    super.groupInfoLoad();
    settingView.setVisibility(View.GONE);
    if (groupInfo != null) {
      startChatOnCreate();
    }
  }

  /**
   * Any failure reading the extend JSON leaves buType unchanged and starts nothing. A chat opened
   * from a business flow (fromBu) never starts a session here.
   */
  private void startChatOnCreate() {
    try {
      JSONObject jsonObject = new JSONObject(groupInfo.getExtend());
      this.buType = jsonObject.optString("butype");
    } catch (Exception e) {
      return;
    }
    if (!fromBu && !startCounselSent) {
      startCounselSent = true;
      if (supportRobot) {
        startAIChat();
      } else {
        startCounsel();
      }
    }
  }

  /**
   * In robot mode this does nothing. Otherwise, if the message at index 0 is a custom system
   * message with action NBZ12 or NBZ24, the screen returns to robot mode or, without robot
   * support, starts counsel again.
   */
  @Override public void preSendMessage() {
    if (isRobotMode) {
      return;
    }
    List<ImkitChatMessage> messageList =
        ((ChatDetailContact.IPresenter) this.mPresenter).getUIMessages();
    if (messageList != null && messageList.size() > 0) {
      ImkitChatMessage imkitChatMessage = messageList.get(0);
      if (imkitChatMessage != null && imkitChatMessage.getContent() != null && imkitChatMessage.getContent()
          instanceof CTChatCustomSysMessage) {
        String action =
            ((CTChatCustomSysMessage) imkitChatMessage.getContent()).getAction();
        if (TextUtils.equals("NBZ12", action) || TextUtils.equals("NBZ24", action)) {
          if (supportRobot) {
            setChatRobotMode(true, false);
          } else {
            startCounsel();
          }
        }
      }
    }
  }

  @Override protected void startCommonChat() {
    startCounsel();
  }

  private void startCounsel() {
    IMPlusManager.instance().startCounselFromIM(getActivity(), chatId, bizType, buType, null);
  }

  /**
   * The order entrance is shown only in the main app.
   */
  @Override protected boolean needOrderEntrance() {
    return CTChatSDKConfig.isMainApp();
  }

  @Override protected boolean needVoIPEntrance() {
    return false;
  }

  /**
   * Replaces the inherited stamping and writes bizType as a string on every message passed in,
   * skipping null.
   */
  @Override public void setMessageParams(CTChatMessage chatMessage) {
    if (chatMessage != null) {
      chatMessage.setBizType(bizType + "");
    }
  }
}
