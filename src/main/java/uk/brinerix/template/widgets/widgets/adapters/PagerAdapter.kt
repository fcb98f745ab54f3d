/*
 * Builds one carousel page per playlist item for a pager whose base adapter comes from the
 * video-features library. instantiateItem inflates the configured layout and fills the image,
 * titles, subtitles, rating and bookmark progress from the item's Contents. It then hands the
 * finished view to the base class's onCreateVH. Every styling and visibility flag is held in a
 * mutable field that the constructor sets and update replaces as a group, so pages built after an
 * update use the new values. Bookmarks are read from the user repository at construction and on
 * each update, and getBookmark looks up each page's progress in that list.
 */
package uk.brinerix.template.widgets.widgets.adapters

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import uk.brinerix.multiplayerview.videoFeaturesViews.VideoFeaturesView
import uk.brinerix.template.R
import uk.brinerix.template.models.dto.Bookmark
import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.models.dto.Playlist
import uk.brinerix.template.repositories.local.UserRepositoryImpl
import uk.brinerix.template.videoFeatures.AppVideoFeaturesPagerAdapter
import uk.brinerix.template.widgets.Constants
import uk.brinerix.template.widgets.Globals
import uk.brinerix.template.widgets.utils.ImageUtils
import uk.brinerix.template.widgets.utils.MathUtils
import uk.brinerix.template.widgets.utils.ResourcesUtils
import uk.brinerix.template.widgets.widgets.adapters.holders.CarouselItemViewHolder

/**
 * The parameters after videoFeaturesView are kept as mutable fields that instantiateItem reads
 * each time it builds a page, which is why update can restyle later pages without a new adapter.
 */
class PagerAdapter(
	context: Context,
	playlist: Playlist?,
	videoFeaturesView: VideoFeaturesView,
	private var layout: Int,
	private var placeholder: Int,
	private var insideTitleTextColor: Int,
	private var insideSubtitleTextColor: Int,
	private var insideTitleTextSize: Float,
	private var bookmarkHeight: Float,
	private var imageRatio: Float,
	private var onItemClickedListener: CarouselItemViewHolder.OnCarouselItemItemClickedListener?,
	private var horizontalMargin: Int,
	private var insideTitleBackground: Int,
	private var bellowTitleBackground: Int,
	private var bookmarkColor: Int,
	private var displayImageLoader: Boolean,
	private var displayBookmark: Boolean,
	private var displayAssetTitle: Boolean,
	private var displayAssetRating: Boolean,
	private var displayMetadataBellow: Boolean,
	private var scaleType: String,
) : AppVideoFeaturesPagerAdapter<Contents, Playlist, PagerAdapter.ViewHolder>(videoFeaturesView, Playlist(playlist), false) {

	/**
	 * Overrides the base class's context and is reassigned by update; instantiateItem uses it for
	 * colours, dimensions and drawables, while layouts are inflated from the container's own
	 * context.
	 */
	override var context: Context = context
	/**
	 * Snapshot of stored bookmarks, taken here and again in update; getBookmark only searches this
	 * list, so bookmark changes made elsewhere show only after the next update.
	 */
	private var bookmarks: List<Bookmark>? = UserRepositoryImpl().getAllBookmarks()

	/**
	 * Replaces the playlist, the video view and every styling field in one call; listItem becomes
	 * the layout that instantiateItem inflates. Views already built are not touched here, and only
	 * pages instantiated afterwards pick up the new values.
	 */
	fun update(
		context: Context,
		playlist: Playlist?,
		videoFeaturesView: VideoFeaturesView,
		listItem: Int,
		placeholder: Int,
		insideTitleTextColor: Int,
		insideSubtitleTextColor: Int,
		insideTitleTextSize: Float,
		bookmarkHeight: Float,
		imageRatio: Float,
		onItemClickedListener: CarouselItemViewHolder.OnCarouselItemItemClickedListener?,
		horizontalMargin: Int,
		insideTitleBackground: Int,
		bellowTitleBackground: Int,
		bookmarkColor: Int,
		displayImageLoader: Boolean,
		displayBookmark: Boolean,
		displayAssetTitle: Boolean,
		displayAssetRating: Boolean,
		displayMetadataBellow: Boolean,
		scaleType: String,
	) {
		this.context = context
		updatePlaylist(playlist)
		this.videoFeaturesView = videoFeaturesView
		this.layout = listItem
		this.placeholder = placeholder
		this.insideTitleTextColor = insideTitleTextColor
		this.insideSubtitleTextColor = insideSubtitleTextColor
		this.insideTitleTextSize = insideTitleTextSize
		this.bookmarkHeight = bookmarkHeight
		this.imageRatio = imageRatio
		this.onItemClickedListener = onItemClickedListener
		this.horizontalMargin = horizontalMargin
		this.insideTitleBackground = insideTitleBackground
		this.bellowTitleBackground = bellowTitleBackground
		this.bookmarkColor = bookmarkColor
		this.displayImageLoader = displayImageLoader
		this.displayBookmark = displayBookmark
		this.displayAssetTitle = displayAssetTitle
		this.displayAssetRating = displayAssetRating
		this.displayMetadataBellow = displayMetadataBellow
		this.scaleType = scaleType
		bookmarks = UserRepositoryImpl().getAllBookmarks()
	}

    companion object {
        val TAG: String = "PagerAdapter"
    }

	/**
	 * Builds the page for position in a fixed order: inflate, find the child views, apply
	 * backgrounds, size and load the image, fill text and rating, set bookmark progress, choose
	 * which metadata container shows, set the bottom margin, then wrap the view. Every child
	 * lookup is nullable, so a layout that lacks a view simply skips the steps for it.
	 */
	override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = LayoutInflater.from(container.context).inflate(layout, null)
        // If the layout's root is not a LinearLayout, an empty LinearLayout replaces it; that
        // layout has no children, so every findViewById below returns null and the page stays
        // blank.
        val itemLayout = view as? LinearLayout ?: run {
            LinearLayout(context)
        }
        // A Globals.appBackgroundColor of -1 means unset, and the app_background colour resource
        // is used instead.
        val relativeLayout = itemLayout.findViewById<RelativeLayout?>(R.id.relative_layout)?.apply {
            setBackgroundColor(
                Globals.appBackgroundColor.takeIf { it != -1 } ?: this@PagerAdapter.context.resources.getColor(R.color.app_background)
            )
        }

        val imageView: ImageView? = itemLayout.findViewById(R.id.image)
		val insideTitleView: TextView? = itemLayout.findViewById(R.id.inside_title)
		val bellowTitleView: TextView? = itemLayout.findViewById(R.id.bellow_title)
		val insideSubtitleView: TextView? = itemLayout.findViewById(R.id.inside_subtitle)
		val bellowSubtitleView: TextView? = itemLayout.findViewById(R.id.bellow_subtitle)
		val ratingView: TextView? = itemLayout.findViewById(R.id.rating)
		val bookmarkBar: ProgressBar? = itemLayout.findViewById(R.id.bookmark)
		val imageLoader: ProgressBar? = itemLayout.findViewById(R.id.imageLoader)
		val metadataContainer: LinearLayout? = itemLayout.findViewById(R.id.metada_container)
		val bellowTitleContainer: LinearLayout? =
			itemLayout.findViewById(R.id.bellow_title_container)

        metadataContainer?.run {
            // A positive Globals.itemBackgroundDrawable is used as a drawable resource id. The
            // container's parent gets that drawable and half the image height: a width of 1200
            // with imageRatio 1.5 gives 800 for the image and 400 here. Otherwise only the
            // container itself is tinted with insideTitleBackground.
            if (Globals.itemBackgroundDrawable > 0) {
                (parent as? View)?.run {
                    layoutParams?.height =
                        (Constants.BANNER_MAX_WIDTH_PX / imageRatio).toInt() / 2
                }
                (parent as? View)?.background = ContextCompat.getDrawable(context, Globals.itemBackgroundDrawable)
            }
            else {
                setBackgroundColor(insideTitleBackground)
            }
        }
        bellowTitleContainer?.run {
            setBackgroundColor(bellowTitleBackground)
        }
		// Runs after the first layout pass, when the item's width is known, and removes itself so
		// it does not fire on later layouts. With an item width of 1000 and horizontalMargin 40,
		// the image becomes 960 wide and item_container gets 20 of padding on each side, replacing
		// the fixed banner width set below.
		itemLayout.viewTreeObserver.addOnGlobalLayoutListener(object :
			ViewTreeObserver.OnGlobalLayoutListener {
			override fun onGlobalLayout() {
				imageView?.layoutParams?.width =
					(itemLayout.layoutParams.width - horizontalMargin)
				itemLayout.findViewById<View?>(R.id.item_container)
					?.setPadding(horizontalMargin / 2, 0, horizontalMargin / 2, 0)
				itemLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
			}
		})
		// contents can be null; every use below goes through safe calls, so titles end up empty
		// and the bookmark is looked up with id -1.
		val contents: Contents? = playlistContent[position]

		imageLoader?.visibility = if (displayImageLoader) View.VISIBLE else View.GONE

        // An item without an image URL gets a fixed non-empty string instead, so the URL passed to
        // ImageUtils and Picasso is never empty; Picasso's load rejects an empty path, and a
        // request that fails shows the placeholder through error().
        var imageUrl: String = contents?.image?.imageUrl.orEmpty()
        if (imageUrl.isEmpty()) {
            imageUrl = "not empty"
        }
		imageView?.layoutParams?.width = Constants.BANNER_MAX_WIDTH_PX
		// The height is the banner width divided by imageRatio, truncated to Int; the same value
		// is requested from ImageUtils, so the fetched size matches the view.
		imageView?.layoutParams?.height = (Constants.BANNER_MAX_WIDTH_PX / imageRatio).toInt()

        Picasso.get()
            .load(ImageUtils.getResizeImageUrl(
                imageUrl,
                Constants.BANNER_MAX_WIDTH_PX,
                (Constants.BANNER_MAX_WIDTH_PX / imageRatio).toInt(),
                scaleType
            ))
			.placeholder(placeholder)
			.error(placeholder)
			.fit()
			.into(imageView, object : Callback {
				// The loader is hidden whether the image loads or fails, so it never stays visible
				// once the request ends.
				override fun onSuccess() {
					imageLoader?.visibility = View.GONE
				}

				override fun onError(e: Exception?) {
					imageLoader?.visibility = View.GONE
				}
			})

		insideTitleView?.visibility = if (displayAssetTitle) View.VISIBLE else View.GONE
		insideTitleView?.setTextColor(insideTitleTextColor)
		insideTitleView?.setTextSize(TypedValue.COMPLEX_UNIT_PX, insideTitleTextSize)
		insideTitleView?.text = contents?.name
		// The style is applied after the colour and size, so any of those attributes that
		// Globals.textViewStyle defines overrides the values set above.
		if (Globals.textViewStyle > 0) insideTitleView?.setTextAppearance(Globals.textViewStyle)
		imageView?.contentDescription = contents?.name

		bellowTitleView?.visibility = if (displayAssetTitle) View.VISIBLE else View.GONE
		bellowTitleView?.setTextColor(insideTitleTextColor)
		bellowTitleView?.setTextSize(TypedValue.COMPLEX_UNIT_PX, insideTitleTextSize)
		bellowTitleView?.text = contents?.name
		if (Globals.textViewStyle > 0) bellowTitleView?.setTextAppearance(Globals.textViewStyle)

		// A missing subtitle is shown as empty text and hides both subtitle views
		with(contents?.subtitle.orEmpty()) {
            // Subtitles also follow displayAssetTitle and reuse the title text size; only their
            // colour differs from the titles.
            insideSubtitleView?.visibility = if (isEmpty() || !displayAssetTitle) View.GONE else View.VISIBLE
			insideSubtitleView?.setTextColor(insideSubtitleTextColor)
			insideSubtitleView?.setTextSize(TypedValue.COMPLEX_UNIT_PX, insideTitleTextSize)
			insideSubtitleView?.text = this
			if (Globals.textViewStyle > 0) insideSubtitleView?.setTextAppearance(Globals.textViewStyle)

            bellowSubtitleView?.visibility = if (isEmpty() || !displayAssetTitle) View.GONE else View.VISIBLE
            bellowSubtitleView?.setTextColor(insideSubtitleTextColor)
            bellowSubtitleView?.setTextSize(TypedValue.COMPLEX_UNIT_PX, insideTitleTextSize)
			bellowSubtitleView?.text = this
            if (Globals.textViewStyle > 0) bellowSubtitleView?.setTextAppearance(Globals.textViewStyle)
        }

		val rating = contents?.rating ?: -1f
		// Only a rating of exactly 0f, or displayAssetRating set to false, hides the view; an item
		// with no rating goes on with -1f.
		ratingView?.visibility = if (rating == 0f || !displayAssetRating) View.GONE else View.VISIBLE
		ratingView?.setTextColor(insideTitleTextColor)
		ratingView?.setTextSize(TypedValue.COMPLEX_UNIT_PX, insideTitleTextSize)
		ratingView?.text = MathUtils.getScaledRatingAsString(rating)
		if (Globals.textViewStyle > 0) ratingView?.setTextAppearance(Globals.textViewStyle)

        // An item without an id is looked up as -1; when no bookmark matches, the bar shows 0
        // progress.
        bookmarkBar?.progress = getBookmark(contents?.id ?: -1)
		bookmarkBar?.minimumHeight = bookmarkHeight.toInt()
        ResourcesUtils.changeProgressBarColor(bookmarkColor, bookmarkBar)
		bookmarkBar?.visibility = if (displayBookmark) View.VISIBLE else View.GONE

		// The listener receives the adapter position, not the item id; a null listener makes the
		// click do nothing.
		itemLayout.setOnClickListener { onItemClickedListener?.onItemClicked(position) }

		// When titles are on, exactly one of the two containers shows, chosen by
		// displayMetadataBellow; when titles are off, both are hidden.
		if (displayAssetTitle) {
			if (displayMetadataBellow) {
				bellowTitleContainer?.visibility = View.VISIBLE
				metadataContainer?.visibility = View.GONE
			} else {
				bellowTitleContainer?.visibility = View.GONE
				metadataContainer?.visibility = View.VISIBLE
			}
		} else {
			bellowTitleContainer?.visibility = View.GONE
			metadataContainer?.visibility = View.GONE
		}
		// The tabs_spacing bottom margin goes on the below-title container when it is visible,
		// otherwise on relative_layout. It takes effect only where those params are
		// LinearLayout.LayoutParams.
		if (bellowTitleContainer?.visibility == View.VISIBLE) {
			(bellowTitleContainer.layoutParams as? LinearLayout.LayoutParams)?.setMargins(
				0,
				0,
				0,
				context.resources.getDimensionPixelSize(R.dimen.tabs_spacing)
			)
		} else relativeLayout?.run {
			(layoutParams as? LinearLayout.LayoutParams)?.setMargins(0, 0, 0,
				this@PagerAdapter.context.resources.getDimensionPixelSize(R.dimen.tabs_spacing)
			)
		}
        // Returns whatever the base class's onCreateVH produces for the finished view.
        return onCreateVH(container, itemLayout)
    }

	/**
	 * Linear scan of the cached bookmarks: the first entry whose assetId equals itemId wins, and
	 * its bookmark is converted to Int. A null list or no match gives 0.
	 */
	private fun getBookmark(itemId: Int): Int {
		bookmarks?.forEach { if (it?.assetId == itemId) return it.bookmark.toInt() }
		return 0
	}

	/**
	 * Supplies this adapter's ViewHolder type for the base class's generic holder parameter.
	 */
	override fun createViewHolder(itemView: View) = ViewHolder(itemView)

	class ViewHolder(view: View) : AppVideoFeaturesPagerAdapter.ViewHolder<Contents>(view)
}
