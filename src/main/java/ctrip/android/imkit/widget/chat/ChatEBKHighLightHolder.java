/*
 * Renders a hotel customer-service highlight card from a custom message's JSON as one of three
 * views: a reason card (type 10) with an optional expand toggle, an article card (type 11) that
 * opens a URL, or a list of user comments (type 12 entries). Both the chat-bubble holder (setData)
 * and the standalone builder (getViewFromData) collect their child views and hand them to the
 * shared generateCardView, which toggles visibility, fills text and images and sets click
 * handlers. In compact mode the title and dividers are hidden. generateCommentView builds each
 * comment row, colouring marked text segments. logCard sends tracking events on a network thread.
 */
package ctrip.android.imkit.widget.chat;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.LayoutRes;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import ctrip.android.imkit.R;
import ctrip.android.imkit.contract.ChatDetailContact;
import ctrip.android.imkit.dependent.ChatH5Util;
import ctrip.android.imkit.utils.DensityUtils;
import ctrip.android.imkit.utils.IMImageLoaderUtil;
import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imkit.widget.IMKitFontView;
import ctrip.android.imlib.sdk.model.IMCustomMessage;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.utils.BaseContextUtil;
import ctrip.android.imlib.sdk.utils.StringUtil;
import ctrip.android.imlib.sdk.utils.ThreadUtils;
import ctrip.android.kit.utils.IconFont;
import ctrip.android.kit.utils.StringResUtil;
import ctrip.android.kit.widget.IMTextView;

import java.util.HashMap;
import java.util.Map;

/**
 * desc: 有客服对话场景的一种卡片形式
 */
public class ChatEBKHighLightHolder extends BaseChatNoticeMessageHolder<IMCustomMessage> {
    /**
     * Kept from the constructor because generateCardView needs a Context for measuring, inflating
     * and dp conversion, and setData has no other source for it.
     */
    private Context context;
    //评价卡片和文章卡片父布局
    private LinearLayout llWhole;
    //评价标题
    private IMTextView tvTitle;
    //文章的title,点评的描述
    private IMTextView tvCardReason;
    //点评的pv
    private IMTextView tvCardPV;
    //文章/瀑布流图片
    private ImageView ivCardImg;
    //文章/瀑布流卡片
    private RelativeLayout llCard;
    //评价主要原因
    private IMTextView tvReasonMain;
    //评价留有原因
    private IMTextView tvReasonStay;
    //准入原因
    private RelativeLayout rlReason;
    //准入原因主文案父窗口
    private LinearLayout llReasonMain;
    //准入原因图片
    private ImageView ivReasonImg;
    //准入原因分割线
    private View vReasonDivider;
    //点评父布局
    private LinearLayout llComment;
    //点评布局
    private LinearLayout llCommentsLayout;
    //点评分割线
    private View vCommentDivider;

    //卡片文章
    public static final int TYPE_EBK_HIGH_LIGHT_ARTICLE = 11;
    //卡片准入原因
    public static final int TYPE_EBK_HIGH_LIGHT_REASON = 10;
    //卡片点评
    public static final int TYPE_EBK_HIGH_LIGHT_COMMENT = 12;

    /**
     * Looks up each child view once against the inflated item layout; every later setData call
     * reuses these references, so each binding must reset whatever visibility or listener an
     * earlier message left on them.
     */
    public ChatEBKHighLightHolder(Context context) {
        super(context,R.layout.imkit_chat_item_ebk_highlight);
        this.context = context;
        llWhole = itemView.findViewById(R.id.card_layout);
        tvTitle = itemView.findViewById(R.id.highlight_title);
        tvCardReason = itemView.findViewById(R.id.highlight_card_reason);
        tvCardPV = itemView.findViewById(R.id.highlight_card_pv);
        ivCardImg = itemView.findViewById(R.id.highlight_card_img);
        llCard = itemView.findViewById(R.id.highlight_card);
        llCommentsLayout= itemView.findViewById(R.id.highlight_comments_layout);
        llReasonMain=itemView.findViewById(R.id.highlight_reason_main_layout);
        llComment= itemView.findViewById(R.id.highlight_comments);
        tvReasonMain= itemView.findViewById(R.id.highlight_reason_main);
        tvReasonStay= itemView.findViewById(R.id.highlight_reason_stay);
        ivReasonImg= itemView.findViewById(R.id.highlight_reason_img);
        rlReason= itemView.findViewById(R.id.highlight_reason);
        vReasonDivider= itemView.findViewById(R.id.highlight_reason_divider);
        vCommentDivider= itemView.findViewById(R.id.highlight_comment_divider);
    }

    @Override
    public void setData(ImkitChatMessage msgViewModel, IMCustomMessage message) {
        super.setData(msgViewModel, message);
        // The content is a JSON object whose "action" selects comment or card mode and whose "ext"
        // object holds the card data; empty content, unparsable content or a missing ext leaves
        // the views as the last binding set them.
        String json = message.getContent();
        if (!TextUtils.isEmpty(json)) {
            JSONObject jsonObject = JSONObject.parseObject(json);
            if (jsonObject != null) {
                String action = jsonObject.getString("action");
                JSONObject ext = jsonObject.getJSONObject("ext");
                if (ext != null) {
                    // An action of "CBZ0008" selects comment mode and any other action selects
                    // card mode; compact is false and the message view model is passed so the
                    // reason card's expand state can be kept on the message across rebinds.
                    generateCardView(context, ext.toString(), presenter, msgViewModel.getPartnerJId(), llWhole,llCard,rlReason,llReasonMain,llComment,llCommentsLayout,tvTitle,tvCardReason,tvCardPV,tvReasonMain,tvReasonStay,ivCardImg,ivReasonImg,vReasonDivider,vCommentDivider, TextUtils.equals(action, "CBZ0008"), false, msgViewModel);
                }
            }
        }
    }
    /**
     * 埋点代码
     */
    public static void logCard(final boolean isTrace, final String actionCode, final String sessionId, final String masterHotelId, final String groupId) {
        // The map is built and sent inside the runnable, off the calling thread; isTrace chooses a
        // trace event over a code event, and ebkCardVersion is always sent as "A".
        ThreadUtils.runOnNetwork(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> keysMap = new HashMap<String, Object>();
                keysMap.put("groupid", groupId);
                keysMap.put("sessionid", sessionId);
                keysMap.put("masterhotelid", masterHotelId);
                keysMap.put("ebkCardVersion", "A");
                if (isTrace) {
                    IMActionLogUtil.logTrace(actionCode, keysMap);
                } else {
                    IMActionLogUtil.logCode(actionCode, keysMap);
                }
            }
        });
    }

    /**
     * 根据数据生成卡片视图
     */
    public static View getViewFromData(Context context, String json, ChatDetailContact.IPresenter presenter, String partnerJId, boolean isComment, @LayoutRes int layout) {
        // Inflates with a null parent, so the returned view has no layout params until it is added
        // somewhere; a null context returns null and no view is built.
        if (context == null) return  null;
        View view = LayoutInflater.from(context).inflate(layout, null);
        if (view == null) return  null;
        final LinearLayout llWhole = view.findViewById(R.id.card_layout);
        final  IMTextView tvTitle = view.findViewById(R.id.highlight_title);
        final  IMTextView tvCardReason = view.findViewById(R.id.highlight_card_reason);
        final  IMTextView tvCardPV = view.findViewById(R.id.highlight_card_pv);
        ImageView ivCardImg = view.findViewById(R.id.highlight_card_img);
        RelativeLayout llCard = view.findViewById(R.id.highlight_card);
        LinearLayout llComment = view.findViewById(R.id.highlight_comments);
        LinearLayout llCommentsLayout = view.findViewById(R.id.highlight_comments_layout);
        View vCommentDivider = view.findViewById(R.id.highlight_comment_divider);
        IMTextView tvReasonMain = view.findViewById(R.id.highlight_reason_main);
        IMTextView tvReasonStay = view.findViewById(R.id.highlight_reason_stay);
        RelativeLayout rlReason= view.findViewById(R.id.highlight_reason);
        LinearLayout llReasonMain = view.findViewById(R.id.highlight_reason_main_layout);
        ImageView ivReasonImg = view.findViewById(R.id.highlight_reason_img);
        View vReasonDivider = view.findViewById(R.id.highlight_reason_divider);
        // Passes compact = true and a null chat message, so the reason card's expand button logic
        // is skipped and the title and dividers are hidden.
        generateCardView(context, json, presenter, partnerJId,llWhole,llCard,rlReason,llReasonMain,llComment,llCommentsLayout,tvTitle,tvCardReason,tvCardPV,tvReasonMain,tvReasonStay,ivCardImg,ivReasonImg,vReasonDivider,vCommentDivider, isComment, true, null);
        // The tag carries the title text that generateCardView wrote, which is empty when
        // clearCardContent ran because the product was missing or the type was unknown.
        view.setTag(tvTitle.getText().toString());
        view.setBackgroundResource(R.drawable.chat_shape_f5f5fa_no_padding_5);
        return view;
    }

    /**
     * 生成评价卡片视图
     * @param json              评价json数据
     * @param isComment         是否是点评评
     * @param compact           是否是输入框上方，在里面不再展现 总体评价 和附加分割线
     */
    private static void generateCardView(Context context, String json, ChatDetailContact.IPresenter presenter,String partnerJId, LinearLayout llWhole, RelativeLayout llCard, RelativeLayout rlReason,LinearLayout llReasonMain, LinearLayout llComment, LinearLayout llCommentsLayout, IMTextView tvTitle, IMTextView tvCardReason, IMTextView tvCardPV, IMTextView tvReasonMain, IMTextView tvReasonStay , ImageView ivCardImg,ImageView ivReasonImg,View vReasonDivider,View vCommentDivider, boolean isComment, boolean compact, ImkitChatMessage chatMessage) {
        // Filled by whichever branch runs and written to tvTitle at the end; the branches that
        // return early either set it themselves or clear it.
        String title = "" ;
        if (isComment) {//点评
            llCard.setVisibility(View.GONE);
            llComment.setVisibility(View.VISIBLE);
            rlReason.setVisibility(View.GONE);
            JSONObject jsonObject = JSONObject.parseObject(json);
            title = jsonObject.getString("commentTitle");
            if(TextUtils.isEmpty(title)){
                title =  StringResUtil.getString2(R.string.key_im_servicechat_feelings);
            }
            JSONArray comments = jsonObject.getJSONArray("comments");
            // A non-empty array rebuilds the comment list from scratch, so rows from an earlier
            // binding of this recycled layout do not pile up.
            if (comments != null && comments.size() > 0) {
                llCommentsLayout.removeAllViews();
                for (int i = 0; i < comments.size(); i++) {
                    JSONObject comment = comments.getJSONObject(i);
                    // Only entries whose type is 12 are shown; the raw array index i is passed as
                    // the position, so the top margin depends on the entry's JSON index rather
                    // than on how many rows were already added.
                    if (comment != null && comment.getIntValue("type") == ChatEBKHighLightHolder.TYPE_EBK_HIGH_LIGHT_COMMENT) {
                        JSONObject product = comment.getJSONObject("product");
                        View commentView = generateCommentView(context, i, product);
                        if (commentView != null) llCommentsLayout.addView(commentView);
                    }
                }
            } else {
                // With no comments the list is emptied and the title set, and the method returns
                // before the compact block, so title and dividers keep their current visibility in
                // that case.
                llCommentsLayout.removeAllViews();
                tvTitle.setText(title);
                return;
            }
        } else {//卡片
            JSONObject jsonObject = JSONObject.parseObject(json);
            int type = jsonObject.getIntValue("type");
            JSONObject product = jsonObject.getJSONObject("product");
            // A card with no product object hides all three sections, blanks the title and drops
            // the click listener.
            if (product == null) {
                clearCardContent(llWhole, llCard, rlReason, llComment, tvTitle);
                return;
            }
            if (type == TYPE_EBK_HIGH_LIGHT_REASON) {//准入原因
                title =  StringResUtil.getString2(R.string.key_im_servicechat_admissionreason);
                String reasonMain = product.getString("mainReason");
                String cardReason = product.getString("reasonForStay");
                String reasonImg = product.getString("picUrl300300");
                llCard.setVisibility(View.GONE);
                llComment.setVisibility(View.GONE);
                rlReason.setVisibility(View.VISIBLE);
                // The collapsed line limit is 3 when there is no main reason, because that row is
                // hidden and frees space, and 2 when a main reason is shown.
                int maxLine=TextUtils.isEmpty(reasonMain)?3:2;
                boolean hasImg=!TextUtils.isEmpty(reasonImg);
                // Runs only for a chat bubble, where a message is present to store the state; the
                // standalone view leaves the expand button as the layout declares it.
                if(!compact&&chatMessage!=null&&tvReasonStay!=null&&context!=null){
                    final int lines=maxLine;
                    IMKitFontView tvExpand = llWhole.findViewById(R.id.highlight_expand);
                    final IMKitFontView finalTvExpand = tvExpand;
                    tvExpand.setCode(IconFont.iconGlyph29);
                    tvExpand.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Integer.MAX_VALUE is the marker for expanded; collapsing stores 1
                            // and expanding stores the current line limit, which the rebind
                            // branches below read.
                            if (tvReasonStay.getMaxLines() == Integer.MAX_VALUE) {
                                tvReasonStay.setMaxLines(lines);
                                finalTvExpand.setCode(IconFont.iconGlyph29);
                                chatMessage.currentHolderStatus = 1;
                            } else {
                                tvReasonStay.setMaxLines(Integer.MAX_VALUE);
                                finalTvExpand.setCode(IconFont.iconGlyph30);
                                chatMessage.currentHolderStatus = lines;
                            }
                        }
                    });
                    // Status 1 means the user or the width check collapsed this message earlier,
                    // so the button stays visible and the text stays clipped after recycling.
                    if(chatMessage.currentHolderStatus==1){//已收起
                        tvExpand.setVisibility(View.VISIBLE);
                        tvReasonStay.setMaxLines(maxLine);
                        tvExpand.setCode(IconFont.iconGlyph29);
                    }else if(chatMessage.currentHolderStatus==maxLine){//已展开
                        tvExpand.setVisibility(View.VISIBLE);
                        tvReasonStay.setMaxLines(Integer.MAX_VALUE);
                        tvExpand.setCode(IconFont.iconGlyph30);
                    }else {
                        tvExpand.setVisibility(View.GONE);
                        // Example: a 1080 px screen at density 3 with an image subtracts (70+56)
                        // dp = 378 px, giving 702 px; with a limit of 2 the text must measure over
                        // 1404 px to get the button.
                        int expandWidth=DensityUtils.getScreenWidth()-DensityUtils.dp2px(context,hasImg?(70+56):56);
                        int hasTextLen=TextUtils.isEmpty(cardReason)?0:(int)tvReasonStay.getPaint().measureText(cardReason);
                        if(hasTextLen>expandWidth*maxLine){//文本超出可展示行数时显示展开按钮
                            tvExpand.setVisibility(View.VISIBLE);
                            tvReasonStay.setMaxLines(maxLine);
                            // Records the collapsed state so later rebinds of this message take
                            // the status-1 branch without measuring again.
                            chatMessage.currentHolderStatus=1;
                        }
                    }
                }
                if (TextUtils.isEmpty(reasonMain)) {//高亮主原因
                    llReasonMain.setVisibility(View.GONE);
                } else {
                    llReasonMain.setVisibility(View.VISIBLE);
                    tvReasonMain.setText(reasonMain);
                }
                if (TextUtils.isEmpty(cardReason)) {//留有原因
                    tvReasonStay.setVisibility(View.GONE);
                } else {
                    tvReasonStay.setVisibility(View.VISIBLE);
                    tvReasonStay.setText(cardReason);
                }
                if (TextUtils.isEmpty(reasonImg)) {
                    ivReasonImg.setVisibility(View.GONE);
                } else {
                    ivReasonImg.setVisibility(View.VISIBLE);
                    IMImageLoaderUtil.displayCommonImg(reasonImg, ivReasonImg);
                }
                // Reason cards are not clickable; this clears a listener a previous article
                // binding may have left on the recycled layout.
                llWhole.setOnClickListener(null);
            } else if (type == TYPE_EBK_HIGH_LIGHT_ARTICLE) {//文章
                title =  StringResUtil.getString2(R.string.key_im_servicechat_article);
                String cardTitle = product.getString("title");
                String cardImg = product.getString("picUrl600300");
                final String cardUrl = product.getString("articleUrl");
                llCard.setVisibility(View.VISIBLE);
                rlReason.setVisibility(View.GONE);
                llComment.setVisibility(View.GONE);
                // The image is loaded without an emptiness check, unlike the title.
                IMImageLoaderUtil.displayCommonImg(cardImg, ivCardImg);
                if (TextUtils.isEmpty(cardTitle)) {
                    tvCardReason.setVisibility(View.GONE);
                } else {
                    tvCardReason.setVisibility(View.VISIBLE);
                    tvCardReason.setText(cardTitle);
                }
                final String pv = "";
                if (TextUtils.isEmpty(pv)) {
                    tvCardPV.setVisibility(View.GONE);
                } else {
                    tvCardPV.setVisibility(View.VISIBLE);
                    tvCardPV.setText(pv);
                }
                // A click logs the article-card event with the presenter's session and supplier
                // IDs and the partner ID, then opens the article URL with the application context.
                llWhole.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ChatEBKHighLightHolder.logCard(false, "c_implus_hotelarticle", presenter.getSessionId(), presenter.getView().getSupplierId(), partnerJId);
                        ChatH5Util.openUrl(BaseContextUtil.getApplicationContext(), cardUrl, null);
                    }
                });
                // Compact article cards drop the outer padding so the card fills the area it is
                // placed in.
                if (compact) {
                    llWhole.setPadding(0, 0, 0, 0);
                }
            } else {
                // Any type other than 10 or 11 is treated like a missing product: all sections are
                // hidden and the card is left blank.
                clearCardContent(llWhole, llCard, rlReason, llComment, tvTitle);
                return;
            }
        }
        tvTitle.setText(title);
        // Compact mode is used for the standalone view built by getViewFromData, so the heading
        // and both dividers are hidden there.
        if (compact) {//在外面
            tvTitle.setVisibility(View.GONE);
            vCommentDivider.setVisibility(View.GONE);
            vReasonDivider.setVisibility(View.GONE);
        }
    }

    /**
     * Resets the card to an empty state by hiding every content section, blanking the title and
     * removing any click handler.
     */
    private static void clearCardContent(LinearLayout llWhole, RelativeLayout llCard, RelativeLayout rlReason, LinearLayout llComment, IMTextView tvTitle) {
        llCard.setVisibility(View.GONE);
        rlReason.setVisibility(View.GONE);
        llComment.setVisibility(View.GONE);
        tvTitle.setText("");
        llWhole.setOnClickListener(null);
    }

    /**
     * Builds one comment row from a product object; returns null for a null comment or context,
     * and the caller skips nulls.
     */
    public static View generateCommentView(Context context, int position, JSONObject comment) {
        if (comment == null||context==null) return null;
        View view = LayoutInflater.from(context).inflate(R.layout.imkit_chat_item_ebk_comment, null);
        ImageView ivPic = view.findViewById(R.id.highlight_comment_img);
        IMTextView tvSource = view.findViewById(R.id.highlight_comment_source);
        IMTextView tvContent = view.findViewById(R.id.highlight_comment_content);
        // Uses a custom movement method so any link spans in the content can receive touches.
        tvContent.setMovementMethod(new LinkTextViewMovementMethod());
        String uid = comment.getString("uid");
        String nickname = comment.getString("nickName");
        String picUrl = comment.getString("avatarImageUrl");
        String content = comment.getString("content");
        String time = comment.getString("createTime");
        SpannableStringBuilder contentSpan = new SpannableStringBuilder();
        JSONArray array = null;
        //点评展示
        if (!TextUtils.isEmpty(content)) {
            // The content may be a JSON array of segments; a parse failure is only printed,
            // leaving the array null so the raw text is used instead.
            try {
                array = JSON.parseArray(content);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Each segment's words are appended in order, and empty or missing words are skipped
            // entirely, including their attr.
            if (array != null && array.size() > 0) {
                for (int i = 0; i < array.size(); i++) {
                    JSONObject contentJo = array.getJSONObject(i);
                    if (contentJo != null) {
                        String words = contentJo.getString("words");
                        if (!TextUtils.isEmpty(words)) {
                            contentSpan.append(words);
                            JSONObject attr = contentJo.getJSONObject("attr");
                            if (attr != null) {
                                String mark = attr.getString("mark");
                                if ("1".equalsIgnoreCase(mark)) {
                                    // The span covers just the segment appended a moment ago, from
                                    // the builder's length minus the words' length to the end;
                                    // only a mark of "1" (any case) gets the fixed colour.
                                    contentSpan.setSpan(new ForegroundColorSpan(0xffff6913), contentSpan.length() - words.length(), contentSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                }
                            }
                        }
                    }
                }
            } else {
                // A non-array or empty-array content is shown as plain text.
                contentSpan.append(content);
            }
        }
        IMImageLoaderUtil.displayRoundImage(picUrl, ivPic, R.drawable.imkit_image_default);
        // With no nickname, the name shown is derived from the uid through StringUtil.encryptUID.
        String reserveName = TextUtils.isEmpty(nickname) ? StringUtil.encryptUID(uid) : nickname;
        // Example: nickname "Lee" and a time give "Lee", two spaces, the localized label, then the
        // time; with no time only the name is shown.
        String sourceStr = reserveName + (TextUtils.isEmpty(time) ? "" : String.format("  %s", StringResUtil.getString2(R.string.imkit_ai_ebk_common_present_on)) + time);
        tvSource.setText(sourceStr);
        tvContent.setText(contentSpan);
        // Rows after index 0 get a 12 dp top margin as spacing; row 0 keeps the params the parent
        // assigns.
        if (position != 0) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = DensityUtils.dp2px(context, 12);
            view.setLayoutParams(params);
        }
        return view;
    }
}
