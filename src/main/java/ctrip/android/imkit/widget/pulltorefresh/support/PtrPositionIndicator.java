package ctrip.android.imkit.widget.pulltorefresh.support;

/**
 * Where the header of a PtrFrameLayout stands: how far it is pulled down now and before the last
 * move, and how far it must be pulled for a release to start a refresh.
 */
public class PtrPositionIndicator {
    private int currentPosY;
    private int lastPosY;
    private int headerHeight;
    private float ratioOfHeaderToRefresh = 1.2f;

    public int getCurrentPosY() {
        return currentPosY;
    }

    void setCurrentPos(int posY) {
        lastPosY = currentPosY;
        currentPosY = posY;
    }

    public int getHeaderHeight() {
        return headerHeight;
    }

    void setHeaderHeight(int headerHeight) {
        this.headerHeight = headerHeight;
    }

    public int getOffsetToRefresh() {
        return (int) (headerHeight * ratioOfHeaderToRefresh);
    }

    public boolean isInStartPosition() {
        return currentPosY == 0;
    }

    public boolean hasLeftStartPosition() {
        return currentPosY > 0;
    }

    public boolean isOverOffsetToRefresh() {
        return currentPosY >= getOffsetToRefresh();
    }

    public boolean crossRefreshLineFromTopToBottom() {
        return lastPosY < getOffsetToRefresh() && currentPosY >= getOffsetToRefresh();
    }
}
