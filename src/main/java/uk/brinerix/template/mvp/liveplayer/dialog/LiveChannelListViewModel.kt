package uk.brinerix.template.mvp.liveplayer.dialog

import androidx.lifecycle.ViewModel
import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.models.dto.EpgResponse
import uk.brinerix.template.widgets.widgets.interfaces.OnItemClickedListener

/**
 * What the live player hands to its [LiveChannelListDialogFragment]: the channel playing, the
 * channels on now and who hears a channel picked. It lives as long as the player fragment, so the
 * dialog finds them again after a configuration change.
 */
class LiveChannelListViewModel : ViewModel() {
    var content: Contents? = null
    var data: EpgResponse.Data? = null
    var onItemClickedListener: OnItemClickedListener? = null
}
