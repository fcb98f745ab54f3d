/*
 * Marks the offline details screen as a BaseView without adding any methods.
 */
package uk.brinerix.template.mvp.details.detailsOffline

import uk.brinerix.template.mvp.base.BaseView

interface DetailsOfflineView: BaseView
