/*
 * Returns the activity's default ViewModelProvider.Factory each time it is invoked, as a Function0
 * factory producer.
 */
package uk.brinerix.template.mvp.details

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class SpecialViewModelFactory(private val activity: ComponentActivity) : Function0<ViewModelProvider.Factory> {
    override operator fun invoke(): ViewModelProvider.Factory {
        return activity.defaultViewModelProviderFactory
    }
}
