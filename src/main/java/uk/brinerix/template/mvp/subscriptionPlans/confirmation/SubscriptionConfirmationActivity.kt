/*
 * Reads the plan from the launching intent, where createIntent wraps it with Parceler, and
 * finishes at once if no plan can be read. Otherwise it sets the layout, toolbar and title, and
 * adds the confirmation fragment only on first creation. The companion's helpers start the screen
 * only for a SubscriptionData plan; for any other plan nothing starts, and the caller gets no
 * result.
 */
package uk.brinerix.template.mvp.subscriptionPlans.confirmation

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Parcelable
import androidx.appcompat.widget.Toolbar
import org.parceler.Parcels
import uk.brinerix.template.App
import uk.brinerix.template.R
import uk.brinerix.template.models.dto.AvailableSubscriptionsResponse
import uk.brinerix.template.models.dto.GenericSubscription
import uk.brinerix.template.mvp.base.BaseActivity
import uk.brinerix.template.mvp.base.BasePresenter

/**
 * The purchase of one subscription plan: a [SubscriptionConfirmationFragment], which buys the
 * plan through Google Play and finishes this screen with RESULT_OK once the purchase is
 * confirmed. Leaving without a purchase gives RESULT_CANCELED.
 */
class SubscriptionConfirmationActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Tablets are held in landscape and phones in portrait, each turning with the sensor
        // within that orientation.
        requestedOrientation =
            if (App.isTablet) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        // The result is set first, so a back press or the early finish below reports
        // RESULT_CANCELED unless the fragment later sets RESULT_OK.
        setResult(Activity.RESULT_CANCELED)

        val plan = Parcels.unwrap<AvailableSubscriptionsResponse.SubscriptionData>(
            intent?.getParcelableExtra<Parcelable>(ARG_SUBSCRIPTION_PLAN))
        // Without a plan the screen ends before any layout is inflated.
        if (plan == null) {
            finish()
            return
        }

        setContentView(R.layout.activity_subscription_confirmation)
        setupActionBar(findViewById<Toolbar>(R.id.toolbar))
        // The title text comes from the shared presenter's loadString, given the resource string.
        title = BasePresenter.getInstance().loadString(getString(R.string.subscription_plans_title))

        // After recreation the fragment manager restores the existing fragment; replacing it again
        // would create a new fragment and lose that fragment's state.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.subscription_confirmation_container, SubscriptionConfirmationFragment.newInstance(plan))
                .commit()
        }
    }

    companion object {
        private const val ARG_SUBSCRIPTION_PLAN = "ARG_SUBSCRIPTION_PLAN"

        /**
         * Only plans on sale (those the subscriptions API lists) can be bought; any other plan
         * gives null.
         */
        @JvmStatic
        fun createIntent(context: Context, plan: GenericSubscription): Intent? {
            // The safe cast turns any other GenericSubscription type into null.
            val subscriptionData = plan as? AvailableSubscriptionsResponse.SubscriptionData ?: return null
            return Intent(context, SubscriptionConfirmationActivity::class.java)
                .putExtra(ARG_SUBSCRIPTION_PLAN, Parcels.wrap(subscriptionData))
        }

        @JvmStatic
        fun startActivityForResult(activity: Activity, plan: GenericSubscription, requestCode: Int) {
            // When there is no intent, nothing starts, so onActivityResult is never called for
            // this requestCode.
            createIntent(activity, plan)?.let { activity.startActivityForResult(it, requestCode) }
        }
    }
}
