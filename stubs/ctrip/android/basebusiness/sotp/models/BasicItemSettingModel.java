/* Stand-in for the host app's ctrip.android.basebusiness.sotp.models.BasicItemSettingModel (not part of this module): one typed setting of the signed-in user (type 4 is the avatar URL). */
package ctrip.android.basebusiness.sotp.models;

public class BasicItemSettingModel {
    public int itemType;
    public String itemValue = "";

    public BasicItemSettingModel() {
    }

    public BasicItemSettingModel(int itemType, String itemValue) {
        this.itemType = itemType;
        this.itemValue = itemValue;
    }
}
