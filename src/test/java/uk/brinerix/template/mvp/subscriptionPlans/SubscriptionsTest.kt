/*
 * Covers subscription plans for a signed-in viewer: the plans screen opened from My account, the
 * confirmation screen, purchase through the billing library and the restore check on startup. When
 * payBilling is called on an activity before payment, the purchase completes. Without it the
 * purchase stays unpaid and nothing is sent. purchasesSent filters the requests recorded by the
 * host's server for "/purchases", so each test can count what the app reported. Screen texts are
 * checked after each step, and back() returns to earlier screens to see what a purchase changed.
 */
package uk.brinerix.template.mvp.subscriptionPlans

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import com.brightcove.inap_billing.BillingManager
import com.brightcove.inap_billing.enums.SkuType
import com.brightcove.inap_billing.payBilling
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import uk.brinerix.template.AppHost
import uk.brinerix.template.AppHostRunner
import uk.brinerix.template.MainActivity
import uk.brinerix.template.R
import uk.brinerix.template.mvp.details.DetailsActivity
import uk.brinerix.template.mvp.details.subscribe
import uk.brinerix.template.mvp.player.PlayerActivity
import uk.brinerix.template.mvp.settings.myaccount.MyAccountActivity
import uk.brinerix.template.mvp.settings.signInToTheMainScreen
import uk.brinerix.template.mvp.subscriptionPlans.confirmation.SubscriptionConfirmationActivity

/** Subscription plans, their purchase and its confirmation, and the restore of purchases, for the signed-in viewer. */
@RunWith(AppHostRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SubscriptionsTest {

    private fun Activity.texts() = AppHost.texts(window.decorView)

    /** Accepts the terms and proceeds with the payment on the confirmation screen. */
    private fun Activity.proceedWithPayment() {
        // The agreement is ticked first on every payment, as on the register form.
        findViewById<CheckBox>(R.id.terms_conditions_privacy_policy_checkbox).isChecked = true
        findViewById<View>(R.id.main_subscribe_btn).performClick()
    }

    /**
     * Only the paths that contain "/purchases" are kept, so the size of the result is the number
     * of purchases the app reported.
     */
    private fun AppHost.purchasesSent() = server.requests.filter { "/purchases" in it }

    /** The plans screen that My account's "Manage subscription" opens. */
    private fun AppHost.managedPlans(account: Activity = start(Intent(app, MyAccountActivity::class.java))): Activity {
        settle { "Manage subscription" in account.texts() }
        AppHost.click(account.window.decorView, "Manage subscription")
        // "Yearly" is waited on as the sign that the plans have loaded.
        return follow().also { plans -> settle { "Yearly" in plans.texts() } }
    }

    @Test
    fun plansShowTheStorePricesAndAnUnpaidPurchaseOnlyHidesTheLoading() = AppHost().use { host ->
        host.signInToTheMainScreen()
        val plans = host.managedPlans()
        assertTrue(plans.texts().toString(), plans.texts().containsAll(listOf("Monthly", "£6.49", "Yearly", "£64.99")))
        assertFalse(plans.texts().contains("£5.99"))

        AppHost.click(plans.window.decorView, "Subscribe")
        val confirmation = host.follow()
        assertEquals(SubscriptionConfirmationActivity::class.java, confirmation.javaClass)
        host.settle { "£6.49" in confirmation.texts() }
        confirmation.proceedWithPayment()
        // Without payBilling the purchase does not complete, so after a fixed second the loading
        // is hidden, no toast shows, the screen stays open and nothing is sent.
        host.settle(1000)

        assertEquals(View.GONE, confirmation.findViewById<View>(R.id.loading_container).visibility)
        assertNull(ShadowToast.getTextOfLatestToast())
        assertFalse(confirmation.isFinishing)
        assertTrue(host.purchasesSent().isEmpty())
    }

    @Test
    fun aPaidPurchaseIsAcknowledgedSentToTheServerAndLetsTheAssetPlay() = AppHost().use { host ->
        host.signInToTheMainScreen()
        // Asset 1002 is opened directly, and before any subscription it offers Subscribe and no
        // Play.
        val details = host.start(Intent(host.app, DetailsActivity::class.java).putExtra("ARG_ASSET_ID", 1002)
            .putExtra("ARG_ASSET_NAME", "Paper Lanterns").putExtra("ARG_ASSET_TYPE", "movies"))
        host.settle { "Subscribe" in details.texts() }
        assertFalse(details.texts().contains("Play"))
        val confirmation = host.subscribe(details)

        // payBilling comes before the payment, so the store completes this purchase.
        confirmation.payBilling()
        confirmation.proceedWithPayment()
        host.settle { confirmation.isFinishing }
        assertTrue(confirmation.isFinishing)
        assertEquals("Subscribed to Monthly", ShadowToast.getTextOfLatestToast())
        assertEquals(1, host.purchasesSent().size)
        // The manager is reached through its callback, and the one subscription held must already
        // be acknowledged.
        BillingManager.getInstance(confirmation) { assertTrue(it.getPurchasesState(SkuType.SUBS).result!!.single().isAcknowledged) }

        // Going back reaches the details screen, which now offers Play, and Play leads to
        // PlayerActivity.
        val back = host.back()
        assertEquals(DetailsActivity::class.java, back.javaClass)
        host.settle { "Play" in back.texts() }
        AppHost.click(back.window.decorView, "Play")
        host.follow()
        assertTrue(host.screens.toString(), host.screens.any { it is PlayerActivity })
    }

    @Test
    fun whileAPlanIsHeldAnotherCannotBeChosen() = AppHost().use { host ->
        host.signInToTheMainScreen()
        val plans = host.managedPlans()
        // Paid before Subscribe is clicked, so the first plan chosen is bought.
        plans.payBilling()
        AppHost.click(plans.window.decorView, "Subscribe")
        val confirmation = host.follow()
        confirmation.proceedWithPayment()
        host.settle { confirmation.isFinishing }
        // Going back from the confirmation finishes the plans screen too.
        host.back()
        assertTrue(plans.isFinishing)

        // back() returns My account, which is passed in so that the plans reopen from it and show
        // the held plan as Current.
        val again = host.managedPlans(host.back())
        assertTrue(again.texts().toString(), again.texts().containsAll(listOf("Monthly", "Current", "Unsubscribe", "Yearly", "Subscribe")))
        AppHost.click(again.window.decorView, "Subscribe")
        // The popup is read straight after the click, with no wait.
        val popup = shadowOf(host.app).latestPopupWindow.contentView
        assertTrue(AppHost.texts(popup).toString(), AppHost.texts(popup).contains("Active subscriptions"))
        // Still only the first purchase has been sent.
        assertEquals(1, host.purchasesSent().size)
    }

    @Test
    fun withNothingOwnedTheRestoreFindsNothingToRestore() = AppHost().use { host ->
        val main = host.signInToTheMainScreen()
        assertEquals(MainActivity::class.java, main.javaClass)
        // Startup asks the server for expired subscriptions, and the wait is for that request to
        // be recorded.
        host.settle { host.server.requests.any { "status=expired" in it } }

        // Nothing held on the server nor in the store: the expired ones are asked for, none renewed.
        assertTrue(host.server.requests.toString(), host.server.requests.any { "subscriptions?status=expired" in it })
        assertFalse(host.server.requests.any { "/subscriptions/renew" in it })
        // With nothing expired to renew, no shown dialog holds the "Subscription expired" notice.
        assertTrue(ShadowDialog.getShownDialogs().none { AppHost.texts(it.window!!.decorView).contains("Subscription expired") })
    }
}
