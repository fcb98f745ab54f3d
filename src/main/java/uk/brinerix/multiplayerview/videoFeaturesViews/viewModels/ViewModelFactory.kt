/*
 * Builds the view model for the video features screens from the video data and cache repositories.
 * The companion helpers fetch both repositories from a fragment's or activity's context and use
 * that same fragment or activity as the saved-state owner. The framework then calls create, which
 * rejects any other view model class.
 */
package uk.brinerix.multiplayerview.videoFeaturesViews.viewModels

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.AbstractSavedStateViewModelFactory
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.savedstate.SavedStateRegistryOwner
import uk.brinerix.multiplayerview.data.repositories.CacheVideoDataRepository
import uk.brinerix.multiplayerview.data.repositories.VideoDataRepository

class ViewModelFactory(private val videoDataRepository: VideoDataRepository,
                       private val cacheVideoDataRepository: CacheVideoDataRepository,
                       owner: SavedStateRegistryOwner,
                       defaultArgs: Bundle? = null
)
    : AbstractSavedStateViewModelFactory(owner, defaultArgs)
{
    override fun <T : ViewModel> create(key: String, modelClass: Class<T>, handle: SavedStateHandle): T
    {
        // isAssignableFrom accepts VideoFeaturesViewModel or any of its supertypes, so a request
        // for a subclass fails here. The SavedStateHandle is not passed on.
        if(!modelClass.isAssignableFrom(VideoFeaturesViewModel::class.java))
        {
            throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
        }

        // The cast holds because the check above proves that T is a supertype of the created
        // class.
        @Suppress("UNCHECKED_CAST")
        return VideoFeaturesViewModel(videoDataRepository, cacheVideoDataRepository) as T
    }

    companion object
    {
        fun createViewModelFactory(fragment: Fragment): ViewModelFactory
        {
            // requireContext throws if the fragment is not attached, so call this only once it is
            // attached.
            val videoDataRepository = VideoDataRepository.getVideoDataRepository(fragment.requireContext())
            val cacheVideoDataRepository = CacheVideoDataRepository.getRepository(fragment.requireContext())
            return ViewModelFactory(videoDataRepository, cacheVideoDataRepository, fragment)
        }

        fun createViewModelFactory(activity: AppCompatActivity) = ViewModelFactory(VideoDataRepository
            .getVideoDataRepository(activity), CacheVideoDataRepository.getRepository(activity), activity)
    }
}
