/*
 * Supplies the data behind the IM self-help menu. The menu description comes synchronously from
 * local action-menu config, while order and FAQ data are fetched over the IM HTTP client and
 * copied into bridge models. Both network methods reject a null request model before sending. Both
 * map the client's error code onto the bridge's success or failure code before invoking the
 * caller's callback.
 */
package ctrip.android.chat.helper.selfmenu;

import ctrip.android.imbridge.callback.CTIMPlusSelfHelpCallback;
import ctrip.android.imbridge.helper.CTIMPlusSelfHelpMenuHelper;
import ctrip.android.imbridge.model.selfmenu.DataRequestModel;
import ctrip.android.imbridge.model.selfmenu.FAQDataModel;
import ctrip.android.imbridge.model.selfmenu.MenuDescModel;
import ctrip.android.imbridge.model.selfmenu.OrderDataModel;
import ctrip.android.imkit.mbconfig.ShowActionMenuConfig;
import ctrip.android.imkit.utils.LogUtil;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.communication.http.IMHttpClientManager;
import ctrip.android.imlib.sdk.implus.ai.ActionMenuAPI;

public class SelfMenuHelper extends CTIMPlusSelfHelpMenuHelper {
    @Override
    public void getMenuModel(int gid, CTIMPlusSelfHelpCallback<MenuDescModel> callback) {
        LogUtil.d("ChatHelperSelfMenuDataProvider", "getMenuModel, bizType = " + gid);
        // With no callback, nothing is looked up. Otherwise SUCCESS is reported even when the
        // config has no model for this gid and menuDescModel is null.
        if (null != callback) {
            MenuDescModel menuDescModel = ShowActionMenuConfig.getActionModel(gid);
            callback.onResult(ctrip.android.imbridge.model.ErrorCode.SUCCESS, menuDescModel);
        }
    }

    @Override
    public void getOrderMenuData(DataRequestModel data, final CTIMPlusSelfHelpCallback<OrderDataModel> callback) {
        LogUtil.d("ChatHelperSelfMenuDataProvider", "getOrderMenuData");
        // A null request yields FAILED with no data and sends no HTTP request, which keeps the
        // field reads below from dereferencing null.
        if (null == data) {
            if (null != callback) {
                callback.onResult(ctrip.android.imbridge.model.ErrorCode.FAILED, null);
            }
            return;
        }
        // The request carries soaUrl, bu, orderId, sessionId and vtoken from the request model,
        // and the reply is parsed as OrderActionResponse.
        IMHttpClientManager.instance().sendRequest(new ActionMenuAPI.OrderActionRequest(data.soaUrl, data.bu, data.orderId, data.sessionId, data.vtoken), ActionMenuAPI.OrderActionResponse.class, new IMResultCallBack() {
            @Override
            public void onResult(IMResultCallBack.ErrorCode errorCode, Object o, Exception e) {
                handleOrderResponse(errorCode, (ActionMenuAPI.OrderActionResponse) o, e);
            }

            public void handleOrderResponse(IMResultCallBack.ErrorCode errorCode, ActionMenuAPI.OrderActionResponse response, Exception exception) {
                OrderDataModel orderData = null;
                // The model is built whenever a response object exists, even when the status is
                // not SUCCESS, so a caller may receive data together with FAILED.
                if (null != response) {
                    orderData = new OrderDataModel();
                    orderData.displayTitle = response.displayTitle;
                    orderData.isAutoShow = response.isAutoShow;
                    orderData.orderInfo = response.orderInfo;
                }
                if (null != callback) {
                    // Every client error code other than SUCCESS collapses to the bridge's FAILED
                    // code.
                    callback.onResult(errorCode == IMResultCallBack.ErrorCode.SUCCESS ? ctrip.android.imbridge.model.ErrorCode.SUCCESS : ctrip.android.imbridge.model.ErrorCode.FAILED, orderData);
                }
            }
        });
    }

    @Override
    public void getFAQMenuData(DataRequestModel data, final CTIMPlusSelfHelpCallback<FAQDataModel> callback) {
        LogUtil.d("ChatHelperSelfMenuDataProvider", "getFAQMenuData");
        if (null == data) {
            if (null != callback) {
                callback.onResult(ctrip.android.imbridge.model.ErrorCode.FAILED, null);
            }
            return;
        }
        // This follows the same flow as the order request, but the FAQ request also sends
        // userValue, and only questionSection is copied from the reply.
        IMHttpClientManager.instance().sendRequest(new ActionMenuAPI.BUFaqRequest(data.soaUrl, data.bu, data.orderId, data.userValue, data.sessionId, data.vtoken), ActionMenuAPI.BUFaqResponse.class, new IMResultCallBack() {
            @Override
            public void onResult(IMResultCallBack.ErrorCode errorCode, Object o, Exception e) {
                handleFaqResponse(errorCode, (ActionMenuAPI.BUFaqResponse) o, e);
            }

            public void handleFaqResponse(IMResultCallBack.ErrorCode errorCode, ActionMenuAPI.BUFaqResponse response, Exception exception) {
                FAQDataModel faqData = null;
                if (null != response) {
                    faqData = new FAQDataModel();
                    faqData.questionSection = response.questionSection;
                }
                if (null != callback) {
                    callback.onResult(errorCode == IMResultCallBack.ErrorCode.SUCCESS ? ctrip.android.imbridge.model.ErrorCode.SUCCESS : ctrip.android.imbridge.model.ErrorCode.FAILED, faqData);
                }
            }
        });
    }
}
