/*
 * Shows the live channel list as a full-screen dialog grid, reading the EPG data and current
 * content from a view model shared with the parent fragment. Once the view exists, it builds the
 * grid from the first block's first content and marks the playing channel. A tapped item goes to
 * the view model's listener before the dialog closes and the player returns to full screen.
 */
package uk.brinerix.template.mvp.liveplayer.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.GridLayoutManager
import uk.brinerix.template.R
import uk.brinerix.template.adapters.LivePlayerDRelatedAdapter
import uk.brinerix.template.databinding.PopupLivePlayerDRelatedBinding
import uk.brinerix.template.extensions.launchInFullScreenMode
import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.models.dto.EpgResponse
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.mvp.liveplayer.LivePlayerFragment
import uk.brinerix.template.widgets.widgets.interfaces.OnItemClickedListener
import uk.brinerix.template.widgets.widgets.views.basic.BasicWidget

class LiveChannelListDialogFragment : DialogFragment() {

    /**
     * Scoped to the parent fragment, so the dialog reads the data and listener that fragment
     * stored; it must be shown as a child fragment, since requireParentFragment throws otherwise.
     */
    private val viewModel: LiveChannelListViewModel by viewModels({requireParentFragment()})

    companion object {
        const val TAG = "LiveChannelListDialogFragment"
    }

    lateinit var binding: PopupLivePlayerDRelatedBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setStyle(STYLE_NO_TITLE, R.style.DialogFragmentTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // Inflated with no parent and not attached; the dialog attaches the returned root itself.
        binding = DataBindingUtil.inflate(
            inflater,
            R.layout.popup_live_player_d_related, null, false
        )

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.root.launchInFullScreenMode()

        // Closing the list also puts the player back into full screen, as picking an item does.
        binding.closePopupBt.setOnClickListener {
            dismiss()
            LivePlayerFragment.goFullScreen(activity)
        }

        // Unless both values are set, the grid stays empty.
        if (viewModel.data != null && viewModel.content != null)
            loadChannelList(viewModel.data!!, viewModel.content!!)

    }


    private fun loadChannelList(data: EpgResponse.Data, content: Contents) {
        val itemClickListener = object : OnItemClickedListener {
            override fun onItemClicked(
                widget: BasicWidget?,
                playListId: String?,
                position: Int,
                contents: Contents?
            ) {
                viewModel.onItemClickedListener?.onItemClicked(widget, playListId, position, contents)
                dismiss() // close popup
                LivePlayerFragment.goFullScreen(activity)
            }
        }

        // The column count comes from the first block's first content layout, so blocks and
        // content must be non-null and non-empty here.
        binding.relatedRecyclerView.layoutManager =
            GridLayoutManager(activity, data.blocks!![0].content!![0].layout.columns.toInt(), GridLayoutManager.VERTICAL, false)
        binding.relatedRecyclerView.setHasFixedSize(false)

        val playerContents = LivePlayerFragment.getPlayerContentsFrom(data.blocks?.firstOrNull()?.content?.firstOrNull()?.playlist?.contents)
        // Only the first entry whose asset id equals the content id as text is marked: content id
        // 42 matches asset id "42", then the loop stops.
        for (playerContent in playerContents) {
            if (playerContent.assetId == content.id.toString()
            ) {
                playerContent.isSelected = true
                break
            }
        }
        binding.relatedRecyclerView.adapter =
            LivePlayerDRelatedAdapter(
                playerContents,
                data.blocks!![0].content!![0].layout,
                itemClickListener,
                BasePresenter.getInstance()
            )
    }


}
