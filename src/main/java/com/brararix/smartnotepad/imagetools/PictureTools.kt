/*
 * Prepares a picked image for storage in two decodes. A bounds-only pass finds the size, and a
 * power-of-two sample size brings the pixel decode close to MAX_SIDE. One Matrix then applies the
 * exact scale-down and any EXIF rotation together. The result is compressed as JPEG at QUALITY
 * into pictureDir(), which prefers the app's external files folder and falls back to internal
 * storage. The uri is opened up to three times, so it must stay readable for the whole call.
 */
package com.brararix.smartnotepad.imagetools

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayOutputStream
import java.io.File

object PictureTools {
    const val MAX_SIDE = 1280
    private const val QUALITY = 80

    /**
     * Reads the image at uri, scales it to at most MAX_SIDE pixels a side when resize is set, turns
     * it upright by its EXIF orientation when rotate is set, and writes it as a JPEG into the app's
     * SmartPad picture folder. Returns the path of the written file.
     */
    @JvmStatic
    fun saveImageLowerQuality(uri: Uri, context: Context, resize: Boolean, rotate: Boolean): String {
        val resolver = context.contentResolver
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
        // allocated.
        resolver.openInputStream(uri).use { BitmapFactory.decodeStream(it, null, options) }
        options.inJustDecodeBounds = false
        var sample = 1
        // Halves the sample while the next halving still leaves the long side at or above
        // MAX_SIDE. A 5000 px side gives 5000/2 = 2500 ≥ 1280, so the sample becomes 2; 5000/4 =
        // 1250 < 1280 stops the loop. If the bounds pass failed, outWidth is -1 and the loop does
        // not run.
        while (resize && Math.max(options.outWidth, options.outHeight) / (sample * 2) >= MAX_SIDE) {
            sample *= 2
        }
        options.inSampleSize = sample
        // A second stream is needed because the first was read through. A null result means the
        // data could not be decoded as an image.
        var bitmap = resolver.openInputStream(uri).use { BitmapFactory.decodeStream(it, null, options) }
            ?: throw IllegalArgumentException("Not an image: $uri")
        val matrix = Matrix()
        val longest = Math.max(bitmap.width, bitmap.height)
        // A power-of-two sample rarely lands exactly on MAX_SIDE, so this scale trims the rest. A
        // 2500 px decode gets scale 1280/2500 = 0.512.
        if (resize && longest > MAX_SIDE) {
            val scale = MAX_SIDE.toFloat() / longest
            matrix.postScale(scale, scale)
        }
        if (rotate) {
            // A third stream is opened because the earlier ones were consumed. The !! throws if
            // the resolver returns null.
            val orientation = resolver.openInputStream(uri)!!.use {
                ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            }
            // Any other orientation value, including mirrored ones, leaves the image as decoded.
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
                ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
                ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
            }
        }
        // Skips createBitmap when neither scaling nor rotation applies, so no copy is made.
        if (!matrix.isIdentity) {
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        }
        val dir = pictureDir(context)
        // The file name is built from the current time in milliseconds.
        val file = File(dir, "Notesc_" + System.currentTimeMillis() + ".jpg")
        val jpeg = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, jpeg)
        file.writeBytes(jpeg.toByteArray())
        return file.absolutePath
    }

    @JvmStatic
    fun pictureDir(context: Context): File {
        // getExternalFilesDir returns null when external storage is unavailable, which triggers
        // the internal fallback. mkdirs does nothing if the folder already exists.
        val dir = context.getExternalFilesDir("SmartPad") ?: File(context.filesDir, "SmartPad")
        dir.mkdirs()
        return dir
    }
}
