package uk.brinerix.template.mvp.base

import androidx.lifecycle.ViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import javax.inject.Inject

/**
 * Base for the app's view models: like [BasePresenter], it holds the calls in a disposable bag,
 * cleared when the view model is, and reads the translated strings.
 */
@HiltViewModel
open class BaseViewModel @Inject constructor() : ViewModel() {

    private val compositeDisposable = CompositeDisposable()

    protected val basePresenter: BasePresenter
        get() = BasePresenter.getInstance()

    fun addDisposable(disposable: Disposable?) {
        disposable?.let { compositeDisposable.add(it) }
    }

    fun loadString(key: String?): String = basePresenter.loadString(key)

    override fun onCleared() {
        compositeDisposable.clear()
        super.onCleared()
    }
}
