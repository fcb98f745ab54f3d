package uk.brinerix.template.mvp.details

import android.content.Context
import android.graphics.Rect
import android.util.Size
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.databinding.BindingAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.iarcuschin.simpleratingbar.SimpleRatingBar
import com.squareup.picasso.Picasso
import kotlin.math.roundToInt
import uk.brinerix.multiplayerview.videoFeaturesViews.VideoFeaturesView
import uk.brinerix.template.App
import uk.brinerix.template.R
import uk.brinerix.template.adapters.ConditionalButtonsAdapter
import uk.brinerix.template.adapters.EpisodesAdapter
import uk.brinerix.template.adapters.EpisodesAdapterDetailsF
import uk.brinerix.template.adapters.EpisodesAdapterDetailsG
import uk.brinerix.template.adapters.EpisodesAdapterDetailsH
import uk.brinerix.template.adapters.EpisodesAdapterDetailsI
import uk.brinerix.template.adapters.FabButtonsAdapter
import uk.brinerix.template.adapters.ProgressBarButtonsAdapter
import uk.brinerix.template.adapters.SeasonsAdapter
import uk.brinerix.template.adapters.SeasonsAdapterI
import uk.brinerix.template.adapters.SeasonsSpinnerAdapter
import uk.brinerix.template.models.appiumAccessibilityIDs.DetailsAccessibilityIDs
import uk.brinerix.template.models.dto.AccountEpisodesInfoResponse
import uk.brinerix.template.models.dto.AssetLayout
import uk.brinerix.template.models.dto.AssetScreen
import uk.brinerix.template.models.dto.Blocks
import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.models.dto.Playlist
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.mvp.details.template.views.DetailsBaseFragment
import uk.brinerix.template.mvp.details.widgets.CustomSpinner
import uk.brinerix.template.utils.ScreenUtils
import uk.brinerix.template.widgets.utils.ImageUtils
import uk.brinerix.template.widgets.utils.MathUtils
import uk.brinerix.template.widgets.utils.ObjectUtils
import uk.brinerix.template.widgets.widgets.interfaces.OnItemClickedListener
import uk.brinerix.template.widgets.widgets.interfaces.OnLoadMoreListener
import uk.brinerix.template.widgets.widgets.views.basic.GridCarousel

/**
 * What the details templates share: the episodes list handed between the details screen and the
 * view-all screen, the asset's metadata lines, its images sized to the screen, its button lists,
 * its seasons, episodes and related videos, and its star rating.
 */
object DetailsUtils {

    /**
     * The episodes of the series on the details screen, kept while the view-all screen shows
     * them (and pages more).
     */
    var episodesList: List<Contents>? = null
        private set

    @JvmName("episodesListOf")
    fun getEpisodesList(): List<Contents>? = episodesList

    /**
     * The asset (series) whose episodes [episodesList] holds.
     */
    var episodesAsset: Contents? = null
        private set

    /**
     * Keeps the episodes of an asset; without an asset the list stays with the asset kept
     * before (the view-all screen handing the list back).
     */
    fun setEpisodesList(episodes: List<Contents?>?, asset: Contents? = null) {
        episodesList = episodes?.filterNotNull()
        if (asset != null) episodesAsset = asset
    }

    //region metadata

    /**
     * The asset's metadata line (subtitle, length, age rating and genres); in the G and I
     * layouts, the line of the episode chosen of a series. An empty line hides the view.
     */
    fun setMultipleInfo(
        textView: TextView?,
        content: Contents,
        accessibilityIDs: DetailsAccessibilityIDs?,
        presenter: BasePresenter?,
        screen: AssetScreen,
        episode: Contents?
    ) {
        textView ?: return
        val layout = screen.layout
        val shown = if (layout != null && (layout.isDetailsG || layout.isDetailsI) && content.isSeries && episode != null) episode else content
        val info = shown.getFormattedMultipleInfoFields(true)
        textView.text = info
        textView.visibility = if (info.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * As [setMultipleInfo], with the given bottom margin (pixels) under the line.
     */
    fun setMultipleInfoA(
        textView: TextView?,
        content: Contents,
        accessibilityIDs: DetailsAccessibilityIDs?,
        presenter: BasePresenter?,
        screen: AssetScreen,
        marginBottom: Float,
        episode: Contents?
    ) {
        textView ?: return
        setMultipleInfo(textView, content, accessibilityIDs, presenter, screen, episode)
        (textView.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
            it.bottomMargin = marginBottom.roundToInt()
            textView.layoutParams = it
        }
    }

    /**
     * "S1 E2" for an episode; other assets hide the label.
     */
    fun setEpisodesListItemSeasonEpisodeLabel(textView: TextView?, episode: Contents?, presenter: BasePresenter?) {
        textView ?: return
        if (episode?.isEpisode != true) {
            textView.visibility = View.INVISIBLE
            return
        }
        textView.text = loadString(presenter, R.string.season_number_and_episode_number_label)
            .replace("{{SEASON_NUMBER}}", episode.seasonNumber.toString())
            .replace("{{EPISODE_NUMBER}}", episode.episodeNumber.toString())
        textView.visibility = View.VISIBLE
    }

    /**
     * The episode's length in minutes ("45 min"); hidden without one.
     */
    fun setDuration(textView: TextView, episode: Contents?, presenter: BasePresenter?) {
        val length = episode?.length ?: 0
        if (length <= 0) {
            textView.visibility = View.GONE
            return
        }
        textView.text = "$length ${loadString(presenter, R.string.duration_minutes_short_3)}"
        textView.visibility = View.VISIBLE
    }

    private fun loadString(presenter: BasePresenter?, stringRes: Int): String =
        (presenter ?: BasePresenter.getInstance()).loadString(App.getInstance().getString(stringRes))

    //endregion

    //region images

    /**
     * Loads the image as wide as the screen, heightToWidth (height over width, e.g. 0.5625 for
     * 16:9) setting its height, in the size asked of the image server.
     */
    fun loadImageWithResizeFullWidth(imageView: ImageView?, imageUrl: String?, scaleType: String, heightToWidth: Float) {
        imageView ?: return
        resizeAndLoadImage(imageView.context, imageView, imageUrl, scaleType, heightToWidth)
    }

    /**
     * Loads the image half as wide as the screen, 16:9.
     */
    fun loadImageWithResizeHalfWidth(imageView: ImageView?, imageUrl: String?, scaleType: String) {
        imageView ?: return
        val width = ScreenUtils.getScreenMetrics(imageView.context).widthPixels / 2
        loadImage(imageView, imageUrl, scaleType, Size(width, (width * DEFAULT_HEIGHT_TO_WIDTH).roundToInt()))
    }

    /**
     * As [loadImageWithResizeFullWidth]; gives the size the image takes, or null without a
     * context or view.
     */
    fun resizeAndLoadImage(context: Context?, imageView: ImageView?, imageUrl: String?, scaleType: String, heightToWidth: Float): Size? {
        if (context == null || imageView == null) return null
        val width = ScreenUtils.getScreenMetrics(context).widthPixels
        val ratio = if (heightToWidth > 0) heightToWidth else DEFAULT_HEIGHT_TO_WIDTH
        val size = Size(width, (width * ratio).roundToInt())
        loadImage(imageView, imageUrl, scaleType, size)
        return size
    }

    private fun loadImage(imageView: ImageView, imageUrl: String?, scaleType: String, size: Size) {
        imageView.layoutParams = imageView.layoutParams?.apply {
            width = size.width
            height = size.height
        }
        if (imageUrl.isNullOrEmpty()) return
        Picasso.get()
            .load(ImageUtils.getResizeImageUrl(imageUrl, size.width, size.height, scaleType))
            .resize(size.width, size.height)
            .centerCrop()
            .placeholder(R.drawable.placeholder_banner)
            .error(R.drawable.placeholder_banner)
            .into(imageView)
    }

    //endregion

    //region buttons

    /**
     * The asset's full buttons with their download progress, in a list down the screen.
     */
    fun setProgressBarButtonsAdapter(
        recyclerView: RecyclerView?,
        buttonList: List<AssetLayout.ConditionalButtonImpl>?,
        conditionalButtonClickListener: ConditionalButtonClickListener?,
        viewType: ProgressBarButtonsAdapter.ViewType,
        detailsUtilsView: DetailsUtilsView,
        isEntitled: Boolean?,
        content: Contents?,
        presenter: DetailsPresenter?
    ) {
        recyclerView ?: return
        if (recyclerView.layoutManager == null) {
            recyclerView.layoutManager = LinearLayoutManager(recyclerView.context, RecyclerView.VERTICAL, false)
        }
        recyclerView.adapter = ProgressBarButtonsAdapter(
            detailsUtilsView.videoFeaturesView,
            viewType,
            buttonList.orEmpty().toMutableList(),
            conditionalButtonClickListener,
            isEntitled == true,
            content,
            presenter
        ).apply { setUseOnImage(ACTION_FAVORITE, detailsUtilsView.isFavourite) }
        detailsUtilsView.onFullAdapterSet()
    }

    /**
     * The asset's icon buttons of the I layout, in a row; actionsToRemove are left out.
     */
    fun setDetailsIConditionalButtonsAdapter(
        recyclerView: RecyclerView?,
        buttonList: MutableList<AssetLayout.ConditionalButtonImpl>?,
        conditionalButtonClickListener: ConditionalButtonClickListener?,
        detailsUtilsView: DetailsUtilsView,
        isEntitled: Boolean?,
        actionsToRemove: List<String?>?
    ) {
        recyclerView ?: return
        if (recyclerView.layoutManager == null) {
            recyclerView.layoutManager = LinearLayoutManager(recyclerView.context, RecyclerView.HORIZONTAL, false)
        }
        recyclerView.adapter = ConditionalButtonsAdapter(
            detailsUtilsView.videoFeaturesView,
            ConditionalButtonsAdapter.ViewType.DETAILS_I,
            buttonList,
            actionsToRemove,
            conditionalButtonClickListener,
            isEntitled,
            true
        ).apply { setUseOnImage(ACTION_FAVORITE, detailsUtilsView.isFavourite) }
        detailsUtilsView.onFullAdapterSet()
    }

    //endregion

    //region seasons, episodes and related

    /**
     * The series' seasons (layout I), the season of the selected episode marked, spaced by
     * seasonVerticalMargin pixels.
     */
    fun setSeasonsAdapterDetailsI(
        recyclerView: RecyclerView?,
        videoFeaturesView: VideoFeaturesView?,
        accessibilityIDs: DetailsAccessibilityIDs?,
        seasonsPlaylist: Playlist?,
        selectedEpisode: Contents?,
        seasonVerticalMarginDimen: Float,
        viewType: SeasonsAdapterI.ViewType,
        onSeasonItemClickListener: SeasonsAdapter.OnSeasonItemClickListener
    ) {
        if (recyclerView == null || videoFeaturesView == null || seasonsPlaylist == null) return
        if (recyclerView.layoutManager == null) {
            recyclerView.layoutManager = LinearLayoutManager(recyclerView.context, RecyclerView.VERTICAL, false)
        }
        if (recyclerView.itemDecorationCount == 0) {
            recyclerView.addItemDecoration(VerticalSpacing(seasonVerticalMarginDimen.roundToInt()))
        }
        recyclerView.adapter = SeasonsAdapterI(seasonsPlaylist, videoFeaturesView, accessibilityIDs, selectedEpisode, viewType, onSeasonItemClickListener)
    }

    /**
     * The episodes of the series (layout I): the first block of the screen that lists episodes.
     * The list scrolls to the current episode. Assets without episodes hide the list.
     */
    fun setEpisodesDetailsI(
        recyclerView: RecyclerView?,
        blocks: List<Blocks?>?,
        videoFeaturesView: VideoFeaturesView?,
        accessibilityIDs: DetailsAccessibilityIDs?,
        assetType: String?,
        listener: EpisodesAdapter.OnEpisodeItemClickListener?,
        isEntitled: Boolean?,
        currentEpisodeId: Int?,
        accountEpisodesInfoResponse: AccountEpisodesInfoResponse?
    ) {
        recyclerView ?: return
        val episodes = blocks?.asSequence()
            ?.mapNotNull { it?.content?.firstOrNull()?.playlist }
            ?.firstOrNull { playlist -> playlist.contents?.any { it?.isEpisode == true } == true }
        if (episodes == null || assetType.equals(TYPE_MOVIES, ignoreCase = true)) {
            recyclerView.visibility = View.GONE
            return
        }
        recyclerView.visibility = View.VISIBLE
        if (recyclerView.layoutManager == null) {
            recyclerView.layoutManager = LinearLayoutManager(recyclerView.context, RecyclerView.VERTICAL, false)
        }
        recyclerView.adapter = EpisodesAdapterDetailsI(episodes, videoFeaturesView, accountEpisodesInfoResponse, accessibilityIDs, listener)
        val index = episodes.contents?.indexOfFirst { it?.id == currentEpisodeId } ?: -1
        if (index >= 0) recyclerView.scrollToPosition(index)
    }

    /**
     * Only the related videos (no seasons or episodes): the screen's "related" block in the grid
     * carousel, padded on its sides by assetInfoPaddingDimen pixels; hidden without one.
     */
    fun setRelatedOnly(
        relatedGridCarouselWidget: GridCarousel?,
        videoFeaturesView: VideoFeaturesView?,
        accessibilityIDs: DetailsAccessibilityIDs?,
        assetInfoPaddingDimen: Float,
        assetScreen: AssetScreen?,
        assetType: String?,
        relatedClickListener: OnItemClickedListener?,
        loadMoreListener: OnLoadMoreListener?,
        relatedTitle: String?,
        onRelatedScrollListener: RecyclerView.OnScrollListener?
    ) {
        relatedGridCarouselWidget ?: return
        val related = assetScreen?.blocks
            ?.firstOrNull { it?.blockType.equals(RELATED_BLOCK_TYPE, ignoreCase = true) }
            ?.content?.firstOrNull()
        if (related?.playlist?.contents.isNullOrEmpty()) {
            relatedGridCarouselWidget.visibility = View.GONE
            return
        }
        relatedGridCarouselWidget.visibility = View.VISIBLE
        val padding = assetInfoPaddingDimen.coerceAtLeast(0f).roundToInt()
        relatedGridCarouselWidget.setPaddingRelative(padding, 0, padding, 0)
        relatedGridCarouselWidget.setItems(related!!)
            .setVideoFeaturesView(videoFeaturesView)
            .setTitle(relatedTitle ?: ObjectUtils.getString(related, "title"))
        relatedGridCarouselWidget.setOnItemClickedListener(relatedClickListener)
        relatedGridCarouselWidget.onLoadMoreListener = loadMoreListener
        relatedGridCarouselWidget.onScrollListener = onRelatedScrollListener
        relatedGridCarouselWidget.nextPageUrl = related.playlist?.pagination?.url?.next
        relatedGridCarouselWidget.build()
    }

    //endregion

    //region the lists of layouts F, G and H, bound from their layouts' variables

    /**
     * The layout's full buttons on details F, G or H ([viewType] "DETAILS_F", ...), its icon
     * buttons after them when [withIconButtons]; the favourite as the fragment has it.
     */
    @JvmStatic
    @BindingAdapter("fullButtons", "fullButtonsViewType", "withIconButtons", "detailsFragment", "isEntitled")
    fun setFullButtons(recyclerView: RecyclerView, layout: AssetLayout?, viewType: String, withIconButtons: Boolean,
                       fragment: DetailsBaseFragment<*>?, isEntitled: Boolean?) {
        val buttons = layout?.buttonsPositioning ?: return
        fragment ?: return
        if (recyclerView.layoutManager == null) {
            recyclerView.layoutManager = LinearLayoutManager(recyclerView.context, RecyclerView.VERTICAL, false)
        }
        val list = if (withIconButtons) buttons.fullButton + buttons.iconButton else buttons.fullButton
        recyclerView.adapter = ConditionalButtonsAdapter(fragment.videoFeaturesView, ConditionalButtonsAdapter.ViewType.valueOf(viewType),
            list, null, fragment as? ConditionalButtonClickListener, isEntitled, false)
            .apply { setUseOnImage(ACTION_FAVORITE, fragment.isFavourite) }
        fragment.onFullAdapterSet()
    }

    /** The layout's icon buttons in a row (details F). */
    @JvmStatic
    @BindingAdapter("iconButtons", "detailsFragment", "isEntitled")
    fun setIconButtons(recyclerView: RecyclerView, layout: AssetLayout?, fragment: DetailsBaseFragment<*>?, isEntitled: Boolean?) {
        val buttons = layout?.buttonsPositioning ?: return
        val listener = fragment as? ConditionalButtonClickListener ?: return
        if (recyclerView.layoutManager == null) {
            recyclerView.layoutManager = LinearLayoutManager(recyclerView.context, RecyclerView.HORIZONTAL, false)
        }
        recyclerView.adapter = FabButtonsAdapter(fragment.videoFeaturesView, buttons.iconButton, listener, isEntitled)
            .apply { setUseOnImage(ACTION_FAVORITE, fragment.isFavourite) }
        fragment.onFabsAdapterSet()
    }

    /**
     * The series' seasons (the screen's first block, details F and H), the fragment's season
     * selected; hidden without seasons.
     */
    @JvmStatic
    @BindingAdapter("seasonsOf", "seasonsClickListener", "detailsFragment")
    fun setSeasons(recyclerView: RecyclerView, screen: AssetScreen?, listener: SeasonsAdapter.OnSeasonItemClickListener?,
                   fragment: DetailsBaseFragment<*>?) {
        val widget = screen?.blocks?.firstOrNull()?.content?.firstOrNull()
        val seasons = widget?.playlist?.contents
        if (fragment == null || seasons.isNullOrEmpty() || fragment.assetType == TYPE_MOVIES) {
            recyclerView.visibility = View.GONE
            return
        }
        recyclerView.visibility = View.VISIBLE
        if (recyclerView.layoutManager == null) {
            recyclerView.layoutManager = LinearLayoutManager(recyclerView.context, RecyclerView.HORIZONTAL, false)
        }
        val selected = seasons.indexOfFirst { it?.id?.toString() == fragment.seasonId }.coerceAtLeast(0)
        recyclerView.adapter = SeasonsAdapter(widget.playlist, fragment.videoFeaturesView, null, listener, fragment.detailsPresenter,
            widget.layout, screen.layout?.seasonSelectionType ?: "", screen.layout?.expandEpisodeCell ?: 0, selected, false)
        fragment.onSeasonAdapterSet()
    }

    /** The series' seasons in a spinner (details G), the fragment's season selected. */
    @JvmStatic
    @BindingAdapter("seasonsOf", "detailsFragment")
    fun setSeasonsSpinner(spinner: CustomSpinner, screen: AssetScreen?, fragment: DetailsBaseFragment<*>?) {
        val seasons = screen?.blocks?.firstOrNull()?.content?.firstOrNull()?.playlist?.contents?.filterNotNull()
        if (fragment == null || seasons.isNullOrEmpty() || fragment.assetType == TYPE_MOVIES) {
            spinner.visibility = View.GONE
            return
        }
        spinner.visibility = View.VISIBLE
        val adapter = SeasonsSpinnerAdapter(seasons, fragment.seasonId?.toIntOrNull() ?: -1, null)
        spinner.adapter = adapter
        spinner.setSelection(adapter.selectedPosition)
    }

    /**
     * The episodes of the selected season (the screen's second block) in the adapter of details
     * [template] "F", "G" or "H"; hidden without episodes.
     */
    @JvmStatic
    @BindingAdapter("episodesOf", "episodesTemplate", "episodesClickListener", "detailsFragment", "isEntitled")
    fun setEpisodes(recyclerView: RecyclerView, screen: AssetScreen?, template: String,
                    listener: EpisodesAdapter.OnEpisodeItemClickListener?, fragment: DetailsBaseFragment<*>?, isEntitled: Boolean?) {
        val widget = screen?.blocks?.getOrNull(1)?.content?.firstOrNull()
        val episodes = widget?.playlist?.contents
        if (fragment == null || episodes.isNullOrEmpty() || fragment.assetType == TYPE_MOVIES) {
            recyclerView.visibility = View.GONE
            return
        }
        recyclerView.visibility = View.VISIBLE
        if (recyclerView.layoutManager == null) {
            recyclerView.layoutManager = LinearLayoutManager(recyclerView.context, RecyclerView.VERTICAL, false)
        }
        val ratio = widget.layout?.assetsFormatRatio ?: 0f
        val scaleType = widget.layout?.imageResizeType
        recyclerView.adapter = when (template) {
            "F" -> EpisodesAdapterDetailsF(widget.playlist, fragment.videoFeaturesView, null, listener, isEntitled, scaleType, ratio,
                widget.layout?.rows?.toInt() ?: 1)
            "G" -> EpisodesAdapterDetailsG(episodes.filterNotNull(), listener, scaleType, ratio)
            else -> EpisodesAdapterDetailsH(episodes.filterNotNull(), listener, scaleType, ratio)
        }
    }

    //endregion

    //region rating

    /**
     * A touch on the rating opens the rating popup through the listener.
     */
    fun setTouchListener(view: View?, touchListener: View.OnTouchListener?) {
        view?.setOnTouchListener(touchListener)
    }

    /**
     * The rating, 0 to 100, shown as 0 to 5 stars in halves.
     */
    fun setStarRating(ratingBar: SimpleRatingBar?, rating: Float, contentDescription: String?) {
        ratingBar ?: return
        ratingBar.rating = MathUtils.getScaledRatingAsFullOrHalf(rating)
        if (!contentDescription.isNullOrEmpty()) ratingBar.contentDescription = contentDescription
    }

    //endregion

    private class VerticalSpacing(private val spacing: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            outRect.top = spacing / 2
            outRect.bottom = spacing / 2
        }
    }

    private const val ACTION_FAVORITE = "favorite"
    private const val RELATED_BLOCK_TYPE = "related"
    private const val TYPE_MOVIES = "movies"
    private const val DEFAULT_HEIGHT_TO_WIDTH = 9f / 16f
}
