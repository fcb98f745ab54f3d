/*
 * Binding adapters let layout XML set layout rules, margins, sizes, guideline percents, images,
 * accessibility descriptions and an auth-token text, and one helper pushes a details screen's data
 * and listeners into a binding. Each layout adapter reads the view's current params, changes a
 * field only for the params types it handles, then assigns the params back so the view lays out
 * again. The accessibility adapters post their work to the main looper, so it runs after the
 * current binding pass. setAuthToken keeps its lifecycle observer in a view tag and registers one
 * only while that tag is empty.
 */
package uk.brinerix.template.utils

import android.app.Activity
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.databinding.BindingAdapter
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.textfield.TextInputEditText
import com.iarcuschin.simpleratingbar.SimpleRatingBar

import kotlin.math.roundToInt

import uk.brinerix.multiplayerview.videoFeaturesViews.VideoFeaturesView
import uk.brinerix.template.R
import uk.brinerix.template.adapters.EpisodesAdapter
import uk.brinerix.template.adapters.SeasonsAdapter
import uk.brinerix.template.models.appiumAccessibilityIDs.DetailsAccessibilityIDs
import uk.brinerix.template.models.dto.AccountAssetInfoResponse
import uk.brinerix.template.models.dto.AssetResponse
import uk.brinerix.template.models.extensions.hasTrailer
import uk.brinerix.template.mvp.details.ConditionalButtonClickListener
import uk.brinerix.template.mvp.details.DetailsPresenter
import uk.brinerix.template.mvp.details.template.views.DetailsBaseFragment
import uk.brinerix.template.widgets.widgets.interfaces.OnItemClickedListener
import uk.brinerix.template.widgets.widgets.interfaces.OnLoadMoreListener

object DataBindingUtils {
    @BindingAdapter("android:layout_centerVertical")
    @JvmStatic
    fun setCenterVertical(view: View, isCenterVertical: Boolean) {
        val layoutParams = view.layoutParams
        // Other parent types leave the view unchanged. Passing 0 clears the CENTER_VERTICAL rule.
        if (layoutParams is RelativeLayout.LayoutParams) {
            layoutParams.addRule(
                RelativeLayout.CENTER_VERTICAL,
                if (isCenterVertical) RelativeLayout.TRUE else 0
            )
            // Assigning the params back makes the view request a new layout, so the rule change
            // takes effect.
            view.layoutParams = layoutParams
        }
    }

    /**
     * With requireAll false, an attribute missing from the XML arrives as 0f, and any value not
     * above 0 leaves that percent as it was; for example, heightPercentageConstraint 0.5 alone
     * sets only matchConstraintPercentHeight to 0.5. A null view or params from another parent
     * type change nothing.
     */
    @BindingAdapter(
        value = ["heightPercentageConstraint", "widthPercentageConstraint"],
        requireAll = false
    )
    @JvmStatic
    fun setConstraintPercent(
        view: View?, heightPercentage: Float, widthPercentage: Float
    ) {
        view?.let {
            if (it.layoutParams is ConstraintLayout.LayoutParams) {
                val constraintLayoutParams = it.layoutParams as ConstraintLayout.LayoutParams
                if (heightPercentage > 0) {
                    constraintLayoutParams.matchConstraintPercentHeight = heightPercentage
                }
                if (widthPercentage > 0) {
                    constraintLayoutParams.matchConstraintPercentWidth = widthPercentage
                }
                it.layoutParams = constraintLayoutParams
            }
        }
    }

    /**
     * Guidelines whose params are not ConstraintLayout params are skipped; the percent is written
     * unchecked, so 0.3 places the guideline at 30% of the parent.
     */
    @BindingAdapter("layout_constraintGuide_percent")
    @JvmStatic
    fun setGuidelineLayoutPercentage(guideline: Guideline, percent: Float) {
        val layoutParams = guideline.layoutParams as? ConstraintLayout.LayoutParams ?: return
        layoutParams.guidePercent = percent
        guideline.layoutParams = layoutParams
    }

    /**
     * A null drawable clears the image.
     */
    @BindingAdapter("app:srcCompat")
    @JvmStatic
    fun srcCompat(imageView: ImageView, drawable: Drawable?) {
        imageView.setImageDrawable(drawable)
    }

    /**
     * The end icon is searched for under the edit text's parent only when the posted message runs;
     * if the parent is not a ViewGroup or holds no view with that id, nothing changes.
     */
    @BindingAdapter("bind:setShowPasswordContentDescription")
    @JvmStatic
    fun setShowPasswordContentDescription(
        textInputEditText: TextInputEditText,
        contentDescription: String?
    ) {
        Handler(Looper.getMainLooper()).post {
            val endIconView: View? =
                (textInputEditText.parent as? ViewGroup)?.findViewById(R.id.text_input_end_icon)
            endIconView?.contentDescription = contentDescription
        }
    }

    @BindingAdapter("bind:setProgressIndicatorContentDescription")
    @JvmStatic
    fun setProgressIndicatorContentDescription(
        seekBar: SeekBar,
        contentDescription: String?
    ) {
        Handler(Looper.getMainLooper()).post {
            seekBar.thumb
        }
    }

    /**
     * Shows the supplied token in the text view now, and again on every ON_RESUME of an owning
     * lifecycle. A null supplier returns before any view is hidden or any observer is added.
     */
    @BindingAdapter("app:setAuthToken")
    @JvmStatic
    fun setAuthToken(textView: TextView, authTokenSupplier: ListUtils.Supplier<String>?) {
        if (authTokenSupplier == null) return
        val context = textView.context
        // A null or empty token leaves the existing text in place rather than clearing it.
        val tokenApplier = ListUtils.Applier<ListUtils.Supplier<String>> { supplier ->
            val token = supplier.get()
            if (token != null && token.isNotEmpty()) {
                textView.text = token
            }
        }
        // If the parent layout is an Activity, find the view in the activity's view hierarchy
        if (context is Activity) {
            val originalView = context.findViewById<TextView>(textView.id)
            // Check if the views in the activity hierarchy and the data binding are different,
            // and hide the original view to only show the one in the data binding
            if (originalView != null && originalView != textView) {
                originalView.visibility = View.GONE
            }
        }
        // If the parent layout is a LifecycleOwner and it not already observed, observe it
        if (context is LifecycleOwner && textView.getTag(R.id.lifecycle_observer) == null) {
            val observer = object : LifecycleObserver {
                @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
                fun onResume() {
                    tokenApplier.apply(authTokenSupplier)
                }
            }
            // The observer goes into the tag before it is registered, so a later rebinding finds
            // the tag and adds no second observer. That observer keeps the supplier from this
            // first call, so a later call with another supplier applies it once below, while
            // resumes keep applying the first one.
            textView.setTag(R.id.lifecycle_observer, observer)
            (textView.getTag(R.id.lifecycle_observer) as? LifecycleObserver)?.let {
                context.lifecycle.addObserver(it)
            }
        }
        // Runs on every call, whichever branches above were taken, so the text is also set at bind
        // time.
        tokenApplier.apply(authTokenSupplier)
    }

    /**
     * A null dimension leaves the margin untouched. The float is rounded to whole pixels: 12.5f
     * becomes 13 and 12.4f becomes 12. Only ConstraintLayout, LinearLayout, RelativeLayout and
     * RecyclerView params are changed; others, such as FrameLayout params, are assigned back
     * unchanged.
     */
    @BindingAdapter("bind:layout_marginTop")
    @JvmStatic
    fun setLayoutMarginTop(view: View, dimen: Float?) {
        if (dimen == null) return
        val layoutParams = view.layoutParams
        val margin = dimen.roundToInt()
        when (layoutParams) {
            is ConstraintLayout.LayoutParams -> layoutParams.topMargin = margin
            is LinearLayout.LayoutParams -> layoutParams.topMargin = margin
            is RelativeLayout.LayoutParams -> layoutParams.topMargin = margin
            is RecyclerView.LayoutParams -> layoutParams.topMargin = margin
        }
        // Assigning the params back requests a new layout even when no branch matched.
        view.layoutParams = layoutParams
    }
    /**
     * Follows the same null, rounding and params-type rules as setLayoutMarginTop.
     */
    @BindingAdapter("bind:layout_marginBottom")
    @JvmStatic
    fun setLayoutMarginBottom(view: View, dimen: Float?) {
        if (dimen == null) return
        val layoutParams = view.layoutParams
        val margin = dimen.roundToInt()
        when (layoutParams) {
            is ConstraintLayout.LayoutParams -> layoutParams.bottomMargin = margin
            is LinearLayout.LayoutParams -> layoutParams.bottomMargin = margin
            is RelativeLayout.LayoutParams -> layoutParams.bottomMargin = margin
            is RecyclerView.LayoutParams -> layoutParams.bottomMargin = margin
        }
        view.layoutParams = layoutParams
    }

    /**
     * marginStart follows layout direction, so in a right-to-left layout this sets the right-hand
     * margin; other rules match setLayoutMarginTop.
     */
    @BindingAdapter("bind:layout_marginStart")
    @JvmStatic
    fun setLayoutMarginStart(view: View, dimen: Float?) {
        if (dimen == null) return
        val layoutParams = view.layoutParams
        val margin = dimen.roundToInt()
        when (layoutParams) {
            is ConstraintLayout.LayoutParams -> layoutParams.marginStart = margin
            is LinearLayout.LayoutParams -> layoutParams.marginStart = margin
            is RelativeLayout.LayoutParams -> layoutParams.marginStart = margin
            is RecyclerView.LayoutParams -> layoutParams.marginStart = margin
        }
        view.layoutParams = layoutParams
    }

    /**
     * marginEnd follows layout direction, so in a right-to-left layout this sets the left-hand
     * margin.
     */
    @BindingAdapter("bind:layout_marginEnd")
    @JvmStatic
    fun setLayoutMarginEnd(view: View, dimen: Float?) {
        if (dimen == null) return
        val layoutParams = view.layoutParams
        val margin =  dimen.roundToInt()
        when (layoutParams) {
            is ConstraintLayout.LayoutParams -> layoutParams.marginEnd = margin
            is LinearLayout.LayoutParams -> layoutParams.marginEnd = margin
            is RelativeLayout.LayoutParams -> layoutParams.marginEnd = margin
            is RecyclerView.LayoutParams -> layoutParams.marginEnd = margin
        }
        view.layoutParams = layoutParams
    }

    /**
     * The rounded value is used as a raw width, so -1f and -2f give the MATCH_PARENT and
     * WRAP_CONTENT constants; other rules match the margin adapters.
     */
    @BindingAdapter("bind:layout_width")
    @JvmStatic
    fun setLayoutWidth(view: View, dimen: Float?) {
        if (dimen == null) return
        val layoutParams = view.layoutParams
        val width = dimen.roundToInt()
        when (layoutParams) {
            is ConstraintLayout.LayoutParams -> layoutParams.width = width
            is LinearLayout.LayoutParams -> layoutParams.width = width
            is RelativeLayout.LayoutParams -> layoutParams.width = width
            is RecyclerView.LayoutParams -> layoutParams.width = width
        }
        view.layoutParams = layoutParams
    }

    /**
     * Follows the same rules as setLayoutWidth, applied to height.
     */
    @BindingAdapter("bind:layout_height")
    @JvmStatic
    fun setLayoutHeight(view: View, dimen: Float?) {
        if (dimen == null) return
        val layoutParams = view.layoutParams
        val height = dimen.roundToInt()
        when (layoutParams) {
            is ConstraintLayout.LayoutParams -> layoutParams.height = height
            is LinearLayout.LayoutParams -> layoutParams.height = height
            is RelativeLayout.LayoutParams -> layoutParams.height = height
            is RecyclerView.LayoutParams -> layoutParams.height = height
        }
        view.layoutParams = layoutParams
    }

    /**
     * Copies the asset response parts, listeners and flags into the binding under fixed variable
     * ids; with a null binding every step is skipped. Missing values get fallbacks: the rating and
     * users-rated count become -1, entitlement and trailer become false, and the users-rated flag
     * is true only when the feature flag is exactly true. T only types the fragment argument.
     */
    fun<T: ViewDataBinding> setCommonAssetDetailsBindingVariables(
        binding: ViewDataBinding?,
        assetResponse: AssetResponse?,
        detailsBaseFragment: DetailsBaseFragment<T>?,
        accountAssetInfoResponse: AccountAssetInfoResponse?,
        conditionalButtonsListener: ConditionalButtonClickListener?,
        clickListener: View.OnClickListener?,
        touchListener: View.OnTouchListener?,
        loadMoreListener: OnLoadMoreListener?,
        relatedClickListener: OnItemClickedListener?,
        episodesListener: EpisodesAdapter.OnEpisodeItemClickListener?,
        seasonsListener: SeasonsAdapter.OnSeasonItemClickListener?,
        detailsPresenter: DetailsPresenter?,
        seriesId: String?,
        seasonId: String?,
        showAllEpisodes: String?,
        videoFeaturesView: VideoFeaturesView?,
        accessibilityIDs: DetailsAccessibilityIDs?,
        isEntitled: Boolean?
    ) {
        // setVariable returns false and changes nothing for an id that the binding's layout does
        // not declare, so layouts that use only some of these variables can share this helper.
        binding?.setVariable(63, detailsBaseFragment)
        binding?.setVariable(4, accountAssetInfoResponse)
        binding?.setVariable(18, assetResponse)
        binding?.setVariable(53, assetResponse?.data?.asset)
        binding?.setVariable(191, assetResponse?.data?.screen)
        binding?.setVariable(124, assetResponse?.data?.screen?.layout)
        binding?.setVariable(49, conditionalButtonsListener)
        binding?.setVariable(162, detailsPresenter)
        binding?.setVariable(45, clickListener)
        binding?.setVariable(238, touchListener)
        binding?.setVariable(174, relatedClickListener)
        binding?.setVariable(175, loadMoreListener)
        binding?.setVariable(84, episodesListener)
        binding?.setVariable(193, seasonsListener)
        binding?.setVariable(186, "crop")
        binding?.setVariable(169, assetResponse?.data?.asset?.rating ?: -1)
        binding?.setVariable(
            207,
            detailsPresenter?.appSettings?.featureFlags?.supportsShowNumberUsersRated == true
        )
        binding?.setVariable(
            252, assetResponse?.data?.asset?.numberUsersRated ?: -1
        )
        binding?.setVariable(104, isEntitled ?: false)
        binding?.setVariable(97, null)
        binding?.setVariable(196, seriesId)
        binding?.setVariable(106, true)
        binding?.setVariable(192, seasonId)
        binding?.setVariable(200, showAllEpisodes)
        binding?.setVariable(256, videoFeaturesView)
        binding?.setVariable(2, accessibilityIDs)

        // feature-flags
        val ratingFeature =
            detailsPresenter?.appSettings?.userConfigurations?.profileFeatures?.rating
        binding?.root?.findViewById<SimpleRatingBar>(R.id.rating_bar)?.visibility =
            if (ratingFeature == 1) View.VISIBLE else View.GONE
        // hasTrailer is only called on a non-null response; a null response gives false.
        binding?.setVariable(
            96,
            assetResponse?.hasTrailer() ?: false
        )
    }
}
