/*
 * Checks how getCurrentLanguage picks the start language from the offered codes, two candidate
 * codes and a leading flag, as traced through the four calls.
 */
package uk.brinerix.template.mvp.splashscreen

import org.junit.Assert.assertEquals
import org.junit.Test
import uk.brinerix.template.models.dto.LanguagesResponse

class SplashScreenUtilsTest {

    /**
     * Builds a LanguagesResponse whose languages carry only the given codes, in order.
     */
    private fun offered(vararg codes: String) = LanguagesResponse().apply {
        languages = codes.map { code -> LanguagesResponse.Language().apply { this.code = code } }
    }

    @Test
    fun startLanguageIsTheStoredOneOfferedElseTheDevicesElseTheServersDefault() {
        val utils = SplashScreenUtils()
        // "pt" is offered, so the third argument wins. In the next call "fr" is not offered, so
        // the fourth argument, "en", is used.
        assertEquals("pt", utils.getCurrentLanguage(false, offered("en", "pt"), "pt", "en"))
        assertEquals("en", utils.getCurrentLanguage(false, offered("en", "pt"), "fr", "en"))
        // Neither is offered: none is chosen, and the settings are asked again in the default.
        assertEquals("", utils.getCurrentLanguage(false, offered("en", "pt"), "fr", "de"))
        // With the flag true the result is "es", the only offered code, even though neither "fr"
        // nor "de" is offered.
        assertEquals("es", utils.getCurrentLanguage(true, offered("es"), "fr", "de"))
    }
}
