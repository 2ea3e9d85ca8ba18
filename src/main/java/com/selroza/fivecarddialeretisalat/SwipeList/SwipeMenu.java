/*
 * Holds one row's menu items in the order added, which is their left-to-right order, and sums
 * their widths; an empty menu sums to 0 and never swipes.
 */
package com.selroza.fivecarddialeretisalat.SwipeList;

import java.util.ArrayList;
import java.util.List;

/** The items shown, left to right, behind one row. */
public class SwipeMenu {
    private final List<SwipeMenuItem> items = new ArrayList<>();

    public void addMenuItem(SwipeMenuItem item) {
        items.add(item);
    }

    List<SwipeMenuItem> getMenuItems() {
        return items;
    }

    /** Total width in pixels of all items. */
    int getWidth() {
        int width = 0;
        for (SwipeMenuItem item : items) {
            width += item.getWidth();
        }
        return width;
    }
}
