/*
 * Keeps the menu options as one JSON array in the local preferences. Every change reads the whole
 * list, filters or extends it, and saves it back through save.
 */
package uk.brinerix.template.repositories.local

import android.content.SharedPreferences
import com.google.gson.Gson
import uk.brinerix.template.models.dto.Options

/**
 * The options are kept as a JSON list in the preferences, in the order they were added.
 */
class OptionsRepositoryImpl(
    private val preferences: SharedPreferences = localPreferences()
) : OptionsRepository {

    private val gson = Gson()

    /**
     * Parses the stored array on each access; a missing key gives an empty list.
     */
    override val allOptions: List<Options>
        get() = preferences.getString(OPTIONS, null)
            ?.let { gson.fromJson(it, Array<Options>::class.java).toList() }
            ?: emptyList()

    private fun save(options: List<Options>) {
        preferences.edit().putString(OPTIONS, gson.toJson(options)).apply()
    }

    override fun getOption(optionId: Int): Options? = allOptions.firstOrNull { it.id == optionId }

    override fun addAllOptions(options: List<Options>) {
        val ids = options.map { it.id }.toSet()
        // Example: stored ids [1, 2, 3] plus [2, 4] saves [1, 3, 2, 4], so a replaced option moves
        // to the end; duplicate ids within the given list are both kept.
        save(allOptions.filter { it.id !in ids } + options)
    }

    override fun removeOption(optionId: Int) {
        save(allOptions.filter { it.id != optionId })
    }

    override fun deleteAllOptions() {
        // Removes the key instead of saving [], and allOptions then reads as an empty list.
        preferences.edit().remove(OPTIONS).apply()
    }

    private companion object {
        const val OPTIONS = "options"
    }
}
