package uk.brinerix.template.videoFeatures.downloads

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import uk.brinerix.template.App
import uk.brinerix.template.R
import uk.brinerix.template.mvp.base.BaseActivity
import uk.brinerix.template.mvp.base.BasePresenter

/**
 * The downloaded movies and series on their own screen: what the app opens when it starts
 * offline with downloads on the device. The list is a [DownloadsFragment], which sets the title.
 */
class DownloadsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation =
            if (App.isTablet) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        setContentView(R.layout.activity_downloads)

        setupActionBar(findViewById<Toolbar>(R.id.toolbar), intent.getBooleanExtra(ARG_SHOW_BACK_BUTTON, true))
        title = BasePresenter.getInstance().loadString(getString(R.string.downloads_key))

        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.downloads_container, DownloadsFragment.newInstance(true, null), DownloadsFragment.TAG)
                .commit()
        }
    }

    companion object {
        private const val ARG_SHOW_BACK_BUTTON = "ARG_SHOW_BACK_BUTTON"

        /**
         * showBackButton is false where the downloads are the app's first screen (offline start),
         * with nothing to go back to.
         */
        @JvmStatic
        fun startActivity(context: Context?, showBackButton: Boolean) {
            context ?: return
            context.startActivity(Intent(context, DownloadsActivity::class.java).putExtra(ARG_SHOW_BACK_BUTTON, showBackButton))
        }
    }
}
