package uk.brinerix.template.mvp.details.lifecycleObserver

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.mvp.details.viewmodels.DetailsViewModel

/*
 *  BookmarkObserver: this class defines the behaviour of a resuming (play from last position)
 * The bookmark is fetched again on resume, and the bookmark handlers are notified of a changed
 * content or bookmark value only after the lifecycle was paused once
 */

class BookmarkObserver(
    private val detailsViewModel: DetailsViewModel,
    private val getCurrentContent: () -> Contents?,
    private val getBookmarkHandlerList: () -> List<BookmarkHandler?>)
    : DefaultLifecycleObserver, Observer<MutableMap<Int,Long?>>
{
    // used to detect when the Bookmark Value has changed
    private var previousBookmark = -1L
    // used to detect when the content has changed
    private var previousAssetId = -1
    // used to detect if the app was paused before receiving bookmark values
    private var wasPauseOnce = false

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        // The observer is bound to owner, so delivery stops when the owner is destroyed. LiveData
        // accepts the same observer and owner again on a later start.
        detailsViewModel.bookmarkLiveData.observe(owner, this)
    }

    override fun onResume(owner: LifecycleOwner) {
        val assetId = getCurrentContent()?.id ?: -1
        // Ids of zero or below skip the fetch, including the -1 fallback used when there is no
        // content.
        if (assetId > 0) {
            // fetch the latest version of bookmark
            detailsViewModel.fetchBookmark(assetId)
        }
    }

    override fun onPause(owner: LifecycleOwner) {
        // This is never reset. After the first pause, every later content or bookmark change
        // notifies the handlers.
        wasPauseOnce = true
    }

    override fun onChanged(bookmarkMap: MutableMap<Int,Long?>) {

        val currentContent = getCurrentContent()
        val currentAssetId = currentContent?.id ?: -1
        // The bookmark is read from BasePresenter for the current asset, not from bookmarkMap. The
        // map update only triggers this check. With no content the lookup uses -1.
        val currentBookmark = BasePresenter.getInstance().getBookmarkByAssetId(currentAssetId, false)
        // update bookmark only after the app was paused once
        if (wasPauseOnce &&
            (currentAssetId != previousAssetId || currentBookmark != previousBookmark)){
            getBookmarkHandlerList().forEach {
                it?.notifyBookmarkChanged(currentContent, currentBookmark)
            }
        }

        // The previous values are updated even when nothing was notified. A change that arrives
        // before the first pause is absorbed here and never reported later.
        previousAssetId = currentAssetId
        previousBookmark = currentBookmark
    }

    interface BookmarkHandler {
        fun notifyBookmarkChanged(content: Contents?, bookmark: Long)
    }

}
