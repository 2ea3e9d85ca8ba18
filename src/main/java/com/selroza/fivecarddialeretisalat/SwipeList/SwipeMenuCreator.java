/*
 * Fills each new row view's menu once; recycled rows keep it.
 */
package com.selroza.fivecarddialeretisalat.SwipeList;

/** Fills the swipe menu of a row; called once for each row view the list builds. */
public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
