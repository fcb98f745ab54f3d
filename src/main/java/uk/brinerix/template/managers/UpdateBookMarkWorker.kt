/*
 * Background WorkManager job that reads an asset id, playback position and release stream from its
 * input data and hands them to the shared BasePresenter instance's sendBookmark.
 */
package uk.brinerix.template.managers

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import uk.brinerix.template.mvp.base.BasePresenter

class UpdateBookMarkWorker(
    appContext: Context,
    private val workerParams: WorkerParameters
) :
    Worker(appContext, workerParams) {

    override fun doWork(): Result {
        val assetId = workerParams.inputData.getLong("assetId", -1)
        val playbackPosition = workerParams.inputData.getLong("playbackPosition", -1)
        val stream = workerParams.inputData.getInt("releaseStream", 0)
        // Missing keys read as -1, so a bookmark goes out only when both values were supplied, and
        // the job reports success either way.
        if (assetId != -1L && playbackPosition != -1L)
            BasePresenter.getInstance().sendBookmark(assetId, playbackPosition, false, stream)

        return Result.success()
    }

}
