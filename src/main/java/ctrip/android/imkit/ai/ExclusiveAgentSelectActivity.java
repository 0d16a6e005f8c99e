/*
 * Shows candidate AI agents for one business line and lets the user start a chat with one, open
 * its detail page, or open the saved favorites list. onCreate copies the launch option from the
 * intent into fields, builds the title bar and list, then fires two independent HTTP requests. The
 * agents response replaces the adapter data on the UI thread, and the favorites response fills
 * favoriteList and the favorite count. The same option object is handed to every follow-up screen,
 * and its exclusiveAgentUid is set just before a chat starts. Click and display events are logged
 * with bizType as a common field.
 */
package ctrip.android.imkit.ai;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;

import ctrip.android.imkit.BaseActivity;
import ctrip.android.imkit.R;
import ctrip.android.imkit.ai.adaptar.ExclusiveAgentAdapter;
import ctrip.android.imkit.dependent.ChatCommonUtil;
import ctrip.android.imkit.manager.IMPlusManager;
import ctrip.android.imkit.utils.IMPlusUtil;
import ctrip.android.imkit.widget.FixedLinearLayoutManager;
import ctrip.android.imkit.widget.IMKitVariedTitleBar;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.communication.http.IMHttpClientManager;
import ctrip.android.imlib.sdk.implus.ai.Agent;
import ctrip.android.imlib.sdk.implus.ai.ExclusiveAgentAPI;
import ctrip.android.imlib.sdk.implus.ai.Favorite;
import ctrip.android.imlib.sdk.implus.ai.FavoriteAPI;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.utils.ThreadUtils;
import ctrip.android.kit.utils.StringResUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExclusiveAgentSelectActivity extends BaseActivity {

    private RecyclerView agentListView;
    private ExclusiveAgentAdapter agentAdapter;
    private List<Agent> agentListData;
    /**
     * Default business type, kept when no option arrives in the intent; it also feeds
     * generatePageCode and every log map.
     */
    private int bizType = 1325;

    private IMKitVariedTitleBar titleBar;

    private boolean isTransparentStatusBarSupported;

    private IMPlusManager.InternalOption option;
    /**
     * Filled by the favorites response and passed whole to FavoriteAgentListActivity; it starts
     * empty, so opening favorites before the response arrives sends an empty list.
     */
    private ArrayList<Favorite> favoriteList = new ArrayList<>();


    /**
     * 通过 业务线AI的chatOption 来启动
     */
    public static void startPage(Context context, IMPlusManager.InternalOption chatOption) {
        // The option travels as a Serializable extra under the key "option", which onCreate reads
        // back.
        Intent intent = new Intent(context, ExclusiveAgentSelectActivity.class);
        intent.putExtra("option", chatOption);
        context.startActivity(intent);
    }


    /**
     * Request inputs copied from the option in onCreate; they stay null when the intent carries no
     * option.
     */
    public JSONObject orderJson;
    public String preSale;
    public String pageCode;
    public JSONObject aiParam;
    public String channel;
    public String oriToken;
    public String oriProfile;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            // Every field below is set only from a non-null option; otherwise bizType keeps 1325,
            // the rest stay null, and sendGetAgents still runs with those values.
            option = (IMPlusManager.InternalOption) intent.getSerializableExtra("option");
            if (option != null) {
                bizType = option.bizType;
                pageCode = option.pageCode;
                channel = option.bu;
                preSale = option.preSale;
                orderJson = option.orderInfo;
                aiParam = option.aiParam;
                oriToken = option.originToken;
                if (aiParam != null) {
                    // This profile string is later combined with the token, page code and channel
                    // in sendGetAgents.
                    oriProfile = aiParam.getString("profile");
                }
            }
        }

        setContentView(R.layout.imkit_activity_exclusive_agent_select);
        titleBar = findViewById(R.id.page_title);
        titleBar.setOnTitleClickListener(new IMKitVariedTitleBar.OnTitleClickListener() {
            @Override
            public void onBackClick() {
                logAgentAction("c_implus_quitchooseagent", 0, null);
                onBackPressed();

            }

            @Override
            public void onTitleTextClick() {

            }
        });
        agentListView = findViewById(R.id.exclusive_agent_list);
        // Keeps a running sum of vertical deltas so the title bar gets the total offset from the
        // top, not each event's delta; scrolls of 30 then -10 pass 30 then 20.
        agentListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            int scrollOffset = 0;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                scrollOffset += dy;
                titleBar.onChange(scrollOffset);

            }
        });
        agentAdapter = new ExclusiveAgentAdapter(this);
        agentListView.setLayoutManager(new FixedLinearLayoutManager(this));
        agentListView.setAdapter(agentAdapter);

        agentAdapter.setAgentClickListener(new ExclusiveAgentAdapter.AgentClickListener() {
            @Override
            public void onAsk(int position, Agent agent) {
                logAgentAction("c_implus_talkwithit", position, agent);
                ChatCommonUtil.showToast(StringResUtil.getString2(R.string.imkit_ask) + agent.nick);
                if (option != null) {
                    // Marks the chosen agent on the shared option before starting the chat, so the
                    // chat opens for that agent.
                    option.exclusiveAgentUid = agent.uid;
                }

                IMPlusManager.startChatForAgent(ExclusiveAgentSelectActivity.this, option, new IMResultCallBack() {
                    @Override
                    public void onResult(ErrorCode errorCode, Object response, Exception exception) {
                        if (errorCode != ErrorCode.SUCCESS) {
                            ChatCommonUtil.showCommonErrorToast();
                        }
                        // Closes this page whether or not the chat started; on failure a generic
                        // error toast is shown first.
                        finish();
                    }
                });

            }

            @Override
            public void onDetail(int position, Agent agent) {

                logAgentAction("c_implus_agentdetail", position, agent);
                Intent intent = new Intent(ExclusiveAgentSelectActivity.this, ExclusiveAgentDetailActivity.class);
                intent.putExtra("agentDetailKey", agent);
                intent.putExtra("chatOptionKey", option);
                startActivity(intent);


            }

            @Override
            public void onFavoriteItemClick() {

                Intent intent = new Intent(ExclusiveAgentSelectActivity.this, FavoriteAgentListActivity.class);
                // The favorites go out as a parcelable list, so the new page gets whatever the
                // favorites request had loaded by the time of the click.
                intent.putParcelableArrayListExtra("FavoriteList", favoriteList);
                intent.putExtra("InternalOption", option);
                startActivity(intent);


            }
        });

        // Both requests are asynchronous, so the setData below runs before either returns and
        // shows agentListData, which onCreate leaves unset; the loaded list arrives later through
        // handleAgentsResult.
        sendGetAgents();
        getFavorites();
        agentAdapter.setData(agentListData, true, isTransparentStatusBarSupported);
    }

    private void makeFakeData() {
        agentListData = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            Agent agent = new Agent();
            agent.nick = "游游机器人 " + i;
            agent.ext = new Agent.AgentExt();
            agent.ext.tags = "好评满满,资深专业";
            agent.ext.positiveRate = "0.95";
            agent.ext.serveCount = "5647";
            agent.ext.serveCountForMe = "30";
            agentListData.add(agent);
        }
    }

    /**
     * Builds the page code from bizType; bizType 1325 gives "implus_chooseagent_1325". It is used
     * as the page code inside the request profile.
     */
    public String generatePageCode() {
        return "implus_chooseagent_" + bizType;
    }

    /**
     * Logs a click event on the network thread, and an empty code logs nothing. With an agent it
     * adds the 1-based position, uid and a status string; without one, as on the back click, only
     * bizType is logged.
     */
    private void logAgentAction(String code, int pos, Agent agent) {
        if (!TextUtils.isEmpty(code)) {

            ThreadUtils.runOnNetwork(new Runnable() {
                @Override
                public void run() {
                    Map<String, Object> map = new HashMap<>();
                    map.put("bizType", bizType);
                    if (agent != null) {
                        map.put("sequence", pos + 1);
                        map.put("agentuid", agent.uid);
                        String status = "";
                        if (agent.ext != null) {
                            status += agent.ext.tags;
                            // Appends the stats after the tags, so tags "a,b" give
                            // "a,b_<rate>_<serveCount>_<serveCountForMe>_<status>"; with ext null
                            // the status stays empty.
                            status += String.format("_%s_%s_%s_%s", agent.ext.getPositiveRateStr(), agent.ext.serveCount, agent.ext.serveCountForMe, String.valueOf(agent.status));
                        }
                        map.put("status", status);
                    }
                    IMActionLogUtil.logCode(code, map);
                }
            });
        }
    }

    /**
     * Logs one trace covering all agents shown. amount is the list size, or 0 for null, and each
     * non-null agent gets a key by 1-based position, such as "1agent" and "2agent". All values are
     * strings.
     */
    private void logAgentShow(List<Agent> datas) {
        // 一个埋点带多个agent信息
        Map<String, Object> map = new HashMap<>();
        map.put("bizType", String.valueOf(bizType));
        map.put("amount", String.valueOf(datas != null ? datas.size() : 0));
        if (datas != null && datas.size() > 0) {
            for (int i = 0; i < datas.size(); i++) {
                Agent agent = datas.get(i);
                if (agent != null) {
                    String detail = "";
                    if (agent.ext != null) {
                        // Counts at most two tags: none gives "0_0", one gives "1_0", two give
                        // "1_1", and three or more keep "0_0".
                        String tagSummary = "0_0";
                        if (!TextUtils.isEmpty(agent.ext.tags)) {
                            String[] split = agent.ext.tags.split(",");
                            if (split != null) {
                                if (split.length == 1) {
                                    tagSummary = "1_0";
                                } else if (split.length == 2) {
                                    tagSummary = "1_1";
                                }
                            }
                        }
                        // For uid u1 with tags "a,b" this gives
                        // "u1_1_1_<rate>_<serveCount>_<serveCountForMe>"; an agent with no ext
                        // logs an empty string.
                        detail = String.format("%s_%s_%s_%s_%s", agent.uid, tagSummary, agent.ext.getPositiveRateStr(), agent.ext.serveCount, agent.ext.serveCountForMe);
                    }
                    map.put((i + 1) + "agent", detail);
                }
            }
        }
        IMActionLogUtil.logTrace("o_implus_chooseagent", map);
    }

    private void sendGetAgents() {

        // The profile sent with the request is oriProfile extended by IMPlusUtil with the token,
        // this page's code and the channel.
        String profile = IMPlusUtil.addCoordinateToProfile(oriProfile, oriToken, generatePageCode(), channel);
        ExclusiveAgentAPI.GetCandidateAgentsRequest request;
        request = new ExclusiveAgentAPI.GetCandidateAgentsRequest(bizType, pageCode, channel, preSale, orderJson, profile);
        IMHttpClientManager.instance().sendRequest(request, ExclusiveAgentAPI.GetCandidateAgentsResponse.class, new IMResultCallBack() {
            @Override
            public void onResult(ErrorCode errorCode, Object response, Exception exception) {
                handleAgentsResult(errorCode, (ExclusiveAgentAPI.GetCandidateAgentsResponse) response, exception);

            }

            public void handleAgentsResult(ErrorCode errorCode, final ExclusiveAgentAPI.GetCandidateAgentsResponse response, Exception exception) {
                // The show trace is logged for every result, failures included, and a null
                // response counts as zero agents.
                logAgentShow(response != null ? response.agents : null);
                if (errorCode == ErrorCode.SUCCESS) {
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The adapter is updated through the UI thread because the HTTP
                            // callback is not assumed to run there.
                            agentAdapter.setData(response.agents, false, isTransparentStatusBarSupported);
                        }
                    });

                } else {
                    ChatCommonUtil.showCommonErrorToast();
                }
            }
        });
    }

    private void getFavorites() {
        FavoriteAPI.GetFavoritesRequest request;
        request = new FavoriteAPI.GetFavoritesRequest();
        IMHttpClientManager.instance().sendRequest(request, FavoriteAPI.GetFavoriteResponse.class, new IMResultCallBack() {
            @Override
            public void onResult(ErrorCode errorCode, Object response, Exception exception) {
                handleFavoritesResult(errorCode, (FavoriteAPI.GetFavoriteResponse) response, exception);
            }

            public void handleFavoritesResult(ErrorCode errorCode, final FavoriteAPI.GetFavoriteResponse response, Exception exception) {
                // A failure, a null response or a null favorites list leaves favoriteList and the
                // count untouched and shows no toast.
                if (errorCode == ErrorCode.SUCCESS && response != null && agentAdapter != null && response.favorites != null) {
                    // setData and the list run on the UI thread, so the count and the list change there too.
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                    if (favoriteList != null) favoriteList.clear();
                    favoriteList.addAll(response.favorites);
                    // The count is passed as text, so three favorites give "3";
                    // notifyDataSetChanged redraws the row that shows it.
                    agentAdapter.setFavoriteNum("" + response.favorites.size());
                    agentAdapter.notifyDataSetChanged();
                        }
                    });

                }
            }
        });
    }

}
