package uk.brinerix.template.mvp.externalWebPage

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.http.SslError
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.databinding.DataBindingUtil
import uk.brinerix.template.App
import uk.brinerix.template.R
import uk.brinerix.template.callbacks.ActivityCallbacks
import uk.brinerix.template.databinding.ActivityExternalWebPageBinding
import uk.brinerix.template.extensions.getDescriptionOrDefault
import uk.brinerix.template.extensions.isValidUrl
import uk.brinerix.template.extensions.loadStringOrEmpty
import uk.brinerix.template.extensions.openBrowserWithUrl
import uk.brinerix.template.models.dto.Error
import uk.brinerix.template.mvp.base.BaseActivity
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.utils.AppUtils
import uk.brinerix.template.utils.PopupUtils

/**
 * Activity used to display an external web page in a WebView.
 */
class ExternalWebPageActivity : BaseActivity(), ActivityCallbacks, View.OnClickListener {
    /**
     * Binding object for the ExternalWebPageActivity layout.
     */
    private var binding: ActivityExternalWebPageBinding? = null

    private val presenter by lazy { BasePresenter.getInstance() }

    //The title to be set on the toolbar of the window
    private var title: String = DEFAULT_TITLE

    //The URL to be loaded in the WebView
    private var redirectUrl: String = DEFAULT_REDIRECT_URL

    //region LIFECYCLE

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestedOrientation =
                if (App.isTablet) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT

        DataBindingUtil.setContentView<ActivityExternalWebPageBinding>(this,
                        R.layout.activity_external_web_page).also { binding = it }.apply {

            this@ExternalWebPageActivity.setupActionBar(this.toolbar, true,
                            R.drawable.ic_close)
        }

        setupViewData(intent)
    }

    //endregion

    //region VIEW METHODS

    /**
     * Method used to setup view elements
     */
    private fun setupViewData(intent: Intent?) {

        //Get the data received
        intent?.let {
            this.title = intent.getStringExtra(TITLE_ARG) ?: this.title
            this.redirectUrl = intent.getStringExtra(REDIRECT_URL_ARG) ?: this.redirectUrl
        }

        if (!this.redirectUrl.isValidUrl()) {
            onInvalidWebPage()
            return
        }

        //Setup the WebView
        binding?.webView?.apply {

            this.webViewClient = object : WebViewClient() {

                override fun shouldOverrideUrlLoading(view: WebView?,
                                                      request: WebResourceRequest?): Boolean {

                    this@ExternalWebPageActivity.redirectUrl = request?.url.toString()

                    if (!this@ExternalWebPageActivity.redirectUrl.isValidUrl()) {
                        onInvalidWebPage()
                        return true
                    }

                    this@ExternalWebPageActivity.setIsLoading(true)

                    view?.loadUrl(this@ExternalWebPageActivity.redirectUrl)
                    return true
                }

                override fun onPageFinished(view: WebView, url: String) {
                    super.onPageFinished(view, url)
                    this@ExternalWebPageActivity.setIsLoading(false)
                }

                override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler,
                                                error: SslError?) {
                    //Let the user decide whether to continue despite the certificate error
                    PopupUtils.displaySslCertificateErrorPopup(this@ExternalWebPageActivity,
                                    { handler.proceed() },
                                    { handler.cancel() })
                }
            }

            this@ExternalWebPageActivity.setIsLoading(true)
            this.loadUrl(this@ExternalWebPageActivity.redirectUrl)
        }

        //Update the toolbar title
        this.setToolbarTitle(this.title,
                        presenter.appSettings?.logoImage?.url,
                        presenter.showLogoNavigation(), App.showTitleOnScreen, null)

        AppUtils.setBackground(binding?.containerContainerRl,
                        this.binding?.backgroundLayout?.backgroundIv, presenter,
                        App.currentMenuOption, true)
    }

    /**
     * Method used to set the toolbar title
     */
    override fun setToolbarTitle(title: String?, imageUrl: String?,
                                 showLogoNavigation: Boolean, showTitleOnScreen: Boolean,
                                 contentDescription: String?) {
        binding?.toolbar?.apply {
            this@ExternalWebPageActivity.setTitle(title)
            this@ExternalWebPageActivity.setToolbarContentDescription(this, contentDescription,
                            false)
            this.setOnClickListener(this@ExternalWebPageActivity)
        }
    }

    override fun onClick(view: View?) {

        //Click on toolbar - open the link in browser
        if (view == binding?.toolbar) {
            this.openBrowserWithUrl(this.redirectUrl)
        }
    }

    /**
     * Method used to set the state of the view
     */
    override fun setIsLoading(isLoading: Boolean) {
        binding?.loadingContainer?.visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    /**
     * Method called when an error occurs when fetching data
     */
    override fun onLoadingError(error: Error?) {
        this.setIsLoading(false)

        val messageToDisplay =
                if (!AppUtils.hasInternet()) this.presenter.loadString(getString(R.string.no_internet))
                else error.getDescriptionOrDefault()

        Toast.makeText(this, messageToDisplay, Toast.LENGTH_SHORT).show()
    }

    private fun onInvalidWebPage() {
        this.onLoadingError(Error(loadStringOrEmpty(R.string.error_occurred_key)))
        onBackPressed()
    }
    //endregion

    //region OVERRIDE METHODS
    override fun selectMenu(id: Int) {
        //Nothing to do
    }

    override fun clickOnMenu(id: Int) {
        //Nothing to do
    }

    override fun backToHome() {
        //Nothing to do
    }

    override fun handleLogout() {
        //Nothing to do
    }

    override fun hideScreenTitle(hide: Boolean) {
        //Nothing to do
    }

    override fun hideKeyboard() {
        //Nothing to do
    }

    override fun onContentReady() {
        //Nothing to do
    }

    override fun clearBackStack() {
        //Nothing to do
    }

    override fun onSearchClicked() {
        //Nothing to do
    }

    /**
     * Handle click on navigation item in main toolbar
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) finish()
        return true
    }

    /**
     * Handle the hardware back button of the device
     */
    override fun onBackPressed() {
        if (binding?.webView != null && binding?.webView?.canGoBack() == true) {
            binding?.webView?.goBack()
        } else {
            finish()
        }
    }
    //endregion

    companion object {

        const val DEFAULT_TITLE = ""
        const val DEFAULT_REDIRECT_URL = ""

        const val TITLE_ARG = "title"
        const val REDIRECT_URL_ARG = "redirect_url"

        /**
         * Method used to start the ExternalWebPageActivity.
         */
        fun startActivity(context: Context?, title: String?, redirectUrl: String?) {

            context?.let {
                //Construct the intent for starting the ExternalWebPageActivity
                val destinationIntent = Intent(context, ExternalWebPageActivity::class.java).apply {

                    //Add the title and the URL of the page to open
                    this.putExtra(TITLE_ARG, title ?: DEFAULT_TITLE)
                    this.putExtra(REDIRECT_URL_ARG, redirectUrl ?: DEFAULT_REDIRECT_URL)
                }

                context.startActivity(destinationIntent)
            }
        }
    }
}
