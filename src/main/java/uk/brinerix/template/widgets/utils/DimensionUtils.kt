/*
 * Reports screen or view sizes in pixels, either as a returned Size or through an
 * OnEvaluateDimensions callback. Screen sizes come from real display metrics, so they include
 * system decoration areas. A missing context, display or metrics object gives null or 0 by 0. The
 * screen callbacks run at once, while the view callback runs later, after layout.
 */
package uk.brinerix.template.widgets.utils

import android.app.Application
import android.content.Context
import android.os.Build
import android.util.DisplayMetrics
import android.util.Size
import android.view.View
import android.view.WindowManager
import uk.brinerix.template.App

object DimensionUtils {
    fun interface OnEvaluateDimensions {
        fun evaluate(width: Int, height: Int)
    }

    /**
     * Delegates with the App instance and fresh metrics, so the callback gets zeros if no display
     * can be reached.
     */
    @JvmStatic
    fun getScreenDimensions(screenDimensions: OnEvaluateDimensions?) {
        val app = App.getInstance() as Application
        getScreenDimensions(app, DisplayMetrics(), screenDimensions)
    }

    /**
     * Returns null when the context is null or no display is found.
     */
    fun getScreenDimensions(context: Context?): Size? {
        var size: Size? = null
        if (context != null) {
            var widthPixels: Int
            var heightPixels: Int
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // A non-visual context, such as the application, has no display of its own.
                (try { context.display } catch (e: UnsupportedOperationException) { null })?.also {
                    val displayMetrics = DisplayMetrics()
                    it.getRealMetrics(displayMetrics)
                    widthPixels = displayMetrics.widthPixels
                    heightPixels = displayMetrics.heightPixels
                    size = Size(widthPixels, heightPixels)
                }
            } else {
                // The also block stores the size, and the trailing let makes that stored size the
                // assigned result; a missing display leaves null.
                size = (context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager)?.defaultDisplay?.also {
                    val displayMetrics = DisplayMetrics()
                    it.getRealMetrics(displayMetrics)
                    widthPixels = displayMetrics.widthPixels
                    heightPixels = displayMetrics.heightPixels
                    size = Size(widthPixels, heightPixels)
                }?.let { size }
            }
        }
        return size
    }

    /**
     * The given metrics are filled in place and then reported. Without a WindowManager or display,
     * the callback gets whatever values the metrics already held.
     */
    fun getScreenDimensions(app: Application?, displayMetrics: DisplayMetrics?, screenDimensions: OnEvaluateDimensions?) {
        app?.applicationContext?.let { context ->
            if (displayMetrics != null) {
                (context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager)?.defaultDisplay?.getRealMetrics(displayMetrics)
                screenDimensions?.evaluate(displayMetrics.widthPixels, displayMetrics.heightPixels)
            } else {
                screenDimensions?.evaluate(0, 0)
            }
        } ?: run {
            screenDimensions?.evaluate(0, 0)
        }
    }

    @JvmStatic
    fun getViewDimensions(view: View?, onEvaluateDimensions: OnEvaluateDimensions?) {
        if(view != null) {
            // Posting defers the reading until after the pending layout pass, because measured
            // sizes stay 0 until the view is first measured.
            view.post {
                val width = view.measuredWidth
                val height = view.measuredHeight
                if(width == 0 || height == 0) {
                    // If either side is still 0, a one-shot listener removes itself on the next
                    // layout and restarts the check, so the callback fires only once both sides
                    // are nonzero.
                    view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                        override fun onLayoutChange(
                            layoutView: View,
                            left: Int,
                            top: Int,
                            right: Int,
                            bottom: Int,
                            oldLeft: Int,
                            oldTop: Int,
                            oldRight: Int,
                            oldBottom: Int,
                        ) {
                            layoutView.removeOnLayoutChangeListener(this)
                            getViewDimensions(layoutView, onEvaluateDimensions)
                        }
                    })
                } else {
                    onEvaluateDimensions?.evaluate(width, height)
                }
            }
        } else {
            onEvaluateDimensions?.evaluate(0, 0)
        }
    }
}
