/*
 * Counts conversation rounds in one chat and reports when six have been reached; a round is a
 * message from the current user followed by a reply from a non-bot group member. addOneMsg
 * classifies each non-system message on the network thread. It compares the sender with the
 * logged-in account; any other sender is looked up as a group member and cached as a bot or an
 * agent. Bits for self and agent messages accumulate in currentRoundStatus until both are set;
 * then currentRoundCount grows and the status resets. clearRounds zeroes both counters.
 */
package ctrip.android.imkit.ai.manager;

import ctrip.android.imkit.utils.LogUtil;
import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.group.IMGroupService;
import ctrip.android.imlib.sdk.login.IMLoginService;
import ctrip.android.imlib.sdk.model.IMCustomSysMessage;
import ctrip.android.imlib.sdk.model.IMGroupMember;
import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.imlib.sdk.utils.StringUtil;
import ctrip.android.imlib.sdk.utils.ThreadUtils;
import ctrip.android.imlib.sdk.utils.UserRoleV2Util;

import java.util.ArrayList;
import java.util.List;

/**
 * 当前会话是否超过轮询次数的管理类
 */
public class AgentChatRoundManager {
    private static final int FLAG_SELF_MSG = 1;
    private static final int FLAG_AGENT_MSG = 16;
    /**
     * FLAG_SELF_MSG | FLAG_AGENT_MSG (1 | 16); the status equals this only once a self message and
     * a later agent reply have both been seen.
     */
    private static final int FLAG_ONE_ROUND = 17;
    private static final int LIMIT_ROUND_COUNT = 6;

    private int currentRoundCount = 0;
    private int currentRoundStatus = 0;

    private String chatId;

    private List<String> botUIDs = new ArrayList<>();
    private List<String> agentUIDs = new ArrayList<>();


    public AgentChatRoundManager(String chatId) {
        this.chatId = chatId;
    }

    public void addOneMsg(final IMMessage message) {
        // Once the limit is reached, messages are ignored until clearRounds resets the count.
        if (isChatRoundOverLimit()) return;

        if (message != null && message.getContent() != null && !(message.getContent() instanceof IMCustomSysMessage)) {
            ThreadUtils.runOnNetwork(new Runnable() {
                @Override
                public void run() {
                    IMLoginService loginService = IMSDK.getService(IMLoginService.class);
                    String myUID = loginService.currentAccount();
                    String sender = message.getSenderJId();

                    LogUtil.d("AgentChatRoundManager", "myUID = " + myUID + ", sender = " + sender);
                    if (StringUtil.equalsIgnoreCase(myUID,sender)) {
                        currentRoundStatus = currentRoundStatus | FLAG_SELF_MSG;
                    } else {
                        //黑名单
                        if (botUIDs != null && botUIDs.contains(sender)) {
                            LogUtil.d("AgentChatRoundManager", "BotCache Sender = " + sender);
                            // Bot messages never touch the round status, and the cache lets repeat
                            // bot messages skip the group member lookup.
                            return;
                        }

                        //如果已经是人工坐席，直接记录状态
                        if (agentUIDs == null || !agentUIDs.contains(sender)) {
                            //判断是否是机器人回复
                            IMGroupService groupService = IMSDK.getService(IMGroupService.class);
                            IMGroupMember member = groupService.groupMember(sender,chatId);
                            // A sender not found among the chat's members is ignored and not
                            // cached, so it is looked up again on its next message.
                            if (member == null) {
                                return;
                            } else {
                                // The member's user ID and role decide bot versus agent. The
                                // sender is then cached in one of the two lists, so each sender is
                                // looked up only once.
                                boolean isBot = UserRoleV2Util.isMaybeBot(member.getUserId(), member.getUserRole());
                                if (isBot) {
                                    if (botUIDs == null) {
                                        botUIDs = new ArrayList<>();
                                    }
                                    botUIDs.add(sender);
                                    return;
                                } else {
                                    if (agentUIDs == null) {
                                        agentUIDs = new ArrayList<>();
                                    }
                                    agentUIDs.add(sender);
                                }
                            }
                        }

                        //如果是人工回复，标记
                        if (currentRoundStatus != 0) {
                            // The agent bit is set only after a self message. Example: self
                            // message gives status 1, agent reply gives 1 | 16 = 17 and the round
                            // counts; an agent message arriving first leaves status 0.
                            currentRoundStatus = currentRoundStatus | FLAG_AGENT_MSG;
                        }
                    }

                    //如果判断回合结束，累积
                    if (currentRoundStatus == FLAG_ONE_ROUND) {
                        // Resetting to 0 makes the next round again require a fresh self message
                        // before an agent reply.
                        currentRoundCount++;
                        currentRoundStatus = 0;
                        LogUtil.d("AgentChatRoundManager", "currentRoundCount = " + currentRoundCount);
                    }
                    LogUtil.d("AgentChatRoundManager", "currentRoundStatus = " + currentRoundStatus);
                }
            });
        }
    }

    public boolean isChatRoundOverLimit() {
        // LIMIT_ROUND_COUNT is 6, so this is true from the sixth completed round on.
        return currentRoundCount >= LIMIT_ROUND_COUNT;
    }

    public void clearRounds() {
        // Resets counting but keeps the bot and agent caches.
        currentRoundCount = 0;
        currentRoundStatus = 0;
    }
}
