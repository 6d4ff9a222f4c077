/*
 * Provides a RecyclerView that accepts only a PagerLayoutManager and locks scrolling whenever a
 * drag is not mainly along the pager's axis. onInterceptTouchEvent records a start point and the
 * active pointer on each down or pointer-down. On each move it sets the lock from the deltas
 * before RecyclerView's own intercept runs. The lock stays as last set until the next move.
 */
package com.lemon.ltui.view.tab

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration

class TabPagerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    RecyclerView(context, attrs, defStyle) {
    /**
     * Defaults to horizontal, and keeps the orientation so the view can ask which axis the pager
     * uses.
     */
    class PagerLayoutManager @JvmOverloads constructor(context: Context, private val layoutOrientation: Int = LinearLayoutManager.HORIZONTAL, reverseLayout: Boolean = false) :
        LinearLayoutManager(context, layoutOrientation, reverseLayout) {
        private var scrollLocked = false

        fun getPagerOrientation() = layoutOrientation

        fun setScrollLocked(locked: Boolean) {
            scrollLocked = locked
        }

        /**
         * While locked, both axes report false; when unlocked, LinearLayoutManager decides.
         */
        override fun canScrollVertically(): Boolean = if (scrollLocked) !scrollLocked else super.canScrollVertically()
        override fun canScrollHorizontally(): Boolean = if (scrollLocked) !scrollLocked else super.canScrollHorizontally()
    }

    private var lastTouchX: Int = 0
    private var lastTouchY: Int = 0
    private var activePointerId: Int = 0
    /**
     * The margin, in pixels, by which movement along the pager axis must beat movement across it.
     */
    private var touchSlop: Int = ViewConfiguration.get(context).scaledTouchSlop

    override fun setLayoutManager(layout: LayoutManager?) {
        // Null is let through to clear the layout manager; any other type is rejected, so the move
        // handling can rely on a PagerLayoutManager.
        if (layout != null && layout !is PagerLayoutManager) {
            throw IllegalArgumentException("layout manager must extend PagerLayoutManager!!")
        }
        super.setLayoutManager(layout)
    }

    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        val action = e.actionMasked
        val actionIndex = e.actionIndex
        when (action) {
            MotionEvent.ACTION_DOWN -> {
                // Adding 0.5 before truncating rounds non-negative coordinates to the nearest
                // pixel: 10.6 becomes 11.
                lastTouchX = (e.x + 0.5).toInt()
                lastTouchY = (e.y + 0.5).toInt()
                activePointerId = e.getPointerId(0)
            }

            MotionEvent.ACTION_MOVE -> {
                var index = e.findPointerIndex(activePointerId)
                // If the active pointer is absent from this event, the first pointer is used.
                if (index == -1) {
                    index = 0
                }
                val x = (e.getX(index) + 0.5).toInt()
                val y = (e.getY(index) + 0.5).toInt()
                // With a horizontal pager, a start at (100,100), a move to (130,110) and a slop of
                // 16: dx - dy = 20, so scrolling stays unlocked. At (110,120) the difference is
                // -10, so it locks. Even a small pure horizontal move (dx 5, dy 0) locks.
                val dx = Math.abs(x - lastTouchX)
                val dy = Math.abs(y - lastTouchY)
                val layoutManager = layoutManager
                if (layoutManager is PagerLayoutManager) {
                    // Lock scrolling while the drag is not mainly along the pager's orientation
                    (layoutManager as PagerLayoutManager).setScrollLocked(
                        (if (layoutManager.getPagerOrientation() == LinearLayoutManager.HORIZONTAL) dx - dy else dy - dx) < touchSlop
                    )
                }
            }
            // The new pointer becomes active, and later deltas are measured from where it touched
            // down.
            MotionEvent.ACTION_POINTER_DOWN -> {
                lastTouchX = (e.getX(actionIndex) + 0.5).toInt()
                lastTouchY = (e.getY(actionIndex) + 0.5).toInt()
                activePointerId = e.getPointerId(actionIndex)
            }
        }
        // RecyclerView still decides interception; the lock only changes what
        // canScrollHorizontally and canScrollVertically report to it.
        return super.onInterceptTouchEvent(e)
    }
}
