/*
 * Describes one video as a Room row in the video_data table, holding its playback sources, DRM and
 * ad settings, artwork, and the download and license state. The companion factory builds rows from
 * string ids and fills the download flags with false. The helper members read that state to decide
 * whether the row is stored offline, has usable ids, still needs downloading, or stands for the
 * same video as another instance. The focus and selection flags live outside the constructor, so
 * data-class equality and copy ignore them.
 */
package uk.brinerix.multiplayerview.data.models

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date
import uk.brinerix.multiplayerview.utils.ImageProperties

/**
 * With autoGenerate on, inserting a row whose id is null lets Room assign the key; a non-null id
 * is written as given.
 */
@Entity(tableName = "video_data")
data class VideoData(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = VideoData.ID)
    var id: Long?,
    @ColumnInfo(name = VideoData.ASSET_NAME)
    val assetName: String?,
    @ColumnInfo(name = VideoData.ASSET_ID)
    val assetId: Long = -1L,
    @ColumnInfo(name = VideoData.VIDEO_ID)
    val videoId: Long = -1L,
    @ColumnInfo(name = VideoData.PLAYLIST_ID)
    val playlistId: String?,
    @ColumnInfo(name = VideoData.VIDEO_STREAM_URL)
    var videoStreamURL: String?,
    @ColumnInfo(name = VideoData.ACCOUNT_DATA)
    val accountData: BrightcoveAccountData?,
    @ColumnInfo(name = VideoData.VIDEO_DRM)
    val videoDRM: VideoInfoDrm?,
    @ColumnInfo(name = VideoData.AD_CONFIG_ID)
    val adConfigId: String?,
    @ColumnInfo(name = VideoData.AD_TARGETING_PARAMETER_LIST)
    val adTargetingParametersList: List<AdTargetingParameter>? = null,
    @ColumnInfo(name = VideoData.VIDEO_EXTENSION)
    val videoExtension: String?,
    @ColumnInfo(name = VideoData.SEEK_TIME)
    val seekTime: Long = 0L,
    @ColumnInfo(name = VideoData.CUSTOM_CAST_IMAGE)
    val customCastImage : ImageProperties?,
    @ColumnInfo(name = VideoData.IS_DOWNLOADABLE_ITEM)
    val isDownloadableItem: Boolean,
    @ColumnInfo(name = VideoData.LICENSE_TIMESTAMP)
    var licenseTimestamp: Date?,
    @ColumnInfo(name = VideoData.RENEW_LICENSE_TIMESTAMP)
    var renewLicenseTimestamp: Date?,
    @ColumnInfo(name = VideoData.IMAGES_TIMESTAMP)
    var imagesTimestamp: Date?,
    @ColumnInfo(name = VideoData.PORTRAIT_IMAGE)
    val portraitImage: ImageProperties?,
    @ColumnInfo(name = VideoData.LANDSCAPE_IMAGE)
    val landscapeImage: ImageProperties?,
    @ColumnInfo(name = VideoData.ASSET_CONTAINER_LIST)
    val assetContainerList: List<AssetContainer>,
    @ColumnInfo(name = VideoData.IS_WAITING_TO_DOWNLOAD)
    var isWaitingToDownload: Boolean,
    @ColumnInfo(name = VideoData.IS_DELETED)
    var isDeleted: Boolean,
    @ColumnInfo(name = VideoData.IS_ERROR)
    var isError: Boolean,
    @ColumnInfo(name = VideoData.IS_USER_PAUSED)
    var isUserPaused: Boolean,
) {
    // Declared in the body rather than the constructor, so equals, hashCode, toString and copy
    // skip them, and a copy starts with all three false.
    var isFocused = false
    var isSelected = false
    var isSelectable = false

    companion object {

        const val ID = "id"
        const val ASSET_NAME = "asset_name"
        const val ASSET_ID = "asset_id"
        const val VIDEO_ID = "video_id"
        const val PLAYLIST_ID = "playlist_id"
        const val VIDEO_STREAM_URL = "video_stream_url"
        const val ACCOUNT_DATA = "account_data"
        const val VIDEO_DRM = "video_drm"
        const val AD_CONFIG_ID = "ad_config_id"
        const val AD_TARGETING_PARAMETER_LIST = "ad_targeting_parameter_list"
        const val VIDEO_EXTENSION = "video_extension"
        const val SEEK_TIME = "seek_time"
        const val CUSTOM_CAST_IMAGE = "custom_cast_image"
        const val IS_DOWNLOADABLE_ITEM = "is_downloadable_item"
        const val LICENSE_TIMESTAMP = "license_timestamp"
        const val RENEW_LICENSE_TIMESTAMP = "renew_license_timestamp"
        const val IMAGES_TIMESTAMP = "images_timestamp"
        const val PORTRAIT_IMAGE = "wide_banner_image"
        const val LANDSCAPE_IMAGE = "poster_image"
        const val ASSET_CONTAINER_LIST = "asset_container_list"
        const val IS_WAITING_TO_DOWNLOAD = "is_waiting_to_download"
        const val IS_DELETED = "is_deleted"
        const val IS_ERROR = "is_error"
        const val IS_USER_PAUSED = "is_user_paused"
        /**
         * Asset and video ids arrive as strings and pass through toLong, so "42" becomes 42, null
         * becomes the -1 sentinel, and a non-numeric string throws NumberFormatException. A null
         * container list becomes an empty list, and the four download flags always start false.
         */
        fun createVideoData(
            id: Long? = null,
            assetName: String? = null,
            assetId: String? = null,
            videoId: String? = null,
            playlistId: String? = null,
            videoStreamURL: String? = null,
            accountData: BrightcoveAccountData? = null,
            videoDRM: VideoInfoDrm? = null,
            adConfigId: String? = null,
            adTargetingParametersList: List<AdTargetingParameter>? = null,
            videoExtension: String? = null,
            seekTime: Long = 0L,
            customCastImageUrl: ImageProperties? = null,
            isDownloadableItem: Boolean = false,
            licenseTimestamp: Date? = null,
            renewLicenseTimestamp: Date? = null,
            imagesTimestamp: Date? = null,
            portraitImage: ImageProperties? = null,
            landscapeImage: ImageProperties? = null,
            assetContainerList: List<AssetContainer>? = null,
        ): VideoData =
            VideoData(
                id = id,
                assetName = assetName,
                assetId = assetId?.toLong() ?: -1L,
                videoId = videoId?.toLong() ?: -1L,
                playlistId = playlistId,
                videoStreamURL = videoStreamURL,
                accountData = accountData,
                videoDRM = videoDRM,
                adConfigId = adConfigId,
                adTargetingParametersList = adTargetingParametersList,
                videoExtension = videoExtension,
                seekTime = seekTime,
                customCastImage = customCastImageUrl,
                isDownloadableItem = isDownloadableItem,
                licenseTimestamp = licenseTimestamp,
                renewLicenseTimestamp = renewLicenseTimestamp,
                imagesTimestamp = imagesTimestamp,
                portraitImage = portraitImage,
                landscapeImage = landscapeImage,
                assetContainerList = assetContainerList ?: arrayListOf(),
                isWaitingToDownload = false,
                isDeleted = false,
                isError = false,
                isUserPaused = false,
            )


        /**
         * Built with every default, so its id is null and both ids are -1: hasOfflineData and
         * isValidVideoData are false for it.
         */
        val defaultInstance: VideoData = createVideoData()
    }

    // A row counts as stored offline only once it has a database id and has not been marked
    // deleted.
    val hasOfflineData: Boolean
        get() {
            return !isDeleted && id != null
        }

    fun isValidVideoData(): Boolean {
        // Any id left at the -1 sentinel, or any other negative id, fails this check.
        return assetId >= 0 && videoId >= 0
    }

    fun isPendingToDownload(): Boolean {
        // True for a stored row that has no license timestamp yet, or for any row flagged as
        // waiting, even one not stored; a stored row with a license timestamp and no waiting flag
        // is not pending.
        return (hasOfflineData && licenseTimestamp == null) || isWaitingToDownload
    }

    // A null argument yields false.
    fun isSameVideoData(videoData: VideoData?): Boolean {
        // If this row is stored, matching database ids are enough; otherwise, or when the ids
        // differ, equal asset and video ids on a valid row also match. For example, assetId 5 and
        // videoId 7 on both sides match even if their database ids differ.
        return videoData?.let {
            (hasOfflineData && id == videoData.id) || //when current video data has offline data, it should match with id.
                    (isValidVideoData() && //when current video data is valid
                        assetId == videoData.assetId &&
                        videoId == videoData.videoId)
        } ?: false
    }
}
