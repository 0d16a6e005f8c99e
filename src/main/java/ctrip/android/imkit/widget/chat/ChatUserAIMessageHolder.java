/*
 * Renders a robot reply as a vertical stack of views built from a JSON payload. Custom system
 * messages supply it through getExt, and custom messages through the "ext" object inside their
 * content. Parsed item lists are kept in a static map keyed by message id and shared by all
 * instances, so rebinding a message skips parsing. Each item's textType selects a divider, text,
 * image or paged question grid. Tapping a question or the agent text posts an AIChatQuestionEvent
 * on the event bus. The holder width comes from the inherited holderWidth and is applied again
 * after a configuration change.
 */
package ctrip.android.imkit.widget.chat;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSONObject;

import ctrip.android.imkit.R;
import ctrip.android.imkit.adapter.ChatQAMessageAdapter;
import ctrip.android.imkit.dependent.ChatH5Util;
import ctrip.android.imkit.manager.ChatMessageManager;
import ctrip.android.imkit.utils.DensityUtils;
import ctrip.android.imkit.utils.IMImageLoaderUtil;
import ctrip.android.imkit.utils.LogUtil;
import ctrip.android.imkit.utils.Utils;
import ctrip.android.imkit.viewmodel.ChatAIMessageModel;
import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imkit.viewmodel.events.AIChatQuestionEvent;
import ctrip.android.imkit.widget.IMKitGridView;
import ctrip.android.imkit.widget.emoji.EmotionPagerAdapter;
import ctrip.android.imkit.widget.emoji.IMKitIndicator;
import ctrip.android.imkit.widget.gallery.ViewPagerFixed;
import ctrip.android.imlib.sdk.implus.AIMsgModel;
import ctrip.android.imlib.sdk.implus.ai.AIQModel;
import ctrip.android.imlib.sdk.implus.ai.RobotMessageAPI;
import ctrip.android.imlib.sdk.manager.EventBusManager;
import ctrip.android.imlib.sdk.model.IMCustomMessage;
import ctrip.android.imlib.sdk.model.IMCustomSysMessage;
import ctrip.android.imlib.sdk.model.IMMessageContent;
import ctrip.android.kit.utils.StringResUtil;
import ctrip.android.kit.widget.IMTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * AI消息
 * 消息体比较复杂，会包含文本，图片，多级目录等等
 */

public class ChatUserAIMessageHolder extends BaseChatUserMessageHolder<IMMessageContent> {

    /**
     * Questions per grid page; with two columns, one page holds up to four rows.
     */
    public static final int ITEMS_PER_PAGE = 8;
    private Context context;
    private LayoutInflater inflater;
    private FrameLayout aiHolder;
    private LinearLayout contentLayout;

    /**
     * Static, so the cache is shared by every holder and outlives any one of them; it is created
     * on the first parse.
     */
    private static Map<String, List<ChatAIMessageModel.AIItemModel>> cacheModel;
    private ImkitChatMessage message;
    private IMMessageContent messageContent;
    /**
     * Items of the message currently bound; cleared at the start of each bind that has content.
     */
    private List<ChatAIMessageModel.AIItemModel> richModels;

    public ChatUserAIMessageHolder(Context context, boolean isSelf) {
        super(context, isSelf);
        this.context = context;
        inflater = LayoutInflater.from(context);
        aiHolder = itemView.findViewById(R.id.chat_ai_holder);
        contentLayout = itemView.findViewById(R.id.chat_ai_layout);
        // A long press opens the base class pop-up, whose entries come from getPopActions.
        contentLayout.setOnLongClickListener(onPopWindowLongClickListener);
        //first set fixed holder width
        if (holderWidth > 0) {
            // Applies the inherited holderWidth here when it is already positive, so the first
            // bind needs no layout change.
            ViewGroup.LayoutParams layoutParams = aiHolder.getLayoutParams();
            layoutParams.width = holderWidth;
            aiHolder.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void setData(ImkitChatMessage message, IMMessageContent messageContent) {
        // The base class binds its shared parts before the AI content is built.
        super.setData(message, messageContent);

        if (holderWidth == 0) { //the first init
            // generateMaxHolderWidth may return zero or less; the layout then keeps its own width
            // and the next bind tries again.
            holderWidth = generateMaxHolderWidth(context);
            if (holderWidth > 0) {
                ViewGroup.LayoutParams layoutParams = aiHolder.getLayoutParams();
                layoutParams.width = holderWidth;
                aiHolder.setLayoutParams(layoutParams);
            }
        } else if (configurationChanged && holderWidth > 0) { //config has been changed
            // After a configuration change, the inherited width is applied again; it is not
            // recomputed here.
            ViewGroup.LayoutParams layoutParams = aiHolder.getLayoutParams();
            layoutParams.width = holderWidth;
            aiHolder.setLayoutParams(layoutParams);
        }


        this.message = message;
        this.messageContent = messageContent;
        // A null content leaves the previous item views in place, because the views are cleared
        // only inside this branch.
        if (this.messageContent != null) {
            this.richModels = null;
            JSONObject jsonObject = null;
            if (this.messageContent instanceof IMCustomSysMessage) {
                // If no JSON object is found, jsonObject stays null and is still passed to
                // parseJson.
                jsonObject = JSONObject.parseObject(((IMCustomSysMessage) this.messageContent).getExt());
            } else if (this.messageContent instanceof IMCustomMessage) {
                JSONObject content = JSONObject.parseObject(((IMCustomMessage) this.messageContent).getContent());
                if (content != null) {
                    jsonObject = content.getJSONObject("ext");
                }
            }

            //cache
            if (cacheModel != null && cacheModel.containsKey(message.getMessageId())) {
                richModels = cacheModel.get(message.getMessageId());
                LogUtil.d("refreshChatRecyclerViewAdapter_ChatUserAIMessageHolder", "hasCache, msgId = " + message.getMessageId());
            }
            // This also runs when the cache holds null for this id, so a parse that returned null
            // is tried again on each bind and the null entry is overwritten.
            if (richModels == null) {
                richModels = ChatAIMessageModel.parseJson(context, jsonObject);
                LogUtil.d("refreshChatRecyclerViewAdapter_ChatUserAIMessageHolder", "parseModel, msgId = " + message.getMessageId());
                if (cacheModel == null) {
                    cacheModel = new HashMap<>();
                }
                // The list is stored under the message id, so a later bind of a message with the
                // same id reuses it.
                cacheModel.put(message.getMessageId(), richModels);
            }
            //clear existed views first
            contentLayout.removeAllViews();
            //add new views
            if (richModels != null && richModels.size() > 0) {
                // Views are added in list order, so the list order is the display order; null
                // items are skipped.
                for (int i = 0; i < richModels.size(); i++) {
                    View aiItemView = null;
                    final ChatAIMessageModel.AIItemModel item = richModels.get(i);
                    if (item == null) {
                        continue;
                    }
                    // Types 1, 2, 5 and 6 share the text builder, which tells them apart on click.
                    // Any type not listed here adds nothing.
                    switch (item.textType) {
                        case 0:
                        	aiItemView = createDividerView();
                        	break;
                        case 1:
                        case 2:
                        case 5:
                        case 6:
                            aiItemView = createTextView(item);
                            break;
                        case 4:
                            aiItemView = createImageView(item);
                            break;
                        case 8:
                            aiItemView = createQAListView(item);
                            break;
                        default:
                            break;
                    }
                    if (aiItemView != null) {
                        contentLayout.addView(aiItemView);
                    }
                }
            }
        }
    }

    @Override
    protected List<ChatMessageManager.PopActions> getPopActions() {
        // The long-press menu offers only delete.
        return Arrays.asList(new ChatMessageManager.PopActions[]{ChatMessageManager.PopActions.DELETE});
    }

    @Override
    protected int contentResId() {
        // isSelf selects the right-aligned or left-aligned layout.
        return isSelf ? R.layout.imkit_chat_item_ai_right : R.layout.imkit_chat_item_ai_left;
    }

    private View createDividerView() {
        View view = new View(context);
        // A full-width line one pixel high.
        final ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        view.setBackgroundColor(0xffececec);
        view.setLayoutParams(lp);
        return view;
    }

    private View createTextView(final ChatAIMessageModel.AIItemModel item) {
        IMTextView textView = null;
        if (item != null) {
            // A type 7 item whose actionCode does not match exactly, trailing space included,
            // returns null and adds no view.
            if (item.textType == 7 && !TextUtils.equals(item.actionCode, "robotToHuman ")) {
                //robot To Human的actionCode为：robotToHuman + 空格
            } else {
                textView = (IMTextView) inflater.inflate(R.layout.imkit_chat_item_ai_item_text, null);
                textView.setText(item.text);
                // Only items with a link turn blue and get a click listener; plain text stays
                // unstyled.
                if (!TextUtils.isEmpty(item.link)) {
                    textView.setTextColor(context.getResources().getColor(R.color.imkit_new_msg_main_blue));
                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The type decides the click action: 5 dials item.text with the
                            // message ids, 6 writes an email to item.text, 7 posts an agent
                            // request, 9 does nothing, and any other type opens item.link.
                            if (item.textType == 5) {
                                Utils.makeCall(context, item.text, message.getMessageId(), message.getLocalId());
                            } else if (item.textType == 6) {
                                Utils.makeEmail(context, item.text);
                            } else if (item.textType == 7) {
                                AIMsgModel aiQuestionModel = new AIMsgModel();
                                aiQuestionModel.questionKey = "AGENT";
                                aiQuestionModel.questionValue = StringResUtil.getString2(R.string.key_im_servicechat_txtagentservice);
                                // aiCmd is derived from questionKey, so the key must be set first.
                                aiQuestionModel.aiCmd = RobotMessageAPI.AICMD.getCmdFromKey(aiQuestionModel.questionKey);
                                aiQuestionModel.msgScene = AIMsgModel.MsgScene.AGENT.getScene();
                                AIChatQuestionEvent questionEvent = new AIChatQuestionEvent(aiQuestionModel, AIChatQuestionEvent.QSource.HTL_FAQ);
                                // Marks this event as a request to move to a human agent.
                                questionEvent.isTransAgent = true;
                                EventBusManager.post(questionEvent);
                            } else if (item.textType != 9) {
                                ChatH5Util.openUrl(context, item.link, null);
                            }
                        }
                    });
                }
            }

        }
        return textView;
    }

    private View createImageView(final ChatAIMessageModel.AIItemModel item) {
        ImageView imageView = null;
        if (item != null) {
            // For images the URL is carried in item.text; an empty text yields no view.
            final String url = item.text;
            if (!TextUtils.isEmpty(url)) {
                imageView = new ImageView(context);
                imageView.setScaleType(ImageView.ScaleType.FIT_START);
                final ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        DensityUtils.dp2px(context, 170));
                imageView.setLayoutParams(lp);
                IMImageLoaderUtil.displayCommonImg(url, imageView);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping the image opens the same URL.
                        ChatH5Util.openUrl(context, url, null);
                    }
                });
            }
        }
        return imageView;
    }

    private View createQAListView(final ChatAIMessageModel.AIItemModel item) {
        View view = null;
        // Without questions the method returns null, so no view is added.
        if (item != null && item.questions != null && item.questions.size() > 0) {
            final int size = item.questions.size();
            view = inflater.inflate(R.layout.imkit_chat_item_ai_item_qa, null);
            final IMKitIndicator indicator = view.findViewById(R.id.chat_ai_indicator);
            final ViewPagerFixed vp = view.findViewById(R.id.chat_ai_vp);

            IMTextView textView = view.findViewById(R.id.chat_ai_guess_text);
            textView.setText(item.text);
            // The page count comes from item.qPageNum, not from size; the indicator and the loop
            // both use it.
            indicator.initIndicator(item.qPageNum);
            List<GridView> gridViews = new ArrayList<>();
            for (int i = 0; i < item.qPageNum; i++) {
                // Example: 19 questions over 3 pages give the slices 0–8, 8–16 and 16–19, with the
                // last end clamped to size.
                int start = ITEMS_PER_PAGE * i;
                int end = start + ITEMS_PER_PAGE;
                if (end > size) {
                    end = size;
                }
                // subList returns a view backed by item.questions, so each page shows entries of
                // the cached list.
                IMKitGridView gridView = createGridView(i, item.questions.subList(start, end));
                gridViews.add(gridView);
            }
            //绑定适配器，进行ViewPager的填充
            vp.setAdapter(new EmotionPagerAdapter(gridViews));
            ViewGroup.LayoutParams lp = vp.getLayoutParams();
            // The pager height is taken from item.qViewHeight and is not measured from its pages.
            lp.height = item.qViewHeight;
            vp.setLayoutParams(lp);
            // 设置ViewPager的滑动监听，主要是设置点点的背景
            vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                // lastPosition belongs to this listener, so each pager's indicator moves from its
                // own previously selected page.
                int lastPosition = 0;

                @Override
                public void onPageSelected(int position) {
                    //设置底部小点选中状态
                    indicator.playByStartPointToNext(lastPosition, position);
                    // The position is stored after the move so the next selection starts from it.
                    lastPosition = position;
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // nothing
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    // nothing
                }
            });
        }
        return view;
    }

    private IMKitGridView createGridView(final int page, List<AIQModel> sub) {
        IMKitGridView gridView = new IMKitGridView(context);
        gridView.setSelector(android.R.color.transparent);
        // Two columns, with the same spacing dimension used both horizontally and vertically.
        gridView.setNumColumns(2);
        int padding = context.getResources().getDimensionPixelSize(R.dimen.imkit_qa_list_spacing);
        gridView.setHorizontalSpacing(padding);
        gridView.setVerticalSpacing(padding);
        gridView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        final ChatQAMessageAdapter adapter = new ChatQAMessageAdapter(context);
        gridView.setVerticalScrollBarEnabled(false);
        adapter.setQAClickListener(new ChatQAMessageAdapter.QAClickListener() {
            @Override
            public void onClick(AIQModel model, int poisiton) {
                AIMsgModel aiQuestionModel = new AIMsgModel();
                aiQuestionModel.questionValue = model.questionStr;
                aiQuestionModel.category = model.category;//parent Id
                // Leaf questions send relationGuid as the key; other questions send their
                // questionId with the key "FAQ".
                if (model.isleaf) {
                    aiQuestionModel.questionKey = model.relationGuid;
                } else {
                    aiQuestionModel.questionId = model.questionId;
                    aiQuestionModel.questionKey = "FAQ";
                }
                aiQuestionModel.msgScene = AIMsgModel.MsgScene.FAQ.getScene();
                // Set after questionKey, from which the command is derived.
                aiQuestionModel.aiCmd = RobotMessageAPI.AICMD.getCmdFromKey(aiQuestionModel.questionKey);
                EventBusManager.post(new AIChatQuestionEvent(aiQuestionModel, AIChatQuestionEvent.QSource.HTL_FAQ));
            }
        });
        gridView.setAdapter(adapter);
        // The sublist is handed to the adapter after the adapter is attached to the grid.
        adapter.setData(sub);

        return gridView;
    }
}
