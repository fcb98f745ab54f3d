package uk.brinerix.template.mvp.details

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.brightcove.inap_billing.BillingManager
import com.brightcove.inap_billing.extensions.billing
import com.brightcove.inap_billing.models.PurchaseItem
import com.brightcove.inap_billing.states.BillingState
import com.google.firebase.analytics.FirebaseAnalytics
import com.stripe.android.model.Card
import dagger.hilt.android.AndroidEntryPoint
import org.parceler.Parcels
import uk.brinerix.multiplayerview.settings.DownloadSettings
import uk.brinerix.template.App
import uk.brinerix.template.R
import uk.brinerix.template.adapters.EpisodesAdapterDetailsH
import uk.brinerix.template.adapters.SubscribeBuyRentAdapter
import uk.brinerix.template.databinding.ActivityDetailsContainerBinding
import uk.brinerix.template.managers.ParentalControlManager
import uk.brinerix.template.models.appiumAccessibilityIDs.DetailsAccessibilityIDs
import uk.brinerix.template.models.appiumAccessibilityIDs.ParentalControlPopupAccessibilityIDs
import uk.brinerix.template.models.appiumAccessibilityIDs.PlaybackPinParentalControlAccessibilityIDs
import uk.brinerix.template.models.custom.PlayerContent
import uk.brinerix.template.models.dto.AccountAssetInfoResponse
import uk.brinerix.template.models.dto.AccountEpisodesInfoResponse
import uk.brinerix.template.models.dto.AssetEntitlementResponse
import uk.brinerix.template.models.dto.AssetLayout
import uk.brinerix.template.models.dto.AssetResponse
import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.models.dto.EpisodesResponse
import uk.brinerix.template.models.dto.Error
import uk.brinerix.template.models.dto.Layout
import uk.brinerix.template.models.dto.StoreProductIds
import uk.brinerix.template.models.dto.StripeCustomerIdResponse
import uk.brinerix.template.models.dto.SuccessResponse
import uk.brinerix.template.models.dto.VideoInfo
import uk.brinerix.template.models.dto.VideoInfoResponse
import uk.brinerix.template.models.dto.Widgets
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.mvp.details.template.TemplateDirectory
import uk.brinerix.template.mvp.details.template.views.DetailsBaseFragment
import uk.brinerix.template.mvp.details.viewAllEpisodes.ViewAllEpisodesActivity
import uk.brinerix.template.mvp.details.viewmodels.DetailsViewModel
import uk.brinerix.template.mvp.login.LoginActivity
import uk.brinerix.template.mvp.login.OAuthEmptyActivity
import uk.brinerix.template.mvp.paymentMethods.PaymentMethodsPresenter
import uk.brinerix.template.mvp.paymentMethods.PaymentMethodsView
import uk.brinerix.template.mvp.player.PlayerActivity
import uk.brinerix.template.receivers.ConnectivityWatcher
import uk.brinerix.template.repositories.CmsRepositoryImpl
import uk.brinerix.template.repositories.CrmRepositoryImpl
import uk.brinerix.template.utils.AppUtils
import uk.brinerix.template.utils.ImageUtils
import uk.brinerix.template.utils.ListUtils
import uk.brinerix.template.utils.LocalConfigUtils
import uk.brinerix.template.utils.PopupUtils
import uk.brinerix.template.utils.SharedPreferencesUtils
import uk.brinerix.template.utils.ViewModelFactory
import uk.brinerix.template.videoFeatures.AppVideoFeaturesView
import uk.brinerix.template.widgets.utils.MathUtils
import uk.brinerix.template.widgets.widgets.views.basic.BasicWidget
import uk.brinerix.template.widgets.widgets.views.basic.GridCarousel
import javax.inject.Inject

@AndroidEntryPoint(uk.brinerix.template.mvp.base.BaseActivity::class)
class DetailsActivity : Hilt_DetailsActivity(),
    PaymentMethodsView,
    DetailsView,
    PopupUtils.StarRatingPopupCallbacks,
    PopupUtils.DownloadPopupCallbacks,
    PopupUtils.ParentalPinPopupCallbacks,
    SubscribeBuyRentAdapter.OnSubscribeBuyRentItemClickListener,
    FavouritesHandler,
    BillingManager.OnPurchaseUpdateListener {

    /**
     * Supplies connectivityLiveData. observeConnectivityChange watches it for the lifetime of the
     * activity to switch between the details container and the offline message.
     */
    @Inject
    lateinit var watcher: ConnectivityWatcher

    /**
     * Created in onCreate with its own CMS and CRM repositories and detached in onDestroy. Nearly
     * every use goes through a safe call, so calls made before it exists do nothing instead of
     * failing.
     */
    var presenter: DetailsPresenter? = null
    /**
     * Holds the ActivityDetailsContainerBinding created in onCreate under its general type. Views
     * are mostly looked up by id through binding.root, and the connectivity observer casts it back
     * to reach the offline container.
     */
    private var binding: ViewDataBinding? = null
    /**
     * Used only after Google Play reports a successful purchase, to send that purchase on in
     * onPurchaseUpdated.
     */
    private var paymentMethodsPresenter: PaymentMethodsPresenter? = null
    /**
     * The template fragment currently placed in details_container. It stays null until the first
     * asset response reaches loadTemplate, so every forwarding call through it does nothing before
     * then. It is replaced each time a new template is loaded.
     */
    private var baseFragment: DetailsBaseFragment<*>? = null
    /**
     * Kept so that showToastMessage can cancel the previous toast before showing the next one,
     * which stops messages from queuing up.
     */
    private var toast: Toast? = null
    private var mFirebaseAnalytics: FirebaseAnalytics? = null

    /**
     * Written only by displayAssetDetails. While it is null the page counts as not loaded:
     * loadContents fetches it, onError closes the activity, and most button handlers find nothing
     * to act on.
     */
    var assetResponse: AssetResponse? = null
        private set
    /**
     * Last result from onCheckEntitlements. The play paths read an empty data list as not
     * entitled, and setCurrentEpisode rebuilds the conditional buttons only once this is present.
     */
    private var assetEntitlementResponse: AssetEntitlementResponse? = null
    /**
     * Account info for the asset. It is filled by the logged-in branch of loadContents and by
     * updateAccountAssetInfo, then passed to the template arguments and to getUserRating.
     */
    private var accountAssetInfoResponse: AccountAssetInfoResponse? = null
    /**
     * Stored by updateAccountEpisodesInfo and copied onto the data asset when setCurrentEpisode
     * rebuilds the conditional buttons.
     */
    private var accountEpisodesInfoResponse: AccountEpisodesInfoResponse? = null
    override var episodesToPlay: List<Contents>? = null
    /**
     * Id of the episode to play, which playEpisodes and listForPlayer match against
     * episodesToPlay. The value -1 marks that no episode is chosen.
     */
    private var assetIdToPlay: Int = 0

    /**
     * The getter fills the field from createDetailsAssetParams the first time it is read while
     * empty. Code that runs before onCreate copies the intent extras in still gets an object to
     * work on. Outside callers can read the value but cannot replace it.
     */
    var detailsAssetParams: DetailsAssetParams? = null
        get() {
            if (field == null) {
                field = DetailsAssetParams.createDetailsAssetParams()
            }
            return field
        }
        private set

    /**
     * Screen type taken from the response layout. It selects the template class in loadTemplate
     * and the title rules in buildTitle and checkForSeriesTitle.
     */
    private var screenType: String = ""
    /**
     * Set through isEpisodeClickedFromViewAll. When true, the next logged-in load shows the
     * assetResponse already held instead of fetching, and the flag is cleared there.
     */
    private var isFromViewAll: Boolean = false
    /**
     * Set when the login launcher returns RESULT_OK. loadContents turns it into a full refresh
     * once the presenter reports a logged-in, non-anonymous user. On Android versions after 9,
     * onResume also removes the old fragment because of it.
     */
    private var isLoggedInFromDetails: Boolean = false
    /**
     * True when the intent carried a player_mode extra. displayAssetDetails then runs that action
     * once, a second after the page is shown, and clears the flag.
     */
    private var isAutoLoginSubscribe: Boolean = false
    /**
     * Guards the favourite toggle. It is cleared when a favourite request is sent and set again by
     * updateFavourite, so taps made while a request is in flight are ignored.
     */
    private var canUpdateFavourite = true
    /**
     * Local favourite state. It goes into the template arguments and decides whether the favourite
     * button adds or removes.
     */
    private var isFavourite = false
    private var accessibilityIDs: DetailsAccessibilityIDs? = null

    // Rating
    private val isRatingAllowed = true
    /**
     * The user's own rating, where -1 means none. Only values above 0 take part in the rating
     * substitution done in displayAssetDetails and updateUserRating.
     */
    private var userRating = -1
    /**
     * Starts as an empty PopupWindow that is not showing, so the isShowing == false checks in the
     * rating paths pass before any popup has been opened. Each popup helper's result replaces it.
     */
    private var popupWindow: PopupWindow? = PopupWindow()
    /**
     * Last connectivity value seen by the observer. onPause sets it to false, so after a resume an
     * online emission counts as a change and can reload the page.
     */
    private var hasNetworkConnectivity = false

    /**
     * Read from the intent and used in onCreateOptionsMenu to hide the search action.
     */
    private var hideSearch: Boolean = false

    /**
     * While true, loadContents reloads even when an asset is loaded and skips the early toolbar
     * update. displayLoading also hides the details container during loading. displayAssetDetails
     * clears it once the new response is shown.
     */
    private var refreshContent: Boolean = false

    /**
     * The setter copies every change into the current template fragment. loadTemplate copies the
     * value into each new fragment as well, because the setter only reaches the fragment present
     * at that moment.
     */
    var isUpdateUserRateWithAssetRate = true
        set(value) {
            field = value
            baseFragment?.updateUserRateWithAssetRate = value
        }

    /**
     * Link to the next page of episodes, read from the second screen block. A null or empty value
     * means loadMoreEpisodes sends no request.
     */
    private var nextEpisodesUrl: String? = null
    /**
     * Blocks a second loadMoreEpisodes request until onMoreEpisodes reports the first result.
     */
    private var isLoadingEpisodes: Boolean = false

    /**
     * Resume position handed to cast playback. onPlay takes it from the presenter, and
     * displayStream stores -1 when no bookmark is given.
     */
    private var bookmark: Long = 0
    /**
     * The episode currently selected on the page, written only by setCurrentEpisode. It backs
     * currentEpisode and is what download, more-info and saveLastEpisode act on.
     */
    var episodeToPlay: Contents? = null
        private set
    /**
     * stream, playerType and playerLayout are overwritten by each displayStream call. The player
     * and cast paths read them afterwards, so they always describe the last stream received.
     */
    private var stream: VideoInfo? = null
    private var playerType: String? = null
    private var playerLayout: Layout? = null

    //player params
    private var playlist: MutableList<PlayerContent>? = null
    /**
     * Set by playEpisodes. It makes displayStream take the episode branch and makes listForPlayer
     * look the episode up by assetIdToPlay.
     */
    private var isEpisode: Boolean = false

    /**
     * Product chosen in the subscribe/buy/rent popup. It is kept until Google Play reports the
     * purchase, so onPurchaseUpdated can send its type, gateway and product id.
     */
    private var storeProductIds: StoreProductIds? = null

    /**
     * Built lazily through ViewModelFactory on first use. loadTemplate stores each displayed asset
     * response in it.
     */
    private val viewModel: DetailsViewModel by viewModels {
        ViewModelFactory.createViewModelFactory(this)
    }

    /**
     * Created along with the activity's fields. On RESULT_OK it refreshes active subscriptions and
     * marks the login as made from this page so that the next resume reloads. It also stores the
     * current episode id, or -1 when there is none.
     */
    var loginLauncher: ActivityResultLauncher<Intent>? = AppUtils.createLoginLauncher(this) { result ->
        val currentPresenter = presenter
        if (currentPresenter != null && result.resultCode == Activity.RESULT_OK) {
            currentPresenter.getActiveSubscriptions(this)
            isLoggedInFromDetails = true
            SharedPreferencesUtils.setSelectedEpisodeId(currentEpisode?.id ?: -1)
        }
    }

    override fun isFavourite(): Boolean {
        return isFavourite
    }

    fun setFavourite(favourite: Boolean) {
        isFavourite = favourite
    }

    /**
     * Called once the template's FAB button adapter exists, so the download task for the loaded
     * asset can be attached. It does nothing before an asset response has arrived.
     */
    fun onFabsAdapterSet() {
        assetResponse?.let {
            setDownloadTaskOnFabButtonsAdapters(it.dataAsset)
        }
    }

    /**
     * Same as onFabsAdapterSet, for the full-width button adapter.
     */
    override fun onFullAdapterSet() {
        assetResponse?.let {
            setDownloadTaskOnFullButtonsAdapters(it.dataAsset)
        }
    }

    private fun setDownloadTaskOnFabButtonsAdapters(content: Contents?) {
        setDownloadTaskOnFabButtonsAdapters(false, content)
    }

    /**
     * A null isLoadingImages flag is passed on as false. Both FAB overloads end up here.
     */
    private fun setDownloadTaskOnFabButtonsAdapters(isLoadingImages: Boolean?, content: Contents?) {
        baseFragment?.setOnDownloadTaskFabButtonAdapters(
            isLoadingImages == true,
            content
        )
    }

    private fun setDownloadTaskOnFullButtonsAdapters(content: Contents?) {
        setDownloadTaskOnFullButtonsAdapters(false, content)
    }

    /**
     * Same null-to-false handling as the FAB variant, for the full button adapters.
     */
    private fun setDownloadTaskOnFullButtonsAdapters(isLoadingImages: Boolean?, content: Contents?) {
        baseFragment?.setDownloadTaskOnFullButtonsAdapters(
            isLoadingImages == true,
            content
        )
    }

    private fun setDownloadTaskOnEpisodesAdapter(content: Contents?) {
        baseFragment?.setDownloadTaskOnEpisodesAdapter(content)
    }

    /**
     * Reading returns episodeToPlay. Writing goes through setCurrentEpisode with the current
     * episodesToPlay, so its matching rules can store a different episode than the one assigned.
     */
    override var currentEpisode: Contents?
        get() {
            return episodeToPlay
        }
        set(currentEpisode) {
            setCurrentEpisode(episodesToPlay, currentEpisode)
        }

    override fun updateEpisodeList(data: List<Contents>?, currentEpisode: Contents?) {
        // Finds the episodes RecyclerView in the activity layout. Items are replaced and the
        // current episode highlighted only when its adapter is an EpisodesAdapterDetailsH; a null
        // current episode highlights id -1.
        val recyclerView = binding?.root?.findViewById<RecyclerView>(R.id.episodes_rv)
        val adapter = recyclerView?.adapter
        (adapter as? EpisodesAdapterDetailsH)?.apply {
            updateItems((data))
            selectItemById(currentEpisode?.id ?: -1)
        }
    }

    override fun onAssetNotSubscribed(currentEpisode: Contents?) {
        // Opens the subscribe/buy/rent popup for the episode. Product choices come back to
        // onSubscribeBuyRentItemClicked.
        PopupUtils.showSubscribeBuyRentPopup(this, currentEpisode, this)
    }

    override fun setCurrentEpisode(
        episodesList: List<Contents>?,
        currentEpisode: Contents?
    ) {
        // Picks the episode to show and pushes it and its list into the template. On the first
        // selection, while assetResponse or episodeToPlay is still null, an episode whose id
        // equals the params' asset id wins over the one passed in. Later it wins only on a
        // DetailsA layout while isEpisodeIdSelected is set. Example: params asset id 42, the list
        // holds 42, the page is loaded on another layout and the caller passes 43: 43 is kept.
        var currentEpisode1 = currentEpisode
        val matchingEpisode = ListUtils.findFirstOrNull(episodesList) {
            it != null && it.id == detailsAssetParams?.assetId
        }

        if (matchingEpisode != null) {
            if (assetResponse != null && episodeToPlay != null) {
                if (assetResponse?.layout?.isDetailsA == true && presenter?.isEpisodeIdSelected == true) {
                    currentEpisode1 = matchingEpisode
                }
            } else {
                currentEpisode1 = matchingEpisode
            }
        }

        // If no episode results, all state stays as it was.
        currentEpisode1?.let { newEpisode ->
            if (refreshContent) {
                detailsAssetParams?.seasonId = newEpisode.seasonId
            }
            baseFragment?.episodesToPlay = episodesList ?: emptyList()
            baseFragment?.currentEpisode = newEpisode
            assetIdToPlay = newEpisode.id
            episodeToPlay = newEpisode
            episodesToPlay = episodesList
            // The conditional buttons depend on both the asset and its entitlements, so they are
            // rebuilt only once both are known. The account episode info is attached first and
            // then applied to the new episode.
            assetResponse?.let { assetResponse ->
                assetEntitlementResponse?.let {
                    assetResponse.dataAsset?.accountEpisodesInfoResponse =
                        accountEpisodesInfoResponse
                    assetResponse.setupFilteredConditionalButtons(
                        assetEntitlementResponse,
                        newEpisode
                    )
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Landscape mode for tablets, portrait mode for phones
        requestedOrientation = if (App.isTablet) {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        } else {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        }

        // Configures the inherited download view with the global setting that turns download
        // features off.
        setupDownloadView(DownloadSettings.disableDownloadsFeaturesSettings)

        /** Initialise  the template directory */
        TemplateDirectory.initTemplate()
        // Clears episode ids left over from earlier player or cast sessions. updateCurrentEpisode
        // acts only on ids above 0, so -1 stops a stale selection from being applied to this
        // asset.
        SharedPreferencesUtils.setPlayerEpisodeSelectedId(-1)
        SharedPreferencesUtils.setCastEpisodeId(-1)

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)

        // Retrieve details asset param from the intent
        intent.run {
            // A missing asset id reads as 0. All extras are copied into detailsAssetParams, which
            // feeds the loads and the template arguments.
            val assetId = getIntExtra(ARG_ASSET_ID, 0)
            val assetName = getStringExtra(ARG_ASSET_NAME)
            val assetType = getStringExtra(ARG_ASSET_TYPE)
            val assetSeriesId = getStringExtra(ARG_ASSET_SERIES_ID)
            val assetSeasonId = getStringExtra(ARG_ASSET_SEASON_ID)
            val playlistId = getStringExtra(ARG_PLAYLIST_ID)
            hideSearch = getBooleanExtra(ARG_HIDE_SEARCH, false)
            detailsAssetParams?.updateAssetParams(
                assetId,
                assetName,
                assetType,
                assetSeriesId,
                assetSeasonId,
                playlistId
            )
        }

        val binding =
            DataBindingUtil.setContentView<ActivityDetailsContainerBinding>(
                this,
                R.layout.activity_details_container
            )
        // Stored so the rest of the activity, including the connectivity observer, can reach the
        // layout after onCreate.
        this.binding = binding

        presenter = DetailsPresenter(
            this,
            CmsRepositoryImpl(),
            CrmRepositoryImpl()
        )

        paymentMethodsPresenter = PaymentMethodsPresenter(
            this,
            CrmRepositoryImpl()
        )

        // Placed after the binding is stored because the observer reads it. The LiveData delivers
        // only while this activity is at least started, and it delivers its current value at that
        // point.
        observeConnectivityChange()
        binding.root?.let {
            val toolbar = it.findViewById<Toolbar>(R.id.toolbar)
            setupActionBar(toolbar)
            // A valid series id in the intent means an episode was asked for. setCurrentEpisode
            // then keeps preferring the episode that matches the asset id.
            if (detailsAssetParams?.isValidSeriesId() == true) {
                presenter?.isEpisodeIdSelected = true
            }
        }

        if (LocalConfigUtils.useXAsBack()) {
            supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close)
        }

        var rootLayout: ViewGroup? = null
        var backgroundImage: ImageView? = null
        binding.root?.let {
            rootLayout = it.findViewById(R.id.details_rl)
            backgroundImage = it.findViewById(R.id.background_iv)
        }
        // The background is applied only when both views exist in the layout. The shared
        // BasePresenter instance stands in when no presenter exists.
        if (rootLayout != null && backgroundImage != null) {
            AppUtils.setBackground(
                rootLayout!!,
                backgroundImage!!,
                presenter ?: BasePresenter.getInstance(),
                App.currentMenuOption
            )
        }
        // Registers this activity for Google Play purchase results, which arrive in
        // onPurchaseUpdated.
        billing { billingManager ->
            billingManager?.setOnPurchaseUpdateListener(this@DetailsActivity)
        }

        // Only the presence of player_mode is checked here. Its value is read when the page is
        // shown.
        if (intent.extras != null && intent.hasExtra("player_mode")) {
            this.isAutoLoginSubscribe = true
        }
    }

    /**
     * Show the search button on the action bar.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.activity_details_top_menu, menu)

        val searchButton = menu.findItem(R.id.search)
        // The title comes from the presenter's string lookup. Content descriptions on menu items
        // exist only from API 26, so older devices skip them.
        searchButton.title = presenter?.loadString(getString(R.string.search_key_title))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            searchButton.contentDescription = getString(R.string.appium_all_views_search_icon)
        }
        searchButton.setVisible(!hideSearch)

        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Show the search view
     *
     * @param v A [MenuItem]
     */
    @Suppress("UNUSED_PARAMETER")
    private fun startSearchView(v: MenuItem) {
        // Opens the app's shared search view. The menu item itself is not used.
        AppUtils.showSearchView(this)
    }

    private fun setToolbar(
        assetName: String?,
        assetType: String?,
        screenType: String?
    ) {
        // The template gets the raw name, type and screen type whichever header style the action
        // bar uses.
        baseFragment?.setTitle(assetName, assetType, screenType)
        // When the presenter asks for a logo, the text title is cleared and the logo image from
        // the app settings is loaded into image_toolbar. Otherwise that view is hidden and a text
        // title is set.
        if (presenter != null && presenter!!.showLogoNavigation()) {
            supportActionBar?.title = null
            val imageView =
                binding?.root?.findViewById<ImageView>(R.id.image_toolbar)
            val logoUrl = presenter?.appSettings?.logoImage?.url
            ImageUtils.setImage(imageView, logoUrl)
        } else {
            val toolbarImageView =
                binding?.root?.findViewById<View>(R.id.image_toolbar)
            toolbarImageView?.visibility = View.GONE
            // Example: on a page G with asset type series, buildTitle returns the localised series
            // label. On page A it returns an empty string, so the asset name is shown.
            val formattedTitle = buildTitle(assetType, screenType)
            supportActionBar?.title =
                if (TextUtils.isEmpty(formattedTitle)) assetName else formattedTitle
            // Toolbar content descriptions are set only once accessibility ids exist, which is
            // after the first asset response.
            accessibilityIDs?.let {
                setToolbarContentDescription(
                    binding?.root?.findViewById<View>(R.id.toolbar) as? Toolbar,
                    accessibilityIDs?.titlePage, false
                )
            }

            supportActionBar?.setHomeActionContentDescription(R.string.appium_all_views_back_arrow)
        }
    }

    override fun onResume() {
        super.onResume()
        // Applies an episode chosen inside the player before deciding whether to reload.
        updateCurrentEpisode()
        // On Android 9 and older, onPause removed the fragment and set refreshContent, so every
        // resume reloads. Newer versions keep the page and reload only after a login made from
        // this screen.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            loadContents()
        } else if (isLoggedInFromDetails) {
            destroyDetailsFragment()
            loadContents()
        }

        // If the player is still marked as active, a local broadcast tells it to finish.
        if (PlayerActivity.isPlayerScreenActive) {
            sendPlayerFinishBroadcast()
        }
    }

    /**
     * Public entry point for a forced reload. The subscription dialog uses it so the page picks up
     * the new entitlement.
     */
    fun refreshContent() {
        this.refreshContent = true
        loadContents()
    }

    private fun loadContents() {
        // After a login made from this page, a real non-anonymous session turns the next load into
        // a refresh, and the login flag is used up here.
        if (isLoggedInFromDetails && presenter != null && presenter!!.isUserLoggedIn() && !presenter!!.isAnonymousUser()) {
            refreshContent = true
            isLoggedInFromDetails = false
        }

        // During a refresh the toolbar is left alone until the new response arrives and sets it
        // itself.
        if (!refreshContent) {
            setToolbar(detailsAssetParams?.assetName, detailsAssetParams?.assetType, screenType)
        }

        // A request is made only when nothing is loaded yet or a refresh is pending; otherwise the
        // page stays as it is.
        if (assetResponse == null || refreshContent) {
            // Reset the bound variable until the new content has been loaded
            binding?.setVariable(53, null)
            val currentPresenter = presenter
            if (currentPresenter != null && currentPresenter.isUserLoggedIn()) {
                // Logged-in users load the account information first, then pass it to the template
                if (!isFromViewAll) {
                    // Logged-in users first fetch account info for the asset id, or -1 without
                    // one. A recent episode moves the params to that episode's season. Favourite
                    // status and user rating are then requested using that info.
                    currentPresenter.getAccountAssetInfo(
                        detailsAssetParams?.assetId ?: -1, false
                    ) {
                        accountAssetInfoResponse = it
                        val episode = (accountAssetInfoResponse?.data)?.recentEpisode

                        if (episode != null) {
                            detailsAssetParams?.seasonId =
                                accountAssetInfoResponse?.recentEpisodeSeasonId.toString()
                        }

                        currentPresenter.getIsFavourite(
                            detailsAssetParams?.getAssetIdOrDefault() ?: -1
                        )
                        currentPresenter.getUserRating(detailsAssetParams, accountAssetInfoResponse)
                        return@getAccountAssetInfo false
                    }
                } else {
                    // Returning from View All shows the held response again without a request. The
                    // flag is cleared so later loads fetch normally.
                    isFromViewAll = false
                    displayAssetDetails(assetResponse)
                }
            } else {
                // Without a logged-in user, details are loaded with whatever account info is held,
                // which is null on a first load.
                currentPresenter?.loadAssetDetails(detailsAssetParams, accountAssetInfoResponse)
            }
        }
    }

    /**
     * get updated current episode from shared preferences and set it to the current episode
     */
    private fun updateCurrentEpisode() {
        // Looks up the episode id the player stored. Nothing happens unless the id is above 0 and
        // the asset has a non-empty episode playlist, and an id missing from the playlist returns
        // early. Example: the player stored 77 and the playlist contains 77, so episode 77 becomes
        // current in the account info, the template and this activity.
        val selectedEpisodeId = SharedPreferencesUtils.getPlayerEpisodeSelectedId()
        if (selectedEpisodeId > 0 && assetResponse?.episodePlaylist?.isNotEmpty() == true) {
            val updatedEpisode = ListUtils.findFirstOrNull(assetResponse?.episodePlaylist) {
                it != null && it.id == selectedEpisodeId
            } ?: return
            accountAssetInfoResponse?.updateEpisode(updatedEpisode)
            baseFragment?.currentEpisode = updatedEpisode
            setCurrentEpisode(
                assetResponse?.episodePlaylist, updatedEpisode
            )
        }
    }

    private fun showOffLineMsg(dataBinding: ActivityDetailsContainerBinding?) {
        // Each text is compared with a literal marker: MOBILE_APP_OFFLINE_TITLE for the title,
        // MOBILE_APP_OFFLINE_CHECK_INTERNET for the message. On a match, the title or description
        // from the local offline config is shown instead of the loaded string.
        val offlineObject = LocalConfigUtils.getOfflineObject()
        dataBinding?.offlineContainer?.offlineTitleTv?.text =
            if (presenter?.loadString(getString(R.string.offline_title)) == "MOBILE_APP_OFFLINE_TITLE") offlineObject?.title else presenter?.loadString(
                getString(R.string.offline_title)
            )
        dataBinding?.offlineContainer?.offlineMessageTv?.text =
            if (presenter?.loadString(getString(R.string.offline_message)) == "MOBILE_APP_OFFLINE_CHECK_INTERNET") offlineObject?.description else presenter?.loadString(
                getString(R.string.offline_message)
            )
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the presenter's work tied to this view when the activity ends.
        presenter?.detach()
    }

    override fun onPause() {
        super.onPause()
        try {
            // Connectivity is marked lost on every pause, so the first online emission after
            // resuming counts as a change.
            hasNetworkConnectivity = false
            // On Android 9 and older the template fragment is removed on every pause and a refresh
            // is flagged, so onResume rebuilds the page from scratch.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                this.refreshContent = true
                destroyDetailsFragment()
            }
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }
    }

    /**
     * Destroy last fragment loaded
     */
    private fun destroyDetailsFragment() {
        // Removes whatever fragment sits in details_container. Doing nothing when the container is
        // empty makes repeated calls harmless.
        val detailsContainer = supportFragmentManager.findFragmentById(R.id.details_container)
        if (detailsContainer != null) {
            supportFragmentManager.beginTransaction().remove(detailsContainer).commit()
        }
    }

    private fun observeConnectivityChange() {
        watcher.connectivityLiveData.observe(this, Observer {
            var hasConnectivityChanged = false
            // Only react when there is no video features view or downloads are disabled
            if (videoFeaturesView != null && videoFeaturesView?.downloadSettings?.isDownloadEnabled != false) {
                return@Observer
            }
            val containerBinding = binding as? ActivityDetailsContainerBinding
            // Notes whether a load is already showing its spinner before the views change, so a
            // reconnection during a load does not start a second one.
            val loading = containerBinding?.root?.findViewById<View?>(R.id.loading_container)?.visibility == View.VISIBLE

            // Online shows the details container and hides the offline container; offline does the
            // reverse.
            containerBinding?.detailsContainer?.visibility = if (it)
                View.VISIBLE
            else
                View.GONE

            containerBinding?.offlineContainer?.root?.visibility = (if (!it)
                View.VISIBLE
            else
                View.GONE)
            // The change is measured against the value stored from the previous emission, or
            // against false after onPause.
            hasConnectivityChanged = it != this.hasNetworkConnectivity

            this.hasNetworkConnectivity = it

            // Offline shows the message and stops the spinner. Online reloads only when the state
            // flipped and nothing is loading, so repeated online values do nothing.
            when {
                !it -> {
                    showOffLineMsg(containerBinding)
                    displayLoading(isLoading = false)
                }
                !loading && hasConnectivityChanged ->
                    loadContents()
            }
        })
    }

    override fun displayLoading(isLoading: Boolean) {
        // During a refresh the details container is hidden while loading, so old content is not
        // shown under the new request. The spinner container always follows isLoading.
        if (this.refreshContent) {
            binding?.root?.findViewById<View>(R.id.details_container)?.visibility = if (isLoading) View.GONE else View.VISIBLE
        }

        binding?.root?.findViewById<View>(R.id.loading_container)?.visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    override fun onError(error: Error?) {
        // The template gets the error first. A generic toast naming the asset appears only when
        // the error has no description, which includes a null error. The activity closes if no
        // asset has been loaded yet.
        baseFragment?.onError(error)
        if (error?.description.isNullOrEmpty()) {
            showToastMessage("${detailsAssetParams?.assetName}: ${presenter?.loadString(getString(R.string.error_occurred_key))}")
        }

        if (assetResponse == null) {
            finish()
        }
    }

    override fun onCastStreamLoading() {
        super.onCastStreamLoading()
        // Shows the spinner while the cast stream is prepared. onCastStreamLoaded or onCastError
        // hides it again.
        displayLoading(true)
    }

    override fun onCastStreamLoaded() {
        super.onCastStreamLoaded()
        // Only episodes record a cast episode id. The spinner is then hidden and the expanded cast
        // controller opened.
        if (currentEpisode != null && currentEpisode?.isEpisode == true) {
            currentEpisode?.let { SharedPreferencesUtils.setCastEpisodeId(it.id) }
        }
        displayLoading(false)
        showExpandedController()
    }

    override fun showTapToCast() {
        displayLoading(false)
    }

    override fun onCastError() {
        super.onCastError()
        // Routed to onError(null), which shows the generic toast and closes the page if no asset
        // is loaded.
        onError(null)
    }

    override fun displayAssetDetails(assetResponse: AssetResponse?) {
        // A null response is ignored and the page keeps what it shows.
        if (assetResponse == null) {
            return
        }
        this.assetResponse = assetResponse
        // Accessibility ids are rebuilt for each response. The template arguments, toolbar
        // descriptions and info text use them.
        this.accessibilityIDs = DetailsAccessibilityIDs.createAccessibilityIDs(
            this,
            assetResponse
        )
        // For a series, the episode playlist becomes the list to play. assetIdToPlay takes the
        // current episode's id, or -1 while no episode is selected.
        if (assetResponse.dataAsset?.isSeries == true) {
            try {
                episodesToPlay = assetResponse.episodePlaylist
                assetIdToPlay = episodeToPlay?.id ?: -1
                baseFragment?.episodesToPlay = episodesToPlay ?: emptyList()
            } catch (ex: IndexOutOfBoundsException) {
            } catch (nullPointer: NullPointerException) {
            }
        }

        // Without data nothing more is shown. The screen layout type picks and loads the template
        // before the rest of the page is set up.
        val data = assetResponse.data ?: return
        data.screen?.layout?.let { screenLayout ->
            screenType = screenLayout.screenType
            loadTemplate(screenType, assetResponse)
        }

        val asset = data.asset ?: return

        // Try to get the playlist for assets that contain it
        try {
            // The next-page link is expected in the first content item of the second block. Any
            // missing level, short list or other content type throws and leaves no next page.
            val widgets = data.screen!!.blocks!![1].content!![0] as Widgets
            nextEpisodesUrl = widgets.playlist?.pagination?.url?.next
        } catch (ex: Exception) {
            nextEpisodesUrl = null
            Log.e(TAG, "Exception - displayAssetDetails", ex)
        }
        // The user's country is copied onto the asset before it is shown.
        asset.countryCode = presenter?.getUserCountry()
        // Example: a stored user rating of 4 with isUpdateUserRateWithAssetRate true writes the
        // asset's own rating back; with the flag false, 4 replaces the asset rating. A stored -1
        // keeps asset.rating.
        val storedUserRate = userRating
        val userRate =
            if (storedUserRate > 0) getUserRateOrDefaultAssetRate(
                storedUserRate,
                assetResponse
            )
            else asset.rating
        asset.setRating(userRate.toFloat())
        // Reset refresh content flag
        refreshContent = false

        // Setup download
        if (assetResponse.dataAsset?.isSeries == true) {
            try {
                episodesToPlay = assetResponse.episodePlaylist
                assetIdToPlay = episodeToPlay?.id ?: -1
                baseFragment?.episodesToPlay = episodesToPlay ?: emptyList()
            } catch (ex: IndexOutOfBoundsException) {
            } catch (nullPointer: NullPointerException) {
            }
        }

        // After the template is placed, the toolbar becomes the action bar again, with the up
        // arrow and, if configured, the close icon. The background is then reapplied.
        val toolbar: Toolbar? = binding?.root?.findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        if (LocalConfigUtils.useXAsBack()) {
            supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close)
        }

        val rootLayout = binding?.root?.findViewById<ViewGroup>(R.id.details_rl)
        val backgroundImage = binding?.root?.findViewById<ImageView>(R.id.background_iv)
        if (rootLayout != null && backgroundImage != null) {
            AppUtils.setBackground(
                rootLayout,
                backgroundImage,
                presenter ?: BasePresenter.getInstance(),
                App.currentMenuOption
            )
        }
        // The template gets the asset's type and name before the toolbar text is built from them.
        baseFragment?.assetType = asset.type
        baseFragment?.assetName = asset.name
        setToolbar(
            asset.name,
            asset.type, screenType
        )

        // Clears the stored selected-episode id once the page is shown.
        SharedPreferencesUtils.setSelectedEpisodeId(-1)

        // One second after the page is shown, the action named by the intent's player_mode extra
        // runs once through dealWithAPIButtonClick with the current episode. Without the extra
        // nothing runs.
        Handler(Looper.getMainLooper()).postDelayed({
            if (isAutoLoginSubscribe) {
                val mode = intent.getStringExtra("player_mode")
                mode?.let {
                    dealWithAPIButtonClick(it, currentEpisode)
                    isAutoLoginSubscribe = false
                }
            }
        }, 1000L)
    }

    /**
     * Entry point to load the template that the details API is driving.
     *
     * */
    private fun loadTemplate(name: String, assetResponse: AssetResponse) {
        // searchTemplate maps the screen type to a class name. The class is created by reflection,
        // so it needs a public no-argument constructor.
        val templateClass = TemplateDirectory.searchTemplate(name)

        try {
            val klass = Class.forName(templateClass)
            val instance = klass.newInstance()

            // A class that is not a DetailsBaseFragment leaves baseFragment null, and nothing is
            // placed in the container.
            baseFragment = instance as? DetailsBaseFragment<*>

            baseFragment?.let {
                // Create the bundle
                val bundle = Bundle()
                // The arguments copy the activity state at this moment: ids from the params (-1
                // without an asset id), the favourite flag, the user rating, and the
                // Parceler-wrapped entitlement, account info, asset response, current episode and
                // accessibility ids.
                bundle.putInt(ARG_ASSET_ID, detailsAssetParams?.assetId ?: -1)
                bundle.putString(ARG_ASSET_NAME, detailsAssetParams?.assetName)
                bundle.putString(ARG_ASSET_TYPE, detailsAssetParams?.assetType)
                bundle.putString(ARG_ASSET_SERIES_ID, detailsAssetParams?.seriesId)
                bundle.putString(ARG_ASSET_SEASON_ID, detailsAssetParams?.seasonId)
                bundle.putBoolean(ARG_IS_FAVOURITE, isFavourite())
                bundle.putInt(ARG_USER_RATING, userRating)
                bundle.putParcelable(ARG_ENTITLEMENT_RESPONSE, Parcels.wrap(assetEntitlementResponse))
                bundle.putParcelable(
                    ARG_ASSET_RESPONSE,
                    Parcels.wrap(accountAssetInfoResponse)
                )
                bundle.putParcelable(ARG_ASSET_MAIN_RESPONSE, Parcels.wrap(assetResponse))
                bundle.putParcelable(
                    ARG_CURRENT_EPISODE,
                    Parcels.wrap(currentEpisode)
                )
                bundle.putParcelable(
                    ARG_ACCESSIBILITY_IDS,
                    Parcels.wrap(accessibilityIDs)
                )

                // Set the bundle to the template
                it.arguments = bundle

                // Replace the template fragment
                val fragmentManager = this.supportFragmentManager
                val fragmentTransaction = fragmentManager.beginTransaction()
                fragmentTransaction.replace(R.id.details_container, it as Fragment)
                // commitAllowingStateLoss lets a response that arrives after the state was saved
                // still place the template without throwing. The transaction runs later, so the
                // presenter and rating flag set next are in place before the fragment runs.
                fragmentTransaction.commitAllowingStateLoss()
                it.detailsPresenter = presenter
                it.updateUserRateWithAssetRate = isUpdateUserRateWithAssetRate

                // The response is kept in the view model only when a template fragment was
                // created.
                storeAssetResponse(assetResponse)
            }
        } catch (ex: ClassNotFoundException) {
            Log.d(TAG, " Cannot instantiate template class : Cause : $ex")
        } catch (ex: IllegalArgumentException) {
            Log.d(TAG, " Cannot instantiate template class : Cause : $ex")
        } catch (ex: InstantiationException) {
            Log.d(TAG, " Cannot instantiate template class : Cause : $ex")
        } catch (ex: IllegalAccessException) {
            Log.d(TAG, " Cannot instantiate template class : Cause : $ex")
        }
    }

    private fun storeAssetResponse(assetResponse: AssetResponse) {
        viewModel.storeAssetResponse(assetResponse)
    }

    override fun onPlay(videoInfoResponse: VideoInfoResponse, assetId: String, isPinSuccessful: Boolean) {
        displayLoading(false)
        // A non-numeric asset id becomes -1 for the bookmark lookup. The stream data and PIN
        // result then go to displayStream.
        displayStream(videoInfoResponse.data, presenter?.getBookmarkByAssetId(assetId.toIntOrNull() ?: -1, false), isPinSuccessful)
    }

    override fun onConfirmPin(videoInfoResponse: VideoInfoResponse, assetId: String) {
        // A confirmed PIN plays like a normal response, with the PIN flag passed as false.
        onPlay(videoInfoResponse, assetId, false)
    }

    override fun displayStream(data: VideoInfoResponse.Data?, bookmark: Long?, isPinSuccessful: Boolean?) {
        // All stream-related fields are replaced first, so the branches below and the later player
        // launch read this response.
        stream = data?.stream
        this.bookmark = bookmark ?: -1
        val screen = data?.screen
        val layout = screen?.layout
        playerType = layout?.type

        // The player layout comes from the first content item of the first block. Any missing part
        // or failure gives null.
        playerLayout = if (data != null) {
            try {
                data.screen?.blocks?.get(0)?.content?.get(0)?.layout
            } catch (e: Exception) {
                null
            }
        } else {
            null
        }

        val streamUrl = stream?.url ?: ""
        val videoProvider = assetResponse?.data?.asset?.videoProvider
        // check if player type configured in the app based on the videoProvider model
        val videoProviderPlayerType = videoProvider?.playerType

        // Chooses the player type. Example: the response says "a" and the provider's type is
        // empty, giving "a"; a provider type of "b" gives "b"; both empty gives the configured
        // default provider.
        var targePlayerType = playerType
        if (videoProviderPlayerType?.isNotEmpty() == true) {
            targePlayerType = videoProviderPlayerType
        }

        targePlayerType = if (targePlayerType.isNullOrEmpty()) {
            LocalConfigUtils.getDefaultVideoProvider()
        } else {
            targePlayerType
        }

        // website and deeplinking open the stream URL in another app, which is empty when there is
        // no stream. Trailers go to playTrailer only when the response named a player type.
        // Everything else goes to the player.
        if (targePlayerType != null && (targePlayerType == "website" || targePlayerType == "deeplinking")) {
            startOtherApp(streamUrl)
        } else if (stream?.isTrailer == true && playerType?.isNotEmpty() == true) {
            playTrailer()
        } else {
            // Episodes are cast when a session exists. Otherwise the player is launched with the
            // episode playlist and a result is expected.
            if (isEpisode) {
                //cast support
                if (isCastSessionAvailable()) {
                    stream?.let {
                        castVideo(it.createPlayVideoParams(this.bookmark, assetResponse?.dataAsset))
                        return
                    }
                }

                // Clears isEpisodeIdSelected, so later setCurrentEpisode calls stop forcing the
                // episode that matches the asset id.
                presenter?.isEpisodeIdSelected = false
                val intent = PlayerActivity.createIntent(this)
                intent.putExtra("ARG_VIDEOS", Parcels.wrap(listForPlayer(false)))
                intent.putExtra("ARG_PLAYER_TYPE", playerType)
                intent.putExtra("ARG_ASSET_TYPE", detailsAssetParams?.assetType)
                intent.putExtra("ARG_PLAYER_LAYOUT", Parcels.wrap(playerLayout))
                intent.putExtra("ARG_IS_PIN_SUCCESSFUL", isPinSuccessful)
                //complete player params
                startActivityForResult(intent, START_PLAYER_CODE)
            } else {
                goToPlayer(isPinSuccessful == true)
            }
        }
    }

    override fun displayNoMoreAssetsForPlaylist(widget: BasicWidget?) {
        // Builds the widget with an empty page, and clears a grid carousel's next-page link so it
        // stops asking for more.
        widget?.setVideoFeaturesView_2(this)
            ?.addItems(ArrayList())?.build()
        if (widget is GridCarousel) {
            widget.setNextPageUrl(null)
        }
    }

    override fun displayPlaylistPage(widget: BasicWidget?, content: List<Contents>?, nextPageUrl: String?) {
        val items = ArrayList<Contents>()
        if (content != null) {
            items.addAll(content)
        }
        // The received page is added to the widget. A grid carousel also stores the next-page link
        // for its next request.
        widget?.setVideoFeaturesView_2(this)?.addItems(content)?.apply {
            if (this is GridCarousel)
                this.setNextPageUrl(nextPageUrl)
        }
    }

    /** Call to make the request for more episodes */
    fun loadMoreEpisodes() {
        // At most one request is in flight, and only while a next-page link exists. onMoreEpisodes
        // releases the guard.
        if (nextEpisodesUrl?.isNotEmpty() == true && !isLoadingEpisodes) {
            isLoadingEpisodes = true
            presenter?.loadMoreEpisodes(nextEpisodesUrl)
        }
    }

    override fun displayEpisodes(episodesResponse: EpisodesResponse?, isEntitled: Boolean?, loadLimitedEpisodes: Boolean?) {
        // The episodes are also written into the second screen block's playlist, so the held
        // response matches what the template shows.
        assetResponse?.data?.screen?.blocks?.get(1)?.content?.get(0)?.playlist?.contents = episodesResponse?.data
        baseFragment?.displayEpisodes(episodesResponse, isEntitled == true, loadLimitedEpisodes == true)
        // The season comes from the first episode. An empty or missing list sets it to null, and
        // the template gets the same value.
        detailsAssetParams?.seasonId = episodesResponse?.data?.let {
            if (it.isNotEmpty()) {
                it[0]?.seasonId
            } else {
                null
            }
        }
        baseFragment?.seasonId = detailsAssetParams?.seasonId
    }

    override fun updateFavourite(assetId: Int, isFavourite: Boolean) {
        // The template is updated only while the activity is resumed. The local flag and the
        // toggle lock are updated in every case, so a later tap can send the next request.
        if (baseFragment != null && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            baseFragment?.updateFavourite(assetId, isFavourite)
            baseFragment?.isFavourite = isFavourite
        }
        setFavourite(isFavourite)
        setCanUpdateFavourite(true)
    }

    override fun updateUserRating(assetId: Int?, rating: Int?) {
        val internalAssetId = assetId ?: -1
        // Example: rating 3 for asset 10 with isUpdateUserRateWithAssetRate false sends 3 to the
        // template and, if asset 10 is loaded, replaces its rating. With the flag true, the
        // asset's own rating is passed instead. A null rating stores -1 and leaves the asset
        // rating untouched.
        this.userRating = rating ?: -1

        //Update assetResponse data
        val userRateOrDefaultAssetRate = getUserRateOrDefaultAssetRate(this.userRating, assetResponse)
        baseFragment?.updateUserRating(internalAssetId, userRateOrDefaultAssetRate)

        val isCurrentAsset = assetResponse?.data?.asset?.id == internalAssetId
        if (isCurrentAsset && this.userRating > 0) {
            assetResponse?.data?.asset?.setRating(userRateOrDefaultAssetRate.toFloat())
        }
    }

    override fun updateAccountAssetInfo(accountAssetInfoResponse: AccountAssetInfoResponse?) {
        // Replaces the stored account info and passes it on to the template.
        this.accountAssetInfoResponse = accountAssetInfoResponse
        baseFragment?.updateAccountAssetInfoResponse(accountAssetInfoResponse)
    }

    override fun updateAccountEpisodesInfo(accountEpisodesInfoResponse: AccountEpisodesInfoResponse?) {
        this.accountEpisodesInfoResponse = accountEpisodesInfoResponse
    }

    override fun setCanUpdateFavourite(canUpdateFavourite: Boolean?) {
        // A null value locks the favourite toggle, the same as false.
        this.canUpdateFavourite = canUpdateFavourite ?: false
    }

    override fun onCheckEntitlements(assetEntitlementResponse: AssetEntitlementResponse?) {
        // Stored for the play and button checks, and passed on to the template.
        this.assetEntitlementResponse = assetEntitlementResponse
        baseFragment?.onCheckEntitlements(assetEntitlementResponse)
    }

    override fun updateStaticText(terms: String?, policy: String?) {
    }

    //region Parental Control Handling

    override fun onPinCheck(successful: Boolean?, message: String?) {
        // A correct PIN dismisses the popup and then plays: the single asset through its stream
        // when no episode list is held, or otherwise the episode stored by
        // checkForSeriesParentalControl. A wrong PIN shows the message and asks again.
        if (successful == true) {
            if (popupWindow?.isShowing == true) {
                popupWindow?.dismiss()
            }

            if (episodesToPlay == null) {
                checkStreamsAndGotoPlayer(true)
            } else {
                playEpisodes(assetIdToPlay)
            }
        } else {
            showToastMessage(message)
            displayPinPopup()
        }
    }

    override fun onPinCheckForEpisodes(successful: Boolean?, message: String?,
                                       episodesList: List<Contents>?, positionToShow: Int?,
                                       episode: Contents?) {
        // The same handling for an episode picked from a list. Success selects the episode;
        // failure reopens the list popup with the same list, position and episode.
        if (successful == true) {
            if (popupWindow?.isShowing == true) {
                popupWindow?.dismiss()
            }
            onClickEpisodeDetails(true, episodesList, positionToShow, episode)
        } else {
            showToastMessage(message)
            displayPinPopupForEpisodeList(episodesList, positionToShow, episode)
        }
    }

    fun onClickEpisodeDetails(episodesList: List<Contents>?, positionToShow: Int) {
    }

    override fun onMoreEpisodes(newEpisodes: List<Contents>?, nextUrl: String?) {
        // Example: stored link p2 and response link p3 give p3, while a response repeating p2
        // gives null and ends paging. A stored null stays null. The loading guard is released in
        // all cases.
        nextEpisodesUrl = if (nextEpisodesUrl != null && nextEpisodesUrl != nextUrl) nextUrl else null
        isLoadingEpisodes = false
        baseFragment?.onMoreEpisodes(newEpisodes, nextUrl)
    }

    //endregion

    override fun onPopupDismiss() {
    }

    override fun onFavouriteAdd() {
        // Every favourite outcome releases the presenter's favourite subscription in the same way.
        // Added, removed and failed cases are not told apart here.
        presenter?.detachFavouriteDisposable(this)
    }

    override fun onFavouriteRemoved() {
        presenter?.detachFavouriteDisposable(this)
    }

    override fun onFavouriteFailed() {
        presenter?.detachFavouriteDisposable(this)
    }

    fun onSearchItemClicked() {
    }

    fun onSeasonAdapterSet() {
    }

    override fun onStripeCustomerId(stripeCustomerIdResponse: StripeCustomerIdResponse?, card: Card?) {
    }

    override fun showToastMessage(message: String?) {
        // The previous toast is cancelled even when the new message is null. A message equal to
        // either localised login-required string also opens login, so play and button paths that
        // show it send the user to sign in.
        toast?.cancel()
        toast = Toast.makeText(this, message, Toast.LENGTH_SHORT)
        toast?.show()
        if (message != null) {
            if (message == presenter?.loadString(getString(R.string.login_required_key))
                || message == presenter?.loadString(getString(R.string.login_required_playback_key))
            ) {
                startLoginActivity()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the search item is handled here; every item still goes on to the base
        // implementation.
        if (item.itemId == R.id.search) {
            startSearchView(item)
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * To add a single listener for rating.
     */
    fun showRatingOnTouch() {
        // Logged-in users get the star popup, filled in with userRating, when none is showing and
        // an asset is loaded. Everyone else sees the login-required toast, which also opens login.
        if (presenter != null && presenter!!.isUserLoggedIn()) {
            if (popupWindow?.isShowing == false) {
                if (isRatingAllowed && assetResponse != null)
                    popupWindow = PopupUtils
                        .showPopupStarRating(
                            this,
                            assetResponse?.dataAsset?.name,
                            this@DetailsActivity,
                            presenter as BasePresenter?, userRating
                        )
            }
        } else
            showToastMessage(presenter?.loadString(getString(R.string.login_required_key)))
    }

    /**
     * Display the rating bar if popup is not displayed
     */
    fun showRatingBar(currentContent: Contents?) {
        // A null popupWindow blocks the popup here. The popup is filled in with the current
        // content's name and the stored rating.
        if (popupWindow != null && !popupWindow!!.isShowing) {
            if (currentContent != null) {
                popupWindow = PopupUtils.showPopupStarRating(this,
                        currentContent.name, this, presenter as BasePresenter?, userRating)
            }
        }
    }

    /**
     * View all page for the episodes
     */
    fun launchViewAllActivity(scaleType: String?, seasonName: String?, assetName: String?)
    {
        // Passes the current next-page link and accessibility ids. The result comes back under
        // VIEW_ALL_REQUEST_CODE, and onActivityResult refreshes the link from it.
        val intent = Intent(this, ViewAllEpisodesActivity::class.java)
        intent.putExtra("ARG_NEXT_URL", nextEpisodesUrl)
        intent.putExtra("ARG_SCALE_TYPE", scaleType)
        intent.putExtra("ARG_SHOW_NAME", assetName)
        intent.putExtra("ARG_SEASON_NAME", seasonName)
        intent.putExtra(ARG_ACCESSIBILITY_IDS, Parcels.wrap(accessibilityIDs))
        startActivityForResult(intent, VIEW_ALL_REQUEST_CODE)
    }
/***************************************************************************************************
 *                          Play button callbacks                                                  *
 ***************************************************************************************************/

    fun playTrailer() {
        Log.d(javaClass.simpleName, "Playing trailer ")

        // When trailers need login, logged-out users get the login-required toast, which also
        // opens login. Nothing is played.
        val authToPlay = LocalConfigUtils.requiresAuthToPlayTrailers()
        if (authToPlay && presenter?.isUserLoggedIn() == false) {
            showToastMessage(presenter?.loadString(getString(R.string.login_required_playback_key)))
            return
        }

        // With a cast session, a stream already typed trailer is cast at the bookmark. Otherwise
        // the asset's trailer stream is requested.
        if (isCastSessionAvailable()) {
            if (stream?.type == "trailer") {
                stream?.let {
                    castVideo(
                        it.createPlayVideoParams(
                            bookmark,
                            assetResponse?.dataAsset
                        )
                    )
                }
            } else {
                presenter?.getStream(
                    assetResponse?.data?.asset?.id?.toString(),
                    assetResponse?.data?.asset?.getStreamFromType("trailer")?.id,
                    currentEpisode
                )
            }
        } else {
            // Without a player type, the trailer stream is requested. When displayStream then gets
            // a trailer with a player type, it calls this method again, and this branch launches
            // the player in trailer mode without expecting a result.
            if (playerType.isNullOrEmpty()) {
                presenter?.getStream(
                    assetResponse?.data?.asset?.id?.toString(),
                    assetResponse?.data?.asset?.getStreamFromType("trailer")?.id,
                    currentEpisode
                )
            } else {
                val intent = PlayerActivity.createIntent(this)
                intent.putExtra("ARG_VIDEOS", Parcels.wrap(listForPlayer(true)))
                intent.putExtra("ARG_PLAYER_TYPE", playerType)
                intent.putExtra("ARG_TRAILER_MODE", true)
                intent.putExtra("ARG_ASSET_TYPE", detailsAssetParams?.assetType)
                startActivity(intent)
            }
        }
    }

    private fun playVideo() {
        //episode play action
        currentEpisode?.let { episode ->
            if (!checkForMoviesParentalControl()) {
                // Three cases are tried in order: a selected episode, a series with no selected
                // episode, and a movie or single episode. For a selected episode, the movie and
                // series PIN checks run first, and the method returns whether or not playback
                // starts.
                if (!checkForSeriesParentalControl(episodesToPlay, assetIdToPlay)) {
                    val episodesList = mutableListOf<Contents?>()
                    episodesList.add(episode)
                    playEpisodes(episode.id)
                }
            }
            return
        }
        //series play action
        assetResponse?.data?.asset?.let { currentAsset ->
            if (!currentAsset.isMovie) {
                // A series without a selected episode plays the first non-null episode of its
                // playlist. An empty playlist does nothing.
                val episodePlaylist = assetResponse?.episodePlaylist
                if (episodePlaylist?.isNotEmpty() == true) {
                    // Takes the id of the first non-null entry. If none is found, the default 0 is
                    // used.
                    val targetId: Int? = ListUtils.findFirstAndTransform(episodePlaylist, { it != null }, { it.id }, 0)

                    if (!checkForSeriesParentalControl(episodePlaylist, targetId)) {
                        playEpisodes(targetId)
                    }
                }
                return
            }
        }

        //movie play action
        assetResponse?.data?.asset?.getStreamFromType("stream")?.let {
            // Check if user is logged in when requires authentication
            if (LocalConfigUtils.requiresAuthToPlayFullVideo()
                && presenter?.isUserLoggedIn() == false
            ) {
                showToastMessage(presenter?.loadString(getString(R.string.login_required_playback_key)))
                return
            }

            // Check if content is entitled for non free videos
            if (assetResponse?.dataAsset?.isFreeToPlay == false
                && assetEntitlementResponse?.data.isNullOrEmpty()
            ) {
                showToastMessage(presenter?.loadString(getString(R.string.not_entitled)))
                return
            }

            // When the asset has no "stream" entry this whole block is skipped and the generic
            // error toast shows. Every path inside it, including the early returns, avoids that
            // toast.
            if (!checkForMoviesParentalControl()) {
                if (assetResponse?.data?.asset?.isMovie == true || assetResponse?.data?.asset?.isEpisode == true) {
                    presenter?.getStream(
                        assetResponse?.data?.asset?.id?.toString(),
                        assetResponse?.data?.asset?.getStreamFromType("stream")?.id,
                        currentEpisode
                    )
                }
            }
        } ?: showToastMessage(presenter?.loadString(getString(R.string.error_occurred_key)))
    }

    private fun startOtherApp(url: String) {
        // FLAG_ACTIVITY_NEW_TASK opens the URL in its own task. When no app can handle it, an
        // alert with the localised not-installed text is shown instead of crashing.
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(url)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            PopupUtils.displayAlertDialog(
                this,
                presenter?.loadString(getString(R.string.not_installed)),
                "Ok",
                null,
                null, null
            )
        }
    }

    private fun checkStreamsAndGotoPlayer(isPinCheckSuccessful: Boolean) {
        // With a stream already held, the player starts at once. Otherwise a stream is requested
        // for a movie or single episode, which passes on the PIN result, or for the current
        // episode, which does not.
        if (stream != null) {
            goToPlayer(isPinCheckSuccessful)
        } else if (assetResponse?.data?.asset?.isMovie == true || assetResponse?.data?.asset?.isEpisode == true) {
            presenter?.getStream(
                assetResponse?.data?.asset?.id?.toString(),
                assetResponse?.data?.asset?.getStreamFromType("stream")?.id,
                currentEpisode, isPinCheckSuccessful
            )
        } else if (currentEpisode != null) {
            presenter?.getStream(
                currentEpisode?.id.toString(),
                currentEpisode?.getStreamFromType("stream")?.id,
                currentEpisode
            )
        }
    }

    private fun goToPlayer(isPinSuccessful: Boolean) {
        // With a cast session and a stream, the stream is cast at the bookmark and the player is
        // not opened. Otherwise PlayerActivity starts without expecting a result.
        if (isCastSessionAvailable()) {
            stream?.let {
                castVideo(it.createPlayVideoParams(bookmark, assetResponse?.dataAsset))
                return
            }
        }
        val intent = PlayerActivity.createIntent(this)
        intent.putExtra("ARG_VIDEOS", Parcels.wrap(listForPlayer(false)))
        intent.putExtra("ARG_PLAYER_TYPE", playerType)
        intent.putExtra("ARG_ASSET_TYPE", detailsAssetParams?.assetType)
        intent.putExtra("ARG_PLAYER_LAYOUT", Parcels.wrap(playerLayout))
        intent.putExtra("ARG_IS_PIN_SUCCESSFUL", isPinSuccessful)
        //complete player params
        startActivity(intent)
    }

    //region parental control popups

    private fun displayPinPopup() {
        // All labels come from the presenter's string lookup. The entered PIN comes back through
        // onPinInserted.
        popupWindow = PopupUtils.displayInsertPinPopup(
            this,
            presenter?.loadString(getString(R.string.insert_pin_key)),
            presenter?.loadString(getString(R.string.pin_key)),
            presenter?.loadString(getString(R.string.confirm)),
            presenter?.loadString(getString(R.string.cancel)),
            presenter?.loadString(getString(R.string.pin_length_wrong_key)),
            this,
            ParentalControlPopupAccessibilityIDs.createAccessibilityIDs(
                PlaybackPinParentalControlAccessibilityIDs.createAccessibilityIDs(this)
            )
        )
    }

    private fun displayPinPopupForEpisodeList(episodesList: List<Contents>?,
                                              positionToShow: Int?, episode: Contents?) {
        // A null position is passed as -1. The entered PIN returns with the same list, position
        // and episode through the four-argument onPinCheck.
        popupWindow = PopupUtils.displayInsertPinPopupForSeriesClick(
            this,
            episodesList,
            positionToShow ?: -1,
            episode,
            presenter?.loadString(getString(R.string.insert_pin_key)),
            presenter?.loadString(getString(R.string.pin_key)),
            presenter?.loadString(getString(R.string.confirm)),
            presenter?.loadString(getString(R.string.cancel)),
            presenter?.loadString(getString(R.string.pin_length_wrong_key)),
            this
        )
    }

    //endregion parental control popups

    /*region conditional buttons support */
    fun onItemClicked(widget: BasicWidget?, playlistId: String?, position: Int?, clickedContent: Contents?) {
        // Opens the clicked item through the app's shared click handler. When stacking of details
        // pages is off, this page closes.
        AppUtils.dealWithItemClick(null, this, clickedContent)
        if (!LocalConfigUtils.detailsStackEnabled()) {
            finish()
        }
    }

    fun loadMore(widget: BasicWidget?, playlistId: String?, nextPageUrl: String?) {
        // The playlist id is not sent; the widget and next-page link are enough for the presenter
        // to load the next page.
        presenter?.loadMoreForPlaylist(widget, nextPageUrl)
    }

    fun onConditionalButtonItemClicked(buttonItem: AssetLayout.ConditionalButtonImpl?, currentContent: Contents?) {
        // A missing button or action becomes an empty name, which falls into the unknown-action
        // toast.
        dealWithAPIButtonClick(buttonItem?.action ?: "", currentContent)
    }

    private fun dealWithAPIButtonClick(apiButton: String, currentContent: Contents?) {
        // Maps a button action name to its flow. Unknown names, including an empty one, show a
        // toast containing the name.
        val content = assetResponse?.dataAsset
        when (apiButton) {
            "play" -> {
                playVideo()
            }
            "download" -> {
                // A series downloads the selected episode, or the whole asset when no episode is
                // selected. Anything else downloads the asset.
                val contentToDownload = if (content?.isSeries == true) {
                    episodeToPlay
                } else {
                    null
                } ?: content

                // Set Episodes List before downloading it.
                if (content?.isSeries == true) {
                    // Series episodes are attached to the asset before the download starts.
                    DetailsUtils.setEpisodesList(assetResponse?.episodePlaylist, content)
                }

                onDownloadButtonClick(contentToDownload)
            }
            "buy" -> {
                // buy, purchase and rent all open the same popup for the asset.
                PopupUtils.showSubscribeBuyRentPopup(this, content, this)
            }
            "purchase" -> {
                PopupUtils.showSubscribeBuyRentPopup(this, content, this)
            }
            "rent" -> {
                PopupUtils.showSubscribeBuyRentPopup(this, content, this)
            }
            "subscribe" -> {
                // With no presenter, an anonymous user or a logged-out user, the login-required
                // toast shows and opens login. Otherwise the subscription dialog opens.
                if (presenter == null || presenter!!.isAnonymousUser() || presenter?.isUserLoggedIn() == false) {
                    showToastMessage(presenter?.loadString(getString(R.string.login_required_key)))
                } else {
                    startSubscribeFlow(currentContent)
                }
            }
            "trailer" -> {
                playTrailer()
            }
            "favorite" -> {
                if (presenter?.isUserLoggedIn() == true) {
                    if (canUpdateFavourite) {
                        // The toggle is locked before the request, and updateFavourite unlocks it.
                        // Analytics is logged only when adding.
                        canUpdateFavourite = false
                        val assetId = content?.id ?: -1
                        if (isFavourite()) {
                            presenter?.removeFavourite(assetId)
                        } else {
                            presenter?.setFavourite(assetId)
                            if (content != null) {
                                val bundle = Bundle()
                                bundle.putString("item_title", content.name)
                                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, content.type)
                                mFirebaseAnalytics?.logEvent(
                                    "add_to_favourites",
                                    bundle
                                )
                            }
                        }
                    }
                } else {
                    showToastMessage(presenter?.loadString(getString(R.string.login_required_key)))
                }
            }
            "rate" -> {
                // The rating popup opens only for a logged-in user, when none is showing and
                // content is given.
                if (presenter?.isUserLoggedIn() == true) {
                    if (popupWindow?.isShowing == false) {
                        if (currentContent != null) {
                            popupWindow = PopupUtils
                                .showPopupStarRating(
                                    this,
                                    currentContent.name,
                                    this,
                                    presenter as BasePresenter?, userRating
                                )
                        }
                    }
                } else {
                    showToastMessage(presenter?.loadString(getString(R.string.login_required_key)))
                }
            }
            "share" -> {
                // Shares the asset's name and link, but logs the clicked content's type to
                // analytics.
                generateShareIntent(
                    content?.name, content?.socialUrl,
                    currentContent?.type
                )
            }
            "signin" -> {
                startLoginActivity()
            }
            "more_info" -> {
                val layout = assetResponse?.data?.screen?.layout
                // This local flag shadows the field. Rating in the popup is allowed only when the
                // profile features setting for rating equals 1.
                val isRatingAllowed = (presenter?.appSettings?.userConfigurations?.profileFeatures?.rating == 1)
                PopupUtils.showMoreInfoPopup(this,
                    layout,
                    content,
                    episodeToPlay,
                    isRatingAllowed, presenter as BasePresenter?)
            }
            else -> showToastMessage("TODO: $apiButton")
        }
    }

    /**
     * Transform FAB button action to known one
     * @param fabButton Fab button model used to perform action
     */
    fun onFabButtonItemClicked(fabButton: AssetLayout.ConditionalButtonImpl?, currentContent: Contents?) {
        val fabButtonAction = fabButton?.action ?: ""
        // FAB buttons use the same action names and handling as the conditional buttons.
        dealWithAPIButtonClick(fabButtonAction, currentContent)
    }

    /*endregion conditional buttons support*/

    /*region Episodes*/

    fun onClickEpisodeDetails(isPinVerified: Boolean?, episodesList: List<Contents>?, positionToShow: Int?, episode: Contents?) {
        // Selects the episode through setCurrentEpisode. The PIN flag and position are not needed
        // for that.
        setCurrentEpisode(episodesList, episode)
    }

    fun onPlayEpisodeItemClicked(episodesList: List<Contents>?, assetIdToPlay: Int, currentContent: Contents?) {
        // Checks run in order: the episode must be in the list, a paid episode needs a logged-in
        // non-anonymous user, it must be sellable or entitled, and a paid episode without
        // entitlements offers a subscription. Only then is the PIN checked and the episode played.
        val episode = ListUtils.findFirstOrNull(episodesList) {
            it.id == assetIdToPlay
        } ?: return

        if (!episode.isFreeToPlay) {
            // Example: with no presenter, both comparisons hold, so the user counts as logged in.
            val isUserLoggedIn = presenter?.isUserLoggedIn() != false && presenter?.isAnonymousUser() != true

            if (!isUserLoggedIn) {
                PopupUtils.showPopupPlaybackUnavailable(
                    this, PopupUtils.PopupPlaybackType.SIGN_IN,
                    object : PopupUtils.PlaybackUnavailableCallbacks {
                        override fun onAccept() {
                            startLoginActivity()
                        }

                        override fun onCancel() {
                        }
                    })

                return
            }
        }

        // This check runs even for free episodes: an episode with no store products and an empty
        // entitlement list shows not-entitled.
        if (!episode.areStoreProductsAvailable()
                && assetEntitlementResponse?.data?.isEmpty() == true) {
            showToastMessage(presenter?.loadString(getString(R.string.not_entitled)))
            return
        }

        // A paid episode with an empty entitlement list offers a subscription instead of playing.
        if (!episode.isFreeToPlay && assetEntitlementResponse?.data?.isEmpty() == true) {

            PopupUtils.showPopupPlaybackUnavailable(
                this, PopupUtils.PopupPlaybackType.SUBSCRIBE,
                object : PopupUtils.PlaybackUnavailableCallbacks {
                    override fun onAccept() {
                        startSubscribeFlow(currentContent)
                    }

                    override fun onCancel() {
                    }
                })

            return
        }

        if (!checkForSeriesParentalControl(episodesList, assetIdToPlay)) {
            playEpisodes(assetIdToPlay)
        }
    }

    /** New Subscription Flow */
    fun startSubscribeFlow(currentContent: Contents?) {
        // The dialog closes itself only after a successful subscription, which also reloads the
        // page. A failed result leaves it open.
        val subscriptionDialog = SubscriptionsDialogFragment.newInstance(currentContent)
        subscriptionDialog.setOnSubscriptionCallback(object : SubscriptionsDialogFragment.OnSubscriptionCallback {
            override fun onSubscribed(isSubscribed: Boolean) {
                if (isSubscribed) {
                    // The asset is loaded again, with the entitlement that the subscription gives.
                    refreshContent()
                    subscriptionDialog.dismiss()
                }
            }
        })
        subscriptionDialog.show(this.supportFragmentManager, "subscription_dialog")
    }

    fun startLoginActivity() {
        val intent = Intent(this, LoginActivity::class.java)
        // The OAuth screen replaces the login screen when presentOAuth says so. Either way the
        // result arrives in loginLauncher.
        if (OAuthEmptyActivity.presentOAuth()) {
            intent.setClass(this, OAuthEmptyActivity::class.java)
        }
        loginLauncher?.launch(intent)
    }

    private fun playEpisodes(assetIdToPlay: Int?) {
        // The playlist is rebuilt from the whole episode list. An episode without an image gets
        // the literal "no image".
        playlist = mutableListOf()
        episodesToPlay?.forEach {
            playlist?.add(
                PlayerContent(
                    it.id.toString(),
                    if (it.image == null) "no image" else it.image?.imageUrl,
                    it.name,
                    it.playlistId,
                    false,
                    false,
                    false,
                    it
                )
            )
        }

        // Marks episode playback before the stream request, so the displayStream that follows
        // takes the episode branch.
        isEpisode = true
        val episode = ListUtils.findFirstOrNull(episodesToPlay) {
            it != null && it.id == assetIdToPlay
        }

        // The episode must be in the list and have a "stream" entry. Otherwise onError(null) shows
        // the generic toast.
        if (episode?.getStreamFromType("stream") != null) {
            presenter?.getStream(
                episode.id.toString(),
                episode.getStreamFromType("stream")?.id, episode
            )
        } else {
            onError(null)
        }
    }

    /**
     * Download selected Episode
     * @param currentEpisode currentEpisode selected
     */
    fun onDownloadEpisodeItemClicked(currentEpisode: Contents?) {
        // apply changes the passed episode itself, attaching the loaded series when it is an
        // episode. A null episode is ignored by onDownloadButtonClick.
        val downloadContent = currentEpisode?.apply {
            if (isEpisode) {
                setSeries(assetResponse?.dataAsset)
            }
        }

        onDownloadButtonClick(downloadContent)
    }

    /**
     * Share selected Episode
     * @param currentEpisode currentEpisode selected
     */
    fun onShareEpisodeItemClicked(currentEpisode: Contents?) {
        generateShareIntent(currentEpisode?.name, currentEpisode?.socialUrl, currentEpisode?.type)
    }

    /**
     * Load Season's episode for selected season
     * @param content content selected
     */
    fun onLoadSeasonAItemClicked(content: Contents?, position: Int, totalSize: Int) {
        // The season's own id is the season id, and page 1 is requested with totalSize items. The
        // layout id comes from the first item of the second screen block, or is -1.
        presenter?.loadEpisodes(
            content?.seriesId,
            content?.id ?: -1,
            1,
            totalSize,
            assetResponse?.data?.screen?.blocks?.get(1)?.content?.get(0)?.layout?.id ?: -1,
            true
        )
    }

    /**
     * Load Season's episode for selected season (Used for Episode's detail page G)
     * @param content content selected
     */
    fun onLoadSeasonItemClicked(content: Contents?, position: Int, totalSize: Int)
    {
        if (content == null)
        {
            return
        }
        // For an episode, seasonId must hold a decimal integer, or parseInt throws. For a season,
        // its own id is used.
        val testEpisodeId = if (content.isEpisode) {
            Integer.parseInt(content.seasonId)
        } else {
            content.id
        }

        presenter?.loadEpisodes(
            content.seriesId,
            testEpisodeId,
            1,
            totalSize,
            assetResponse?.data?.screen?.blocks?.get(1)?.content?.get(0)?.layout?.id ?: -1,
            false
        )
    }

    /**
     * Download selected season
     * @param currentEpisode currentEpisode selected
     */
    fun onDownloadSeasonItemClicked(currentEpisode: Contents?) {
        // Only shows a fixed toast; no download starts.
        showToastMessage("season download")
    }

    /**
     * Share selected season
     * @param currentEpisode currentEpisode selected
     */
    fun onShareSeasonItemClicked(currentEpisode: Contents?) {
        // Same as sharing an episode, with the season's name, link and type.
        generateShareIntent(currentEpisode?.name, currentEpisode?.socialUrl, currentEpisode?.type)
    }

    private fun listForPlayer(isTrailer: Boolean): List<PlayerContent> {
        // Builds a one-item list for the player. Example, not a trailer: with isEpisode set and
        // assetIdToPlay 5 found in the list, episode 5 is used; otherwise the current episode;
        // otherwise the loaded asset. A trailer always uses the loaded asset.
        val content: MutableList<PlayerContent> = mutableListOf()

        val episode = if (!isTrailer) {
            ListUtils.findFirstOrNull(episodesToPlay) {
                it != null && it.id == assetIdToPlay
            }.let {
                if (isEpisode && it != null) {
                    it
                } else {
                    null
                }
            } ?: if (currentEpisode != null) currentEpisode else null
        } else {
            null
        } ?: assetResponse?.dataAsset

        // An item without an image gets the literal "no image". The trailer flag tells the player
        // which mode to use.
        content.add(
            PlayerContent(
                episode?.id.toString(),
                if (episode?.image == null) "no image" else episode.image?.imageUrl,
                episode?.name,
                episode?.getFormattedMultipleInfoFields(true),
                episode?.playlistId,
                "",
                false,
                isTrailer,
                false,
                episode
            )
        )
        return content
    }

    /*endregion Episodes*/

    override fun onContentRated(rating: Float) {
        // The rating sent to the presenter goes through MathUtils.upscaleRating. The analytics
        // event logs the popup rating truncated to an integer.
        presenter?.setUserRating(
                assetResponse?.dataAsset?.id ?: -1,
                MathUtils.upscaleRating(rating).toInt())

        val bundle = Bundle()
        bundle.putInt("stars", rating.toInt())
        bundle.putString("item_title", assetResponse?.dataAsset?.name)
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, assetResponse?.dataAsset?.type)
        mFirebaseAnalytics?.logEvent("rating", bundle)
    }

    override fun onPinInserted(pin: String) {
        // The presenter checks the PIN and answers through onPinCheck(successful, message).
        presenter?.checkParentalPin(pin)
    }

    override fun onPinCheck(pin: String, episodesList: List<Contents>?, positionToShow: Int, episode: Contents?) {
        // The list version returns through onPinCheckForEpisodes with the same list, position and
        // episode.
        presenter?.checkParentalPinForEpisodes(pin, episodesList, positionToShow, episode)
    }

    /*region Functionality*/
    private fun buildTitle(assetType: String?, screenType: String?): String {
        // Example: page G, F or H with asset type "episodes" gives the localised episodes label,
        // and any unrecognised type gives the movies label. Page A, an unknown page, an empty type
        // or no presenter gives an empty string.
        var title = ""
        if (!TextUtils.isEmpty(assetType) && screenType != null) {
            when {
                screenType.equals(resources.getString(R.string.details_page_a), ignoreCase = true) ->
                    title = ""

                screenType.equals(resources.getString(R.string.details_page_g), ignoreCase = true) || screenType.equals(resources.getString(R.string.details_page_f), ignoreCase = true) || screenType.equals(resources.getString(R.string.details_page_h), ignoreCase = true) ->
                    if (presenter != null) {
                        var titleResId = 0
                        when {
                            assetType.equals("series", ignoreCase = true) -> titleResId =
                                R.string.asset_type_series
                            assetType.equals("episodes", ignoreCase = true) -> titleResId =
                                R.string.asset_type_episodes
                            assetType.equals("channels", ignoreCase = true) -> titleResId =
                                R.string.asset_type_channels
                            else -> titleResId = R.string.asset_type_movies
                        }
                        title = presenter!!.loadString(resources.getString(titleResId)) ?: ""
                    }
                else -> //Unknown page
                    title = ""
            }
        }

        return title
    }

    /**
     * Returns "Series" only on pages H or F when the params say the asset type is series;
     * otherwise an empty string.
     */
    @Suppress("unused")
    private fun checkForSeriesTitle(): String {
        return if (screenType.equals(resources.getString(R.string.details_page_h), ignoreCase = true)
                || screenType.equals(resources.getString(R.string.details_page_f), ignoreCase = true))
        {
            if (detailsAssetParams?.isAssetTypeSeries() == true)
            {
                "Series"
            } else {
                ""
            }
        } else {
            ""
        }
    }

    private fun sendPlayerFinishBroadcast() {
        // Sent through LocalBroadcastManager, so only receivers inside this app get
        // ACTION_PLAYER_FINISH.
        val broadcastIntent = Intent(PlayerActivity.ACTION_PLAYER_FINISH)
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent)
    }

    private fun checkForSeriesParentalControl(episodesList: List<Contents>?, assetIdToPlay: Int?): Boolean {
        // When a PIN is needed, the list and id are stored first, so a successful onPinCheck plays
        // that episode. true tells the caller to stop.
        return if (ParentalControlManager.showPopupForSeries(presenter, episodesList, assetIdToPlay)) {
            baseFragment?.episodesToPlay = episodesList ?: emptyList()

            episodesToPlay = episodesList
            this.assetIdToPlay = assetIdToPlay ?: -1
            displayPinPopup()
            true
        } else {
            false
        }
    }

    private fun checkForMoviesParentalControl(): Boolean {
        // Returns true after opening the PIN popup, so the caller stops until onPinCheck succeeds.
        return if (ParentalControlManager.showPopupForMovies(presenter, assetResponse)) {
            displayPinPopup()
            true
        } else {
            false
        }
    }

    private fun checkForSeriesEpisodesList(episodesList: List<Contents>?,
                                           positionToShow: Int, episode: Contents?): Boolean {
        // Uses the movie rule for the loaded asset, but opens the list popup so the answer keeps
        // the episode context.
        return if (ParentalControlManager.showPopupForMovies(presenter, assetResponse)) {
            displayPinPopupForEpisodeList(episodesList, positionToShow, episode)
            true
        } else {
            false
        }
    }

    //endregion

    /*region Billing*/

    override fun onPurchaseUpdated(result: BillingState?, purchases: MutableList<PurchaseItem>?) {
        // A purchase is sent on only for an OK result with a loaded asset, at least one purchase,
        // and a stored product that has a Google Play gateway. Only the first purchase is sent,
        // with an empty fourth string argument.
        if (result == BillingState.OK) {
            val content = assetResponse?.dataAsset
            if (content != null && purchases != null && purchases.isNotEmpty() &&
                storeProductIds != null && storeProductIds?.googlePlayGateway != null) {

                paymentMethodsPresenter?.performPurchase(
                    content.id.toString(),
                    storeProductIds?.productType,
                    storeProductIds?.googlePlayGateway?.gateway ?: "",
                    storeProductIds?.productId,
                    "",
                    purchases[0]
                )
            }
        } else {
            presenter?.loadString(getString(R.string.error_occurred_key))
        }
    }

    override fun onSubscriptionSuccess(successResponse: SuccessResponse?, purchaseItem: PurchaseItem?) {
        // After the server confirms the subscription, the purchase is acknowledged with Google
        // Play. A null item is skipped.
        billing { billingManager ->
            purchaseItem?.let { billingManager?.acknowledgePurchase(it) }
        }
    }

    /*endregion  */

    /* region Subscribe Buy Rent Flow  */

    /* Opens google play bill popup */
    override fun onSubscribeBuyRentItemClicked(
        storeProductIds: StoreProductIds?,
        popUpListener: PopupUtils.PopUpDismissCallBack?
    ) {
        // The product type is matched case-insensitively, using the default locale for
        // lower-casing. The gateway's product id, or an empty string, is the key given to billing.
        val productType = storeProductIds?.productType

        val googlePlayGateway = storeProductIds?.googlePlayGateway
        val gatewayKey = googlePlayGateway?.productId ?: ""
        if (productType != null) {
            when (productType.toLowerCase()) {
                "svod" -> {
                    if (googlePlayGateway != null) { // for SVOD a google play gateway must be returned by the CMS
                        this.storeProductIds = storeProductIds
                        billing { billingManager ->
                            billingManager?.subscribe(this, gatewayKey)
                            // Only subscriptions dismiss the popup once billing starts. Buy and
                            // rent leave it open.
                            popUpListener?.dismiss()
                        }
                    } else {
                        showToastMessage("Google play gateway not found")
                    }
                }
                "buy", "rent" -> {
                    if (googlePlayGateway != null) { // for buy or rent a google play gateway must be returned by the CMS
                        this.storeProductIds = storeProductIds
                        billing { billingManager ->
                            billingManager?.purchase(this, gatewayKey)
                        }
                    } else {
                        showToastMessage("Google play gateway not found")
                    }
                }
                else -> {
                    showToastMessage("TransactionHistory type not found.")
                }
            }
        } else {
            showToastMessage("Store product IDs not found.")
        }
    }

    /*endregion*/

    /*region Buttons*/

    private fun onDownloadButtonClick(content: Contents?) {
        // A null content does nothing.
        if ((content == null)) {
            return
        }

        // A series on page G opens the episode list in download mode. Everything else goes to the
        // video features view, which is the current template fragment.
        if (assetResponse?.layout?.isDetailsG == true && assetResponse?.dataAsset?.isSeries == true) {
            launchViewAllEpisodes()
        } else {
            videoFeaturesView?.handleDownloadButtonClick(content)
        }
    }

    private fun launchViewAllEpisodes() {
        // Download mode passes the next-page link, the playlist widget's resize type if present,
        // and the asset name. No result is expected.
        val intent = Intent(this, ViewAllEpisodesActivity::class.java)
        intent.putExtra("ARG_NEXT_URL", nextEpisodesUrl)
        assetResponse?.episodePlaylistWidget?.layout?.let {
            intent.putExtra("ARG_SCALE_TYPE", it.imageResizeType)
        }
        intent.putExtra("ARG_IS_DOWNLOAD", true)
        intent.putExtra("ARG_SHOW_NAME", detailsAssetParams?.assetName)
        startActivity(intent)
    }

    private fun generateShareIntent(assetTitle: String?, assetUrl: String?, contentType: String?) {
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        // Example: a localised share text of "{{TITLE}} now" with the title Film becomes "Film
        // now". A null title removes the placeholder. The link itself goes in EXTRA_TEXT.
        val shareSubject = presenter?.loadString(getString(R.string.share_action_message))?.replace("{{TITLE}}", assetTitle ?: "")
        shareIntent.putExtra(Intent.EXTRA_TEXT, assetUrl)
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject)
        shareIntent.putExtra(Intent.EXTRA_TITLE, shareSubject)
        startActivity(Intent.createChooser(shareIntent, presenter?.loadString(getString(R.string.share_action_title))))
        // Log to firebase
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.METHOD, "not set")
        bundle.putString("item_title", assetTitle)
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType)
        // Account profile tokens are added to the share event before it is logged.
        presenter?.addAccountProfileTokens(bundle)
        mFirebaseAnalytics?.logEvent(FirebaseAnalytics.Event.SHARE, bundle)
    }
    /*endregion*/

    /**
    * Handle the activity result based on the request code and the result code
    * */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // VIEW_ALL_REQUEST_CODE and START_PLAYER_CODE are told apart only by request code. A View
        // All result also replaces the next-page link before the template sees it.
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == VIEW_ALL_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            if (baseFragment != null) {
                // Refresh the episodes request URL
                nextEpisodesUrl = data?.getStringExtra("ARG_NEXT_URL")
                baseFragment?.onActivityResult(requestCode, resultCode, data)
            }
        }

        if (requestCode == START_PLAYER_CODE && resultCode == Activity.RESULT_OK) {
            // Player results reach the template only on RESULT_OK.
            baseFragment?.onActivityResult(requestCode, resultCode, data)
        }
    }

    fun saveLastEpisode() {
        // The presenter saves episodeToPlay, which may be null.
        presenter?.saveLastEpisode(episodeToPlay)
    }

    /**
     * The template fragment also serves as the video features view. It is null while no template
     * is placed.
     */
    override val videoFeaturesView: AppVideoFeaturesView?
        get() = baseFragment as AppVideoFeaturesView?

    fun updateMultipleInfoA(tv: TextView?) {
        // Phones showing a typed asset use the A layout with a bottom margin chosen by series or
        // movie. Tablets and untyped assets fall back to updateMultipleInfo.
        val content = assetResponse?.dataAsset
        val screen = assetResponse?.data?.screen
        if (content != null && screen != null) {
            if (App.isPhone && content.type != null) {
                val marginBottom = if (content.type.equals("series", ignoreCase = true)) {
                    resources.getDimension(R.dimen.series_actors_margin_bottom)
                } else {
                    resources.getDimension(R.dimen.movies_actors_margin_bottom)
                }
                DetailsUtils.setMultipleInfoA(tv, content, accessibilityIDs, presenter, screen, marginBottom, episodeToPlay)
            } else {
                updateMultipleInfo(tv)
            }
        }
    }

    fun updateMultipleInfo(tv: TextView?) {
        val content = assetResponse?.dataAsset
        val screen = assetResponse?.data?.screen
        // Does nothing until an asset response with a screen is loaded.
        if (content != null && screen != null) {
            DetailsUtils.setMultipleInfo(tv, content, accessibilityIDs, presenter, screen, episodeToPlay)
        }
    }

    fun isEpisodeClickedFromViewAll(clicked: Boolean) {
        // Read by the next loadContents, which then shows the held response instead of fetching.
        isFromViewAll = clicked
    }

    private fun getUserRateOrDefaultAssetRate(userRating: Int, assetResponse: AssetResponse?): Int {
        val dataAsset = assetResponse?.dataAsset
        // With the flag set and an asset loaded, the asset's own rating wins over the user's.
        // Otherwise the given user rating is returned, including -1.
        return if (isUpdateUserRateWithAssetRate && dataAsset != null) dataAsset.rating.toInt() else userRating
    }

    override fun isFavouriteProcessing(): Boolean {
        // A null presenter counts as not processing.
        return presenter?.isFavouriteProcessing == true
    }

    /**
     * Reads and writes go straight to the loaded asset. Without one, reads return null and writes
     * are dropped.
     */
    override var assetType: String?
        get() = assetResponse?.dataAsset?.type
        set(value) {
            assetResponse?.dataAsset?.type = value
        }

    companion object {

        val TAG = "DetailsActivity"

        /**
         * VIEW_ALL_REQUEST_CODE and START_PLAYER_CODE must stay distinct, because onActivityResult
         * tells results apart only by these codes.
         */
        const val MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 11
        const val VIEW_ALL_REQUEST_CODE = 13
        const val START_LOGIN_ACTIVITY = 20

        const val START_PLAYER_CODE = 13244

        //region Details asset param keys

        const val ARG_ASSET_ID = "ARG_ASSET_ID"
        /**
         * These keys name both the intent extras read in onCreate and the template arguments built
         * in loadTemplate.
         */
        const val ARG_ASSET_NAME = "ARG_ASSET_NAME"
        const val ARG_ASSET_TYPE = "ARG_ASSET_TYPE"
        const val ARG_ASSET_SERIES_ID = "ARG_ASSET_SERIES_ID"
        const val ARG_ASSET_SEASON_ID = "ARG_ASSET_SEASON_ID"
        const val ARG_EPISODE_ID = "ARG_EPISODE_ID"
        const val ARG_PLAYLIST_ID = "ARG_PLAYLIST_ID"

        //endregion

        const val ARG_IS_FAVOURITE = "ARG_IS_FAVOURITE"
        /**
         * Argument keys for the state that loadTemplate passes to the template fragment.
         * ARG_ACCESSIBILITY_IDS is also used as an extra for the View All screen.
         */
        const val ARG_USER_RATING = "ARG_USER_RATING"
        const val ARG_ENTITLEMENT_RESPONSE = "ARG_ENTITLEMENT_RESPONSE"
        const val ARG_ASSET_RESPONSE = "ARG_ASSET_RESPONSE"
        const val ARG_ASSET_MAIN_RESPONSE = "ARG_ASSET_MAIN_RESPONSE"
        const val ARG_CURRENT_EPISODE = "ARG_CURRENT_EPISODE"
        const val ARG_ACCESSIBILITY_IDS = "ARG_ACCESSIBILITY_IDS"
        /**
         * Intent extra that hides the search action in the menu.
         */
        const val ARG_HIDE_SEARCH = "ARG_HIDE_SEARCH"
    }
}
