/*
 * Defines request and response models for three marketing HTTP calls, sent through the IM HTTP
 * client: reading a group's coupon push switch, changing it, and claiming a coupon. Each request
 * sets a JSON head from the client manager when it is built and picks its endpoint by the SDK
 * environment type, while path() gives a fixed service path.
 */
package ctrip.android.imkit.manager;

import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.communication.http.IMHttpClientManager;
import ctrip.android.imlib.sdk.communication.http.IMHttpRequest;
import ctrip.android.imlib.sdk.communication.http.IMHttpResponse;
import ctrip.android.imlib.sdk.constant.EnvType;
import ctrip.android.imlib.sdk.implus.ai.Status;

import java.math.BigDecimal;

public class CouponAPIManager {

    // 获取客户端房券开关请求
    public static class GetCouponPushRequest extends IMHttpRequest {
        /**
         * Sent as the request body together with groupId; the constructor takes groupId first.
         */
        public String hotelId;
        public String groupId;

        public GetCouponPushRequest(String groupId, String hotelId) {
            this.groupId = groupId;
            this.hotelId = hotelId;
            super.setHead(IMHttpClientManager.instance().getFastJsonHead(null));
        }

        @Override
        public String url() {
            // FAT and UAT env types each get their own test gateway; any other env type gets the
            // production host.
            return IMSDK.getSDKOptions().envType == EnvType.FAT ? "http://gateway.m.fws.qa.nt.internal.example/restapi/soa2/11679/json/getMarketingStatus" :
                    IMSDK.getSDKOptions().envType == EnvType.UAT ? "http://gateway.m.uat.qa.nt.internal.example/restapi/soa2/11679/json/getMarketingStatus" : "https://m.travel.example/restapi/soa2/11679/json/getMarketingStatus";
        }

        @Override
        public String path() {
            return "11679/getMarketingStatus.json";
        }
    }

    // 获取客户端房券开关返回
    public static class GetCouponPushResponse extends IMHttpResponse {
        public String groupId;
        public String hotelId;
        public String bizType;
        public Status status;
        /**
         * Switch state returned by the server; status carries the call's result.
         */
        public int switchStatus;
    }

    // 设置客户端房券开关请求
    public static class SetCouponPushRequest extends IMHttpRequest {
        public String groupId;
        public String hotelId;
        public String item;
        public String bizType;
        public int switchStatus;

        /**
         * bizType goes out as its decimal string, e.g. 3 becomes "3", and isOpen is sent in item
         * as "Y" or "N" alongside the numeric switchStatus.
         */
        public SetCouponPushRequest(int bizType, String groupId, String hotelId, int switchStatus, boolean isOpen) {
            this.bizType = String.valueOf(bizType);
            this.groupId = groupId;
            this.hotelId = hotelId;
            this.switchStatus = switchStatus;
            item = isOpen ? "Y" : "N";
            super.setHead(IMHttpClientManager.instance().getFastJsonHead(null));
        }

        @Override
        public String url() {
            // Same env selection as the read call, for the change endpoint.
            return IMSDK.getSDKOptions().envType == EnvType.FAT ? "http://gateway.m.fws.qa.nt.internal.example/restapi/soa2/11679/json/changeMarketingStatus" :
                    IMSDK.getSDKOptions().envType == EnvType.UAT ? "http://gateway.m.uat.qa.nt.internal.example/restapi/soa2/11679/json/changeMarketingStatus" : "https://m.travel.example/restapi/soa2/11679/json/changeMarketingStatus";
        }

        @Override
        public String path() {
            return "11679/changeMarketingStatus.json";
        }
    }

    // 设置客户端房券开关返回
    public static class SetCouponPushResponse extends IMHttpResponse {
        public Status status;
    }

    public static class ReceiveCouponRequest extends IMHttpRequest {
        /**
         * Carries the amount as BigDecimal so the request body keeps it exactly.
         */
        public BigDecimal floatDeductionAmount;

        public Integer productLineID;

        public Integer promotionID;

        public Integer promotionType;
        /**
         * Any of the boxed arguments may be null, and each one is stored as given.
         */
        public ReceiveCouponRequest(Integer promotionID, Integer productLineID, Integer promotionType, BigDecimal floatDeductionAmount) {
            this.promotionID = promotionID;
            this.productLineID = productLineID;
            this.promotionType = promotionType;
            this.floatDeductionAmount = floatDeductionAmount;
            super.setHead(IMHttpClientManager.instance().getFastJsonHead(null));
        }

        @Override
        public String url() {
            // Same env selection as above, for the coupon-claim service.
            return IMSDK.getSDKOptions().envType == EnvType.FAT ? "http://gateway.m.fws.qa.nt.internal.example/restapi/soa2/13500/json/receiveCoupon" :
                    IMSDK.getSDKOptions().envType == EnvType.UAT ? 
                            "http://gateway.m.uat.qa.nt.internal.example/restapi/soa2/13500/json/receiveCoupon" : "https://m.travel.example/restapi/soa2/13500/json/receiveCoupon";
        }

        @Override
        public String path() {
            return "13500/receiveCoupon.json";
        }
    }

    // 请求领取优惠券返回
    public static class ReceiveCouponResponse extends IMHttpResponse {
        /**
         * Result fields from the server; couponCode and couponID identify the claimed coupon.
         */
        public int code;
        public String couponCode;
        public String couponID;
        public String message;
        public Status status;
    }
}
