/*
 * Maps lowercase style keys to enum constants, and fromValue returns the first constant whose key
 * matches the input ignoring case, or null when none matches.
 */
package uk.brinerix.template.managers

object FontManager {

    enum class Fonts(val str: String) {
        H1("h1"),
        H2("h2"),
        H3("h3"),
        H4("h4"),
        H5("h5"),

        B1("b1"),
        B2("b2"),
        B3("b3"),
        B4("b4");

        companion object {
            fun fromValue(value: String): Fonts? {
                return values().firstOrNull { fonts -> (fonts.str.toLowerCase() == value.toLowerCase()) }
            }
        }
    }
}
