package co.dalreren.native_

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class GratitudeTest : AppTest() {
    @Test fun theGratitudeCardWithANameIsDrawnSavedAndShared() {
        val d = launch()
        d.waitFor("آية اليوم"); repeat(6) { d.exec("swipe up"); d.exec("wait 0.5") }
        d.exec("tap \"💌 بطاقة امتنان\""); d.waitFor("رسالة امتنان وصورة")
        d.exec("type الاسم سارة")
        d.exec("tap \"مشاركة الصورة\"")
        val send = shadowOf(ctx).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("image/png", send.type)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        val saved = ctx.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }
        ctx.contentResolver.query(uri, arrayOf(MediaStore.Images.Media.RELATIVE_PATH), null, null, null)!!
            .use { it.moveToFirst(); assertEquals("Pictures/DalreRen", it.getString(0)) }
        assertTrue(saved.sameAs(drawGratitude(ctx, GRAT_MSGS[0], "سارة", 0)))
    }
}
