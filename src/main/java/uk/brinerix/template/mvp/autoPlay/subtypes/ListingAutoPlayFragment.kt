/*
 * Hosts a ListingFragment in the autoplay screen for one menu option. newInstance stores the
 * option's id, and onCreateView turns it back into an option through the presenter.
 * updateCurrentBlock takes the first playlist and content of the given block. createFragment
 * builds the listing once both option and block are known and keeps it so loadMore can pass paging
 * on to it. The toolbar shows the option's name.
 */
package uk.brinerix.template.mvp.autoPlay.subtypes

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import uk.brinerix.template.callbacks.ActivityCallbacks
import uk.brinerix.template.models.appiumAccessibilityIDs.ListingAccessibilityIDs
import uk.brinerix.template.models.dto.Blocks
import uk.brinerix.template.models.dto.Options
import uk.brinerix.template.mvp.autoPlay.AutoPlayFragment
import uk.brinerix.template.mvp.listing.ListingFragment

class ListingAutoPlayFragment : AutoPlayFragment<ListingFragment>() {

    private var listingFragment : ListingFragment? = null
    override val defaultToolbarTitle: String
        get() = menuOptions?.name ?: ""

    override fun updateCurrentBlock(blocks: Blocks?) {
        currentBlock = blocks
        currentPlaylist = currentBlock?.content?.firstOrNull()?.playlist
        currentContent = currentPlaylist?.contents?.firstOrNull()
    }

    override fun createFragment(): ListingFragment? {
        // Local copies let the mutable properties be smart-cast to non-null in the check below.
        val menuOptions = menuOptions
        val currentBlock = currentBlock
        if (menuOptions != null && currentBlock != null) {
            // The block id is passed only for a video autoplay option when the layout is not
            // vertical single-block, otherwise -1; the flag is true only for an image autoplay
            // option in that vertical layout. If isVerticalSingleBlockConfigLayout is null, both
            // comparisons are false, so the call gets -1 and false.
            listingFragment = ListingFragment.newInstance(this as ActivityCallbacks, menuOptions,
                if (menuOptions.isAutoPlayVideoOption && isVerticalSingleBlockConfigLayout == false) currentBlock.id else -1,
                (menuOptions.isAutoPlayImageOption && isVerticalSingleBlockConfigLayout == true),
                ListingAccessibilityIDs.createAccessibilityIDs(context, menuOptions, accessibilityIDs))
            return listingFragment
        }

        return null
    }

    override fun loadMore() {
        // Does nothing until createFragment has built and kept the listing.
        listingFragment?.loadMore()
    }

    /**
     * Reads the menu option from the arguments.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The option is resolved before super.onCreateView, so it is already set for the base
        // class and for createFragment.
        arguments?.let { args ->
            menuOptions = presenter.getOption(args.getInt(ARG_OPTION))
        }
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    companion object {
        const val ARG_OPTION = "ARG_OPTION"

        /** Creates the fragment for the given option. */
        fun newInstance(option: Options): ListingAutoPlayFragment {
            val fragment = ListingAutoPlayFragment()
            val args = Bundle()
            args.putInt(ARG_OPTION, option.id)
            fragment.arguments = args
            return fragment
        }

    }
}
