/*
 * Snaps a horizontally scrolled grid so that a chosen item lands one margin in from the
 * RecyclerView's left edge. It picks that item from how the visible positions changed since the
 * previous call, not from fling velocity. Both findSnapView and findTargetSnapPosition go through
 * getSnapPosition, which takes a phone or tablet path and then stores the four visible positions
 * it saw, so each result depends on the call before it. On a backward move whose target item is
 * not laid out, those paths start a smoothScrollBy themselves. If only the base one-argument
 * attach is used, the margin is zero, the phone path runs, there is no RecyclerView for the
 * fallback scrolls and the fling bound is zero.
 */
package uk.brinerix.template.widgets.widgets.adapters

import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.Scroller
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

class MultiPagerSnap : PagerSnapHelper() {
    /**
     * Used by the fallback scrolls, the width lookups and the Scroller's context.
     */
    private var mRecyclerView: RecyclerView? = null
    private var mMaxFlingDistance = 0
    /**
     * Only the value 2 selects its own rules; every other value takes the else rules.
     */
    private var layoutType = 0
    private var margin = 0
    private var isTablet = false
    fun attachToRecyclerView(
        recyclerView: RecyclerView?,
        layoutType: Int,
        margin: Int,
        isTablet: Boolean
    ) {
        mRecyclerView = recyclerView
        // Half the width measured at attach time, so a later resize does not change it; an
        // unmeasured view gives 0, and a null RecyclerView gives -1 / 2, which truncates to 0.
        mMaxFlingDistance = (recyclerView?.measuredWidth ?: -1) / 2
        this.layoutType = layoutType
        this.margin = margin
        this.isTablet = isTablet
        // The fields are set before the base attach runs, so any snap done while attaching already
        // sees them.
        super.attachToRecyclerView(recyclerView)
    }

    override fun calculateDistanceToFinalSnap(
        layoutManager: RecyclerView.LayoutManager,
        targetView: View
    ): IntArray? {
        // Example: target left 130, margin 16 gives a scroll of 114, leaving the item's left edge
        // at 16.
        return intArrayOf(targetView.left - margin, 0)
    }

    /**
     * A LayoutManager that is not a GridLayoutManager, or a position whose view is not laid out,
     * gives null and so no snap.
     */
    override fun findSnapView(layoutManager: RecyclerView.LayoutManager): View? {
        val snapPosition =
            getSnapPosition(layoutManager as? GridLayoutManager)
        return if (snapPosition != RecyclerView.NO_POSITION) {
            layoutManager.findViewByPosition(snapPosition)
        } else null
    }

    private fun getSnapPosition(layoutManager: GridLayoutManager?): Int {
        if (layoutManager == null) {
            return RecyclerView.NO_POSITION
        }
        return if (isTablet) {
            getSnapPositionTablet(layoutManager)
        } else {
            getSnapPositionPhone(layoutManager)
        }
    }

    /**
     * Positions seen by the previous getSnapPosition call, shared by both paths; -1 means unset,
     * and because the completely-visible lookups return -1 when no item is fully shown, such a
     * stored value is reseeded on the next call.
     */
    private var mPriorFirstPosition = -1
    private var mPriorFirstCompletePosition = -1
    private var mPriorLastPosition = -1
    private var mPriorLastCompletePosition = -1
    private fun getSnapPositionPhone(layoutManager: GridLayoutManager): Int {
        val firstVisiblePosition = layoutManager.findFirstVisibleItemPosition()
        val firstVisibleCompletePosition = layoutManager.findFirstCompletelyVisibleItemPosition()
        val lastVisiblePosition = layoutManager.findLastVisibleItemPosition()
        val lastVisibleCompletePosition = layoutManager.findLastCompletelyVisibleItemPosition()
        if (firstVisiblePosition == RecyclerView.NO_POSITION) {
            return RecyclerView.NO_POSITION
        }
        // An unchanged layout returns NO_POSITION and leaves the stored fields alone, so two calls
        // with no scroll between them give no snap the second time.
        if (firstVisiblePosition == mPriorFirstPosition &&
            firstVisibleCompletePosition == mPriorFirstCompletePosition &&
            lastVisiblePosition == mPriorLastPosition &&
            lastVisibleCompletePosition == mPriorLastCompletePosition
        ) {
            return RecyclerView.NO_POSITION
        }
        // On the first call the priors become the current values, the forward test fails and the
        // middle branch snaps to lastVisiblePosition.
        if (mPriorFirstPosition == -1) {
            mPriorFirstPosition = firstVisiblePosition
        }
        if (mPriorFirstCompletePosition == -1) {
            mPriorFirstCompletePosition = firstVisibleCompletePosition
        }
        if (mPriorLastPosition == -1) {
            mPriorLastPosition = lastVisiblePosition
        }
        if (mPriorLastCompletePosition == -1) {
            mPriorLastCompletePosition = lastVisibleCompletePosition
        }
        var snapPosition: Int
        if (layoutType == 2) {
            // With the first item only partly shown the target counts from the stored first
            // position: prior 4 gives 5 because 5 % 5 == 0, prior 0 gives 4.
            if (firstVisiblePosition > mPriorFirstPosition || lastVisiblePosition > mPriorLastPosition) { // Scrolled forward
                snapPosition = if (firstVisibleCompletePosition != firstVisiblePosition) {
                    if ((mPriorFirstPosition + 1) % 5 == 0) {
                        mPriorFirstPosition + 1
                    } else {
                        mPriorFirstPosition + 4
                    }
                } else {
                    firstVisiblePosition
                }
            } else if (firstVisiblePosition >= mPriorFirstPosition && lastVisiblePosition >= mPriorLastPosition) {
                snapPosition =
                    if (lastVisibleCompletePosition >= mPriorLastCompletePosition) lastVisiblePosition else firstVisiblePosition
            } else {
                // Prior 9 gives 5 because 10 % 5 == 0, prior 5 gives 4.
                snapPosition = if (firstVisibleCompletePosition != firstVisiblePosition) {
                    if ((mPriorFirstPosition + 1) % 5 == 0) {
                        mPriorFirstPosition - 4
                    } else {
                        mPriorFirstPosition - 1
                    }
                } else {
                    firstVisiblePosition
                }
                // When the target is not laid out, scrolls back so the first visible item's right
                // edge ends one margin from the right: width 1080, right 300, margin 16 gives a
                // scroll of -764, moving that edge to 1064.
                if (layoutManager.findViewByPosition(snapPosition) == null) {
                    val child1 = layoutManager.findViewByPosition(firstVisiblePosition)
                    val child1position = child1?.right ?: 0
                    val distance = (mRecyclerView?.width
                        ?: 0) - child1position - margin
                    mRecyclerView?.smoothScrollBy(-distance, 0)
                }
            }
        } else {
            // Here the test is on the prior itself: prior 0 gives 1, prior 1 gives 5.
            if (firstVisiblePosition > mPriorFirstPosition || lastVisiblePosition > mPriorLastPosition) { // Scrolled forward
                snapPosition = if (firstVisibleCompletePosition != firstVisiblePosition) {
                    if (mPriorFirstPosition % 5 == 0) mPriorFirstPosition + 1 else mPriorFirstPosition + 4
                } else {
                    firstVisiblePosition
                }
            } else if (firstVisiblePosition >= mPriorFirstPosition && lastVisiblePosition >= mPriorLastPosition) {
                snapPosition =
                    if (lastVisibleCompletePosition >= mPriorLastCompletePosition) lastVisiblePosition else firstVisiblePosition
            } else {
                // Prior 5 gives 1, prior 6 gives 5.
                if (firstVisibleCompletePosition != firstVisiblePosition) {
                    snapPosition = if (mPriorFirstPosition % 5 == 0) {
                        mPriorFirstPosition - 4
                    } else {
                        mPriorFirstPosition - 1
                    }
                } else {
                    snapPosition = firstVisiblePosition
                }
                if (layoutManager.findViewByPosition(snapPosition) == null) {
                    val child1 = layoutManager.findViewByPosition(firstVisiblePosition)
                    val child1position = child1?.right ?: 0
                    val distance = (mRecyclerView?.width ?: 0) - child1position - margin
                    mRecyclerView?.smoothScrollBy(-distance, 0)
                }
            }
        }
        // Stored after every branch so the next call compares against this layout.
        mPriorFirstPosition = firstVisiblePosition
        mPriorFirstCompletePosition = firstVisibleCompletePosition
        mPriorLastPosition = lastVisiblePosition
        mPriorLastCompletePosition = lastVisibleCompletePosition
        return snapPosition
    }

    /**
     * Same change detection as the phone path, but targets are multiples of 5 and the fallback
     * scroll is computed from item widths.
     */
    private fun getSnapPositionTablet(layoutManager: GridLayoutManager): Int {
        val firstVisiblePosition = layoutManager.findFirstVisibleItemPosition()
        val firstVisibleCompletePosition = layoutManager.findFirstCompletelyVisibleItemPosition()
        val lastVisiblePosition = layoutManager.findLastVisibleItemPosition()
        val lastVisibleCompletePosition = layoutManager.findLastCompletelyVisibleItemPosition()
        if (firstVisiblePosition == RecyclerView.NO_POSITION) {
            return RecyclerView.NO_POSITION
        }
        if (firstVisiblePosition == mPriorFirstPosition &&
            firstVisibleCompletePosition == mPriorFirstCompletePosition &&
            lastVisiblePosition == mPriorLastPosition &&
            lastVisibleCompletePosition == mPriorLastCompletePosition
        ) {
            return RecyclerView.NO_POSITION
        }
        if (mPriorFirstPosition == -1) {
            mPriorFirstPosition = firstVisiblePosition
        }
        if (mPriorFirstCompletePosition == -1) {
            mPriorFirstCompletePosition = firstVisibleCompletePosition
        }
        if (mPriorLastPosition == -1) {
            mPriorLastPosition = lastVisiblePosition
        }
        if (mPriorLastCompletePosition == -1) {
            mPriorLastCompletePosition = lastVisibleCompletePosition
        }
        var snapPosition: Int
        if (firstVisiblePosition > mPriorFirstPosition || lastVisiblePosition > mPriorLastPosition) { // Scrolled forward
            // Integer division gives the next multiple of 5 above the prior: prior 7 or 5 both
            // give 10.
            snapPosition = if (firstVisibleCompletePosition != firstVisiblePosition) {
                (mPriorFirstPosition / 5 + 1) * 5
            } else {
                firstVisiblePosition
            }
        } else if (firstVisiblePosition >= mPriorFirstPosition && lastVisiblePosition >= mPriorLastPosition) {
            // Only complete positions changed, yet the same next-boundary formula applies.
            snapPosition = (mPriorFirstPosition / 5 + 1) * 5
        } else {
            // Counts from the stored last position: prior last 12 or 14 gives 5.
            snapPosition = if (firstVisibleCompletePosition != firstVisiblePosition) {
                (mPriorLastPosition / 5 - 1) * 5
            } else {
                firstVisiblePosition
            }
            // child1 and child2 both resolve firstVisiblePosition, so child2position is that
            // item's width; a gap of more than two positions to the target doubles the first term.
            if (layoutManager.findViewByPosition(snapPosition) == null) {
                val child1 = layoutManager.findViewByPosition(firstVisiblePosition)
                val child1position = child1?.right ?: 0
                val child2 = layoutManager.findViewByPosition(firstVisiblePosition)
                val child2position = child2?.width ?: 0
                val multiplier = if (firstVisiblePosition - snapPosition > 2) 2 else 1
                var distance: Int
                if (layoutType == 2) {
                    // Example: width 300, margin 16, right 200, multiplier 1 gives 332 - 200 + 600
                    // + 48 = 780, so the list scrolls by -780.
                    distance = multiplier * (child2position + 2 * margin) - child1position + child2position * 2 + margin * 3
                    // Exactly one of these overrides can apply, since first + 3 and first + 1
                    // cannot both be multiples of 5. Each sets the distance so a chosen right edge
                    // lands one margin from the RecyclerView's right side, using item first + 2 in
                    // the first case and the first visible item in the second.
                    if ((firstVisiblePosition + 3) % 5 == 0) {
                        val child1poschild = layoutManager.findViewByPosition(
                            firstVisiblePosition + 2
                        )
                        val child1positionchild = child1poschild?.right ?: 0
                        distance =
                            (mRecyclerView?.width
                                ?: 0) - (child1positionchild + margin)
                    }
                    if ((firstVisiblePosition + 1) % 5 == 0) {
                        distance =
                            (mRecyclerView?.width ?: 0) - (child1position + margin)
                    }
                } else {
                    distance = multiplier * (
                            2 * margin + child2position
                            ) - child1position + child2position * 2 + margin * 3
                }
                mRecyclerView?.smoothScrollBy(-distance, 0)
            }
        }
        mPriorFirstPosition = firstVisiblePosition
        mPriorFirstCompletePosition = firstVisibleCompletePosition
        mPriorLastPosition = lastVisiblePosition
        mPriorLastCompletePosition = lastVisibleCompletePosition
        return snapPosition
    }

    override fun findTargetSnapPosition(
        layoutManager: RecyclerView.LayoutManager,
        velocityX: Int,
        velocityY: Int
    ): Int {
        return getSnapPosition(layoutManager as? GridLayoutManager)
    }

    /**
     * A new Scroller is built on every call, so no fling state carries between calls.
     */
    override fun calculateScrollDistance(velocityX: Int, velocityY: Int): IntArray {
        val outDist = IntArray(2)
        val scroller = Scroller(
            mRecyclerView?.context,
            DecelerateInterpolator()
        )
        // Starts from 0,0, clamps x to plus or minus half the attach-time width (1080 gives 540)
        // and leaves y unbounded; the final x and y are the returned distance.
        scroller.fling(
            0, 0,
            velocityX, velocityY,
            -mMaxFlingDistance,
            mMaxFlingDistance, Int.MIN_VALUE, Int.MAX_VALUE
        )
        outDist[0] = scroller.finalX
        outDist[1] = scroller.finalY
        return outDist
    }
}
