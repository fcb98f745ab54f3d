package uk.brinerix.template.models.appiumAccessibilityIDs

import android.content.Context
import uk.brinerix.template.R
import uk.brinerix.template.extensions.toSnakeLowerCase
import uk.brinerix.template.models.dto.Blocks
import uk.brinerix.template.mvp.viewall.ViewAllActivity

/**
 * The ids of a view-all screen: its title, which names what it lists, and its assets.
 */
data class ViewAllAccessibilityIDs(
    val titlePage: String = "",
    val assetTitle: String = ""
) {
    companion object {
        /**
         * A null context gives null. A playlist screen is named after the title of its first
         * block, the others after their call type.
         */
        fun createAccessibilityIDs(context: Context?, callType: ViewAllActivity.CallType, blocks: List<Blocks>?): ViewAllAccessibilityIDs? {
            context ?: return null
            val name = if (callType == ViewAllActivity.CallType.PLAYLIST) {
                blocks?.firstOrNull()?.title.toSnakeLowerCase()
            } else {
                callType.name.toSnakeLowerCase()
            }
            return ViewAllAccessibilityIDs(
                titlePage = context.getString(R.string.appium_view_all_page_title, name),
                assetTitle = context.getString(R.string.appium_view_all_asset_title)
            )
        }
    }
}
