/*
 * Binds a custom chat message whose JSON content holds a list of actions under ext.actions,
 * showing them as a horizontal row of cards, or hiding the item when none parse. Each bind
 * rebuilds the adapter and layout manager and replaces the scroll listener. A card tap logs the
 * action's name and 1-based position, then opens its URL. Each scroll that comes to rest logs a
 * direction.
 */
package ctrip.android.imkit.widget.chat;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import ctrip.android.imkit.R;
import ctrip.android.imkit.adapter.ChatWaitingActionAdapter;
import ctrip.android.imkit.dependent.ChatH5Util;
import ctrip.android.imkit.utils.DensityUtils;
import ctrip.android.imkit.utils.IMLogWriterUtil;
import ctrip.android.imkit.utils.Utils;
import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imkit.widget.FixedLinearLayoutManager;
import ctrip.android.imlib.sdk.implus.ai.WaitAction;
import ctrip.android.imlib.sdk.model.IMCustomMessage;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ChatWaitingMsgNewHolder extends BaseChatNoticeMessageHolder<IMCustomMessage> {

    /**
     * Kept for building the adapter and layout manager, and for opening URLs from card clicks.
     */
    private Context mContext;
    /**
     * Reset on every bind; the click listener looks up the tapped action here to find its
     * position, so it must stay the list the adapter shows.
     */
    private List<WaitAction> waitActions;
    private RecyclerView actionList;
    public ChatWaitingMsgNewHolder(Context context) {
        super(context, R.layout.imkit_chat_item_waiting_new);
        mContext = context;
        actionList = (RecyclerView) itemView.findViewById(R.id.waiting_action_list);
        // A 53dp left inset and a divider-sized bottom inset; with clipping to padding off, cards
        // scroll under the left inset instead of being cut at it.
        actionList.setPadding(DensityUtils.dp2px(53), 0, 0, DensityUtils.getPxForRes(R.dimen.imkit_new_msg_vertical_divider));
        actionList.setClipToPadding(false);
    }

    @Override
    public void setData(ImkitChatMessage imkitChatMessage, IMCustomMessage atomMessage) {
        super.setData(imkitChatMessage, atomMessage);
        // Cleared first so that a failed parse hides the item instead of showing the previous
        // message's actions.
        waitActions = null;
        // Any missing piece, such as null content or no ext object, throws inside the try and
        // lands in the catch, leaving the list null.
        try{
            String content = atomMessage.getContent();
            JSONObject object = JSONObject.parseObject(content);
            String actionStr = object.getJSONObject("ext").getString("actions");
            waitActions = JSON.parseArray(actionStr, WaitAction.class);
        }catch (Exception e) {
            e.printStackTrace();
        }
        if(Utils.emptyList(waitActions)) {
            setVisibility(false);
        } else {
            setVisibility(true);
            ChatWaitingActionAdapter adapter = new ChatWaitingActionAdapter(mContext);
            adapter.setItemClickListener(new ChatWaitingActionAdapter.ItemClickListener() {
                @Override
                public void onClick(WaitAction waitAction) {
                    // indexOf gives the first equal entry's index, so the first card logs 1 and
                    // the third logs 3.
                    IMLogWriterUtil.logWaitingActions(presenter, "c_implus_queue_card", null, waitAction.name, waitActions.indexOf(waitAction)+1);
                    ChatH5Util.openUrl(mContext, waitAction.appUrl);
                }
            });
            actionList.setAdapter(adapter);
            FixedLinearLayoutManager layoutManager = new FixedLinearLayoutManager(mContext);
            layoutManager.setOrientation(RecyclerView.HORIZONTAL);
            actionList.setLayoutManager(layoutManager);
            // scrollOffset is a running total of dx. At each idle it is
            // compared with the value saved at the previous idle. For example, a total of 12 against
            // a saved 0 logs "left", and 12 is then saved.
            actionList.clearOnScrollListeners();
            actionList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                // Fresh for each bind, so both totals restart at 0 for each message.
                int scrollOffset = 0;
                int previousOffset = 0;
                @Override
                public void onScrolled(@NonNull @NotNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    scrollOffset += dx;
                }

                @Override
                public void onScrollStateChanged(@NonNull @NotNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    if(newState == RecyclerView.SCROLL_STATE_IDLE) {
                        logScrollDirection();
                    }
                }

                private void logScrollDirection() {
                    // A difference of 0, meaning an idle with no movement since the last one, also
                    // takes the right branch.
                    IMLogWriterUtil.logWaitingActions(presenter, "c_implus_queue_card_turn", (scrollOffset - previousOffset) > 0 ? "left" : "right", null, null);
                    previousOffset = scrollOffset;
                }
            });
            // The data goes in after the adapter and layout manager are attached.
            adapter.setData(waitActions);
        }
    }
}
