/*
 * Shows a profile page for one agent passed in the launching Intent and lets the user start a chat
 * with that agent. onCreate reads the Agent and chat options from the extras and finishes if the
 * intent or agent is missing. It then binds the views, sends a detail request and fills the views
 * from the intent data through initData. A successful response replaces the agent field, and
 * initData runs again on the UI thread. The ask button copies the agent uid into the options and
 * starts the chat through IMPlusManager.
 */
package ctrip.android.imkit.ai;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import ctrip.android.imkit.BaseActivity;
import ctrip.android.imkit.R;
import ctrip.android.imkit.ai.adaptar.ExclusiveAgentAlbumAdapter;
import ctrip.android.imkit.dependent.ChatCommonUtil;
import ctrip.android.imkit.dependent.ChatStatusBarUtil;
import ctrip.android.imkit.manager.IMPlusManager;
import ctrip.android.imkit.utils.CustomAIModelUtil;
import ctrip.android.imkit.utils.IMImageLoaderUtil;
import ctrip.android.imkit.widget.IMKitGridView;
import ctrip.android.imkit.widget.IMKitVariedTitleBar;
import ctrip.android.imkit.widget.IMScrollView;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.communication.http.IMHttpClientManager;
import ctrip.android.imlib.sdk.implus.ai.Agent;
import ctrip.android.imlib.sdk.implus.ai.ExclusiveAgentAPI;
import ctrip.android.imlib.sdk.utils.ThreadUtils;
import ctrip.android.kit.utils.StringResUtil;
import ctrip.android.kit.widget.IMButton;
import ctrip.android.kit.widget.IMTextView;

public class ExclusiveAgentDetailActivity extends BaseActivity {

    /**
     * Extra keys for the launching Intent; the values must be a Serializable Agent and an
     * IMPlusManager.InternalOption.
     */
    public static final String agentDataKey = "agentDetailKey";
    public static final String chatOptionKey = "chatOptionKey";

    private IMKitVariedTitleBar titleBar;
    private IMScrollView dataScroller;
    private ImageView agentAvatar;
    private IMTextView agentName;
    private LinearLayout tagsLayout;
    private LinearLayout detailsLayout;
    private IMKitGridView agentAlbum;
    private IMButton agentAsk;

    private Agent agent;
    private IMPlusManager.InternalOption option;
    /**
     * Stays 0 when no options were passed, so the page code then ends in "0".
     */
    private int bizType;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Finishing and returning here stops the later view and agent code from running with
        // nothing to show.
        if (intent == null) {
            finish();
            return;
        }
        agent = (Agent) intent.getSerializableExtra(agentDataKey);
        option = (IMPlusManager.InternalOption) intent.getSerializableExtra(chatOptionKey);
        // Options are optional; without them bizType keeps its default.
        if (option != null) {
            bizType = option.bizType;
        }
        if (agent == null) {
            finish();
            return;
        }
        setContentView(R.layout.imkit_activity_exclusive_agent_detail);
        titleBar = findViewById(R.id.page_title);
        ChatStatusBarUtil.resumeStatusBar(this, false, titleBar, findViewById(R.id.chat_status_bar_view));
        dataScroller = findViewById(R.id.page_scroller);

        agentAvatar = findViewById(R.id.agent_avatar);
        agentName = findViewById(R.id.agent_name);

        tagsLayout = findViewById(R.id.agent_tags);
        detailsLayout = findViewById(R.id.agent_details);
        agentAlbum = findViewById(R.id.agent_album);
        agentAsk = findViewById(R.id.agent_ask);


        agentAsk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without options the uid is not recorded and startChatForAgent receives null; its
                // result callback does nothing.
                if (option != null) {
                    option.exclusiveAgentUid = agent.uid;
                }
                IMPlusManager.startChatForAgent(ExclusiveAgentDetailActivity.this, option, new IMResultCallBack() {
                    @Override
                    public void onResult(ErrorCode errType, Object callBackData, Exception exception) {

                    }
                });
            }
        });

        // The localized title template is filled with the agent's nick.
        titleBar.setTitleText(String.format(StringResUtil.getString2(R.string.key_commons_main_title_star_home_page), agent.nick));
        titleBar.setOnTitleClickListener(new IMKitVariedTitleBar.OnTitleClickListener() {
            @Override
            public void onBackClick() {
                onBackPressed();
            }

            @Override
            public void onTitleTextClick() {

            }
        });
        dataScroller.setOnScrollListener(new IMScrollView.OnScrollListener() {
            @Override
            public void onScroll(int l, int t, int oldl, int oldt) {
                // The vertical scroll offset is passed to the title bar so it can change its
                // appearance as the page scrolls.
                titleBar.onChange(t);
            }
        });
        sendGetAgentDetail();
        initData();
    }

    private void initData() {
        if (agent != null) {
            agentName.setText(agent.nick);

            IMImageLoaderUtil.displayChatAvatar(agent.avatar, agentAvatar);

            LayoutInflater inflater = LayoutInflater.from(this);
            // Details and tags are built by inflating views from agent.ext into the two layouts.
            CustomAIModelUtil.addAgentDetails(inflater, detailsLayout, agent.ext, 2);
            CustomAIModelUtil.addAgentTags(inflater, tagsLayout, agent.ext, false);

            ExclusiveAgentAlbumAdapter albumAdapter = new ExclusiveAgentAlbumAdapter(this);
            albumAdapter.setItemClickListener(new ExclusiveAgentAlbumAdapter.ItemClickListener() {
                @Override
                public void onClick() {
                    ChatCommonUtil.showToast("item Clicked");
                }
            });
            agentAlbum.setAdapter(albumAdapter);
            // Images are handed over after the adapter is attached, so the grid shows them as soon
            // as setData takes effect.
            albumAdapter.setData(agent.images);
        }
    }

    public String generatePageCode() {
        // For example bizType 1356 gives "implus_agenthomepage_1356".
        return "implus_agenthomepage_" + bizType;
    }

    ////////////////////////network request////////////////////////

    private void sendGetAgentDetail() {

        // Uses the uid from the intent's agent, which onCreate has already checked for null.
        IMHttpClientManager.instance().sendRequest(new ExclusiveAgentAPI.ViewAgentRequest(agent.uid), ExclusiveAgentAPI.ViewAgentResponse.class, new IMResultCallBack() {
            @Override
            public void onResult(ErrorCode errType, Object callBackData, Exception exception) {
                refreshDataOnResult(errType, (ExclusiveAgentAPI.ViewAgentResponse) callBackData, exception);
            }

            public void refreshDataOnResult(ErrorCode errorType, final ExclusiveAgentAPI.ViewAgentResponse callBackData, Exception exception) {
                // A failed request keeps the intent data.
                if (errorType == ErrorCode.SUCCESS && callBackData != null && callBackData.agent != null) {
                    ExclusiveAgentDetailActivity.this.agent = callBackData.agent;
                }
                // initData runs again on every response, including failures. The callback thread
                // is not assumed, so the view work is posted to the UI thread.
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initData();
                    }
                });
            }
        });
    }
}
