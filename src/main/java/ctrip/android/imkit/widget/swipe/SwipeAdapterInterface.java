/*
 * Lets callers ask an adapter for the swipe layout resource at a position, and signal that its
 * data changed.
 */
package ctrip.android.imkit.widget.swipe;

public interface SwipeAdapterInterface {
    int getSwipeLayoutResourceId(int position);
    public void notifyDatasetChanged();
}
