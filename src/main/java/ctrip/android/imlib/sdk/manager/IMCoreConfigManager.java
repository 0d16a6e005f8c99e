/*
 * Caches configuration models by category, fetching each one from the mobile config helper on its
 * first lookup. The cache map exists only between doOnStart and reset. Outside that window every
 * lookup goes straight to the helper and nothing is stored. getIMXmppConfig and getIMCoreConfig
 * each read one fixed category through the same lookup.
 */
package ctrip.android.imlib.sdk.manager;

import android.text.TextUtils;

import ctrip.android.imbridge.CTIMHelperHolder;
import ctrip.android.imbridge.model.mobileconfig.ConfigModel;

import java.util.concurrent.ConcurrentHashMap;

public class IMCoreConfigManager extends IMManager{

  public static IMCoreConfigManager instance(){
    return inst;
  }

  private static IMCoreConfigManager inst=new IMCoreConfigManager();


  private static ConcurrentHashMap<String,ConfigModel> configMap;

  @Override
  public void doOnStart() {
    if (configMap==null){
      configMap=new ConcurrentHashMap<>();
    }
  }

  @Override
  public void reset() {
    if (configMap!=null){
      configMap.clear();
      configMap=null;
    }
  }

  private ConfigModel configModelWithCategory(String category){
    // A null or empty category returns null without querying the helper.
    if (TextUtils.isEmpty(category)){
      return null;
    }
    ConfigModel result;
    if (configMap!=null&&configMap.size()>0&&configMap.containsKey(category)){
      result=configMap.get(category);
    }else{
      result=CTIMHelperHolder.getMobileConfigHelper().getMobileConfigModelByCategory(category);
      // A null result is not cached, so later lookups for that category query the helper again.
      if (configMap!=null&&result!=null){
        configMap.put(category,result);
      }
    }
    return result;
  }

  public ConfigModel getIMXmppConfig(){
    return configModelWithCategory("IMReconnectConfig");
  }

  public ConfigModel getIMCoreConfig(){
    return configModelWithCategory("IMCoreConfig");
  }
}
