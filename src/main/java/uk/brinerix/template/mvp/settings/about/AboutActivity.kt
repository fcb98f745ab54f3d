/*
 * Shows an About screen that lists the version, build, manufacturer, model and device id, styled
 * from the shared BasePresenter's title, logo and background settings. onCreate does the work in
 * order: it locks the orientation, inflates the data-bound layout, sets up the toolbar and
 * background, then copies ViewModel LiveData into text views and fills the binding variables
 * directly. A long press on the logo asks the push-topic ViewModel to fetch topics. An observer
 * registered earlier in onCreate then subscribes each returned topic through Firebase Messaging.
 */
package uk.brinerix.template.mvp.settings.about

import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import androidx.databinding.DataBindingUtil
import com.google.firebase.messaging.FirebaseMessaging
import dagger.hilt.android.AndroidEntryPoint
import uk.brinerix.template.App
import uk.brinerix.template.R
import uk.brinerix.template.databinding.ActivityAboutBinding
import uk.brinerix.template.extensions.loadStringOrEmpty
import uk.brinerix.template.extensions.setOnLongClickListener
import uk.brinerix.template.extensions.showToast
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.utils.ImageUtils
import uk.brinerix.template.utils.LocalConfigUtils
import uk.brinerix.template.utils.ViewModelFactory
import uk.brinerix.template.viewModels.PushNotificationsTopicViewModel

@AndroidEntryPoint(uk.brinerix.template.mvp.base.BaseActivity::class)
class AboutActivity : Hilt_AboutActivity() {

    companion object {
        /**
         * Hold time handed to the project's setOnLongClickListener extension before the long-press
         * action fires.
         */
        const val ABOUT_LOGO_LONG_PRESS_DURATION = 5000L
    }

    private lateinit var binding: ActivityAboutBinding

    private val viewModel: AboutViewModel by viewModels()
    /**
     * This model is built by the project's ViewModelFactory, while viewModel above uses the
     * default provider.
     */
    private val pushNotificationsTopicViewModel: PushNotificationsTopicViewModel by viewModels {
        ViewModelFactory.createViewModelFactory(this@AboutActivity)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Tablets are locked to sensor landscape and phones to sensor portrait, so either can
        // still turn 180 degrees.
        requestedOrientation = if (App.isTablet) SCREEN_ORIENTATION_SENSOR_LANDSCAPE else SCREEN_ORIENTATION_SENSOR_PORTRAIT
        binding = DataBindingUtil.setContentView(this, R.layout.activity_about)
        setupActionBar(binding.toolbar)

        // Local config can swap the up arrow for a close icon.
        if (LocalConfigUtils.useXAsBack()) supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close)

        val basePresenter = BasePresenter.getInstance()

        // In logo mode the text title is cleared so only the toolbar image shows. If the settings
        // or the logo URL is null, that image view is left without an image.
        if (basePresenter.showLogoNavigation()) {
            title = null
            basePresenter.appSettings?.getLogoImage()?.getUrl()?.let { imageUrl ->
                ImageUtils.setImage(binding.imageToolbar, imageUrl)
            }

        } else {
            binding.imageToolbar.visibility = View.GONE
            title = basePresenter.loadString(getString(R.string.screen_about_key))
        }

        // The same accessibility description is set in both title modes.
        setToolbarContentDescription(binding.toolbar, getString(R.string.appium_about_page_title), false)

        // The background image follows the orientation lock from onCreate: tablets get the
        // horizontal URL and phones the vertical one.
        if (basePresenter.isBackgroundImage) {
            if (App.isTablet) {
                ImageUtils.setImage(binding.backgroundLayout.backgroundIv, basePresenter.getBackground()?.getHorizontalImage()?.getUrlHorizontal(), false)
            } else {
                ImageUtils.setImage(binding.backgroundLayout.backgroundIv, basePresenter.getBackground()?.getVerticalImage()?.getUrlVertical(), false)
            }
        } else {
            binding.aboutRl.setBackgroundColor(BasePresenter.getInstance().backgroundColor)
        }

        // These observers are bound to the activity lifecycle, so their views update only while it
        // is started.
        viewModel.versionTv.observe(this) {
            binding.versionNumberTv.text = it
        }
        viewModel.deviceTv.observe(this) {
            binding.deviceTv.text = it
        }
        viewModel.modelTv.observe(this) {
            binding.modelTv.text = it
        }
        viewModel.deviceIdTv.observe(this) {
            binding.deviceIdTv.text = it
        }

        binding.version = "3.0.60 - P.728c6cca0"
        binding.build = 60.toString()
        binding.device = Build.MANUFACTURER
        binding.model = Build.MODEL
        binding.deviceId = basePresenter.getDeviceId()


        observeTopicsToSubscribeOnFirebase()
        with(binding.logoIv) {
            // A long press on the logo subscribes this device to the testing push topics
            setOnLongClickListener(ABOUT_LOGO_LONG_PRESS_DURATION) {
                fetchTopicToSubscribeOnLongClickAboutLogo()
                this@AboutActivity.showToast(this@AboutActivity.loadStringOrEmpty(R.string.about_testing_mode_enabled_message))
            }

            // Spaces in the logo URL are encoded as %20 before resizing, and the resized URL
            // arrives through a callback that loads it into the logo view.
            basePresenter.appSettings?.getLogoImage()?.getUrl()?.let { imageUrl ->
                uk.brinerix.template.widgets.utils.ImageUtils.getResizeImageUrl(this, imageUrl.replace(" ", "%20")) { resizedUrl ->
                    ImageUtils.setImage(this, resizedUrl, true)
                }
            }
        }


    }

    private fun fetchTopicToSubscribeOnLongClickAboutLogo() {
        pushNotificationsTopicViewModel.fetchTopicToSubscribeOnLongClickAboutLogo(true)
    }

    private fun observeTopicsToSubscribeOnFirebase() {
        // Every topic in each emitted list is subscribed, so a repeated emission subscribes the
        // same topics again, and the Task returned by each call is not checked.
        pushNotificationsTopicViewModel.topicToSubscribeOnLongClickAboutLogoLiveData
            .observe(this) { topicList ->
                topicList.forEach { topic ->
                    FirebaseMessaging.getInstance().subscribeToTopic(topic)
                }
            }
    }

}
