package uk.brinerix.template.extensions

import android.content.Context
import android.os.Build
import android.util.DisplayMetrics
import android.view.Display
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import uk.brinerix.template.mvp.base.BasePresenter

@JvmOverloads
fun Context.showToast(message: String?, length: Int = Toast.LENGTH_SHORT) {
	// Null or empty messages show nothing.
	if (!message.isNullOrEmpty()) {
		Toast.makeText(this, message, length).show()
	}
}

/**
 * The resource string is a lookup key, and the presenter returns the text for it.
 */
fun Context.loadString(presenter: BasePresenter, key: Int) = presenter.loadString(getString(key))

fun Context.loadString(key: Int) = loadString(BasePresenter.getInstance(), key)

fun Context.getAttachedActivityLifecycle(): Lifecycle? {
	// Only an AppCompatActivity has a lifecycle here; any other Context gives null.
	return if (this is AppCompatActivity) {
		(this as? AppCompatActivity)?.lifecycle
	} else {
		null
	}
}

fun Context?.loadStringOrEmpty(key: Int): String {
	return if (this == null) "" else loadString(BasePresenter.getInstance(), key)
}

/**
 * As [loadStringOrEmpty], with the context passed in.
 */
@JvmName("loadStringOrEmptyOf")
fun loadStringOrEmpty(context: Context?, key: Int): String = context.loadStringOrEmpty(key)

/**
 * The display that the context shows on (the window manager's own before Android 11).
 */
@Suppress("DEPRECATION")
fun WindowManager.getDisplay(context: Context?): Display? =
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) context?.display ?: defaultDisplay else defaultDisplay

/**
 * Fills the metrics with the real size of the context's display.
 */
@Suppress("DEPRECATION")
fun WindowManager.getDisplayMetrics(context: Context?, displayMetrics: DisplayMetrics) {
	getDisplay(context)?.getRealMetrics(displayMetrics)
}

/**
 * The width of the screen, in pixels.
 */
@Suppress("DEPRECATION")
fun WindowManager.getScreenWidth(): Int = DisplayMetrics().also { defaultDisplay.getRealMetrics(it) }.widthPixels
