/*
 * Shows a placeholder screen while the device is offline and restarts the app as soon as
 * connectivity returns. onCreate inflates the layout, starts observing the injected
 * ConnectivityWatcher, then fills the title and message from presenter strings or from the local
 * offline config. The firstConnect flag limits the observer to a single restart.
 */
package uk.brinerix.template.mvp.offline

import android.os.Bundle
import androidx.databinding.DataBindingUtil
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import uk.brinerix.template.R
import uk.brinerix.template.databinding.ActivityOfflineScreenBinding
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.receivers.ConnectivityWatcher
import uk.brinerix.template.utils.AppUtils
import uk.brinerix.template.utils.ImageUtils
import uk.brinerix.template.utils.LocalConfigUtils

@AndroidEntryPoint(uk.brinerix.template.mvp.base.BaseActivity::class)
class OfflineScreenActivity : Hilt_OfflineScreenActivity() {

    private var binding: ActivityOfflineScreenBinding? = null
    @Inject
    lateinit var watcher: ConnectivityWatcher
    private var presenter: BasePresenter? = null
    /**
     * Cleared after the first restart so that later online events seen by the same activity
     * instance don't restart the app again.
     */
    private var firstConnect = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_offline_screen)
        // Must come after super.onCreate, because Hilt injects watcher during that call and
        // reading the lateinit field earlier would throw.
        observeConnectivityChange()
        presenter = BasePresenter.getInstance()
        val offlineDto = LocalConfigUtils.getOfflineObject()
        // Fall back to the local offline config when the string key has no translation
        binding?.offlineContainer?.offlineTitleTv?.text = if (presenter?.loadString(getString(R.string.offline_title)) == "MOBILE_APP_OFFLINE_TITLE")
            offlineDto?.title
        else
            presenter?.loadString(getString(R.string.offline_title))

        binding?.offlineContainer?.offlineMessageTv?.text = if (presenter?.loadString(getString(R.string.offline_message)) == "MOBILE_APP_OFFLINE_CHECK_INTERNET")
            offlineDto?.description
        else
            presenter?.loadString(getString(R.string.offline_message))

        setPlaceHolderImage()

    }

    /**
     * The observer is tied to this activity's lifecycle, so if the LiveData already holds true
     * when the activity becomes active, the restart happens at once.
     */
    private fun observeConnectivityChange() {
        // Restart the app once the connection is back
        watcher.connectivityLiveData.observe(this) { isOnline ->
            if (isOnline && firstConnect) {
                AppUtils.restartApp(this)
                firstConnect = false
            }
        }
    }

    private fun setPlaceHolderImage() {
        ImageUtils.loadDrawableImage(binding?.imageView, R.drawable.logo_image) {
        }
    }

}
