package ctrip.android.imlib.sdk.db.entity;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Generated;
import org.greenrobot.greendao.annotation.Id;

/**
 * A named sync mark (for example the time of the last conversation sync).
 */
@Entity(nameInDb = "SYNC_FLAG")
public class SyncFlag {

    @Id(autoincrement = true)
    private Long id;
    private String syncFlagName;
    private String syncFlagValue;

    @Generated
    public SyncFlag(Long id, String syncFlagName, String syncFlagValue) {
        this.id = id;
        this.syncFlagName = syncFlagName;
        this.syncFlagValue = syncFlagValue;
    }

    @Generated
    public SyncFlag() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getSyncFlagName() {
        return this.syncFlagName;
    }

    public void setSyncFlagName(String syncFlagName) {
        this.syncFlagName = syncFlagName;
    }

    public String getSyncFlagValue() {
        return this.syncFlagValue;
    }

    public void setSyncFlagValue(String syncFlagValue) {
        this.syncFlagValue = syncFlagValue;
    }
}
