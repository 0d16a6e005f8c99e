/*
 * Customer-service group chat screen built on the AI group chat base. It opens the conversation
 * once per fragment, through an AI start call when supportRobot is set or a plain counsel start
 * otherwise, and both paths pass the returned thread id to refreshThreadID. No start is made when
 * fromBu is set. buildCustomMessage turns outgoing models into a plain text message or a custom
 * CBZ06 message whose ext is the shared aiParam object. Robot versus agent mode is recomputed
 * after start results, member refreshes and before sends, and it controls whether the
 * close-customer control is shown.
 */
package ctrip.android.imkit.ai;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.fastjson.JSONObject;

import ctrip.android.imkit.ChatActivity;
import ctrip.android.imkit.contract.ChatDetailContact;
import ctrip.android.imkit.manager.IMPlusManager;
import ctrip.android.imkit.mbconfig.SupportAIBizConfig;
import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.implus.AIChatAPI;
import ctrip.android.imlib.sdk.implus.AIMsgModel;
import ctrip.android.imlib.sdk.implus.StartCounselAPI;
import ctrip.android.imlib.sdk.model.IMCustomSysMessage;
import ctrip.android.imlib.sdk.model.IMGroupMember;
import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.imlib.sdk.msg.MessageBuilder;
import ctrip.android.imlib.sdk.msg.MessageBuilderException;
import ctrip.android.imlib.sdk.utils.StringUtil;

import java.util.List;

public class CSGroupChatFragment extends AIGroupChatFragment {

	/**
	 * Set by the first call that passes the checks in startChatOnCreate, so the second lifecycle
	 * hook cannot start the chat again.
	 */
	protected boolean startChatSent = false;

	public static CSGroupChatFragment newInstance(ChatActivity.Options options) {
		CSGroupChatFragment fragment = new CSGroupChatFragment();
		fragment.setArguments(options);
		return fragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Assigned after the base onCreate, so this screen always runs with the flag off whatever
		// the superclass set.
		isIMPlusNew = false;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Starts right away unless opened from a business line; groupInfoLoad may try as well, and
		// startChatSent keeps only the first attempt effective.
		if (!fromBu) {
			startChatOnCreate();
		}
	}

	@Override
	protected void setupSubClassChatOptions(ChatActivity.Options options) {

	}

	@Override
	protected void sendTextMessage(String text) {
		// Typed text goes out as an AI model keyed AGENT rather than as a plain message, so it
		// follows the same send path as AI questions.
		AIMsgModel model = new AIMsgModel();
		model.questionValue = text;
		model.questionKey = "AGENT";
		realSendAIText(model, null, true);
	}

	@Override
	protected void setChatRobotMode(boolean isChatRobotMode, boolean isHasAgent, String from) {
		super.setChatRobotMode(isChatRobotMode, isHasAgent, from);
		// Reads the field after super updated it: the close control shows only outside robot mode,
		// with an agent present and closing allowed.
		boolean visible = !this.isChatRobotMode && isHasAgent && !isDisallowClose;
		closeCustomer.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void groupInfoLoad() {
		super.groupInfoLoad();
		// Tries the start again once group info exists; startChatOnCreate ignores this if
		// onActivityCreated already started.
		if (groupInfo != null && !fromBu) {
			startChatOnCreate();
		}
	}

	@Override
	protected boolean startChatOnCreate() {
		// Returns true only for the call that actually triggers a start; later calls, or any call
		// with fromBu set, return false.
		if (!fromBu && !startChatSent) {
			startChatSent = true;
			if (supportRobot) {
				startAIChat();
			} else {
				startCommonChat();
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean back() {
		// An open image pager consumes the back press and is closed instead of leaving the chat.
		if (galleryView.isViewPagerVisiable()) {
			galleryView.finishPageView();
			return true;
		}
		return super.back();
	}


	@Override
	protected void startCommonChat() {
		IMPlusManager.StartChatOption option = new IMPlusManager.StartChatOption();
		option.bizType = bizType;
		option.buType = buType;
		IMPlusManager.instance().startCounselForCov(getActivity(), chatId, option, new IMResultCallBack() {
			@Override
			public void onResult(ErrorCode errCode, Object response, Exception exception) {
				// Only a StartCounselResponse with a non-empty conversation thread id updates the
				// thread; errors and other responses change nothing.
				if (response != null && response instanceof StartCounselAPI.StartCounselResponse) {
					StartCounselAPI.StartCounselResponse resp = (StartCounselAPI.StartCounselResponse) response;
					if (resp.conversation != null && !TextUtils.isEmpty(resp.conversation.threadId)) {
						refreshThreadID(resp.conversation.threadId);
					}
				}
			}
		});
	}

	@Override
	protected void enableCommentEnterView(boolean enable) {
	}

	protected void startAIChat() {
		// aiParam is shared with buildCustomMessage, so the UID and key=FAQ set here stay in later
		// custom messages unless overwritten.
		if (aiParam == null) {
			aiParam = new JSONObject();
		}
		aiParam.put("UID", myUID);
		aiParam.put("key", "FAQ");
		IMPlusManager.instance().startAIChatForCov(bizType, buType, chatId, aiParam, new IMResultCallBack() {
			@Override
			public void onResult(ErrorCode errorCode, Object model, Exception exception) {
				onStartAIChatResult(errorCode, (AIChatAPI.StartAIChatResponseType) model, exception);
			}

			private void onStartAIChatResult(ErrorCode errorCode, AIChatAPI.StartAIChatResponseType model, Exception exception) {
				// Acted on only when status code is 0 and group info is present; any other reply
				// leaves mode and thread unchanged.
				if (model != null && model.status != null && model.groupInfo != null && model.status.code == 0) {
					refreshThreadID(model.threadId);
					entranceAIMode = model.needAIChat;
					boolean isBusy = false;
					// Without AI chat the member list is scanned for a non-bot member other than
					// the current user, and finding one marks an agent as present. Example:
					// members [bot, me, agent] gives isBusy true, so robot mode goes off with an
					// agent.
					if (!model.needAIChat) {
						// 转人工时通过startCommonChat进入会话阶段
						startCommonChat();
						if (model.members != null && model.members.size() >= 0) {
							for (int i = 0; i < model.members.size(); i++) {
								if (model.members.get(i) != null && !model.members.get(i).isBot && !StringUtil.equalsIgnoreCase(myUID, model.members.get(i).uid)) {
									isBusy = true;
									break;
								}
							}
						}
					}
					setChatRobotMode(model.needAIChat, isBusy, "startAIChatForCov");
				}
			}
		});
	}


	@Override
	protected int generateAIMessageType() {
		// bizType 1302 yields 7, which buildCustomMessage turns into a custom CBZ06 message; every
		// other bizType yields 0, a plain text message.
		int msgType = 0;
		switch (bizType) {
			case 1302:
				msgType = 7;
				break;
		}
		return msgType;
	}

	@Override
	protected IMMessage buildCustomMessage(final AIMsgModel model, final IMMessage aiTransferMsg, final int type, final int aimsgtype, final String aiMsgId) {
		final String questionName = model.questionValue;
		IMMessage message = null;
		try {
			// Types other than 0 and 7 return null, as does a builder failure caught below.
			if (type == 0) {
				message = MessageBuilder.createTextMessage(generateConversationType(), chatId, questionName);
			} else if (type == 7) {
				JSONObject jsonSend = new JSONObject();
				jsonSend.put("title", questionName);
				if (aiParam == null) {
					aiParam = new JSONObject();
					aiParam.put("UID", myUID);
				}

				// Per-message values overwrite the shared aiParam, and the optional rateTags and
				// questionid are dropped when empty so an earlier message's values are not sent
				// again.
				aiParam.put("key", model.questionKey);
				aiParam.put("customerType", aimsgtype);
				aiParam.put("aiMsgType", model.qType);
				//去掉原有的
				if (!TextUtils.isEmpty(model.rateTags)) {
					aiParam.put("rateTags", model.rateTags);
				} else {
					aiParam.remove("rateTags");
				}

				if (!TextUtils.isEmpty(model.questionId)) {
					aiParam.put("questionid", model.questionId);
				} else {
					aiParam.remove("questionid");
				}
				aiParam.put("aitoken", customAI_AIToken);
				aiParam.put("thirdPartytoken", customAI_ThirdPartyToken);
				aiParam.put("rateSolveCode", model.solvedCode);
				jsonSend.put("action", "CBZ06");
				jsonSend.put("ext", aiParam);
				message = MessageBuilder.creatCustomMessage(generateConversationType(), chatId, jsonSend.toString());
			}
		} catch (MessageBuilderException e) {
			e.printStackTrace();
		}

		return message;
	}

	@Override
	protected boolean isSupportAIMode() {
		return SupportAIBizConfig.supportAIMode(bizType);
	}


	@Override
	protected void onGroupMemberRefresh(boolean refresh, IMGroupMember agent) {
		super.onGroupMemberRefresh(refresh, agent);
		// Robot mode stays on only if it was already on and no agent came back; the agent's
		// presence becomes the has-agent flag.
		setChatRobotMode(isChatRobotMode && agent == null, agent != null, "fetchGroupActiveMembers");
	}

	/**
	 * 发送消息前预先处理
	 */
	@Override
	public void preSendMessage(boolean isTranbit2Manul) {
		// Acts only outside robot mode, when the newest-listed UI message is a system message with
		// action NBZ12 or NBZ24. It then returns to robot mode if robots are supported, or
		// otherwise restarts the common chat.
		if (!isChatRobotMode) {
			List<ImkitChatMessage> uiMessages = ((ChatDetailContact.IPresenter) mPresenter).getUIMessages();
			if (uiMessages != null && uiMessages.size() > 0) {
				ImkitChatMessage uiMessage = uiMessages.get(0);
				if (uiMessage != null && uiMessage.getContent() != null && uiMessage.getContent() instanceof IMCustomSysMessage) {
					String action = ((IMCustomSysMessage) uiMessage.getContent()).getAction();
					if (TextUtils.equals("NBZ12", action) || TextUtils.equals("NBZ24", action)) {
						if (supportRobot) {
							setChatRobotMode(true, hasAgent, "preSendMessage");
						}else{
							startCommonChat();
						}
					} 
				}
			}
		}
	}

}
