/*
 * Declares how swipe items are opened, closed and queried, by adapter position or by SwipeLayout,
 * and how the Attributes.Mode that the manager reports and accepts is read and set.
 */
package ctrip.android.imkit.widget.swipe;

import java.util.List;

public interface SwipeItemMangerInterface {

    void openItem(int position);

    void closeItem(int position);

    void closeAllExcept(SwipeLayout layout);

    void closeAllItems();

    List<Integer> getOpenItems();

    List<SwipeLayout> getOpenLayouts();

    void removeShownLayouts(SwipeLayout layout);

    boolean isOpen(int position);

    Attributes.Mode getMode();

    void setMode(Attributes.Mode mode);
}
