/*
 * Callbacks the API picker presenter uses to show fetched APIs or report none.
 */
package uk.brinerix.template.mvp.apiPicker

import uk.brinerix.template.models.dto.ApisResponse
import uk.brinerix.template.mvp.base.BaseView

interface ApiPickerView: BaseView {
    fun displayApisResults(apisResponse: ApisResponse)
    fun displayNoApis()
}
