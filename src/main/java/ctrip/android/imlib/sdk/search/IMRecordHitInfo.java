package ctrip.android.imlib.sdk.search;

/**
 * IMRecordHitInfo content example: this is a IM test, do you want to join? query: IM
 * start:10
 * end:12
 *
 */
public class IMRecordHitInfo {
    /**
     * start is inclusive and end exclusive, so end minus start equals the query length.
     */
    public int start;
    public int end;

    public IMRecordHitInfo(int start, int end) {
        this.start = start;
        this.end = end;
    }
}
