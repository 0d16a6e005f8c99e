/*
 * Fetches a fixed set of remote mobile-config categories and stores each category's raw content
 * string in SharedPreferences under a local key. After each store it refreshes the matching
 * parser. getAndSaveChatMobileConfig first hands preParseConfigs to ThreadUtils.threadWork, so
 * parsers rebuild from strings saved earlier. It then registers one callback per category with the
 * mobile config helper. Each callback writes the preference before calling its parser, because
 * parsers such as InvoiceEntranceConfig.parseInvoice read the value back from SharedPreferences
 * instead of receiving it. The public KEY_SAVE constants are the contract between this writer and
 * those readers.
 */
package ctrip.android.imkit.mbconfig;

import android.content.Context;

import ctrip.android.imbridge.CTIMHelperHolder;
import ctrip.android.imbridge.callback.CTIMMobileConfigCallback;
import ctrip.android.imbridge.model.mobileconfig.ConfigModel;
import ctrip.android.imkit.utils.IMPlusUtil;
import ctrip.android.imkit.utils.LogUtil;
import ctrip.android.imlib.sdk.utils.BaseContextUtil;
import ctrip.android.imlib.sdk.utils.SharedPreferencesUtil;
import ctrip.android.imlib.sdk.utils.ThreadUtils;

/**
 * Every member is static and there is no instance state. The only state shared with the parser
 * classes is the set of SharedPreferences entries written through the application context.
 */
public class IMConfigManager {

    /**
     * Local SharedPreferences keys under which each category's raw content is saved.
     * InvoiceEntranceConfig and NoInsertMsgBizType read these same constants back, so changing a
     * value makes the readers miss anything saved under the old key until the next callback writes
     * it again.
     */
    public static final String KEY_SAVE_SPECIAL_JUMP = "special_jump_config";
    public static final String KEY_SAVE_PUSH_BIZTYPE = "im_push_biztype";
    public static final String KEY_SAVE_PUSH_LIST = "im_push_page";
    public static final String KEY_SAVE_AI_SUPPORT_CHAT = "im_ai_chat_list";
    public static final String KEY_SAVE_VOIP_SHOW = "show_voip_config";
    public static final String KEY_SAVE_CHAT_ANNOUNCE = "chat_announce_config";

    /**
     * The three rate tag categories have three separate keys, and each has its own RateTagsConfig
     * parse method, so one category arriving never overwrites another's stored string.
     */
    public static final String KEY_SAVE_IM_RATE_TAGS = "im_plus_rate_tags";
    public static final String KEY_SAVE_IM_RATE_TAGS_NEW = "im_plus_rate_tags_new";
    public static final String KEY_SAVE_IM_RATE_TAGS_822 = "im_plus_rate_tags_822";

    /**
     * Written by its callback, but no parser is called for it in this class, so readers of this
     * key get the raw string as stored.
     */
    public static final String KEY_SAVE_SELF_HELP_ORDER = "key_save_self_help_order";

    /**
     * Holds the IMPlus_Order_Faq_Config category despite the key's wording; the pairing of
     * category to key exists only in the callback that writes it.
     */
    public static final String KEY_SAVE_IM_ACTION_MENU = "im_plus_action_menu";

    public static final String KEY_SAVE_IM_SENSITIVE_WORD = "im_plus_sensitive_word";

    public static final String KEY_SAVE_PUSH_BLACK_PAGE = "im_push_black_pages";

    public static final String KEY_SAVE_IM_LIST_TAG = "im_list_cov_tag";

    public static final String KEY_SAVE_IM_PLUS_SPECIAL_CAR_TIPS = "key_save_im_plus_special_car_tips";

    public static final String KEY_SAVE_IM_PLUS_TRANS_SOURCE = "key_save_im_plus_trans_source";

    public static final String KEY_SAVE_IM_PLUS_TRANS_SWITCH = "key_save_im_plus_trans_switch";

    public static final String KEY_SAVE_IM_PLUS_KINDLY_REMIND = "key_save_im_plus_kindly_remind";

    public static final String KEY_SAVE_IM_SYS_RECALL_TIP = "im_system_recall_tip";

    public static final String KEY_SAVE_IM_PLUS_EBK_AGENT_TIP = "key_save_im_plus_agent_text";

    public static final String KEY_SAVE_NO_INSERT_BIZTYPE = "key_save_no_insert_biztype";

    public static final String KEY_SAVE_IM_TRANSLATE_BIZTYPE = "key_save_im_translate_biztype";

    public static final String KEY_SAVE_IM_INVOICE_ENTRANCE = "key_save_im_invoice_entrance";

    public static final String KEY_SAVE_IM_ORDER_BIZTYPES = "key_save_im_orderBizTypes";

    public static final String KEY_SAVE_IM_I_Want_Config = "im_plus_i_wang_config";

    public static final String KEY_SAVE_IM_PLUS_VOICE = "im_plus_voice_recognize";

    public static final String KEY_SAVE_AGENT_NICK = "key_save_im_plus_agent_nick";

    /**
     * Category names passed to getMobileConfigModelByCategoryWhenReady. They are private because
     * only this class requests them, and each one is written to exactly one KEY_SAVE key by its
     * callback.
     */
    private static final String IM_SPECIAL_JUMP_CONFIG = "IMList_JumpUrl_BizType";
    private static final String IM_PUSH_BIZTYPE_SETTING = "IMinAppPushBiztype";
    private static final String IM_PUSH_PAGE_SETTING = "IMPageIDWhiteList";
    private static final String IM_AI_SUPPORT_LIST = "AIProxyConfig";
    private static final String IM_SHOW_VOIP_CONFIG = "IMPlusVoipCall_BizType";
    private static final String IM_SHOW_CHAT_ANNOUNCE_CONFIG = "IMAnnouncement";
    private static final String IM_PLUS_RATE_TAGS = "IMPlusRateTags";
    private static final String IM_PLUS_RATE_TAGS_NEW = "IMPlusRateTagsNew";
    private static final String IM_PLUS_RATE_TAGS_822 = "IMPlusRateTags822";
    private static final String IM_PLUS_SELF_ORDER_HELP = "msglist_orderconfirm";
    private static final String IM_PLUS_ORDER_FAQ_CONFIG = "IMPlus_Order_Faq_Config";
    private static final String IM_PLUS_SENSITIVE_WORD_CONFIG = "IMPlus_Sensitive_Word_Config";
    private static final String IM_PUSH_BLACK_LIST = "im_plus_push_black_list";
    private static final String IM_LIST_CONVERSATION_TAG = "IMList_ConversationTag";
    private static final String IM_PLUS_SPECIAL_CAR_TIPS = "ImplusSpecialCarTips";
    private static final String IM_PLUS_TRANS_SOURCE = "IMPlus_Translate_Source";
    private static final String IM_PLUS_TRANS_SWITCH = "IMPlus_Translate_Switch";
    private static final String IM_PLUS_EBK_KINDLY_REMIND = "IMPlus_EBK_Kindly_Remind";
    private static final String IM_PLUS_SYSTEM_RECALL_TIP = "IMPlus_System_Recall_Tip";
    private static final String IM_PLUS_EBK_AGENT_TIP = "IMPlus_AI_Agent_Text";
    private static final String IM_NO_INSERT_MSG_BIZTYPE = "IM_No_Insert_Msg_BizType";
    private static final String IM_PLUS_TRANSLATE_BIZTYPE = "IMPlus_translate_bizType";
    private static final String IM_PLUS_INVOICE_ENTRANCE = "IMPlus_Invoice_Entrance";
    private static final String IM_PLUS_ORDER_BIZTYPES = "IMPlus_Order_BizTypes";
    private static final String IM_PLUA_I_WANG_CONFIG = "IMPlus_I_Want_Config";
    private static final String IM_PLUS_VOICE_RECOGNIZE = "IMPlusVoiceRecognize";
    private static final String IM_PLUS_EBK_NICK_CONFIG = "IMPLUS_EBK_AGENT_NICK";


    /**
     * Starts the pre-parse task and registers every category callback. Results come back through
     * onResult whenever the mobile config helper calls it, so the preferences and parsed caches
     * change after this method has made its registrations.
     */
    public static void getAndSaveChatMobileConfig() {

        // Captured once as a final local so every anonymous callback writes preferences with the
        // application context, not a shorter-lived one.
        final Context context = BaseContextUtil.getApplicationContext();

        // The pre-parse task is handed off before any callback is registered, so previously saved
        // values get parsed even if a category never reports. A callback can call the same parser
        // while the task is still running; parseInvoice and NoInsertMsgBizType.parseData are
        // synchronized, so those two never run concurrently with themselves.
        ThreadUtils.threadWork(new Runnable() {
            @Override
            public void run() {
                preParseConfigs();
            }
        });

        // A null model is stored as an empty string rather than skipped. A missing category
        // therefore overwrites any earlier value instead of keeping it; for the invoice category
        // this turns into cacheModel null and needInvoice false.
        CTIMHelperHolder.getMobileConfigHelper()
                .getMobileConfigModelByCategoryWhenReady(IM_PUSH_BIZTYPE_SETTING, new CTIMMobileConfigCallback() {
                    @Override
                    public void onResult(ConfigModel model) {
                        SharedPreferencesUtil.put(context, KEY_SAVE_PUSH_BIZTYPE,
                                model == null ? "" : model.configContent );
                        // Must come after the put above, because the parser reads the preference
                        // back; calling it first would parse the previous value.
                        ShowPushConfig.parseWhiteBiz();
                    }
                });

        // The page whitelist shares the ShowPushConfig holder with the biz type whitelist but has
        // its own key and parse method, so each list refreshes only when its own category reports.
        CTIMHelperHolder.getMobileConfigHelper()
                .getMobileConfigModelByCategoryWhenReady(IM_PUSH_PAGE_SETTING, new CTIMMobileConfigCallback() {
                    @Override
                    public void onResult(ConfigModel model) {
                        SharedPreferencesUtil.put(context, KEY_SAVE_PUSH_LIST,
                                model == null ? "" : model.configContent );
                        ShowPushConfig.parseWhitePage();
                    }
                });
        // Same store-then-parse order for the AI proxy list, with
        // SupportAIBizConfig.parseSupportAIBiz reading KEY_SAVE_AI_SUPPORT_CHAT afterwards.
        CTIMHelperHolder.getMobileConfigHelper()
                .getMobileConfigModelByCategoryWhenReady(IM_AI_SUPPORT_LIST, new CTIMMobileConfigCallback() {
                    @Override
                    public void onResult(ConfigModel model) {
                        SharedPreferencesUtil.put(context, KEY_SAVE_AI_SUPPORT_CHAT,
                                model == null ? "" : model.configContent );
                        SupportAIBizConfig.parseSupportAIBiz();
                    }
                });
        // The special jump category goes to KEY_SAVE_SPECIAL_JUMP, and then SpecialJumpConfig
        // reparses it.
        CTIMHelperHolder.getMobileConfigHelper()
                .getMobileConfigModelByCategoryWhenReady(IM_SPECIAL_JUMP_CONFIG, new CTIMMobileConfigCallback() {
                    @Override
                    public void onResult(ConfigModel model) {
                        SharedPreferencesUtil.put(context, KEY_SAVE_SPECIAL_JUMP,
                                model == null ? "" : model.configContent );
                        SpecialJumpConfig.parseSpecialJump();
                    }
                });
        // The VoIP category follows the same pattern and is reparsed by
        // ShowVoIPConfig.parseVoIPConfig.
        CTIMHelperHolder.getMobileConfigHelper()
                .getMobileConfigModelByCategoryWhenReady(IM_SHOW_VOIP_CONFIG, new CTIMMobileConfigCallback() {
                    @Override
                    public void onResult(ConfigModel model) {
                        SharedPreferencesUtil.put(context, KEY_SAVE_VOIP_SHOW,
                                model == null ? "" : model.configContent );
                        ShowVoIPConfig.parseVoIPConfig();
                    }
                });
        // The announcement category is stored, then ShowAnnounceConfig.parseAnnouncement reloads
        // it.
        CTIMHelperHolder.getMobileConfigHelper()
                .getMobileConfigModelByCategoryWhenReady(IM_SHOW_CHAT_ANNOUNCE_CONFIG, new CTIMMobileConfigCallback() {
                    @Override
                    public void onResult(ConfigModel model) {
                        SharedPreferencesUtil.put(context, KEY_SAVE_CHAT_ANNOUNCE,
                                model == null ? "" : model.configContent );
                        ShowAnnounceConfig.parseAnnouncement();
                    }
                });

        // Oldest of the three rate tag categories; only this one's parser also runs in
        // preParseConfigs.
        CTIMHelperHolder.getMobileConfigHelper()
                .getMobileConfigModelByCategoryWhenReady(IM_PLUS_RATE_TAGS, new CTIMMobileConfigCallback() {
                    @Override
                    public void onResult(ConfigModel model) {
                        SharedPreferencesUtil.put(context, KEY_SAVE_IM_RATE_TAGS,
                                model == null ? "" : model.configContent );
                        RateTagsConfig.parseRateTags();
                    }
                });

        CTIMHelperHolder.getMobileConfigHelper()
                .getMobileConfigModelByCategoryWhenReady(IM_PLUS_RATE_TAGS_NEW, new CTIMMobileConfigCallback() {
                    @Override
                    public void onResult(ConfigModel model) {
                        SharedPreferencesUtil.put(context, KEY_SAVE_IM_RATE_TAGS_NEW,
                                model == null ? "" : model.configContent );
                        RateTagsConfig.parseRateTagsNew();
                    }
                });

        CTIMHelperHolder.getMobileConfigHelper()
                .getMobileConfigModelByCategoryWhenReady(IM_PLUS_RATE_TAGS_822, new CTIMMobileConfigCallback() {
                    @Override
                    public void onResult(ConfigModel model) {
                        // The content is resolved into a local first; the result matches the
                        // inline form used elsewhere, with a null model giving an empty string.
                        String content = model == null ? "" : model.configContent;
                        SharedPreferencesUtil.put(context, KEY_SAVE_IM_RATE_TAGS_822,
                                content);
                        RateTagsConfig.parseRateTags822();
                    }
                });

        // Stores only, with no parser call, so anything that uses KEY_SAVE_SELF_HELP_ORDER sees
        // the new value only the next time it reads preferences.
        CTIMHelperHolder.getMobileConfigHelper()
                .getMobileConfigModelByCategoryWhenReady(IM_PLUS_SELF_ORDER_HELP, new CTIMMobileConfigCallback() {
                    @Override
                    public void onResult(ConfigModel model) {
                        String content = model == null ? "" : model.configContent;
                        SharedPreferencesUtil.put(context, KEY_SAVE_SELF_HELP_ORDER,
                                content);
                    }
                });

        // The order FAQ category is saved under the action menu key and parsed by
        // ShowActionMenuConfig.parseActionMenu.
        CTIMHelperHolder.getMobileConfigHelper()
                .getMobileConfigModelByCategoryWhenReady(IM_PLUS_ORDER_FAQ_CONFIG, new CTIMMobileConfigCallback() {
                    @Override
                    public void onResult(ConfigModel model) {
                        SharedPreferencesUtil.put(context, KEY_SAVE_IM_ACTION_MENU,
                                model == null ? "" : model.configContent );
                        ShowActionMenuConfig.parseActionMenu();
                    }
                });
        // The sensitive word list is stored, then parsed by SensitiveWordConfig.parseSensWords.
        CTIMHelperHolder.getMobileConfigHelper()
                .getMobileConfigModelByCategoryWhenReady(IM_PLUS_SENSITIVE_WORD_CONFIG, new CTIMMobileConfigCallback() {
                    @Override
                    public void onResult(ConfigModel model) {
                        SharedPreferencesUtil.put(context, KEY_SAVE_IM_SENSITIVE_WORD,
                                model == null ? "" : model.configContent );
                        SensitiveWordConfig.parseSensWords();
                    }
                });

        // Stores only; no parser in this class reads KEY_SAVE_IM_PLUS_VOICE.
        CTIMHelperHolder.getMobileConfigHelper()
                .getMobileConfigModelByCategoryWhenReady(IM_PLUS_VOICE_RECOGNIZE, new CTIMMobileConfigCallback() {
                    @Override
                    public void onResult(ConfigModel model) {
                        SharedPreferencesUtil.put(context, KEY_SAVE_IM_PLUS_VOICE,
                                model == null ? "" : model.configContent );
                    }
                });


        // The push black list gets its own key, separate from both whitelists, and a third
        // ShowPushConfig method parses it.
        CTIMHelperHolder.getMobileConfigHelper()
                .getMobileConfigModelByCategoryWhenReady(IM_PUSH_BLACK_LIST, new CTIMMobileConfigCallback() {
                    @Override
                    public void onResult(ConfigModel model) {
                        SharedPreferencesUtil.put(context, KEY_SAVE_PUSH_BLACK_PAGE,
                                model == null ? "" : model.configContent );
                        ShowPushConfig.parseBlackBizAndPage();
                    }
                });

        // The conversation tag category is stored, then SpecialCovTag.parseTags reparses it.
        CTIMHelperHolder.getMobileConfigHelper()
                .getMobileConfigModelByCategoryWhenReady(IM_LIST_CONVERSATION_TAG, new CTIMMobileConfigCallback() {
                    @Override
                    public void onResult(ConfigModel model) {
                        SharedPreferencesUtil.put(context, KEY_SAVE_IM_LIST_TAG,
                                model == null ? "" : model.configContent );
                        SpecialCovTag.parseTags();
                    }
                });

        // Stores only; nothing here parses the special car tips string.
        CTIMHelperHolder.getMobileConfigHelper()
                .getMobileConfigModelByCategoryWhenReady(IM_PLUS_SPECIAL_CAR_TIPS, new CTIMMobileConfigCallback() {
                    @Override
                    public void onResult(ConfigModel model) {
                        SharedPreferencesUtil.put(context, KEY_SAVE_IM_PLUS_SPECIAL_CAR_TIPS,
                                model == null ? "" : model.configContent );
                    }
                });

        // The translate source category is stored, then ShowTransOriginConfig.parseTags reloads
        // it.
        CTIMHelperHolder.getMobileConfigHelper()
                .getMobileConfigModelByCategoryWhenReady(IM_PLUS_TRANS_SOURCE, new CTIMMobileConfigCallback() {
                    @Override
                    public void onResult(ConfigModel model) {
                        SharedPreferencesUtil.put(context, KEY_SAVE_IM_PLUS_TRANS_SOURCE,
                                model == null ? "" : model.configContent );

                        ShowTransOriginConfig.parseTags();
                    }
                });

        CTIMHelperHolder.getMobileConfigHelper()
                .getMobileConfigModelByCategoryWhenReady(IM_PLUS_TRANS_SWITCH, new CTIMMobileConfigCallback() {
                    @Override
                    public void onResult(ConfigModel model) {
                        SharedPreferencesUtil.put(context, KEY_SAVE_IM_PLUS_TRANS_SWITCH,
                                model == null ? "" : model.configContent );

                        // A utility call rather than a parser class; preParseConfigs also calls
                        // it, so its result is recomputed at start and again on each switch
                        // update.
                        IMPlusUtil.setNeedTransAction();
                    }
                });

        // The kindly-remind category is stored, then ShowKindlyRemindConfig.parseReinds reloads
        // it.
        CTIMHelperHolder.getMobileConfigHelper()
                .getMobileConfigModelByCategoryWhenReady(IM_PLUS_EBK_KINDLY_REMIND, new CTIMMobileConfigCallback() {
                    @Override
                    public void onResult(ConfigModel model) {
                        SharedPreferencesUtil.put(context, KEY_SAVE_IM_PLUS_KINDLY_REMIND,
                                model == null ? "" : model.configContent );
                        ShowKindlyRemindConfig.parseReinds();
                    }
                });

        // The system recall tip is stored under KEY_SAVE_IM_SYS_RECALL_TIP and parsed by
        // SystemRevokeConfig.parseTips.
        CTIMHelperHolder.getMobileConfigHelper()
                .getMobileConfigModelByCategoryWhenReady(IM_PLUS_SYSTEM_RECALL_TIP, new CTIMMobileConfigCallback() {
                    @Override
                    public void onResult(ConfigModel model) {
                        SharedPreferencesUtil.put(context, KEY_SAVE_IM_SYS_RECALL_TIP,
                                model == null ? "" : model.configContent );
                        SystemRevokeConfig.parseTips();
                    }
                });

        // The agent text category is stored, then EBKAgentTipConfig.parseTips reloads it.
        CTIMHelperHolder.getMobileConfigHelper()
                .getMobileConfigModelByCategoryWhenReady(IM_PLUS_EBK_AGENT_TIP, new CTIMMobileConfigCallback() {
                    @Override
                    public void onResult(ConfigModel model) {
                        SharedPreferencesUtil.put(context, KEY_SAVE_IM_PLUS_EBK_AGENT_TIP,
                                model == null ? "" : model.configContent );
                        EBKAgentTipConfig.parseTips();
                    }
                });

        // NoInsertMsgBizType.parseData reads this key back and passes a non-empty value to
        // IMLibUtil.parseCFBizType.
        CTIMHelperHolder.getMobileConfigHelper()
                .getMobileConfigModelByCategoryWhenReady(IM_NO_INSERT_MSG_BIZTYPE, new CTIMMobileConfigCallback() {
                    @Override
                    public void onResult(ConfigModel model) {
                        SharedPreferencesUtil.put(context, KEY_SAVE_NO_INSERT_BIZTYPE,
                                model == null ? "" : model.configContent );
                        NoInsertMsgBizType.parseData();
                    }
                });

        // Stores only and logs the content; no parser is called for the translate biz type key.
        CTIMHelperHolder.getMobileConfigHelper()
                .getMobileConfigModelByCategoryWhenReady(IM_PLUS_TRANSLATE_BIZTYPE, new CTIMMobileConfigCallback() {
                    @Override
                    public void onResult(ConfigModel model) {
                        SharedPreferencesUtil.put(context, KEY_SAVE_IM_TRANSLATE_BIZTYPE,
                                model == null ? "" : model.configContent );
                        // Several callbacks share the ChatMobileConfig log tag, so their lines can
                        // be told apart only by the logged content.
                        LogUtil.d("ChatMobileConfig", "content = " + (model == null ? "" : model.configContent ));
                    }
                });

        CTIMHelperHolder.getMobileConfigHelper()
                .getMobileConfigModelByCategoryWhenReady(IM_PLUS_TRANSLATE_BIZTYPE, new CTIMMobileConfigCallback() {
                    @Override
                    public void onResult(ConfigModel model) {
                        SharedPreferencesUtil.put(context, KEY_SAVE_IM_TRANSLATE_BIZTYPE,
                                model == null ? "" : model.configContent );
                        LogUtil.d("ChatMobileConfig", "content = " + (model == null ? "" : model.configContent ));
                    }
                });

        // parseInvoice rebuilds InvoiceEntranceConfig.cacheModel from this key. An empty store
        // leads to a null cacheModel, and needInvoice then returns false for every bizType.
        CTIMHelperHolder.getMobileConfigHelper()
                .getMobileConfigModelByCategoryWhenReady(IM_PLUS_INVOICE_ENTRANCE, new CTIMMobileConfigCallback() {
                    @Override
                    public void onResult(ConfigModel model) {
                        SharedPreferencesUtil.put(context, KEY_SAVE_IM_INVOICE_ENTRANCE,
                                model == null ? "" : model.configContent );
                        InvoiceEntranceConfig.parseInvoice();
                        LogUtil.d("ChatMobileConfig", "content = " + (model == null ? "" : model.configContent ));
                    }
                });

        // The order biz type list is stored, then OrderBizTypesConfig.parseOrderBizTypes reloads
        // it.
        CTIMHelperHolder.getMobileConfigHelper()
                .getMobileConfigModelByCategoryWhenReady(IM_PLUS_ORDER_BIZTYPES, new CTIMMobileConfigCallback() {
                    @Override
                    public void onResult(ConfigModel model) {
                        SharedPreferencesUtil.put(context, KEY_SAVE_IM_ORDER_BIZTYPES,
                                model == null ? "" : model.configContent );
                        OrderBizTypesConfig.parseOrderBizTypes();
                        LogUtil.d("ChatMobileConfig", "content = " + (model == null ? "" : model.configContent ));
                    }
                });

        // This category is stored under KEY_SAVE_IM_I_Want_Config and parsed by
        // QuickInputBizTypeConfig.parseIWant.
        CTIMHelperHolder.getMobileConfigHelper()
                .getMobileConfigModelByCategoryWhenReady(IM_PLUA_I_WANG_CONFIG, new CTIMMobileConfigCallback() {
                    @Override
                    public void onResult(ConfigModel model) {
                        SharedPreferencesUtil.put(context, KEY_SAVE_IM_I_Want_Config,
                                model == null ? "" : model.configContent );
                        QuickInputBizTypeConfig.parseIWant();

                        LogUtil.d("ChatMobileConfig", "content = " + (model == null ? "" : model.configContent ));
                    }
                });

        // The agent nick category is stored, then SpecialNickConfig.parseSpecialNick reloads it.
        CTIMHelperHolder.getMobileConfigHelper()
                .getMobileConfigModelByCategoryWhenReady(IM_PLUS_EBK_NICK_CONFIG, new CTIMMobileConfigCallback() {
                    @Override
                    public void onResult(ConfigModel model) {
                        SharedPreferencesUtil.put(context, KEY_SAVE_AGENT_NICK,
                                model == null ? "" : model.configContent );
                        SpecialNickConfig.parseSpecialNick();
                        LogUtil.d("ChatMobileConfig", "content = " + (model == null ? "" : model.configContent ));
                    }
                });
    }

    /**
     * Runs parsers once against whatever is currently saved, fetching nothing. On first install
     * the keys are absent, so readers that use an empty default, as parseInvoice does, end up with
     * no config until callbacks store content.
     */
    private static void preParseConfigs() {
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
        IMPlusUtil.setNeedTransAction();
        ShowKindlyRemindConfig.parseReinds();
        SystemRevokeConfig.parseTips();
        EBKAgentTipConfig.parseTips();

        NoInsertMsgBizType.parseData();
        // With nothing saved, this sets cacheModel to null, and needInvoice returns false until
        // the invoice callback stores content.
        InvoiceEntranceConfig.parseInvoice();
        OrderBizTypesConfig.parseOrderBizTypes();
        QuickInputBizTypeConfig.parseIWant();
        SpecialNickConfig.parseSpecialNick();
    }

}
