package uk.brinerix.template.extensions

import android.util.Patterns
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
 * Whether the text is a whole number above zero ("12" is, "-1001", "0" and "abc" are not).
 */
fun String?.isPositiveNumber(): Boolean = (this?.toIntOrNull() ?: 0) > 0

/**
 * Whether the text is a web address.
 */
fun String?.isValidUrl(): Boolean = !isNullOrBlank() && Patterns.WEB_URL.matcher(this).matches()

/**
 * The text with each key of the map replaced by its value.
 */
fun String.replaceKeys(keys: Map<String, String>): String =
    keys.entries.fold(this) { text, (key, value) -> text.replace(key, value) }

/**
 * The text with the first letter of each word in upper case ("google play" gives "Google Play").
 */
fun String.capitalizeEachWord(): String =
    split(" ").joinToString(" ") { word -> word.replaceFirstChar { it.titlecase(Locale.getDefault()) } }

/**
 * The text with its {{TITLE}} placeholder replaced by the title (none: by nothing); no text gives
 * "".
 */
fun String?.formatTitlePlaceholder(title: String?): String = this?.replace("{{TITLE}}", title ?: "") ?: ""
