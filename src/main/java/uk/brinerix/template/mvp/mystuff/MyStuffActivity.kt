/*
 * Hosts the My Stuff screen. On create it locks orientation to sensor landscape on tablets and
 * sensor portrait otherwise, may show a close icon as the up indicator, and inflates its layout
 * through data binding. It then builds accessibility IDs for the current menu option and uses
 * their page title to label the toolbar. The screen title is reloaded from a string key on every
 * resume. The getter for the accessibility IDs returns null until onCreate has run.
 */
package uk.brinerix.template.mvp.mystuff

import android.content.pm.ActivityInfo
import android.os.Bundle

import androidx.databinding.DataBindingUtil

import uk.brinerix.template.App
import uk.brinerix.template.R
import uk.brinerix.template.databinding.ActivityMyStuffBinding
import uk.brinerix.template.models.appiumAccessibilityIDs.MyStuffAccessibilityIDs
import uk.brinerix.template.mvp.base.BaseActivity
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.utils.LocalConfigUtils

class MyStuffActivity : BaseActivity() {
    companion object {
        /**
         * String identifiers for the My Stuff content types; this class does not use them itself.
         */
        const val MY_STUFF_TYPE_DOWNLOADS = "downloads"
        const val MY_STUFF_TYPE_BOOKMARKS = "bookmarks"
        const val MY_STUFF_TYPE_FAVOURITES = "favourites"
        const val MY_STUFF_TYPE_RENTED = "rented"
        const val MY_STUFF_TYPE_PURCHASED = "purchased"
    }
    /**
     * The presenter is first resolved in onResume, not at construction.
     */
    private val presenter by lazy {
        BasePresenter.getInstance()
    }
    private var binding: ActivityMyStuffBinding? = null
    private var accessibilityIDs: MyStuffAccessibilityIDs? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation =
            if (App.isTablet) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        if (LocalConfigUtils.useXAsBack()) {
            supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close)
        }
        binding = DataBindingUtil.setContentView(
            this,
            R.layout.activity_my_stuff
        )
        // This must run before the toolbar description is set, because that step reads titlePage
        // from it.
        accessibilityIDs = MyStuffAccessibilityIDs.createAccessibilityIDs(this, App.currentMenuOption)
        setupActionBar(binding?.toolbar)
        setToolbarContentDescription(binding?.toolbar, accessibilityIDs?.titlePage, false)
    }

    override fun onResume() {
        super.onResume()
        title = presenter.loadString(getString(R.string.my_stuff_key))
    }

    fun getAccessibilityIDs(): MyStuffAccessibilityIDs? {
        return accessibilityIDs
    }
}
