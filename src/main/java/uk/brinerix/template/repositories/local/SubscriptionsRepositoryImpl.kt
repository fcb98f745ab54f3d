/*
 * Saves the last fetched subscription list whole as a JSON array in the local preferences. Each
 * write replaces the previous list, and each read parses it again.
 */
package uk.brinerix.template.repositories.local

import android.content.SharedPreferences
import com.google.gson.Gson
import uk.brinerix.template.models.dto.AvailableSubscriptionsResponse

/**
 * The available subscriptions are kept as JSON in the preferences.
 */
class SubscriptionsRepositoryImpl(
    private val preferences: SharedPreferences = localPreferences()
) : SubscriptionsRepository {

    private val gson = Gson()

    /**
     * A missing key gives an empty list, which matches the non-null type of the property.
     */
    override val availableSubscriptions: List<AvailableSubscriptionsResponse.SubscriptionData>
        get() = preferences.getString(AVAILABLE_SUBSCRIPTIONS, null)
            ?.let { gson.fromJson(it, Array<AvailableSubscriptionsResponse.SubscriptionData>::class.java).toList() }
            ?: emptyList()

    override fun setAvailableSubscriptions(subscriptions: List<AvailableSubscriptionsResponse.SubscriptionData>) {
        // Apply updates the preferences in memory at once and on disk later, so an immediate read
        // already sees the new list.
        preferences.edit().putString(AVAILABLE_SUBSCRIPTIONS, gson.toJson(subscriptions)).apply()
    }

    private companion object {
        const val AVAILABLE_SUBSCRIPTIONS = "available_subscriptions"
    }
}
