package uk.brinerix.template.utils

import android.text.Html
import android.text.Spanned

object HtmlUtils {
    /**
     * HTML (markup and entities, such as an icon font's "&#xf04b;") as styled text; null gives
     * empty text.
     */
    @JvmStatic
    fun loadHtml(html: String?): Spanned =
        Html.fromHtml(html ?: "", Html.FROM_HTML_MODE_LEGACY)
}
