/*
 * Shows one static text page picked from settings. onCreate unwraps the SettingsItem from the
 * intent, shows its title straight away and asks StaticPresenter to fetch the page content. The
 * presenter then calls back onStatic with the content or onError with a failure. onError shows a
 * toast and closes the screen. The presenter's flags choose whether the background is an
 * orientation-specific image or a plain colour.
 */
package uk.brinerix.template.mvp.settings.staticpages

import android.content.pm.ActivityInfo
import android.graphics.Typeface
import android.os.Bundle
import android.os.Parcelable
import android.text.method.LinkMovementMethod
import android.widget.TextView
import android.widget.Toast
import androidx.databinding.DataBindingUtil
import org.parceler.Parcels
import uk.brinerix.template.App
import uk.brinerix.template.R
import uk.brinerix.template.databinding.ActivityStaticBinding
import uk.brinerix.template.extensions.getDescriptionOrDefault
import uk.brinerix.template.extensions.setVisible
import uk.brinerix.template.models.appiumAccessibilityIDs.StaticActivityAccessibilityIDs
import uk.brinerix.template.models.custom.SettingsItem
import uk.brinerix.template.models.dto.Error
import uk.brinerix.template.models.dto.StaticResponse
import uk.brinerix.template.mvp.base.BaseActivity
import uk.brinerix.template.repositories.CmsRepositoryImpl
import uk.brinerix.template.utils.AppUtils
import uk.brinerix.template.utils.ImageUtils
import uk.brinerix.template.utils.LocalConfigUtils

class StaticActivity : BaseActivity(), StaticView {

    private lateinit var binding: ActivityStaticBinding
    private lateinit var presenter: StaticPresenter

    /**
     * Starts from the no-argument IDs so the field is never uninitialized. onCreate replaces it
     * with item-specific IDs before loadViewStyles reads pageTitle.
     */
    private var accessibilityIDs = StaticActivityAccessibilityIDs.createAccessibilityIDs()

    companion object {
        // The intent extra must hold a SettingsItem wrapped with Parcels.wrap, because onCreate
        // reads it back with Parcels.unwrap.
        const val ARG_STATIC = "ARG_STATIC"
    }

    //region INIT
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Tablets are held to sensor landscape and phones to sensor portrait. The same
        // App.isTablet flag picks the horizontal or vertical background image below.
        requestedOrientation =
            if (App.isTablet) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT

        val staticItem =
            Parcels.unwrap<SettingsItem>(intent?.extras?.getParcelable<Parcelable>(ARG_STATIC))

        // Without an item there is nothing to fetch. The activity closes before binding and
        // presenter are assigned, and the return keeps the code below from touching them.
        if (staticItem == null) {
            finish()
            return
        }

        if (LocalConfigUtils.useXAsBack()) supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close)

        binding = DataBindingUtil.setContentView(this, R.layout.activity_static)

        setupActionBar(binding.toolbar)
        // Only direct TextView children of the toolbar get the normal font, such as its title
        // view. Nested views are not visited.
        for (i in 0 until binding.toolbar.childCount) {
            val view = binding.toolbar.getChildAt(i)
            if (view is TextView) {
                val myTypeface = Typeface.createFromAsset(
                    assets, resources.getString(R.string.font_path_normal)
                )
                view.typeface = myTypeface
            }
        }

        // This placeholder response holds only the item's title, so a heading shows while the
        // fetch runs. onStatic later replaces it.
        binding.staticItem = StaticResponse(staticItem.title)

        accessibilityIDs = StaticActivityAccessibilityIDs.createAccessibilityIDs(this, staticItem)
        binding.accessibilityIDs = accessibilityIDs

        loadViewStyles()

        presenter = StaticPresenter(this,
            CmsRepositoryImpl()
        )
        // The fetch is asynchronous, and its result arrives later through onStatic or onError. The
        // background values below are read right after it starts, without waiting for it.
        presenter.getStaticText(staticItem)

        if (presenter.isBackgroundImage) {
            if (App.isTablet) {
                ImageUtils.setImage(
                    binding.backgroundLayout.backgroundIv,
                    presenter.getBackground()?.horizontalImage?.urlHorizontal,
                    false
                )
            } else {
                ImageUtils.setImage(
                    binding.backgroundLayout.backgroundIv,
                    presenter.getBackground()?.verticalImage?.urlVertical,
                    false
                )
            }
        } else {
            binding.staticRl.setBackgroundColor(presenter.backgroundColor)
        }
    }

    private fun loadViewStyles() {
        // Makes links inside the page text clickable.
        binding.text.movementMethod = LinkMovementMethod.getInstance()
        // The title stays empty until onStatic supplies one.
        title = ""
        setToolbarContentDescription(binding.toolbar, accessibilityIDs.pageTitle, false)
    }
    //endregion

    //region API
    override fun displayLoading(isLoading: Boolean) {
        binding.loading.setVisible(isLoading)
    }

    override fun onError(error: Error?) {
        var message = error.getDescriptionOrDefault()
        // Without a connection, the no-internet string replaces whatever message the error
        // carried.
        if (!AppUtils.hasInternet()) {
            message = presenter.loadString(getString(R.string.no_internet))
        }

        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        finish()
    }

    override fun onStatic(staticItem: StaticResponse?) {
        // Falls back to the placeholder title when the response or its title is null. This must
        // run before the next line overwrites binding.staticItem.
        title = staticItem?.title ?: binding.staticItem?.title
        binding.staticItem = staticItem
        // Refreshed here so the toolbar's content description follows the newly set title.
        setToolbarContentDescription(binding.toolbar, accessibilityIDs.pageTitle, false)
    }
    //endregion
}
