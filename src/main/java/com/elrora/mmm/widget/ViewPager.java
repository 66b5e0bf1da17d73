package com.elrora.mmm.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.ScrollView;

/**
 * Helper class that can help two Views with ScrollView's in them fight for control over the touch
 * event.
 * 
 * NOTE: this only works in that it will deny the touch events to the other ScrollView when it
 * detects a horizontal drag. After that the scroll up/down events are sent to that ScrollView and
 * the horizontal ones are sent to the ViewPager class. If another similar setup needs to be
 * differentiated between this must be discarded and the app must use some other design / touch
 * events solution.
 * 
 */
public class ViewPager extends android.support.v4.view.ViewPager {

    /**
     * 
     * Horizontal drag distance in pixels after which the parent ScrollView may no longer intercept
     * touch events.
     */
    private final static int THRESHOLD = 30;

    /**
     * 
     * Indication of whether paging is enabled.
     */
    private boolean pagingEnabled = true;

    /**
     * 
     * The x coordinate of the down touch gesture.
     */
    private int downX;

    /**
     * 
     * The y coordinate of the down touch gesture.
     */
    private int downY;

    /**
     * Setup the view
     * 
     * @param context
     */
    public ViewPager(Context context) {
        super(context);
    }

    /**
     * Setup the view
     * 
     * @param context
     * @param attrs
     */
    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param event
     * 
     * @return true if event should be handled
     * 
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean result = false;

        // With paging disabled nothing is intercepted or consumed, so touches go to the children
        // and the pager never moves.
        if (!pagingEnabled) {
            return result;
        }

        // Drag tracking runs only when the superclass intercepts or consumes the event. The down
        // position is recorded for every gesture.
        result = super.onInterceptTouchEvent(event);

        if (result || event.getAction() == MotionEvent.ACTION_DOWN) {
            handleTouchEvent(event);
        }

        return result;
    }

    /**
     * @param event
     * 
     * @return true if event should be handled
     * 
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;

        if (!pagingEnabled) {
            return result;
        }

        result = super.onTouchEvent(event);

        if (result) {
            handleTouchEvent(event);
        }

        return result;
    }

    /**
     * Whether paging is enabled
     * 
     * @return pagingEnabled
     */
    public final boolean isPagingEnabled() {
        return pagingEnabled;
    }

    /**
     * Disable or enable paging
     * 
     * @param pagingEnabled
     */
    public final void setPagingEnabled(boolean pagingEnabled) {
        this.pagingEnabled = pagingEnabled;
    }

    private ViewParent getScrollViewParent() {
        ViewParent parent = getParent();
        // Walks up to the nearest ScrollView ancestor, skipping other containers. Returns null if
        // there is none.
        while (parent != null && parent instanceof ScrollView == false) {
            parent = parent.getParent();
        }
        return parent;
    }

    private void handleTouchEvent(final MotionEvent ev) {
        // Compares getAction() without masking, so multi-touch actions that carry a pointer index
        // fall through to default.
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // Raw screen coordinates keep the down and move positions in the same frame while the
            // pager content scrolls.
            downX = (int) ev.getRawX();
            downY = (int) ev.getRawY();
            break;

        case MotionEvent.ACTION_MOVE:
            int distanceX;
            int distanceY;

            distanceX = Math.abs((int) ev.getRawX() - downX);
            distanceY = Math.abs((int) ev.getRawY() - downY);

            // The drag must be mostly horizontal and longer than THRESHOLD. For example, 40 px
            // across and 10 px down qualifies; 40 across and 40 down does not; 25 across does not.
            if (distanceX > distanceY && distanceX > THRESHOLD) {
                ViewParent parent = getScrollViewParent();
                if (parent != null) {
                    // Disallow the enclosing ScrollView's touch event interception while a
                    // horizontal drag is handled here.
                    parent.requestDisallowInterceptTouchEvent(true);
                }
            }
            break;

        default:
            break;
        }
    }
}
