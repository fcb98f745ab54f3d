/*
 * Exercises the details screen against the test server for a signed-in viewer. It covers a movie's
 * texts and favourite toggle, a series' season switch (by popup on a phone, by a separate seasons
 * screen on a tablet), a paid movie's subscription path, and the offline state. texts and
 * subscribe are internal so other tests in the package can reuse them. isFavourite asks the server
 * directly through the CRM repository, so the favourite test checks the server's state as well as
 * the icon.
 */
package uk.brinerix.template.mvp.details

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.widget.CheckBox
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import uk.brinerix.template.AppHost
import uk.brinerix.template.AppHostRunner
import uk.brinerix.template.R
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.mvp.details.viewAllSeasons.ViewAllSeasonsActivity
import uk.brinerix.template.mvp.player.PlayerActivity
import uk.brinerix.template.mvp.subscriptionPlans.confirmation.SubscriptionConfirmationActivity
import uk.brinerix.template.repositories.CrmRepositoryImpl

/**
 * Collects the texts of the whole window, for asserting on everything the screen shows.
 */
internal fun Activity.texts() = AppHost.texts(window.decorView)

/** The details screen's Subscribe, then the plans dialog's: the confirmation screen. */
internal fun AppHost.subscribe(details: Activity): Activity {
    AppHost.click(details.window.decorView, "Subscribe")
    // A lambda, read again on each settle check, because the dialog fragment and its window exist
    // only after the first click has been handled.
    val plans = { (details as FragmentActivity).supportFragmentManager.findFragmentByTag("subscription_dialog")
        ?.let { (it as DialogFragment).dialog?.window?.decorView } }
    settle { plans()?.let { AppHost.texts(it).contains("Monthly") } == true }
    // The search is limited to the dialog's window, so the details screen's own Subscribe is not
    // matched again.
    AppHost.click(plans()!!, "Subscribe")
    return follow()
}

/** The details screen against the server stand-in, for the signed-in viewer. */
@RunWith(AppHostRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class DetailsTest {

    /** The intent that a listing item of the asset sends (AppUtils.dealWithItemClick). */
    private fun AppHost.details(id: Int, name: String, type: String): Activity {
        val intent = Intent(app, DetailsActivity::class.java).putExtra("ARG_ASSET_ID", id)
            .putExtra("ARG_ASSET_NAME", name).putExtra("ARG_ASSET_TYPE", type)
        return start(intent).also { settle { it.texts().contains("Favourite") } }
    }

    private fun isFavourite(assetId: Int): Boolean = BasePresenter.getInstance().run {
        // Blocks on the repository call with the current session's tokens and returns the server's
        // favourite state for the asset; !! fails the test if the call gives null.
        CrmRepositoryImpl().getIsFavourite(authToken, appLanguage, accountToken, "android", assetId)!!.blockingGet().isFavourite
    }

    @Test
    fun movieShowsItsDataAndItsFavouriteReachesTheServer() = AppHost().use { host ->
        host.signIn()
        val details = host.details(1001, "The Long Harbour", "movies")
        // Laid out with a width and a height, as they show.
        val texts = AppHost.texts(details.window.decorView, laidOutOnly = true)
        assertTrue(texts.toString(), texts.containsAll(listOf("The Long Harbour", "Play", "Favourite",
            "A ferry captain returns to the island she left twenty years ago, the winter the harbour freezes.",
            "2021 | Drama | 1h 44m | 12 and over | Drama")))
        // Before the first click, the outline heart shows that the movie is not a favourite.
        assertTrue(details.texts().contains(AppHost.icon("{fa-heart-o}")))

        AppHost.click(details.window.decorView, "Favourite")
        // Waits until the server reports the favourite, then checks that the icon turned into the
        // filled heart.
        host.settle { isFavourite(1001) }
        assertTrue(isFavourite(1001))
        assertTrue(details.texts().contains(AppHost.icon("{fa-heart}")))

        // A second click undoes the favourite, both on the server and in the icon.
        AppHost.click(details.window.decorView, "Favourite")
        host.settle { !isFavourite(1001) }
        assertFalse(isFavourite(1001))
        assertTrue(details.texts().contains(AppHost.icon("{fa-heart-o}")))
    }

    @Test
    fun seriesSeasonSwitchListsTheSeasonsEpisodes() = AppHost().use { host ->
        host.signIn()
        val details = host.details(2001, "Coastal Stories", "series")
        // A lambda, so each call reads the list as it is at that moment.
        val episodes = { AppHost.texts(details.findViewById(R.id.episodes_list)) }
        assertTrue(episodes().toString(), episodes().contains("The Lighthouse Keeper: episode 1 of season 1 of Coastal Stories."))

        AppHost.click(details.window.decorView, "Season 1")
        // The season button opens a popup, whose content is taken from the latest popup window.
        val picker = shadowOf(host.app).latestPopupWindow.contentView
        host.settle { AppHost.texts(picker).contains("Season 2") }
        // The popup lists a header and then the seasons, in this order.
        assertEquals(listOf("Select season", "Season 1", "Season 2"), AppHost.texts(picker))
        AppHost.click(picker, "Season 2")
        host.settle { episodes().contains("New Tides: episode 1 of season 2 of Coastal Stories.") }

        assertTrue(episodes().toString(), episodes().containsAll(listOf(
            "New Tides: episode 1 of season 2 of Coastal Stories.", "Homecoming: episode 2 of season 2 of Coastal Stories.")))
        assertFalse(episodes().contains("The Lighthouse Keeper: episode 1 of season 1 of Coastal Stories."))
    }

    /**
     * In the tablet landscape configuration, the season button opens ViewAllSeasonsActivity
     * instead of a popup.
     */
    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    fun onATabletTheSeasonsScreenSwitchesTheEpisodes() = AppHost().use { host ->
        host.signIn()
        val details = host.details(2001, "Coastal Stories", "series")
        AppHost.click(details.window.decorView, "Season 1")
        val seasons = host.follow()
        assertEquals(ViewAllSeasonsActivity::class.java, seasons.javaClass)
        // Waits for a season 1 episode first, so the switch starts from a loaded list.
        host.settle { seasons.texts().contains("Salt: episode 2 of season 1 of Coastal Stories.") }

        AppHost.click(seasons.window.decorView, "Season 2")
        host.settle { seasons.texts().contains("Homecoming: episode 2 of season 2 of Coastal Stories.") }
        assertTrue(seasons.texts().toString(), seasons.texts().containsAll(listOf(
            "New Tides: episode 1 of season 2 of Coastal Stories.", "Homecoming: episode 2 of season 2 of Coastal Stories.")))
        assertFalse(seasons.texts().contains("Salt: episode 2 of season 1 of Coastal Stories."))
    }

    @Test
    fun paidMovieOffersTheSubscriptionWhoseUnpaidPurchaseLeavesItUnplayable() = AppHost().use { host ->
        host.signIn()
        val details = host.details(1002, "Paper Lanterns", "movies")
        // Before any purchase, the paid movie shows no Play.
        assertFalse(details.texts().contains("Play"))

        val confirmation = host.subscribe(details)
        assertEquals(SubscriptionConfirmationActivity::class.java, confirmation.javaClass)

        // The billing stand-in answers unpaid: the purchase is not confirmed and the screen stays.
        confirmation.findViewById<CheckBox>(R.id.terms_conditions_privacy_policy_checkbox).isChecked = true
        confirmation.findViewById<View>(R.id.main_subscribe_btn).performClick()
        host.settle(1000)
        // After the unpaid answer, the confirmation screen is still open.
        assertFalse(confirmation.isFinishing)

        // Back on the details screen there is still no Play, and no player screen was opened at
        // any point.
        val back = host.back()
        host.settle(1000)
        assertFalse(back.texts().contains("Play"))
        assertTrue(host.screens.none { it is PlayerActivity })
    }

    @Test
    fun withoutNetworkTheScreenShowsTheOfflineMessageInsteadOfLoading() = AppHost().use { host ->
        host.signIn()
        val connectivity = shadowOf(host.app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        // The default network is reported inactive before the screen starts, so its first load
        // already sees no network.
        connectivity.setDefaultNetworkActive(false)
        // Started with only the asset id, unlike the other tests' details helper, since no details
        // are expected to load.
        val details = host.start(Intent(host.app, DetailsActivity::class.java).putExtra("ARG_ASSET_ID", 1001))
        host.settle(1000)

        // The offline container takes the place of the details, and the movie's title never
        // appears.
        assertEquals(View.VISIBLE, details.findViewById<View>(R.id.offline_container).visibility)
        assertEquals(View.GONE, details.findViewById<View>(R.id.details_container).visibility)
        assertFalse(details.texts().contains("The Long Harbour"))
    }
}
