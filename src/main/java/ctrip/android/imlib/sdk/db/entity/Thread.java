package ctrip.android.imlib.sdk.db.entity;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Generated;
import org.greenrobot.greendao.annotation.Id;

/**
 * A stored message thread.
 */
@Entity(nameInDb = "THREAD")
public class Thread {

    @Id(autoincrement = true)
    private Long id;
    private String threadID;
    private String subject;
    private String h5Link;
    private String hybridLink;
    private String nativeLink;
    private String extend;

    @Generated
    public Thread(Long id, String threadID, String subject, String h5Link, String hybridLink, String nativeLink, String extend) {
        this.id = id;
        this.threadID = threadID;
        this.subject = subject;
        this.h5Link = h5Link;
        this.hybridLink = hybridLink;
        this.nativeLink = nativeLink;
        this.extend = extend;
    }

    @Generated
    public Thread() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getThreadID() {
        return this.threadID;
    }

    public void setThreadID(String threadID) {
        this.threadID = threadID;
    }

    public String getSubject() {
        return this.subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getH5Link() {
        return this.h5Link;
    }

    public void setH5Link(String h5Link) {
        this.h5Link = h5Link;
    }

    public String getHybridLink() {
        return this.hybridLink;
    }

    public void setHybridLink(String hybridLink) {
        this.hybridLink = hybridLink;
    }

    public String getNativeLink() {
        return this.nativeLink;
    }

    public void setNativeLink(String nativeLink) {
        this.nativeLink = nativeLink;
    }

    public String getExtend() {
        return this.extend;
    }

    public void setExtend(String extend) {
        this.extend = extend;
    }
}
