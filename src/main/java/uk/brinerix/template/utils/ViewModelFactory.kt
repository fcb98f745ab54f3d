/*
 * Builds view models for a saved-state owner from repositories that the factory holds. The
 * framework calls create with the requested class, and create returns the first known view model
 * type that fits it. The companion helper assembles a factory from shared repository instances, so
 * callers only supply the owner.
 */
package uk.brinerix.template.utils

import android.os.Bundle
import androidx.lifecycle.AbstractSavedStateViewModelFactory
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.savedstate.SavedStateRegistryOwner
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.mvp.details.viewmodels.DetailsViewModel
import uk.brinerix.template.repositories.local.DetailsViewDataRepository
import uk.brinerix.template.repositories.local.PushNotificationsTopicDataRepository
import uk.brinerix.template.repositories.local.PushNotificationsTopicDataRepositoryImpl
import uk.brinerix.template.repositories.local.UserRepository
import uk.brinerix.template.viewModels.PushNotificationsTopicViewModel

class ViewModelFactory constructor(
        private val detailsViewDataRepository: DetailsViewDataRepository,
        private val userRepository: UserRepository,
        private val pushNotificationsTopicDataRepository: PushNotificationsTopicDataRepository,
        owner: SavedStateRegistryOwner,
        defaultArgs: Bundle? = null
) : AbstractSavedStateViewModelFactory(owner, defaultArgs) {

    /**
     * isAssignableFrom also matches when modelClass is a supertype, so the branch order decides
     * which view model wins. The unchecked cast to T holds because each branch returns an instance
     * of the class it matched. Unknown classes throw IllegalArgumentException.
     */
    override fun <T : ViewModel> create(key: String, modelClass: Class<T>, handle: SavedStateHandle): T =
            (when {
                modelClass.isAssignableFrom(DetailsViewModel::class.java) -> DetailsViewModel()
                modelClass.isAssignableFrom(PushNotificationsTopicViewModel::class.java) -> PushNotificationsTopicViewModel(pushNotificationsTopicDataRepository)
                else -> throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
            }) as T

    companion object {
        /**
         * Takes each repository from its getInstance accessor or from BasePresenter, and leaves
         * defaultArgs null.
         */
        fun createViewModelFactory(owner: SavedStateRegistryOwner): ViewModelFactory =
                ViewModelFactory(DetailsViewDataRepository.getInstance(),
                        BasePresenter.getInstance().userRepository,
                        PushNotificationsTopicDataRepositoryImpl.getInstance(),
                        owner)
    }
}
