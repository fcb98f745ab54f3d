package uk.brinerix.template.extensions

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
 * The text read as HTML (an icon font's "&#xf24d;" entity gives its glyph), as styled text.
 */
fun String.fromHtml(): android.text.Spanned =
    androidx.core.text.HtmlCompat.fromHtml(this, androidx.core.text.HtmlCompat.FROM_HTML_MODE_LEGACY)
