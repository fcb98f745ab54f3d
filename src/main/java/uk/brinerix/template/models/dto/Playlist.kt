package uk.brinerix.template.models.dto

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import org.parceler.Parcel
import org.parceler.ParcelConstructor
import org.parceler.ParcelProperty
import uk.brinerix.multiplayerview.data.models.PlaylistData

/**
 * A playlist: its assets and the paging of the rest. Its contents are also its items as a
 * playlist of the player, which its adapters show.
 */
@Parcel(analyze = [Playlist::class])
@JsonAdapter(Playlist.ContentsAsItems::class)
open class Playlist() : PlaylistData<Contents>("", ArrayList()) {
    @SerializedName("id")
    var id: Int = 0

    @SerializedName("name")
    override var name: String = ""

    @SerializedName("asset_type")
    var assetType: List<String>? = null

    @SerializedName("view_all_filter")
    var viewAllFilter: String? = null

    @SerializedName("playlist_ref")
    var playlistRef: String? = null

    @SerializedName("genres")
    var genres: List<Genres>? = null

    /** The contents, which are the playlist's items too. */
    @SerializedName("contents")
    var contents: List<Contents>? = null
        set(value) {
            field = value
            removeAll()
            value?.forEach { addItem(it) }
        }

    @JvmName("contentsOf")
    fun setContents(contents: List<Contents>?) {
        this.contents = contents
    }

    @SerializedName("pagination")
    var pagination: Pagination? = null

    @ParcelConstructor
    constructor(@ParcelProperty("contents") contents: List<Contents>?) : this() {
        this.contents = contents
    }

    /**
     * A copy of the playlist (its contents in a list of their own); none gives an empty one.
     */
    constructor(playlist: Playlist?) : this() {
        if (playlist != null) {
            id = playlist.id
            name = playlist.name
            assetType = playlist.assetType
            viewAllFilter = playlist.viewAllFilter
            playlistRef = playlist.playlistRef
            genres = playlist.genres
            pagination = playlist.pagination
            contents = playlist.contents?.toList()
        }
    }

    override fun getPlaylistItemId(): String = id.toString()

    /** Adds or replaces each of the contents as an item. */
    fun addAll(contents: List<Contents>?) {
        addAll(PlaylistData.createPlaylistData(contents))
    }

    val viewAllFilterEnum: ViewAllFilter
        get() = ViewAllFilter.getByValue(viewAllFilter)

    enum class ViewAllFilter(private val value: String) {
        NONE("none"),
        TABS("tabs"),
        COMBO_BOX("combo_box"),
        NOT_DEFINED("");

        companion object {
            /**
             * Unknown or missing text gives NOT_DEFINED.
             */
            @JvmStatic
            fun getByValue(value: String?): ViewAllFilter =
                values().firstOrNull { it != NOT_DEFINED && it.value.equals(value, ignoreCase = true) } ?: NOT_DEFINED
        }
    }

    /**
     * Reads a playlist as Gson does, then hands its contents to its items; writes it without
     * the fields of the player's playlist (its items are its contents).
     */
    internal class ContentsAsItems : TypeAdapterFactory {
        override fun <T> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T> {
            val delegate = gson.getDelegateAdapter(this, type)
            return object : TypeAdapter<T>() {
                override fun write(out: JsonWriter, value: T?) {
                    val tree = delegate.toJsonTree(value)
                    if (tree.isJsonObject) {
                        listOf("playlistItemId", "items", "groupName").forEach { tree.asJsonObject.remove(it) }
                    }
                    gson.toJson(tree, out)
                }

                override fun read(reader: JsonReader): T? {
                    val value = delegate.read(reader)
                    (value as? Playlist)?.let { it.contents = it.contents }
                    return value
                }
            }
        }
    }
}
