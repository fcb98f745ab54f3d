/*
 * Screen-side callbacks DeviceListPresenter invokes on the main thread, beyond the loading and
 * error callbacks inherited from BaseView.
 */
package uk.brinerix.template.mvp.settings.devicemanagement

import uk.brinerix.template.models.dto.AccountSessionsResponse
import uk.brinerix.template.mvp.base.BaseView

interface DeviceListView : BaseView {

    fun displayNoDevices()

    fun displayDevices(devices: List<AccountSessionsResponse.Data>?)

    fun onDeviceLogout(device: AccountSessionsResponse.Data?)

}
