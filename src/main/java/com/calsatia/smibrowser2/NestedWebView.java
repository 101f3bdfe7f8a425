/*
 * Routes vertical drags through the nested scrolling protocol, so the page and the view that holds
 * it scroll as one. onTouchEvent offers each move's distance to the parent first, hands the rest
 * to the WebView, then passes on whatever the page did not scroll. The other overrides forward to
 * a NestedScrollingChildHelper, which keeps the link to the parent. The touch fields carry over
 * from one event to the next and are reset on ACTION_DOWN, so a gesture is measured from its down
 * event onwards.
 */
package com.calsatia.smibrowser2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

import androidx.core.view.NestedScrollingChild;
import androidx.core.view.NestedScrollingChildHelper;
import androidx.core.view.ViewCompat;

/**
 * WebView that takes part in nested scrolling: a vertical drag is offered to the scrolling parent
 * before and after the page scrolls, so the page scrolls inside the NestedScrollView that holds it.
 */
public class NestedWebView extends WebView implements NestedScrollingChild
{
    /**
     * Holds the nested scroll state, including the parent found by startNestedScroll, for every
     * dispatch call below.
     */
    private final NestedScrollingChildHelper mChildHelper = new NestedScrollingChildHelper(this);
    /**
     * Filled by the dispatch calls with how far this view moved in its window while the parent
     * scrolled; index 1 is the vertical part.
     */
    private final int[] mScrollOffset = new int[2];
    /**
     * Filled by dispatchNestedPreScroll with how much of the offered distance the parent used;
     * index 1 is vertical.
     */
    private final int[] mScrollConsumed = new int[2];
    /**
     * Y of the previous event, less any move of the view itself, so the next delta measures only
     * the finger.
     */
    private int miLastY;
    /**
     * Total vertical shift of the view since the down event; added to each copied event so the
     * WebView sees coordinates in a steady frame.
     */
    private int miNestedOffsetY;

    public NestedWebView(Context context)
    {
        super(context);
        // With nested scrolling off, the helper's dispatch calls return false and the parent is
        // never asked.
        setNestedScrollingEnabled(true);
    }

    public NestedWebView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setNestedScrollingEnabled(true);
    }

    public NestedWebView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        // A copy is offset and passed on, leaving the caller's event unchanged; it is recycled
        // before returning.
        MotionEvent event = MotionEvent.obtain(ev);
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) miNestedOffsetY = 0;
        // Taken from the original event, not the offset copy, so deltas compare positions in the
        // view's own frame.
        int iEventY = (int) ev.getY();
        event.offsetLocation(0, miNestedOffsetY);
        boolean bResult;

        switch (action)
        {
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up: last y 300 and now 260 gives 40, asking to
                // scroll the content down by 40.
                int iDeltaY = miLastY - iEventY;

                // the parent scrolls first
                if (dispatchNestedPreScroll(0, iDeltaY, mScrollConsumed, mScrollOffset))
                {
                    // If the parent used 30 of the 40, only 10 remain for the page.
                    iDeltaY -= mScrollConsumed[1];
                    event.offsetLocation(0, -mScrollOffset[1]);
                    miNestedOffsetY += mScrollOffset[1];
                }
                miLastY = iEventY - mScrollOffset[1];

                // The page's own scroll is measured as the change in scrollY across the WebView's
                // handling of the event.
                int iOldY = getScrollY();
                bResult = super.onTouchEvent(event);

                // what the page did not scroll goes back to the parent
                int iScrolledY = getScrollY() - iOldY;
                // Offered to the parent as unconsumed: with 10 left and the page able to scroll
                // only 4, the parent is offered 6.
                if (dispatchNestedScroll(0, iScrolledY, 0, iDeltaY - iScrolledY, mScrollOffset))
                {
                    event.offsetLocation(0, mScrollOffset[1]);
                    miNestedOffsetY += mScrollOffset[1];
                    miLastY -= mScrollOffset[1];
                }
                break;

            case MotionEvent.ACTION_DOWN:
                miLastY = iEventY;
                // Looks up a parent that accepts vertical nested scrolling; the move events above
                // dispatch to it.
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                bResult = super.onTouchEvent(event);
                break;

            default:
                bResult = super.onTouchEvent(event);
                // Ending the nested scroll on up or cancel releases the parent; other actions only
                // pass through to the WebView.
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) stopNestedScroll();
                break;
        }
        event.recycle();
        return bResult;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled)
    {
        mChildHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean isNestedScrollingEnabled()
    {
        return mChildHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean startNestedScroll(int axes)
    {
        return mChildHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll()
    {
        mChildHelper.stopNestedScroll();
    }

    @Override
    public boolean hasNestedScrollingParent()
    {
        return mChildHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow)
    {
        return mChildHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow)
    {
        return mChildHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed)
    {
        return mChildHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY)
    {
        return mChildHelper.dispatchNestedPreFling(velocityX, velocityY);
    }
}
