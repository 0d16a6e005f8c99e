/*
 * Shows the profile page of one agent: avatar, nickname, tags, details, image album, gift list,
 * optional hometown, constellation and hobby fields, a favorite toggle and a send button. onCreate
 * reads the agent id and chat option from the launching Intent and finishes when the Intent or id
 * is missing. It then binds the views and fires two independent HTTP requests, one for the agent
 * record and one for its favorite state. Callbacks switch to the main thread: a good agent
 * response fills the page through initData, and a bad one shows an error text. The favorite state
 * lives in favoriteLayout's tag, which both favorite requests update and the click handler reads.
 */
package ctrip.android.imkit.ai;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ctrip.android.imkit.BaseActivity;
import ctrip.android.imkit.R;
import ctrip.android.imkit.ai.adaptar.AgentGiftAdapter;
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
import ctrip.android.imlib.sdk.implus.ai.FavoriteAPI;
import ctrip.android.imlib.sdk.utils.StringUtil;
import ctrip.android.imlib.sdk.utils.ThreadUtils;
import ctrip.android.kit.utils.StringResUtil;
import ctrip.android.kit.widget.IMButton;
import ctrip.android.kit.widget.IMTextView;

public class AgentProfileActivity  extends BaseActivity {
    private IMKitVariedTitleBar titleBar;
    private IMScrollView dataScroller;
    private ImageView agentAvatar;
    private IMTextView agentName;
    private LinearLayout tagsLayout;
    private LinearLayout detailsLayout;
    private IMKitGridView agentAlbum;
    private RecyclerView giftRecyclerView;
    private ViewStub emptyViewStub;
    private View emptyView;
    /**
     * Set only from a successful view-agent response, before initData is posted. initData reads it
     * without a null check.
     */
    private Agent agent;
    private IMTextView homeTownText;
    private IMTextView constellationText;
    private IMTextView hobbyText;
    private View favoriteLayout;
    private IMTextView favoriteTextView;
    private RadioButton favoriteView;
    private IMButton sendBtn;
    private View bottomLayout;
    private View loadingView;
    private IMTextView errorView;
    private View moreTitleView;
    private View moreDivideView;
    private View moreView;
    private View hometownName;
    private View constellationName;
    private View hobbyName;
    private View albumTitle;
    private View albumDivider;

    /**
     * Intent extra key for the required agent id; without it the activity finishes at once.
     */
    public  static  final String AGENT_ID = "agentId";
    /**
     * Intent extra key for a serialized IMPlusManager.InternalOption. It supplies bizType and is
     * passed on when a chat is started.
     */
    public static final String AGENT_CHAT_OPTION = "agent_chatOption";
    private IMPlusManager.InternalOption option;
    private String agentId;
    /**
     * Handle of the pending favorite-check request, kept so onDestroy can cancel it. It is cleared
     * when the response arrives.
     */
    private String checkFavReq;
    /**
     * Stays 0 when no option is passed, which makes the page code "implus_agenthomepage_0".
     */
    private int bizType;
    /**
     * Favorite state values, stored as the Integer tag of favoriteLayout and sent in the
     * add-favorite request.
     */
    private final  int FAVORITE_NO = 0;
    private final int FAVORITE_YES = 1;
    /**
     * Intent extra key. When it is true, the send button closes this page instead of starting a
     * new chat.
     */
    public  static final String  FROM_CHAT_PAGE = "from_chat_page";
    private boolean isFromChatPage = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent == null){
            finish();
            return;
        }
        agentId = intent.getStringExtra(AGENT_ID);
        isFromChatPage = intent.getBooleanExtra(FROM_CHAT_PAGE, false);
        if (agentId == null){
            finish();
            return;
        }
        // The option may be absent; bizType then keeps its default.
        option = (IMPlusManager.InternalOption)intent.getSerializableExtra(AGENT_CHAT_OPTION);
        if(option != null){
            bizType = option.bizType;
        }
        setContentView(R.layout.imkit_activity_agent_profile);
        titleBar = (IMKitVariedTitleBar) findViewById(R.id.agent_profile_title);
        dataScroller = (IMScrollView) findViewById(R.id.agent_page_scroller);
        agentAvatar = (ImageView) findViewById(R.id.agent_avatar);
        agentName = (IMTextView) findViewById(R.id.agent_name);
        tagsLayout = (LinearLayout) findViewById(R.id.agent_tags);
        detailsLayout = (LinearLayout) findViewById(R.id.agent_details);
        agentAlbum = (IMKitGridView) findViewById(R.id.agent_album_grid);
        giftRecyclerView = (RecyclerView) findViewById(R.id.agent_gift_recycler);
        emptyViewStub = (ViewStub) findViewById(R.id.agent_empty_stub);
        homeTownText = (IMTextView) findViewById(R.id.hometown_text);
        constellationText = (IMTextView) findViewById(R.id.constellation_text);
        hobbyText = (IMTextView) findViewById(R.id.hobby_text);
        favoriteLayout = findViewById(R.id.agent_favorite_layout);
        favoriteTextView = (IMTextView) findViewById(R.id.agent_favorite_text);
        favoriteView = (RadioButton)findViewById(R.id.agent_favorite_btn);
        // Starting as not favorited gives the click handler's int cast a non-null tag. A tap that
        // comes before the check request answers sends FAVORITE_YES.
        favoriteLayout.setTag(FAVORITE_NO);
        favoriteView.setChecked(false);
        sendBtn = (IMButton) findViewById(R.id.agent_send_btn);
        bottomLayout = findViewById(R.id.agent_send_layout);
        loadingView = findViewById(R.id.agent_profile_loading);
        errorView = (IMTextView) findViewById(R.id.error_text);
        moreTitleView =  findViewById(R.id.profile_more_title);
        moreDivideView = findViewById(R.id.profile_more_divide);
        moreView = findViewById(R.id.agent_profile_more);
        hometownName = findViewById(R.id.hometown_name);
        constellationName = findViewById(R.id.constellation_name);
        hobbyName = findViewById(R.id.hobby_name);
        albumTitle = findViewById(R.id.agent_album_title);
        albumDivider = findViewById(R.id.agent_album_divider);

        // Both requests run concurrently and may finish in either order. The favorite tag is
        // updated independently of the agent data.
        reqAgentInfo(agentId);
        isFavorite(agentId);
        ChatStatusBarUtil.resumeStatusBar(this, false, titleBar, findViewById(R.id.chat_status_bar_view));
    }


    /**
     * Runs on the UI thread after agent is set. It swaps the spinner for the content, fills each
     * section from agent and agent.ext, hides sections with no data, and wires the click and
     * scroll listeners.
     */
    private void initData(){
        loadingView.setVisibility(View.GONE);
        dataScroller.setVisibility(View.VISIBLE);
        bottomLayout.setVisibility(View.VISIBLE);
        // The title format string receives the nickname as its only argument.
        titleBar.setTitleText(String.format(StringResUtil.getString2(R.string.key_commons_main_title_star_home_page), agent.nick));
        titleBar.setOnTitleClickListener(new IMKitVariedTitleBar.OnTitleClickListener(){
            @Override
            public void onBackClick() {
                onBackPressed();
            }

            @Override
            public void onTitleTextClick() {

            }
        });
        agentName.setText(agent.nick);
        IMImageLoaderUtil.displayChatAvatar(agent.avatar, agentAvatar);

        LayoutInflater inflater = LayoutInflater.from(this);
        CustomAIModelUtil.addAgentDetails(inflater,detailsLayout,agent.ext,2);
        CustomAIModelUtil.addAgentTags(inflater, tagsLayout,agent.ext, true);

        // A null or empty image list hides the album grid together with its title and divider.
        if(agent.images == null || agent.images.size() == 0){
            agentAlbum.setVisibility(View.GONE);
            albumTitle.setVisibility(View.GONE);
            albumDivider.setVisibility(View.GONE);
        } else {
            ExclusiveAgentAlbumAdapter albumAdapter = new ExclusiveAgentAlbumAdapter(AgentProfileActivity.this);
            albumAdapter.setItemClickListener(new ExclusiveAgentAlbumAdapter.ItemClickListener() {
                @Override
                public void onClick() {
                    ChatCommonUtil.showToast("item Clicked");
                }
            });
            agentAlbum.setAdapter(albumAdapter);
            albumAdapter.setData(agent.images);
        }


        // With no gifts, the ViewStub is inflated on first need and the result is kept in
        // emptyView, because a ViewStub can only be inflated once. The gift list is hidden in its
        // place.
        if (agent.gifts == null || agent.gifts.size() == 0){
            if (emptyView == null){
                emptyView = emptyViewStub.inflate();
            }
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setBackgroundColor(getResources().getColor(R.color.white));
            IMTextView emptyTextView = (IMTextView) emptyView.findViewById(R.id.empty_text);
            emptyTextView.setText(R.string.key_im_servicechat_homepage_nogift);
            giftRecyclerView.setVisibility(View.GONE);
        } else {
            // isShown is false when the view or any ancestor is not visible. In that case the list
            // is made visible and any earlier empty view is hidden.
            if (!giftRecyclerView.isShown()){
                giftRecyclerView.setVisibility(View.VISIBLE);
                if (emptyView != null){
                    emptyView.setVisibility(View.GONE);
                }
            }
            // Gifts scroll horizontally in a single row.
            LinearLayoutManager linearLayoutManager =  new LinearLayoutManager(this);
            linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            giftRecyclerView.setLayoutManager(linearLayoutManager);
            AgentGiftAdapter  giftAdapter = new AgentGiftAdapter(this,agent.gifts);
            giftRecyclerView.setAdapter(giftAdapter);
        }

        // agent.ext must be non-null here. Each flag decides whether its label and value pair is
        // hidden.
        boolean noHomeTown = StringUtil.isEmptyInNull(agent.ext.hometown);
        boolean noConstellation = StringUtil.isEmptyInNull(agent.ext.constellation);
        boolean noHobby = StringUtil.isEmptyInNull(agent.ext.hobby);

        if (noHomeTown){
            hometownName.setVisibility(View.GONE);
            homeTownText.setVisibility(View.GONE);
        } else {
            homeTownText.setText(agent.ext.hometown);
        }
        if (noConstellation){
            constellationName.setVisibility(View.GONE);
            constellationText.setVisibility(View.GONE);
        } else {
            constellationText.setText(agent.ext.constellation);
        }
        if (noHobby){
            hobbyName.setVisibility(View.GONE);
            hobbyText.setVisibility(View.GONE);
        } else {
            hobbyText.setText(agent.ext.hobby);
        }
        // When all three fields are absent, the whole "more" section is hidden along with its
        // title and divider.
        if (noHomeTown && noConstellation && noHobby){
            moreView.setVisibility(View.GONE);
            moreTitleView.setVisibility(View.GONE);
            moreDivideView.setVisibility(View.GONE);
        }

        favoriteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The layout stays unclickable until the add-favorite response arrives, so
                // repeated taps cannot send overlapping requests. handleAddFavoriteResult
                // re-enables it whatever the result.
                v.setClickable(false);
                try {
                    // The tag holds the current state, and the request asks for the opposite: tag
                    // 1 sends 0, and tag 0 sends 1. The view changes only after the server
                    // confirms.
                    final int  favoriteTag = (int) v.getTag();
                    addFavorite(agentId, favoriteTag == FAVORITE_YES? FAVORITE_NO : FAVORITE_YES);

                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When opened from a chat page, finishing returns to that chat. Otherwise a chat
                // with the agent is started using the option from the Intent.
                if (isFromChatPage){
                    finish();
                } else {
                    IMPlusManager.startChatForAgent(AgentProfileActivity.this, option, new IMResultCallBack() {
                        @Override
                        public void onResult(ErrorCode errorCode, Object o, Exception e) {

                        }
                    });
                }
            }
        });

        dataScroller.setOnScrollListener(new IMScrollView.OnScrollListener(){
            @Override
            public void onScroll(int l, int t, int oldl, int oldt) {
                // Passes the vertical scroll offset to the title bar.
                titleBar.onChange(t);
            }
        });
    }

    /**
     * Runs when the agent fetch fails. It replaces the spinner with the error text and a generic
     * title; initData is never called, so the content and bottom views are left untouched.
     */
    private void getAgentInfoFailed(String msg){
        loadingView.setVisibility(View.GONE);
        titleBar.setTitleText(StringResUtil.getString2(R.string.imkit_agent_profile_title));
        errorView.setVisibility(View.VISIBLE);
        errorView.setText(msg);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the favorite-check request is tracked, and only while it is pending, because its
        // handler clears checkFavReq.
        if (!StringUtil.isEmpty(checkFavReq)) {
            IMHttpClientManager.instance().cancelRequest(checkFavReq);
        }
    }

    /**
     * For example, bizType 12 gives "implus_agenthomepage_12".
     */
    public String generatePageCode() {
        return "implus_agenthomepage_"+ bizType;
    }

    private void reqAgentInfo(String agentId){
        ExclusiveAgentAPI.ViewAgentRequest viewAgentRequest = new ExclusiveAgentAPI.ViewAgentRequest(agentId);
        IMHttpClientManager.instance().sendRequest(viewAgentRequest, ExclusiveAgentAPI.ViewAgentResponse.class, new IMResultCallBack() {
            @Override
            public void onResult(ErrorCode errorType, Object o, Exception error) {
               handleViewAgentResult(errorType, (ExclusiveAgentAPI.ViewAgentResponse)o, error);
            }


            private void handleViewAgentResult(ErrorCode errorType, ExclusiveAgentAPI.ViewAgentResponse responseModel, Exception error) {
                // Success needs transport success, a non-null response and status, status code 0
                // and a non-null agent. Anything else shows the failure text.
                if (errorType == ErrorCode.SUCCESS && responseModel != null && responseModel.status != null && responseModel.status.code == 0 && responseModel.agent != null) {
                    // Assigned on the callback thread before posting, so initData sees it when the
                    // runnable runs.
                    agent = responseModel.agent;
                    ThreadUtils.runOnUiThread(new Runnable() { // 切到主线程操作UI
                        @Override
                        public void run() {
                            initData();
                        }
                    });
                } else {
                    ThreadUtils.runOnUiThread(new Runnable() { // 切到主线程操作UI
                        @Override
                        public void run() {
                            getAgentInfoFailed(StringResUtil.getString2(R.string.imkit_agent_profile_get_info_failed));
                        }
                    });
                }
            }
        });
    }


    /**
     * favorite is the target state, FAVORITE_YES or FAVORITE_NO, sent to the server.
     */
    private void addFavorite(final String agentId, final int favorite){
        FavoriteAPI.AddFavoriteRequest addFavoriteRequest = new FavoriteAPI.AddFavoriteRequest(agentId,favorite);
        IMHttpClientManager.instance().sendRequest(addFavoriteRequest, FavoriteAPI.AddFavoriteResponse.class, new IMResultCallBack() {
            @Override
            public void onResult(ErrorCode errorType, Object o, Exception error) {
                handleAddFavoriteResult(errorType, (FavoriteAPI.AddFavoriteResponse)o, error);
            }

            private void handleAddFavoriteResult(final ErrorCode errorType, final FavoriteAPI.AddFavoriteResponse responseModel, Exception error) {
                ThreadUtils.runOnUiThread(new Runnable() { // 切到主线程操作UI
                    @Override
                    public void run() {
                if (favoriteLayout != null) {
                    favoriteLayout.setClickable(true);
                }
                // On failure the tag and checkbox keep the old state, so the next tap asks for the
                // same change again.
                if (errorType == ErrorCode.SUCCESS && responseModel != null && responseModel.status != null && responseModel.status.code == 0) {
                    updateFavoriteView(favorite);
                }
                    }
                });
            }
        });
    }

    private void isFavorite(final String agentId){

        FavoriteAPI.CheckFavoriteRequest checkFavoriteRequest = new FavoriteAPI.CheckFavoriteRequest(agentId);
        checkFavReq =  IMHttpClientManager.instance().sendRequest(checkFavoriteRequest, FavoriteAPI.CheckFavoriteResponse.class, new IMResultCallBack() {

            @Override
            public void onResult(ErrorCode errorCode, Object o, Exception e) {
                handleCheckFavoriteResult(errorCode, (FavoriteAPI.CheckFavoriteResponse) o, e);
            }

            private void handleCheckFavoriteResult(ErrorCode errorType, FavoriteAPI.CheckFavoriteResponse responseModel, Exception error) {
                // Cleared first so onDestroy does not cancel a request that has already answered.
                checkFavReq = null;
                if (errorType == ErrorCode.SUCCESS && responseModel != null && responseModel.status != null && responseModel.status.code == 0) {
                    // The server value becomes the tag. Any value other than FAVORITE_YES displays
                    // as not favorited, and the next tap then sends FAVORITE_YES.
                    final int isFavorite = responseModel.isFavorite;
                    ThreadUtils.runOnUiThread(new Runnable() { // 切到主线程操作UI
                        @Override
                        public void run() {
                            updateFavoriteView(isFavorite);
                        }
                    });
                }
            }
        });
    }

    /**
     * Keeps the tag, checkbox and label in step. The tag is what the next click reads.
     */
    private void updateFavoriteView(int favorite){
        if (favoriteLayout != null) {
            favoriteLayout.setTag(favorite);
            if (favorite == FAVORITE_YES) {
                favoriteView.setChecked(true);
                favoriteTextView.setText(StringResUtil.getString2(R.string.key_im_servicechat_favorite_favorited));
            } else {
                favoriteView.setChecked(false);
                favoriteTextView.setText(StringResUtil.getString2(R.string.key_commons_popup_tip_comments_fav_op));
            }
        }
    }
}
