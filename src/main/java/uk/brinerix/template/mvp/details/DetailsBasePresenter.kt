/*
 * Base presenter for details screens that keeps favourite requests in its own CompositeDisposable.
 * While isFavouriteProcessing is true, detach leaves those requests running; otherwise it disposes
 * them. The Activity overload disposes them only once the activity is finishing or destroyed.
 */
package uk.brinerix.template.mvp.details

import android.app.Activity
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import uk.brinerix.template.mvp.base.BasePresenter

open class DetailsBasePresenter<T: BaseDetailsView> protected constructor(
    view: T?,
    createDisposable: Boolean
): BasePresenter(createDisposable) {

    var view: T? = view
        protected set

    var isFavouriteProcessing = false

    init {
        compositeDisposable = CompositeDisposable()
    }

    override fun detach() {
        if(!isFavouriteProcessing)
            detachFavouriteDisposable()
        super.detach()
        view?.displayLoading(isLoading = false)
        view = null
    }

    fun addFavoriteDisposable(disposable: Disposable?) {
        disposable?.let { compositeDisposable?.add(it) }
    }

    fun detachFavouriteDisposable() {
        // A disposed CompositeDisposable disposes anything added later at once, so favourite
        // requests added after this are cancelled immediately.
        compositeDisposable?.dispose()
    }

    fun detachFavouriteDisposable(activity: Activity) {
        if (activity.isFinishing || activity.isDestroyed) {
            detachFavouriteDisposable()
        }
    }
}
