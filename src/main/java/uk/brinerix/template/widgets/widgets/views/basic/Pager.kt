package uk.brinerix.template.widgets.widgets.views.basic

import android.annotation.SuppressLint
import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import uk.brinerix.template.R
import uk.brinerix.template.widgets.Globals
import uk.brinerix.template.widgets.widgets.adapters.PagerAdapter
import uk.brinerix.template.widgets.widgets.adapters.PagerIndicatorAdapter
import uk.brinerix.template.widgets.widgets.adapters.holders.CarouselItemViewHolder

/**
 * A widget that shows its playlist one item a page, swiped sideways, with a dot for each page
 * under it (the current page's dot highlighted).
 */
@SuppressLint("ViewConstructor")
class Pager(context: Context) : BasicWidget(context), View.OnClickListener,
    CarouselItemViewHolder.OnCarouselItemItemClickedListener {

    private var viewPager: ViewPager? = null
    private var indicators: RecyclerView? = null
    private var pagerAdapter: PagerAdapter? = null
    private var indicatorAdapter: PagerIndicatorAdapter? = null

    init {
        init(context)
        val styling = context.obtainStyledAttributes(null, R.styleable.general_styling)
        getAttributes(styling)
        styling.recycle()
        loadStyles()
        setListeners()
    }

    override fun init(context: Context) {
        super.init(context)
        LayoutInflater.from(context).inflate(R.layout.widget_pager, this)
        titleTextView = findViewById(R.id.playlist_title)
        titleContainer = findViewById(R.id.playlist_metadata_container)
        viewPager = findViewById(R.id.pager_vp)
        indicators = findViewById(R.id.pager_indicator_rv)
        dataContainer = viewPager
        indicators?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        viewPager?.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                indicatorAdapter?.selectPosition(position)
            }
        })
    }

    /**
     * Pages are as tall as the screen's width over the image ratio, plus room for the titles when
     * they go below the image. Without a video features view nothing is shown.
     */
    override fun setAdapter() {
        val videoFeaturesView = videoFeaturesView ?: return
        val imageHeight = (resources.displayMetrics.widthPixels / imageRatio).toInt()
        val titlesHeight = if (displayAssetTitle && displayMetadataBellow)
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, TITLES_HEIGHT_DP, resources.displayMetrics).toInt()
        else 0
        viewPager?.layoutParams?.height = imageHeight + titlesHeight

        val adapter = pagerAdapter
        if (adapter == null) {
            pagerAdapter = PagerAdapter(
                context, widget?.playlist, videoFeaturesView, listItem, placeholder,
                insideTitleTextColor, insideSubtitleTextColor, insideTitleTextSize, bookmarkHeight, imageRatio,
                this, horizontalMargin, insideTitleBackground, belowTitleBackground, bookmarkColor,
                displayImageLoader, displayBookmark, displayAssetTitle, displayAssetRating, displayMetadataBellow,
                scaleType
            )
            viewPager?.adapter = pagerAdapter
        } else {
            adapter.update(
                context, widget?.playlist, videoFeaturesView, listItem, placeholder,
                insideTitleTextColor, insideSubtitleTextColor, insideTitleTextSize, bookmarkHeight, imageRatio,
                this, horizontalMargin, insideTitleBackground, belowTitleBackground, bookmarkColor,
                displayImageLoader, displayBookmark, displayAssetTitle, displayAssetRating, displayMetadataBellow,
                scaleType
            )
            adapter.notifyDataSetChanged()
        }
        setIndicators()
        notifyWidgetObservers(items)
    }

    private fun setIndicators() {
        indicatorAdapter = PagerIndicatorAdapter(
            items.size,
            viewPager?.currentItem ?: 0,
            if (Globals.pagerIndicatorStrokeColor != 0) Globals.pagerIndicatorStrokeColor else R.color.color_no_19,
            R.color.colorAccent,
            R.color.color_no_31
        )
        indicators?.adapter = indicatorAdapter
        // A single page needs no dots.
        indicators?.visibility = if (items.size > 1) View.VISIBLE else View.GONE
    }

    override fun notifyDataSetChanged() {
        pagerAdapter?.notifyDataSetChanged()
        setIndicators()
    }

    override fun notifyDatasetChanged(oldSize: Int) {
        notifyDataSetChanged()
    }

    override fun onClick(v: View?) {
        if (v?.id == R.id.playlist_title) onTitleClickedListener?.onTitleClicked(id, title, widget)
    }

    override fun onItemClicked(adapterPosition: Int) {
        val item = items.getOrNull(adapterPosition) ?: return
        onItemClickedListener?.onItemClicked(this, id, adapterPosition, item)
    }

    override fun onItemLongClicked(adapterPosition: Int) {}

    override fun onItemDeleteButtonClicked(adapterPosition: Int) {}

    override fun onSearchItemClicked() {}

    companion object {
        private const val TITLES_HEIGHT_DP = 48f
    }
}
