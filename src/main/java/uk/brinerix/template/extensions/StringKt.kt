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
 * Whether the text is a web address (null, empty and other text are not).
 */
fun String?.isValidUrl(): Boolean = !isNullOrEmpty() && Patterns.WEB_URL.matcher(this).matches()
