/*
 * Specializes the AI chat fragment for merchant-side sessions. onCreate marks the page as merchant
 * through isEbk, and the inherited numeric bizType is matched against fixed per-line code lists to
 * classify the session. The base class's feature hooks are overridden to answer from those checks:
 * translation, announcement, FAQ and comment entrances, close button, room pick, phone-call
 * confirmation and order tips. Adding a business line means adding a list and wiring its predicate
 * into the hooks that should change.
 */
package ctrip.android.imkit.ai;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import ctrip.android.imkit.mbconfig.ShowKindlyRemindConfig;
import ctrip.android.imlib.sdk.implus.ai.FakeDataUtil;
import ctrip.android.imlib.sdk.utils.StringUtil;
import ctrip.android.kit.utils.IMChannelUtil;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商家base fragment
 */
public abstract class EBKBaseFragment extends BaseAIFragment {

    /**
     * Each list holds the bizType codes of one business line, and every is...EBK check tests
     * membership with contains. Arrays.asList gives fixed-size lists, so calling add or remove on
     * them at runtime throws.
     */
    protected List<Integer> carBizTypes = Arrays.asList(1379); // 用车
    protected List<Integer> tourRetailAdviserBizTypes = Arrays.asList(1115); // 导游专属顾问
    protected List<Integer> tourGuideBizTypes = Arrays.asList(1405); // 导游
    protected List<Integer> tourCusMakerBizTypes = Arrays.asList(1406, 1415); // 组团顾问
    protected List<Integer> tourStoreAdviserBizTypes = Arrays.asList(1407); // 门店顾问
    protected List<Integer> overseaHotelBizTypes = Arrays.asList(1399); // 海外
    protected List<Integer> domesticHotelBizTypes = Arrays.asList(1356); // 国内喵
    protected List<Integer> agencyBizTypes = Arrays.asList(1531); // 商家APP-代理


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set only after super.onCreate returns, so base code that runs inside super.onCreate does
        // not yet see this class's true value.
        isEbk = true;
    }

    @Override
    protected boolean isSupportPageTranslate() {
        // Oversea hotel sessions always offer page translation; every other bizType falls back to
        // the base decision.
        return isOverseaHotelEBK() || super.isSupportPageTranslate();
    }

    @Override
    protected void generateInputOptions() {
        super.generateInputOptions();
        // Null guard: when the base leaves inputOptions unset there is nothing to switch off.
        if (inputOptions != null) {
            inputOptions.needGift = false;
        }
    }

    protected void onAIAvatarClicked() {

    }

    @Override
    protected String generatePageCode() {
        return "implus_service_preSale";
    }

    /**
     * 是否用车商家
     *
     * @return
     */
    @Override
    public boolean isRentalCarEBK() {
        // bizType is boxed, so contains compares by Integer equality; for example bizType 1379
        // returns true.
        return carBizTypes.contains(Integer.valueOf(bizType));
    }

    //-----------------------旅游业务start--------------------

    public boolean isTourEBK() {
        // True when any one of the four tour predicates holds; both 1406 and 1415 satisfy it
        // through the custom-maker list.
        return isTourRetailAdviserEBK() || isTourGuideEBK() || isTourCusMakerEBK() || isTourStoreAdviserEBK();
    }

    public boolean isTourRetailAdviserEBK() {
        return tourRetailAdviserBizTypes.contains(Integer.valueOf(bizType));
    }

    public boolean isTourGuideEBK() {
        return tourGuideBizTypes.contains(Integer.valueOf(bizType));
    }

    public boolean isTourCusMakerEBK() {
        return tourCusMakerBizTypes.contains(Integer.valueOf(bizType));
    }

    public boolean isTourStoreAdviserEBK() {
        return tourStoreAdviserBizTypes.contains(Integer.valueOf(bizType));
    }
    //-----------------------旅游业务end--------------------

    public boolean isHotelEBK() {
        return isDomesticHotelEBK() || isOverseaHotelEBK();
    }

    public boolean isOverseaHotelEBK() {
        return overseaHotelBizTypes.contains(Integer.valueOf(bizType));
    }

    public boolean isDomesticHotelEBK() {
        return domesticHotelBizTypes.contains(Integer.valueOf(bizType));
    }

    public boolean isAgencyEBK() {
        return agencyBizTypes.contains(Integer.valueOf(bizType));
    }

    @Override
    protected void sendGetAnnouncement() {
        // The base announcement request is skipped for tour custom-maker and tour-guide sessions,
        // but the reminder lookup below still runs for every bizType.
        if (needAIAnnouncement())
            super.sendGetAnnouncement();

        // A null result means no reminder is configured for this bizType, and no local message is
        // added.
        ShowKindlyRemindConfig.KindlyRemind kindlyRemind = ShowKindlyRemindConfig.checkRemind(bizType);
        if (kindlyRemind != null) {
            try {
                JSONObject extend = new JSONObject();
                extend.put("title", kindlyRemind.title);
                extend.put("content", kindlyRemind.content);
                extend.put("jumpUrl", kindlyRemind.jumpUrl);
                // Inserts a local UI message of type "CBZ33" whose extension carries title,
                // content and jumpUrl; a JSONException only skips this message.
                mPresenter.addUICustomMessage("温馨提示", "CBZ33", extend);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    protected boolean needHideHisMsg() {
        return false;
    }

    @Override
    public boolean needTransTextMsg() {
        // Text messages are translated when the base asks for it, for tour custom-maker or oversea
        // hotel sessions, or whenever FakeDataUtil.canGoTestCode() returns true.
        return super.needTransTextMsg()
                || isTourCusMakerEBK()
                || isOverseaHotelEBK()
                || FakeDataUtil.canGoTestCode();
    }

    @Override
    protected boolean needCloseBTN() {
        return isRentalCarEBK();
    }

    @Override
    protected boolean needAIAnnouncement() {
        return !isTourCusMakerEBK() && !isTourGuideEBK();
    }

    @Override
    protected boolean needCommentEntrance() {
        return !isTourGuideEBK();
    }

    @Override
    protected boolean needEntranceFAQ() {
        // Hides the FAQ entrance only for a domestic hotel session opened from the page whose code
        // matches the message-list tag, ignoring case; any other combination shows it.
        return !(isDomesticHotelEBK()
                && StringUtil.equalsIgnoreCase(fromPageCode, IMChannelUtil.getMessageListTag()));
    }

    @Override
    public boolean needConfirmPhoneCall() {
        return !isDomesticHotelEBK();
    }

    @Override
    protected void sendOrderChangeTipMsg(String orderId, String orderNo) {
        // Agency sessions never get the order change tip.
        if (isAgencyEBK()) {
            return;
        }
        super.sendOrderChangeTipMsg(orderId, orderNo);
    }

    @Override
    protected boolean needRoomPickEntrance() {
        // Both conditions are needed: for example bizType 1356 with an empty getSupplierId()
        // returns false.
        return (isDomesticHotelEBK() || isOverseaHotelEBK()) && !TextUtils.isEmpty(getSupplierId());
    }
}
