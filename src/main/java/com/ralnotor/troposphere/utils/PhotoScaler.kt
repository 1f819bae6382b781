/*
 * Shrinks a photo file so it fits within maximum bounds, applies its EXIF orientation, and writes
 * the result as a JPEG at quality 80 into a temp file. scalePhoto retries scaleImage with tighter
 * bounds when memory runs out, and shows a dialog if every attempt fails. scaleImage reads only
 * the dimensions first, decodes with a divisor, then lets createScaledBitmap fix the exact size
 * and rotation in a single matrix pass.
 */
package com.ralnotor.troposphere.utils

import android.app.AlertDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.FileOutputStream

class PhotoScaler(private val context: Context) {
    
    companion object {
        /**
         * Reads only the dimensions and returns true when either side exceeds its limit.
         */
        fun isPhotoTooBig(photoFile: File, maxWidth: Int, maxHeight: Int = maxWidth): Boolean {
            val options = decodeSize(photoFile)
            if (options.outWidth > maxWidth || options.outHeight > maxHeight) {
                return true
            }
            return false
        }
    }
    
    fun scalePhoto(photoFile: File, maxWidth: Int, maxHeight: Int = maxWidth, deleteOriginal: Boolean = false): File? {
        // scaleImage catches Exception but not OutOfMemoryError, so each OOM reaches this loop and
        // retries with bounds at 75%, then 50%.
        val scaleFactors = floatArrayOf(1.0f, 0.75f, 0.5f)
        
        for (scaleFactor in scaleFactors) {
            try {
                // A null from any other failure is returned at once, without trying the smaller
                // factors.
                return scaleImage(scaleFactor, photoFile, maxWidth, maxHeight, deleteOriginal)
            } catch (e: OutOfMemoryError) {
                // Try next scale factor
            }
        }
        
        showOutOfMemoryDialog()
        return null
    }
    
    private fun showOutOfMemoryDialog() {
        AlertDialog.Builder(context)
            .setTitle("Out of memory")
            .setPositiveButton("Ok") { dialog, _ -> dialog.dismiss() }
            .show()
    }
    
    private fun scaleImage(scaleRatio: Float, photoFile: File, maxWidth: Int, maxHeight: Int, deleteOriginal: Boolean): File? {
        val actualMaxWidth = maxWidth * scaleRatio
        val actualMaxHeight = maxHeight * scaleRatio
        
        var scaledImageFile: File? = null
        return try {
            val options = decodeSize(photoFile)
            val photoWidth = options.outWidth
            val photoHeight = options.outHeight
            // For example, a 4000x3000 photo with max 1000 at factor 1.0 gives max(4.0, 3.0) =
            // 4.0, so the target is 1000x750. For a photo already smaller than the limits, the
            // divider is below 1.
            val divider = maxOf(photoWidth / actualMaxWidth, photoHeight / actualMaxHeight)
            
            // The divider is truncated here (2.7 becomes 2). createScaledBitmap later scales from
            // whatever size was decoded to the exact target.
            var bitmap = decodeFile(photoFile, divider.toInt())
            val exif = getExifOrientation(photoFile)
            // The targets are in the photo's stored orientation; a 90 or 270 degree rotation in
            // the matrix swaps the output width and height.
            bitmap = createScaledBitmap(bitmap, (photoWidth / divider).toInt(), (photoHeight / divider).toInt(), exif)
            
            scaledImageFile = compressBitmap(photoFile.parentFile.name, bitmap)
            
            // The original is removed only after the scaled file has been written.
            if (deleteOriginal) {
                deleteFile(photoFile)
            }
            
            scaledImageFile
        } catch (e: Exception) {
            // Removes the output if compression had already produced it; before that,
            // scaledImageFile is still null and nothing is deleted.
            deleteFile(scaledImageFile)
            null
        }
    }
    
    private fun createScaledBitmap(src: Bitmap, dstWidth: Int, dstHeight: Int, orientation: Int): Bitmap {
        val m = Matrix()
        val width = src.width
        val height = src.height
        
        // When the sizes already match, the matrix stays identity before the orientation steps.
        if (width != dstWidth || height != dstHeight) {
            m.setScale(dstWidth.toFloat() / width, dstHeight.toFloat() / height)
        }
        
        // The orientation operations are post-applied after the scale; ORIENTATION_NORMAL and
        // unknown values add nothing.
        when (orientation) {
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> m.postScale(-1f, 1f)
            ExifInterface.ORIENTATION_ROTATE_180 -> m.postRotate(180f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> {
                m.postRotate(180f)
                m.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                m.postRotate(90f)
                m.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_ROTATE_90 -> m.postRotate(90f)
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                m.postRotate(-90f)
                m.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_ROTATE_270 -> m.postRotate(-90f)
        }
        
        return Bitmap.createBitmap(src, 0, 0, width, height, m, true)
    }
    
    private fun getExifOrientation(file: File): Int {
        return try {
            val exif = ExifInterface(file.inputStream())
            exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        } catch (e: Exception) {
            // Unreadable or missing EXIF data is treated as normal orientation.
            ExifInterface.ORIENTATION_NORMAL
        }
    }
    
    private fun compressBitmap(parentDir: String, bitmap: Bitmap): File {
        val scaledImageObj = IOUtil.createTempFile(context, parentDir, "PHOTO_SCALED", "JPG")
        val fOut = FileOutputStream(scaledImageObj)
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fOut)
        return scaledImageObj
    }
    
    private fun deleteFile(file: File?): Boolean {
        return file?.delete() == true
    }
}
