/*
 * Builds accessibility ID strings for a download status view from string resources. A null Context
 * returns null, and the progress bar ID is always empty.
 */
package uk.brinerix.template.models.appiumAccessibilityIDs

import android.content.Context
import uk.brinerix.template.R

data class DownloadsAccessibilityIDs(
    var statusIcon: String = "",
    var progressBar: String = ""
) {
    companion object {
        fun createAccessibilityIDs(context: Context?): DownloadsAccessibilityIDs? {
            context ?: return null

            return DownloadsAccessibilityIDs(
                statusIcon = context.getString(R.string.download),
                progressBar = ""
            )
        }
    }
}
