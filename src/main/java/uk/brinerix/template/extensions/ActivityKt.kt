/*
 * Extensions on FragmentActivity for hiding the soft keyboard, asking the billing manager for
 * subscription products, loading presenter-translated strings and opening URLs in a browser.
 * Subscription lookups go through the billing extension and then the BillingManager extension that
 * maps plans to product ids.
 */
package uk.brinerix.template.extensions

import android.content.Context
import android.content.Intent
import android.view.inputmethod.InputMethodManager
import androidx.core.net.toUri
import androidx.fragment.app.FragmentActivity
import com.brightcove.inap_billing.BillingManager
import com.brightcove.inap_billing.extensions.billing
import com.brightcove.inap_billing.states.PurchaseResult
import uk.brinerix.template.R
import uk.brinerix.template.models.dto.AvailableSubscriptionsResponse
import uk.brinerix.template.mvp.base.BasePresenter

fun FragmentActivity.closeKeyboard() {
	(getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?)?.hideSoftInputFromWindow(currentFocus?.windowToken, 0)
}

fun FragmentActivity.getSubscriptionBillingItems(subscriptionData: List<AvailableSubscriptionsResponse.SubscriptionData>, callback: BillingManager.BillingItemsCallback) {
	// When no billing manager is available, both the handler and the caller's callback get an
	// error with code -1; only the callback's error carries the localized message.
	this.billing { billingManager ->
		val callbackHandler = BillingManager.BillingItemsCallbackHandler.createBillingItemsCallbackHandler(this, callback)
		if (billingManager != null) {
			billingManager.getSubscriptionBillingItems(subscriptionData, callbackHandler)
		} else {
			callbackHandler.onError(PurchaseResult.Error(-1, ""))
			callback.onError(PurchaseResult.Error(-1, loadString(R.string.subscription_not_aviable)))
		}
	}
}

fun FragmentActivity.loadString(key: Int) = loadString(BasePresenter.getInstance(), key)

fun FragmentActivity.openBrowserWithUrl(url: String?) {
	url?.takeIf { it.isValidUrl() }?.let {
		Intent(Intent.ACTION_VIEW).apply {
			data = it.toUri()
			startActivity(this)
		}
	}
}
