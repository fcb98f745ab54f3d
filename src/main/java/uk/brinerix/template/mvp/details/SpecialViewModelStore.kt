/*
 * Returns the activity's ViewModelStore each time it is invoked, as a Function0 store producer.
 */
package uk.brinerix.template.mvp.details

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class SpecialViewModelStore(private val activity: ComponentActivity) : Function0<ViewModelStore> {
    override operator fun invoke(): ViewModelStore {
        return activity.viewModelStore
    }
}
