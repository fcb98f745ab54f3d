/*
 * Shows a playlist's contents in the autoplay screen by hosting a ViewAllFragment as its child.
 * The playlist title and id first come from the arguments that newInstance writes and onCreateView
 * reads. updateCurrentBlock later overwrites them from the first playlist of the given block.
 * createFragment builds the child only once both values are set, and the title also feeds the
 * toolbar.
 */
package uk.brinerix.template.mvp.autoPlay.subtypes

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import uk.brinerix.template.models.dto.Blocks
import uk.brinerix.template.models.dto.Options
import uk.brinerix.template.mvp.autoPlay.AutoPlayFragment
import uk.brinerix.template.mvp.viewall.ViewAllFragment

/**
 * Implements the Autoplay logic.
 */
class CallbacksAllAutoPlayFragment : AutoPlayFragment<ViewAllFragment>() {
    private var playListTitle: String? = null
    private var playlistID : String? = null

    /**
     * Falls back to an empty title while no playlist title has been read from the arguments or
     * taken from a block.
     */
    override val defaultToolbarTitle: String
        get() = playListTitle ?: ""

    override fun loadMore() {
        // Nothing to do for now, infinite scroll is not implemented for this menu.
    }

    override fun updateCurrentBlock(blocks: Blocks?) {
        currentBlock = blocks
        // Only the first content entry of the block and the first item of its playlist are used; a
        // null or empty block leaves these, and the title below, null.
        currentPlaylist = currentBlock?.content?.firstOrNull()?.playlist
        currentContent = currentPlaylist?.contents?.firstOrNull()
        playListTitle = currentPlaylist?.name
        playlistID = currentPlaylist?.id.toString()
    }

    override fun createFragment(): ViewAllFragment? {
        // Returns null when either value is missing, for example when newInstance got a null title
        // and no block has been set since.
        return if (playlistID != null && playListTitle != null)
            ViewAllFragment.newInstance(playlistTitle = playListTitle!!, playlistID = playlistID!!)
        else null
    }

    /**
     * Reads the menu option and the playlist title and id from the arguments.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Read before super.onCreateView runs, so the option and playlist values are already set
        // when the base class builds its view.
        arguments?.let { args ->
            menuOptions = presenter.getOption(args.getInt(ARG_OPTION))
            playListTitle = args.getString(ARG_PLAYLIST_TITLE)
            playlistID = args.getString(ARG_PLAYLIST_ID)
        }
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    companion object {
        /**
         * Keys shared by newInstance, which writes them, and onCreateView, which reads them back.
         */
        const val ARG_OPTION = "ARG_OPTION"
        const val ARG_PLAYLIST_TITLE = "ARG_PLAYLIST_TITLE"
        const val ARG_PLAYLIST_ID = "ARG_PLAYLIST_ID"

        /** Creates the fragment for the given option and playlist. */
        fun newInstance(option: Options, playlistID : String?, playListTitle : String?): CallbacksAllAutoPlayFragment {
            val fragment = CallbacksAllAutoPlayFragment()
            val args = Bundle()
            // Only the option's id is stored; onCreateView turns it back into an option through
            // the presenter.
            args.putInt(ARG_OPTION, option.id)
            args.putString(ARG_PLAYLIST_ID, playlistID)
            args.putString(ARG_PLAYLIST_TITLE, playListTitle)
            fragment.arguments = args
            return fragment
        }

    }
}
