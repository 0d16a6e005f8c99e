/*
 * Mutable holder of SDK start-up options whose constructor fills the same service code, account
 * type and openim hosts that IMSDKConfig starts with. Logging defaults to off and the environment
 * to PRD. The encryption key and storage root are left null.
 */
package ctrip.android.imlib.sdk.config;

import ctrip.android.imlib.sdk.constant.EnvType;

public class IMSDKOptions {
    public int serviceCode;
    // 0 C端， 1 B端， 2 openim
    public int accountType;

    public String ENV_HOST_FAT_FOR_OPENIM;
    public String ENV_HOST_UAT_FOR_OPENIM;
    public String ENV_HOST_PRD_FOR_OPENIM;

    public String databaseEncryptKey;
    public boolean enableLog;
    public EnvType envType;
    public String sdkStorageRootPath;

    public IMSDKOptions() {
        this.serviceCode = 11679;
        this.accountType = 0;

        this.ENV_HOST_FAT_FOR_OPENIM = "im.fat.example";
        this.ENV_HOST_UAT_FOR_OPENIM = "im.uat.example";
        this.ENV_HOST_PRD_FOR_OPENIM = "im.prd.example";

        this.enableLog = false;
        this.envType = EnvType.PRD;
    }
}
