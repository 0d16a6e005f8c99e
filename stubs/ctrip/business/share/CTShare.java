/* Stand-in for the host app's share component ctrip.business.share.CTShare (not part of this module): the outcome of a share. */
package ctrip.business.share;

public class CTShare {

    public enum CTShareResult {
        CTShareResultSuccess,
        CTShareResultFail,
        CTShareResultCancel
    }
}
