package com.example.alvoradatv

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File

/** A 1080p TV screen at its usual density, as Robolectric qualifiers. */
const val TV_SCREEN = "w960dp-h540dp-land-xhdpi"

/** Draws what [activity] shows into a PNG file. */
fun saveScreen(activity: Activity, file: File) {
    val view = activity.window.decorView
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    file.parentFile?.mkdirs()
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
