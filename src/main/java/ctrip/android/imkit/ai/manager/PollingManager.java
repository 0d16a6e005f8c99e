/*
 * Keeps one shared poller per chat group. It repeatedly queries service status (mode and wait
 * time) and rating status, and passes the results to registered listeners. instance() creates or
 * reuses the singleton, replacing it when the groupId differs, then updates the session and the
 * listener list. startPollingSchedule records which polls are wanted and, through onResume,
 * schedules a ChatStatusTask and a RateTask on one Timer every five seconds; onPause cancels and
 * drops them. Each task sends a request only when its poll is wanted and a sessionId is set; it
 * caches waiting values, calls listeners and logs a trace. stopPollingSchedule ends polling and
 * clears the singleton.
 */
package ctrip.android.imkit.ai.manager;

import android.text.TextUtils;

import ctrip.android.imkit.utils.LogUtil;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.communication.http.IMHttpClientManager;
import ctrip.android.imlib.sdk.implus.ai.ChatScoreAPI;
import ctrip.android.imlib.sdk.implus.ai.CheckStatusAPI;
import ctrip.android.imlib.sdk.implus.ai.Member;
import ctrip.android.imlib.sdk.implus.ai.ScoreFlag;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 用于轮询访问接口，分为两种：
 * 1. 服务状态轮询：接待状态，等待时间
 * 2. 评价状态轮询：评价入口显示/隐藏、评价状态
 */
public class PollingManager {

    /**
     * The single live instance; instance() replaces it when the group changes, and
     * stopPollingSchedule clears it.
     */
    private static PollingManager sInstance;

    private Timer scheduleTimer;
    private List<PollingStatusListener> statusListeners;//轮询状态回调列表

    /**
     * Both polls repeat every 5,000 ms after the 10 ms initial delay set in onResume.
     */
    private static final int CHAT_STATUS_POLLING_DURATION = 5 * 1000;
    private static final int RATE_STATUS_POLLING_DURATION = 5 * 1000;

    private boolean needChatStatus;
    private boolean needScoreStatus;

    private String groupId;
    private int bizType;
    private String sessionId;
    private String profile;

    /**
     * Filled by ChatStatusTask from eta only when the response mode is 0, otherwise reset to 0.
     */
    private long waitingSecs;//该轮询模块最新的等待时间
    private long waitingQC;
    private String waitingMessage;//等待时的提示话术
    private String waitingDesc;//等待情况的描述

    private TimerTask rateUpdateTask;
    private TimerTask chatStatusTask;

    /**
     * 获取实例
     * @param groupId 必传, 用来保证唯一单例
     */
    public static PollingManager instance(String groupId, int bizType, String sessionId, String profile, PollingStatusListener listener) {
        if (sInstance != null) {
            // A different groupId stops the old instance's polling and clears its listeners before
            // a fresh instance is built; the same groupId keeps the existing instance and its
            // schedule.
            if (!TextUtils.equals(groupId, sInstance.groupId)) {
                sInstance.stopPollingSchedule(sInstance.groupId);
                sInstance = null;
            }
        }
        if (sInstance == null) {
            synchronized (PollingManager.class) {
                // A new instance has both need flags false, so the updateSessionId call below
                // sends nothing until startPollingSchedule has been called.
                sInstance = new PollingManager(groupId, bizType);
                sInstance.setProfile(profile);
            }
        }
        sInstance.updateSessionId(sessionId);
        // Listeners accumulate across instance() calls for the same group; null and duplicates are
        // skipped.
        sInstance.addPollingStatusListener(listener);
        return sInstance;
    }

    private PollingManager() {
    }

    private PollingManager(String groupId, int bizType) {
        this.groupId = groupId;
        this.bizType = bizType;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    /**
     * 更新sessionID，如果有改变，立即发起一次请求
     */
    public void updateSessionId(String sessionID) {
        if (!TextUtils.isEmpty(sessionID)) {
            // Only a non-empty, changed session triggers the immediate requests; the scheduled
            // polls keep their timing.
            if (!TextUtils.equals(this.sessionId, sessionID)) {
                this.sessionId = sessionID;
                //手动操作，触发一次请求
                postGetRateStatusOnce();
                postGetChatStatusOnce();
            }
        }
    }

    /**
     * 延时尝试立即运行一次返回服务状态的接口
     */
    public static void tryGetChatStatusOnce(long delayMills) {
        // Reads sInstance only when the delay expires, so it reaches whichever instance is current
        // then, or does nothing if polling has been stopped.
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (sInstance != null) {
                    sInstance.postGetChatStatusOnce();
                }
            }
        }, delayMills);
    }

    /**
     * 延时尝试立即运行一次返回评价状态的接口
     */
    public static void tryGetRateStatusOnce(long delayMills) {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (sInstance != null) {
                    sInstance.postGetRateStatusOnce();
                }
            }
        }, delayMills);
    }


    /**
     * 立即尝试运行一次返回评价状态的接口
     */
    public void postGetRateStatusOnce() {
        if (needScoreStatus && rateUpdateTask != null) {
            // Calls the task body directly on the caller's thread, which leaves its Timer schedule
            // unchanged; tasks dropped by onPause are null and skipped.
            rateUpdateTask.run();
        }
    }

    /**
     * 立即尝试运行一次返回服务状态的接口
     */
    public void postGetChatStatusOnce() {
        if (needChatStatus && chatStatusTask != null) {
            chatStatusTask.run();
        }
    }


    public void addPollingStatusListener(PollingStatusListener listener) {
        if (statusListeners == null) {
            statusListeners = new ArrayList<>();
        }
        if (listener != null && !statusListeners.contains(listener)) {
            statusListeners.add(listener);
        }
    }

    public void removePollingStatusListener(PollingStatusListener listener) {
        if (listener != null && statusListeners != null && statusListeners.contains(listener)) {
            statusListeners.remove(listener);
        }
    }

    public long getWaitingSecs() {
        return waitingSecs;
    }

    public void setWaitingSecs(long waitingSecs) {
        this.waitingSecs = waitingSecs;
    }
    public long getWaitingQC() {
        return waitingQC;
    }

    public void setWaitingQC(long waitingQC) {
        this.waitingQC = waitingQC;
    }

    public String getWaitingMessage() {
        return waitingMessage;
    }

    public void setWaitingMessage(String waitingMessage) {
        this.waitingMessage = waitingMessage;
    }
    public String getWaitingDesc() {
        return waitingDesc;
    }

    public void setWaitingDesc(String waitingDesc) {
        this.waitingDesc = waitingDesc;
    }

    /**
     * 开始轮询，缺少的轮询任务会被创建并立即执行。
     */
    public void startPollingSchedule(boolean needChatStatus, boolean needScoreStatus) {
        LogUtil.d("PollingManager", "startPollingSchedule");
        this.needChatStatus = needChatStatus;
        this.needScoreStatus = needScoreStatus;
        //所需的轮询任务尚未创建时启动
        if ((needChatStatus && chatStatusTask == null) || (needScoreStatus && rateUpdateTask == null)) {
            onResume();
        }
    }

    //处理前后台的逻辑
    public void onPause() {
        if (scheduleTimer != null) {
            // A cancelled Timer or TimerTask cannot be scheduled again, so both are nulled and
            // onResume creates new ones.
            scheduleTimer.cancel();
            scheduleTimer = null;
        }

        if (rateUpdateTask != null) {
            rateUpdateTask.cancel();
            rateUpdateTask = null;
        }

        if (chatStatusTask != null) {
            chatStatusTask.cancel();
            chatStatusTask = null;
        }
    }

    public void onResume() {
        if (scheduleTimer == null) {
            scheduleTimer = new Timer();
        }

        if (needScoreStatus && rateUpdateTask == null) {
            rateUpdateTask = new RateTask();
            // Fixed-delay schedule: first run after 10 ms, then every RATE_STATUS_POLLING_DURATION
            // ms after the previous run.
            scheduleTimer.schedule(rateUpdateTask, 10, RATE_STATUS_POLLING_DURATION);
        }

        if (needChatStatus && chatStatusTask == null) {
            chatStatusTask = new ChatStatusTask();
            scheduleTimer.schedule(chatStatusTask, 10, CHAT_STATUS_POLLING_DURATION);
        }
    }


    /**
     * 停止轮询，仅在groupId与当前会话一致时生效
     */
    public void stopPollingSchedule(String groupId) {
        LogUtil.d("PollingManager", "stopPollingSchedule");
        // An empty or different groupId leaves polling and listeners untouched, so a closing chat
        // cannot stop a newer chat's polling.
        if (!TextUtils.isEmpty(groupId) && TextUtils.equals(groupId, this.groupId)) {
            onPause();
            clearListeners();
        } else {
            LogUtil.d("PollingManager", "stopPollingSchedule, but not same chat, Failed");
        }
    }

    private void clearListeners() {
        if (statusListeners != null) {
            statusListeners.clear();
        }
        // Clears the shared singleton, so the next instance() call builds a new manager with an
        // empty listener list.
        sInstance = null;
    }

    private void logChatStatus(final String result, final String sessionId, final String mode, final String eta) {
        // The trace map is built and logged on the network thread rather than the caller's.
        ThreadUtils.runOnNetwork(new Runnable() {
            @Override
            public void run() {
                Map<String, String> logTraceData = new HashMap<>();
                logTraceData.put("sessionId", sessionId);
                logTraceData.put("result", result);
                logTraceData.put("mode", mode);
                logTraceData.put("eta", eta);

                IMActionLogUtil.logDevTrace("dev_implus_chatStatus", logTraceData);
            }
        });
    }

    private void logScoreStatus(final String result, final String sessionId, final String agentId, final String scoreType, final String needScore, final String hasScored) {
        ThreadUtils.runOnNetwork(new Runnable() {
            @Override
            public void run() {
                Map<String, String> logTraceData = new HashMap<>();
                logTraceData.put("result", result);
                logTraceData.put("sessionId", sessionId);
                logTraceData.put("agentId", agentId);
                logTraceData.put("scoreType", scoreType);
                logTraceData.put("needScore", needScore);
                logTraceData.put("hasScored", hasScored);

                IMActionLogUtil.logDevTrace("dev_implus_scoreStatus", logTraceData);
            }
        });
    }

    public static boolean isLongTimeWait(long secs) {
        // 900 seconds. For example, 600 seconds is not a long wait but passes isConfirmTimeWait,
        // whose threshold is 180 seconds.
        return secs >= 15 * 60;
    }

    public static boolean isConfirmTimeWait(long secs) {
        return secs >= 3 * 60;
    }


    //================================================
    // 轮询接口Task
    //================================================

    /**
     * 返回服务状态接待中和排队中的轮询任务
     */
    public class ChatStatusTask extends TimerTask {

        @Override
        public void run() {
            LogUtil.d("PollingManager", "ChatStatusTask, sessionId = " + sessionId);
            // Covers a run that fires after the poll was turned off, since the flags can change
            // while the task stays scheduled.
            if (!needChatStatus) return;//保护
            //没初始化sessionID，不需要发送请求
            if (TextUtils.isEmpty(sessionId)) return;

            // The request is built from the fields at run time, so a session changed by
            // updateSessionId applies from the next run.
            IMHttpClientManager.instance().sendRequest(new CheckStatusAPI.CheckChatStatusRequest(sessionId, groupId, bizType, profile), CheckStatusAPI.CheckChatStatusResponse.class,
                    new IMResultCallBack() {
                        @Override
                        public void onResult(ErrorCode errorCode, Object result, Exception exception) {
                            onChatStatusResponse(errorCode, (CheckStatusAPI.CheckChatStatusResponse) result, exception);
                        }

                        public void onChatStatusResponse(ErrorCode errorCode, CheckStatusAPI.CheckChatStatusResponse response, Exception exception) {
                            // These defaults yield a "Failed" trace with empty mode and eta
                            // whenever the response is missing or its status code is non-zero;
                            // listeners are then not called.
                            String result = "Failed";
                            String modeStr = "";
                            String etaStr = "";
                            if (response != null && response.status != null && response.status.code == 0) {
                                result = "Success";

                                modeStr = String.valueOf(response.mode);
                                etaStr = String.valueOf(response.eta);
                                // Waiting values are kept only for mode 0; any other mode sets
                                // them to 0 or an empty string, so the getters do not keep values
                                // from an earlier response.
                                waitingSecs = response.mode == 0 ? response.eta : 0;
                                waitingQC = response.mode == 0 ? response.qc : 0 ;
                                waitingMessage = response.mode == 0 ? response.waitingComment : "";
                                waitingDesc = response.mode == 0 ? response.waitingDesc : "";

                                if (statusListeners!= null && statusListeners.size() > 0) {
                                    for (PollingStatusListener item : statusListeners) {
                                        if (item != null) {
                                            item.onChatStatusCallBack(response);
                                        }
                                    }
                                }
                            }

                            // The trace is logged for every response, success or failure.
                            logChatStatus(result, sessionId, modeStr, etaStr);
                        }
                    });
        }
    }

    /**
     * 返回评价状态轮询
     */
    public class RateTask extends TimerTask {

        @Override
        public void run() {
            LogUtil.d("PollingManager", "RateTask, sessionId = " + sessionId);
            // Same guard as in ChatStatusTask, for the rating poll.
            if (!needScoreStatus) return;//保护
            //没初始化sessionID，不需要发送请求
            if (TextUtils.isEmpty(sessionId)) return;

            IMHttpClientManager.instance().sendRequest(new ChatScoreAPI.CheckScoreStatusRequest(groupId, sessionId),
                    ChatScoreAPI.CheckScoreStatusResponse.class,
                    new IMResultCallBack() {
                        @Override
                        public void onResult(ErrorCode errorCode, Object result, Exception exception) {
                            onScoreStatusResponse(errorCode, (ChatScoreAPI.CheckScoreStatusResponse) result, exception);
                        }
                        public void onScoreStatusResponse(ErrorCode errorCode, ChatScoreAPI.CheckScoreStatusResponse response, Exception exception) {

                            String result = "Failed";
                            String agentId = "";
                            String scoreType = "";
                            // "-1" stays in the trace when no non-null score flag was returned.
                            String needScore = "-1";
                            String hasScored = "-1";
                            if (response != null) {
                                // agentId is empty when the response has no score member.
                                agentId = response.scoreMember != null ? response.scoreMember.uid : "";

                                if (response.scoreFlags != null && response.scoreFlags.size() > 0) {
                                    for (ScoreFlag scoreFlag : response.scoreFlags) {
                                        if (scoreFlag != null) {
                                            // Each non-null flag overwrites these values, so the
                                            // trace records only the last flag while listeners get
                                            // one call per flag; with flags A then B, listeners
                                            // see A then B and the log shows B.
                                            needScore =  scoreFlag.needScored ? "1" : "0";
                                            hasScored = scoreFlag.hasScored ? "1" : "0";
                                            scoreType = ChatScoreAPI.ScoreType.getType(scoreFlag.type).value;

                                            if (statusListeners!= null && statusListeners.size() > 0) {
                                                for (PollingStatusListener item : statusListeners) {
                                                    if (item != null) {
                                                        item.onRateStatusCallBack(scoreFlag, response.scoreMember);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                                // Any non-null response counts as success for the trace, even with
                                // no flags; no status code is checked here.
                                result = "Success";
                            }

                            logScoreStatus(result, sessionId, agentId, scoreType, needScore, hasScored);

                        }
                    });
        }
    }

    /**
     * onChatStatusCallBack fires once per response with status code 0, and onRateStatusCallBack
     * fires once per non-null score flag of a non-null response.
     */
    public interface PollingStatusListener {
        /**
         * 服务状态回调
         */
        public void onChatStatusCallBack(CheckStatusAPI.CheckChatStatusResponse response);

        /**
         * 评价状态回调，轮询接口返回的每个评价字段各回调一次
         */
        public void onRateStatusCallBack(ScoreFlag scoreFlag, Member scoreMember);

    }


}
