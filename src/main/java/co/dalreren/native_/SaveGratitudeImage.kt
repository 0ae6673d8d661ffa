/*
 * Writes a bitmap into the shared image store and hands the resulting content URI to a share
 * chooser, in order: create the MediaStore entry, stream the PNG into it, then start the chooser.
 */
package co.dalreren.native_

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast

/**
 * Saves the bitmap as a PNG under Pictures/DalreRen, then opens a share chooser. Each step has
 * its own catch, so a failure shows the same toast and stops later steps.
 */
internal class SaveGratitudeImage(private val ctx: Context, private val bmp: Bitmap) : () -> Unit {
    override fun invoke() {
        val uri = try {
            val v = ContentValues().apply {
                // The millisecond timestamp gives each save its own file name, so repeated saves
                // add new images.
                put(MediaStore.Images.Media.DISPLAY_NAME, "dalreren-gratitude-${System.currentTimeMillis()}.png")
                put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                // RELATIVE_PATH is a MediaStore column available from Android 10 (API 29).
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/DalreRen")
            }
            // A null result here reaches uri!! below, whose exception the second handler catches.
            ctx.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v)
        } catch (e: Exception) { Toast.makeText(ctx, "تعذر الحفظ", Toast.LENGTH_SHORT).show(); return }
        try {
            val out = ctx.contentResolver.openOutputStream(uri!!)
            // PNG is lossless, so the quality 100 is ignored; use closes the stream even if
            // compress throws.
            out.use { s -> bmp.compress(Bitmap.CompressFormat.PNG, 100, s!!) }
        } catch (e: Exception) { Toast.makeText(ctx, "تعذر الحفظ", Toast.LENGTH_SHORT).show(); return }
        try {
            // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the image through the
            // content URI.
            ctx.startActivity(
                Intent.createChooser(Intent(Intent.ACTION_SEND).setType("image/png")
                    .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "مشاركة"))
        } catch (e: Exception) { Toast.makeText(ctx, "تعذر الحفظ", Toast.LENGTH_SHORT).show() }
    }
}
