package uk.brinerix.template.utils

/**
 * A utility class for strings
 */
object StringUtils {
    /**
     * @description
     * Creates a href string from a URL
     *
     * @param url
     *
     * @return
     *      Href string
     */
    fun createHrefFromString(url: String?): String {
        // A null or empty url gives "" instead of an empty link.
        return if (url.isNullOrEmpty()) "" else "<a href=\"$url\">${url}</a>"
    }

    /**
     * Concatenates all the supplied strings with " | " between them.
     * This concatenation happens only for non-null values.
     *
     * @param strings the values to be concatenated
     * @return the concatenated values
     */
    fun separateStringsWithSlash(vararg strings: String?): String {
        val stringBuilder = StringBuilder()
        var hasItem = false
        for (i in 0..strings.lastIndex) {
            strings[i]?.let { item ->
                // The separator goes before each non-null item except the first, so
                // ("a", null, "b") gives "a | b".
                if (hasItem) {
                    stringBuilder.append(" | ")
                }
                stringBuilder.append(item)
                hasItem = true
            }
        }
        return stringBuilder.toString()
    }
}
