/*
 * Pairs a configuration category with its content; both start as empty strings, not null.
 */
package ctrip.android.imbridge.model.mobileconfig;

public class ConfigModel {
    public String configCategory = ""; //配置类型
    public String configContent = "";  //配置内容
}
