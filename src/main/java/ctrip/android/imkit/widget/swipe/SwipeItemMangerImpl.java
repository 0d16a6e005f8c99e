/*
 * Keeps the open or closed state of swipe rows by adapter position and applies it to the
 * SwipeLayouts it has bound. bind tags each row's layout with its position, restores the stored
 * state, then listens for the user opening or closing that row. openItem, closeItem and the
 * close-all methods act on the bound layouts whose tag matches, and they update the same state.
 * Single mode stores one position in openPosition, Multiple mode a set in openPositions, and each
 * method reads only the field of the current mode.
 */
package ctrip.android.imkit.widget.swipe;

import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Tracks which rows of a swipe list are open. In Single mode (the default) opening a row closes
 * the others, and getOpenItems holds one position, -1 when none is open.
 */
public class SwipeItemMangerImpl implements SwipeItemMangerInterface {

    /**
     * Marks "no row open" in Single mode; getOpenItems returns it as its single element then.
     */
    public static final int INVALID_POSITION = -1;

    private final SwipeAdapterInterface swipeAdapter;
    private Attributes.Mode mode = Attributes.Mode.Single;
    private int openPosition = INVALID_POSITION;
    /**
     * Used only in Multiple mode; Single mode keeps its one position in openPosition instead.
     */
    private final Set<Integer> openPositions = new HashSet<>();
    /**
     * Every layout passed through bind since the last setMode; openItem, closeItem and the
     * close-all methods reach rows only through this set, matched by tag.
     */
    private final Set<SwipeLayout> shownLayouts = new HashSet<>();

    public SwipeItemMangerImpl(SwipeAdapterInterface swipeAdapter) {
        this.swipeAdapter = swipeAdapter;
    }

    /**
     * Hooks the row's SwipeLayout (found by the adapter's id) to this manager for a recycled
     * view now showing position.
     */
    public void bind(View view, int position) {
        // The adapter gives the view id per position; a missing view is null, fails the instanceof
        // check, and the row is skipped.
        View found = view.findViewById(swipeAdapter.getSwipeLayoutResourceId(position));
        if (!(found instanceof SwipeLayout)) {
            return;
        }
        final SwipeLayout swipeLayout = (SwipeLayout) found;
        shownLayouts.add(swipeLayout);
        // The tag is the position that the listeners below and the tag matching in openItem and
        // closeItem read, so a recycled view must be retagged before anything else.
        swipeLayout.setTag(position);
        // Dropping the old listeners first means the open() or close() just below restores the
        // stored state without calling back into this manager, so binding cannot trigger
        // closeAllExcept.
        swipeLayout.removeAllSwipeListener();
        if (isOpen(position)) {
            swipeLayout.open();
        } else {
            swipeLayout.close();
        }
        swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
                int p = (Integer) layout.getTag();
                if (mode == Attributes.Mode.Multiple) {
                    openPositions.add(p);
                } else {
                    // Other rows are closed before openPosition is set; their onClose clears the
                    // old position, and p is written last so it is what remains.
                    closeAllExcept(layout);
                    openPosition = p;
                }
            }

            @Override
            public void onClose(SwipeLayout layout) {
                int p = (Integer) layout.getTag();
                if (mode == Attributes.Mode.Multiple) {
                    openPositions.remove(p);
                } else if (openPosition == p) {
                    openPosition = INVALID_POSITION;
                }
            }
        });
    }

    @Override
    public void openItem(int position) {
        if (mode == Attributes.Mode.Multiple) {
            openPositions.add(position);
        } else {
            openPosition = position;
        }
        // Loops over a copy, so changes made to shownLayouts inside the open and close callbacks
        // cannot disturb the iteration.
        for (SwipeLayout layout : new ArrayList<>(shownLayouts)) {
            // A tag of null or of another type never equals the boxed position. If no bound layout
            // carries the position, only the stored state changes and no other row is closed.
            if (Integer.valueOf(position).equals(layout.getTag())) {
                layout.open();
            }
        }
    }

    @Override
    public void closeItem(int position) {
        for (SwipeLayout layout : new ArrayList<>(shownLayouts)) {
            if (Integer.valueOf(position).equals(layout.getTag())) {
                layout.close();
            }
        }
        // The layout's onClose has already updated the state if the row was bound and open; this
        // step covers rows that are not bound.
        if (mode == Attributes.Mode.Multiple) {
            openPositions.remove(position);
        } else if (openPosition == position) {
            openPosition = INVALID_POSITION;
        }
    }

    @Override
    public void closeAllExcept(SwipeLayout except) {
        for (SwipeLayout layout : new ArrayList<>(shownLayouts)) {
            if (layout != except) {
                layout.close();
            }
        }
    }

    @Override
    public void closeAllItems() {
        for (SwipeLayout layout : new ArrayList<>(shownLayouts)) {
            layout.close();
        }
        openPositions.clear();
        openPosition = INVALID_POSITION;
    }

    @Override
    public List<Integer> getOpenItems() {
        if (mode == Attributes.Mode.Multiple) {
            return new ArrayList<>(openPositions);
        }
        // Fixed-size list of one element, for example [3] when row 3 is open or [-1] when none is.
        return Arrays.asList(openPosition);
    }

    @Override
    public List<SwipeLayout> getOpenLayouts() {
        List<SwipeLayout> layouts = new ArrayList<>();
        // Reads each layout's own open flag, so the result can differ from getOpenItems for rows
        // that are not bound.
        for (SwipeLayout layout : shownLayouts) {
            if (layout.isOpen()) {
                layouts.add(layout);
            }
        }
        return layouts;
    }

    @Override
    public void removeShownLayouts(SwipeLayout layout) {
        shownLayouts.remove(layout);
    }

    @Override
    public boolean isOpen(int position) {
        if (mode == Attributes.Mode.Multiple) {
            return openPositions.contains(position);
        }
        return openPosition == position;
    }

    @Override
    public Attributes.Mode getMode() {
        return mode;
    }

    @Override
    public void setMode(Attributes.Mode mode) {
        this.mode = mode;
        // Clears the bound layouts as well, so openItem and closeItem reach no row until bind runs
        // again for it.
        openPositions.clear();
        shownLayouts.clear();
        openPosition = INVALID_POSITION;
    }
}
