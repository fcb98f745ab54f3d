/*
 * Fetches the language list for "android" and applies a language choice. The list is fetched from
 * the CMS repository on the IO scheduler and delivered on the main thread. Before the list reaches
 * the view, the entry whose code equals the current app language is marked as selected. A language
 * choice is stored locally, and for logged-in users it is also sent to the CRM repository. Each
 * subscription is registered with addDisposable. The view is nulled in detach, so results arriving
 * after that reach nothing.
 */
package uk.brinerix.template.mvp.settings.language

import io.reactivex.CompletableObserver
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import uk.brinerix.template.api.utils.ApiUtils
import uk.brinerix.template.models.dto.LanguagesResponse
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.repositories.CmsRepository
import uk.brinerix.template.repositories.CrmRepository

class LanguageListPresenter(private var view: LanguageListView?, private val repository: CmsRepository, crmRepository : CrmRepository) : BasePresenter(true) {

    init {
        // The CRM repository is stored in the inherited crmRepository property rather than in a
        // constructor field.
        this.crmRepository = crmRepository
    }

    fun fetchLanguagesList() {
        view?.displayLoading(true)
        repository.fetchAppLanguages("android")
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleObserver<LanguagesResponse> {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onSuccess(response: LanguagesResponse) {
                    view?.displayLoading(false)
                    // An empty list goes to displayNoLanguages, which the activity leaves empty,
                    // so any earlier list stays on screen.
                    if (response.languages.isEmpty()) {
                        view?.displayNoLanguages()
                    } else {
                        //mark the current application language as selected
                        for (language in response.languages) {
                            // This comparison is case-sensitive, unlike the ignore-case check in
                            // the activity's onLanguageSelected.
                            if (language.code == appLanguage) {
                                language.isSelected = true
                            }
                        }
                        view?.displayLanguages(response.languages)
                    }
                }

                override fun onError(error: Throwable) {
                    // On an expired session it returns before hiding loading, so the spinner and
                    // block view stay shown.
                    if (isSessionExpired(error)) return
                    view?.displayLoading(false)
                    view?.onError(ApiUtils.getErrorFromThrowable(error))
                }
            })
    }

    override fun detach() {
        super.detach()
        view?.displayLoading(false)
        view = null
    }



    fun updateUserProfileLanguage(selectedLanguage: LanguagesResponse.Language?) {
        // The local language is set before any network call, so it changes even if the profile
        // update later fails.
        setAppLocalLanguage(selectedLanguage?.code)

        if (isUserLoggedIn()) {
            view?.displayLoading(true)
            crmRepository.updateUserLanguage(authToken, appLanguage, accountToken.orEmpty(), "android", selectedLanguage?.code.orEmpty())?.subscribeOn(Schedulers.io())?.observeOn(AndroidSchedulers.mainThread())?.subscribe(object : CompletableObserver {
                override fun onComplete() {
                    view?.displayLoading(false)
                    view?.onLanguageUpdated()
                }

                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                // A failure also ends with onLanguageUpdated, so the app reloads with the new
                // local language anyway.
                override fun onError(error: Throwable) {
                    if (isSessionExpired(error)) return
                    view?.displayLoading(false)
                    view?.onLanguageUpdated()
                }
            })
        } else {
            // Logged-out users skip the network call and get the callback at once.
            view?.onLanguageUpdated()
        }
    }
}
