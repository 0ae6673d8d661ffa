/*
 * Runs the Studio's video export end to end for the seeded user. It checks the saved video, the
 * credit rows in video_usage, and the flows for cancelling, server refusal, encoder failure,
 * playing, sharing and sending to Telegram. freshStudio clears studioState and pendingSettings
 * before each test, since they outlive one. studioWithTwoAyahs selects ayahs 1 to 2, and export
 * waits for the saved message and then clears the follow and feedback prompts. usage() lists
 * statuses so that a spent credit can be told from a released one.
 */
package co.dalreren.native_

import android.content.Intent
import android.media.MediaFormat
import android.net.Uri
import host.Backend
import host.Driver
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec
import java.io.File

class ExportTest : AppTest() {
    private val uid = "00000000-0000-4000-8000-000000000002" // user@dalreren.test

    @Before fun freshStudio() { studioState = null; pendingSettings = null }

    /** Signed in, in the Studio, Al-Fatiha 1-2 selected. */
    private fun studioWithTwoAyahs(): Driver = launch().apply {
        signIn()
        exec("tap الاستوديو"); exec("wait 0.5"); waitFor("سورة الفاتحة • آية 1")
        // Switches to a range and sets its end to 2, after which the counter reads ayah 1 of 2.
        exec("tap \"نطاق (من - إلى)\""); exec("type \"إلى آية\" 2"); waitFor("الآية 1 من 2")
    }

    /** Exports and waits for the saved message; the one-time feedback and follow prompts are let go. */
    private fun Driver.export() {
        exec("tap \"إنشاء الفيديو (MP4)\"")
        waitFor("تم حفظ الفيديو في المعرض (Movies/DalreRen)", 90)
        exec("wait 9"); waitForGone("تابعنا") // the follow prompt leaves by itself after 8 s
        exec("tap لاحقاً"); exec("wait 1")
    }

    private fun usage() = Backend.rows("video_usage").map { it.optString("status") }

    @Test fun exportingTwoAyahsShowsProgressAndSavesAVideoListedInTheLibrary() {
        val d = studioWithTwoAyahs()
        d.exec("tap \"إنشاء الفيديو (MP4)\"")
        d.waitFor("ترميز الإطارات", 60); assertTrue(d.shows("إلغاء التصدير"))
        d.waitFor("تم حفظ الفيديو في المعرض (Movies/DalreRen)", 90)
        val v = queryLibrary(ctx).single()
        assertEquals("الفاتحة • 1-2", v.title)
        // More than 10,000 bytes can be read from the saved URI, so an actual video was written.
        assertTrue(ctx.contentResolver.openInputStream(v.uri)!!.use { it.readBytes().size } > 10_000)
        assertEquals(listOf("used"), usage())
    }

    @Test fun cancellingStopsTheExportAndReleasesTheCredit() {
        val d = studioWithTwoAyahs()
        d.exec("tap \"إنشاء الفيديو (MP4)\"")
        d.waitFor("ترميز الإطارات", 60)
        // The first tap asks for confirmation. The dialog's button carries the same label, so the
        // second tap confirms.
        d.exec("tap \"إلغاء التصدير\""); d.waitFor("إلغاء التصدير؟"); d.exec("tap \"إلغاء التصدير\"")
        d.waitFor("تم إلغاء التصدير"); d.waitFor("إنشاء الفيديو (MP4)")
        // No usage row remains, so the reserved credit was released.
        assertEquals(emptyList<String>(), usage())
        assertEquals(0, queryLibrary(ctx).size)
        assertTrue(ctx.cacheDir.list()!!.none { it.startsWith("dalreren_") }) // the half-made video is removed
    }

    @Test fun refusalsShowTheServersMessageAndEncodeNothing() {
        // a server with only the first form of the reservation (no background argument)
        val reserve = Backend.rpcs.getValue("reserve_video_credit")
        // Refuses any call carrying p_background with a missing-function error and passes the rest
        // to the seeded handler, so the messages below come from calls without that argument.
        Backend.rpcs["reserve_video_credit"] = { c, a ->
            if (a.has("p_background")) Backend.fail(404, "PGRST202", "Could not find the function public.reserve_video_credit(p_background, p_guest_id)") else reserve(c, a)
        }
        repeat(20) { Backend.insertRow("video_usage", JSONObject().put("user_id", uid).put("status", "used")) }
        val d = studioWithTwoAyahs()
        d.exec("tap \"إنشاء الفيديو (MP4)\"")
        d.waitFor("فشل التصدير: انتهى رصيد الفيديوهات لهذا الشهر. رقّ باقتك أو انتظر تجديد الرصيد.")
        Backend.settings.put("maintenance_mode", true)
        d.exec("tap \"إنشاء الفيديو (MP4)\""); d.waitFor("فشل التصدير: الموقع في وضع الصيانة حاليًا. حاول لاحقًا.")
        Backend.settings.put("maintenance_mode", false).put("max_ayahs_per_video", 1)
        // With the cap at 1 and two ayahs selected, the export is refused.
        d.exec("tap \"إنشاء الفيديو (MP4)\""); d.waitFor("فشل التصدير: الحد الأقصى للآيات في الفيديو الواحد هو 1 حسب إعدادات الموقع.")
        assertEquals(0, queryLibrary(ctx).size)
        // There are still 20 rows and all are used, so no refusal reserved a credit.
        assertEquals(20, usage().count { it == "used" }); assertEquals(20, usage().size)
    }

    @Test fun aFailedEncodeIsRetriedOnceWithoutWordTiming() {
        // word timing for Al-Fatiha 1-2 (Alafasy), as api.quran.com gives it
        File(ctx.filesDir, "offline/seg").apply { mkdirs() }.resolve("7_1.json")
            .writeText("""{"1":[[1,0,250],[2,250,500],[3,500,750],[4,750,1000]],"2":[[1,0,250],[2,250,500],[3,500,750],[4,750,1000]]}""")
        // the phone's encoder fails on the first frame it is given, once
        var timingAtFailure: Map<Int, List<IntArray>>? = null
        // 720 × 1280 × 3 / 2 = 1,382,400 bytes, one 720×1280 frame at 12 bits per pixel.
        val frame = 720 * 1280 * 3 / 2
        // The output room is that size plus 1% plus 1024, which is 1,397,248 bytes. The first call
        // records EXPORT_WORD_SEGS, or an empty map, and throws; later calls copy input to output.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(frame, frame + frame / 100 + 1024) { i, o ->
            if (timingAtFailure == null) { timingAtFailure = EXPORT_WORD_SEGS ?: emptyMap(); throw IllegalStateException("encoder error") }
            o.put(i)
        })
        val d = studioWithTwoAyahs()
        d.export()
        // Word timing was in use when the encoder failed, with four words for ayah 1.
        assertEquals(4, timingAtFailure!![1]!!.size)
        // After the retry it is null, so the second encode ran without word timing.
        assertNull(EXPORT_WORD_SEGS)
        assertEquals(1, queryLibrary(ctx).size)
        assertEquals(listOf("used"), usage())
    }

    @Test fun theExportedVideoPlaysAndShares() {
        val d = studioWithTwoAyahs()
        d.export()
        val uri = queryLibrary(ctx).single().uri
        val started = shadowOf(ctx)
        d.exec("tap تشغيل")
        started.nextStartedActivity.let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals(uri, it.data); assertEquals("video/mp4", it.type) }
        d.exec("tap مشاركة")
        // Share opens a chooser that wraps an ACTION_SEND with the URI as its stream.
        started.nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            .let { assertEquals(Intent.ACTION_SEND, it.action); assertEquals(uri, it.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)) }
        d.exec("tap واتساب")
        started.nextStartedActivity.let { assertEquals("com.whatsapp", it.`package`); assertEquals(uri, it.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)) }
    }

    @Test fun sendingToTelegramReachesTheLinkedChatAndShowsTheServersRefusalWhenUnlinked() {
        val link = host.TelegramHost.link(uid).put("linked", true).put("chat_id", 4242) // linked from «حسابي»
        val d = studioWithTwoAyahs()
        d.export()
        d.exec("tap \"إرسال إلى Telegram\"")
        d.waitFor("✅ تم إرسال الفيديو إلى محادثة Telegram المرتبطة بحسابك.", 30)
        // The send went to the chat id on the link record.
        assertEquals(4242, Backend.telegramSent.single().getInt("chat_id"))
        link.put("linked", false)
        d.exec("tap \"إرسال إلى Telegram\"")
        d.waitFor("❌ فشل الإرسال إلى Telegram: حسابك غير مرتبط بـ Telegram. اربطه من «حسابي» أولًا.", 30)
        assertEquals(1, Backend.telegramSent.size)
        assertTrue(Backend.objects.keys.none { it.startsWith("telegram-temp-video/") })
        ctx.contentResolver.delete(studioState!!.expUri!!, null, null) // the video is gone from the phone
        d.exec("tap \"إعادة المحاولة: إرسال إلى Telegram\"")
        // With the file deleted, the retry fails when reading the video.
        d.waitFor("❌ تعذر قراءة الفيديو", 30)
    }
}
