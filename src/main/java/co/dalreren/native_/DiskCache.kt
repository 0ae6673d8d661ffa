package co.dalreren.native_

import android.content.Context
import java.io.File
import java.security.MessageDigest
import okhttp3.Request

object DiskCache {
    private const val REVALIDATE_MS = 14L * 24 * 60 * 60 * 1000   // ذاكرة 14 يوم قبل إعادة التحقق
    var dir: File? = null
    var limitBytes: Long = 400L * 1024 * 1024   // حد المساحة (قابل للضبط، افتراضي 400MB)
    private val lock = Any()

    /**
     * Must run before get, otherwise get throws because dir is null.
     */
    fun init(ctx: Context) { dir = File(ctx.filesDir, "dcache").apply { mkdirs() }
        limitBytes = ctx.getSharedPreferences("dc", 0).getLong("limit", limitBytes) }
    /**
     * Uses Long arithmetic so large mb values don't overflow Int; shrinking trims at once.
     */
    fun setLimit(ctx: Context, mb: Int) { limitBytes = mb * 1024L * 1024
        ctx.getSharedPreferences("dc", 0).edit().putLong("limit", limitBytes).apply(); trim() }

    /**
     * File name is the 64-char hex SHA-256 of the URL, so any URL maps to a valid name.
     */
    private fun key(url: String): String =
        MessageDigest.getInstance("SHA-256").digest(url.toByteArray()).joinToString("") { "%02x".format(it) }
    private fun fileFor(url: String): File? = dir?.let { File(it, key(url)) }
    private fun lenFile(f: File): File = File(f.parentFile, f.name + ".len")

    /** يُرجع الملف إن كان مُنزَّلاً سلفاً، وإلا null. */
    fun peek(url: String): File? {
        // Absolute paths are local imports and never enter the cache.
        if (url.startsWith("/")) return File(url).takeIf { it.exists() }          // خلفية مستوردة محلية
        return fileFor(url)?.takeIf { it.exists() && it.length() > 0 }             // ملف مُنزَّل
    }

    /** الحجم الكامل للمورد عند الخادم (Content-Length) أو -1 عند الفشل. */
    private fun remoteLen(url: String): Long = try {
        Api.http.newCall(Request.Builder().url(url).head().build()).execute().use { r ->
            if (r.isSuccessful) r.header("Content-Length")?.toLongOrNull() ?: -1L else -1L
        }
    } catch (_: Exception) { -1L }

    /** يُرجع ملفاً صالحاً؛ يحمّل/يحدّث عند الحاجة وبأمان من التلف (طول صحيح، وإعادة تحقق دورية). */
    fun get(url: String): File { synchronized(url.intern()) {   // one download per URL at a time: a second caller waits, then finds the file
        if (url.startsWith("/")) { val f = File(url); if (!f.exists()) throw Exception("ملف الخلفية غير موجود على الجهاز"); return f }
        val f = fileFor(url) ?: throw Exception("الكاش غير جاهز")
        synchronized(lock) {
            if (f.exists() && f.length() > 0) {
                val lf = lenFile(f)
                val recLen = lf.takeIf { it.exists() }?.readText()?.trim()?.toLongOrNull() ?: -1L
                // A missing .len file means no Content-Length was known, so the file is accepted
                // as complete.
                var ok = (recLen < 0 || recLen == f.length())        // ملف مبتور؟
                if (ok && System.currentTimeMillis() - f.lastModified() > REVALIDATE_MS) {
                    val rl = remoteLen(url)                          // مر زمن: تأكد أن النسخة لم تُحدّث
                    // An unknown remote length (-1) keeps the cached file.
                    if (rl > 0 && rl != f.length()) ok = false
                }
                // Touching lastModified orders entries for trim and restarts the 14-day
                // revalidation clock.
                if (ok) { f.setLastModified(System.currentTimeMillis()); return f }   // LRU + طازج
                f.delete(); lf.delete()                              // منتهٍ/مبتور → يُعاد التحميل
            }
        }
        val tmp = File(f.parentFile, f.name + ".tmp")
        var expected = -1L
        Api.http.newCall(Request.Builder().url(url).build()).execute().use { r ->
            if (!r.isSuccessful) throw Exception("تعذر التحميل (${r.code})")
            expected = r.header("Content-Length")?.toLongOrNull() ?: -1L
            tmp.outputStream().use { out -> r.body.byteStream().copyTo(out) }
        }
        // تحقق الطول قبل القبول — يمنع تبقّي ملف تالف عند قطع الشبكة
        if (expected > 0 && tmp.length() != expected) { tmp.delete(); throw Exception("التحميل ناقص، أعد المحاولة") }
        synchronized(lock) {
            f.delete(); tmp.renameTo(f)
            f.setLastModified(System.currentTimeMillis())
            // Length is recorded only when the server sent Content-Length.
            if (expected > 0) lenFile(f).writeText(expected.toString())
        }
        trim(); return f
    } }

    /** قيمة جاهزة: مسار ملف محلي إن كان مُنزَّلاً، وإلا الرابط مع تشغيل تنزيل خلفي. */
    fun pathOrUrl(url: String): String {
        if (url.startsWith("/")) return url
        peek(url)?.let { return it.absolutePath }
        // Download errors are dropped; this call still returns the URL.
        Thread { try { get(url) } catch (_: Exception) {} }.start()
        return url
    }

    fun size(): Long = dir?.listFiles()?.filter { !it.name.endsWith(".tmp") }?.sumOf { it.length() } ?: 0L

    /** إزالة الأقدم استخداماً (أقدم lastModified) حتى يدخل الحد. */
    fun trim() {
        synchronized(lock) {
            val d = dir ?: return
            // .len files are left out of ordering and deleted together with their data file.
            val files = d.listFiles()?.filter { !it.name.endsWith(".len") && !it.name.endsWith(".tmp") }
                ?.sortedBy { it.lastModified() } ?: return
            var total = files.sumOf { it.length() }
            for (f in files) {
                if (total <= limitBytes) break
                total -= f.length(); f.delete(); lenFile(f).delete()
            }
        }
    }

    fun clear() { synchronized(lock) { dir?.listFiles()?.forEach { it.delete() } } }
}
