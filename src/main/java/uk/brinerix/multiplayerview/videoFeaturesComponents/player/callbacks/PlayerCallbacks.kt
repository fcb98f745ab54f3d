/*
 * Declares the events a player reports to its listener: initialization and readiness, asset
 * changes, errors, ad markers and breaks, buffering, video end and the available subtitle, audio
 * and video options.
 */
package uk.brinerix.multiplayerview.videoFeaturesComponents.player.callbacks

import uk.brinerix.multiplayerview.settings.VideoSettings

interface PlayerCallbacks {
    fun onPlayerInitialized()
    fun onPlayerReady(playOnReady: Boolean)
    /**
     * Has an empty default body, so implementers may leave it out, as with onReleaseStreamSession
     * and onNewAsset.
     */
    fun onAssetChanged(){}
    fun onServerStoppedStreamingError(message: String?)
    fun onPlayerError(errorCode: String?)
    fun onReleaseStreamSession(){}
    fun onAdMarkerListLoaded(adMarkerTimeList: List<Long>, adMarkerPercentageList: List<Int>)
    fun onNewAsset(){}
    fun onAdBreakStarted()
    fun onAdBreakEnded()
    fun onVideoEnded()
    fun onBuffering()
    fun updateOptions(subtitlesOptions: ArrayList<VideoSettings>?, audioOptions: ArrayList<VideoSettings>?, videoOptions: ArrayList<VideoSettings>?)
}
