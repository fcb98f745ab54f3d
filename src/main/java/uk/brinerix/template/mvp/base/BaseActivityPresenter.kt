package uk.brinerix.template.mvp.base

import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

/**
 * The presenter of every [BaseActivity]: the base presenter's session and subscriptions, and the
 * screensaver's inactivity timer.
 */
class BaseActivityPresenter : BasePresenter(true) {

    private var screensaverTimer: Disposable? = null

    /**
     * Starts the inactivity timer again: onTimeout runs on the main thread once inactivityTime
     * (milliseconds) and initialOffset (seconds) have passed without another call. Each call
     * drops the timer before it.
     */
    fun startScreensaverTimer(initialOffset: Long, inactivityTime: Number, onTimeout: () -> Unit) {
        screensaverTimer?.dispose()
        screensaverTimer = Completable.timer(inactivityTime.toLong() + TimeUnit.SECONDS.toMillis(initialOffset), TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { onTimeout() }
    }

    /**
     * The running screensaver timer, if any.
     */
    fun getDisposable(): Disposable? = screensaverTimer
}
