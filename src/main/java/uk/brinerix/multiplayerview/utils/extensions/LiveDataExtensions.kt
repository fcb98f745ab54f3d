package uk.brinerix.multiplayerview.utils.extensions

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

/**
 * Observes a map of results by key until the [key] holds a result (null marks a request still
 * under way), then stops and hands the result to [returnFuntion]. Results are delivered while
 * the owner is started.
 */
fun <V : Any> LiveData<out Map<Any, V?>>.observeMapUntilKeyIsAvailable(
    lifecycleOwner: LifecycleOwner,
    key: Any,
    returnFuntion: (V) -> Unit
) {
    observe(lifecycleOwner, object : Observer<Map<Any, V?>> {
        override fun onChanged(value: Map<Any, V?>) {
            val result = value[key] ?: return
            removeObserver(this)
            returnFuntion(result)
        }
    })
}

/**
 * Observes until the value changes from the one held now (null marks a request still under
 * way), then stops and hands the new value to [returnFuntion].
 */
fun <T> LiveData<T>.observeUntilValueChanges(lifecycleOwner: LifecycleOwner, returnFuntion: (T) -> Unit) {
    val initialValue = value
    observe(lifecycleOwner, object : Observer<T> {
        override fun onChanged(value: T) {
            if (value == null || value === initialValue) return
            removeObserver(this)
            returnFuntion(value)
        }
    })
}
