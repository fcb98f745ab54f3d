package uk.brinerix.template.mvp.settings.about

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import dagger.hilt.android.lifecycle.HiltViewModel
import uk.brinerix.template.App
import uk.brinerix.template.R
import uk.brinerix.template.mvp.base.BaseViewModel
import javax.inject.Inject

/**
 * The labels of the about screen, in the app's language: the values beside them (version, build,
 * device, model and device id) are bound by [AboutActivity].
 */
@HiltViewModel
class AboutViewModel @Inject constructor() : BaseViewModel() {

    val versionTv: LiveData<String> = MutableLiveData(label(R.string.version_key))
    val deviceTv: LiveData<String> = MutableLiveData(label(R.string.device_key))
    val modelTv: LiveData<String> = MutableLiveData(label(R.string.model_key))
    val deviceIdTv: LiveData<String> = MutableLiveData(label(R.string.device_id_key))

    private fun label(keyRes: Int): String = loadString(App.getInstance().getString(keyRes))
}
