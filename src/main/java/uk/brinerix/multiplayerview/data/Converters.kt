/*
 * Converts model objects to JSON strings and back so that Room can store them in single columns,
 * using one Gson instance shared by all converters. The generic ObjectConverter and
 * ObjectListConverter hold the conversion logic. Small nested objects supply each one's Class or
 * TypeToken, and the @JvmStatic @TypeConverter functions delegate to them so that Room can call
 * them as static methods. A Brightcove Video cannot go through Gson both ways. On write, its
 * caption pairs are reshaped into one-entry maps. On read, the JSON is split into properties,
 * source collections and cue points, and each is rebuilt by hand. AssetContainer stores any
 * object's JSON together with its runtime class name so that the object can be rebuilt by
 * reflection.
 */
package uk.brinerix.multiplayerview.data

import android.net.Uri
import android.util.Pair
import androidx.room.TypeConverter
import com.brightcove.player.captioning.BrightcoveCaptionFormat
import com.brightcove.player.model.CuePoint
import com.brightcove.player.model.DeliveryType
import com.brightcove.player.model.Source
import com.brightcove.player.model.SourceCollection
import com.brightcove.player.model.Video
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.net.URI
import java.util.Date
import org.json.JSONObject
import uk.brinerix.multiplayerview.data.models.AdTargetingParameter
import uk.brinerix.multiplayerview.data.models.AssetContainer
import uk.brinerix.multiplayerview.data.models.BrightcoveAccountData
import uk.brinerix.multiplayerview.data.models.VideoInfoDrm
import uk.brinerix.multiplayerview.utils.ImageProperties

/**
 * Object class to handle the conversion of the user-defined classes
 * required in the library
 *
 */
@Suppress("LocalVariableName")
object Converters {
    /**
     * Built on first use and passed as the default gson to every converter below, so all columns
     * share one Gson configuration.
     */
    private val gsonInstance by lazy {
        Gson()
    }


    /**
     * The ObjectConverter class provides a way to convert objects
     * of a specified type to and from JSON strings
     *
     * @param T Specify the type for the converter
     * @property gson The JSON converter library used for the conversion.
     * @constructor Creates an instance of the ObjectConverter
     */
    abstract class ObjectConverter<T>(
        val gson: Gson = gsonInstance
    ) {
        /** Get the class type object definition */
        abstract val convertObjectClass: Class<T>

        /** Get the [object][T] from its [JSON string][data] */
        fun stringToObject(data: String?): T? {
            // Gson returns null for a null string, so a NULL column reads back as null; malformed
            // JSON throws here, because nothing catches it.
            return gson.fromJson(data, convertObjectClass)
        }

        /** Get the [JSON string][String] from its [object][mObject] */
        fun objectToString(mObject: T?): String? {
            // The explicit null check keeps the column NULL; passing null to Gson would instead
            // produce the text "null".
            return if (mObject != null)
                gson.toJson(mObject)
            else
                null
        }
    }

    /**
     * The ObjectListConverter class is similar to the ObjectConverter,
     * but specifically designed for handling lists of objects.
     * @param T Specify the type used for the converter
     * @property gson The converter library used for the conversion.
     * @constructor Creates an instance of the ObjectListConverter
     */
    abstract class ObjectListConverter<T>(
        val gson: Gson = gsonInstance
    ) {
        /** Get the list type name object definition */
        abstract val typeToken: TypeToken<List<T>>

        /** Get the [List of Objects][T] from its [JSON string][data] */
        fun stringToObjectList(data: String?): List<T>? {
            // A null column becomes the text "null" through toString, which Gson parses as JSON
            // null, so the result is a null list.
            return gson.fromJson(data.toString(), typeToken.type)
        }

        /**
         * Get the  converter library [JSON string][String] from
         * its [object list][mObject]
         */
        fun objectListToString(mObject: List<T>?): String {
            // There is no null check, so a null list is written as the text "null";
            // stringToObjectList reads that back as null, so the round trip still holds.
            return gson.toJson(mObject, typeToken.type)
        }
    }

    // TypeConverter for BrightcoveAccountData
    object BrightcoveAccountDataConverter : ObjectConverter<BrightcoveAccountData>() {
        override val convertObjectClass: Class<BrightcoveAccountData>
                by lazy { BrightcoveAccountData::class.java }
    }

    @JvmStatic
    @TypeConverter
    fun stringToBrightcoveAccountData(value: String?) =
        BrightcoveAccountDataConverter.stringToObject(value)

    @JvmStatic
    @TypeConverter
    fun brightcoveAccountDataToString(value: BrightcoveAccountData?) =
        BrightcoveAccountDataConverter.objectToString(value)

    // TypeConverter for the VideoInfoDrm
    object VideoInfoDrmConverter : ObjectConverter<VideoInfoDrm>() {
        override val convertObjectClass: Class<VideoInfoDrm> by lazy { VideoInfoDrm::class.java }
    }

    @JvmStatic
    @TypeConverter
    fun stringToVideoInfoDrm(value: String?) = VideoInfoDrmConverter.stringToObject(value)

    @JvmStatic
    @TypeConverter
    fun videoInfoDrmToString(value: VideoInfoDrm?) = VideoInfoDrmConverter.objectToString(value)

    // TypeConverter for a list of AdTargetingParameters
    object AdTargetingParameterListConverter
        : ObjectListConverter<AdTargetingParameter>() {
        // The anonymous TypeToken subclass keeps the element type at runtime, so Gson builds
        // AdTargetingParameter elements instead of generic maps.
        override val typeToken: TypeToken<List<AdTargetingParameter>>
                by lazy { object : TypeToken<List<AdTargetingParameter>>() {} }
    }

    @JvmStatic
    @TypeConverter
    fun stringToAdTargetingParameterList(value: String?)
            = AdTargetingParameterListConverter.stringToObjectList(value)

    @JvmStatic
    @TypeConverter
    fun adTargetingParameterListToString(value: List<AdTargetingParameter>?)
            = AdTargetingParameterListConverter.objectListToString(value)

    // Type converter for the Date object
    object DateConverter : ObjectConverter<Date>() {
        override val convertObjectClass: Class<Date> by lazy { Date::class.java }
    }

    @JvmStatic
    @TypeConverter
    fun stringToDate(value: String?) = DateConverter.stringToObject(value)

    @JvmStatic
    @TypeConverter
    fun dateToString(value: Date?) = DateConverter.objectToString(value)

    // TypeConverter for the ImageProperties data class
    /** Type converter to convert from a [String] to a [ImageProperties] object */
    object ImagePropertiesConverter : ObjectConverter<ImageProperties>() {
        override val convertObjectClass: Class<ImageProperties>
                by lazy { ImageProperties::class.java }
    }

    @JvmStatic
    @TypeConverter
    fun stringToImageProperties(value: String?) =
        ImagePropertiesConverter.stringToObject(value)

    @JvmStatic
    @TypeConverter
    fun imagePropertiesToString(value: ImageProperties?) =
        ImagePropertiesConverter.objectToString(value)

    // TypeConverter for the Brightcove Video class
    object BrightcoveVideoConverter : ObjectConverter<Video>() {
        // Only the writing direction uses this converter; reading a Video is done by hand in
        // stringToBrightcoveVideo.
        override val convertObjectClass: Class<Video> by lazy { Video::class.java }
    }

    @JvmStatic
    @TypeConverter
    fun stringToBrightcoveVideo(value: String?): Video? {
        return try {
            // A null value becomes an empty string, which JSONObject rejects with a JSONException;
            // the outer catch then returns null.
            val mRoot = JSONObject(value ?: "")

            // Because the target is Map<String, Any>, Gson turns every number into a Double,
            // nested objects into maps and arrays into lists, which is why the when below restores
            // the types the Video expects.
            val mProperDict = gsonInstance.fromJson<Map<String, Any>>(
                mRoot.getJSONObject("properties").toString(),
                object : TypeToken<Map<String, Any>>() {}.type
            )

            // The keys of sourceCollectionMap are only iterated and then discarded; each value is
            // parsed as its own SourceCollection and collected into a list.
            val mSourceCollectionSet =
                mutableListOf<SourceCollection>().also { mCollectionSet ->
                    val mRawCollection = mRoot.getJSONObject("sourceCollectionMap")
                    val keySet = mRawCollection.keys()
                    while (keySet.hasNext()) {
                        mCollectionSet.add(
                            gsonInstance.fromJson(
                                mRawCollection.getJSONObject(keySet.next()).toString(),
                                SourceCollection::class.java
                            )
                        )
                    }
                }

            // A missing cuePoints array throws here, so the whole video reads back as null.
            val mCuePointSet = gsonInstance.fromJson<List<CuePoint>>(
                mRoot.getJSONArray("cuePoints").toString(),
                object : TypeToken<List<CuePoint>>() {}.type
            )

            Video(
                mProperDict.entries.associate {
                    // propertyValue first holds the property's name, which selects a case in the
                    // when below, and is then replaced by the converted value.
                    var propertyValue: Any? =
                        if (it.key is String)
                            it.key.toString()
                        else
                            it.key
                    // For example, a duration stored as 12000 is read by Gson as 12000.0; the
                    // duration case turns it back into the Int 12000. A value that is not of the
                    // expected shape passes through unchanged or becomes an empty collection.
                    propertyValue = when (propertyValue) {
                        "customFields" ->
                            (it.value as? Map<*, *>)?.toMap() ?: emptyMap<Any, Any>()

                        "duration" ->
                            (it.value as? Double)?.toInt() ?: it.value

                        "stillImageUri" ->
                            (it.value as? String)?.let { mThumbnailUrl ->
                                URI.create(Uri.parse(mThumbnailUrl).toString())
                            } ?: it.value

                        "thumbnail" ->
                            (it.value as? String)?.let { mThumbnailUrl ->
                                URI.create(Uri.parse(mThumbnailUrl).toString())
                            } ?: it.value

                        "thumbnailSources" ->
                            (it.value as? List<*>)
                                ?.toSet()
                                ?: emptySet<Source>()

                        "textLanguages" ->
                            (it.value as? Map<*, *>)?.toMap() ?: emptyMap<Any, Any>()

                        "posterSources" ->
                            (it.value as? List<*>)
                                ?.map { mPosterUrl ->
                                    mPosterUrl?.let { mPoster ->
                                        val mParsedUri = Uri.parse(mPoster.toString())
                                        // Each poster string goes through Android Uri parsing and
                                        // is stored as a java.net.URI; null elements are kept as
                                        // they are.
                                        URI.create(mParsedUri.toString())
                                    } ?: mPosterUrl
                                }
                                ?.toSet()
                                ?: emptySet<URI>()

                        "captionSources" ->
                            buildList {
                                // Each list element is a map from caption URL text to a map of
                                // format fields. A missing field turns into the text "null", so a
                                // missing flag becomes false and a missing label or language
                                // becomes "null". Any error stops the loop, but the pairs already
                                // added are kept.
                                try {
                                    (it.value as? List<*>)?.forEach { map ->
                                        (map as? Map<*, *>)?.forEach { mapData ->
                                            val format =
                                                (mapData.value as? Map<*, *> ?: emptyMap<Any, Any>())
                                                    .let { mCaptionDataMap ->
                                                        BrightcoveCaptionFormat
                                                            .builder()
                                                            .hasInBandMetadataTrackDispatchType(
                                                                mCaptionDataMap["hasInBandMetadataTrackDispatchType"]
                                                                    .toString()
                                                                    .toBoolean()
                                                            )
                                                            .isDefault(
                                                                mCaptionDataMap["isDefault"]
                                                                    .toString()
                                                                    .toBoolean()
                                                            )
                                                            .label(
                                                                mCaptionDataMap["label"].toString()
                                                            )
                                                            .language(
                                                                mCaptionDataMap["language"].toString()
                                                            )
                                                            .type(
                                                                mCaptionDataMap["type"].toString()
                                                            )
                                                            .build()
                                                    }
                                            // The key is the caption URL text that Gson wrote when
                                            // brightcoveVideoToString serialized the one-entry
                                            // map.
                                            val uri = Uri.parse(mapData.key.toString())
                                            add(Pair.create(uri, format))
                                        }
                                    }
                                } catch (_: Throwable) {
                                }
                            }

                        else -> it.value
                    }
                    // Property names are stored as strings, matching the keys that Video
                    // properties are read with.
                    it.key.toString() to propertyValue
                },
                mSourceCollectionSet.mapNotNullTo(mutableSetOf()) {
                    // Each source gets its delivery type re-detected from its URL
                    val mSources = it.sources.mapNotNullTo(mutableSetOf()) {
                        // Each Source gets a new mutable copy of its properties with deliveryType
                        // recomputed from its URL, so the stored value for that field is not
                        // reused.
                        Source(it?.properties?.toMutableMap().also { mutation ->
                            mutation?.set(
                                "deliveryType",
                                Video.detectDeliveryType(it?.url ?: "")
                            )
                        })
                    }
                    // The collection takes its delivery type from the first source in insertion
                    // order, or UNKNOWN when it has no sources.
                    SourceCollection(
                        mSources,
                        mSources.firstOrNull()?.deliveryType ?: DeliveryType.UNKNOWN
                    )
                },
                mCuePointSet
            )
        } catch (_: Throwable) {
            // Any missing key, bad JSON or failed cast anywhere in the rebuild yields null, so a
            // damaged row reads as no video instead of crashing the query.
            null
        }
    }

    @JvmStatic
    @TypeConverter
    fun brightcoveVideoToString(mVideo: Video?): String? {
        // Any failure while reshaping or serializing ends in null rather than an exception.
        return try {
            val mTempVideo = mVideo?.let {
                // A new Video is built from the source collection values and cue points; its
                // captionSources entry is then rewritten before serializing.
                Video(it.properties, it.sourceCollections?.values?.toSet(), it.cuePoints)
            }
            (mTempVideo
                ?.properties
                ?.get("captionSources") as? List<Pair<String, BrightcoveCaptionFormat>>)
                .let { mCuePoints ->
                    mTempVideo?.properties?.put(
                        "captionSources",
                        mCuePoints?.map {
                            // Each caption pair becomes a one-entry map with the pair's first
                            // element as key and its format as value. Gson writes the key as text,
                            // which gives the shape that stringToBrightcoveVideo parses back into
                            // pairs.
                            mapOf(it.first to it.second)
                        }
                    )
                }
            // Gson serializes the whole temporary Video reflectively, including the reshaped
            // captionSources entry.
            BrightcoveVideoConverter.objectToString(mTempVideo)
        } catch (_: Throwable) {
            null
        }
    }

    // Type converters for the AssetContainer class
    object AssetContainerConverter : ObjectConverter<AssetContainer>() {
        override val convertObjectClass: Class<AssetContainer>
                by lazy { AssetContainer::class.java }
    }

    @JvmStatic
    @TypeConverter
    fun stringToAssetContainer(value: String?) = AssetContainerConverter.stringToObject(value)

    @JvmStatic
    @TypeConverter
    fun assetContainerToString(value: AssetContainer?) = AssetContainerConverter.objectToString(value)

    /**
     * Each element of the list keeps its own className, so a list can hold assets of different
     * classes.
     */
    object AssetContainerListConverter : ObjectListConverter<AssetContainer>() {
        override val typeToken: TypeToken<List<AssetContainer>>
                by lazy { object : TypeToken<List<AssetContainer>>() {} }
    }

    @JvmStatic
    @TypeConverter
    fun stringToAssetContainerList(value: String?) =
        AssetContainerListConverter.stringToObjectList(value)
    @JvmStatic
    @TypeConverter
    fun assetContainerListToString(value: List<AssetContainer>?) =
        AssetContainerListConverter.objectListToString(value)

    /**
     * Wraps an arbitrary object in an AssetContainer and unwraps it again, so that assets of any
     * class fit one column type.
     */
    object ObjectToAssetContainerConverter {
        fun <Any> assetObjectToAssetContainer(content: Any?): AssetContainer? =
            content?.let {
                // className records the runtime class of the object, which may be a subclass of
                // the declared type; that name is what the object is later rebuilt as.
                AssetContainer(
                    className = it::class.java.name,
                    assetString = gsonInstance.toJson(it),
                )
            }

        @Suppress("UNCHECKED_CAST")
        fun <Any> assetContainerToAssetObject(container: AssetContainer?): Any? {
            return container?.let {
                try {
                    // Class.forName loads the class by its stored name, so a class that no longer
                    // exists under that name yields null. JSON errors are not caught here and
                    // propagate to the caller.
                    gsonInstance.fromJson(it.assetString, Class.forName(it.className)) as Any?
                } catch (e: ClassNotFoundException) {
                    e.printStackTrace()
                    null
                }
            }
        }
    }

    @JvmStatic
    fun <Any> assetObjectToAssetContainer(value: Any?): AssetContainer? =
        ObjectToAssetContainerConverter.assetObjectToAssetContainer(value)

    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    fun <Any> assetContainerToAssetObject(value: AssetContainer?): Any? =
        ObjectToAssetContainerConverter.assetContainerToAssetObject(value)
}
