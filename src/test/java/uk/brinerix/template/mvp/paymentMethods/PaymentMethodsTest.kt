/*
 * Tests for a plan's payment form, reached after signing in. cardForm fetches the available
 * subscriptions with the presenter's tokens and picks the plan with id "yearly". It passes that
 * plan, wrapped by Parceler, as ARG_DATA to PaymentMethodsActivity, waits until the price shows,
 * and selects the "stripe" method. typeCard fills every card field and presses Confirm. Each test
 * then checks the server's recorded request paths and the form's toast or field error.
 */
package uk.brinerix.template.mvp.paymentMethods

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.parceler.Parcels
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import uk.brinerix.template.AppHost
import uk.brinerix.template.AppHostRunner
import uk.brinerix.template.R
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.repositories.CrmRepositoryImpl

/** The payment form of a plan, for the signed-in viewer; the payment service (a card's) can't be reached here. */
@RunWith(AppHostRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PaymentMethodsTest {

    /** The form for the server's yearly plan, with its card payment chosen. */
    private fun AppHost.cardForm(): Activity {
        signIn()
        // first throws if the server lists no plan with id "yearly", failing the test before any
        // screen opens.
        val plan = BasePresenter.getInstance().run { CrmRepositoryImpl().getAvailableSubscriptions(authToken, appLanguage, "android")!!.blockingGet() }
            .data!!.first { it!!.planId == "yearly" }
        val form = start(Intent(app, PaymentMethodsActivity::class.java).putExtra(PaymentMethodsActivity.ARG_DATA, Parcels.wrap(plan)))
        // The price text is the sign that the plan has been bound to the form.
        settle { "£64.99" in AppHost.texts(form.window.decorView) }
        assertTrue(AppHost.texts(form.window.decorView).toString(), AppHost.texts(form.window.decorView).containsAll(listOf("Yearly", "£64.99")))
        AppHost.click(form.window.decorView, "stripe")
        return form
    }

    private fun Activity.typeCard(number: String) {
        findViewById<EditText>(R.id.card_holder_name_tiet).setText("Sample Viewer")
        findViewById<EditText>(R.id.et_add_source_card_number_ml).setText(number)
        findViewById<EditText>(R.id.et_add_source_expiry_ml).setText("12/34")
        findViewById<EditText>(R.id.et_add_source_cvc_ml).setText("123")
        findViewById<EditText>(R.id.et_add_source_postal_ml).setText("12345")
        AppHost.click(window.decorView, "Confirm")
    }

    /**
     * True when any recorded request path contains "/stripe_customer", meaning the form reached
     * the step of asking the server for the customer.
     */
    private fun AppHost.customerAsked() = server.requests.any { "/stripe_customer" in it }

    @Test
    fun aCardIsSentToThePaymentServiceWhoseFailureTheScreenShows() = AppHost().use { host ->
        val form = host.cardForm()
        form.typeCard("4242424242424242")
        // Waits until some toast appears, since the failure is reported that way.
        host.settle { ShadowToast.getTextOfLatestToast() != null }

        assertTrue(host.customerAsked())
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Stripe"))
        // After the failure no purchase request is made, and the form stays open.
        assertFalse(host.server.requests.any { "/purchases" in it })
        assertFalse(form.isFinishing)
    }

    @Test
    fun aCardWithAnEmptyOrInvalidNumberIsRefusedByTheForm() = AppHost().use { host ->
        val form = host.cardForm()
        // A lambda, so the error is read fresh after each attempt instead of once.
        val error = { form.findViewById<TextInputLayout>(R.id.card_holder_name_til).error?.toString() }
        form.typeCard("")
        assertEquals("Invalid card holder name", error())

        // This number differs from the accepted one only in its last digit. The form must refuse
        // it without asking the server for the customer.
        form.typeCard("4242424242424241")
        host.settle(500)
        assertEquals("Invalid card holder name", error())
        assertFalse(host.customerAsked())
    }
}
