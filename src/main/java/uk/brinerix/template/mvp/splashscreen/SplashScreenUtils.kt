package uk.brinerix.template.mvp.splashscreen

import uk.brinerix.template.models.dto.LanguagesResponse

/**
 * Chooses the language the app's settings are asked in at start.
 */
class SplashScreenUtils {

    /**
     * With isDefaultLanguage, the first language given (the server's default). Otherwise the
     * language chosen before (stored), else the device's, the first of them the app offers; any
     * language when the app's languages are not known. "" when none can be chosen.
     */
    fun getCurrentLanguage(
        isDefaultLanguage: Boolean,
        languagesResponse: LanguagesResponse?,
        storedPreSelectedLanguage: String?,
        currentPreSelectedLanguage: String?
    ): String {
        val offered = languagesResponse?.languages?.mapNotNull { it?.code?.takeIf { code -> code.isNotEmpty() } }
        if (isDefaultLanguage) {
            return offered?.firstOrNull() ?: ""
        }
        val candidates = listOfNotNull(storedPreSelectedLanguage, currentPreSelectedLanguage).filter { it.isNotEmpty() }
        return if (offered.isNullOrEmpty()) {
            candidates.firstOrNull() ?: ""
        } else {
            candidates.firstOrNull { candidate -> offered.any { it.equals(candidate, ignoreCase = true) } } ?: ""
        }
    }
}
