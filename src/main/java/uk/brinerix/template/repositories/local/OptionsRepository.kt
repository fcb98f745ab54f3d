package uk.brinerix.template.repositories.local

import uk.brinerix.template.models.dto.Options

/**
 * The menu options of the app, by id.
 */
interface OptionsRepository {
    val allOptions: List<Options>?

    fun getOption(optionId: Int): Options?

    /**
     * Adds the options, each in place of a stored one of the same id.
     */
    fun addAllOptions(options: List<Options>)

    fun removeOption(optionId: Int)

    fun deleteAllOptions()
}
