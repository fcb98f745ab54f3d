package uk.brinerix.template.mvp.details.detailsOffline

import uk.brinerix.template.mvp.base.BasePresenter

/**
 * The presenter of the offline details screen, which shows a download from the device: it needs
 * nothing from the network, only the base presenter's strings, settings and session.
 */
class DetailsOfflinePresenter : BasePresenter(true)
