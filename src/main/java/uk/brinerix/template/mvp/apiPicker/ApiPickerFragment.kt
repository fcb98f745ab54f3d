/*
 * Shows a searchable list of APIs loaded by ApiPickerPresenter and switches the app's base URL
 * when the user taps one. onCreateView builds the binding and the presenter, onResume asks the
 * presenter to load, and the presenter answers through displayLoading, displayApisResults,
 * displayNoApis or onError. Typed search text goes to the adapter's filter, and scrolling hides
 * the keyboard. Picking an API stores its URL and, if the URL changed while a user is logged in,
 * logs out and restarts the app. Otherwise the picker hands a LaunchScreenActivity host on to its
 * splash screen, as empty results and errors also do.
 */
package uk.brinerix.template.mvp.apiPicker

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import uk.brinerix.template.App
import uk.brinerix.template.LaunchScreenActivity
import uk.brinerix.template.R
import uk.brinerix.template.api.utils.ApiUtils
import uk.brinerix.template.databinding.FragmentApiPickerBinding
import uk.brinerix.template.extensions.closeKeyboard
import uk.brinerix.template.models.dto.Api
import uk.brinerix.template.models.dto.ApisResponse
import uk.brinerix.template.models.dto.Error
import uk.brinerix.template.repositories.CmsRepositoryImpl
import uk.brinerix.template.utils.AppUtils

class ApiPickerFragment : Fragment(), ApiPickerView, ApiRecyclerViewAdapter.OnApiPickerItemClickListener {
    private var binding: FragmentApiPickerBinding? = null
    private var presenter: ApiPickerPresenter? = null
    private var adapter: ApiRecyclerViewAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_api_picker, container, false)
        // The presenter keeps this fragment as its view until onDestroy calls detach.
        presenter = ApiPickerPresenter(this, CmsRepositoryImpl())
        binding?.presenter = presenter

        binding?.searchTiet?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // The adapter is null until the first results arrive, so text typed before then
                // filters nothing.
                adapter?.filter?.filter(s)
            }
        })

        binding?.apiList?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // This runs on any scroll state change, including the change back to idle.
                requireActivity().closeKeyboard()
            }
        })

        return binding!!.root
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, so coming back rebuilds the adapter with the full list, even
        // if search text is still in the field.
        presenter?.getApisData()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter?.detach()
    }

    override fun displayLoading(isLoading: Boolean) {
        // The loading container and the list are never visible together.
        binding?.loadingContainer?.visibility = if (isLoading) View.VISIBLE else View.GONE
        binding?.apiList?.visibility = if (isLoading) View.GONE else View.VISIBLE
    }

    override fun onError(error: Error?) {
        // Only a LaunchScreenActivity host moves on; with no activity attached, the as? cast
        // yields null and nothing happens.
        if (activity == null || activity is LaunchScreenActivity) {
            (activity as? LaunchScreenActivity)?.initSplashScreen()
        }
    }

    override fun displayApisResults(apisResponse: ApisResponse) {
        // Maps the requested orientation to a RecyclerView orientation
        fun getOrientationValue(orientation: Int): Int =
            if (orientation == RecyclerView.HORIZONTAL) RecyclerView.HORIZONTAL else RecyclerView.VERTICAL

        val context = context
        // The orientation passed here is VERTICAL, so the helper always returns VERTICAL.
        val layoutManager = LinearLayoutManager(context, getOrientationValue(RecyclerView.VERTICAL), false)
        binding?.apiList?.layoutManager = layoutManager
        binding?.apiList?.itemAnimator = DefaultItemAnimator()
        // The count check keeps a second divider from being added when results are shown again
        // after a later resume.
        if (context != null && binding?.apiList?.itemDecorationCount == 0) {
            val dividerItemDecoration = DividerItemDecoration(context, getOrientationValue(RecyclerView.VERTICAL))
            binding?.apiList?.addItemDecoration(dividerItemDecoration)
        }
        // The text watcher reads this field on each keystroke, so it always filters the newest
        // adapter.
        adapter = ApiRecyclerViewAdapter(apisResponse.data, this)
        binding?.apiList?.adapter = adapter
    }

    override fun displayNoApis() {
        if (activity == null || activity is LaunchScreenActivity) {
            (activity as? LaunchScreenActivity)?.initSplashScreen()
        }
    }

    override fun onApiItemClicked(api: Api?) {
        App.showApiChooser = null

        // Override base url
        val oldBaseUrl = ApiUtils.getBaseUrl()
        val newBaseUrl = api?.url
        ApiUtils.setBaseUrl(newBaseUrl)
        if (!oldBaseUrl.equals(other = newBaseUrl, ignoreCase = true)) {
            // The API has changed, logout and restart the app
            if (presenter?.isUserLoggedIn() == true) {
                // The early return skips the splash step, because the logout callback restarts the
                // app instead.
                presenter?.logout(null) { AppUtils.restartApp(context) }
                return
            }
        }
        if (activity == null || activity is LaunchScreenActivity) {
            (activity as? LaunchScreenActivity)?.initSplashScreen()
        }
    }

    companion object {
        val TAG: String = ApiPickerFragment::class.java.simpleName

        @JvmStatic
        fun newInstance() = ApiPickerFragment()
    }
}
