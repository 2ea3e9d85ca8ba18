/*
 * Lets list rows be dragged left to reveal buttons. The Wrapper adapter puts every adapter view in
 * a Row whose menu strip sits past its right edge, and dispatchTouchEvent scrolls the touched Row
 * sideways, clamped to the menu width. openPosition records the one row whose menu is open;
 * getView, endSwipe and closeMenu read or reset it so recycled rows show the right state. A swipe
 * starts only after a mostly horizontal drag passes the touch slop, and it then cancels the list's
 * own press handling.
 */
package com.selroza.fivecarddialeretisalat.SwipeList;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

import java.util.List;

/**
 * A ListView whose rows can be dragged left to reveal a menu built by a SwipeMenuCreator.
 * Each row is a Row holding the adapter's own view, with the menu laid just right of it;
 * swiping scrolls the Row so the menu comes into view.
 */
public class SwipeMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    public interface OnSwipeListener {
        void onSwipeStart(int position);

        void onSwipeEnd(int position);
    }

    public interface OnMenuStateChangeListener {
        void onMenuOpen(int position);

        void onMenuClose(int position);
    }

    /**
     * Distance in pixels a finger must move before a drag counts as a swipe or a vertical scroll.
     */
    private final int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    /**
     * Kept unwrapped so canSwipe can ask a BaseSwipeListAdapter.
     */
    private ListAdapter adapter;
    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener menuItemClickListener;
    private OnSwipeListener swipeListener;
    private OnMenuStateChangeListener menuStateChangeListener;
    /**
     * Adapter position of the single open menu, or INVALID_POSITION when none is open.
     */
    private int openPosition = INVALID_POSITION;
    // State of the current gesture.
    private Row touchRow;
    private float downX, downY;
    private int startScrollX;
    /**
     * These lock the gesture's direction: once either is set, the other cannot be chosen until the
     * next DOWN.
     */
    private boolean swiping, vertical;

    public SwipeMenuListView(Context context) {
        super(context);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        menuItemClickListener = listener;
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        swipeListener = listener;
    }

    public void setOnMenuStateChangeListener(OnMenuStateChangeListener listener) {
        menuStateChangeListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        this.adapter = adapter;
        // Positions from the old adapter mean nothing to the new one, so no menu stays open.
        openPosition = INVALID_POSITION;
        super.setAdapter(adapter == null ? null : new Wrapper(adapter));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                swiping = false;
                vertical = false;
                // Off the items, pointToPosition gives INVALID_POSITION, getChildAt returns null
                // for that out-of-range index, and touchRow becomes null.
                View child = getChildAt(pointToPosition((int) downX, (int) downY) - getFirstVisiblePosition());
                touchRow = child instanceof Row ? (Row) child : null;
                // Touching anywhere but the open row closes its menu; the open row itself stays
                // open so it can be dragged back or its buttons tapped.
                if (touchRow == null || touchRow.position != openPosition) {
                    closeMenu();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                if (!swiping && !vertical && touchRow != null) {
                    // Rightward drags only count on the row already open, so they can close it; on
                    // other rows only leftward drags open.
                    if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy) && canSwipe(touchRow)
                            && (dx < 0 || touchRow.position == openPosition)) {
                        startSwipe(ev);
                    } else if (Math.abs(dy) > touchSlop) {
                        vertical = true;
                    }
                }
                if (swiping) {
                    // For example, with a 200-pixel menu that starts closed, dx -150 scrolls to
                    // 150 and dx -300 stops at 200; from open, dx +50 gives 150.
                    int x = Math.max(0, Math.min(touchRow.menu.getWidth(), startScrollX - (int) dx));
                    touchRow.scrollTo(x, 0);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (swiping) {
                    swiping = false;
                    // Consumed here, so no item click follows a swipe.
                    endSwipe(touchRow);
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private boolean canSwipe(Row row) {
        // Only a BaseSwipeListAdapter can refuse single rows; other adapters let every row with a
        // non-empty menu swipe.
        return row.menu.getWidth() > 0 && (!(adapter instanceof BaseSwipeListAdapter)
                || ((BaseSwipeListAdapter) adapter).isSwipeEnabled(row.position));
    }

    private void startSwipe(MotionEvent ev) {
        swiping = true;
        // The drag resumes from the current offset, so an open row starts at the menu width.
        startScrollX = touchRow.getScrollX();
        ViewParent parent = getParent();
        if (parent != null) {
            // Keeps an outer container from taking over the horizontal drag.
            parent.requestDisallowInterceptTouchEvent(true);
        }
        // Cancel the press, click and long press the list or a row child was tracking.
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        // Sent straight to super, past this method's swipe handling, so the list drops its pressed
        // state and any pending long press.
        super.dispatchTouchEvent(cancel);
        cancel.recycle();
        if (swipeListener != null) {
            swipeListener.onSwipeStart(touchRow.position);
        }
    }

    private void endSwipe(Row row) {
        // Snaps at the halfway point: with a 200-pixel menu, a release at 120 opens it fully, and
        // a release at 100 or less closes it.
        if (row.getScrollX() > row.menu.getWidth() / 2) {
            row.scrollTo(row.menu.getWidth(), 0);
            // Re-opening the row that is already open fires no second onMenuOpen.
            if (openPosition != row.position) {
                openPosition = row.position;
                if (menuStateChangeListener != null) {
                    menuStateChangeListener.onMenuOpen(row.position);
                }
            }
        } else if (row.position == openPosition) {
            closeMenu();
        } else {
            // A row that was never open just snaps back, with no close event.
            row.scrollTo(0, 0);
        }
        if (swipeListener != null) {
            swipeListener.onSwipeEnd(row.position);
        }
    }

    /** Closes the open menu, if any. */
    private void closeMenu() {
        int position = openPosition;
        if (position == INVALID_POSITION) {
            return;
        }
        // Cleared before scrolling, so later touches and binds already see no open menu.
        openPosition = INVALID_POSITION;
        // Only on-screen children are reset here; off-screen rows are reset by getView when they
        // are bound again.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof Row && ((Row) child).position == position) {
                child.scrollTo(0, 0);
            }
        }
        if (menuStateChangeListener != null) {
            menuStateChangeListener.onMenuClose(position);
        }
    }

    /** A row: the adapter's view filling the width, and the menu strip just past its right edge. */
    private class Row extends ViewGroup {
        /**
         * Filled once per Row by the creator; a recycled Row keeps the same menu for whatever
         * position it shows next.
         */
        final SwipeMenu menu = new SwipeMenu();
        final LinearLayout strip;
        View content;
        int position;

        Row(Context context, View content) {
            super(context);
            if (menuCreator != null) {
                menuCreator.create(menu);
            }
            strip = new LinearLayout(context);
            List<SwipeMenuItem> items = menu.getMenuItems();
            for (int i = 0; i < items.size(); i++) {
                final int index = i;
                SwipeMenuItem item = items.get(i);
                ImageView view = new ImageView(context);
                view.setBackground(item.getBackground());
                view.setImageDrawable(item.getIcon());
                view.setScaleType(ImageView.ScaleType.CENTER);
                // Reads position at click time, so a recycled Row reports its current item; the
                // listener's return value is ignored and the menu always closes.
                view.setOnClickListener(v -> {
                    if (menuItemClickListener != null) {
                        menuItemClickListener.onMenuItemClick(position, menu, index);
                    }
                    closeMenu();
                });
                // Not focusable, so the list still treats taps on the row as item clicks.
                view.setFocusable(false);
                strip.addView(view, new LinearLayout.LayoutParams(item.getWidth(), LayoutParams.MATCH_PARENT));
            }
            addView(strip);
            // Added at index 0, after the strip, so the content stays the first child.
            setContent(content);
        }

        void setContent(View view) {
            // Returning the same view is a no-op; a different one replaces the old.
            if (view != content) {
                if (content != null) {
                    removeView(content);
                }
                content = view;
                addView(view, 0);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // The content gets exactly the row width and its own layout height; the strip is then
            // forced to the menu width and that height.
            content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    getChildMeasureSpec(heightMeasureSpec, 0, content.getLayoutParams().height));
            int height = content.getMeasuredHeight();
            strip.measure(MeasureSpec.makeMeasureSpec(menu.getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            // The Row is only as wide as the list, so the strip lies outside its bounds and shows
            // only when scrollX moves it in.
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            content.layout(0, 0, r - l, b - t);
            // For example, a 1080-pixel row with a 200-pixel menu puts the strip at 1080..1280;
            // scrollTo(200) shows 200..1280, which is the whole strip.
            strip.layout(r - l, 0, r - l + strip.getMeasuredWidth(), b - t);
        }
    }

    /** Passes everything to the given adapter, putting each of its row views in a Row. */
    private class Wrapper implements WrapperListAdapter {
        private final ListAdapter inner;

        Wrapper(ListAdapter inner) {
            this.inner = inner;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled views always come from this method, so they are Rows; their content is
            // handed to the inner adapter for reuse.
            Row row = (Row) convertView;
            View content = inner.getView(position, row == null ? null : row.content, parent);
            if (row == null) {
                row = new Row(parent.getContext(), content);
            } else {
                row.setContent(content);
            }
            row.position = position;
            // Restores this position's open or closed offset, so a recycled Row never shows
            // another item's open menu.
            row.scrollTo(position == openPosition ? row.menu.getWidth() : 0, 0);
            return row;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return inner;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return inner.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return inner.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            inner.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            inner.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return inner.getCount();
        }

        @Override
        public Object getItem(int position) {
            return inner.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return inner.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return inner.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            // View types pass through, so a recycled Row only ever holds content of the same type.
            return inner.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return inner.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return inner.isEmpty();
        }
    }
}
