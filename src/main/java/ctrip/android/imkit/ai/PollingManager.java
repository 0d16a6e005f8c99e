/*
 * Polls the server for whether the current agent can be rated and forwards matching score flags to
 * registered listeners. startPollingSchedule creates a Timer that runs a RateTask every 15
 * seconds, starting after 10 ms. updateSessionId and updateAgent change the task's inputs and
 * trigger an immediate extra run on the caller's thread. A run sends nothing until sessionId,
 * agentId and scoreType are all non-empty. AgentTask asks for one member's status and reports the
 * matching member to onAgentStatusCallBack. stopPollingSchedule cancels the timer and tasks and
 * also drops every listener, so listeners must be added again after a restart.
 */
package ctrip.android.imkit.ai;

import android.text.TextUtils;

import ctrip.android.imkit.utils.CustomAIModelUtil;
import ctrip.android.imkit.utils.LogUtil;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.communication.http.IMHttpClientManager;
import ctrip.android.imlib.sdk.db.store.CTChatGroupMemberDbStore;
import ctrip.android.imlib.sdk.implus.ai.ChatScoreAPI;
import ctrip.android.imlib.sdk.implus.ai.CheckStatusAPI;
import ctrip.android.imlib.sdk.implus.ai.Member;
import ctrip.android.imlib.sdk.implus.ai.ScoreFlag;
import ctrip.android.imlib.sdk.utils.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PollingManager {
    /**
     * Periods are in milliseconds, as Timer.schedule expects.
     */
    private static final int RATE_STATUS_POLLING_DURATION = 15 * 1000;
    private static final int AGENT_STATUS_POLLING_DURATION = 15 * 1000;

    private Timer scheduleTimer;
    private TimerTask rateUpdateTask;
    private TimerTask agentUpdateTask;
    /**
     * Iterated from the timer thread and from request callbacks while add/remove may run
     * elsewhere; nothing here synchronizes it.
     */
    private List<PollingStatusListener> statusListeners;

    private String groupId;
    private String sessionId;
    private String scoreType;
    private String agentId;

    public PollingManager(String groupId, String sessionId, PollingStatusListener listener) {
        this.groupId = groupId;
        this.sessionId = sessionId;
        // A null listener is stored too; the delivery loops skip null entries.
        addPollingStatusListener(listener);
    }

    public void updateSessionId(String sessionId) {
        // Empty ids and repeats of the current id are ignored, so only a real change triggers an
        // extra check.
        if (!TextUtils.isEmpty(sessionId) && !TextUtils.equals(this.sessionId, sessionId)) {
            this.sessionId = sessionId;
            postGetStatusOnce();
        }
    }

    /**
     * Runs the task synchronously on the calling thread; it does nothing before
     * startPollingSchedule or after stopPollingSchedule, because the task is then null.
     */
    public void postGetStatusOnce() {
        if (rateUpdateTask != null) {
            rateUpdateTask.run();
        }
    }

    public void updateAgent(String agentId, String scoreType) {
        if (!TextUtils.isEmpty(agentId) && !TextUtils.isEmpty(scoreType)) {
            // A change in either value alone is enough to store both and trigger a check.
            if (!TextUtils.equals(this.agentId, agentId) || !TextUtils.equals(this.scoreType, scoreType)) {
                this.agentId = agentId;
                this.scoreType = scoreType;
                postGetStatusOnce();
            }
        }
    }

    public void addPollingStatusListener(PollingStatusListener listener) {
        if (statusListeners == null) {
            statusListeners = new ArrayList<>();
        }
        // Duplicates are not filtered, so a listener added twice is notified twice per flag.
        statusListeners.add(listener);
    }

    public void removePollingStatusListener(PollingStatusListener listener) {
        if (statusListeners != null) {
            statusListeners.remove(listener);
        }
    }

    public void startPollingSchedule() {
        LogUtil.d("PollingManager", "startPollingSchedule");
        // While the rate task exists, a second start call schedules nothing.
        if (rateUpdateTask == null || agentUpdateTask == null) {
            if (scheduleTimer == null) {
                scheduleTimer = new Timer();
            }
            if (rateUpdateTask == null) {
                rateUpdateTask = new RateTask();
                scheduleTimer.schedule(rateUpdateTask, 10, RATE_STATUS_POLLING_DURATION);
            }

        }

    }

    public void stopPollingSchedule() {
        LogUtil.d("PollingManager", "stopPollingSchedule");
        if (scheduleTimer != null) {
            // A cancelled Timer cannot take new tasks, so the field is cleared and the next start
            // creates a fresh one.
            scheduleTimer.cancel();
            scheduleTimer = null;
        }

        if (statusListeners != null) {
            statusListeners.clear();
        }

        // A cancelled TimerTask cannot be scheduled again, so it is nulled to let
        // startPollingSchedule build a new one.
        if (rateUpdateTask != null) {
            rateUpdateTask.cancel();
            rateUpdateTask = null;
        }

        if (agentUpdateTask != null) {
            agentUpdateTask.cancel();
            agentUpdateTask = null;
        }

    }

    public class RateTask extends TimerTask {
        @Override
        public void run() {
            LogUtil.d("PollingManager", "RateTask, sessionId = " + sessionId + ", agentId = " + agentId + ", scoreType = " + scoreType);
            if (!TextUtils.isEmpty(sessionId) && !TextUtils.isEmpty(agentId) && !TextUtils.isEmpty(scoreType)) {
                // score type depends on whether a human agent is in the group
                if (CustomAIModelUtil.getAgent(CTChatGroupMemberDbStore.instance().activityMembersForGroupId(groupId, 1000)) == null) {
                    // This writes back into the shared field, so a later updateAgent compares its
                    // scoreType against the value chosen here, not the one it last set.
                    scoreType = ChatScoreAPI.ScoreType.ROBOT.value;
                } else {
                    scoreType = ChatScoreAPI.ScoreType.WORKSHEET.value;
                }
                IMHttpClientManager.instance().sendRequest(new ChatScoreAPI.CheckScoreStatusRequest(groupId, sessionId, agentId, scoreType), ChatScoreAPI.CheckScoreStatusResponse.class, new IMResultCallBack<ChatScoreAPI.CheckScoreStatusResponse>() {
                    @Override
                    public void onResult(IMResultCallBack.ErrorCode errorCode, ChatScoreAPI.CheckScoreStatusResponse response, Exception e) {
                        // errorCode and e are not checked; a failed or empty response simply
                        // notifies nobody.
                        if (response != null && response.scoreFlags != null && response.scoreFlags.size() > 0) {
                            for (ScoreFlag flag : response.scoreFlags) {
                                // Agent ids match case-insensitively, and each matching flag goes
                                // to every non-null listener.
                                if (flag != null && StringUtil.equalsIgnoreCase(flag.agentId, agentId)) {
                                    if (statusListeners != null && statusListeners.size() > 0) {
                                        for (PollingStatusListener listener : statusListeners) {
                                            if (listener != null) {
                                                listener.onRateStatusCallBack(flag);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                });
            }

        }
    }

    public class AgentTask extends TimerTask {
        @Override
        public void run() {
            LogUtil.d("PollingManager", "AgentTask, agentId = " + agentId);
            if (!TextUtils.isEmpty(agentId)) {
                IMHttpClientManager.instance().sendRequest(new CheckStatusAPI.CheckMemberStatusRequest(groupId, Arrays.asList(agentId)), CheckStatusAPI.CheckMemberStatusResponse.class, new IMResultCallBack<CheckStatusAPI.CheckMemberStatusResponse>() {
                    @Override
                    public void onResult(IMResultCallBack.ErrorCode errorCode, CheckStatusAPI.CheckMemberStatusResponse response, Exception e) {
                        // Only a response whose status code is 0 is used; anything else is dropped
                        // silently.
                        if (response != null && response.status != null && response.status.code == 0) {
                            if (response.members != null && response.members.size() > 0) {
                                for (Member member : response.members) {
                                    // The member's uid matches the agent id case-insensitively.
                                    if (member!= null && StringUtil.equalsIgnoreCase(member.uid, agentId)) {
                                        if (statusListeners != null && statusListeners.size() > 0) {
                                            for (PollingStatusListener listener : statusListeners) {
                                                if (listener != null) {
                                                    listener.onAgentStatusCallBack(member);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                });
            }

        }
    }


    /**
     * Callbacks fire from the request callbacks, on whatever thread IMHttpClientManager delivers
     * results.
     */
    public interface PollingStatusListener {
        void onAgentStatusCallBack(Member status);

        void onRateStatusCallBack(ScoreFlag flag);
    }

}
