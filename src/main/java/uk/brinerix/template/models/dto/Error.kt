package uk.brinerix.template.models.dto

/**
 * An error answer of the API: its code, a readable description and the error name, given by name,
 * or the description alone.
 */
open class Error(code: String? = null, description: String? = null, error: String? = null) :
    BaseError(code, description, error) {

    constructor(description: String?) : this(null, description, null)
}
