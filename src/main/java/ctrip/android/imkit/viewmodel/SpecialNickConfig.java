/*
 * Supplies nickname settings per business type from values built in code, not from preferences.
 * parseSpecialNick adds a single model, for bizType 1379. checkSpecialNick runs parseSpecialNick
 * on first use while the map is still null, then looks the type up by its decimal string and
 * returns null for any other type.
 */
package ctrip.android.imkit.viewmodel;

import java.util.HashMap;
import java.util.Map;

/**
 * 特殊业务线埋入Context的昵称等处理的抽象
 */
public class SpecialNickConfig {
    public static Map<String, SpecialNickModel> specialNickMap; // 配置文件

    public static class SpecialNickModel{
        public int bizType; // 业务线ID
        public String supplierAgentNickPrefix; // 门店坐席前缀
        /**
         * parseSpecialNick does not set this field, so its model keeps this default.
         */
        public String tripAgentNickPrefix = "示例客服";
        public String aiNick; // AI昵称
        public String sourceTag; // 来源样式
    }

    /**
     * 增加一个bizType的配置
     * @param model
     */
    public static void addModel(SpecialNickModel model){
        if(model != null){
            if(specialNickMap == null){
                specialNickMap = new HashMap();
            }
            specialNickMap.put(model.bizType + "", model);
        }
    }

    /**
     * 检测指定的bizType是否有设定特殊的昵称处理模型
     * @param bizType
     * @return
     */
    public static SpecialNickModel checkSpecialNick(int bizType){
        if(specialNickMap == null){
            // The map is built lazily here, so callers do not need to parse first.
            parseSpecialNick();
        }
        SpecialNickModel model = null;
        if(specialNickMap.containsKey(bizType + "")){
            model = specialNickMap.get(bizType + "");
        }
        return model;
    }

    /**
     * 获取特殊昵称的配置
     */
    public static void parseSpecialNick(){
        SpecialNickModel chuxingNickModel = new SpecialNickModel();
        chuxingNickModel.bizType = 1379;
        chuxingNickModel.supplierAgentNickPrefix = "门店客服";
        chuxingNickModel.aiNick = "租车智能客服";
        chuxingNickModel.sourceTag = "来自租车智能";
        // Stored under the key "1379". Calling this again replaces the entry with a new model.
        addModel(chuxingNickModel);
    }

}
