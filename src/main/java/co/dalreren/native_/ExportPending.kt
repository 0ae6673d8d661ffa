package co.dalreren.native_

import android.content.Context

// TEMPORARY (issue 10): what the Studio's export button calls, until issue 12 brings in the encoder
// (StudioExport.kt, ExportJob, ExportService). The issue-12 work replaces this file.

@Volatile var EXPORT_CANCEL = false

object ExportService {
    fun start(ctx: Context) {}
    fun cancel(ctx: Context) { EXPORT_CANCEL = true }
}

suspend fun exportVideo(sel: List<Ayah>, ctx: Context, st: StudioState) {
    st.exporting = false; st.expMsg = "فشل: التصدير غير متاح بعد"
}
