package ctrip.android.imlib.sdk.event;

/**
 * Posted on the UI thread when a file message starts or stops uploading; localId is the message's local id.
 */
public class IMFileUploadEvent {

    public String localId;
    public boolean isUploading;

    public IMFileUploadEvent(String localId, boolean isUploading) {
        this.localId = localId;
        this.isUploading = isUploading;
    }
}
