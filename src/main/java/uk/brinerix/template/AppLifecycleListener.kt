package uk.brinerix.template

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Because it observes the process lifecycle, onStart fires once each time the app reaches the
 * foreground.
 */
class AppLifecycleListener : DefaultLifecycleObserver
{
    override fun onStart(owner: LifecycleOwner)
    {
        /*
        Update cache keys every time the app is brought to the foreground.
         */
        App.presenter.loadCacheKeys()
    }

    override fun onStop(owner: LifecycleOwner)
    {
        super.onStop(owner)
    }
}
