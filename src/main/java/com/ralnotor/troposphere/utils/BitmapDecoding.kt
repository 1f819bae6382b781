package com.ralnotor.troposphere.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

/** The size of the image in file (outWidth, outHeight), without decoding its pixels. */
fun decodeSize(file: File): BitmapFactory.Options =
    BitmapFactory.Options().apply { inJustDecodeBounds = true; BitmapFactory.decodeFile(file.path, this) }

/** The image in file, decoded at 1/sampleSize of its width and height (rounded down to a power of 2). */
fun decodeFile(file: File, sampleSize: Int): Bitmap =
    BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sampleSize })
