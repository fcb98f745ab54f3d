package uk.brinerix.template.extensions

import androidx.fragment.app.Fragment
import uk.brinerix.template.mvp.base.BasePresenter

/**
 * Returns an empty string when the fragment is not attached to an activity.
 */
fun Fragment.loadString(presenter: BasePresenter, key: Int): String = activity?.let { activity -> activity.loadString(presenter, key) } ?: ""
