/*
 * Observes a single map entry of a LiveData, forwarding its value when the key is present and the
 * value differs by identity from the one held at registration.
 */
package uk.brinerix.template.extensions

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

fun <T,S> LiveData<Map<T,S>>.observeMapEntry(lifecycleOwner: LifecycleOwner, key: T, observer: Observer<S>) {
	val oldValue = this.value?.get(key)
	observe(lifecycleOwner, { newValue ->
		if (newValue.containsKey(key)) {
			if (oldValue !== newValue[key]) {
				observer.onChanged(newValue.getValue(key))
			}
		}
	})
}
