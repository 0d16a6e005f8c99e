/*
 * Chooses which IM server the XMPP connection uses. The list comes from the navigation service
 * when a remote switch is on; otherwise a per-environment fallback is used. On start it reads the
 * switch, reloads the last list cached in shared preferences under a per-account key, builds the
 * fallback, and then asks the service. A non-empty answer replaces both the in-memory list and the
 * cache. reset empties only the in-memory list, so the next start can read the cache again.
 */
package ctrip.android.imlib.sdk.communication.xmpp;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import ctrip.android.httpv2.CTHTTPCallback;
import ctrip.android.httpv2.CTHTTPError;
import ctrip.android.httpv2.CTHTTPResponse;
import ctrip.android.imbridge.model.mobileconfig.ConfigModel;
import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.communication.http.IMHttpClientManager;
import ctrip.android.imlib.sdk.config.IMSDKConfig;
import ctrip.android.imlib.sdk.config.IMSDKOptions;
import ctrip.android.imlib.sdk.db.util.CTChatLogger;
import ctrip.android.imlib.sdk.manager.IMConnectManager;
import ctrip.android.imlib.sdk.manager.IMCoreConfigManager;
import ctrip.android.imlib.sdk.manager.IMLoginManager;
import ctrip.android.imlib.sdk.manager.IMManager;
import ctrip.foundation.FoundationContextHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.util.MD5;

public class IMNaviManager extends IMManager {

    private static IMNaviManager inst = new IMNaviManager();
    /**
     * Returned whenever the switch is off, the list is empty or its first entry is incomplete.
     * Until doOnStart fills it, its host and domain are null and its port is 0.
     */
    private static IMNaviConfigMdel gurrenteeConfigModel = new IMNaviConfigMdel();
    /**
     * This is false until doOnStart reads it, so getNaviConfigModel called before start returns
     * the fallback.
     */
    private static boolean isNewIMVersion = false;

    /**
     * Copy-on-write, so reading index 0 never fails while the callback clears and refills the
     * list. A reader that comes between clear and addAll sees it empty and gets the fallback.
     */
    private static List<IMNaviConfigMdel> naviConfigMdelList = new CopyOnWriteArrayList<IMNaviConfigMdel>();

    private CTChatLogger logger = CTChatLogger.getLogger(IMNaviManager.class);

    private SharedPreferences naviConfigSP;
    /**
     * Used only when no account is logged in; otherwise the key is the account's lowercase MD5
     * hex.
     */
    private final String kNaviConfigCacheKey = "kNaviConfigSP";

    public static IMNaviManager instance() {
        return inst;
    }

    public IMNaviManager() {
        // The static inst field builds this at class load, so the foundation context must already
        // be set by then.
        naviConfigSP = FoundationContextHolder.getContext().getSharedPreferences("NaviConfigSP", Context.MODE_PRIVATE);
    }

    @Override
    public void doOnStart() {
        // This must run first, because restoreData and sendGetServerConfigs both return early when
        // the switch is off.
        isNewIMVersion = isNeedIMNewVersion();
        // 从SP中读取上次缓存的服务器地址
        restoreData();
        // 初始化兜底的服务器地址
        initGuaranteeConfig();
        // 请求服务器配置地址
        sendGetServerConfigs();
    }

    @Override
    public void reset() {
        naviConfigMdelList.clear();
    }

    private void initGuaranteeConfig() {
        String host;
        String domain;
        IMSDKOptions sdkOptions = IMSDK.getSDKOptions();
        // Any envType other than FAT or UAT gets the production host. The port is 8080 in every
        // case.
        switch (sdkOptions.envType) {
            case FAT:
                host = IMSDKConfig.getEnvHostFatForOpenim();
                domain = "im.fat.internal.example";
                break;
            case UAT:
                host = IMSDKConfig.getEnvHostUatForOpenim();
                domain = "im.uat.internal.example";
                break;
            case PRD:
                host = IMSDKConfig.getEnvHostPrdForOpenim();
                domain = "im.service.example";
                break;

            default:
                host = IMSDKConfig.getEnvHostPrdForOpenim();
                domain = "im.service.example";
                break;
        }
        gurrenteeConfigModel.host = host;
        gurrenteeConfigModel.domain = domain;
        gurrenteeConfigModel.port = 8080;
    }

    private void sendGetServerConfigs() {
        if (isNewIMVersion) {
            IMNavApi.IMNaviRequest request = new IMNavApi.IMNaviRequest();
            IMHttpClientManager.instance().sendRequest(request, IMNavApi.IMNaviResponse.class, new CTHTTPCallback<IMNavApi.IMNaviResponse>() {
                @Override
                public void onResponse(CTHTTPResponse<IMNavApi.IMNaviResponse> response) {

                    logger.e("navimanager request success");
                    if (response == null) {
                        logger.e("navimanager request success step 2 exception");
                        return;
                    }
                    IMNavApi.IMNaviResponse naviResponse = response.responseBean;
                    // A null, missing or empty list leaves the current in-memory and cached
                    // entries as they are.
                    if (naviResponse == null || naviResponse.serverList == null || naviResponse.serverList.size() <= 0) {
                        logger.e("navimanager request success step 1 exception");
                        return;
                    }
                    // 用接收到的数据替换当前配置
                    naviConfigMdelList.clear();
                    naviConfigMdelList.addAll(naviResponse.serverList);

                    // 缓存到SP
                    String content = JSONObject.toJSONString(naviResponse.serverList);
                    logger.e("navimanager & store response string is %s", content);
                    storeData(content);
                    // A connection asked for before this answer was built on the fallback server: it is built again on this one.
                    if (IMConnectManager.instance().isConnectionInited() && !IMConnectManager.instance().isConnected()) {
                        IMConnectManager.instance().mayBeInitConnnect(null);
                    }
                }

                @Override
                public void onError(CTHTTPError error) {
                    logger.e("navimanager request fail & exception is %s ", error.exception.getMessage());
                }
            });
        }

    }

    /**
     * 缓存数据
     *
     * @param data 服务器配置列表的JSON字符串
     */
    private void storeData(String data) {
        SharedPreferences.Editor editor = naviConfigSP.edit();
        String spKey = kNaviConfigCacheKey;
        String account = IMLoginManager.instance().currentAccount();
        if (!TextUtils.isEmpty(account)) {
            // This must match the key built in restoreData, so that each account restores its own
            // list.
            spKey = MD5.hex(account.toLowerCase().getBytes()).toLowerCase();
        }
        editor.remove(spKey);
        editor.putString(spKey, data);
        editor.commit();
    }

    /**
     * 恢复数据
     */
    private void restoreData() {
        if (!isNewIMVersion) {
            return;
        }
        // A list that is already filled wins over the cache, so calling this again adds no
        // duplicate entries.
        if (naviConfigMdelList != null && naviConfigMdelList.size() > 0) {
            return;
        }

        String spKey = kNaviConfigCacheKey;
        String account = IMLoginManager.instance().currentAccount();
        if (!TextUtils.isEmpty(account)) {
            spKey = MD5.hex(account.toLowerCase().getBytes()).toLowerCase();
        }
        String content = naviConfigSP.getString(spKey, "");
        if (TextUtils.isEmpty(content)) {
            return;
        }
        logger.e("navimanager & restore response string is %s", content);
        ArrayList<IMNaviConfigMdel> list = (ArrayList<IMNaviConfigMdel>) JSON.parseArray(content, IMNaviConfigMdel.class);
        if (naviConfigMdelList == null) {
            naviConfigMdelList = new CopyOnWriteArrayList<>();
        }
        naviConfigMdelList.addAll(list);
    }

    /**
     * 获取当前可以使用的配置
     *
     * @return 可用的配置，没有时返回兜底配置
     */
    public IMNaviConfigMdel getNaviConfigModel() {
        if (!isNewIMVersion) {
            // 没有打开navi功能，直接使用兜底配置
            return gurrenteeConfigModel;
        }
        if (naviConfigMdelList == null || naviConfigMdelList.size() <= 0) {
            // 请求不到或者刚安装，使用兜底配置
            return gurrenteeConfigModel;
        }
        // 在配置列表中存在可用配置，使用第一个
        IMNaviConfigMdel configModel = naviConfigMdelList.get(0);
        // Only the first entry is checked. If it has an empty domain or host, or port 0, callers
        // get the fallback rather than a later entry.
        if (configModel == null
                || TextUtils.isEmpty(configModel.domain)
                || TextUtils.isEmpty(configModel.host)
                || configModel.port == 0) {
            return gurrenteeConfigModel;
        }
        return configModel;
    }

    private boolean isNeedIMNewVersion() {
        // The switch is on only when the xmpp config JSON has newIMVersion equal to 1. A missing
        // config, a missing field or any other value all give false.
        boolean isNewIMVersion = true;
        try {
            ConfigModel xmppConfig = IMCoreConfigManager.instance().getIMXmppConfig();
            if (xmppConfig != null) {
                org.json.JSONObject newVersionJson = new org.json.JSONObject(xmppConfig.configContent);
                int newVersionNum = newVersionJson.optInt("newIMVersion", 0);
                isNewIMVersion = (newVersionNum == 1);
            } else {
                isNewIMVersion = false;
            }
        } catch (Exception exception) {
            // 配置解析失败时使用旧版本
            isNewIMVersion = false;
        }
        return isNewIMVersion;
    }

}
