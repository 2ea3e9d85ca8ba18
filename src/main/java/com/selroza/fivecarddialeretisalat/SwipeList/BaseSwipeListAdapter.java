/*
 * Lets an adapter refuse swiping row by row; the swipe list view asks it before any drag starts,
 * and otherwise every row may swipe.
 */
package com.selroza.fivecarddialeretisalat.SwipeList;

import android.widget.BaseAdapter;

/** An adapter that can turn the swipe menu off for single rows. */
public abstract class BaseSwipeListAdapter extends BaseAdapter {

    /** Whether the row at this position may be swiped open; every row by default. */
    public boolean isSwipeEnabled(int position) {
        return true;
    }
}
