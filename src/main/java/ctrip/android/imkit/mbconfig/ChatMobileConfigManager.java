/*
 * Fetches a set of IM-related remote config categories, keeps a local copy of each in shared
 * preferences, and calls the matching parse method of a config class. getAndSaveChatMobileConfig
 * first hands preParseConfigs to ThreadUtil.threadWork so the parse methods run on previously
 * cached values, then registers one callback per category with CtripMobileConfigManager. Each
 * callback writes configContent under its own storage key, and most callbacks call a parse method
 * after that write. Private constants name the remote categories and public KEY_SAVE_ constants
 * name the local storage keys.
 */
package ctrip.android.imkit.mbconfig;

import android.content.Context;

import ctrip.android.imkit.utils.IMPlusUtil;
import ctrip.android.imkit.utils.LogUtil;
import ctrip.android.imlib.sdk.utils.BaseContextUtil;
import ctrip.android.imlib.sdk.utils.SharedPreferencesUtil;
import ctrip.android.imlib.sdk.utils.ThreadUtil;
import ctrip.android.service.mobileconfig.CtripMobileConfigManager;

public class ChatMobileConfigManager {

    /**
     * These are storage keys, not category names: each receives the content of the category whose
     * callback writes to it further down.
     */
    public static final String KEY_SAVE_PUSH_LIST = "im_push_page";
    public static final String KEY_SAVE_PUSH_BIZTYPE = "im_push_biztype";
    public static final String KEY_SAVE_AI_SUPPORT_CHAT = "im_ai_chat_list";
    public static final String KEY_SAVE_SPECIAL_JUMP = "special_jump_config";
    public static final String KEY_SAVE_VOIP_SHOW = "show_voip_config";

    /**
     * Written by the IMAnnouncement callback before ShowAnnounceConfig.parseAnnouncement is
     * called.
     */
    public static final String KEY_SAVE_CHAT_ANNOUNCE = "chat_announce_config";

    /**
     * 保存标签
     */
    public static final String KEY_SAVE_IM_RATE_TAGS = "im_plus_rate_tags";
    /**
     * Both rate-tag keys lead to the same RateTagsConfig.parseRateTags call, whichever of the two
     * categories arrives.
     */
    public static final String KEY_SAVE_IM_RATE_TAGS_NEW = "im_plus_rate_tags_new";

    /**
     * 保存自定义菜单
     */
    public static final String KEY_SAVE_IM_ACTION_MENU = "im_plus_action_menu";

    /**
     * 保存敏感词
     */
    public static final String KEY_SAVE_IM_SENSITIVE_WORD = "im_plus_sensitive_word";
    /**
     * Voice recognition content is only stored: no parse step follows it, either in its callback
     * or in preParseConfigs.
     */
    public static final String KEY_SAVE_IM_PLUS_VOICE = "im_plus_voice_recognize";

    /**
     * 黑名单
     */
    private static final String IM_PUSH_BLACK_LIST = "im_plus_push_black_list";
    /**
     * Storage key for the push blacklist category named just above; its content is followed by
     * ShowPushConfig.parseBlackBizAndPage.
     */
    public static final String KEY_SAVE_PUSH_BLACK_PAGE = "im_push_black_pages";


    /**
     * 会话列表配置的特殊标签
     */

    private static final String IM_LIST_CONVERSATION_TAG = "IMList_ConversationTag";
    /**
     * Holds the content of the conversation-tag category, which is followed by
     * SpecialCovTag.parseTags.
     */
    public static final String KEY_SAVE_IM_LIST_TAG = "im_list_cov_tag";

    /**
     * Special car tips content is stored without any parse call.
     */
    private static final String IM_PLUS_SPECIAL_CAR_TIPS = "ImplusSpecialCarTips";
    public static final String KEY_SAVE_IM_PLUS_SPECIAL_CAR_TIPS = "key_save_im_plus_special_car_tips";

    /**
     * Translate source content is followed by ShowTransOriginConfig.parseTags.
     */
    private static final String IM_PLUS_TRANS_SOURCE = "IMPlus_Translate_Source";
    public static final String KEY_SAVE_IM_PLUS_TRANS_SOURCE = "key_save_im_plus_trans_source";

    /**
     * Translate switch content is followed by IMPlusUtil.setNeedTransAction rather than a parse
     * method.
     */
    private static final String IM_PLUS_TRANS_SWITCH = "IMPlus_Translate_Switch";
    public static final String KEY_SAVE_IM_PLUS_TRANS_SWITCH = "key_save_im_plus_trans_switch";

    /**
     * Translate bizType content is only stored and written to the debug log.
     */
    private static final String IM_PLUS_TRANSLATE_BIZTYPE = "IMPlus_translate_bizType";
    public static final String KEY_SAVE_IM_TRANSLATE_BIZTYPE = "key_save_im_translate_biztype";

    /**
     * Kindly-remind content is followed by ShowKindlyRemindConfig.parseReinds.
     */
    private static final String IM_PLUS_EBK_KINDLY_REMIND = "IMPlus_EBK_Kindly_Remind";
    public static final String KEY_SAVE_IM_PLUS_KINDLY_REMIND = "key_save_im_plus_kindly_remind";

    /**
     * Recall-tip content is followed by SystemRevokeConfig.parseTips.
     */
    private static final String IM_PLUS_SYSTEM_RECALL_TIP = "IMPlus_System_Recall_Tip";
    public static final String KEY_SAVE_IM_SYS_RECALL_TIP = "im_system_recall_tip";


    private static final String IM_PLUS_EBK_AGENT_TIP = "IMPlus_AI_Agent_Text";
    public static final String KEY_SAVE_IM_PLUS_EBK_AGENT_TIP = "key_save_im_plus_agent_text";

    /**
     * No-insert bizType content is followed by NoInsertMsgBizType.parseData.
     */
    private static final String IM_NO_INSERT_MSG_BIZTYPE = "IM_No_Insert_Msg_BizType";
    public static final String KEY_SAVE_NO_INSERT_BIZTYPE = "key_save_no_insert_biztype";

    /**
     * This category's content is stored under KEY_SAVE_IM_ACTION_MENU and followed by
     * ShowActionMenuConfig.parseActionMenu; no key named after it exists.
     */
    private static final String IM_PLUS_ORDER_FAQ_CONFIG = "IMPlus_Order_Faq_Config";

    /**
     * Category whose content goes to KEY_SAVE_AI_SUPPORT_CHAT before
     * SupportAIBizConfig.parseSupportAIBiz is called.
     */
    private static final String IM_AI_SUPPORT_LIST = "AIProxyConfig";

    /**
     * Push whitelist categories: the bizType category goes to KEY_SAVE_PUSH_BIZTYPE and the page
     * ID category goes to KEY_SAVE_PUSH_LIST.
     */
    private static final String IM_PUSH_BIZTYPE_SETTING = "IMinAppPushBiztype";
    private static final String IM_PUSH_PAGE_SETTING = "IMPageIDWhiteList";

    /**
     * The VoIP category goes to KEY_SAVE_VOIP_SHOW, and the announcement category goes to
     * KEY_SAVE_CHAT_ANNOUNCE.
     */
    private static final String IM_SHOW_VOIP_CONFIG = "IMPlusVoipCall_BizType";
    private static final String IM_SHOW_CHAT_ANNOUNCE_CONFIG = "IMAnnouncement";


    /**
     * Stored under KEY_SAVE_SPECIAL_JUMP and followed by SpecialJumpConfig.parseSpecialJump.
     */
    private static final String IM_SPECIAL_JUMP_CONFIG = "IMList_JumpUrl_BizType";

    private static final String IM_PLUS_RATE_TAGS = "IMPlusRateTags";
    private static final String IM_PLUS_RATE_TAGS_NEW = "IMPlusRateTagsNew";

    /**
     * Stored under KEY_SAVE_IM_SENSITIVE_WORD and followed by SensitiveWordConfig.parseSensWords.
     */
    private static final String IM_PLUS_SENSITIVE_WORD_CONFIG = "IMPlus_Sensitive_Word_Config";

    private static final String IM_PLUS_VOICE_RECOGNIZE = "IMPlusVoiceRecognize";


    /**
     * Returns as soon as the worker task and the callbacks are registered; all storage and parsing
     * happen later inside them. No order between the cached pre-parse and the callbacks is set
     * here, so a callback may write and parse before or after preParseConfigs runs.
     */
    public static void getAndSaveChatMobileConfig() {

        // The application context is captured once and used by every callback for its write.
        final Context context = BaseContextUtil.getApplicationContext();


        //预加载已缓存的配置
        ThreadUtil.threadWork(new Runnable() {
            @Override
            public void run() {
                // Parses whatever an earlier run cached, so parsed values can exist before any
                // remote callback arrives.
                preParseConfigs();
            }
        });
        //IMinAppPushBiztype
        CtripMobileConfigManager.getMobileConfigModelByCategoryWhenReady(IM_PUSH_BIZTYPE_SETTING, new CtripMobileConfigManager.AsyncCtripMobileConfigCallBack() {
            @Override
            public void getCtripMobileConfigModel(CtripMobileConfigManager.CtripMobileConfigModel model) {
                // A null model stores the empty string, replacing any earlier cached content, and
                // the parse still runs; every callback below follows this same pattern.
                String content = model == null ? "" : model.configContent;
                SharedPreferencesUtil.put(context, KEY_SAVE_PUSH_BIZTYPE, content);
                // Called after the put, so the new content is already stored when the parse runs.
                ShowPushConfig.parseWhiteBiz();
            }
        });


        //IMPageIDWhiteList

        CtripMobileConfigManager.getMobileConfigModelByCategoryWhenReady(IM_PUSH_PAGE_SETTING, new CtripMobileConfigManager.AsyncCtripMobileConfigCallBack() {
            @Override
            public void getCtripMobileConfigModel(CtripMobileConfigManager.CtripMobileConfigModel model) {
                String content = model == null ? "" : model.configContent;
                SharedPreferencesUtil.put(context, KEY_SAVE_PUSH_LIST, content);
                // Same write-then-parse order as the bizType whitelist, here for the page ID
                // whitelist.
                ShowPushConfig.parseWhitePage();
            }
        });


        //AIProxyConfig
        CtripMobileConfigManager.getMobileConfigModelByCategoryWhenReady(IM_AI_SUPPORT_LIST, new CtripMobileConfigManager.AsyncCtripMobileConfigCallBack() {
            @Override
            public void getCtripMobileConfigModel(CtripMobileConfigManager.CtripMobileConfigModel model) {
                String content = model == null ? "" : model.configContent;
                SharedPreferencesUtil.put(context, KEY_SAVE_AI_SUPPORT_CHAT, content);
                // Parses the AI support list right after its content is stored.
                SupportAIBizConfig.parseSupportAIBiz();
            }
        });


        //IMList_JumpUrl_BizType
        CtripMobileConfigManager.getMobileConfigModelByCategoryWhenReady(IM_SPECIAL_JUMP_CONFIG, new CtripMobileConfigManager.AsyncCtripMobileConfigCallBack() {
            @Override
            public void getCtripMobileConfigModel(CtripMobileConfigManager.CtripMobileConfigModel model) {
                String content = model == null ? "" : model.configContent;
                SharedPreferencesUtil.put(context, KEY_SAVE_SPECIAL_JUMP, content);
                SpecialJumpConfig.parseSpecialJump();
            }
        });

        //IMPlusVoipCall_BizType
        CtripMobileConfigManager.getMobileConfigModelByCategoryWhenReady(IM_SHOW_VOIP_CONFIG, new CtripMobileConfigManager.AsyncCtripMobileConfigCallBack() {
            @Override
            public void getCtripMobileConfigModel(CtripMobileConfigManager.CtripMobileConfigModel model) {
                String content = model == null ? "" : model.configContent;
                SharedPreferencesUtil.put(context, KEY_SAVE_VOIP_SHOW, content);
                ShowVoIPConfig.parseVoIPConfig();
            }
        });


        //IMAnnouncement
        CtripMobileConfigManager.getMobileConfigModelByCategoryWhenReady(IM_SHOW_CHAT_ANNOUNCE_CONFIG, new CtripMobileConfigManager.AsyncCtripMobileConfigCallBack() {
            @Override
            public void getCtripMobileConfigModel(CtripMobileConfigManager.CtripMobileConfigModel model) {
                String content = model == null ? "" : model.configContent;
                SharedPreferencesUtil.put(context, KEY_SAVE_CHAT_ANNOUNCE, content);
                ShowAnnounceConfig.parseAnnouncement();
            }
        });


        // This category and the next one each store under their own key, yet both call the same
        // parseRateTags.
        CtripMobileConfigManager.getMobileConfigModelByCategoryWhenReady(IM_PLUS_RATE_TAGS, new CtripMobileConfigManager.AsyncCtripMobileConfigCallBack() {
            @Override
            public void getCtripMobileConfigModel(CtripMobileConfigManager.CtripMobileConfigModel model) {
                String content = model == null ? "" : model.configContent;
                SharedPreferencesUtil.put(context, KEY_SAVE_IM_RATE_TAGS, content);
                RateTagsConfig.parseRateTags();
            }
        });

        CtripMobileConfigManager.getMobileConfigModelByCategoryWhenReady(IM_PLUS_RATE_TAGS_NEW, new CtripMobileConfigManager.AsyncCtripMobileConfigCallBack() {
            @Override
            public void getCtripMobileConfigModel(CtripMobileConfigManager.CtripMobileConfigModel model) {
                String content = model == null ? "" : model.configContent;
                SharedPreferencesUtil.put(context, KEY_SAVE_IM_RATE_TAGS_NEW, content);
                // Re-parses rate tags after the new-format key is written, so a change to either
                // key refreshes the same parser.
                RateTagsConfig.parseRateTags();
            }
        });

        CtripMobileConfigManager.getMobileConfigModelByCategoryWhenReady(IM_PLUS_ORDER_FAQ_CONFIG, new CtripMobileConfigManager.AsyncCtripMobileConfigCallBack() {
            @Override
            public void getCtripMobileConfigModel(CtripMobileConfigManager.CtripMobileConfigModel model) {
                String content = model == null ? "" : model.configContent;
                // Writes the order FAQ category content to the action-menu key, which is then
                // parsed as an action menu.
                SharedPreferencesUtil.put(context, KEY_SAVE_IM_ACTION_MENU, content);
                ShowActionMenuConfig.parseActionMenu();
            }
        });


        CtripMobileConfigManager.getMobileConfigModelByCategoryWhenReady(IM_PLUS_SENSITIVE_WORD_CONFIG, new CtripMobileConfigManager.AsyncCtripMobileConfigCallBack() {
            @Override
            public void getCtripMobileConfigModel(CtripMobileConfigManager.CtripMobileConfigModel model) {
                String content = model == null ? "" : model.configContent;
                SharedPreferencesUtil.put(context, KEY_SAVE_IM_SENSITIVE_WORD, content);
                // Sensitive words are parsed only after their content has been written.
                SensitiveWordConfig.parseSensWords();
            }
        });

        CtripMobileConfigManager.getMobileConfigModelByCategoryWhenReady(IM_PLUS_VOICE_RECOGNIZE, new CtripMobileConfigManager.AsyncCtripMobileConfigCallBack() {
            @Override
            public void getCtripMobileConfigModel(CtripMobileConfigManager.CtripMobileConfigModel model) {
                String content = model == null ? "" : model.configContent;
                // Stored only; no parse call follows.
                SharedPreferencesUtil.put(context, KEY_SAVE_IM_PLUS_VOICE, content);
            }
        });


        //智能推送的黑名单
        CtripMobileConfigManager.getMobileConfigModelByCategoryWhenReady(IM_PUSH_BLACK_LIST, new CtripMobileConfigManager.AsyncCtripMobileConfigCallBack() {
            @Override
            public void getCtripMobileConfigModel(CtripMobileConfigManager.CtripMobileConfigModel model) {
                String content = model == null ? "" : model.configContent;
                // Blacklist content is followed by parseBlackBizAndPage, which is separate from
                // the two whitelist parses above.
                SharedPreferencesUtil.put(context, KEY_SAVE_PUSH_BLACK_PAGE, content);
                ShowPushConfig.parseBlackBizAndPage();
            }
        });

        CtripMobileConfigManager.getMobileConfigModelByCategoryWhenReady(IM_LIST_CONVERSATION_TAG, new CtripMobileConfigManager.AsyncCtripMobileConfigCallBack() {
            @Override
            public void getCtripMobileConfigModel(CtripMobileConfigManager.CtripMobileConfigModel model) {
                String content = model == null ? "" : model.configContent;
                SharedPreferencesUtil.put(context, KEY_SAVE_IM_LIST_TAG, content);
                // The conversation tag list is parsed after its key is overwritten.
                SpecialCovTag.parseTags();
            }
        });

        CtripMobileConfigManager.getMobileConfigModelByCategoryWhenReady(IM_PLUS_SPECIAL_CAR_TIPS, new CtripMobileConfigManager.AsyncCtripMobileConfigCallBack() {
            @Override
            public void getCtripMobileConfigModel(CtripMobileConfigManager.CtripMobileConfigModel model) {
                String content = model == null ? "" : model.configContent;
                // Stored only; no parse call follows.
                SharedPreferencesUtil.put(context, KEY_SAVE_IM_PLUS_SPECIAL_CAR_TIPS, content);
            }
        });


        CtripMobileConfigManager.getMobileConfigModelByCategoryWhenReady(IM_PLUS_TRANS_SOURCE, new CtripMobileConfigManager.AsyncCtripMobileConfigCallBack() {
            @Override
            public void getCtripMobileConfigModel(CtripMobileConfigManager.CtripMobileConfigModel model) {
                String content = model == null ? "" : model.configContent;
                SharedPreferencesUtil.put(context, KEY_SAVE_IM_PLUS_TRANS_SOURCE, content);
                // Translate-source tags are parsed from the freshly written content.
                ShowTransOriginConfig.parseTags();
            }
        });

        CtripMobileConfigManager.getMobileConfigModelByCategoryWhenReady(IM_PLUS_TRANS_SWITCH, new CtripMobileConfigManager.AsyncCtripMobileConfigCallBack() {
            @Override
            public void getCtripMobileConfigModel(CtripMobileConfigManager.CtripMobileConfigModel model) {
                String content = model == null ? "" : model.configContent;
                SharedPreferencesUtil.put(context, KEY_SAVE_IM_PLUS_TRANS_SWITCH, content);
                // Recomputes the translation flag instead of parsing tags.
                IMPlusUtil.setNeedTransAction();
            }
        });

        CtripMobileConfigManager.getMobileConfigModelByCategoryWhenReady(IM_PLUS_EBK_KINDLY_REMIND, new CtripMobileConfigManager.AsyncCtripMobileConfigCallBack() {
            @Override
            public void getCtripMobileConfigModel(CtripMobileConfigManager.CtripMobileConfigModel model) {
                String content = model == null ? "" : model.configContent;
                SharedPreferencesUtil.put(context, KEY_SAVE_IM_PLUS_KINDLY_REMIND, content);
                // Kindly-remind content is parsed after it is stored.
                ShowKindlyRemindConfig.parseReinds();
            }
        });

        CtripMobileConfigManager.getMobileConfigModelByCategoryWhenReady(IM_PLUS_SYSTEM_RECALL_TIP, new CtripMobileConfigManager.AsyncCtripMobileConfigCallBack() {
            @Override
            public void getCtripMobileConfigModel(CtripMobileConfigManager.CtripMobileConfigModel model) {
                String content = model == null ? "" : model.configContent;
                SharedPreferencesUtil.put(context, KEY_SAVE_IM_SYS_RECALL_TIP, content);
                // Recall tip content is parsed after it is stored.
                SystemRevokeConfig.parseTips();
            }
        });


        CtripMobileConfigManager.getMobileConfigModelByCategoryWhenReady(IM_PLUS_EBK_AGENT_TIP, new CtripMobileConfigManager.AsyncCtripMobileConfigCallBack() {
            @Override
            public void getCtripMobileConfigModel(CtripMobileConfigManager.CtripMobileConfigModel model) {
                String content = model == null ? "" : model.configContent;
                SharedPreferencesUtil.put(context, KEY_SAVE_IM_PLUS_EBK_AGENT_TIP, content);
                // Agent tip content is parsed after it is stored.
                EBKAgentTipConfig.parseTips();
            }
        });

        CtripMobileConfigManager.getMobileConfigModelByCategoryWhenReady(IM_NO_INSERT_MSG_BIZTYPE, new CtripMobileConfigManager.AsyncCtripMobileConfigCallBack() {
            @Override
            public void getCtripMobileConfigModel(CtripMobileConfigManager.CtripMobileConfigModel model) {
                String content = model == null ? "" : model.configContent;
                SharedPreferencesUtil.put(context, KEY_SAVE_NO_INSERT_BIZTYPE, content);
                // No-insert bizType content is parsed after it is stored.
                NoInsertMsgBizType.parseData();
            }
        });

        CtripMobileConfigManager.getMobileConfigModelByCategoryWhenReady(IM_PLUS_TRANSLATE_BIZTYPE, new CtripMobileConfigManager.AsyncCtripMobileConfigCallBack() {
            @Override
            public void getCtripMobileConfigModel(CtripMobileConfigManager.CtripMobileConfigModel model) {
                String content = model == null ? "" : model.configContent;
                SharedPreferencesUtil.put(context, KEY_SAVE_IM_TRANSLATE_BIZTYPE, content);
                // The content is stored and written to the debug log; nothing here parses it.
                LogUtil.d("ChatMobileConfig", "content = " + content);
            }
        });

    }

    /**
     * Runs each parse call that the callbacks trigger, once, against whatever is already stored.
     * parseRateTags appears once here although two categories call it, and categories that are
     * only stored have no entry.
     */
    private static void preParseConfigs() {
        //预先解析已缓存的配置
        ShowPushConfig.parseWhiteBiz();
        ShowPushConfig.parseWhitePage();
        SupportAIBizConfig.parseSupportAIBiz();
        SpecialJumpConfig.parseSpecialJump();
        ShowVoIPConfig.parseVoIPConfig();
        ShowAnnounceConfig.parseAnnouncement();
        RateTagsConfig.parseRateTags();
        ShowActionMenuConfig.parseActionMenu();
        SensitiveWordConfig.parseSensWords();
        ShowPushConfig.parseBlackBizAndPage();
        SpecialCovTag.parseTags();
        ShowTransOriginConfig.parseTags();
        // The translation flag is recomputed here too, matching the translate-switch callback.
        IMPlusUtil.setNeedTransAction();
        ShowKindlyRemindConfig.parseReinds();
        SystemRevokeConfig.parseTips();
        EBKAgentTipConfig.parseTips();
        NoInsertMsgBizType.parseData();
    }
}
