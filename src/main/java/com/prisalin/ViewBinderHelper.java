/*
 * Maps string ids to SwipeRevealLayout views in both directions, and keeps open and locked ids in
 * sets that outlive the views. bind restores a view from the sets with its listener detached, then
 * attaches a listener that writes later swipes back. openLayout, closeLayout and the lock calls
 * change the sets and any view bound to the id. With openOnlyOne set, opening one id closes every
 * other open id.
 */
package com.prisalin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the open, closed and locked state of SwipeRevealLayout rows by a string id, so that a
 * RecyclerView that recycles the row views shows each row the way it was left. Locks and unlocks
 * given before bind(...) for an id apply when that id is bound.
 */
public class ViewBinderHelper {

    private final Set<String> openIds = new HashSet<>();
    private final Set<String> lockedIds = new HashSet<>();
    /**
     * Only views currently bound; bind keeps these two maps inverse to each other.
     */
    private final Map<String, SwipeRevealLayout> layoutsById = new HashMap<>();
    private final Map<SwipeRevealLayout, String> idsByLayout = new HashMap<>();
    private boolean openOnlyOne = false;

    private final SwipeRevealLayout.SwipeListener swipeListener = new SwipeRevealLayout.SwipeListener() {
        @Override
        public void onStateChanged(SwipeRevealLayout layout, boolean opened) {
            String id = idsByLayout.get(layout);
            // A layout that was rebound to another id, or never bound, is ignored.
            if (id == null) {
                return;
            }
            if (opened) {
                markOpened(id);
            } else {
                openIds.remove(id);
            }
        }
    };

    public void setOpenOnlyOne(boolean openOnlyOne) {
        this.openOnlyOne = openOnlyOne;
    }

    public void bind(SwipeRevealLayout layout, String id) {
        // The view may have shown another id before it was recycled.
        String oldId = idsByLayout.remove(layout);
        // Example: view A showed "x" and is now bound to "y". A's old pair is dropped, and if view
        // B last showed "y", B loses its id so its later swipes no longer change "y".
        if (oldId != null && layoutsById.get(oldId) == layout) {
            layoutsById.remove(oldId);
        }
        SwipeRevealLayout oldLayout = layoutsById.get(id);
        if (oldLayout != null && oldLayout != layout) {
            idsByLayout.remove(oldLayout);
        }
        layoutsById.put(id, layout);
        idsByLayout.put(layout, id);

        // Detached while restoring, so open(false) or close(false) is not reported back, which
        // under openOnlyOne would close other rows.
        layout.setSwipeListener(null);
        if (openIds.contains(id)) {
            layout.open(false);
        } else {
            layout.close(false);
        }
        layout.setLockDrag(lockedIds.contains(id));
        layout.setSwipeListener(swipeListener);
    }

    public void lockSwipe(String id) {
        lockedIds.add(id);
        SwipeRevealLayout layout = layoutsById.get(id);
        if (layout != null) {
            layout.setLockDrag(true);
        }
    }

    public void unlockSwipe(String id) {
        lockedIds.remove(id);
        SwipeRevealLayout layout = layoutsById.get(id);
        if (layout != null) {
            layout.setLockDrag(false);
        }
    }

    public void openLayout(String id) {
        markOpened(id);
        SwipeRevealLayout layout = layoutsById.get(id);
        if (layout != null) {
            layout.open(true);
        }
    }

    public void closeLayout(String id) {
        openIds.remove(id);
        SwipeRevealLayout layout = layoutsById.get(id);
        if (layout != null) {
            layout.close(true);
        }
    }

    private void markOpened(String id) {
        if (openOnlyOne) {
            // Iterates a copy because close(true) reports to the listener, which removes that id
            // from openIds during the loop.
            for (String other : new ArrayList<>(openIds)) {
                if (!other.equals(id)) {
                    openIds.remove(other);
                    SwipeRevealLayout otherLayout = layoutsById.get(other);
                    if (otherLayout != null) {
                        otherLayout.close(true);
                    }
                }
            }
        }
        openIds.add(id);
    }
}
