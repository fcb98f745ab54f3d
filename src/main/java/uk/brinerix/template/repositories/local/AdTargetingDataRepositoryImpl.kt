/*
 * Keeps the device's ad targeting data as one JSON array string in the local preferences. The
 * array is parsed again on every read and rewritten whole on every add, so the last element is the
 * data in force.
 */
package uk.brinerix.template.repositories.local

import android.content.SharedPreferences
import com.google.gson.Gson
import uk.brinerix.template.models.custom.AdTargetingData

/**
 * The ad targeting data are kept as a JSON list in the preferences.
 */
class AdTargetingDataRepositoryImpl(
    private val preferences: SharedPreferences = localPreferences()
) : AdTargetingDataRepository {

    private val gson = Gson()

    /**
     * Parses the stored array on each access; a missing key gives an empty list rather than null.
     */
    private val allAdTargetingData: List<AdTargetingData>
        get() = preferences.getString(AD_TARGETING_DATA, null)
            ?.let { gson.fromJson(it, Array<AdTargetingData>::class.java).toList() }
            ?: emptyList()

    override val lastAdTargetingData: AdTargetingData?
        get() = allAdTargetingData.lastOrNull()

    override fun addAllAdTargetingData(replace: Boolean, adTargetingData: List<AdTargetingData>) {
        // Example: stored [a, b] plus [c] saves [a, b, c], and c is in force; replace with an
        // empty list saves [], and lastAdTargetingData becomes null.
        val stored = if (replace) emptyList() else allAdTargetingData
        preferences.edit().putString(AD_TARGETING_DATA, gson.toJson(stored + adTargetingData)).apply()
    }

    private companion object {
        const val AD_TARGETING_DATA = "ad_targeting_data"
    }
}
