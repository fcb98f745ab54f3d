/*
 * A no-argument function object whose each call returns whatever BasePresenter.getInstance yields.
 */
package uk.brinerix.template.mvp.settings.downloads

import uk.brinerix.template.mvp.base.BasePresenter

internal object DownloadsSettingsPresenterFactory : () -> BasePresenter {
    override operator fun invoke(): BasePresenter {
        return BasePresenter.getInstance()
    }
}
