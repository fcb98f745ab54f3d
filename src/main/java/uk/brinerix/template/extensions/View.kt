package uk.brinerix.template.extensions

import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.graphics.drawable.DrawableContainer
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.util.Size
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.TextView

import androidx.annotation.ColorRes
import androidx.annotation.LayoutRes
import androidx.core.content.ContextCompat

import uk.brinerix.template.R
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.widgets.utils.DimensionUtils

/**
 * Whether view is currently displayed in a given screen frame
 * @return True if view is visible in screen
 */
fun View?.isVisibleOnScreen(): Boolean {
    // A null view counts as not visible.
    if(this == null) return false

    val view = this
    val bounds = Rect()
    view.getGlobalVisibleRect(bounds)
    val screenDimensions = DimensionUtils.getScreenDimensions(view.context)
    // Missing screen dimensions give a 0x0 rectangle, so the view is reported as not visible.
    val screenWidth = screenDimensions?.width ?: 0
    val screenHeight = screenDimensions?.height ?: 0
    val myRect = Rect(0, 0, screenWidth, screenHeight)
    // This is true when any part of the visible bounds overlaps the screen. intersect also shrinks
    // bounds to that overlap.
    return bounds.intersect(myRect)
}

/**
 * Determines whether a given point in screen space is contained within this view.
 * @param x the X screen coordinate.
 * @param y the Y screen coordinate.
 * @return true if the given point is within this view's bounds, false otherwise.
 */
fun View.isPointInsideView(x: Float, y: Float): Boolean {
    // location holds the view's top-left corner on screen. The strict comparisons treat points on
    // the edges as outside.
    val location = IntArray(2)
    this.getLocationOnScreen(location)
    val viewX = location[0]
    val viewY = location[1]

    // point is inside view bounds
    return ((x > viewX && x < (viewX + this.width)) &&
            (y > viewY && y < (viewY + this.height)))
}

/**
 * Get background states
 */
fun View.getBackgroundStates(): Array<Drawable> {
    // Only StateListDrawable backgrounds yield states; any other background gives an empty array.
    return (this.background as? StateListDrawable)?.let {
        (it.constantState as DrawableContainer.DrawableContainerState).children
    } ?: arrayOf()
}

/**
 * Set the stroke
 */
fun View.setStroke(@ColorRes colorRes: Int, stroke: Int = this.context.resources.getDimensionPixelSize(R.dimen.indicator_stroke)) {
    val backgroundStates = getBackgroundStates()

    if(backgroundStates.isNotEmpty()) {
        // Index 0 is the selected state and index 1 the not-selected state. Both must be
        // GradientDrawable or the cast throws. With fewer than two states nothing changes.
        if(backgroundStates.size >= 2) {
            val onDrawable = backgroundStates[0] as GradientDrawable
            val offDrawable = backgroundStates[1] as GradientDrawable
            onDrawable.setStroke(stroke, ContextCompat.getColor(this.context, colorRes))
            offDrawable.setStroke(stroke, ContextCompat.getColor(this.context, colorRes))
        }
    }
}

/**
 * Set selected background
 */
fun View.setBackgroundSelectedStateColor(@ColorRes colorRes: Int) {
    val backgroundStates = getBackgroundStates()

    if(backgroundStates.isEmpty()) return

    // Only the selected state is needed here, so a single state is enough.
    val onDrawable = backgroundStates[0] as GradientDrawable
    onDrawable.setColor(ContextCompat.getColor(this.context, colorRes))
}

/**
 * Set not selected background
 */
fun View.setBackgroundNotSelectedStateColor(@ColorRes colorRes: Int) {
    val backgroundStates = getBackgroundStates()

    if(backgroundStates.isNotEmpty()) {
        if(backgroundStates.size >= 2) {
            val offDrawable = backgroundStates[1] as GradientDrawable
            offDrawable.setColor(ContextCompat.getColor(this.context, colorRes))
        }
    }
}

/**
 * Get color
 */
fun View.getColor(@ColorRes colorRes: Int): Int {
    return ContextCompat.getColor(this.context, colorRes)
}

/**
 * True if view is visible; setting it shows the view or makes it gone
 */
var View.isVisible: Boolean
    get() { return this.visibility == View.VISIBLE }
    set(value) { this.visibility = if(value) View.VISIBLE else View.GONE }

/**
 * True if view is gone; setting it makes the view gone or shows it
 */
var View.isGone: Boolean
    get() { return this.visibility == View.GONE }
    set(value) { isVisible = !value }

/**
 * True if view is invisible; setting it hides the view or shows it
 */
var View.isInvisible: Boolean
    get() { return this.visibility == View.INVISIBLE }
    set(value) { this.visibility = if(value) View.INVISIBLE else View.VISIBLE }

/**
 * Shows the view, or makes it gone (as [isVisible]).
 */
@JvmName("showOrMakeGone")
fun View.setVisible(visible: Boolean) {
    isVisible = visible
}

/**
 * Makes the view gone, or shows it (as [isGone]).
 */
@JvmName("makeGoneOrShow")
fun View.setGone(gone: Boolean) {
    isGone = gone
}

/**
 * Hides the view, keeping its space, or shows it (as [isInvisible]).
 */
@JvmName("hideOrShow")
fun View.setInvisible(invisible: Boolean) {
    isInvisible = invisible
}

/**
 * Inflates the layout into a view for this group, not attached to it.
 */
fun ViewGroup.inflate(@LayoutRes layoutRes: Int): View =
    LayoutInflater.from(context).inflate(layoutRes, this, false)

/**
 * Add view observer
 */
fun View.addViewObserver(function: () -> Unit) {
    this.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            // The listener is removed before running function, so function runs once, on the next
            // layout pass.
            this@addViewObserver.viewTreeObserver.removeOnGlobalLayoutListener(this)
            function()
        }
    })
}

/**
 * Set long click listener
 */
fun View.setOnLongClickListener(duration: Long, onClickListener: View.OnClickListener) {
    this.setOnTouchListener(object : View.OnTouchListener {

        // This state is shared between touch events and the delayed check posted on ACTION_DOWN.
        private var lastKnownAction: Int? = null
        private var then: Long = -1

        private val longPressCheck = Runnable {
            if (lastKnownAction == MotionEvent.ACTION_UP || then <= 0) {

            } else {
                then = -1
                onClickListener.onClick(this@setOnLongClickListener)
            }
        }

        override fun onTouch(v: View, event: MotionEvent?): Boolean {
            lastKnownAction = event?.action
            when (lastKnownAction) {
                MotionEvent.ACTION_DOWN -> {
                    then = System.currentTimeMillis()

                    // After duration, the click fires only if the finger has not been lifted and
                    // no click has fired yet. Setting then to -1 stops ACTION_UP from firing a
                    // second click.
                    this@setOnLongClickListener.removeCallbacks(longPressCheck)
                    this@setOnLongClickListener.postDelayed(longPressCheck, duration)

                    // Consuming ACTION_DOWN makes the view receive the later ACTION_UP.
                    return true
                }
                MotionEvent.ACTION_UP -> {
                    // ACTION_UP fires only if the delayed check has not already fired and the
                    // press lasted longer than duration.
                    return if (then > 0 && System.currentTimeMillis() - then > duration) {
                        then = -1
                        onClickListener.onClick(this@setOnLongClickListener)
                        return true
                    } else {
                        false
                    }
                }
                MotionEvent.ACTION_CANCEL -> {
                    this@setOnLongClickListener.removeCallbacks(longPressCheck)
                }
            }

            return false
        }
    })
}

/**
 * Enables the immersive sticky full screen mode
 */
fun View.launchInFullScreenMode() {
    // Sticky immersive mode lets the bars reappear briefly on swipe and then hide again. The
    // layout flags keep content sized as if the bars were hidden, so it does not jump.
    this.systemUiVisibility = (View.SYSTEM_UI_FLAG_LOW_PROFILE
            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_FULLSCREEN
            or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
}

/**
 * Get view dimensions
 */
fun View?.getViewDimensions(callback: (size: Size) -> Unit) {
    DimensionUtils.getViewDimensions(this) { width, height ->
        callback(Size(width, height))
    }
}

/**
 * Shows a text that comes from the server as it is; a missing one shows the presenter's "no
 * content" text.
 */
fun TextView.setText(text: String?, presenter: BasePresenter) {
    this.text = if (text.isNullOrEmpty()) presenter.loadString(context.getString(R.string.no_content_key)) else text
}
