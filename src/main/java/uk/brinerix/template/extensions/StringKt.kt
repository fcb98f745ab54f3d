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
