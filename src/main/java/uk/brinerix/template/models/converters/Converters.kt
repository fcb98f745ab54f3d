/*
 * Room type converters that store five DTO types as Gson JSON strings and read them back, plus a
 * pair that wraps any object in an AssetContainer holding its class name and JSON. Each public
 * converter only forwards to a nested singleton: the DTO ones extend the nested ObjectConverter,
 * which fixes one target class, and the container ones use reflection on the stored class name.
 * All of them share one lazily built Gson instance, created on the first conversion.
 */
package uk.brinerix.template.models.converters

import androidx.room.TypeConverter
import com.google.gson.Gson
import uk.brinerix.template.models.custom.AssetContainer
import uk.brinerix.template.models.dto.AccountAssetInfoResponse
import uk.brinerix.template.models.dto.AccountEpisodesInfoResponse
import uk.brinerix.template.models.dto.AssetEntitlementResponse
import uk.brinerix.template.models.dto.AssetResponse
import uk.brinerix.template.models.dto.Contents

object Converters {

    /**
     * Built on the first conversion and then reused by every nested converter, through
     * ObjectConverter's default argument and directly by the container converter.
     */
    private val gsonInstance: Gson by lazy {
        Gson()
    }

    /**
     * Type converter to convert from and to AssetResponse and string
     */

    @JvmStatic
    @TypeConverter
    fun stringToAssetResponse(value: String?): AssetResponse? {
        // A null string reaches Gson, which returns null for null input, so a NULL column reads
        // back as null.
        return AssetResponseConverter.stringToObject(value)
    }

    @JvmStatic
    @TypeConverter
    fun assetResponseToString(value: AssetResponse?): String? {
        return AssetResponseConverter.objectToString(value)
    }

    /**
     * Type converter to convert from and to Contents and string
     */

    @JvmStatic
    @TypeConverter
    fun stringToContents(value: String?): Contents? {
        return ContentsConverter.stringToObject(value)
    }

    @JvmStatic
    @TypeConverter
    fun contentsToString(value: Contents?): String? {
        return ContentsConverter.objectToString(value)
    }

    /**
     * Type converter to convert from and to AssetEntitlementResponse and string
     */

    @JvmStatic
    @TypeConverter
    fun stringToAssetEntitlementResponse(value: String?): AssetEntitlementResponse? {
        return AssetEntitlementResponseConverter.stringToObject(value)
    }

    @JvmStatic
    @TypeConverter
    fun assetEntitlementResponseToString(value: AssetEntitlementResponse?): String? {
        return AssetEntitlementResponseConverter.objectToString(value)
    }

    /**
     * Type converter to convert from and to AccountAssetInfoResponse and string
     */

    @JvmStatic
    @TypeConverter
    fun stringToAccountAssetInfoResponse(value: String?): AccountAssetInfoResponse? {
        return AccountAssetInfoResponseConverter.stringToObject(value)
    }

    @JvmStatic
    @TypeConverter
    fun accountAssetInfoResponseToString(value: AccountAssetInfoResponse?): String? {
        return AccountAssetInfoResponseConverter.objectToString(value)
    }

    /**
     * Type converter to convert from and to AccountEpisodesInfoResponse and string
     */

    @JvmStatic
    @TypeConverter
    fun stringToAccountEpisodesInfoResponse(value: String?): AccountEpisodesInfoResponse? {
        return AccountEpisodesInfoResponseConverter.stringToObject(value)
    }

    @JvmStatic
    @TypeConverter
    fun accountEpisodesInfoResponseToString(value: AccountEpisodesInfoResponse?): String? {
        return AccountEpisodesInfoResponseConverter.objectToString(value)
    }

    /**
     * Type converter to convert from any AssetObject to and from AssetContainer and string
     */

    @JvmStatic
    @TypeConverter
    fun <T> assetObjectToAssetContainer(value: T?): AssetContainer? {
        // Stores the object's runtime class name next to its JSON so the exact class can be
        // rebuilt later; null gives null.
        return ObjectToAssetContainerConverter.assetObjectToAssetContainer(value)
    }

    @JvmStatic
    @TypeConverter
    fun <T> assetContainerToAssetObject(value: AssetContainer?): T? {
        // T is chosen by the caller and the cast is unchecked, so the caller must ask for the type
        // whose name the container holds.
        return ObjectToAssetContainerConverter.assetContainerToAssetObject(value)
    }

    object ObjectToAssetContainerConverter {
        @Suppress("UNCHECKED_CAST")
        fun <T> assetContainerToAssetObject(container: AssetContainer?): T? {
            return container?.let {
                try {
                    // Class.forName resolves the stored name; if that class is no longer on the
                    // classpath, the trace is printed and null returned, but JSON parse errors
                    // from Gson are not caught here.
                    gsonInstance.fromJson(it.assetString, Class.forName(it.className) as Class<T>)
                } catch (e: ClassNotFoundException) {
                    e.printStackTrace()
                    null
                }
            }
        }

        fun <T> assetObjectToAssetContainer(content: T?): AssetContainer? {
            return content?.let {
                // javaClass gives the runtime class, so an instance of a subclass is saved, and
                // later rebuilt, as that subclass rather than as the declared type.
                AssetContainer(it.javaClass.name, gsonInstance.toJson(it))
            }
        }
    }

    /**
     * Subclasses only name the target class; the Gson defaults to the shared lazy instance.
     */
    abstract class ObjectConverter<T>(val gson: Gson = gsonInstance) {
        abstract val convertObjectClass: Class<T>

        fun stringToObject(data: String?): T? {
            return gson.fromJson(data, convertObjectClass)
        }

        fun objectToString(mObject: T?): String? {
            // A null object yields a null string rather than the JSON text null, so stringToObject
            // then returns null again.
            return if (mObject != null) gson.toJson(mObject) else null
        }
    }

    /**
     * Each singleton fixes one DTO class; the lazy delegate just defers reading the class literal.
     */
    object AssetResponseConverter : ObjectConverter<AssetResponse>() {
        override val convertObjectClass: Class<AssetResponse> by lazy {
            AssetResponse::class.java
        }
    }

    object ContentsConverter : ObjectConverter<Contents>() {
        override val convertObjectClass: Class<Contents> by lazy {
            Contents::class.java
        }
    }

    object AssetEntitlementResponseConverter : ObjectConverter<AssetEntitlementResponse>() {
        override val convertObjectClass: Class<AssetEntitlementResponse> by lazy {
            AssetEntitlementResponse::class.java
        }
    }

    object AccountAssetInfoResponseConverter : ObjectConverter<AccountAssetInfoResponse>() {
        override val convertObjectClass: Class<AccountAssetInfoResponse> by lazy {
            AccountAssetInfoResponse::class.java
        }
    }

    object AccountEpisodesInfoResponseConverter : ObjectConverter<AccountEpisodesInfoResponse>() {
        override val convertObjectClass: Class<AccountEpisodesInfoResponse> by lazy {
            AccountEpisodesInfoResponse::class.java
        }
    }
}
