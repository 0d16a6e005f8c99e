/*
 * A plain serializable holder for one thread's fields, filled through setters and read back
 * through getters. Nothing here checks or derives a value, so every field is null until a caller
 * sets it.
 */
package ctrip.android.imlib.sdk.model;

import java.io.Serializable;

/**
 * A message thread (a topic a business opens in a chat): id, subject, links to its page and extension JSON.
 */
public class IMThreadInfo implements Serializable {

    private String threadId;
    private String subject;
    private String h5Link;
    private String hybridLink;
    private String nativeLink;
    private String extend;

    /**
     * The no-argument constructor leaves every field null; callers fill the object field by field
     * before handing it on, for example to create a thread.
     */
    public IMThreadInfo() {
    }


    public String getThreadId() {
        return threadId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getH5Link() {
        return h5Link;
    }

    public void setH5Link(String h5Link) {
        this.h5Link = h5Link;
    }

    public String getHybridLink() {
        return hybridLink;
    }

    public void setHybridLink(String hybridLink) {
        this.hybridLink = hybridLink;
    }

    public String getNativeLink() {
        return nativeLink;
    }

    public void setNativeLink(String nativeLink) {
        this.nativeLink = nativeLink;
    }

    public String getExtend() {
        return extend;
    }

    public void setExtend(String extend) {
        this.extend = extend;
    }

}
