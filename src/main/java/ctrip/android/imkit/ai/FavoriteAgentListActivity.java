/*
 * Shows the favorite agents passed in by ExclusiveAgentSelectActivity, or an empty-state message
 * when that list is missing or empty. The list and the chat option both come from intent extras.
 * Tapping an item opens AgentProfileActivity for that agent, and the consult action starts a chat
 * directly. Both actions first write the chosen agent's uid into the shared option, and they do
 * nothing when no option was passed.
 */
package ctrip.android.imkit.ai;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ctrip.android.imkit.BaseActivity;
import ctrip.android.imkit.R;
import ctrip.android.imkit.ai.adaptar.FavoriteAgentAdapter;
import ctrip.android.imkit.dependent.ChatCommonUtil;
import ctrip.android.imkit.dependent.ChatStatusBarUtil;
import ctrip.android.imkit.manager.IMPlusManager;
import ctrip.android.imkit.widget.IMKitFontView;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.implus.ai.Favorite;
import ctrip.android.kit.utils.StringResUtil;
import ctrip.android.kit.utils.IconFont;
import ctrip.android.kit.widget.IMTextView;

import java.util.List;

public class FavoriteAgentListActivity extends BaseActivity {

    private RecyclerView favoriteRecyclerV;
    private ViewStub emptyViewStub;
    /**
     * The option read from the intent; its exclusiveAgentUid is overwritten on each item tap or
     * consult.
     */
    private IMPlusManager.InternalOption option;

    private View emptyView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent == null) {
            finish();
        }
        // These keys must match the ones ExclusiveAgentSelectActivity writes: "FavoriteList" and
        // "InternalOption".
        List<Favorite> favList = intent.getParcelableArrayListExtra("FavoriteList");
        option = (IMPlusManager.InternalOption) intent.getSerializableExtra("InternalOption");

        setContentView(R.layout.imkit_activity_favorite_agent);
        ChatStatusBarUtil.resumeStatusBarWithExtraView(this, true, findViewById(R.id.chat_status_bar_view));
        favoriteRecyclerV = findViewById(R.id.agent_fav_recycler);
        emptyViewStub = findViewById(R.id.agent_empty_stub);

        IMKitFontView backBtn = findViewById(R.id.favorite_back);
        backBtn.setCode(IconFont.iconGlyph21);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // A null or empty list takes the else branch and shows the empty state instead of the
        // list.
        if (favList != null && favList.size() != 0) {
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
            favoriteRecyclerV.setLayoutManager(linearLayoutManager);
            FavoriteAgentAdapter adapter = new FavoriteAgentAdapter(this, favList);
            adapter.setFavoriteAgentListener(new FavoriteAgentAdapter.FavoriteAgentListener() {
                @Override
                public void onItemClick(Favorite favorite, int pos) {
                    if (option != null) {

                        Intent intent = new Intent(FavoriteAgentListActivity.this, AgentProfileActivity.class);
                        // The profile page gets the agent id and the option, whose
                        // exclusiveAgentUid is already set to that same id.
                        intent.putExtra("agentId", favorite.agentUid);
                        option.exclusiveAgentUid = favorite.agentUid;
                        intent.putExtra("agent_chatOption", option);
                        startActivity(intent);
                    }
                }

                @Override
                public void onConsult(Favorite favorite, int pos) {

                    if (option != null) {
                        option.exclusiveAgentUid = favorite.agentUid;
                        IMPlusManager.startChatForAgent(FavoriteAgentListActivity.this, option, new IMResultCallBack() {
                            @Override
                            public void onResult(ErrorCode errorCode, Object response, Exception exception) {
                                if (errorCode != ErrorCode.SUCCESS) {
                                    ChatCommonUtil.showCommonErrorToast();
                                }
                                // The screen closes after the chat attempt whether it succeeded or
                                // not.
                                finish();
                            }
                        });
                    }

                }

            });


            favoriteRecyclerV.setAdapter(adapter);
        } else {
            //空态
            if (emptyView == null) {
                // A ViewStub can be inflated only once, so the inflated view is kept in emptyView
                // and reused.
                emptyView = emptyViewStub.inflate();
            }
            IMTextView emptyV = emptyView.findViewById(R.id.empty_text);
            emptyV.setText(StringResUtil.getString2(R.string.key_im_servicechat_favorite_noresult));
            // Hides the list so only the empty message remains visible.
            favoriteRecyclerV.setVisibility(View.GONE);
        }

    }

}
