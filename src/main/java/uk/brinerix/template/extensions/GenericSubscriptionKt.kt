package uk.brinerix.template.extensions

import java.text.DecimalFormatSymbols
import java.text.NumberFormat
import java.text.ParseException
import java.util.Locale
import uk.brinerix.template.models.dto.AvailableSubscriptionsResponse
import uk.brinerix.template.models.dto.GenericSubscription

fun GenericSubscription?.isPriceAvailable(appLanguage: String): Boolean {
	if (this == null) {
		return false
	}
	var result = false
	val languageLocale = Locale(appLanguage)
	val decimalSeparator = DecimalFormatSymbols.getInstance(languageLocale).decimalSeparator
	val nf = NumberFormat.getInstance(languageLocale)
	try {
		if (formattedPrice.isNotEmpty() || formattedPrice.isNotBlank()) {
			// Keeps digits and the locale's decimal separator, dropping a separator with no digit
			// after it. With "en", "£1,299.00" becomes "1299.00"; "Free" becomes "", which fails
			// to parse, so the result is false.
			val cleanString = formattedPrice.replace(("[^\\d" + decimalSeparator + "]+|\\" + decimalSeparator + "(?!\\d)").toRegex(), "")
			val parsedPrice = nf.parse(cleanString)
			if (parsedPrice != null && parsedPrice.toDouble() > 0)
				result = true
		}
	} catch (pe: ParseException) {
	}

	return result
}

/**
 * What the plan's headline view shows a buyer under the consumer-privacy rules (CCPA) of the
 * locale: in the United States, where they apply, the plan's description (its terms) when it has
 * one; elsewhere, and without a description, its headline.
 */
fun AvailableSubscriptionsResponse.SubscriptionData.getCCPAData(locale: Locale): String? =
	if (locale.country == Locale.US.country && !description.isNullOrEmpty()) description else headline
