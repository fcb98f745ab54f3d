package uk.brinerix.template.mvp.details.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import dagger.hilt.android.lifecycle.HiltViewModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import uk.brinerix.template.models.dto.AssetResponse
import uk.brinerix.template.models.dto.Bookmark
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.mvp.base.BaseViewModel
import uk.brinerix.template.mvp.details.viewData.DetailsViewData
import uk.brinerix.template.repositories.CrmRepository
import uk.brinerix.template.repositories.CrmRepositoryImpl
import uk.brinerix.template.repositories.local.DetailsViewDataRepository
import uk.brinerix.template.repositories.local.UserRepository
import javax.inject.Inject

/**
 * The state of the details screen that its fragments and the season screens share: the asset
 * loaded by the details screen, the view data (asset, episode, entitlement and account info,
 * kept in [DetailsViewDataRepository] so that other screens see the same), and the bookmarks
 * fetched for the assets shown.
 */
@HiltViewModel
class DetailsViewModel @Inject constructor(
    private val detailsViewDataRepository: DetailsViewDataRepository,
    private val userRepository: UserRepository,
    private val crmRepository: CrmRepository = CrmRepositoryImpl()
) : BaseViewModel() {

    constructor() : this(DetailsViewDataRepository.getInstance(), BasePresenter.getInstance().userRepository)

    /**
     * The asset the details screen shows: a response without data until one is stored.
     */
    var assetResponse: AssetResponse = AssetResponse()
        private set

    private val assetResponseMutableLiveData = MutableLiveData<AssetResponse?>()
    val assetResponseLiveData: LiveData<AssetResponse?> = assetResponseMutableLiveData

    private val detailsViewMutableLiveData = MutableLiveData<DetailsViewData>()

    /**
     * Emits the stored view data on each [fetchViewData]; data with nothing set (not valid) when
     * none is stored.
     */
    val detailsViewLiveData: LiveData<DetailsViewData> = detailsViewMutableLiveData

    private val bookmarks: MutableMap<Int, Long?> = mutableMapOf()
    private val bookmarkMutableLiveData = MutableLiveData<MutableMap<Int, Long?>>()

    /**
     * The position stored on the device for each asset whose bookmark was fetched.
     */
    val bookmarkLiveData: LiveData<MutableMap<Int, Long?>> = bookmarkMutableLiveData

    /**
     * The stored view data; a new empty one (not stored until it is updated) when none is.
     */
    val detailsViewData: DetailsViewData
        get() = detailsViewDataRepository.viewData ?: DetailsViewData()

    fun storeAssetResponse(assetResponse: AssetResponse?) {
        this.assetResponse = assetResponse ?: AssetResponse()
        assetResponseMutableLiveData.value = assetResponse
    }

    /**
     * Stores the view data for the screens that read it later; it reaches [detailsViewLiveData]
     * on the next [fetchViewData].
     */
    fun storeViewData(detailsViewData: DetailsViewData) {
        detailsViewDataRepository.storeViewData(detailsViewData)
    }

    fun fetchViewData() {
        detailsViewMutableLiveData.value = detailsViewData
    }

    /**
     * Fetches the asset's bookmark from the account, stores it on the device and emits the
     * bookmarks. On an error the stored bookmark stays and nothing is emitted.
     */
    fun fetchBookmark(assetId: Int) {
        val basePresenter = basePresenter
        crmRepository
            .getBookmark(basePresenter.authToken, basePresenter.appLanguage, basePresenter.accountToken ?: "", assetId, "android")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ bookmarkResponse ->
                bookmarkResponse.data?.let { bookmark ->
                    userRepository.insertBookmark(
                        Bookmark(bookmark.bookmark, "1", assetId.toString(), basePresenter.selectedProfileId, false))
                }
                bookmarks[assetId] = userRepository.getBookmarkByAssetId(assetId, false)
                bookmarkMutableLiveData.value = bookmarks
            }, { it.printStackTrace() })
            .let { addDisposable(it) }
    }
}
