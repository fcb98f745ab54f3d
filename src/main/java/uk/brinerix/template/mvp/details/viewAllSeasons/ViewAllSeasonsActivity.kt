/*
 * Shows a full-screen list of a series' seasons. The launching intent carries a view type string,
 * which picks the fragment placed in the container. The activity then acts as that screen's
 * BaseView for loading and errors. Orientation is fixed to landscape on tablets and to portrait
 * otherwise. The fragment container starts invisible and is revealed on the first
 * displayLoading(false), while the loading container is shown or gone to match each call. Callers
 * start it through the companion functions, which put the view type extra that onCreate reads.
 */
package uk.brinerix.template.mvp.details.viewAllSeasons

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import android.widget.Toast
import uk.brinerix.multiplayerview.settings.DownloadSettings
import uk.brinerix.template.App
import uk.brinerix.template.R
import uk.brinerix.template.databinding.ActivityViewAllSeasonsBinding
import uk.brinerix.template.extensions.loadStringOrEmpty
import uk.brinerix.template.models.dto.Error
import uk.brinerix.template.mvp.base.BaseActivity
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.mvp.base.BaseView
import uk.brinerix.template.mvp.details.viewAllSeasons.ViewAllSeasonsFragment.ViewType
import uk.brinerix.template.utils.AppUtils

class ViewAllSeasonsActivity : BaseActivity(), BaseView {

    private var binding: ActivityViewAllSeasonsBinding? = null

    /**
     * Reads and writes the container's visibility directly; while binding is null the getter gives
     * false and the setter does nothing.
     */
    private var fragmentContainerInvisible: Boolean
        get() = binding?.fragmentContainer?.visibility == View.INVISIBLE
        set(value) {
            binding?.fragmentContainer?.visibility =
                if (value) View.INVISIBLE
                else View.VISIBLE
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (App.isTablet) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        }

        // Without extras the activity finishes and returns before any layout is set, so binding
        // stays null.
        val args: Bundle = intent?.extras ?: run {
            finish()
            return
        }

        val viewType =
            ViewType.getViewType(args.getString(VIEW_TYPE_ARG))

        ActivityViewAllSeasonsBinding.inflate(layoutInflater).also { binding ->
            setContentView(binding.root)
            this.binding = binding
            setupActionBar(binding.toolbar)
            title = loadStringOrEmpty(R.string.asset_type_series)
            // Kept hidden until the first displayLoading(false), so the fragment's content isn't
            // shown before its first load ends.
            fragmentContainerInvisible = true
            setupDownloadView(DownloadSettings.enabledVideoFeaturesAdapterDownloadSettings)

            supportFragmentManager.beginTransaction()
                .replace(
                    R.id.fragment_container,
                    ViewAllSeasonsFragment.newInstance(viewType)
                )
                .commit()

            AppUtils.setBackground(
                binding.root, binding.backgroundLayout.backgroundIv,
                BasePresenter.getInstance(), App.currentMenuOption
            )
        }
    }

    override fun displayLoading(isLoading: Boolean) {
        // This only ever reveals the container: once it is visible, a later displayLoading(true)
        // leaves it visible and only shows the loading container.
        if (!isLoading && fragmentContainerInvisible) {
            fragmentContainerInvisible = false
        }
        binding?.loadingContainer?.visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    override fun onError(error: Error?) {
        Toast.makeText(this, error?.description, Toast.LENGTH_SHORT).show()
    }

    companion object {
        const val VIEW_TYPE_ARG = "VIEW_TYPE_ARG"

        fun startActivityFromDetailsI(context: Context?) {
            startActivity(context, ViewType.DETAILS_I)
        }

        fun startActivity(context: Context?, viewType: ViewType) {
            context ?: return
            with(Intent(context, ViewAllSeasonsActivity::class.java)) {
                // Stored as a string under VIEW_TYPE_ARG, matching the getString read in onCreate.
                putExtra(VIEW_TYPE_ARG, viewType.value)
                context?.startActivity(this)
            }

        }
    }
}
