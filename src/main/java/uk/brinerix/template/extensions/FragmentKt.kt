package uk.brinerix.template.extensions

import android.os.Bundle
import android.os.Parcelable
import androidx.fragment.app.Fragment
import org.parceler.Parcels
import uk.brinerix.template.mvp.base.BasePresenter

/**
 * Returns an empty string when the fragment is not attached to an activity.
 */
fun Fragment.loadString(presenter: BasePresenter, key: Int): String = activity?.let { activity -> activity.loadString(presenter, key) } ?: ""

/**
 * The object wrapped (by Parcels) under the key of these arguments; null without one.
 */
fun <T> Bundle.unparcel(key: String): T? = getParcelable<Parcelable>(key)?.let { Parcels.unwrap<T>(it) }
