package ctrip.android.imkit.viewmodel.events;

/**
 * Posted when the memo name (remark) of a contact was saved; memoName may be empty when the
 * remark was cleared.
 */
public class PersonRemarkEvent {
    public String uid;
    public String memoName;

    public PersonRemarkEvent(String uid, String memoName) {
        this.uid = uid;
        this.memoName = memoName;
    }
}
