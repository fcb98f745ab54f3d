package uk.brinerix.template.mvp.details

import uk.brinerix.template.models.dto.AssetLayout

/**
 * Hears a click on one of an asset's buttons (play, favourite, download, subscribe...).
 */
interface ConditionalButtonClickListener {
    fun onConditionalButtonClicked(button: AssetLayout.ConditionalButtonImpl?)
}
