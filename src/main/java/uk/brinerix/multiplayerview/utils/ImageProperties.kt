package uk.brinerix.multiplayerview.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import uk.brinerix.multiplayerview.settings.MultiPlayerViewSettings

/**
 * An image of a video (its poster, banner or cast image): its url, the url of the size that is
 * shown, and its copy on the device. A kept copy (keep = true) lies in the app's files, for the
 * downloads to show offline; the others lie in its cache.
 */
data class ImageProperties(
    val url: String,
    val resizeUrl: String = url
) {
    private fun cacheFile(keep: Boolean): File {
        val context = MultiPlayerViewSettings.app.context
        val folder = File(if (keep) context.filesDir else context.cacheDir, IMAGES_FOLDER)
        return File(folder, Integer.toHexString(resizeUrl.hashCode()) + ".img")
    }

    /**
     * The image from its copy on the device, fetched and stored first when there is none; null
     * when it can't be fetched or read. It blocks, so it runs off the main thread.
     */
    fun saveImageUrlOnCacheIfMissing(keep: Boolean): Bitmap? {
        val file = cacheFile(keep)
        if (!file.isFile) {
            val bytes = fetch() ?: return null
            file.parentFile?.mkdirs()
            file.writeBytes(bytes)
        }
        return BitmapFactory.decodeFile(file.path)
    }

    /** Removes the image's copy from the device. */
    fun removeBitmapOnCache(keep: Boolean): Boolean = cacheFile(keep).delete()

    /**
     * Hands the image to [onLoaded] on the main thread: its copy on the device when there is one,
     * else the image fetched; null when neither can be had.
     */
    fun loadBitmap(keep: Boolean, onLoaded: (Bitmap?) -> Unit) {
        GlobalScope.launch(Dispatchers.IO) {
            val file = cacheFile(keep)
            val bitmap = if (file.isFile) {
                BitmapFactory.decodeFile(file.path)
            } else {
                fetch()?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            }
            withContext(Dispatchers.Main) { onLoaded(bitmap) }
        }
    }

    private fun fetch(): ByteArray? = try {
        val connection = URL(resizeUrl).openConnection() as HttpURLConnection
        try {
            if (connection.responseCode in 200..299) connection.inputStream.use { it.readBytes() } else null
        } finally {
            connection.disconnect()
        }
    } catch (e: IOException) {
        null
    }

    companion object {
        private const val IMAGES_FOLDER = "multiplayerview_images"

        /** Null for a missing or empty url. */
        fun createImageProperties(url: String?): ImageProperties? =
            url?.takeIf { it.isNotEmpty() }?.let { ImageProperties(it) }
    }
}
