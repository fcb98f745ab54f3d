package uk.brinerix.template.mvp.autoPlay

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

/**
 * Resolved on every call. requireActivity throws IllegalStateException when the fragment is
 * detached.
 */
class ViewModelStoreProvider(
    private val fragment: Fragment
) : (() -> ViewModelStore) {

    /**
     * Returns the [ViewModelStore] of the fragment's host activity.
     */
    override fun invoke(): ViewModelStore = fragment.requireActivity().viewModelStore
}
