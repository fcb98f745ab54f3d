/*
 * View contract whose loading and error callbacks default to doing nothing.
 */
package uk.brinerix.template.mvp.base

import uk.brinerix.template.models.dto.Error

interface BaseView {
    fun displayLoading(isLoading: Boolean) {}
    fun onError(error: Error?) {}
}
