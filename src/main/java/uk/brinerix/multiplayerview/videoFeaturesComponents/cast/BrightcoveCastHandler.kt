/*
 * Connects a Brightcove player to a Google Cast session. It builds a GoogleCastComponent carrying
 * Brightcove account, ad and watermark data, resolves a Video from the current play parameters and
 * loads it on the receiver. It also mirrors session and stream events onto the CastView. The
 * eventEmitter, the lazily created googleCastComponent, playVideoParameters and currentMediaInfo
 * are shared state: replacing the emitter discards the component, and replacing the parameters
 * rewrites its custom data. castVideo resolves the stream asynchronously, then either loads it,
 * resumes it or prompts the user, while processEvent reacts to emitter events afterwards.
 */
package uk.brinerix.multiplayerview.videoFeaturesComponents.cast

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import android.view.Menu
import com.brightcove.cast.GoogleCastComponent
import com.brightcove.cast.controller.BrightcoveCastMediaManager
import com.brightcove.cast.model.BrightcoveCastCustomData
import com.brightcove.cast.util.CastMediaUtil
import com.brightcove.player.event.Event
import com.brightcove.player.event.EventEmitter
import com.brightcove.player.event.EventEmitterImpl
import com.brightcove.player.event.EventListener
import com.brightcove.player.model.Video
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.images.WebImage
import uk.brinerix.multiplayerview.data.models.BrightcoveAccountData
import uk.brinerix.multiplayerview.data.models.videoParams.BrightcovePlayVideoParams
import uk.brinerix.multiplayerview.data.models.videoParams.PlayVideoParams
import uk.brinerix.multiplayerview.settings.MultiPlayerViewSettings
import uk.brinerix.multiplayerview.utils.extensions.addAdTargetingParameters
import uk.brinerix.multiplayerview.utils.extensions.findPreferredSource
import uk.brinerix.multiplayerview.videoFeaturesComponents.cast.expandedControllerActivity.BrightcoveExpandedControllerActivity
import uk.brinerix.multiplayerview.videoFeaturesViews.CastView
import uk.brinerix.multiplayerview.videoFeaturesViews.VideoFeatureView

class BrightcoveCastHandler(castView: CastView) : BaseCastHandler(castView), EventListener {

    companion object {
        const val ON_CAST_PLAYER_STATUS_CHANGED = "onCastPlayerStatusChanged"

        /**
         * Queuing and custom data are enabled and autoplay is set on the built component, so every
         * component made here carries the custom data from createCustomData.
         */
        fun createGoogleCastComponent(context: Context, eventEmitter: EventEmitter, mediaManager: BrightcoveCastMediaManager?, accountData: BrightcoveAccountData?, adConfigId: String?, forensicWMT: String?): GoogleCastComponent {
            val component = GoogleCastComponent.Builder(eventEmitter, context)
                .setQueuingSupported(true)
                .setEnableCustomData(true)
                .setBrightcoveCastMediaManager(mediaManager)
                .setCustomData(createCustomData(context, accountData, adConfigId, forensicWMT)).build()
            component.setAutoPlay(true)
            return component
        }

        /**
         * Missing account data gives an empty account id and policy key, never null, while the
         * watermark token and ad config id pass through as given, null included.
         */
        fun createCustomData(context: Context, accountData: BrightcoveAccountData?, adConfigId: String?, forensicWMT: String?): BrightcoveCastCustomData {
            return BrightcoveCastCustomData.Builder(context)
                .setAccountId(accountData?.accountId ?: "")
                .setPolicyKey(accountData?.getPolicyKey() ?: "")
                .setApplicationId(MultiPlayerViewSettings.app.applicationId)
                .setWatermarkingToken(forensicWMT)
                .setAdConfigId(adConfigId).build()
        }
    }

    private val TAG: String = this::class.simpleName.toString()
    private var googleCastComponent: GoogleCastComponent? = null
    /**
     * The order matters: listeners are removed while the old emitter is still in the field, the
     * component is dropped so getGoogleCastComponent rebuilds it against the new emitter, and then
     * listeners are added to the new one.
     */
    var eventEmitter: EventEmitter? = null
        set(value) {
            unregisterCallbacks()
            googleCastComponent = null
            field = value
            registerCallbacks()
        }
    var forensicWMT: String? = null
    /**
     * With both a value and an emitter, catalogs are created on the emitter and the component's
     * custom data is replaced. A null value resets custom data to watermark only. A value with no
     * emitter leaves custom data untouched. The field is assigned last, so a component created
     * inside this setter is built from the previous parameters before its custom data is
     * overwritten.
     */
    var playVideoParameters: BrightcovePlayVideoParams? = null
        set(value) {
            if (value != null && eventEmitter != null) {
                value.createCatalog(eventEmitter!!)
                value.createOfflineCatalog(eventEmitter!!)

                getGoogleCastComponent()?.customData = context?.let { context ->
                    createCustomData(context, value.videoData?.accountData, value.getAdConfigId(), forensicWMT)
                }
            }

            if (value == null) {
                getGoogleCastComponent()?.customData = context?.let { context -> createCustomData(context, null, null, forensicWMT) }
            }

            field = value
        }

    /**
     * Lazy and kept as a single instance, so unregisterCallback receives the same object that
     * registerCallback did.
     */
    private val onMetadataUpdatedCallback: RemoteMediaClient.Callback by lazy { OnMetadataUpdatedCallback(this) }

    init {
        // Runs the eventEmitter setter, which registers this handler for the cast events on the
        // new emitter.
        eventEmitter = EventEmitterImpl()
    }

    override fun isCastSessionAvailable(): Boolean {
        return getGoogleCastComponent()?.isSessionAvailable ?: false
    }

    /**
     * Assigning the emitter first clears any old component. If context is null, no component is
     * built here, and a later lazy build will have no media manager.
     */
    fun setGoogleCastComponent(eventEmitter: EventEmitter, mediaManager: BrightcoveCastMediaManager?, accountData: BrightcoveAccountData?, adConfigId: String?, forensicWMT: String?) {
        this.eventEmitter = eventEmitter
        googleCastComponent = context?.let { context -> createGoogleCastComponent(context, eventEmitter, mediaManager, accountData, adConfigId, forensicWMT) }
    }

    /**
     * A non-null argument must be a BrightcovePlayVideoParams or the cast throws; null clears the
     * parameters and resets custom data.
     */
    override fun castVideo(applyOnCastSession: Boolean, playVideoParams: PlayVideoParams?) {
        playVideoParameters = playVideoParams as BrightcovePlayVideoParams?
        castVideo(applyOnCastSession)
    }

    /**
     * Does nothing when no parameters are set; otherwise the loading state is shown and the work
     * continues in the stream callback.
     */
    override fun castVideo(applyOnCastSession: Boolean) {
        playVideoParameters?.let { videoParams ->
            castView.onCastStreamLoading()
            videoParams.findVideoStreamData(castView as VideoFeatureView, CastVideoCallback(videoParams) { video ->
                video.addAdTargetingParameters(videoParams)
                video.findPreferredSource(false)?.let { source ->
                    val uriImage = playVideoParameters?.customCastImage?.resizeUrl
                    val videoMediaMetadata = getVideoMediaMetadata(video, uriImage)
                    val customData = getGoogleCastComponent()?.customData?.getCustomData(video)
                    currentMediaInfo = CastMediaUtil.toMediaInfo(video, source, videoMediaMetadata, customData)
                    // Load the stream on the receiver unless it is already playing there
                    if ((!isCurrentStreamLoaded() && applyOnCastSession) || !isPlayingAnyStream()) {
                        // Starts at seekTime, defaulting to 0 ms. Example: receiver idle gives a
                        // load whatever applyOnCastSession is.
                        getGoogleCastComponent()?.loadMediaInfo(currentMediaInfo, playVideoParameters?.seekTime ?: 0L)
                    } else {
                        // Reached only while the receiver is playing something. If it is this
                        // stream it resumes; if it is another stream, as when applyOnCastSession
                        // is false, the user is offered tap-to-cast instead.
                        if (isCurrentStreamLoaded()) {
                            castView.onCastSessionStarted()
                            resumeCast()
                            castView.onCastStreamLoaded()
                        } else {
                            castView.onCastSessionStarted()
                            castView.showTapToCast()
                        }
                    }
                }
            })
        }
    }

    /**
     * Built on demand without a media manager; it stays null, and is retried on every call, while
     * context or eventEmitter is null.
     */
    fun getGoogleCastComponent(): GoogleCastComponent? {
        if (googleCastComponent == null) {
            googleCastComponent = context?.let { context -> eventEmitter?.let { eventEmitter -> createGoogleCastComponent(context, eventEmitter, null, playVideoParameters?.videoData?.accountData, playVideoParameters?.getAdConfigId(), forensicWMT) } }
        }

        return googleCastComponent
    }

    /**
     * The title is set only for a non-empty name. An image is added only when the video has a
     * still image, and customImageUrl replaces it unless null or empty, so "" falls back to the
     * still image.
     */
    fun getVideoMediaMetadata(video: Video, customImageUrl: String? = null): MediaMetadata {
        val metaData = MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE)
        val videoName = video.name
        if (!TextUtils.isEmpty(videoName)) {
            metaData.putString(MediaMetadata.KEY_TITLE, videoName)
        }
        video.properties[Video.Fields.STILL_IMAGE_URI]?.let { stillImageUri ->
            val imageUrl = customImageUrl?.ifEmpty { null } ?: stillImageUri.toString()

            metaData.addImage(WebImage(Uri.parse(imageUrl)))
        }

        return metaData
    }

    override fun onCreate() {
        super.onCreate()

        getMediaRouteButton()?.let { button -> context?.let { CastButtonFactory.setUpMediaRouteButton(it, button) } }
    }

    /**
     * Remote media callbacks attach only if a cast session already exists; otherwise
     * castSessionStarted attaches them later.
     */
    fun registerCallbacks() {
        eventEmitter?.let {
            it.on("castSessionStarted", this)
            it.on("castSessionEnded", this)
            it.on("setMediaInfo", this)
        }

        getCurrentCastSession()?.remoteMediaClient?.registerCallback(onMetadataUpdatedCallback)
    }

    fun unregisterCallbacks() {
        eventEmitter?.off()

        getCurrentCastSession()?.remoteMediaClient?.unregisterCallback(onMetadataUpdatedCallback)
    }

    override fun onDestroy() {
        super.onDestroy()

        unregisterCallbacks()
    }

    override fun onCreateOptionsMenu(menu: Menu) {
        super.onCreateOptionsMenu(menu)

        // The menu button is added only when the view has no media route button of its own and the
        // icon isn't hidden.
        if (castView.mediaRouteButton == null && !hideCastIcon) {
            activity?.let { GoogleCastComponent.setUpMediaRouteButton(it, menu) }
        }
    }

    var hideCastIcon: Boolean = false

    override fun hideCast(hideCastIcon: Boolean) {
        this.hideCastIcon = hideCastIcon
    }

    var showExpandedCastControls: Boolean = false

    /**
     * The flag is true after a session starts with no media prepared, and false after the session
     * ends or the current stream plays.
     */
    override fun showExpandedController() {
        if (showExpandedCastControls) {
            context?.let { it.startActivity(Intent(context, BrightcoveExpandedControllerActivity::class.java)) }
        }
    }

    /**
     * Events are ignored while no activity is attached.
     */
    override fun processEvent(event: Event) {
        if (activity == null) {
            return
        }
        Log.d(TAG, event.toString())

        when (event.type) {
            "setMediaInfo" -> { }
            "castSessionStarted" -> {
                // When castVideo has already prepared media, this branch is skipped and the load
                // path updates the view instead.
                if (currentMediaInfo == null) {
                    getCurrentCastSession()?.remoteMediaClient?.registerCallback(onMetadataUpdatedCallback)

                    castView.onCastSessionStarted()
                    showExpandedCastControls = true
                }
            }
            "castSessionEnded" -> {
                // Clearing currentMediaInfo lets the next castSessionStarted take the branch
                // above.
                currentMediaInfo = null
                getCurrentCastSession()?.remoteMediaClient?.unregisterCallback(onMetadataUpdatedCallback)

                castView.onCastSessionEnded()
                showExpandedCastControls = false
            }
            ON_CAST_PLAYER_STATUS_CHANGED -> {
                // Playing the current stream shows it as loaded, playing another stream offers
                // tap-to-cast, a loading receiver shows loading, and any other state changes
                // nothing.
                if (isPlayingAnyStream()) {
                    if (isCurrentStreamPlaying()) {
                        castView.onCastStreamLoaded()
                        showExpandedCastControls = false
                    } else {
                        castView.showTapToCast()
                    }
                } else if (isLoadingAnyStream()) {
                    castView.onCastStreamLoading()
                }
            }
        }
    }
}
