package ctrip.android.imkit.viewmodel;

/**
 * The enabled and clickable state of one action button of the self-help card, cached on the
 * message by its action code.
 */
public class IMSelfActionState {

    private int code;
    private boolean enable;
    private boolean clickable;

    public IMSelfActionState(int code, boolean enable, boolean clickable) {
        this.code = code;
        this.enable = enable;
        this.clickable = clickable;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isClickable() {
        return clickable;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }
}
