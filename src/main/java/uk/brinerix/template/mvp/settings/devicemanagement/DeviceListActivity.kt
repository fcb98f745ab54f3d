/*
 * Shows the account's signed-in devices in a swipe-to-refresh list and lets the user log one of
 * them out. On creation it reads optional temporary tokens from the launching intent; the
 * auth-token extra switches on device-limit mode. DeviceListPresenter loads the sessions and calls
 * back into displayDevices, displayNoDevices or onError. A remove tap from DeviceAdapter goes
 * through onDeviceRemoved to the presenter's logout, which then calls onDeviceLogout. In
 * device-limit mode, an empty list or one successful removal closes the screen, and a removal also
 * returns RESULT_OK.
 */
package uk.brinerix.template.mvp.settings.devicemanagement

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import uk.brinerix.template.App
import uk.brinerix.template.R
import uk.brinerix.template.adapters.DeviceAdapter
import uk.brinerix.template.databinding.ActivityDevicesListBinding
import uk.brinerix.template.extensions.getDescriptionOrDefault
import uk.brinerix.template.models.dto.AccountSessionsResponse
import uk.brinerix.template.models.dto.Error
import uk.brinerix.template.mvp.base.BaseActivity
import uk.brinerix.template.repositories.CrmRepositoryImpl
import uk.brinerix.template.utils.AppUtils
import uk.brinerix.template.utils.ImageUtils
import uk.brinerix.template.utils.LocalConfigUtils
import uk.brinerix.template.utils.PopupUtils
import uk.brinerix.template.videoFeatures.AppVideoFeaturesView

class DeviceListActivity : BaseActivity(), DeviceListView, SwipeRefreshLayout.OnRefreshListener, DeviceAdapter.OnDeviceRemovedClickListener {

    companion object {

        const val DEVICE_LIST_CODE = 100
        /**
         * Extra key whose presence turns on device-limit mode; its value replaces the stored auth
         * token, but only when fetching the list.
         */
        const val ARG_TEMPORARY_AUTH_TOKEN = "ARG_TEMPORARY_AUTH_TOKEN"
        /**
         * Extra key read only alongside ARG_TEMPORARY_AUTH_TOKEN; its value is used for both
         * fetching and logout.
         */
        const val ARG_TEMPORARY_ACCOUNT_TOKEN = "ARG_TEMPORARY_ACCOUNT_TOKEN"
    }

    private var binding: ActivityDevicesListBinding? = null

    private var presenter: DeviceListPresenter? = null

    private var temporaryAuthToken: String? = null

    private var temporaryAccountToken: String? = null

    /**
     * True only when launched with ARG_TEMPORARY_AUTH_TOKEN; decides whether an empty list or a
     * finished removal closes the screen instead of staying on it.
     */
    private var deviceLimitMode: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Allow devices to be rotatable in this activity + set them as default based on app type
        requestedOrientation = if (App.isTablet) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT

        binding = DataBindingUtil.setContentView(this, R.layout.activity_devices_list)

        setupActionBar(binding?.toolbar)

        if (LocalConfigUtils.useXAsBack()) {
            supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close)
        }

        // Only the auth-token extra is checked, so the account token may still be null here; the
        // presenter then falls back to the stored account token.
        if (intent.hasExtra(ARG_TEMPORARY_AUTH_TOKEN)) {
            temporaryAuthToken = intent.getStringExtra(ARG_TEMPORARY_AUTH_TOKEN)
            temporaryAccountToken = intent.getStringExtra(ARG_TEMPORARY_ACCOUNT_TOKEN)
            deviceLimitMode = true
        }

        presenter = DeviceListPresenter(this, CrmRepositoryImpl())
        // The fetch runs asynchronously and its results are delivered on the main thread, so the
        // binding set above is already in place when callbacks arrive.
        presenter?.getDeviceList(temporaryAuthToken, temporaryAccountToken)

        loadViewStyles()

        binding?.swipeRefreshLayout?.setOnRefreshListener (this)

        // A background image takes priority: tablets use the horizontal image and phones the
        // vertical one; otherwise a plain colour is used, with 0 if the presenter gives none.
        if (presenter?.isBackgroundImage == true) {
            if (App.isTablet) {
                ImageUtils.setImage(binding?.backgroundLayout?.backgroundIv, presenter?.background?.horizontalImage?.urlHorizontal, false)
            } else {
                ImageUtils.setImage(binding?.backgroundLayout?.backgroundIv, presenter?.background?.verticalImage?.urlVertical, false)
            }
        } else {
            binding?.devicesRl?.setBackgroundColor(presenter?.backgroundColor ?: 0)
        }
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, so the toolbar follows the current presenter setting: either a
        // logo plus a title text view, or the standard activity title.
        if (presenter?.showLogoNavigation() == true) {
            title = null
            ImageUtils.setImage(binding?.imageToolbar, presenter?.appSettings?.logoImage?.url)
            binding?.titleTv?.visibility = View.VISIBLE
            binding?.titleTv?.text = presenter?.loadString(getString(R.string.devices_key))
        } else {
            binding?.titleTv?.visibility = View.GONE
            binding?.imageToolbar?.visibility = View.GONE
            title = presenter?.loadString(getString(R.string.devices_key))
        }

        setToolbarContentDescription(binding?.toolbar, getString(R.string.appium_devices_page_title), false)
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter?.detach()
    }

    /**
     * In device-limit mode the "list is full" text is bound into the layout; otherwise the top
     * label is hidden.
     */
    private fun loadViewStyles() {
        if (deviceLimitMode) {
            binding?.deviceListFull = presenter?.loadString(getString(R.string.device_list_is_full_key))
        } else {
            binding?.maxDevicesTopLabelTv?.visibility = View.GONE
        }
    }

    /**
     * Overrides
     */
    override fun displayLoading(isLoading: Boolean) {
        // The colour scheme is reapplied on every call, before the indicator is toggled.
        binding?.swipeRefreshLayout?.setColorSchemeResources(R.color.colorAccent)
        binding?.swipeRefreshLayout?.setProgressBackgroundColorSchemeResource(R.color.colorPrimary)
        binding?.swipeRefreshLayout?.isRefreshing = isLoading
    }

    override fun onError(error: Error?) {
        var errorMsg = error.getDescriptionOrDefault()
        // Without a connection, the no-internet text replaces the server's description; the
        // message is empty if the presenter is gone.
        if (!AppUtils.hasInternet()) {
            errorMsg = presenter?.loadString(getString(R.string.no_internet)) ?: ""
        }

        Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show()
    }

    override fun displayNoDevices() {
        // Outside device-limit mode nothing changes, so items from an earlier load stay on screen.
        if (deviceLimitMode) {
            finish()
        }
    }

    override fun displayDevices(devices: List<AccountSessionsResponse.Data>?) {

        // The adapter and layout manager are created on the first result and reused by later
        // refreshes, which only swap the items.
        var deviceAdapter =  binding?.devicesRv?.adapter

        // Create the adapter if not instanced
        if (deviceAdapter == null) {
            deviceAdapter = DeviceAdapter(presenter, this)
            binding?.devicesRv?.adapter = deviceAdapter
        }

        // Create layout manager if not exists.
        if (binding?.devicesRv?.layoutManager == null) {
            val linearLayoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
            binding?.devicesRv?.layoutManager = linearLayoutManager
        }

        (deviceAdapter as? DeviceAdapter)?.setItems(devices ?: ArrayList())
    }

    /**
     * Called by the presenter after a logout request completes.
     */
    override fun onDeviceLogout(device: AccountSessionsResponse.Data?) {
        // If the revoked session is this device's own session, the user is signed out: the
        // presenter's other logout overload runs with a callback that restarts the app, and the
        // list is not touched.
        if (device?.authToken == presenter?.authToken) {
            presenter?.logout(this as AppVideoFeaturesView, fun () {
                AppUtils.restartApp(this)
            })
            return
        }

        val deviceAdapter = binding?.devicesRv?.adapter as DeviceAdapter?

        if (device != null) {
            deviceAdapter?.removeItem(device)
        }

        // In device-limit mode, freeing one slot is enough, so the caller gets RESULT_OK with an
        // empty intent and the screen closes; otherwise the list is reloaded from the server.
        if (deviceLimitMode) {
            val intent = Intent()
            setResult(Activity.RESULT_OK, intent)
            finish()
        } else {
            onRefresh()
        }

    }

    /**
     * Used both by swipe-to-refresh and after a removal, with the same temporary tokens as the
     * first load.
     */
    override fun onRefresh() {
        presenter?.getDeviceList(temporaryAuthToken, temporaryAccountToken)
    }

    /**
     * Called by DeviceAdapter when a remove button is tapped.
     */
    override fun onDeviceRemoved(device: AccountSessionsResponse.Data) {

        // Removing this device's own session first asks for confirmation; the negative button has
        // no listener, so it only dismisses the dialog. Any other session is logged out at once.
        if(device?.authToken == presenter?.authToken) {
            val fullText = presenter?.loadString(getString(R.string.will_logout_key))
            val positiveText = presenter?.loadString(getString(R.string.yes_key))
            val negativeText = presenter?.loadString(getString(R.string.no_key))

            PopupUtils.displayAlertDialog(this, fullText, positiveText, negativeText, { view: View? ->

                presenter?.logout(device, temporaryAccountToken)

            }, null)
        } else {
            presenter?.logout(device, temporaryAccountToken)
        }


    }
}
