package uk.brinerix.multiplayerview.utils.extensions

import android.net.Uri
import com.brightcove.player.network.HttpRequestConfig
import java.net.URLDecoder

/** The query parameter of the catalog requests that names the ad configuration. */
const val AD_CONFIG_ID_QUERY_PARAMETER = "ad_config_id"

/**
 * A builder that starts from the url, to add query parameters to it.
 */
fun createUriBuilder(url: String): Uri.Builder = Uri.parse(url).buildUpon()

/**
 * The ad configuration id that the request carries, decoded; null when it carries none.
 */
fun getAdConfigId(httpRequestConfig: HttpRequestConfig): String? =
    httpRequestConfig.queryParameters[AD_CONFIG_ID_QUERY_PARAMETER]?.let { URLDecoder.decode(it, "UTF-8") }
