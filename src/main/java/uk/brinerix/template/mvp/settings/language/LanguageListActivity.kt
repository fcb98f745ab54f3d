/*
 * Shows the list of languages and lets the user switch the app language after confirming in a
 * dialog. The presenter loads the list and reports back through the LanguageListView callbacks. A
 * confirmed choice goes to the presenter, which calls onLanguageUpdated when it is done. That
 * callback flags a language update, reloads the configs, and restarts the task at the activity
 * class passed in the launch intent. The presenter is created in onCreate and detached in
 * onDestroy. Every view access goes through the nullable binding.
 */
package uk.brinerix.template.mvp.settings.language

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import uk.brinerix.template.App
import uk.brinerix.template.R
import uk.brinerix.template.adapters.LanguageAdapter
import uk.brinerix.template.databinding.ActivityLanguageListBinding
import uk.brinerix.template.extensions.getDescriptionOrDefault
import uk.brinerix.template.extensions.setVisible
import uk.brinerix.template.models.dto.Error
import uk.brinerix.template.models.dto.LanguagesResponse.Language
import uk.brinerix.template.mvp.base.BaseActivity
import uk.brinerix.template.mvp.splashscreen.SplashScreenPresenter
import uk.brinerix.template.repositories.CmsRepositoryImpl
import uk.brinerix.template.repositories.CrmRepositoryImpl
import uk.brinerix.template.utils.AppUtils
import uk.brinerix.template.utils.ImageUtils
import uk.brinerix.template.utils.LocalConfigUtils
import uk.brinerix.template.utils.PopupUtils
import uk.brinerix.template.utils.SharedPreferencesUtils

class LanguageListActivity : BaseActivity(), LanguageListView, SwipeRefreshLayout.OnRefreshListener, LanguageAdapter.OnLanguageClickedListener {
    private var presenter: LanguageListPresenter? = null
    private var binding: ActivityLanguageListBinding? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Tablets are locked to sensor landscape and all other devices to sensor portrait.
        var isTablet = App.isTablet
        requestedOrientation = when {
            isTablet -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            else -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        }

        binding = DataBindingUtil.setContentView(this, R.layout.activity_language_list)
        setupActionBar(binding?.toolbar)
        if (LocalConfigUtils.useXAsBack()) {
            supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close)
        }
        //init presenter
        presenter = LanguageListPresenter(this, CmsRepositoryImpl(), CrmRepositoryImpl())
        // The fetch starts before the layout is complete. Its displayLoading(true) shows the
        // refresh spinner and the block view straight away.
        presenter?.fetchLanguagesList()

        //set background
        if (presenter?.isBackgroundImage != true) {
            presenter?.backgroundColor?.let { binding?.languageRl?.setBackgroundColor(it) }
        } else if (App.isTablet) {
            ImageUtils.setImage(binding?.backgroundLayout?.backgroundIv, presenter?.background?.horizontalImage?.urlHorizontal, false)
        } else {
            ImageUtils.setImage(binding?.backgroundLayout?.backgroundIv, presenter?.background?.verticalImage?.urlVertical, false)
        }

        //set listener
        binding?.swipeRefreshLayout?.setOnRefreshListener(this)
    }

    override fun onResume() {
        super.onResume()

        //set toolbar
        when {
            // This runs on every resume, so the toolbar is rebuilt each time the screen returns.
            // In logo mode the activity title is cleared and the logo and title text view are
            // used. In the other mode both are hidden and the activity title holds the text.
            presenter?.showLogoNavigation() == true -> {
                title = null
                ImageUtils.setImage(binding?.imageToolbar, presenter?.appSettings?.logoImage?.url)
                //show title text
                binding?.titleTv?.visibility = View.VISIBLE
                binding?.titleTv?.text = presenter?.loadString(getString(R.string.languages_list_change_language_key))
            }
            else -> {
                binding?.titleTv?.visibility = View.GONE
                binding?.imageToolbar?.visibility = View.GONE
                title = presenter?.loadString(getString(R.string.languages_list_change_language_key))
            }
        }
        setToolbarContentDescription(binding?.toolbar, getString(R.string.appium_change_language_page_title), false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // After detach the presenter has cleared loading and dropped this view, so results that
        // arrive later do nothing here.
        presenter?.detach()
    }

    override fun displayLoading(isLoading: Boolean) {
        binding?.swipeRefreshLayout?.isRefreshing = isLoading
        // onBackPressed only lets the user leave while the block view is GONE.
        binding?.blockView?.setVisible(isLoading)
    }

    override fun onError(error: Error?) {
        //show the no internet message when offline
        var message = error.getDescriptionOrDefault()
        // When offline, the loaded no_internet string replaces the error's own description.
        if (!AppUtils.hasInternet()) {
            message = presenter?.loadString(getString(R.string.no_internet)).toString()
        }
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    override fun displayLanguages(languages: List<Language>?) {
        var adapter: LanguageAdapter?
        if (binding?.languagesRv?.adapter == null) {
            adapter = LanguageAdapter(this)
            binding?.languagesRv?.adapter = adapter
        } else {
            // If the existing adapter is not a LanguageAdapter, the cast gives null and no items
            // are set.
            adapter = binding?.languagesRv?.adapter as? LanguageAdapter
        }
        val layoutManager = binding?.languagesRv?.layoutManager
        if (layoutManager == null) {
            val planetsLayoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
            binding?.languagesRv?.layoutManager = planetsLayoutManager
        }
        adapter?.setItems(languages ?: listOf())
    }

    override fun onLanguageUpdated() {
        // The update flag is set before the configs reload. The activity is only restarted from
        // the reload callback.
        SharedPreferencesUtils.setOnLanguageUpdateRequest(true)
        SplashScreenPresenter(this).loadConfigs {
            reloadActivity()
        }
    }

    private fun reloadActivity() {
        // Without launch extras the activity just finishes.
        val extras = intent.extras ?: return finish()
        val nextActivity = extras.getSerializable(EXTRA_NEXT_ACTIVITY_CLASS) as Class<*>?
        val intent = Intent(this, nextActivity)
        // CLEAR_TASK together with NEW_TASK removes the current back stack, so the next activity
        // starts as the new root.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent);

        // finish also ends this activity, whether or not the task was cleared.
        finish()
    }

    override fun onRefresh() {
        presenter?.fetchLanguagesList()
    }

    override fun displayNoLanguages() {
        //no languages provided by CMS
    }

    override fun onLanguageSelected(selectedLanguage: Language) {
        // Codes are compared ignoring case, so "EN" against "en" returns here without a dialog.
        if (selectedLanguage?.code.equals(presenter?.appLanguage, true)) {
            //already selected
            return
        }

        val adapter = binding?.languagesRv?.adapter as? LanguageAdapter

        //display alert dialog confirmation
        val message = (presenter?.loadString(getString(R.string.languages_list_are_you_sure_key)))?.replace("{{languageName}}", (selectedLanguage?.name ?: "")).toString()
        val title = presenter?.loadString(getString(R.string.languages_list_change_language_key))
        val positiveButton = presenter?.loadString(getString(R.string.button_continue))
        val negativeButton = presenter?.loadString(getString(R.string.cancel))
        // Confirming selects the new code in the adapter and starts the profile update. Cancelling
        // reselects the current app language and redraws the whole list.
        PopupUtils.displayAlertDialog(this, title, message, positiveButton, negativeButton, {
            //set selected language
            adapter?.selectItem(selectedLanguage?.code ?: "")
            //set locale language
            presenter?.updateUserProfileLanguage(selectedLanguage)
        }, {
            //un select language
            adapter?.selectItem(presenter?.appLanguage ?: "")
            adapter?.notifyDataSetChanged()
        }, true)
    }

    override fun onBackPressed() {
        if (binding?.blockView?.visibility == View.GONE) {
            super.onBackPressed()
        }
    }

    companion object {
        /**
         * Intent extra key holding the activity class to open after a language change.
         */
        const val EXTRA_NEXT_ACTIVITY_CLASS = "EXTRA_NEXT_ACTIVITY_CLASS"

        @JvmStatic
        fun startActivity(context: FragmentActivity?, nextActivity: Class<*>?) {
            val intent = Intent(context, LanguageListActivity::class.java)
            intent.putExtra(EXTRA_NEXT_ACTIVITY_CLASS, nextActivity)
            context?.startActivity(intent)
        }
    }
}
