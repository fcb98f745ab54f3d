/*
 * Saves the activity's system UI flags and app bar elevation when it is built. It lets the player
 * switch the activity to landscape, immersive full screen and a transparent, hidden toolbar, and
 * then puts those back. The snapshot is taken only once, so an instance must exist before
 * goFullScreen or hideToolbar change the window. recoverPreviousActivityState then restores the
 * saved flags and elevation, resets the bars to the main color and picks the normal orientation
 * for the device type.
 */
package uk.brinerix.template.mvp.liveplayer.players

import android.content.pm.ActivityInfo
import android.graphics.drawable.ColorDrawable
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import uk.brinerix.template.App
import uk.brinerix.template.R
import uk.brinerix.template.callbacks.ActivityCallbacks
import uk.brinerix.template.mvp.base.BasePresenter

class PreviousUiStateManager(private val currentActivity: FragmentActivity) {

    /**
     * Stays 0 when the activity has no app bar layout.
     */
    private var appbarElevation: Float = 0f
    private val uiVisibility: Int
    private var activityCallbacks: ActivityCallbacks? = null

    init {

        // Left null when the activity does not implement ActivityCallbacks, so hideToolbar then
        // skips the title reset.
        if (currentActivity is ActivityCallbacks) {
            activityCallbacks = currentActivity as ActivityCallbacks
        }
        uiVisibility = currentActivity.window.decorView.systemUiVisibility
        currentActivity.findViewById<View>(R.id.app_bar_layout)?.elevation?.let { appbarElevation = it }
    }


    fun requestOrientationLandscape() {
            setRequestOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
    }

    /**
     * Recover the approach orientation.
     */
    private fun requestOrientationNormal() {
        // Sensor-based either way: tablets go back to landscape in either direction, other devices
        // to portrait.
        setRequestOrientation(
            if (App.isTablet)
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            else
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        )
    }

    private fun setRequestOrientation(requestOrientation: Int) {
            currentActivity.requestedOrientation = requestOrientation
    }

    /**
     * recover activity before the player did full screen
     */
    fun recoverPreviousActivityState(presenter: BasePresenter) {
        requestOrientationNormal()
        val mainColorResId = ContextCompat.getColor(currentActivity.applicationContext, R.color.mainColor)
        currentActivity.findViewById<View>(R.id.toolbar)?.setBackgroundColor(mainColorResId)
        currentActivity.findViewById<View>(R.id.app_bar_layout)?.setBackgroundColor(mainColorResId)
        if (currentActivity is AppCompatActivity && (currentActivity as AppCompatActivity).supportActionBar != null) {
            (currentActivity as AppCompatActivity).supportActionBar?.setBackgroundDrawable(ColorDrawable(mainColorResId))
            // A null setting or menu orientation compares unequal, so the action bar is shown;
            // with "home_c" the home and up buttons are hidden and the action bar is not shown
            // here.
            if (presenter.appSettings?.menuOrientation.equals("home_c", ignoreCase = true)) {
                (currentActivity as AppCompatActivity).supportActionBar?.setDisplayShowHomeEnabled(false)
                (currentActivity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(false)
            } else {
                (currentActivity as AppCompatActivity).supportActionBar?.show()
            }
        }

        // Restores the flags captured in init, undoing goFullScreen.
        currentActivity.window.decorView.systemUiVisibility = uiVisibility

        val appbar = currentActivity.findViewById<View>(R.id.app_bar_layout)
        appbar?.elevation = appbarElevation
    }

    /**
     * Full screen mode
     */
    fun goFullScreen() {
        // Sticky immersive mode hides the status and navigation bars; a swipe shows them briefly
        // before they hide again, and the layout stays stable as they come and go.
        currentActivity.window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LOW_PROFILE or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    /**
     * Hide the toolbar
     */
    fun hideToolbar(clickListener: View.OnClickListener?) {
        if (currentActivity is AppCompatActivity && (currentActivity as AppCompatActivity).supportActionBar != null) {
            (currentActivity as AppCompatActivity).supportActionBar?.hide()
            (currentActivity as AppCompatActivity).supportActionBar?.setBackgroundDrawable(
                ColorDrawable(
                    ContextCompat.getColor(currentActivity.applicationContext, R.color.transparent)
                )
            )
        }

        // A small nonzero elevation is set here; recoverPreviousActivityState puts back the value
        // saved at construction.
        currentActivity.findViewById<View>(R.id.app_bar_layout)?.elevation = 0.1f

        currentActivity.findViewById<View>(R.id.app_bar_layout)?.setBackgroundColor(
            ContextCompat.getColor(currentActivity.applicationContext, R.color.transparent)
        )
        currentActivity.findViewById<View>(R.id.toolbar)?.setBackgroundColor(ContextCompat.getColor(currentActivity.applicationContext, R.color.transparent))
        currentActivity.findViewById<View>(R.id.toolbar)?.setOnClickListener(clickListener)

        // Passes null title values through the activity callbacks.
        activityCallbacks?.setToolbarTitle(null, null, false, false, null)
    }
}
