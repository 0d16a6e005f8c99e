/*
 * Defines the HTTP request and response used to ask the navigation service which IM servers to
 * use. The request fills itself in when it is built: the last cached location, or 0,0 when none is
 * cached; a sharding id; and a head from the HTTP client manager. Its url and path name the
 * navigation endpoint. The response carries the server list that IMNaviManager stores and picks
 * from.
 */
package ctrip.android.imlib.sdk.communication.xmpp;

import android.text.TextUtils;

import ctrip.android.imlib.sdk.communication.http.IMHttpClientManager;
import ctrip.android.imlib.sdk.communication.http.IMHttpRequest;
import ctrip.android.imlib.sdk.communication.http.IMHttpResponse;
import ctrip.android.imlib.sdk.config.IMUrlConfig;
import ctrip.android.imlib.sdk.db.util.CTChatLogger;
import ctrip.android.imlib.sdk.manager.IMLoginManager;
import ctrip.android.location.CTCoordinate2D;
import ctrip.android.location.CTLocationUtil;

import java.util.List;

import org.jivesoftware.smack.util.MD5;

public class IMNavApi {
    private static CTChatLogger logger = CTChatLogger.getLogger(IMNavApi.class);

    public static class IMNaviRequest extends IMHttpRequest {
        public double lng;
        public double lat;
        public String shardingId;

        public IMNaviRequest() {
            CTCoordinate2D ctCoordinate2D = CTLocationUtil.getCachedCoordinate();
            lat = 0;
            lng = 0;
            if (ctCoordinate2D != null) {
                lat = ctCoordinate2D.getLatitude();
                lng = ctCoordinate2D.getLongitude();
            }

            shardingId = "";
            String account = IMLoginManager.instance().currentAccount();
            if (!TextUtils.isEmpty(account)) {
                // The id is the lowercase MD5 hex of the lowercased account, so accounts that
                // differ only in case get the same id. It stays empty when no one is logged in.
                // IMNaviManager builds its cache key the same way.
                shardingId = MD5.hex(account.toLowerCase().getBytes()).toLowerCase();
            }
            logger.e("shardingId is %s", shardingId);

            setHead(IMHttpClientManager.instance().getFastJsonHead(null));
        }

        @Override
        public String url() {
            return IMUrlConfig.getNaviUrl();
        }

        @Override
        public String path() {
            return "18088/json/getImServer";
        }

    }

    public static class IMNaviResponse extends IMHttpResponse {
        public List<IMNaviConfigMdel> serverList;

    }

}
