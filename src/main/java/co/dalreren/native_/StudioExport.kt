package co.dalreren.native_

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.SystemClock
import androidx.compose.ui.graphics.toArgb
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref
import org.json.JSONObject

// تصدير الآيات المختارة إلى فيديو MP4.
private suspend fun CoroutineScope.studioExport(sel: List<Ayah>, ctx: Context, st: StudioState) {
    val myJob = coroutineContext[Job]
    // منع التصدير إن تجاوز عدد الآيات حد الموقع (max_ayahs_per_video من إعدادات الموقع).
    // عند تعذّر جلب الإعدادات يُسمح بالمتابعة (لا نحجب المستخدم بالخطأ).
    val wdFired = Ref.BooleanRef()
    val watchdog = launch { runWatchdog(st, wdFired, ctx, myJob) }
    var reservationId: String? = null
    val authToken = Ref.ObjectRef<String?>()
    var success = false
    try {
        val isLoggedIn = Api.token != null
        try {
            val sj = JSONObject(Api.rpc("get_app_settings"))
            val mx = sj.optInt("max_ayahs_per_video", 0)
            val maintenanceActive = sj.optBoolean("maintenance_mode", false)
            // وضع الصيانة: يمنع إنشاء الفيديوهات للمستخدم العادي (المدير يتجاوز).
            if (maintenanceActive && !APP_IS_ADMIN) throw Exception("الموقع في وضع الصيانة حاليًا. حاول لاحقًا.")
            if (mx > 0 && sel.size > mx) throw Exception("الحد الأقصى للآيات في الفيديو الواحد هو $mx حسب إعدادات الموقع.")
        } catch (e: Exception) {
            val msg = e.message ?: ""
            // نُعيد رفض الصيانة/الحد كما هو؛ وأي فشل تقني (شبكة/تحليل) يُسمح معه بالمتابعة.
            if (msg.startsWith("الموقع") || msg.startsWith("الحد")) throw e
        }
        // Logged-in users reserve with a null token, while guests are identified by their guest
        // id.
        authToken.element = if (isLoggedIn) null else Api.guestId(ctx)
        val bgArgForRes = st.bgVid ?: st.bgUrl
        // Local paths, and image URLs from Pixabay without a background video, are sent to the
        // server as null. Other background names are sent as they are.
        var beBg = bgArgForRes?.let { n -> if (n.startsWith("/") || (st.bgVid == null && n.isPixabayUrl())) null else n }
        // حجز رصيد الفيديو على الخادم مع إعادة المحاولة.
        val resv = try {
            Api.retry { rpcRetry(authToken, beBg, st) }
        } catch (firstEx: Exception) {
            val msgStr = firstEx.message ?: ""
            // الدالة غير موجودة على الخادم (PGRST202): إعادة المحاولة بالطلب البديل.
            if (msgStr.contains("PGRST202") || msgStr.contains("Could not find")) {
                Api.retry { rpcRetryFallback(authToken) }
            } else throw firstEx
        }
        val rj = JSONObject(resv)
        // The reservation counts only when it is allowed and carries a non-blank id. Otherwise the
        // server's message is shown, or a default no-credit message.
        if (rj.optBoolean("allowed") && rj.optString("reservation_id").isNotBlank()) reservationId = rj.optString("reservation_id") else throw Exception(rj.optString("message").ifBlank { "لا يتوفر رصيد لإنشاء فيديو." })
        st.expMsg = "جارٍ البدء…"
        // خط مقفل في الباقة يوقف التصدير ويُعاد الخط إلى الافتراضي.
        if (Plan.locked(st.siteFont)) {
            val lockedFont = st.siteFont
            // The font is reset before throwing, so the next attempt runs with the default font.
            st.siteFont = null
            st.siteFontTitle = null
            throw Exception(Plan.lockMsg(lockedFont).replace("الخلفية", "الخط") + " أُعيد الخط إلى الافتراضي.")
        }
        // خط مخصّص؟ نُنزّله (محدود زمنيًا) ثم نُمرّر الملف للمُصدّر. فشل → خط افتراضي.
        EXPORT_FONT_FILE = null
        if (st.siteFont != null) {
            st.expMsg = "جارٍ تحميل الخط…"
            EXPORT_FONT_FILE = boundedIO(60_000L) { loadFont(st) }
                ?: run {
                    st.expMsg =
                        "تعذر تحميل الخط، سيُستخدم الخط الافتراضي…"

                    null
                }
        }
        if (st.bgUrl?.isBlank() == true) st.bgUrl = null
        // تحديث بيانات الباقة قبل فحص الخلفية.
        Plan.refresh()
        // منع الخلفيات المميّزة غير المتاحة في الباقة.
        val chosenBg = if (st.bgVid != null) st.bgVid else st.bgUrl
        if (st.bgUrl.isPixabayUrl()) {
            if (st.bgVid == null && !Plan.allows("premium_backgrounds")) {
                st.bgUrl = null
                throw Exception(("صور Pixabay متاحة من باقة Pro فما فوق (Pro وCreator). رقّ باقتك لاستخدامها. أُعيدت الخلفية إلى الافتراضية."))
            }
        }
        if (Plan.locked(chosenBg)) {
            // Both background fields are cleared, so the next attempt falls back to the default
            // background.
            st.bgUrl = null
            st.bgVid = null
            throw Exception(Plan.lockMsg(chosenBg) + " أُعيدت الخلفية إلى الافتراضية.")
        }
        val (baseW, baseH) = SIZES[st.sizeIdx]
        // Scales the shorter side to 720 and rounds both sides down to even numbers, which 4:2:0
        // encoders need. For example, a 1080×1920 base gives k≈0.667 and a 720×1280 output.
        val kExp = 720f / minOf(baseW, baseH)
        var w = (baseW * kExp).toInt() / 2 * 2;
        var h = (baseH * kExp).toInt() / 2 * 2
        // Translations are fetched only when none are loaded yet. A failed fetch stops the export.
        if (st.showTrans && st.transTexts.isEmpty()) {
            st.transTexts = try {
                val tj = JSONObject(Api.ext("https://api.alquran.cloud/v1/surah/${st.surah}/editions/${st.transLang}")); val tarr = tj.getJSONArray("data").getJSONObject(0).getJSONArray("ayahs"); (0 until tarr.length()).map { tarr.getJSONObject(it).getString("text") }
            } catch (_: Exception) {
                throw Exception("تعذر تحميل الترجمة")
            }
        }
        // فيديو الخلفية: يُنزَّل محليًا ويُمرَّر مساره للمُصدّر. فشل → يُستكمل التصدير بدونه.
        st.bgVidLocal = null
        if (st.bgVid != null) {
            st.expMsg = "جارٍ تحميل فيديو الخلفية…"
            val bgVidFile = boundedIO(120_000L) { loadBgVideo(st) } ?: run {
                    st.expMsg = "تعذر تحميل فيديو الخلفية، سيُستكمل التصدير بدونه…"
                    null
                }
            if (bgVidFile != null) st.bgVidLocal = bgVidFile.absolutePath
        }
        val recSnapshot = if (st.useRec && st.rec != null) {
            val selAyahNums = sel.map { ay -> ay.n }
            // التسجيل صالح فقط إن طابقت السورة والآيات المختارة ما سُجّل.
            if (st.recSurah == st.surah && st.recAyahs == selAyahNums) st.rec
            else throw Exception("الآيات المختارة تختلف عن آيات تسجيلك. أعد اختيار نفس الآيات أو أوقف «استخدام تلاوتي».")
        } else null
        st.expMsg = "جارٍ تجهيز توقيت الكلمات…"
        // توقيت الكلمات لا يُجلب مع تلاوة المستخدم؛ فشل جلبه لا يوقف التصدير، والإلغاء يُعاد رميه.
        EXPORT_WORD_SEGS = if (st.useRec && st.rec != null) null
        else try {
            boundedSusp(8000L) { loadWordSegs(st) }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            null
        }
        // تحميل صورة الخلفية بمهلة ٣٠ ثانية.
        st.expMsg = "جارٍ تجهيز الخلفية…"
        // This is null when no background image is set.
        val bgForExport = st.bgUrl?.let { u -> boundedSusp(30_000L) { loadBackground(u) } }
        st.expMsg = "جارٍ بدء الترميز…"
        val out = try {
            mkJob(ctx, sel, st, w, h, bgForExport, recSnapshot).run()
        } catch (e: Throwable) {
            // A cancel raised by the progress callback, or a coroutine cancel, is rethrown here.
            // Any other failure gets one more run with word timing dropped and progress reset to
            // 0.
            if (EXPORT_CANCEL || e is CancellationException) throw e
            st.expMsg = "تعذر التصدير بالمسار الجديد، إعادة المحاولة بالمسار القديم…"
            EXPORT_WORD_SEGS = null
            st.expPct = 0f
            mkJob(ctx, sel, st, w, h, bgForExport, recSnapshot).run()
        }
        st.expUri = out
        success = true
        // تسجيل الفيديو في المكتبة؛ فشل التسجيل لا يُفشل التصدير.
        try {
            // The label is the surah name plus the ayah number, or the range such as "3-7".
            Lib.record(ctx, st.expUri!!, (st.info?.name?.removePrefix("سُورَةُ ") ?: "") + " • " + (if (sel.size == 1) "آية ${sel.first().n}" else "${sel.first().n}-${sel.last().n}"))
        } catch (_: Exception) {
        }
        st.expMsg = "تم حفظ الفيديو في المعرض (Movies/DalreRen)"
    } catch (e: Throwable) {
        watchdog.cancel()
        // عند الفشل: حذف ملفات التصدير المؤقتة كلها.
        cleanupExports(ctx)
        // When the watchdog has fired, it has already set the message, so it is not overwritten
        // here.
        if (!wdFired.element) st.expMsg =
            if (EXPORT_CANCEL) "تم إلغاء التصدير" else "فشل التصدير: ${e.message ?: e.javaClass.simpleName}"
    }
    // The exp folder is emptied after both success and failure.
    try {
        File(ctx.cacheDir, "exp").listFiles()?.forEach { it.delete() }
    } catch (_: Exception) {
    }
    if (reservationId != null) {
        // إنهاء حجز الرصيد بحسب النتيجة، دون أن يقطعه الإلغاء.
        try {
            // NonCancellable lets the release reach the server even when this job is being
            // cancelled. The success flag decides the outcome of the reservation.
            withContext(NonCancellable) { releaseReservation(reservationId, success, authToken) }
        } catch (_: Exception) {
        }
    }

    // Only the current export may clear the shared state. If a newer job replaced st.expJob, its
    // exporting flag and service are left alone.
    if (st.expJob == myJob || st.expJob == null) {
        st.exporting = false
        EXPORT_CANCEL = false; ExportService.stop(ctx)
    }
    // بعد تصدير ناجح: طلب التقييم والمتابعة.
    if (success) {
        FeedbackPrompt.trigger("التصدير (التقدم والإلغاء)")
        FollowPrompt.trigger()
    }
}

// يحذف ملفات التصدير المؤقتة: محتوى مجلد exp وملفات dalreren_*.mp4 في الكاش.
private fun cleanupExports(ctx: Context) {
    try {
        File(ctx.cacheDir, "exp").listFiles()?.forEach { it.delete() }
        ctx.cacheDir.listFiles()
            ?.filter { it.name.startsWith("dalreren_") && it.name.endsWith(".mp4") }?.forEach { it.delete() }
    } catch (_: Exception) {
    }
}

private fun mkJob(
    context: Context,
    list: List<Ayah>,
    state: StudioState,
    width: Int,
    height: Int,
    bitmap: Bitmap?,
    source: RecSource?
): ExportJob {
    val surah = state.surah
    val info = state.info
    val surahName = info?.name?.removePrefix("سُورَةُ ") ?: ""
    val reciter = state.reciter
    val fontRes = FONT_RES[state.fontIdx]
    val fontScale = state.fontScale
    val bold = state.bold
    val lineSpacing = state.lineSpacing
    val toArgb = state.textColor.toArgb()
    val shadow = state.shadow
    val frame = state.frame
    val showBasmala = state.showBasmala
    val hookText = if (state.hookOn) state.hookStr else null
    val entry = state.entry
    val exitFx = state.exitFx
    val opts = state.opts()
    // Throwing here when EXPORT_CANCEL is set is what stops the encoder mid-run. The failure then
    // reaches the caller's catch, which rethrows it because EXPORT_CANCEL is true.
    val function: (Float, String) -> Unit = { f, m ->
        if (EXPORT_CANCEL) throw Exception("cancel")
        state.expPct = f
        state.expMsg = m
        ExportService.update(context, f, m)
    }
    return ExportJob(context, list, surah, surahName, reciter, width, height, bitmap, fontRes, fontScale, bold, lineSpacing, toArgb, shadow, frame, showBasmala, hookText, entry, exitFx, opts, source, function)
}

/** زر «إنشاء الفيديو (MP4)»: يجري التصدير داخل مهمته نفسها (st.expJob)، فيُعرف بها ويُلغى. */
suspend fun CoroutineScope.exportVideo(sel: List<Ayah>, ctx: Context, st: StudioState) = studioExport(sel, ctx, st)

fun String?.isPixabayUrl(): Boolean = isPixabayUrl(this)

// مراقب التصدير: إن لم يتغير التقدّم ولا الرسالة ثلاث دقائق يُلغى التصدير ويُترك سببه ظاهرًا.
// ينتهي وحده حين ينتهي التصدير (أو تحلّ محله مهمة أحدث).
private suspend fun runWatchdog(st: StudioState, fired: Ref.BooleanRef, ctx: Context, job: Job?) {
    var seen = st.expPct to st.expMsg
    var since = SystemClock.elapsedRealtime()
    while (st.exporting && (st.expJob == null || st.expJob == job)) {
        delay(1000)
        val now = st.expPct to st.expMsg
        if (now != seen) { seen = now; since = SystemClock.elapsedRealtime() }
        else if (SystemClock.elapsedRealtime() - since > 180_000) {
            fired.element = true
            st.expMsg = "توقف التصدير دون تقدّم فأُلغي. حاول مرة أخرى."
            ExportService.update(ctx, st.expPct, st.expMsg)
            job?.cancel()
            return
        }
    }
}

// حجز رصيد فيديو: الضيف بمعرّفه، والمسجّل بجلسته (المعرّف null)، مع الخلفية المختارة.
private suspend fun rpcRetry(token: Ref.ObjectRef<String?>, bg: String?, st: StudioState): String =
    Api.rpc("reserve_video_credit", JSONObject().put("p_guest_id", token.element ?: JSONObject.NULL)
        .put("p_background", bg ?: JSONObject.NULL).toString())

// الصيغة الأولى للحجز (دون الخلفية) لخادم لم يُحدَّث بعد.
private suspend fun rpcRetryFallback(token: Ref.ObjectRef<String?>): String =
    Api.rpc("reserve_video_credit", JSONObject().put("p_guest_id", token.element ?: JSONObject.NULL).toString())

// إنهاء الحجز: يُحتسب الرصيد عند النجاح، ويُعاد عند الفشل أو الإلغاء.
private suspend fun releaseReservation(id: String, used: Boolean, token: Ref.ObjectRef<String?>) {
    Api.retry { Api.rpc(if (used) "commit_video_credit" else "release_video_credit",
        JSONObject().put("p_reservation_id", id).put("p_guest_id", token.element ?: JSONObject.NULL).toString()) }
}

// ملف الخط المخصّص من الموقع (يُنزَّل مرة ويُحفظ في الكاش).
private fun loadFont(st: StudioState): File = DiskCache.get(st.siteFont!!)

// فيديو الخلفية: مسار محلي كما هو، وإلا يُنزَّل.
private fun loadBgVideo(st: StudioState): File = st.bgVid!!.let { if (it.startsWith("/")) File(it) else DiskCache.get(it) }

// توقيت كلمات القارئ للسورة (من api.quran.com)؛ null إن لم يتوفر.
private suspend fun loadWordSegs(st: StudioState): Map<Int, List<IntArray>>? =
    st.segMap ?: QPlayer.loadSegMap(st.reciter.folder, st.surah)

// صورة الخلفية بحجمها الكامل.
private suspend fun loadBackground(u: String): Bitmap? = withContext(Dispatchers.IO) {
    BitmapFactory.decodeFile(if (u.startsWith("/")) u else DiskCache.get(u).path)
}
