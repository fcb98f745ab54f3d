package uk.brinerix.template.viewModels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import uk.brinerix.template.repositories.local.PushNotificationsTopicDataRepository

/**
 * The push notifications topics that the app joins or leaves at launch, and those that a tester
 * joins from the about screen. Each fetch reads the stored topics and hands them to its LiveData;
 * with inBackground the query runs on an IO thread and the list comes back on the main thread.
 */
class PushNotificationsTopicViewModel(
    private val pushNotificationsTopicDataRepository: PushNotificationsTopicDataRepository
) : ViewModel() {

    private val compositeDisposable = CompositeDisposable()

    private val topicsToSubscribeOnAppLaunch = MutableLiveData<List<String>>()
    val topicsToSubscribeOnAppLaunchLiveData: LiveData<List<String>> = topicsToSubscribeOnAppLaunch

    private val topicToUnSubscribeOnAppLaunch = MutableLiveData<List<String>>()
    val topicToUnSubscribeOnAppLaunchLiveData: LiveData<List<String>> = topicToUnSubscribeOnAppLaunch

    private val topicToSubscribeOnLongClickAboutLogo = MutableLiveData<List<String>>()
    val topicToSubscribeOnLongClickAboutLogoLiveData: LiveData<List<String>> = topicToSubscribeOnLongClickAboutLogo

    fun fetchTopicsToSubscribeOnAppLaunch(inBackground: Boolean = false) =
        fetch(topicsToSubscribeOnAppLaunch, inBackground) { pushNotificationsTopicDataRepository.getTopicsToSubscribeOnAppLaunch() }

    fun fetchTopicToUnSubscribeOnAppLaunch(inBackground: Boolean = false) =
        fetch(topicToUnSubscribeOnAppLaunch, inBackground) { pushNotificationsTopicDataRepository.getTopicToUnSubscribeOnAppLaunch() }

    fun fetchTopicToSubscribeOnLongClickAboutLogo(inBackground: Boolean = false) =
        fetch(topicToSubscribeOnLongClickAboutLogo, inBackground) { pushNotificationsTopicDataRepository.getTopicToSubscribeOnLongClickAboutLogo() }

    private fun fetch(liveData: MutableLiveData<List<String>>, inBackground: Boolean, query: () -> List<String>?) {
        if (!inBackground) {
            liveData.value = query() ?: emptyList()
            return
        }
        compositeDisposable.add(
            Single.fromCallable { query() ?: emptyList() }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ topics -> liveData.value = topics }, { it.printStackTrace() })
        )
    }

    override fun onCleared() {
        compositeDisposable.clear()
        super.onCleared()
    }
}
