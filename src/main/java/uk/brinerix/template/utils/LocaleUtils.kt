/*
 * Builds a case-insensitively sorted, duplicate-free list of country names shown in the given
 * language, optionally headed by a placeholder entry.
 */
package uk.brinerix.template.utils

import java.util.ArrayList
import java.util.Locale

object LocaleUtils {

    fun getCountries(language: String?, noCountryString: String?): ArrayList<String> {
        val countryList: MutableList<String> = ArrayList()
        val locales: Array<Locale> = Locale.getAvailableLocales()

        language?.let { lang ->
            for (i in locales.indices) {
                val country: String = locales[i].getDisplayCountry(Locale(lang))
                if (country.isNotEmpty() && !countryList.contains(country)) {
                    countryList.add(country)
                }
            }
            countryList.sortWith(String.CASE_INSENSITIVE_ORDER)
        }
        // Inserted after sorting so it stays first; a null language leaves it as the only entry.
        noCountryString?.let {
            countryList.add(0, it)
        }

        return countryList as ArrayList<String>
    }
}
