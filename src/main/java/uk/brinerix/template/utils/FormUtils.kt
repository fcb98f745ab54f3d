package uk.brinerix.template.utils

import android.widget.AdapterView

object FormUtils {
    /**
     * A spinner whose first entry is a hint (such as "Country"): while that entry is the one
     * selected, the shown text is faded like a hint; any other entry is shown in full.
     */
    @JvmStatic
    fun handleSpinnerSelectionWithDefault(parent: AdapterView<*>?, position: Int, defaultText: String?) {
        val selectedView = parent?.selectedView ?: return
        val selectedItem = parent.getItemAtPosition(position)?.toString()
        val isDefault = defaultText != null && selectedItem == defaultText
        selectedView.alpha = if (isDefault) HINT_ALPHA else 1f
    }

    private const val HINT_ALPHA = 0.5f
}
