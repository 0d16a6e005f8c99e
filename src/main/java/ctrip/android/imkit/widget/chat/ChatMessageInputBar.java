/*
 * Builds and runs a chat input bar: a text field with send, emoji, voice, gift, phrase and "more"
 * buttons, each of which toggles one pan below the field or opens an overlay. initViewData must
 * run first; it inflates the layout, picks which action-menu stub to inflate from
 * InputOptions.inputState, and wires every child view back to this object as its click, touch,
 * focus, key and text listener. Each button click goes through onClick to a clickOn* method, which
 * calls hideOtherPans so at most one pan in allPans is visible. Text, images, audio, speech and
 * pasted messages leave through OnSendMessageListener. Mentions are tracked in atUserMap between
 * insertion, deletion and sending. Camera, gallery and audio first pass a permission check whose
 * result comes back through permissionListener.
 */
package ctrip.android.imkit.widget.chat;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.collection.ArrayMap;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import ctrip.android.imbridge.CTIMHelperHolder;
import ctrip.android.imbridge.callback.CTIMImagePickCallback;
import ctrip.android.imbridge.callback.CTIMMapCallback;
import ctrip.android.imbridge.callback.CTIMPermissionListener;
import ctrip.android.imbridge.callback.CTIMPlusSelfHelpCallback;
import ctrip.android.imbridge.model.ErrorCode;
import ctrip.android.imbridge.model.image.CTIMImageInfo;
import ctrip.android.imbridge.model.selfmenu.DataRequestModel;
import ctrip.android.imbridge.model.selfmenu.FAQDataModel;
import ctrip.android.imbridge.model.selfmenu.MenuDescModel;
import ctrip.android.imbridge.model.selfmenu.OrderDataModel;
import ctrip.android.imkit.R;
import ctrip.android.imkit.contract.ChatDetailContact;
import ctrip.android.imkit.contract.OnChooseCallback;
import ctrip.android.imkit.dependent.ChatCommonUtil;
import ctrip.android.imkit.dependent.ChatImageManager;
import ctrip.android.imkit.extend.ChatExtendViewListener;
import ctrip.android.imkit.manager.ChatMessageManager;
import ctrip.android.imkit.manager.SpeechHelper;
import ctrip.android.imkit.permission.PermissionUtils;
import ctrip.android.imkit.utils.ChatPhraseUtils;
import ctrip.android.imkit.utils.DensityUtils;
import ctrip.android.imkit.utils.IMPermissionUtils;
import ctrip.android.imkit.utils.InputMethodUtils;
import ctrip.android.imkit.utils.LogUtil;
import ctrip.android.imkit.utils.Utils;
import ctrip.android.imkit.widget.IMKitFontView;
import ctrip.android.imkit.widget.IMKitMaxHeightRecyclerView;
import ctrip.android.imkit.widget.IMPageGridView;
import ctrip.android.imkit.widget.customai.IMKitPopWindow;
import ctrip.android.imkit.widget.emoji.ClassicEmojiItemInfo;
import ctrip.android.imkit.widget.emoji.EmoLayout;
import ctrip.android.imkit.widget.emoji.EmoUtils;
import ctrip.android.imkit.widget.emoji.EmotionViewPager;
import ctrip.android.imkit.widget.gift.BaseGiftView;
import ctrip.android.imkit.widget.gift.ChatGiftView;
import ctrip.android.imkit.widget.speech.SpeechView;
import ctrip.android.imlib.sdk.callback.IMAudioRecordCallBack;
import ctrip.android.imlib.sdk.implus.ai.GiftInfo;
import ctrip.android.imlib.sdk.implus.ai.Member;
import ctrip.android.imlib.sdk.model.IMGroupMember;
import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.imlib.sdk.support.audio.CTChatPlayerManager;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.utils.APPUtil;
import ctrip.android.imlib.sdk.utils.BaseContextUtil;
import ctrip.android.imlib.sdk.utils.SharedPreferencesUtil;
import ctrip.android.imlib.sdk.utils.StringUtil;
import ctrip.android.imlib.sdk.utils.ThreadUtils;
import ctrip.android.kit.utils.IconFont;
import ctrip.android.kit.utils.StringResUtil;
import ctrip.android.kit.widget.IMTextView;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The bar is its own listener for all its children, so each callback below tells which child fired
 * by view id or by comparing the view against a field.
 */
public class ChatMessageInputBar extends FrameLayout implements TextWatcher, View.OnClickListener, View.OnFocusChangeListener,
        android.view.View.OnKeyListener, View.OnLongClickListener, View.OnTouchListener, OnChooseCallback, EmoLayout.OnEmojiEditListener {

    /**
     * Neither constructor builds any children; every field stays null until initViewData runs, and
     * most methods dereference those fields without checks.
     */
    public ChatMessageInputBar(Context context) {
        super(context);
    }

    public ChatMessageInputBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private OnInputTapedListener onInputTapedListener;
    private OnSendMessageListener onSendMessageListener;
    private OnChooseAtRequest onChooseAtRequest;
    private OnPansPopListener onPansPopListener;
    private OnMorePanVisible onMorePanVisible;
    private OnGiftClickListener giftClickListener;
    private OnSubViewTouched onSubViewTouched;
    private OnAIActionClickListener onAIActionClickListener;
    private CTIMMapCallback mapCallback;

    private RelativeLayout inputView;
    private LinearLayout commonLayout;
    private ChatEditText cetInput;
    private IMKitFontView vMoreBtn;
    private IMKitFontView actionSwitch;
    private IMKitFontView phraseButton;

    private View vImage;
    private View vCamera;
    private View vLocation;

    protected InputOptions mInputOptions;

    private IMPageGridView lMorePan;
    private EmoLayout chatEmojiView;
    private AudioRecordButton tvRecordingPan;
    private ChatGiftView chatGiftView;
    private IMKitMaxHeightRecyclerView phraseListView;

    private IMKitFontView ivVoice;
    private IMKitFontView ivEmoji;
    private IMKitFontView btSend;
    private IMKitFontView ivGift;

    private ViewGroup rootView;
    private View[] allPans;

    /**
     * When false, onTextChanged returns at once, so typing "@" never opens the member picker.
     */
    private boolean needChooseAction = true;
    private boolean needAudioInput = true;
    private boolean isRobot;

    /**
     * Current layout mode. It starts from InputOptions and changes through the action switch,
     * showInput, hideActionMenu and updateActionMenus. It decides which views setUpInputState
     * shows and which public methods act at all.
     */
    private InputState inputState = InputState.INPUT_ONLY;
    /**
     * Mention map filled by chooseSuccess (display name to user id) and addAtText (token to name).
     * onKey uses it to delete whole mentions, and clickOnSendText uses it to choose between
     * onSendText and onSendAt.
     */
    private ArrayMap<String, String> atUserMap = new ArrayMap();
    private ChatExtendViewListener tourListener;
    private boolean isGroupChat;

    private View lInputCommon; // 输入框布局
    private View lInputActionOuter; // 输入框上方的按钮布局
    private View lInputActionInner; // 输入框上方的按钮布局
    private View leftActionArrow, rightActionArrow;
    private View leftActionMenu, rightActionMenu;
    private View menuDivider;
    private View switchDivider;

    /**
     * Times at which the left and right menu popups were last dismissed. fastShow compares them
     * with the clock.
     */
    private long lastLeftPopHide, lastRightPopHide;
    /**
     * Created lazily on the first setEnabled(false); stays null while the bar has never been
     * disabled.
     */
    private View enableDimView;
    /**
     * Caches a granted audio permission so later speech taps skip the permission check. It is set
     * only from the speech branch of the permission callback and is cleared on denial.
     */
    private boolean isAudioPermisGranted = false;

    /**
     * Speech-to-text is offered only when this is true and needAudioInput is false. Otherwise the
     * voice button either records audio or is hidden.
     */
    private boolean isShowSpeech = !APPUtil.isIBUAPP();
    private RelativeLayout speechParentView;
    /**
     * Built once on the first speech tap. The panel is 208 dp tall and aligned to the bottom, and
     * showSpeechView sets its bottom margin before each showing.
     */
    private RelativeLayout.LayoutParams speechParams;
    private View speechTipsView;
    private SpeechView speechView;
    /**
     * Screen x of the voice icon and the bottom offset for the speech panel, both computed by
     * measureSpeechPosition just before the panel is shown.
     */
    private int voiceIconX = 0;
    private int voiceIconY = 0;

    private int bizType;
    private String sessionId;
    private String chatId;

    /**
     * Must be called once, after construction, before any other method. A null options object
     * falls back to InputOptions defaults. Only the action-menu stub that matches the starting
     * state gets inflated, so a later state that needs a different stub finds its views null.
     * setUpInputState tolerates that through its null checks.
     */
    public void initViewData(FragmentManager manager, int bizType, String chatId, InputOptions options) {
        inflate(getContext(), R.layout.imkit_message_input_bar, this);
        if (options == null) {
            options = new InputOptions();
        }
        this.mInputOptions = options;
        this.bizType = bizType;
        this.chatId = chatId;
        needAudioInput = options.needAudioInput;
        lInputCommon = findViewById(R.id.chat_input_common);
        phraseButton = findViewById(R.id.chat_btn_phrase);
        phraseButton.setCode(IconFont.PHRASE);
        phraseListView = findViewById(R.id.rv_phrase);
        actionSwitch = findViewById(R.id.chat_action_switch);
        switchDivider = findViewById(R.id.chat_input_bar_divider3);
        menuDivider = findViewById(R.id.chat_input_bar_divider4);

        // A ViewStub can inflate only once and then drops out of the hierarchy, so findViewById
        // returns null on later lookups. The null checks guard against that.
        if (options.inputState == InputState.INPUT_TIP) {
            ViewStub viewStub = findViewById(R.id.chat_tips_stub);
            if (viewStub != null) {
                viewStub.inflate();
            }
        } else if (options.inputState == InputState.SWITCH_MENU || options.inputState == InputState.SWITCH_INPUT){
            ViewStub actionStub = findViewById(R.id.chat_input_actions_stub_inner);
            if (actionStub != null) {
                lInputActionInner = actionStub.inflate();
                leftActionMenu = lInputActionInner.findViewById(R.id.action_menu_left);
                rightActionMenu = lInputActionInner.findViewById(R.id.action_menu_right);
            }

        } else if (options.inputState == InputState.MENU_AND_INPUT) {
            ViewStub actionStub = findViewById(R.id.chat_input_actions_stub_outer);
            if (actionStub != null) {
                lInputActionOuter = actionStub.inflate();
                leftActionMenu = lInputActionOuter.findViewById(R.id.action_menu_left);
                rightActionMenu = lInputActionOuter.findViewById(R.id.action_menu_right);
            }
            if (menuDivider != null) {
                menuDivider.setVisibility(VISIBLE);
            }
        }

        // The menu labels below are defaults. Either updateActionMenus overload can replace them
        // with server-provided titles and descriptions.
        if (leftActionMenu != null && rightActionMenu != null) {
            ((IMTextView) leftActionMenu.findViewById(R.id.action_title)).setText("订单自助");
            ((IMTextView) leftActionMenu.findViewById(R.id.action_describe)).setText("修改取消 · 返现 · 退款");
            ((IMTextView) rightActionMenu.findViewById(R.id.action_title)).setText("酒店信息");
            ((IMTextView) rightActionMenu.findViewById(R.id.action_describe)).setText("电话 · 地址 · 交通 · 周边");
            leftActionArrow = leftActionMenu.findViewById(R.id.action_select_angle);
            rightActionArrow = rightActionMenu.findViewById(R.id.action_select_angle);

            leftActionMenu.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickLeftActionBtn(null);
                }
            });
            rightActionMenu.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickRightActionBtn(null);
                }
            });

            // Toggles between the menu-only and input-only views. Touches in any other state do
            // nothing beyond closing pans.
            actionSwitch.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onSubViewTouched != null) {
                        onSubViewTouched.onTouched(actionSwitch.getId());
                    }
                    // Closes pans and the keyboard before swapping views, so no pan or keyboard is
                    // left hanging under a row that is being hidden.
                    resetPosition();
                    if (inputState == InputState.SWITCH_INPUT) {
                        setUpInputState(InputState.SWITCH_MENU);

                    } else if (inputState == InputState.SWITCH_MENU) {
                        logChangeInputAction("c_implus_turntokeyboard");
                        setUpInputState(InputState.SWITCH_INPUT);
                    }
                }
            });
        }

        // Runs before cetInput and the pans are looked up. That works because setUpInputState
        // touches only the action-row views found above.
        setUpInputState(options.inputState);

        commonLayout = findViewById(R.id.chat_input_common);
        inputView = findViewById(R.id.chat_input_view);
        cetInput = findViewById(R.id.chat_input);
        lMorePan = findViewById(R.id.ll_chat_send_group_msg_moreChoose);

        vMoreBtn = findViewById(R.id.chat_btn_more);
        vMoreBtn.setCode(IconFont.MORE);

        btSend = findViewById(R.id.chat_chat_send_button);
        btSend.setCode(IconFont.SEND);

        chatEmojiView = findViewById(R.id.chat_emoji_layout);
        ivEmoji = findViewById(R.id.chat_btn_emoji);
        ivEmoji.setCode(IconFont.EMOJI);

        tvRecordingPan = findViewById(R.id.recordButton);
        ivVoice = findViewById(R.id.chat_voice_input);
        // Picks the voice button's role in priority order: recorder if audio input is wanted, else
        // speech-to-text if enabled, else hidden. setRobotMode(false) and resetIconsExcept repeat
        // the same choice.
        if(needAudioInput){
            ivVoice.setVisibility(View.VISIBLE);
            ivVoice.setCode(IconFont.VOICE);

        } else if(isShowSpeech){
            ivVoice.setVisibility(View.VISIBLE);
            ivVoice.setCode(IconFont.SPEECH);
            IMActionLogUtil.logTrace("o_implus_voice2text", null);

        } else {
            ivVoice.setVisibility(View.GONE);
        }
        ivGift = findViewById(R.id.chat_btn_gift);
        ivGift.setCode(IconFont.GIFT);
        chatGiftView = findViewById(R.id.chat_gift_layout);

        // Lays the "more" pan out as four columns and two rows. For example, a 1080 px screen with
        // 20 px padding gives (1080 − 40) / 4 = 260 px cells. A 200 px pan with a 10 px dot strip
        // gives (200 − 10 − 40) / 2 = 75 px rows.
        int cellWidth = (DensityUtils.getScreenWidth() - 2 * getResources().getDimensionPixelSize(R.dimen
                .imkit_new_chat_more_padding)) / 4;
        lMorePan.setCellWidth(cellWidth);
        int cellHeight = (getResources().getDimensionPixelSize(R.dimen.imkit_new_chat_more_pan_height) -
                getResources().getDimensionPixelSize(R.dimen.imkit_new_chat_more_dot_height) -
                2 * getResources().getDimensionPixelSize(R.dimen.imkit_new_chat_more_padding)) / 2;
        lMorePan.setCellHeight(cellHeight);
        vImage = createButton(StringResUtil.getString(getContext(), R.string.key_commons_main_label_message_center_image), R.drawable.chat_icon_pic);
        lMorePan.addView(R.id.chat_picture, vImage);
        vCamera = createButton(StringResUtil.getString(getContext(), R.string.key_common_button_hotelchat_take_pic_title), R.drawable.chat_icon_photograph);
        lMorePan.addView(R.id.chat_camera, vCamera);
        // The set that hideOtherPans walks. Any new pan must be added here, or it will stay open
        // when another pan opens.
        allPans = new View[]{lMorePan, chatEmojiView, tvRecordingPan, chatGiftView, phraseListView};
        vImage.setOnClickListener(this);
        vCamera.setOnClickListener(this);
        tvRecordingPan.setOnClickListener(this);
        cetInput.setOnFocusChangeListener(this);
        cetInput.setOnTouchListener(this);
        vMoreBtn.setOnClickListener(this);
        cetInput.addTextChangedListener(this);
        btSend.setOnClickListener(this);
        ivEmoji.setOnClickListener(this);
        ivGift.setOnClickListener(this);
        ivVoice.setOnClickListener(this);
        phraseButton.setOnClickListener(this);

        // Overlays such as the speech panel and the gift view are attached to this container. With
        // an Activity context it is the window's content frame; otherwise it is the bar's own root
        // view.
        if (getContext() instanceof Activity) {
            Activity activity = (Activity) getContext();
            rootView = (ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content);
        } else {
            rootView = (ViewGroup) getRootView().getRootView();
        }

        // The location button is added only when the options ask for it and the map helper reports
        // location support. Otherwise R.id.chat_location never reaches onClick.
        if (options.needLocation && CTIMHelperHolder.getMapHelper().supportLocationMessage()) {
            vLocation = createButton(StringResUtil.getString(getContext(), R.string.key_commons_main_label_message_center_location), R.drawable.chat_icon_location);
            lMorePan.addView(R.id.chat_location, vLocation);
            vLocation.setOnClickListener(this);
        }

        tvRecordingPan.setAudioFinishRecorderListener(new IMAudioRecordCallBack() {
            @Override
            public void onFinished(float audioLength, String filePath) {
                onSendAudioMessage(audioLength, filePath);
            }
        });

        // Pasted chat messages are first shown in a preview dialog. The listener receives the
        // message only when the user confirms it there.
        cetInput.setOnCTChatMessagePasteListener(new ChatEditText.OnCTChatMessagePasteListener() {
            @Override
            public void onPaste(final IMMessage message) {
                ChatMessageManager.instance().showImagePreviewDialog(getContext(), message, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onSendMessageListener != null) {
                            onSendMessageListener.onPasteImage(message);
                        }
                    }
                });
            }
        });
        cetInput.setOnLongClickListener(this);
        cetInput.setOnKeyListener(this);

        // Posted rather than called directly, so the emoji layout is set up after initViewData
        // returns and the current message has been handled.
        initEmotionView(manager, options.needEmotion);

        if (options.needGift) {
            ivGift.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the left menu popup. model is null for a user tap and holds fetched order data when
     * updateActionMenus triggers the popup automatically. The keyboard is hidden first, and if it
     * was showing the popup is delayed 300 ms so it opens after the keyboard has gone. fastShow
     * drops a click that lands within 100 ms of the popup's own dismissal, so the tap that closed
     * the popup does not reopen it.
     */
    private void clickLeftActionBtn(OrderDataModel model) {
        boolean isSoftKeyboardShowing = InputMethodUtils.hideSoftKeyboard(ChatMessageInputBar.this, true);
        if (!Utils.isFastClick(300) && !fastShow(true, false) && onAIActionClickListener != null) {
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    leftActionArrow.setVisibility(View.VISIBLE);
                    onAIActionClickListener.onLeftMenuClick(model,
                            new IMKitPopWindow.PopWindowDismissListener() {
                        @Override
                        public void onWindowDismiss() {
                            leftActionArrow.setVisibility(View.GONE);
                            fastShow(true, true);

                        }
                    });
                }
            }, isSoftKeyboardShowing ? 300 : 0);
        }
    }

    /**
     * Mirror of clickLeftActionBtn for the right menu. It uses its own timestamp, so the two
     * popups debounce independently.
     */
    private void clickRightActionBtn(final FAQDataModel model) {
        boolean isSoftKeyboardShowing = InputMethodUtils.hideSoftKeyboard(ChatMessageInputBar.this, true);
        if (!Utils.isFastClick(300) && !fastShow(false, false) && onAIActionClickListener != null) {
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    rightActionArrow.setVisibility(View.VISIBLE);
                    onAIActionClickListener.onRightMenuClick(model,
                            new IMKitPopWindow.PopWindowDismissListener() {
                        @Override
                        public void onWindowDismiss() {
                            rightActionArrow.setVisibility(View.GONE);
                            fastShow(false, true);
                        }
                    });
                }
            }, isSoftKeyboardShowing ? 300 : 0);
        }
    }

    /**
     * Sets which of the outer action row, inner action row, text input row, dividers and switch
     * button are visible for each state. SWITCH_INPUT is the fallthrough branch. The switch icon
     * shows ACTION_SWITCH_MENU in SWITCH_MENU and ACTION_SWITCH_INPUT in SWITCH_INPUT. INPUT_TIP
     * only hides the switch and its divider and leaves the other views as they are.
     */
    private void setUpInputState(InputState state) {
        this.inputState = state;

        if (state == InputState.INPUT_TIP) {
            actionSwitch.setVisibility(View.GONE);
            switchDivider.setVisibility(View.GONE);

        } else if (state == InputState.INPUT_ONLY) {
            if (lInputActionOuter != null) {
                lInputActionOuter.setVisibility(View.GONE);
            }
            if (menuDivider != null) {
                menuDivider.setVisibility(View.GONE);
            }
            if (lInputActionInner != null) {
                lInputActionInner.setVisibility(View.GONE);
            }
            if (lInputCommon != null) {
                lInputCommon.setVisibility(View.VISIBLE);
            }
            if (switchDivider != null) {
                switchDivider.setVisibility(View.GONE);
            }
            if (actionSwitch != null) {
                actionSwitch.setVisibility(View.GONE);
            }

        } else if (state == InputState.MENU_AND_INPUT) {
            if (lInputActionOuter != null) {
                lInputActionOuter.setVisibility(View.VISIBLE);
            }
            if (menuDivider != null) {
                menuDivider.setVisibility(View.VISIBLE);
            }
            if (lInputActionInner != null) {
                lInputActionInner.setVisibility(View.GONE);
            }
            if (lInputCommon != null) {
                lInputCommon.setVisibility(View.VISIBLE);
            }
            if (switchDivider != null) {
                switchDivider.setVisibility(View.GONE);
            }
            if (actionSwitch != null) {
                actionSwitch.setVisibility(View.GONE);
            }

        } else if (state == InputState.SWITCH_MENU) {
            if (lInputActionOuter != null) {
                lInputActionOuter.setVisibility(View.GONE);
            }
            if (menuDivider != null) {
                menuDivider.setVisibility(View.GONE);
            }
            if (lInputActionInner != null) {
                lInputActionInner.setVisibility(View.VISIBLE);
            }
            if (lInputCommon != null) {
                lInputCommon.setVisibility(View.GONE);
            }
            if (switchDivider != null) {
                switchDivider.setVisibility(View.VISIBLE);
            }
            if (actionSwitch != null) {
                actionSwitch.setVisibility(View.VISIBLE);
                actionSwitch.setCode(IconFont.ACTION_SWITCH_MENU);
            }

        } else {
            if (lInputActionOuter != null) {
                lInputActionOuter.setVisibility(View.GONE);
            }
            if (menuDivider != null) {
                menuDivider.setVisibility(View.GONE);
            }
            if (lInputActionInner != null) {
                lInputActionInner.setVisibility(View.GONE);
            }
            if (lInputCommon != null) {
                lInputCommon.setVisibility(View.VISIBLE);
            }
            if (switchDivider != null) {
                switchDivider.setVisibility(View.VISIBLE);
            }
            if (actionSwitch != null) {
                actionSwitch.setVisibility(View.VISIBLE);
                actionSwitch.setCode(IconFont.ACTION_SWITCH_INPUT);
            }
        }
    }

    /**
     * The log call runs on the network thread, so a click never waits on logging.
     */
    private void logChangeInputAction(final String pageCode) {
        ThreadUtils.runOnNetwork(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> map = new HashMap<>();
                map.put("bizType", bizType);
                IMActionLogUtil.logCode(pageCode, map);
            }
        });
    }

    public void setInputTip(String inputTip) {
        if (!TextUtils.isEmpty(inputTip) && cetInput != null) {
            cetInput.setHint(inputTip);
        }
    }

    /**
     * Places the cursor at the end of the new text, capped at position 1000. A null or empty
     * string still replaces the content but leaves the selection alone.
     */
    public void setInputText(String inputText) {
        if (cetInput != null) {
            cetInput.setText(inputText);

            if (!TextUtils.isEmpty(inputText)) {
                cetInput.setSelection(Math.min(1000, inputText.length()));
            }
        }
    }

    /**
     * Only leaves menu-only mode. In every other state the text field is already showing or is
     * never shown.
     */
    public void showInput() {
        if (inputState == InputState.SWITCH_MENU) {
            setUpInputState(InputState.SWITCH_INPUT);
        }
    }

    /**
     * Returns null before initViewData has run.
     */
    public String getInputText() {
        return cetInput == null ? null : cetInput.getText().toString();
    }

    private void initEmotionView(final FragmentManager manager, final boolean needEmotion) {
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                RecyclerView indicators = findViewById(R.id.chat_emoji_category_indicator);
                EmotionViewPager pager =  findViewById(R.id.chat_emoji_pan);
                chatEmojiView.setOnEmojiEditListener(ChatMessageInputBar.this);
                chatEmojiView.initView(manager, indicators, pager, needEmotion);
            }
        });
    }

    public void setGroupChat(boolean isGroupChat) {
        this.isGroupChat = isGroupChat;
    }

    public void setOnInputTapedListener(OnInputTapedListener onInputTapedListener) {
        this.onInputTapedListener = onInputTapedListener;
    }

    public void setOnSendMessageListener(OnSendMessageListener onSendMessageListener) {
        this.onSendMessageListener = onSendMessageListener;
    }

    public void setOnChooseAtRequest(OnChooseAtRequest onChooseAtRequest) {
        this.onChooseAtRequest = onChooseAtRequest;
    }

    public void setOnPansPopListener(OnPansPopListener onPansPopListener) {
        this.onPansPopListener = onPansPopListener;
    }

    public void setOnMorePanVisible(OnMorePanVisible onMorePanVisible) {
        this.onMorePanVisible = onMorePanVisible;
    }

    public void setOnSubViewTouched(OnSubViewTouched onSubViewTouched) {
        this.onSubViewTouched = onSubViewTouched;
    }

    public void setOnAIActionClickListener(OnAIActionClickListener onAIActionClickListener) {
        this.onAIActionClickListener = onAIActionClickListener;
    }

    public void setOnMapCallback(CTIMMapCallback mapCallback) {
        this.mapCallback = mapCallback;
    }

    /**
     * Adds the watcher alongside this bar's own TextWatcher, which stays registered.
     */
    public void addTextChangeListener(TextWatcher textWatcher) {
        if (textWatcher != null && cetInput != null) {
            cetInput.addTextChangedListener(textWatcher);
        }
    }

    // 重置所有按钮的位置
    public boolean resetPosition() {
        boolean resetEmotion = false;
        cetInput.clearFocus();
        if (lMorePan.isShown()) {
            resetEmotion = true;
            lMorePan.setVisibility(GONE);
        }
        if (chatEmojiView.isShown()) {
            resetEmotion = true;
            chatEmojiView.setVisibility(GONE);
        }
        if (chatGiftView.isShown()) {
            resetEmotion = true;
            chatGiftView.setVisibility(GONE);
            chatGiftView.reset();
        }
        if (phraseListView.getVisibility() == View.VISIBLE) {
            phraseListView.scrollToPosition(0);
            phraseListView.setVisibility(GONE);
        }

        dismissSpeechView();

        if (onPansPopListener != null) {
            // Code 0 tells the host that no pan or keyboard is raised. Code 1 means the keyboard
            // is up, 2 the emoji pan and 3 the more pan.
            onPansPopListener.onPopUp(0);
        }
        InputMethodUtils.hideSoftKeyboard(cetInput);
        resetIconsExcept(tvRecordingPan.getVisibility() == VISIBLE ? ivVoice : null);
        return resetEmotion;
    }

    /**
     * Gaining focus closes every pan, raises the keyboard and reports status 2. onInputTapped is
     * posted so it runs after the focus change finishes. Losing focus reports status 3. The pan
     * and keyboard handling in the first branch happens only when onInputTapedListener is set.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus && onInputTapedListener != null) {
            onInputTapedListener.onTextChanged(2);
            hideOtherPans(null);
            ChatMessageInputBar.this.showKeyboard();
            cetInput.post(new Runnable() {
                @Override
                public void run() {
                    onInputTapedListener.onInputTapped();
                }
            });
        }
        if (hasFocus && onPansPopListener != null) {
            onPansPopListener.onPopUp(1);
        }
        if (!hasFocus && onInputTapedListener != null) {
            onInputTapedListener.onTextChanged(3);
        }
    }

    @Override
    public void onClick(final View v) {
        if (onSubViewTouched != null) {
            onSubViewTouched.onTouched(v.getId());
        }

        // The same map is shared by every logging call in this click. It carries only the channel
        // entry.
        Map<String, Object> map = new HashMap<>();
        map.put("ChannelCode", "im");
        // Buttons added by addExtendButton carry their listener as the view tag. Such clicks go to
        // that listener and skip both the id dispatch and the logging.
        if (v.getTag() != null && v.getTag() instanceof ChatExtendViewListener) {
            ((ChatExtendViewListener) v.getTag()).onClick(v);

        } else {
            if (v.getId() == R.id.chat_btn_more) {
                clickOnMore();
                IMActionLogUtil.logCode(isGroupChat ? "im_groupchat_clickplus" : "im_privatechat_clickplus", map);

            } else if (v.getId() == R.id.chat_chat_send_button) {
                clickOnSendText();

            } else if (v.getId() == R.id.chat_btn_emoji) {
                clickOnEmojiBtn();
                IMActionLogUtil.logCode(isGroupChat ? "im_groupchat_clickemoji" : "im_privatechat_clickemoji", map);

            } else if (v.getId() == R.id.chat_voice_input) {
                clickOnVoiceBtn();
                // Logging follows the voice button's current role, matching the choice made in
                // initViewData.
                if(needAudioInput){
                    IMActionLogUtil.logCode(isGroupChat ? "im_groupchat_clickvoice" : "im_privatechat_clickvoice", map);

                } else if(isShowSpeech){
                    logClickAction("c_implus_voice2text");
                }

            } else if (v.getId() == R.id.chat_camera) {
                clickOnCamera();
                IMActionLogUtil.logCode(isGroupChat ? "im_groupchat_clickphoto" : "im_privatechat_clickphoto", map);

            } else if (v.getId() == R.id.chat_location) {
                clickOnLocationBtn();
                IMActionLogUtil.logCode(isGroupChat ? "im_groupchat_clicklocation" : "im_privatechat_clicklocation", map);

            } else if (v.getId() == R.id.chat_picture) {
                clickOnImage();
                IMActionLogUtil.logCode(isGroupChat ? "im_groupchat_clickpicture" : "im_privatechat_clickpicture", map);

            } else if (v.getId() == R.id.recordButton) {
                requestAudioPermission();

            } else if (v.getId() == R.id.chat_btn_gift) {
                logClickAction("c_implus_giftbutton");
                // A second tap on the gift button closes the gift pan. The gift listener is
                // notified only when the pan opens.
                if (chatGiftView.isShown()) {
                    hideOtherPans(null);
                } else {
                    hideOtherPans(chatGiftView);
                    if (giftClickListener != null) {
                        giftClickListener.onIGiftClick();
                    }
                }

            } else if (v.getId() == R.id.chat_btn_phrase) {
                if (phraseListView.getVisibility()==VISIBLE) {
                    hideOtherPans(null);
                } else {
                    hideOtherPans(phraseListView);
                }
            }
        }
    }

    /**
     * Returns false so the text field still gets the touch and can place its cursor and take
     * focus. This listener only closes pans first.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getId() == R.id.chat_input) {
            hideOtherPans(null);
            if (onPansPopListener != null) {
                onPansPopListener.onPopUp(0);
            }
        }
        return false;
    }

    private void clickOnImage() {
        startGallery();
    }

    private void clickOnCamera() {
        startCamera();
    }

    /**
     * Runs the camera only if both the storage and camera permissions are already held, and
     * returns silently otherwise. Normally it is reached through permissionListener with request
     * code 101. The context must be an Activity, or the cast fails.
     */
    public void doCamera() {
        if (PermissionUtils.hasSelfPermissions(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) && PermissionUtils.hasSelfPermissions(getContext(), Manifest.permission.CAMERA)) {
            ChatImageManager.doCamera((Activity) getContext(), new CTIMImagePickCallback() {
                @Override
                public void onChoose(List<CTIMImageInfo> targetImages) {
                    onSendImagesMessage(targetImages);
                }
            });
        }
    }

    /**
     * Gallery counterpart of doCamera. It needs only the storage permission and is reached through
     * request code 102.
     */
    public void doImage() {
        if (PermissionUtils.hasSelfPermissions(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ChatImageManager.doImage((Activity) getContext(), new CTIMImagePickCallback() {
                @Override
                public void onChoose(List<CTIMImageInfo> images) {
                    onSendImagesMessage(images);
                }
            });
        }
    }

    /**
     * The picker, recorder and speech callbacks may arrive off the main thread, so each send
     * wrapper moves delivery onto the UI thread before calling the listener.
     */
    private void onSendImagesMessage(final List<CTIMImageInfo> images) {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (onSendMessageListener != null) {
                    onSendMessageListener.onSendImage(images);

                }
            }
        });
    }

    private void onSendAudioMessage(final float duration, final String localPath) {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (onSendMessageListener != null) {
                    onSendMessageListener.onSendAudio(duration, localPath);
                }
            }
        });
    }

    private void onSendVoiceMessage(final int duration, final String localPath, final String backgroundPath) {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (onSendMessageListener != null) {
                    onSendMessageListener.onSendSpeech(duration, localPath, backgroundPath);
                }
            }
        });
    }

    private void clickOnLocationBtn() {
        CTIMHelperHolder.getMapHelper().chooseLocation(getContext(), mapCallback);
        hideOtherPans(null);
    }

    /**
     * In recorder mode it toggles the recording pan and hides the text field while that pan is
     * open. In speech mode it builds the full-screen speech overlay on first use and then shows it
     * after a 300 ms delay. The button is disabled during the delay, so repeated taps cannot
     * stack. Any playing chat audio is stopped first. A tap is ignored while the overlay is
     * already showing or when there is no root container.
     */
    private void clickOnVoiceBtn() {
        if(needAudioInput){
            if (tvRecordingPan.getVisibility() == VISIBLE) {
                hideOtherPans(null);
                cetInput.setVisibility(VISIBLE);
            } else {
                hideOtherPans(tvRecordingPan);
                cetInput.setVisibility(GONE);
            }

        } else if(isShowSpeech){
            if (rootView == null || (speechView != null && speechView.isShown() && rootView != null)) {
                return;
            }

            if (speechParams == null) {
                speechParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        DensityUtils.dp2px(getContext(), 208));
                speechParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }

            if (speechParentView == null || speechView == null) {
                speechParentView = (RelativeLayout) LayoutInflater.from(getContext())
                        .inflate(R.layout.imkit_speech_cover_layout, null);
                speechTipsView = speechParentView.findViewById(R.id.speech_tips_layout);
                speechView = (SpeechView) speechParentView.findViewById(R.id.i_speech_view);
                speechView.setSpeechListener(new SpeechView.OnSpeechListener() {
                    @Override
                    public void onSend(int secs, String localPath, String backgroundPath,
                            String serverResult, String modifyContent) {
                        // After a send the overlay is removed directly rather than through
                        // dismissSpeechView, so speechView.dismiss() is not called on this path.
                        onSendVoiceMessage(secs, localPath, backgroundPath);
                        rootView.removeView(speechParentView);
                        logClickAction("c_implus_voice2text_send", serverResult, modifyContent, secs + "");
                    }

                    @Override
                    public void onDismiss(int secs, String serverResult, String modifyContent) {
                        dismissSpeechView();
                        logClickAction("c_implus_voice2text_cancel", serverResult, modifyContent, secs + "");
                    }

                    @Override
                    public void onLogEndOfSpeech(int secs, String serverResult) {
                        logClickAction("c_implus_voice2text_end", serverResult, "", secs + "");
                    }

                    @Override
                    public void onLogPlayLocalSpeech() {
                        logClickAction("c_implus_voice2text_playinedit");
                    }

                    // In recognize mode the tips view above the panel is shown; otherwise it is
                    // hidden if it was visible.
                    @Override
                    public void onNetworkWater(boolean isRecognizeMode) {
                        if (isRecognizeMode) {
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                    DensityUtils.dp2px(getContext(), 208));
                            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                            params.addRule(RelativeLayout.ABOVE, speechView.getId());

                            speechTipsView.setVisibility(VISIBLE);

                        } else {
                            if (speechTipsView.isShown()) {
                                speechTipsView.setVisibility(GONE);
                            }
                        }
                    }
                });
                // A touch anywhere on the overlay dismisses it, unless the user is editing the
                // recognized text. Returning true keeps the touch from reaching the chat
                // underneath.
                speechParentView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (!speechView.isModifyMode()) {
                            dismissSpeechView();
                        }
                        return true;
                    }
                });
            }

            ivVoice.setEnabled(false);
            ivVoice.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ivVoice.setEnabled(true);

                            CTChatPlayerManager.getInstance(BaseContextUtil.getApplicationContext()).stop();

                            // The cached flag skips the permission round trip. Without it the
                            // overlay opens from the 103 grant callback instead.
                            if (isAudioPermisGranted) {
                                showSpeechView();
                            } else {
                                requestAudioPermission();
                            }
                        }
                    });
                }
            }, 300);
        }

        if (onPansPopListener != null) {
            onPansPopListener.onPopUp(0);
        }
    }

    /**
     * Positions the speech panel so it sits above the voice icon. The bottom margin comes from
     * voiceIconY, and the panel's arrow points at the icon's horizontal centre. The overlay is
     * detached from any earlier parent before it is added again, because addView throws if the
     * view already has a parent.
     */
    private void showSpeechView() {
        measureSpeechPosition();

        speechParams.setMargins(0, 0, 0, voiceIconY);
        speechView.setLayoutParams(speechParams);
        speechView.setArrowTopPosition(voiceIconX + ivVoice.getMeasuredWidth() / 2);
        speechTipsView.setVisibility(GONE);

        ViewGroup parent = (ViewGroup) speechParentView.getParent();
        if (parent != null) {
            parent.removeView(speechParentView);
        }
        rootView.addView(speechParentView);
        speechView.onStart();
    }

    /**
     * With the keyboard up, voiceIconY is measured from the input row's top to the icon's bottom.
     * For example, icon top 1500 plus height 60 minus row top 1480 gives 80. With the keyboard
     * down, it is the distance from the icon's top to the screen bottom; for example, 2340 − 2200
     * = 140.
     */
    private void measureSpeechPosition() {
        int[] locationVoiceInWindow = new int[2];
        ivVoice.getLocationOnScreen(locationVoiceInWindow);
        voiceIconX = locationVoiceInWindow[0];

        if (InputMethodUtils.isSoftKeyboardShowing(cetInput.getContext())) {
            int[] locationInputInWindow = new int[2];
            commonLayout.getLocationInWindow(locationInputInWindow);
            int voiceIconHeight = ivVoice.getMeasuredHeight();
            voiceIconY = (locationVoiceInWindow[1] + voiceIconHeight - locationInputInWindow[1]);
        } else {
            voiceIconY = DensityUtils.getScreenHeight() - locationVoiceInWindow[1];
        }
    }

    /**
     * Makes the text field visible again, since the recording pan may have hidden it, then toggles
     * the emoji pan and reports code 2 on open or 0 on close.
     */
    private void clickOnEmojiBtn() {
        cetInput.setVisibility(VISIBLE);
        if (chatEmojiView.getVisibility() == View.VISIBLE) {
            hideOtherPans(null);
            if (onPansPopListener != null) {
                onPansPopListener.onPopUp(0);
            }
        } else {
            hideOtherPans(chatEmojiView);
            if (onPansPopListener != null) {
                onPansPopListener.onPopUp(2);
            }
        }
    }

    /**
     * Same toggle for the more pan. onMorePanVisible fires just before it opens, and code 3 is
     * reported on open.
     */
    private void clickOnMore() {
        cetInput.setVisibility(VISIBLE);
        if (lMorePan.getVisibility() == View.VISIBLE) {
            hideOtherPans(null);
            if (onPansPopListener != null) {
                onPansPopListener.onPopUp(0);
            }
        } else {
            if (onMorePanVisible != null) {
                onMorePanVisible.onVisible();
            }
            hideOtherPans(lMorePan);
            if (onPansPopListener != null) {
                onPansPopListener.onPopUp(3);
            }
        }
    }

    /**
     * Shows target and hides every other pan in allPans. Passing null closes them all. The gift
     * pan is reset whenever it is closed from a visible state. When a pan opens, the soft keyboard
     * is hidden and that pan's button alone gets the active icon; with null, every icon returns to
     * its default.
     */
    private void hideOtherPans(View target) {
        for (View v : allPans) {

            if (v == target) {
                v.setVisibility(VISIBLE);
            } else {
                if (v == chatGiftView && chatGiftView.getVisibility() == View.VISIBLE) {
                    chatGiftView.reset();
                }
                if (v.getVisibility() != GONE) {
                    v.setVisibility(GONE);
                }
            }
        }

        if (target != null) {
            InputMethodUtils.hideSoftKeyboard(target);
            if (target.equals(chatEmojiView)) {
                resetIconsExcept(ivEmoji);
            } else if (target.equals(tvRecordingPan)) {
                resetIconsExcept(ivVoice);
            } else if (target.equals(phraseListView)) {
                resetIconsExcept(phraseButton);
            } else if (target.equals(chatGiftView)) {
                resetIconsExcept(ivGift);
            } else if (target.equals(lMorePan)) {
                resetIconsExcept(vMoreBtn);
            }
        } else {
            resetIconsExcept(null);
        }
    }

    // 除了传入的按钮，其余按钮恢复默认图标
    private void resetIconsExcept(IMKitFontView leave) {
        ivEmoji.setCode(ivEmoji.equals(leave) ? IconFont.ACTIVE : IconFont.EMOJI);
        ivGift.setCode(ivGift.equals(leave) ? IconFont.ACTIVE : IconFont.GIFT);
        phraseButton.setCode(phraseButton.equals(leave) ? IconFont.ACTIVE : IconFont.PHRASE);
        ivVoice.setCode(ivVoice.equals(leave) ? IconFont.ACTIVE : (!needAudioInput && isShowSpeech ? IconFont.SPEECH : IconFont.VOICE));
        vMoreBtn.setCode(vMoreBtn.equals(leave) ? IconFont.MORE_ACTIVE : IconFont.MORE);
    }

    /**
     * Sends the trimmed text. Whitespace-only input shows a toast and sends nothing. If any
     * mentions are tracked, the text goes through onSendAt along with the map's values. The field
     * and the map are cleared only when a send listener exists; otherwise the text stays.
     */
    private void clickOnSendText() {
        String content = cetInput.getText().toString().trim();

        if (TextUtils.isEmpty(content)) {
            ChatCommonUtil.showToast(R.string.key_common_tip_hotelchat_msg_can_not_empty);

        } else if (onSendMessageListener != null) {
            if (atUserMap.isEmpty()) {
                onSendMessageListener.onSendText(content);
            } else {
                onSendMessageListener.onSendAt(content, atUserMap.values());
            }
            cetInput.setText("");
            atUserMap.clear();
        }
    }

    @Override
    public void onEmojiInput(ClassicEmojiItemInfo emoji) {
        String emojiCode = emoji.getValue();
        if (cetInput != null && !TextUtils.isEmpty(emojiCode)) {
            int index = cetInput.getSelectionStart();
            Editable editable = cetInput.getEditableText();
            if (index < 0 || index >= editable.length()) {
                editable.append(emojiCode);
            } else {
                editable.insert(index, emojiCode);
            }
        }
    }

    @Override
    public void onDeleteClicked() {
        if (cetInput != null) {
            EmoUtils.backspace(cetInput);
        }
    }

    /* beforeTextChanged一般是用来记录将要变化的文本内容，onTextChanged是用来对新的文本内容进行处理，比如校验，在afterTextChanged中一般是用来进行最终的处理。 */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        boolean changeInfo = !TextUtils.isEmpty(s.toString());

        if (!isRobot) {
            btSend.setVisibility(changeInfo ? VISIBLE : GONE);
            if (!btSend.isEnabled()) {
                btSend.setEnabled(true);
            }

            vMoreBtn.setVisibility(changeInfo ? GONE : VISIBLE);
        } else {
            btSend.setEnabled(changeInfo);
        }

        if (onInputTapedListener != null) {
            onInputTapedListener.onTextChanged(changeInfo ? 2 : 3);
        }

        if (cetInput != null) {
            cetInput.setMaxLines(changeInfo ? 4 : 1);
            cetInput.setEllipsize(changeInfo ? null : TextUtils.TruncateAt.END);
        }

        if (s.toString().length() >= 1000) {
            ChatCommonUtil.showToast(R.string.imkit_max_message_length_remind);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // 删除文字时不处理
        if (!needChooseAction || count == 0 || !(cetInput.getSelectionStart() > 0)) {
            return;
        }

        if (s.toString().substring(cetInput.getSelectionStart() - 1, cetInput.getSelectionStart()).equals("@")) {
            // 判断@前面的字符是否是英文或数字，是的话就不选了
            boolean pop = true;
            if (cetInput.getSelectionStart() - 2 >= 0) {
                String str = s.toString().substring(cetInput.getSelectionStart() - 2, cetInput.getSelectionStart() - 1);
                if (('a' <= str.charAt(0) && str.charAt(0) <= 'z') || ('A' <= str.charAt(0) && str.charAt(0) <= 'Z') || ('0' <= str.charAt(0) && str.charAt(0) <= '9')) {
                    pop = false;
                }
            }
            if (pop && onChooseAtRequest != null) {
                onChooseAtRequest.onStartChoose(this);
                // The keyboard is hidden while the picker is open. chooseSuccess raises it again
                // after a pick.
                InputMethodUtils.hideSoftKeyboard(cetInput);
                if (onPansPopListener != null) {
                    onPansPopListener.onPopUp(0);
                }
            }
        }
    }

    /**
     * Shared result handler for the permission requests below. Code 101 is camera, 102 is gallery
     * and 103 is audio. Each grant calls the matching action. For 103 both permissions are checked
     * again, and then the speech overlay or the recorder is prepared, depending on the voice mode.
     */
    CTIMPermissionListener permissionListener = new CTIMPermissionListener() {

        @Override
        public void onPermissionsGranted(int requestCode, int[] grantResults, String... permission) {
            if (requestCode == 101) {
                doCamera();
            } else if (requestCode == 102) {
                doImage();
            } else if (requestCode == 103) {
                if (PermissionUtils.hasSelfPermissions(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        && PermissionUtils.hasSelfPermissions(getContext(), Manifest.permission.RECORD_AUDIO)) {
                    if (!needAudioInput) {
                        if (isShowSpeech) {
                            isAudioPermisGranted = true;
                            showSpeechView();
                        }
                    } else {
                        tvRecordingPan.reset();
                    }
                }
            }
        }

        @Override
        public void onPermissionsError(int requestCode, int[] grantResults, String errorCode, String... deniedPermissions) {
        }

        @Override
        public void onPermissionsDenied(int requestCode, int[] grantResults, String... deniedPermissions) {
            if (requestCode == 103) {
                isAudioPermisGranted = false;
                Toast.makeText(getContext(), StringResUtil.getString(R.string.imkit_chat_no_record_permission),
                        Toast.LENGTH_SHORT).show();

                dismissSpeechView();
            }
        }

        @Override
        public void onShowRequestPermissionRationale(int requestCode, boolean isQuit, String... message) {
            if (message != null && message.length > 0) {
                IMPermissionUtils.requestPermissions((Activity) getContext(), requestCode, message);
            }
        }
    };

    private void requestStoragePermission() {
        String[] message = new String[1];
        message[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        IMPermissionUtils.checkPermissions((Activity) getContext(), 102, permissionListener, message);
    }

    private void requestCameraPermission() {
        String[] message = new String[2];
        message[0] = Manifest.permission.CAMERA;
        message[1] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        IMPermissionUtils.checkPermissions((Activity) getContext(), 101, permissionListener, message);
    }

    private void requestAudioPermission() {
        String[] message = new String[2];
        message[0] = Manifest.permission.RECORD_AUDIO;
        message[1] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        IMPermissionUtils.checkPermissions((Activity) getContext(), 103, permissionListener, message);
    }

    /**
     * Camera and gallery buttons never open the picker directly. They request permission, and the
     * grant callback runs doCamera or doImage.
     */
    private void startCamera() {
        requestCameraPermission();
    }

    private void startGallery() {
        requestStoragePermission();
    }

    /*OnChooseCallback*/
    @Override
    public void onChooseSuccess(IMGroupMember imGroupMember) {
        chooseSuccess(Utils.getATUserName(imGroupMember), imGroupMember.getUserId());
    }

    @Override
    public void onChooseCancel() {
        // do nothing
    }

    /*onChooseCallback结束*/

    public void chooseSuccess(String name, String uid) {
        if (!TextUtils.isEmpty(uid)) {
            if (!atUserMap.containsValue(uid)) {
                int index = cetInput.getSelectionStart();
                String oldText = cetInput.getText().toString();
                String leftText = "";
                String rightText = "";
                if (!TextUtils.isEmpty(oldText)) {
                    leftText = oldText.substring(0, index);
                    rightText = oldText.substring(index, oldText.length());
                }
                cetInput.setText(leftText + name + " " + rightText);
                cetInput.setSelection(index + 1 + name.length());
                atUserMap.put(name, uid);
            }
            ChatMessageInputBar.this.showKeyboard();
        }
    }

    /**
     * Inserts "@", then the key and a space at the cursor, and records key to name. The key is
     * uid, or StringUtil.encryptUID(name) when uid is empty. A name already stored as a value is
     * skipped. For example, "x" with cursor 1 and key "42" becomes "x@42 " with the cursor at 5.
     */
    public void addAtText(String name, String uid) {
        if (!TextUtils.isEmpty(name) && !atUserMap.containsValue(name)) {
            String key = uid;
            if (TextUtils.isEmpty(uid)) {
                key = StringUtil.encryptUID(name);
            }
            int index = cetInput.getSelectionStart();
            String oldText = cetInput.getText().toString();
            String leftText = "";
            String rightText = "";
            if (!TextUtils.isEmpty(oldText)) {
                leftText = oldText.substring(0, index);
                rightText = oldText.substring(index, oldText.length());
            }
            cetInput.setText(leftText + "@" + key + " " + rightText);
            cetInput.setSelection(index + 2 + key.length());
            atUserMap.put(key, name);
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            final String text = cetInput.getText().toString();
            final String key = text.substring(text.lastIndexOf("@") + 1, text.length());
            String name = atUserMap.get(key);
            if (!TextUtils.isEmpty(name)) {
                cetInput.post(new Runnable() {
                    @Override
                    public void run() {
                        // An '@' after index 0 truncates the text at that '@'. An '@' at index 0
                        // clears the field. Both drop the map entry.
                        if (text.lastIndexOf("@") > 0) {
                            atUserMap.remove(key);
                            cetInput.setText(text.substring(0, text.lastIndexOf("@")));
                            cetInput.setSelection(text.substring(0, text.lastIndexOf("@")).length());
                        } else {
                            cetInput.setText("");
                            atUserMap.remove(key);
                        }
                    }
                });
            }
        }
        return false;
    }

    @Override
    public boolean onLongClick(View v) {
        boolean consumed = false;
        if (v == cetInput) {
            if (ChatMessageManager.instance().getCTChatMessage() != null) {
                if (Build.BRAND.toLowerCase(Locale.getDefault()).startsWith("vivo") ||
                        Build.BRAND.toLowerCase(Locale.getDefault()).startsWith("xiaomi")) {
                    if (cetInput.getPausedListener() != null) {
                        cetInput.getPausedListener().onPaste(ChatMessageManager.instance().getCTChatMessage());
                    }
                    consumed = true;
                }
            }
        }
        return consumed;
    }

    /**
     * Robot mode hides the voice, emoji and more buttons, keeps send visible but enabled only with
     * text, brings back a field hidden by the recorder, and closes the speech overlay and all
     * pans. Leaving robot mode restores the normal layout based on the current text. isRobot is
     * updated last, so afterTextChanged picks up the new mode from the next edit on.
     */
    public void setRobotMode(boolean isRobot) {
        if (isRobot) {
            if (ivVoice != null) {
                ivVoice.setVisibility(GONE);
            }
            if (ivEmoji != null) {
                ivEmoji.setVisibility(GONE);
            }
            if (btSend != null) {
                btSend.setVisibility(VISIBLE);
                btSend.setEnabled(!(cetInput.getText() == null || TextUtils.isEmpty(cetInput.getText().toString())));
            }
            if (vMoreBtn != null) {
                vMoreBtn.setVisibility(GONE);
            }

            if (tvRecordingPan.getVisibility() == VISIBLE) {
                cetInput.setVisibility(VISIBLE);
            }

            if (isShowSpeech && speechView != null && speechView.isShown() && rootView != null) {
                speechView.dismiss();
                rootView.removeView(speechParentView);
            }

            hideOtherPans(null);
        } else {
            if (ivVoice != null) {
                if(needAudioInput){
                    ivVoice.setVisibility(VISIBLE);
                    ivVoice.setCode(IconFont.VOICE);

                } else if(isShowSpeech){
                    ivVoice.setVisibility(VISIBLE);
                    ivVoice.setCode(IconFont.SPEECH);

                } else {
                    ivVoice.setVisibility(GONE);
                }
            }
            if (ivEmoji != null) {
                ivEmoji.setVisibility(VISIBLE);
            }
            boolean hasText = cetInput.getText().length() > 0;
            if (btSend != null) {
                btSend.setVisibility(hasText ? VISIBLE : GONE);
                if (!btSend.isEnabled()) {
                    btSend.setEnabled(true);
                }
            }
            if (vMoreBtn != null) {
                vMoreBtn.setVisibility(hasText ? GONE : VISIBLE);
            }
        }
        this.isRobot = isRobot;
    }

    public void needChooseAction(boolean need) {
        this.needChooseAction = need;
    }

    /**
     * Both an icon and a non-empty label are required; otherwise nothing is added. The listener
     * goes into the view tag so onClick routes the tap to it.
     */
    public void addExtendButton(ChatExtendViewListener listener, Bitmap icon, String iconText) {
        if (icon != null && !TextUtils.isEmpty(iconText)) {
            tourListener = listener;
            View extendBtn = createButton(iconText, icon);
            extendBtn.setOnClickListener(this);
            extendBtn.setTag(listener);
            lMorePan.addView(extendBtn);
        }
    }

    /**
     * Builds one cell for the more pan. The scrolling movement method lets a label longer than its
     * cell be scrolled instead of cut off.
     */
    private View createButton(String name, int icon) {
        View container = LayoutInflater.from(getContext()).inflate(R.layout.imkit_chat_item_input_button, null);
        ImageView iconView = (ImageView) container.findViewById(R.id.button_img);
        iconView.setImageResource(icon);
        ((IMTextView) container.findViewById(R.id.button_text)).setText(name);
        ((IMTextView) container.findViewById(R.id.button_text)).setMovementMethod(ScrollingMovementMethod.getInstance());
        return container;
    }

    private View createButton(String name, Bitmap icon) {
        View container = LayoutInflater.from(getContext()).inflate(R.layout.imkit_chat_item_input_button, null);
        ImageView iconView = (ImageView) container.findViewById(R.id.button_img);
        iconView.setImageBitmap(icon);
        ((IMTextView) container.findViewById(R.id.button_text)).setText(name);
        ((IMTextView) container.findViewById(R.id.button_text)).setMovementMethod(ScrollingMovementMethod.getInstance());
        return container;
    }

    public boolean checkOuterActionMenuShown() {
        return lInputActionOuter != null && lInputActionOuter.getVisibility() == VISIBLE;
    }

    /**
     * In MENU_AND_INPUT, the outer row is hidden but the state stays the same. In either switch
     * state, the bar is forced to SWITCH_INPUT and the inner row and switch button are hidden
     * afterwards, overriding the switch that setUpInputState has just shown. Other states are left
     * unchanged.
     */
    public void hideActionMenu() {
        if (inputState == InputState.MENU_AND_INPUT) {
            if (lInputActionOuter != null) {
                lInputActionOuter.setVisibility(View.GONE);
            }
            if (menuDivider != null) {
                menuDivider.setVisibility(View.GONE);
            }
        } else if (inputState == InputState.SWITCH_INPUT || inputState == InputState.SWITCH_MENU) {
            setUpInputState(InputState.SWITCH_INPUT);
            if (lInputActionInner != null) {
                lInputActionInner.setVisibility(View.GONE);
            }
            if (actionSwitch != null) {
                actionSwitch.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Acts only in MENU_AND_INPUT or INPUT_ONLY. Returns true only when the input view's
     * visibility actually changed, and raises the keyboard when it is shown.
     */
    public boolean enableInputView(boolean enable) {
        boolean changed = false;
        if (inputState == InputState.MENU_AND_INPUT || inputState == InputState.INPUT_ONLY) {
            if ((enable && inputView.getVisibility() != View.VISIBLE)
                    || (!enable && inputView.getVisibility() == View.VISIBLE)) {
                changed = true;
                inputView.setVisibility(enable ? VISIBLE : GONE);
                if (enable) {
                    showKeyboard();
                }
            }
        }
        return changed;
    }

    /**
     * Does nothing in INPUT_ONLY and INPUT_TIP. Without both menu URLs it falls back to
     * INPUT_ONLY. Otherwise it reads titles from menuJson: "orderAction" fills the left menu and
     * "orderInfo" the right. A missing key leaves that menu as it was, and a missing field becomes
     * an empty label. A parse failure is only logged.
     */
    public void updateActionMenus(String menuJson, MenuDescModel menuDescModel) {
        if (inputState == InputState.INPUT_ONLY || inputState == InputState.INPUT_TIP) {
            return;
        }

        if (menuDescModel == null || menuDescModel.menuInfo == null || menuDescModel.menuInfo.orderAction == null || menuDescModel.menuInfo.faqInfo == null
                || TextUtils.isEmpty(menuDescModel.menuInfo.orderAction.soaUrl)
                || TextUtils.isEmpty(menuDescModel.menuInfo.faqInfo.soaUrl)) {
            setUpInputState(InputState.INPUT_ONLY);
            return;
        }

        if (leftActionMenu == null || rightActionMenu == null) {
            return;
        }

        try {
            JSONObject menuObject = new JSONObject(menuJson);
            JSONObject orderAction = menuObject.optJSONObject("orderAction");
            JSONObject orderInfo = menuObject.optJSONObject("orderInfo");

            if (orderAction != null) {
                ((IMTextView) leftActionMenu.findViewById(R.id.action_title)).setText(orderAction.optString("title"));
                ((IMTextView) leftActionMenu.findViewById(R.id.action_describe)).setText(orderAction.optString("desc"));
            }
            if (orderInfo != null) {
                ((IMTextView) rightActionMenu.findViewById(R.id.action_title)).setText(orderInfo.optString("title"));
                ((IMTextView) rightActionMenu.findViewById(R.id.action_describe)).setText(orderInfo.optString("desc"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same guards as the JSON overload but takes labels from the model and skips empty
     * ones. Calling setUpInputState with the current state reapplies visibility, which brings back
     * rows hidden earlier by hideActionMenu. With needRequestData set, order data is fetched, and
     * a successful result with isAutoShow equal to 1 opens the left popup as if it had been
     * tapped.
     */
    public void updateActionMenus(MenuDescModel menuDescModel, boolean needRequestData, String bu, ChatDetailContact.IPresenter presenter) {
        if (inputState == InputState.INPUT_ONLY || inputState == InputState.INPUT_TIP) {
            return;
        }

        if (menuDescModel == null || menuDescModel.menuInfo == null || menuDescModel.menuInfo.orderAction == null || menuDescModel.menuInfo.faqInfo == null
                || TextUtils.isEmpty(menuDescModel.menuInfo.orderAction.soaUrl)
                || TextUtils.isEmpty(menuDescModel.menuInfo.faqInfo.soaUrl)) {
            setUpInputState(InputState.INPUT_ONLY);
            return;
        } else {
            setUpInputState(inputState);
        }

        if (leftActionMenu == null || rightActionMenu == null) {
            return;
        }

        if (menuDescModel.menuInfo.orderAction != null) {
            if (!TextUtils.isEmpty(menuDescModel.menuInfo.orderAction.title)) {
                ((IMTextView) leftActionMenu.findViewById(R.id.action_title)).setText(menuDescModel.menuInfo.orderAction.title);
            }

            if (!TextUtils.isEmpty(menuDescModel.menuInfo.orderAction.desc)) {
                ((IMTextView) leftActionMenu.findViewById(R.id.action_describe)).setText(menuDescModel.menuInfo.orderAction.desc);
            }

            if (needRequestData && !TextUtils.isEmpty(menuDescModel.menuInfo.orderAction.soaUrl)) {
                DataRequestModel model = new DataRequestModel();
                model.bu = bu;
                model.orderId = String.valueOf(presenter.getView().getOrderID());
                model.sessionId = presenter.getSessionId();
                model.soaUrl = menuDescModel.menuInfo.orderAction.soaUrl;
                model.vtoken = presenter.getView().getTPToken();

                CTIMHelperHolder.getSelfHelpMenuHelper().getOrderMenuData(
                        model, new CTIMPlusSelfHelpCallback<OrderDataModel>() {
                            @Override
                            public void onResult(ErrorCode errorCode, OrderDataModel result) {
                                if (errorCode != ErrorCode.SUCCESS ||
                                        result == null || result.isAutoShow != 1) {
                                    return;
                                }
                                clickLeftActionBtn(result);
                            }
                });
            }
        }

        if (menuDescModel.menuInfo.faqInfo != null) {
            if (!TextUtils.isEmpty(menuDescModel.menuInfo.faqInfo.title)) {
                ((IMTextView) rightActionMenu.findViewById(R.id.action_title)).setText(menuDescModel.menuInfo.faqInfo.title);
            }

            if (!TextUtils.isEmpty(menuDescModel.menuInfo.faqInfo.desc)) {
                ((IMTextView) rightActionMenu.findViewById(R.id.action_describe)).setText(menuDescModel.menuInfo.faqInfo.desc);
            }
        }
    }

    /**
     * Returns true when now is within 100 ms of the side's last recorded popup dismissal; record
     * stores now as that time. For example, a dismissal recorded at 1000 ms makes a click at 1050
     * return true, so it is dropped, while a click at 1150 returns false.
     */
    private boolean fastShow(boolean isLeft, boolean record) {
        boolean result = false;
        long cur = System.currentTimeMillis();
        LogUtil.d("popWindow", cur + "");
        if (isLeft) {
            result = Math.abs(cur - lastLeftPopHide) < 100;
            if (record) {
                lastLeftPopHide = cur;
            }

        } else {
            result = Math.abs(cur - lastRightPopHide) < 100;
            if (record) {
                lastRightPopHide = cur;
            }
        }
        return result;
    }

    public void initGiftView(List<Member> members, long self, List<GiftInfo> giftList, BaseGiftView.PresentListener giftListener) {
        if (chatGiftView != null) {
            chatGiftView.setPresentListener(giftListener, false);
            chatGiftView.setChatGift(members, self, giftList, rootView);
        }
    }

    public void updateGiftObtainScore(int score) {
        chatGiftView.upScoreAfterPresent(score);
    }

    /**
     * After a successful present the gift pan is closed and reset; a failure leaves it open.
     */
    public void afterPresent(boolean isSuccess) {
        chatGiftView.afterPresent(isSuccess);
        if (isSuccess) {
            hideOtherPans(null);
            chatGiftView.reset();
        }
    }

    public void onSpeechPause() {
        if (isShowSpeech && speechView != null && speechView.isShown() && rootView != null) {
            speechView.onPause();
        }
    }

    private void dismissSpeechView() {
        if (isShowSpeech && speechView != null && speechView.isShown() && rootView != null) {
            speechView.dismiss();
            rootView.removeView(speechParentView);
        }
    }
    
    /**
     * Removing the more pan's children also drops the image, camera, location and extension
     * buttons, so the bar has to be set up again before reuse.
     */
    public void onClean() {
        if (tvRecordingPan != null) {
            tvRecordingPan.clean();
        }
        if (lMorePan != null) {
            lMorePan.removeAllViews();
        }
        InputMethodUtils.fixInputMethodManagerLeak(getContext());
    }

    /**
     * Recomputes the cell width as a plain quarter of the screen, without subtracting the padding
     * used in initViewData.
     */
    public void onConfigChanged() {
        if (lMorePan != null) {
            lMorePan.setCellWidth(DensityUtils.getScreenWidth() / 4);
        }
    }

    /**
     * Only the speech mode uses SpeechHelper, so only that mode releases it.
     */
    public void onDestory() {
        if (!needAudioInput && isShowSpeech) {
            SpeechHelper.getInstance().destory();
        }
    }

    public void setGiftClickListener(OnGiftClickListener listener) {
        this.giftClickListener = listener;
    }
    
    protected void logClickAction(final String pageCode) {
        logClickAction(pageCode, "", "", "");
    }

    /**
     * Always sends biztype and sessionid. Empty result, edit or duration values are left out of
     * the map, so the short overload logs only those two.
     */
    protected void logClickAction(final String pageCode, String serverResult, String modifyContent, String secs) {
        Map<String, Object> map = new HashMap<>();
        map.put("biztype", bizType);
        map.put("sessionid", sessionId);
        if (!StringUtil.isEmpty(serverResult)) {
            map.put("serverresult", serverResult);
        }
        if (!StringUtil.isEmpty(modifyContent)) {
            map.put("modify", modifyContent);
        }
        if (!StringUtil.isEmpty(secs)) {
            map.put("secs", secs);
        }
        IMActionLogUtil.logCode(pageCode, map);
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Reads a JSON config from shared preferences, keyed first by chatSource as a string and then
     * by key. An empty key becomes "default", and an empty or missing list falls back to
     * "default". For example, chatSource 5 and key "" reads root["5"]["default"]. The list is
     * bound only while the phrase button is still hidden, so later calls do nothing. A tapped
     * phrase is sent at once as text. An unparsable config only logs and shows nothing.
     */
    public void enablePhrase(int chatSource, String key) {
        boolean showPhrase = phraseButton.getVisibility() == View.GONE;
        String phraseConfig = (String)SharedPreferencesUtil.get(
                getContext(), "key_save_im_plus_special_car_tips", "");
        JSONObject root = null;
        try {
            root = new JSONObject(phraseConfig);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (root != null) {
            JSONObject config = root.optJSONObject("" + chatSource);
            if (config != null) {
                if (TextUtils.isEmpty(key)) {
                    key = "default";
                }
                JSONArray phrases = config.optJSONArray(key);
                if ((phrases == null || phrases.length() == 0) && !TextUtils.equals("default", key)) {
                    phrases = config.optJSONArray("default");
                }
                if (showPhrase && phrases != null && phrases.length() > 0) {
                    phraseButton.setVisibility(VISIBLE);
                    ChatPhraseUtils.bindList(phraseListView, phrases, new ChatPhraseUtils.OnPhraseClickListener() {
                        @Override
                        public void onPhraseClicked(String phrase) {
                            if (onSendMessageListener != null) {
                                onSendMessageListener.onSendText(phrase);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Focus must come before the show request, so the soft keyboard attaches to the text field.
     */
    private void showKeyboard() {
        cetInput.requestFocus();
        InputMethodUtils.showSoftKeyboard(cetInput);
    }

    public void onChatFinished() {
        if (chatGiftView != null && chatGiftView.isShown()) {
            chatGiftView.setVisibility(GONE);
            chatGiftView.reset();
        }
    }

    /**
     * resetStatus is 2 when the field gains focus or holds text, and 3 when it loses focus or
     * becomes empty.
     */
    public interface OnInputTapedListener {
        void onInputTapped();
        void onInputReset();
        void onTextChanged(int resetStatus);
    }

    public interface OnSendMessageListener {
        void onSendText(String content);

        void onSendAt(String content, Collection<String> atUsers);

        void onSendImage(List<CTIMImageInfo> images);

        void onSendAudio(float duration, String filePath);

        void onSendSpeech(int duration, String localPath, String backgroundPath);

        void onPasteImage(IMMessage message);
    }

    public interface OnChooseAtRequest {
        void onStartChoose(OnChooseCallback onChooseCallback);
    }

    /**
     * padType is 0 for nothing raised, 1 for the keyboard, 2 for the emoji pan and 3 for the more
     * pan.
     */
    public interface OnPansPopListener {
        void onPopUp(int padType);
    }

    public interface OnMorePanVisible {
        void onVisible();
    }

    /**
     * The dismiss listener must be called when the popup closes; that hides the arrow and records
     * the time that fastShow checks.
     */
    public interface OnAIActionClickListener {
        boolean onLeftMenuClick(OrderDataModel model,
                IMKitPopWindow.PopWindowDismissListener dismissListener);
        boolean onRightMenuClick(FAQDataModel model,
                IMKitPopWindow.PopWindowDismissListener dismissListener);
    }

    public interface OnSubViewTouched {
        void onTouched(int viewId);
    }

    public interface OnGiftClickListener {
        void onIGiftClick();
    }

    /**
     * Adds a tinted layer over the top of the bar that consumes every touch. Its height uses
     * inputView's measured height, which may still be zero at this point; onMeasure fixes the size
     * on the next pass.
     */
    private void createEnableDimView() {
        View subView = new View(getContext());
        subView.setBackgroundColor(Color.parseColor("#80F3F3F3"));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, inputView == null ? 0 : inputView.getMeasuredHeight());
        lp.gravity = Gravity.TOP;
        addView(subView, lp);
        subView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        enableDimView = subView;
    }

    /**
     * Disabling adds a dim layer that swallows touches, clears focus, makes the text field
     * unfocusable and disabled, and closes pans. Enabling hides the layer and makes the text
     * field focusable and enabled again.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        try {
            if (enabled) {
                if (enableDimView != null) {
                    enableDimView.setVisibility(GONE);
                }
                if (cetInput != null) {
                    cetInput.setFocusableInTouchMode(true);
                    cetInput.setEnabled(true);
                }
            } else {
                // The dim layer is created once and then only shown or hidden.
                if (enableDimView == null) {
                    createEnableDimView();
                }
                enableDimView.setVisibility(VISIBLE);
                dealNotEnable();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clearing focus before making the field unfocusable drops the keyboard connection. Closing
     * the pans keeps nothing usable open behind the dim layer.
     */
    private void dealNotEnable() {
        if (cetInput != null) {
            cetInput.clearFocus();
            cetInput.setFocusable(false);
            cetInput.setEnabled(false);
        }
        hideOtherPans(null);
    }

    /**
     * Each measure pass resizes the dim layer to match inputView, so it keeps covering the input
     * row as the field grows or shrinks between one and four lines.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (enableDimView != null) {
            ViewGroup.LayoutParams lp = enableDimView.getLayoutParams();
            lp.height = inputView.getMeasuredHeight();
            lp.width = inputView.getMeasuredWidth();
            enableDimView.setLayoutParams(lp);
        }
    }

    /**
     * Defaults read by initViewData when no options are given. Location and audio input are on,
     * gifts are off, and emotion follows an app check.
     */
    public static class InputOptions {
        public boolean needEmotion = !APPUtil.isIBUAPP();
        public boolean needAudioInput = true;
        public boolean needGift = false;
        public boolean needLocation = true;

        public InputState inputState = InputState.INPUT_ONLY;
    }

    /**
     * INPUT_TIP inflates the tips stub; both SWITCH states inflate the inner action stub, and
     * MENU_AND_INPUT inflates the outer one.
     */
    public enum InputState {
        INPUT_TIP,  // 无输入栏
        INPUT_ONLY, // 用户只能看到输入栏
        MENU_AND_INPUT, // 用户既看得到按钮又看得到输入栏
        SWITCH_INPUT, // 用户可以切换是看输入框还是看按钮
        SWITCH_MENU; // 用户可以切换是看输入框还是看按钮
    }
}
