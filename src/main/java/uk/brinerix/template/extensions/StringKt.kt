package uk.brinerix.template.extensions

import android.text.Spanned
import androidx.core.text.HtmlCompat
import java.util.Locale

/**
 * The text in lower case with its words joined by underscores ("My Stuff" gives "my_stuff"); null
 * gives "".
 */
fun String?.toSnakeLowerCase(): String =
    this?.trim()
        ?.lowercase(Locale.ROOT)
        ?.replace(Regex("[^\\p{L}\\p{N}]+"), "_")
        ?.trim('_')
        ?: ""

/**
 * True for a whole number above zero ("12"); null, "0", "-3" or "abc" give false.
 */
fun String?.isPositiveNumber(): Boolean = (this?.trim()?.toIntOrNull() ?: 0) > 0

/**
 * The text with each key of the map (e.g. "{{SEASON_TITLE}}") replaced by its value.
 */
fun String.replaceKeys(keys: Map<String, String?>): String =
    keys.entries.fold(this) { text, (key, value) -> text.replace(key, value ?: "") }

/**
 * The text read as HTML (e.g. an icon font's "&#xf0c5;" entity), as styled text.
 */
fun String.fromHtml(): Spanned = HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_LEGACY)
