package uk.brinerix.template.mvp.autoPlay

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class DataReadyObserver(
    initialValue: Boolean,
    private val fragment: AutoPlayFragment<*>
) : ObservableProperty<Boolean>(initialValue) {
    /**
     * ObservableProperty calls this on every assignment, even an unchanged one. Only true shows
     * content, hides loading and sets isDataReady back to false.
     */
    override fun afterChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean) {
        if (newValue){
            fragment.showScreenContent(true)
            fragment.displayLoading(false)
            fragment.isDataReady = false
        }
    }
}
