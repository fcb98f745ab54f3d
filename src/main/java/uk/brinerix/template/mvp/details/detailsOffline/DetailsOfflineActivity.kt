/*
 * Shows the details screen for one downloaded video and lets the user play or delete it. The
 * activity receives only an asset id through its intent, finds the matching PlaylistItemData among
 * the locally stored downloads, and hands it to the data-bound layout along with the presenter and
 * a localized title. The layout's custom attributes call the companion's binding adapters. These
 * mostly check that the view's context is this activity, and they read localized strings through
 * its presenter. Button taps come back through onConditionalButtonClicked, keyed on the "play" and
 * "delete" action strings. The companion's startActivity is the entry point, and it drops repeated
 * calls made within 500 ms.
 */
package uk.brinerix.template.mvp.details.detailsOffline

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.databinding.BindingAdapter
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import java.util.Calendar
import java.util.concurrent.TimeUnit

import uk.brinerix.multiplayerview.data.models.PlaylistItemData
import uk.brinerix.multiplayerview.data.models.videoParams.VideoParams
import uk.brinerix.multiplayerview.videoFeaturesViews.VideoFeaturesView
import uk.brinerix.template.App
import uk.brinerix.template.R
import uk.brinerix.template.adapters.ConditionalButtonsAdapter
import uk.brinerix.template.adapters.ProgressBarButtonsAdapter
import uk.brinerix.template.databinding.ActivityDetailsOfflineFBinding
import uk.brinerix.template.extensions.contentsData
import uk.brinerix.template.extensions.getDescriptionOrDefault
import uk.brinerix.template.extensions.isEpisode
import uk.brinerix.template.extensions.series
import uk.brinerix.template.extensions.setGone
import uk.brinerix.template.extensions.setInvisible
import uk.brinerix.template.extensions.setVisible
import uk.brinerix.template.models.dto.AssetLayout
import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.models.dto.Error
import uk.brinerix.template.mvp.base.BaseActivity
import uk.brinerix.template.mvp.details.ConditionalButtonClickListener
import uk.brinerix.template.mvp.player.PlayerActivity
import uk.brinerix.template.utils.AppUtils

class DetailsOfflineActivity : BaseActivity(), DetailsOfflineView, ConditionalButtonClickListener {

    /**
     * Created on first use; the companion's binding adapters also reach this same instance through
     * activity.presenter.
     */
    private val presenter by lazy { DetailsOfflinePresenter() }

    private var binding: ActivityDetailsOfflineFBinding? = null

    /**
     * Stays -1 when the intent carries no ARG_DOWNLOAD_TASK_ID extra; it is then compared against
     * each download's asset id.
     */
    private var taskId: Long = -1

    /**
     * Null until the download lookup finds a match, and while it is null the play and delete
     * actions do nothing to the video.
     */
    private var playlistItemData: PlaylistItemData? = null

    /**
     * lifecycle
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Locks tablets to landscape and phones to portrait, while still following the sensor
        // within that orientation.
        requestedOrientation = if (App.isTablet)
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        else
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT

        /** get bundle with arguments */
        intent?.extras?.let {
            // The current value, -1, is the fallback, so a missing extra leaves taskId unchanged.
            taskId = it.getLong(ARG_DOWNLOAD_TASK_ID, taskId)
        }

        /** inflate binding */
        binding = DataBindingUtil.setContentView(this, R.layout.activity_details_offline_f)

        /** setup data binding variables */
        binding?.apply {
            // Runs the resource string through the presenter's loadString before binding it, as
            // the other labels on this screen do.
            otherContentTitle = this@DetailsOfflineActivity.presenter.loadString(getString(R.string.other_downloads))
            // The download with the task id (its asset id), from those that the player library
            // keeps, as the downloads list shows them.
            fetchAllPlaylistItemDataFromLocalStorage { downloads ->
                this@DetailsOfflineActivity.playlistItemData =
                    downloads.playlistItemDataList.firstOrNull { it.videoData?.assetId == taskId }
                // Pushes the found item, or null, into the layout variable so the bound views
                // refresh from it.
                playlistItemData = this@DetailsOfflineActivity.playlistItemData
                // Called again because the episode title depends on playlistItemData, which may
                // still be null at the direct call after this block.
                setupActionBar()
            }
            // Assigned after the fetch is started; the binding adapters themselves take the
            // presenter from the activity, not from this variable.
            presenter = this@DetailsOfflineActivity.presenter
        }

        /** setup actionbar */
        setupActionBar()

        /** setup background image */
        setBackgroundImage()
    }

    /**
     * attach ViewPumpContextWrapper
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    /**
     * setup custom toolbar
     */
    fun setupActionBar() {
        /** use series name as title for episodes */
        if(playlistItemData?.isEpisode == true){
            // Only for episodes that are VideoParams; in every other case the title is left as it
            // was.
            title = (playlistItemData as? VideoParams)?.series?.name
        }

        /** use custom toolbar */
        setSupportActionBar(binding?.toolbar)

        // Together with the next line, this shows the up arrow on the custom toolbar.
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * setup background image
     */
    fun setBackgroundImage(){
        // Passes null-safe views from the binding plus the current menu option, so the background
        // follows whichever menu section is active.
        AppUtils.setBackground(
            binding?.detailsRl,
            binding?.backgroundLayout?.backgroundIv,
            presenter,
            App.currentMenuOption
        )
    }

    /**
     * display loading data
     */
    override fun displayLoading(isLoading: Boolean) {
        // The data layout and the loading container swap visibility, so only one of the two shows
        // at a time.
        if(isLoading){
            binding?.detailsDataLayout?.setGone(true)
            binding?.loadingContainer?.setVisible(true)
        } else {
            binding?.detailsDataLayout?.setVisible(true)
            binding?.loadingContainer?.setGone(true)
        }
    }

    override fun onError(error: Error?) {
        // getDescriptionOrDefault is read even when error is null.
        Toast.makeText(this,"Error: ${error.getDescriptionOrDefault()}", Toast.LENGTH_SHORT).show()
    }

    /**
     * The offline copy plays on the player screen, as from the downloads list.
     */
    override fun playVideo(videoParams: VideoParams?) {
        // When videoParams or its contentsData is null, nothing is started.
        videoParams?.contentsData?.let { PlayerActivity.startActivity(this, it, true) }
    }

    /**
     * when user click on action button
     */
    override fun onConditionalButtonClicked(button: AssetLayout.ConditionalButtonImpl?) {
        // A null button or any action other than "play" or "delete" is ignored.
        when(button?.action){
            "play" -> {
                (playlistItemData as? VideoParams)?.contentsData?.let {
                    // Only runs when the loaded item is VideoParams and has contentsData.
                    playVideoOffline(it)
                }
            }
            "delete" -> {
                // Skipped when no download was found, but the screen still closes either way.
                playlistItemData?.let { deleteVideo(it) }

                finish()
            }
        }
    }

    companion object {
        /**
         * Shared by every call in the process. It starts at 0, so the first call always passes.
         * For example, calls at 1000 ms and 1300 ms: the second one is dropped, and a third at
         * 1600 ms passes because 600 >= 500.
         */
        private var lastStartActivityTime: Long = 0

        /**
         * show activity
         */
        fun startActivity(
            context: Context,
            playlistItemData: PlaylistItemData
        ) {
            /** ignore repeated starts within 500 ms */
            val current: Long = System.currentTimeMillis()
            if (current - lastStartActivityTime < 500) {
                return
            }
            // Only accepted starts update the timestamp, so the 500 ms window counts from the last
            // start that went through.
            lastStartActivityTime = current

            val intent = Intent(context, DetailsOfflineActivity::class.java)
            // Only the asset id is sent, and the activity looks the item up again on arrival.
            intent.putExtra(ARG_DOWNLOAD_TASK_ID, playlistItemData.videoData?.assetId)

            context.startActivity(intent)
        }

        /**
         * The same key is written by startActivity and read in onCreate.
         */
        const val ARG_DOWNLOAD_TASK_ID = "ARG_DOWNLOAD_TASK_ID"

        /** set featured image */
        @JvmStatic
        @BindingAdapter("setFeaturedImage")
        fun setFeaturedImage(imageView: ImageView,bitmap: Bitmap?) {
            // Outside this activity the image is hidden (it still takes up space) instead of being
            // set; a null bitmap here clears the image.
            if(imageView.context !is DetailsOfflineActivity) {
                imageView.setInvisible(true)
                return
            }

            /** set image */
            imageView.setImageBitmap(bitmap)
        }

        /** set season episode title */
        @JvmStatic
        @BindingAdapter("setSeasonEpisodeTitle")
        fun setSeasonEpisodeTitle(textView: TextView, content: Contents?) {
            // Without the activity or the content, the view is left untouched.
            val activity = textView.context as? DetailsOfflineActivity ?: return
            if (content == null) return

            /** show season and episode numbers only for episodes */
            val text = if (content.type == "episodes") {
                // The label's placeholders are filled with the numbers; for season 2, episode 5,
                // {{SEASON_NUMBER}} becomes "2" and {{EPISODE_NUMBER}} becomes "5".
                activity.presenter.loadString(
                    activity.getString(R.string.season_number_and_episode_number_label)
                )
                    .replace("{{SEASON_NUMBER}}",content.seasonNumber.toString())
                    .replace("{{EPISODE_NUMBER}}",content.episodeNumber.toString())
            } else {
                // Any type other than "episodes" hides the label.
                textView.setInvisible(true)
                return
            }

            textView.text = text
        }

        /** setup name textview */
        @JvmStatic
        @BindingAdapter("setNameText")
        fun setNameText(textView: TextView, content: Contents?) {
            /** check if activity instance is available and if content != null */
            if (textView.context !is DetailsOfflineActivity || content == null) return

            /** get name */
            val name: String? = when {
                // Falls back to originalName only when name is empty; if both are empty or
                // missing, the view is hidden.
                content.name.isNotEmpty() -> content.name
                content.originalName != null && content.originalName.isNotEmpty() -> {
                    content.originalName
                }
                else -> null
            }

            /** set name. hide if is not available */
            if (name != null) {
                textView.text = name
            } else {
                textView.setInvisible(true)
            }
        }

        /** set description text */
        @JvmStatic
        @BindingAdapter("setDescriptionText")
        fun setDescriptionText(textView: TextView, content: Contents?) {
            /** check if activity instance is available and if content != null */
            if (textView.context !is DetailsOfflineActivity || content == null) return

            /** get details description and set it to description text */
            val text = content.detailsDescription
            // Only a null description hides the view; an empty string is still set.
            if (text != null) {
                /** set text */
                textView.text = text
            } else {
                textView.setInvisible(true)
            }
        }

        /** set progress bar button adapter */
        @JvmStatic
        @BindingAdapter("setProgressBarButtonsAdapter")
        fun setProgressBarButtonsAdapter(recyclerView: RecyclerView, content: Contents?) {
            // The layout manager is set only when both the activity and the content are present,
            // but the adapter below is set in every case, possibly with a null activity, content
            // and presenter.
            val activity = recyclerView.context as? DetailsOfflineActivity
            if(activity != null && content != null) {
                recyclerView.layoutManager = LinearLayoutManager(
                    recyclerView.context,
                    LinearLayoutManager.VERTICAL,
                    false
                )
            }

            /** create button */
            val button = AssetLayout.IconButton(
                "Play",
                "&#xf04b;",
                "&#xf04b;",
                "play",
                false
            )

            /** set adapter */
            ProgressBarButtonsAdapter(
                activity as? VideoFeaturesView,
                ProgressBarButtonsAdapter.ViewType.DETAILS_F,
                mutableListOf(button),
                activity,
                true,
                content,
                activity?.presenter
            ).apply {
                setUseOnImage("favorite",false)
            }.let {
                // A single-item list holding the play button with action "play".
                recyclerView.adapter = it
            }
        }

        /** set delete button adapter */
        @JvmStatic
        @BindingAdapter("setConditionalButtonsAdapter")
        fun setConditionalButtonsAdapter(recyclerView: RecyclerView, content: Contents?) {
            // Returns with no adapter when the view is not in this activity or there is no
            // content.
            val activity = recyclerView.context as? DetailsOfflineActivity
            if(activity == null || content == null) {
                return
            }

            /** create button */
            val button = AssetLayout.FullButton(
                activity.presenter.loadString(
                    activity.getString(R.string.downloads_delete_button)
                ),
                "",
                "",
                "delete",
                false
            )

            /** set adapter */
            ConditionalButtonsAdapter(
                activity,
                ConditionalButtonsAdapter.ViewType.DEFAULT,
                mutableListOf(button),
                null,
                activity,
                true,
                false
            ).apply {
                // A grid with a span of 1 lays the buttons out as a single vertical column.
                recyclerView.layoutManager = GridLayoutManager(recyclerView.context, 1, GridLayoutManager.VERTICAL, false)
                // The button's action "delete" is the value onConditionalButtonClicked checks
                // before deleting the video and closing the screen.
                setUseOnImage("favorite",false)
            }.let {
                recyclerView.adapter = it
            }

            /** update animator */
            (recyclerView.itemAnimator as SimpleItemAnimator?)?.apply {
                // With change animations off, item updates redraw in place instead of
                // cross-fading.
                supportsChangeAnimations = false
            }
        }

        /** set expiration date */
        @JvmStatic
        @BindingAdapter("setExpirationDate")
        fun setExpirationDate(textView: TextView, content: Contents?) {
            val activity = textView.context as? DetailsOfflineActivity
            if(activity == null || content == null) {
                return
            }

            /** get expiration date and set text */
            val expirationDateDiff: Calendar = Calendar.getInstance()
            // The Calendar serves only as a holder for the milliseconds left until
            // downloadExpiration.
            expirationDateDiff.timeInMillis =
                content.downloadExpiration - System.currentTimeMillis()

            // A download that has already expired (zero or negative time left) hides the label.
            if(expirationDateDiff.timeInMillis > 0){
                // The whole days left are rounded down, then one is added: 36 hours left converts
                // to 1 and shows "2", and 10 minutes left shows "1".
                textView.text =
                    activity.presenter
                        .loadString(
                            activity.getString(R.string.downloads_expires_in)
                        )
                        .replace("{{DAYS}}",
                            "${
                                TimeUnit.DAYS.convert(
                                    expirationDateDiff.timeInMillis,
                                    TimeUnit.MILLISECONDS
                                ) + 1
                            }"
                        )

            } else {
                textView.setInvisible(true)
            }
        }
    }
}
