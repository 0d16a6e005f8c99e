/*
 * A settings screen for a chat partner, showing an optional entry that opens a product page and a
 * switch for a push setting stored on the server. When the view is created, GetCouponPushRequest
 * fetches the switch state; until it answers, pushOpen stays false. A tap on the switch flips
 * pushOpen at once, sends SetCouponPushRequest, and logs the action; a failed reply flips it back.
 * pushOpen is the value every handler writes back onto the switch. Turning the setting off asks
 * for confirmation first, while turning it on does not.
 */
package ctrip.android.imkit.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import ctrip.android.imkit.R;
import ctrip.android.imkit.contract.ChatDetailContact;
import ctrip.android.imkit.dependent.ChatCommonUtil;
import ctrip.android.imkit.dependent.ChatH5Util;
import ctrip.android.imkit.dependent.ChatStatusBarUtil;
import ctrip.android.imkit.manager.CouponAPIManager;
import ctrip.android.imkit.utils.IMImageLoaderUtil;
import ctrip.android.imkit.widget.IMKitFontView;
import ctrip.android.imkit.widget.ImkitSwitch;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.communication.http.IMHttpClientManager;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.utils.ThreadUtils;
import ctrip.android.kit.utils.IMDialogHelper;
import ctrip.android.kit.utils.IconFont;
import ctrip.android.kit.utils.StringResUtil;
import ctrip.android.kit.widget.IMTextView;

import java.util.HashMap;
import java.util.Map;

public class EBKSettingFragment extends BaseFragment {
    public static final String EBK_PARTNER_ID = "PARTNER_ID";
    public static final String EBK_PROD_URL = "PROD_URL";
    public static final String EBK_TITLE = "EBK_TITLE";
    public static final String EBK_IMAGE = "EBK_IMAGE";
    public static final String EBK_BIZTYPE = "EBK_BIZTYPE";
    public static final String EBK_HOTEL_ID = "EBK_HOTEL_ID";
    private View rootView;
    private View ebkEntrance;
    private String partnerId;
    private String prodUrl;

    /**
     * bizType is used only in the set request, not in the fetch.
     */
    private int bizType;
    private String ebkTitle;
    private String ebkImg;
    private String hotelID;
    private boolean pushOpen = false;

    // UI
    private IMTextView tvEBKTitle;
    private ImageView ivEBKImg;
    private ImkitSwitch sEBKPush;
    private ChatDetailContact.IPresenter presenter;

    public static EBKSettingFragment newInstance(String partnerId,
                                                 String prodUrl,
                                                 String title,
                                                 String image,
                                                 int bizType,
                                                 String hotelId) {
        Bundle b = new Bundle();
        b.putString(EBK_PROD_URL, prodUrl);
        b.putString(EBK_PARTNER_ID, partnerId);
        b.putString(EBK_TITLE, title);
        b.putString(EBK_IMAGE, image);
        b.putInt(EBK_BIZTYPE, bizType);
        b.putString(EBK_HOTEL_ID, hotelId);
        EBKSettingFragment fragment = new EBKSettingFragment();
        fragment.setArguments(b);
        return fragment;
    }

    /**
     * The presenter is optional and is only used to add a session id to the action log.
     */
    public void setPresenter(ChatDetailContact.IPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read in onCreate, which runs before onCreateView uses prodUrl, ebkTitle
        // and ebkImg.
        Bundle b = getArguments();
        if (b != null) {
            partnerId = b.getString(EBK_PARTNER_ID);
            prodUrl = b.getString(EBK_PROD_URL);
            ebkTitle = b.getString(EBK_TITLE);
            ebkImg = b.getString(EBK_IMAGE);
            bizType = b.getInt(EBK_BIZTYPE);
            hotelID = b.getString(EBK_HOTEL_ID);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ChatStatusBarUtil.resumeStatusBarColor(getActivity(), Color.WHITE, true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.imkit_fragment_ebk_setting, container, false);
        IMKitFontView imKitFontView = rootView.findViewById(R.id.chat_back);
        imKitFontView.setCode(IconFont.iconGlyph21);
        imKitFontView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });
        IMTextView tvTitle = rootView.findViewById(R.id.chat_title);
        tvTitle.setText(StringResUtil.getString2(R.string.key_im_servicechat_setting_tob));
        rootView.findViewById(R.id.right_text).setVisibility(View.GONE);
        ebkEntrance = $(rootView, R.id.ebk_entrance);
        ivEBKImg = (ImageView) $(rootView, R.id.ebk_img);
        tvEBKTitle = (IMTextView) $(rootView, R.id.ebk_title);
        // The entry is hidden when either the URL or the title is empty; a missing image alone
        // does not hide it.
        if (TextUtils.isEmpty(prodUrl) || TextUtils.isEmpty(ebkTitle)) {
            ebkEntrance.setVisibility(View.GONE);
        } else {
            IMImageLoaderUtil.displayCommonImg(ebkImg, ivEBKImg);
            tvEBKTitle.setText(ebkTitle);
            ebkEntrance.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ChatH5Util.openUrl(getContext(), prodUrl, null);
                }
            });
        }

        sEBKPush = (ImkitSwitch) $(rootView, R.id.ebk_push);
        sEBKPush.setChecked(pushOpen);
        sEBKPush.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing needs confirmation. The left callback cancels by re-applying the
                // unchanged pushOpen to the switch, and the right callback goes ahead with the
                // toggle.
                if (pushOpen) {
                    SpannableString sbuilder = new SpannableString(StringResUtil.getString2(R.string.imkit_ai_ebk_setting_close_desc));
                    IMDialogHelper.createDialog(getContext(),
                            StringResUtil.getString2(R.string.key_im_servicechat_makesurecloserecommand),
                            sbuilder,
                            StringResUtil.getString2(R.string.imkit_close),
                            StringResUtil.getString2(R.string.imkit_not_close),
                            new IMDialogHelper.MultiClickCallback() {
                                @Override
                                public void onLeftClick2() {
                                    sEBKPush.setChecked(pushOpen);
                                }

                                @Override
                                public void onRightClick2() {
                                    processClick();
                                }
                            });
                } else {
                    processClick();
                }
            }
        });
        // The fetch starts after the click listener is attached, so a tap before the reply toggles
        // from the default false.
        getPushState();
        return rootView;
    }

    private void processClick() {
        // Optimistic flip: state and switch change before the server answers, and setPushState's
        // callback reverts them if the call fails.
        pushOpen = !pushOpen;
        setPushState();
        // The log code is chosen after the flip, so it names the requested new state even if the
        // server later rejects it.
        logAction(pushOpen ? "c_implus_pushsalesopen" : "c_implus_pushsalesclose");
    }

    private void getPushState() {
        IMHttpClientManager.instance().sendRequest(new CouponAPIManager.GetCouponPushRequest(partnerId, hotelID),
                CouponAPIManager.GetCouponPushResponse.class,
                new IMResultCallBack<CouponAPIManager.GetCouponPushResponse>() {
                    @Override
                    public void onResult(IMResultCallBack.ErrorCode errorCode,
                                         CouponAPIManager.GetCouponPushResponse getCouponPushResponse,
                                         Exception e) {
                        // Success needs a SUCCESS error code, a response, a status and status code
                        // 0; switchStatus 1 means on and any other value means off.
                        if (errorCode == IMResultCallBack.ErrorCode.SUCCESS && getCouponPushResponse != null && getCouponPushResponse.status != null && getCouponPushResponse.status.code == 0) {
                            pushOpen = getCouponPushResponse.switchStatus == 1;
                            sEBKPush.setChecked(pushOpen);
                        } else {
                            // On failure the switch keeps whatever state it already showed.
                            ChatCommonUtil.showCommonErrorToast();
                        }
                    }
                });
    }

    private void setPushState() {
        refreshLoadingDialog(true);
        setPushState(bizType, partnerId, hotelID, pushOpen, false, new IMResultCallBack<CouponAPIManager.SetCouponPushResponse>() {
            @Override
            public void onResult(IMResultCallBack.ErrorCode errorCode, CouponAPIManager.SetCouponPushResponse setCouponPushResponse, Exception e) {
                refreshLoadingDialog(false);
                if (errorCode == IMResultCallBack.ErrorCode.SUCCESS && setCouponPushResponse != null && setCouponPushResponse.status != null) {
                    // Code 0 keeps the flip. Codes 1 and 2 revert with an action-failed toast, and
                    // any other code or transport failure reverts with the generic error toast.
                    if (setCouponPushResponse.status.code == 0) {
                        // 设置成功
                        sEBKPush.setChecked(pushOpen);
                    } else if (setCouponPushResponse.status.code == 1 || setCouponPushResponse.status.code == 2) {
                        // 操作异常
                        pushOpen = !pushOpen;
                        sEBKPush.setChecked(pushOpen);
                        ChatCommonUtil.showToast(R.string.key_im_servicechat_orderaction_failed);
                    } else {
                        pushOpen = !pushOpen;
                        sEBKPush.setChecked(pushOpen);
                        ChatCommonUtil.showCommonErrorToast();
                    }
                } else {
                    pushOpen = !pushOpen;
                    sEBKPush.setChecked(pushOpen);
                    ChatCommonUtil.showCommonErrorToast();
                }
            }
        });
    }

    /**
     * 设置推送状态
     *
     * @param pushOn      状态。true：开；false：关
     * @param callback    响应结果
     */
    public static void setPushState(int bizType, String groupId, String hotelId, boolean pushOn, boolean confirmOpen, IMResultCallBack<CouponAPIManager.SetCouponPushResponse> callback) {
        // pushOn is sent as 1 or 0, and confirmOpen is passed through unchanged. From this screen
        // the groupId slot receives partnerId and confirmOpen is always false.
        IMHttpClientManager.instance().sendRequest(new CouponAPIManager.SetCouponPushRequest(bizType, groupId,
                        hotelId, pushOn ? 1 : 0, confirmOpen),
                CouponAPIManager.SetCouponPushResponse.class, callback);
    }

    private void logAction(String action) {
        // Logging runs on the network thread; partnerId and the presenter's session id are read
        // when the task runs, not when it is queued.
        ThreadUtils.runOnNetwork(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> user = new HashMap<>();
                user.put("groupid", partnerId);
                if (presenter != null) {
                    user.put("sessionid", presenter.getSessionId());
                }
                IMActionLogUtil.logCode(action, user);
            }
        });
    }
}
