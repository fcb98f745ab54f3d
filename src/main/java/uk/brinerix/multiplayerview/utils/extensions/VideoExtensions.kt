/*
 * Extension functions on a nullable Brightcove Video that prepare it for playback. One rewrites
 * each source's "url" and "vmap" properties by appending ad-targeting query parameters, and it
 * reports rejected pairs through an Analytics instance it builds on each call. One picks a single
 * source by delivery type. The rest map each entry of a PlayerGroupCollectionSettings to its
 * playback speed, audio track, or matching caption URI and format. Each map-building function
 * calls its single-entry overload of the same name for every entry. A null Video leaves sources
 * untouched and makes the source and caption lookups return null.
 */
package uk.brinerix.multiplayerview.utils.extensions

import android.app.Application
import android.net.Uri
import com.brightcove.player.captioning.BrightcoveCaptionFormat
import com.brightcove.player.controller.NoSourceFoundException
import com.brightcove.player.model.DeliveryType
import com.brightcove.player.model.Source
import com.brightcove.player.model.Video
import uk.brinerix.analytics.Analytics
import uk.brinerix.analytics.AnalyticsSettings
import uk.brinerix.analytics.managers.appcenter.AppCenterManager
import uk.brinerix.analytics.managers.firebase.FirebaseManager
import uk.brinerix.analytics.managers.rollbar.RollbarManager
import uk.brinerix.analytics.managers.sentry.SentryManager
import uk.brinerix.multiplayerview.R
import uk.brinerix.multiplayerview.analytics.VideoTargetingAdsEvent
import uk.brinerix.multiplayerview.data.models.AudioTrackEntrySettings
import uk.brinerix.multiplayerview.data.models.CaptionsEntrySettings
import uk.brinerix.multiplayerview.data.models.PlaybackSpeedEntrySettings
import uk.brinerix.multiplayerview.data.models.PlayerGroupCollectionSettings
import uk.brinerix.multiplayerview.data.models.videoParams.PlayVideoParams
import uk.brinerix.multiplayerview.settings.MultiPlayerViewSettings

fun Video?.addAdTargetingParameters(params: PlayVideoParams) {
    // The cast gives null when the context is not an Application, and then the function does
    // nothing: no analytics are built and no source is rewritten.
    val application = MultiPlayerViewSettings.app.context as? Application?
    if (application != null) {
        // A new Analytics with four managers is built on every call, before any source is looked
        // at, even when the video has no sources or params has no targeting list.
        val attachedAnalytics = Analytics(
            AnalyticsSettings(MultiPlayerViewSettings.app.applicationId),
            AppCenterManager(
            application = application,
            init = true,
            key = MultiPlayerViewSettings.app.context.getString(
                R.string.appcenter_key
            )
        ), RollbarManager(
                context = MultiPlayerViewSettings.app.context,
                init = true
            ), FirebaseManager(
                context = MultiPlayerViewSettings.app.context,
                init = true
            ), SentryManager(
                application = application,
                printLogs = true,
                sentryKey = MultiPlayerViewSettings.app.context.getString(R.string.sentry_key)
            ))

        this?.sourceCollections?.values?.forEach {
            it.sources.forEach { source ->
                try {
                    // A NoSourceFoundException anywhere in this block skips only the current
                    // source, and the remaining sources are still processed.
                    val urlProperty = source.getStringProperty("url")
                    val vmapUrlProperty = source.getStringProperty("vmap")
                    // A builder exists only when its property is non-null, so a missing url or
                    // vmap leaves that builder null and nothing is appended to it.
                    val urlBuilder = urlProperty?.let { createUriBuilder(it) }
                    val vmapBuilder = vmapUrlProperty?.let { createUriBuilder(it) }
                    // When the targeting list is null, no event is tracked, but both properties
                    // are still written back below from the builders' strings.
                    params.adTargetingParametersList?.let { adTargetingParametersList ->
                        val messageParam = VideoTargetingAdsEvent()
                        // Empty names and values are treated as missing
                        val paramValidation = { param: String? ->
                            if (param.isNullOrEmpty()) null else param
                        }
                        adTargetingParametersList.forEach {
                            val key = paramValidation(it.name)
                            val value = paramValidation(it.value)
                            // A pair is appended only when both name and value are non-empty;
                            // otherwise it goes into invalidParams, so name "site" with value ""
                            // is recorded as "site" mapped to null.
                            if (key.isNullOrEmpty().not() && value.isNullOrEmpty().not()) {
                                if (key != null) {
                                    // This is a substring test on the whole URL string, so key
                                    // "ad" is skipped when the URL already contains "load", not
                                    // only when it has an "ad" parameter.
                                    if (urlBuilder.toString()
                                            .contains(key)
                                            .not() && urlProperty != null
                                    ) {
                                        urlBuilder?.appendQueryParameter(key, value)
                                    }
                                }
                                if (key != null) {
                                    // The vmap URL is checked on its own, so a key can be added to
                                    // one URL and skipped on the other.
                                    if (vmapBuilder.toString()
                                            .contains(key)
                                            .not() && vmapUrlProperty != null
                                    ) {
                                        vmapBuilder?.appendQueryParameter(key, value)
                                    }
                                }
                            } else {
                                messageParam.invalidParams[key] = value
                            }
                        }
                        // One event is tracked per source whenever the list is present, even when
                        // invalidParams stayed empty.
                        attachedAnalytics.track(messageParam)
                    }
                    // Both keys are written even when nothing was appended, and a property that
                    // was missing is stored with a null value.
                    source.properties["url"] = urlBuilder?.toString() ?: urlProperty
                    source.properties["vmap"] =
                        vmapBuilder?.toString() ?: vmapUrlProperty
                } catch (_: NoSourceFoundException) {
                }
            }
        }
    }
}


fun Video?.findPreferredSource(withHTTPS: Boolean = false): Source? {
    val sources = mutableListOf<Source>()
    val httpSources = mutableListOf<Source>()
    this?.sourceCollections?.values?.forEach { collection ->
        sources.addAll(collection.sources)
        httpSources.addAll(collection.sources.filter {
            if (withHTTPS) it.url.contains("https://")
            else it.url.contains("http://")
        })
    }
    if (httpSources.isEmpty() && sources.isNotEmpty()) {
        httpSources.addAll(sources)
    }
    var hlsSource: Source? = null
    var dashSource: Source? = null
    var mp4Source: Source? = null
    httpSources.forEach {
        when (it.deliveryType) {
            DeliveryType.HLS -> hlsSource = it
            DeliveryType.DASH -> dashSource = it
            DeliveryType.MP4 -> mp4Source = it
            else -> {}
        }
    }
    val source = hlsSource ?: dashSource ?: mp4Source
    return source
}

/**
 * The map has one entry per speed setting and is empty when the group or its list is null.
 */
fun Video?.getBrightcovePlaybackSpeedData(playerGroupCollectionSettings: PlayerGroupCollectionSettings): Map<PlaybackSpeedEntrySettings, Float?> {
    val map = mutableMapOf<PlaybackSpeedEntrySettings, Float?>()
    playerGroupCollectionSettings.playbackSpeedGroupSettings?.playerEntrySettingsList?.let { playerEntrySettingsList ->
        playerEntrySettingsList.forEach { playerEntrySettings ->
            map[playerEntrySettings] = this.getBrightcovePlaybackSpeedData(
                playerEntrySettings)
        }
    }
    return map
}

/**
 * The value comes only from the entry, so the Video receiver, null or not, has no effect.
 */
fun Video?.getBrightcovePlaybackSpeedData(audioTrackEntrySettings: PlaybackSpeedEntrySettings): Float? {
    return audioTrackEntrySettings.playbackSpeed
}

/**
 * The map has one entry per audio setting and is empty when the group or its list is null.
 */
fun Video?.getBrightcoveAudioTrackData(playerGroupCollectionSettings: PlayerGroupCollectionSettings): Map<AudioTrackEntrySettings, String?> {
    val map = mutableMapOf<AudioTrackEntrySettings, String?>()
    playerGroupCollectionSettings.audioTrackGroupSettings?.playerEntrySettingsList?.let { playerEntrySettingsList ->
        playerEntrySettingsList.forEach { playerEntrySettings ->
            map[playerEntrySettings] = this.getBrightcoveAudioTrackData(
                playerEntrySettings)
        }
    }
    return map
}

/**
 * This returns the entry's track name without checking whether the video has such a track.
 */
fun Video?.getBrightcoveAudioTrackData(audioTrackEntrySettings: AudioTrackEntrySettings): String? {
    return audioTrackEntrySettings.track
}


fun Video?.getBrightcoveCaptionsData(playerGroupCollectionSettings: PlayerGroupCollectionSettings): Map<CaptionsEntrySettings, Pair<Uri?, BrightcoveCaptionFormat?>?> {
    val map = mutableMapOf<CaptionsEntrySettings, Pair<Uri?, BrightcoveCaptionFormat?>?>()
    playerGroupCollectionSettings.captionsGroupSettings?.playerEntrySettingsList?.let { playerEntrySettingsList ->
        playerEntrySettingsList.forEach { playerEntrySettings ->
            map[playerEntrySettings] = this.getBrightcoveCaptionsData(
                playerEntrySettings)
        }
    }
    return map
}

/**
 * Reads the "captionSources" property as a list of android.util.Pair holding a Uri and a
 * BrightcoveCaptionFormat. Entries of any other shape, or with a null half, are dropped. Returns
 * the first remaining pair whose language matches, otherwise null.
 */
fun Video?.getBrightcoveCaptionsData(captionsEntrySettings: CaptionsEntrySettings): Pair<Uri?, BrightcoveCaptionFormat?>? {
    val captionSources = this?.properties?.get("captionSources")
    if (captionSources is List<*>) {
        val sources = (captionSources as? List<*>)?.mapNotNull {
            val captionSource =
                (it as? android.util.Pair<*, *>)
            val uri = (captionSource?.first as? Uri)
            val captionsFormat =
                (captionSource?.second as? BrightcoveCaptionFormat)
            ((if (uri != null && captionsFormat != null) Pair(
                uri,
                captionsFormat
            ) else null))
        }
        for (source in sources ?: listOf()) {
            // This is exact string equality, so "en" does not match "en-GB".
            if (source.second.language() == captionsEntrySettings.languageCode) {
                return source
            }
        }
    }
    return null
}
