/*
 * Room converters that store a Bitmap as Base64 text of its PNG bytes and rebuild it on read. Each
 * maps null to null, and a failure while encoding or decoding also returns null instead of
 * throwing.
 */
package uk.brinerix.template.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.room.TypeConverter

import java.io.ByteArrayOutputStream

class BitmapTypeConverter {
    @TypeConverter
    fun storedStringToBitmap(value: String?): Bitmap? {
        var bitmap: Bitmap? = null
        if (value != null) {
            try {
                val encodeByte = Base64.decode(value, Base64.DEFAULT)
                // Text that is valid Base64 but not an image makes decodeByteArray return null.
                bitmap = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.size)
            } catch (e: IllegalArgumentException) {
                bitmap = null
            }
        }
        return bitmap
    }

    @TypeConverter
    fun bitmapToStoredString(bitmap: Bitmap?): String? {
        if (bitmap == null) return null
        val byteArrayOutputStream = ByteArrayOutputStream()
        try {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)
            val byteArray = byteArrayOutputStream.toByteArray()
            return Base64.encodeToString(byteArray, Base64.DEFAULT)
        } catch (e: NullPointerException) {
            return null
        } catch (e: IllegalArgumentException) {
            return null
        }
    }
}
