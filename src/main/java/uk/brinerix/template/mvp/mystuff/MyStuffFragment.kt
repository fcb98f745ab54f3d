/*
 * Shows a row of "My Stuff" category radio buttons and swaps the fragment for the checked one into
 * the container. newInstance stores the menu option id and two restore flags as arguments.
 * onCreateView reads them, then either restores the last checked category from SharedPreferences
 * or clears it. It then picks accessibility IDs and calls loadViewStyles, whose check() fires
 * onCheckedChanged. That callback saves the checked id and replaces the child fragment, and
 * onResume pushes the menu selection and toolbar title to the hosting activity.
 */
package uk.brinerix.template.mvp.mystuff

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import uk.brinerix.multiplayerview.videoFeaturesViews.VideoFeaturesFragment
import uk.brinerix.template.App
import uk.brinerix.template.MainActivity
import uk.brinerix.template.R
import uk.brinerix.template.callbacks.ActivityCallbacks
import uk.brinerix.template.databinding.FragmentMyStuffBinding
import uk.brinerix.template.extensions.addViewObserver
import uk.brinerix.template.extensions.setVisible
import uk.brinerix.template.models.appiumAccessibilityIDs.MyStuffAccessibilityIDs
import uk.brinerix.template.models.dto.Options
import uk.brinerix.template.mvp.base.BaseOptionsFragment
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.utils.SharedPreferencesUtils
import uk.brinerix.template.videoFeatures.downloads.DownloadsFragment

/**
 * Hosts the "My Stuff" category radio buttons and shows the fragment of the checked one.
 *
 * @see BaseOptionsFragment
 * @see RadioGroup#OnCheckedChangeListener
 */
class MyStuffFragment : BaseOptionsFragment(), RadioGroup.OnCheckedChangeListener {

    // region Fields data
    private val presenter: BasePresenter by lazy { BasePresenter.getInstance() }

    /**
     * Taken from MyStuffActivity when that is the host, otherwise built from the context and
     * menuOptions; it is bound to the layout in loadViewStyles and passed as the title page ID in
     * onResume.
     */
    private var accessibilityIDs: MyStuffAccessibilityIDs? = null

    private var binding: FragmentMyStuffBinding? = null

    // Callback used to communicate with the hosting MainActivity
    private var activityCallbacks: ActivityCallbacks? = null

    /**
     * -1 means there is no category to restore; any other value is a radio button id parsed from
     * preferences, and it is set only when ARG_ON_CONFIGURATION_CHANGED is true.
     */
    private var categoryToLoad: Int = -1
    // endregion

    // region Initialization
    override fun onCreate(save: Bundle?) {
        super.onCreate(save)
        retainInstance = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val args: Bundle? = arguments
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_my_stuff, container, false)
        // The listener is attached before loadViewStyles, so the check() calls there already load
        // a child fragment.
        binding?.myStuffRg?.setOnCheckedChangeListener(this)

        menuOptions = presenter.getOption(args?.getInt(ARG_MENU_OPTION) ?: -1)

        val isFromOrientationChange = args?.getBoolean(ARG_IS_FROM_ORIENTATION_CHANGE) ?: false
        val onConfigurationChanged = args?.getBoolean(ARG_ON_CONFIGURATION_CHANGED) ?: false
        // An orientation change alone leaves categoryToLoad at -1 but keeps the stored preference,
        // while a configuration change restores it; for example, a stored value that is not a
        // number throws NumberFormatException, gives -1, and favourites is checked instead.
        if (isFromOrientationChange || onConfigurationChanged) {
            if (onConfigurationChanged) {
                this.categoryToLoad = try {
                    val categoryToLoad = SharedPreferencesUtils.getMyStuffCategoryToLoad()
                    if (categoryToLoad != null) Integer.parseInt(categoryToLoad) else -1
                } catch (ignored: NumberFormatException) {
                    -1
                }
            }
        } else {
            // A fresh open wipes the stored category, so a later restore cannot bring back a
            // choice from an earlier visit.
            SharedPreferencesUtils.setMyStuffCategoryToLoad(null)
        }

        accessibilityIDs = if (activity != null) {
            if (activity is MyStuffActivity) {
                (activity as? MyStuffActivity)?.getAccessibilityIDs()
            } else {
                MyStuffAccessibilityIDs.createAccessibilityIDs(context, menuOptions)
            }
        } else {
            MyStuffAccessibilityIDs.createAccessibilityIDs(context, menuOptions)
        }

        // Callbacks are kept only for MainActivity or a null activity, where the nullable cast
        // yields null; under any other host they stay null and onResume does nothing.
        if (activity == null || activity is MainActivity) {
            activityCallbacks = activity as ActivityCallbacks?
        }

        loadViewStyles()

        return binding?.root
    }
    // endregion

    // region Public methods
    override fun onResume() {
        super.onResume()

        // Runs on every resume, so returning to this screen re-selects its menu entry and resets
        // the toolbar title.
        activityCallbacks?.run {
            selectMenu(menuOptions?.id ?: -1)
            // Change title
            setToolbarTitle(menuOptions?.name, presenter.appSettings?.logoImage?.url,
                    presenter.showLogoNavigation(), App.showTitleOnScreen, accessibilityIDs?.titlePage)
        }
    }
    // endregion

    // region Private methods
    /**
     * Loads the view texts, accessibility IDs and the initially checked category.
     */
    private fun loadViewStyles() {
        binding?.accessibilityIDs = accessibilityIDs
        binding?.areDownloadsEnabled = (presenter.userConfigurationsProfileFeatures?.isDownloadsActive == true)
        binding?.favouriteText = presenter.loadString(getString(R.string.favourites_key))
        binding?.bookmarkText = presenter.loadString(getString(R.string.bookmarks_key))
        binding?.boughtText = presenter.loadString(getString(R.string.bought_key))
        binding?.rentedText = presenter.loadString(getString(R.string.rented_key))
        binding?.downloadsText = presenter.loadString(getString(R.string.downloads_key))
        binding?.purchasesText = presenter.loadString(getString(R.string.purchases_key))

        // Favourites becomes the default only when no button is checked and nothing is to be
        // restored; if a button is already checked and categoryToLoad is -1, neither branch
        // changes the selection.
        if (binding?.myStuffRg?.checkedRadioButtonId == -1 && (categoryToLoad == -1)) {
            // Select first option
            binding?.myStuffRg?.check(R.id.favourite_rb)
        // Load last selected category
        } else {
            if (categoryToLoad != -1) {
                binding?.myStuffRg?.run {
                    check(categoryToLoad)
                    // The scroll runs inside the observer callback rather than at once, using the
                    // checked button's right edge as the x offset of the horizontal scroll.
                    addViewObserver {
                        // Scroll to current option
                        binding?.root?.findViewById<View>(binding?.myStuffRg?.checkedRadioButtonId
                                ?: -1)?.let { view ->
                            binding?.horizontalScroll?.scrollTo(view.right, 0)
                        }
                    }
                }
            }
        }

        // A null result from isMyStuffPurchases counts as false, which hides the purchases button.
        binding?.purchasesRb?.setVisible(presenter.isMyStuffPurchases() == true)
    }

    /**
     *
     * Called when a [RadioButton] tab of the [RadioGroup] has changed.
     * Show the fragment associated to the current button.
     *
     * @param radioGroup the [RadioGroup] widget.
     * @param checkedButtonId the id of the [RadioButton] newly checked.
     */
    override fun onCheckedChanged(radioGroup: RadioGroup, checkedButtonId: Int) {
        // Each category button maps to a category name for MyStuffCategoryFragment, and downloads
        // maps to DownloadsFragment; any other id gives null, so neither the preference write nor
        // the transaction happens.
        val fragment: Fragment? = when (checkedButtonId) {
            R.id.favourite_rb -> MyStuffCategoryFragment.newInstance(menuOptions, "favourites", null)
            R.id.bookmark_rb -> MyStuffCategoryFragment.newInstance(menuOptions, "bookmarks", null)
            R.id.rented_rb -> MyStuffCategoryFragment.newInstance(menuOptions, "rented", null)
            R.id.purchases_rb -> MyStuffCategoryFragment.newInstance(menuOptions, "purchased", null)
            R.id.downloads -> DownloadsFragment.newInstance()
            else -> null
        }
        fragment?.let {
            // The id is stored as a string because onCreateView reads it back with
            // Integer.parseInt.
            SharedPreferencesUtils.setMyStuffCategoryToLoad(checkedButtonId.toString())
            // replace drops whichever child fragment the container held before.
            childFragmentManager.beginTransaction().replace(R.id.container, it).commit()
        }
    }

    /**
     * Refreshes only when the current child in the container is a VideoFeaturesFragment; otherwise
     * the call does nothing.
     */
    override fun refreshVideoFeatureView() {
        (childFragmentManager.findFragmentById(R.id.container) as? VideoFeaturesFragment)?.run {
            refreshChildVideoFeaturesFragment(this)
        }
    }
    // endregion

    companion object {
        private const val ARG_MENU_OPTION = "ARG_MENU_OPTION"
        private const val ARG_IS_FROM_ORIENTATION_CHANGE = "ARG_IS_FROM_ORIENTATION_CHANGE"
        private const val ARG_ON_CONFIGURATION_CHANGED = "ARG_ON_CONFIGURATION_CHANGED"

        /**
         * Use only this method to create a new instance of [MyStuffFragment].
         * @return a new [MyStuffFragment] instance, or null if [isFromOrientationChange] is true.
         */
        @JvmStatic
        fun newInstance(option: Options, isFromOrientationChange: Boolean, onConfigurationChanged: Boolean): MyStuffFragment? =
                if (isFromOrientationChange) null else MyStuffFragment().apply {
                    // Because newInstance returns null for orientation changes, the orientation
                    // flag stored here is always false, and restoring relies on the configuration
                    // flag alone.
                    arguments = Bundle().apply {
                        putInt(ARG_MENU_OPTION, option.id)
                        putBoolean(ARG_IS_FROM_ORIENTATION_CHANGE, isFromOrientationChange)
                        putBoolean(ARG_ON_CONFIGURATION_CHANGED, onConfigurationChanged)
                    }
                }
    }
}
