package uk.brinerix.template.utils

import java.util.regex.Pattern

private const val DEFAULT = "MONTH"
private const val REGEX = "^P((\\d*)Y)?((\\d*)M)?((\\d*)W)?((\\d*)D)?"

/**
 * @description
 * @param duration the duration string to be parsed
 * Returns the appropriate time period after parsing the
 * duration period string.
 */
fun parseDuration(duration: String?): String {
    // A null duration falls back to "MONTH".
    if (duration == null) return DEFAULT
    val compiledPattern = Pattern.compile(REGEX)
    val matcher = compiledPattern.matcher(duration)

    if (matcher.find()) {
        // The first unit in Period.values() order with a number wins. A count of 1 gives the
        // unit's value alone; a count of 3 gives "3_" before it.
        Period.values().forEach {
            if (matcher.group(it.position) != null) {
                val value = matcher.group(it.numericPosition)?.toIntOrNull()
                if (value != null) {
                    val append = if (value == 1) "" else "${value}_"
                    return "${append}${it.value}"
                }
            }
        }
    }

    return DEFAULT
}

/**
 * The units of a duration ("P1Y", "P3M", "P2W", "P7D"): the regex group that holds each unit and
 * the one that holds its count, in the order they are tried.
 */
private enum class Period(val position: Int, val numericPosition: Int, val value: String) {
    YEAR(1, 2, "YEAR"),
    MONTH(3, 4, "MONTH"),
    WEEK(5, 6, "WEEK"),
    DAY(7, 8, "DAY")
}
