package uk.brinerix.template.mvp.autoPlay

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

/**
 * Provides the ViewModelProvider.Factory of the fragment's host activity.
 */
class ViewModelFactoryProvider(
    private val fragment: Fragment
) : (() -> ViewModelProvider.Factory) {

    /**
     * Returns the default ViewModelProvider.Factory of the fragment's host activity.
     */
    override fun invoke(): ViewModelProvider.Factory = fragment.requireActivity().defaultViewModelProviderFactory
}
