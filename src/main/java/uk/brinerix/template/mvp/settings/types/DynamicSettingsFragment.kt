/*
 * Shows settings items in a RecyclerView whose layout depends on the presenter's settings layout
 * type. onCreateView creates the binding and presenter, reads the arguments and calls
 * loadSettings. The first displaySettings call after that builds the adapter and layout manager,
 * sizing items from the real screen width. Later calls only swap the adapter's items. newInstance
 * packs the menu option id and accessibility ids into the arguments that both onCreateView and the
 * base onStart read.
 */
package uk.brinerix.template.mvp.settings.types

import android.content.Context
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.RelativeLayout
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.roundToInt
import org.parceler.Parcels
import uk.brinerix.template.App
import uk.brinerix.template.R
import uk.brinerix.template.callbacks.ActivityCallbacks
import uk.brinerix.template.databinding.FragmentSettingsDynamicContentBinding
import uk.brinerix.template.extensions.getDisplay
import uk.brinerix.template.models.appiumAccessibilityIDs.SettingsAccessibilityIDs
import uk.brinerix.template.models.custom.SettingsItem
import uk.brinerix.template.models.dto.Options
import uk.brinerix.template.mvp.settings.SettingsPresenter
import uk.brinerix.template.repositories.CrmRepositoryImpl
import uk.brinerix.template.utils.SharedPreferencesUtils

/**
 * A fragment representing a list of Items.
 */
class DynamicSettingsFragment : BaseSettingsFragment<FragmentSettingsDynamicContentBinding>() {

    /**
     * Created on the first displaySettings call for each view; later calls only replace its items.
     */
    private var adapter: DynamicSettingsRecyclerViewAdapter? = null

    /**
     * The arguments are read here as well as in onStart, because loadSettings below needs
     * menuOptions and the accessibility ids before onStart runs.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = DataBindingUtil.inflate<FragmentSettingsDynamicContentBinding>(
            inflater,
            R.layout.fragment_settings_dynamic_content,
            container,
            false
        )
        // A new presenter is created each time the view is created; the base onDestroy detaches
        // it.
        presenter =
            SettingsPresenter(this, CrmRepositoryImpl())
        // The host activity must implement ActivityCallbacks. A non-null activity of any other
        // type makes this cast throw.
        activityCallbacks = activity as ActivityCallbacks?
        if (arguments != null && arguments!!.containsKey(ARG_MENU_OPTION)) {
            menuOptions = presenter?.getOption(arguments!!.getInt(ARG_MENU_OPTION))
        }
        if (arguments != null && arguments!!.containsKey(ARG_ACCESSIBILITY_IDS)) {
            this.accessibilityIDs = Parcels.unwrap(arguments!!.getParcelable(ARG_ACCESSIBILITY_IDS))
        }
        // Clearing the adapter makes the next displaySettings build a fresh adapter and layout
        // manager for this newly inflated RecyclerView.
        adapter = null
        loadStyles()
        loadSettings()
        return binding?.root
    }

    private fun loadStyles() {
        val params = binding?.settingsRv?.layoutParams as? RelativeLayout.LayoutParams
        binding?.settingsRv?.layoutParams = params

        // Passes the accessibility ids into the layout's binding variable.
        binding?.setAccessibilityIDs(accessibilityIDs)
    }

    /**
     * Only the first call per view picks the layout. Changing the layout type later has no effect
     * until the view is recreated.
     */
    override fun displaySettings(settings: List<SettingsItem>?) {
        if (adapter == null) {
            val layoutType = presenter?.getSettingsLayoutType()
            val displayMetrics = DisplayMetrics()
            val windowManager = activity?.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
            val currentActivity = activity
            if (currentActivity != null && windowManager != null) {
                // getRealMetrics fills in the full display size. If there is no activity or window
                // manager, the metrics are left unfilled.
                windowManager.getDisplay(currentActivity)?.getRealMetrics(displayMetrics)
            }
            // The screen width is divided by this count: 2 on phones, 7 on tablets.
            val ITEMS_ON_ROW_NUMBER = if (App.isTablet) 7.0f else 2.0f

            // getDimension returns pixels, so this margin is twice the pixel margin, in pixels.
            val ITEM_MARGIN = 2 * resources.getDimension(R.dimen.landing_button_margin)

            val layoutManager: RecyclerView.LayoutManager
            if (layoutType == "vertical_grid") {
                binding?.logoImageView?.visibility = View.GONE
                val numberOfColumns = if (App.isTablet) 3 else 2
                // Worked example for a phone 1080 px wide with a margin dimension of 8 px:
                // ITEM_MARGIN is 16, so the item width is 1080 / 2 - 2 * 16 = 508.
                val settingsLayoutConfiguration = SettingsLayoutConfiguration(
                    numberOfColumns,
                    displayMetrics.widthPixels / ITEMS_ON_ROW_NUMBER - numberOfColumns * ITEM_MARGIN
                )
                layoutManager = CustomGridLayoutManager(
                    activity,
                    settingsLayoutConfiguration.numberOfColumns
                )
                // The grid adapter is not given the tablet flag or a spacing value.
                adapter = DynamicSettingsRecyclerViewAdapter(
                    settings,
                    this,
                    SharedPreferencesUtils.isWifiOnly(),
                    settingsLayoutConfiguration.itemMaxWidthInt
                )
            } else if (layoutType == "horizontal_carousel") {
                // The column count is -1 because this layout is a list, not a grid.
                val settingsLayoutConfiguration =
                    SettingsLayoutConfiguration(-1, displayMetrics.widthPixels / ITEMS_ON_ROW_NUMBER - ITEM_MARGIN)
                val LOGIN_PADDING = 300
                var spaceInPixel = -1
                // On phones the width becomes the screen width less 300 px, and the spacing is
                // half of that. For 1080 px this gives a width of 780 and a spacing of 390.
                // Tablets keep the divided width and a spacing of -1.
                if (!App.isTablet) {
                    settingsLayoutConfiguration.itemMaxWidth =
                        (displayMetrics.widthPixels - LOGIN_PADDING).toFloat()
                    spaceInPixel = (settingsLayoutConfiguration.itemMaxWidth / 2).toInt()
                }
                binding?.logoImageView?.visibility = View.GONE
                // Tablets scroll horizontally; phones use a vertical list.
                layoutManager = LinearLayoutManager(
                    activity, if (App.isTablet) RecyclerView.HORIZONTAL
                    else RecyclerView.VERTICAL, false
                )
                adapter = DynamicSettingsRecyclerViewAdapter(
                    settings,
                    this,
                    App.isTablet,
                    SharedPreferencesUtils.isWifiOnly(),
                    settingsLayoutConfiguration.itemMaxWidthInt,
                    spaceInPixel
                )
            } else {
                // Any other layout type, including null, gets the same setup as the carousel.
                val settingsLayoutConfiguration =
                    SettingsLayoutConfiguration(-1, displayMetrics.widthPixels / ITEMS_ON_ROW_NUMBER - ITEM_MARGIN)
                val LOGIN_PADDING = 300
                var spaceInPixel = -1
                if (!App.isTablet) {
                    settingsLayoutConfiguration.itemMaxWidth =
                        (displayMetrics.widthPixels - LOGIN_PADDING).toFloat()
                    spaceInPixel = (settingsLayoutConfiguration.itemMaxWidth / 2).toInt()
                }
                binding?.logoImageView?.visibility = View.GONE
                layoutManager = LinearLayoutManager(
                    activity, if (App.isTablet) RecyclerView.HORIZONTAL
                    else RecyclerView.VERTICAL, false
                )
                adapter = DynamicSettingsRecyclerViewAdapter(
                    settings,
                    this,
                    App.isTablet,
                    SharedPreferencesUtils.isWifiOnly(),
                    settingsLayoutConfiguration.itemMaxWidthInt,
                    spaceInPixel
                )
            }
            // setHasFixedSize tells the RecyclerView that item changes do not alter its own size.
            binding?.settingsRv?.adapter = adapter
            binding?.settingsRv?.setHasFixedSize(true)
            binding?.settingsRv?.layoutManager = layoutManager
        } else {
            // A null list is replaced by an empty one, which empties the list shown.
            adapter?.setItems(settings ?: listOf())
        }
    }

    /**
     * Holds the column count and item width for the branch that was chosen. The width can be
     * changed after construction, as the phone carousel does.
     */
    inner class SettingsLayoutConfiguration(
        var numberOfColumns: Int,
        var itemMaxWidth: Float
    ) {
        /**
         * Rounds to the nearest pixel, for example 349.71 becomes 350.
         */
        val itemMaxWidthInt: Int
            get() = itemMaxWidth.roundToInt()

    }

    companion object {
        const val ARG_MENU_OPTION = "ARG_MENU_OPTION"
        const val ARG_ACCESSIBILITY_IDS = "ARG_ACCESSIBILITY_IDS"

        /**
         * Only the option's id is stored; it is turned back into Options through
         * presenter.getOption when the arguments are read.
         */
        @JvmStatic
        fun newInstance(menuOptions: Options, accessibilityIDs: SettingsAccessibilityIDs): DynamicSettingsFragment {
            val fragment = DynamicSettingsFragment()
            val bundle = Bundle()
            bundle.putParcelable(ARG_ACCESSIBILITY_IDS, Parcels.wrap<SettingsAccessibilityIDs>(accessibilityIDs))
            bundle.putInt(ARG_MENU_OPTION, menuOptions.id)
            fragment.arguments = bundle
            return fragment
        }
    }

}
