/*
 * Turns a recitation clip into bar levels and drives two touch controls built on StudioState.
 * Wave.peaks gets the file through DiskCache, decodes its first audio track with MediaExtractor
 * and MediaCodec, and reduces the PCM to a fixed number of bars scaled so the loudest is 1.
 * Results are cached by url. WaveLane builds the current ayah's url, loads its bars in a
 * LaunchedEffect keyed on that url, paints the played share from st.pos and st.dur, and seeks the
 * player through seekAt. RangeBar maps horizontal positions to ayah numbers and writes the dragged
 * range back into StudioState.
 */
package co.dalreren.native_

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.nio.ByteOrder
import kotlin.math.abs
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlin.math.ceil

object Wave {
  /**
   * Concurrent because peaks runs on the IO pool. Entries are only ever added, and a failed decode
   * stores nothing, so that url is tried again next time.
   */
  private val cache = java.util.concurrent.ConcurrentHashMap<String, FloatArray>()

  // Decoded off the main thread and reduced to n normalised peak amplitudes.
  // Null when the clip can't be read; results are cached per url.
  suspend fun peaks(url: String, n: Int = 80): FloatArray? = withContext(Dispatchers.IO) {
    // A cache hit returns before any file or codec work.
    cache[url]?.let { return@withContext it }
    // Declared outside the try so the finally block can release whichever of the two was actually
    // created.
    var ext: MediaExtractor? = null
    var codec: MediaCodec? = null
    try {
      val file = DiskCache.get(url)
      ext = MediaExtractor()
      ext.setDataSource(file.absolutePath)
      // The first audio track is the one decoded.
      var track = -1
      var fmt: MediaFormat? = null
      for (i in 0 until ext.trackCount) {
        val f = ext.getTrackFormat(i)
        // A track without a mime type compares as an empty string and is skipped.
        if ((f.getString(MediaFormat.KEY_MIME) ?: "").startsWith("audio/")) {
          track = i; fmt = f; break
        }
      }
      // With no audio track the result is null; the finally block still releases the extractor.
      if (track < 0 || fmt == null) return@withContext null
      ext.selectTrack(track)
      // The decoder is picked by the track's own mime type and configured with its format, with no
      // output surface.
      codec = MediaCodec.createDecoderByType(fmt.getString(MediaFormat.KEY_MIME)!!)
      codec.configure(fmt, null, null, 0)
      codec.start()

      val peaks = ArrayList<Float>() // max magnitude per bucket, in [0,1]

      val info = MediaCodec.BufferInfo()
      var inputDone = false
      var outputDone = false
      var guard = 0
      // guard caps the loop at 200000 passes, so a decoder that never reports end of stream cannot
      // spin forever. When the cap is hit, the buckets gathered so far are still used.
      while (!outputDone && guard++ < 200_000) {
        if (!inputDone) {
          // Both dequeues wait up to 10 ms (10_000 microseconds). A negative index means no buffer
          // was ready, and the loop just tries again.
          val ii = codec.dequeueInputBuffer(10_000)
          if (ii >= 0) {
            val buf = codec.getInputBuffer(ii)!!
            val sz = ext.readSampleData(buf, 0)
            // readSampleData returns a negative size past the last sample. An empty buffer flagged
            // end of stream is then queued once, and no further input is fed.
            if (sz < 0) { codec.queueInputBuffer(ii, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM); inputDone = true }
            else { codec.queueInputBuffer(ii, 0, sz, ext.sampleTime, 0); ext.advance() }
          }
        }
        // Negative results, such as try-again or output-format notices, carry no data and are
        // skipped.
        val oi = codec.dequeueOutputBuffer(info, 10_000)
        if (oi >= 0) {
          val out = codec.getOutputBuffer(oi)
          if (out != null && info.size > 0) {
            // Restricts the view to this buffer's valid bytes before it is read as shorts.
            out.position(info.offset); out.limit(info.offset + info.size)
            // 16-bit PCM in buckets of 441 samples; a partial bucket is flushed at the
            // end of each output buffer.
            val sb = out.order(ByteOrder.nativeOrder()).asShortBuffer()
            var curCount = 0
            var curMax = 0
            while (sb.hasRemaining()) {
              // abs(-32768) is 32768, so every stored value, curMax / 32768, lies in [0, 1].
              val a = abs(sb.get().toInt())
              if (a > curMax) curMax = a
              // Example: an output buffer of 1000 shorts yields buckets of 441, 441 and a flushed
              // 118 samples.
              if (++curCount >= 441) { peaks.add(curMax / 32768f); curMax = 0; curCount = 0 }
            }
            if (curCount > 0) peaks.add(curMax / 32768f)
          }
          // Released without rendering because only the bytes were needed. The end-of-stream flag
          // read afterwards belongs to this same buffer's info.
          codec.releaseOutputBuffer(oi, false)
          if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) outputDone = true
        }
      }
      if (peaks.size < 4) return@withContext null // too few buckets to call it

      // Reduce the bucket envelope to the requested fixed bar count.
      val out = FloatArray(n)
      for (b in 0 until n) {
        // Bar [b] covers the contiguous proportional slice of buckets it represents.
        val from = peaks.size * b / n
        // Each bar takes at least one bucket. With 200 buckets and n 80, bar 0 covers buckets 0..1
        // and bar 1 covers 2..4. With only 40 buckets, bars 0 and 1 both take bucket 0.
        val to = minOf(maxOf(from + 1, peaks.size * (b + 1) / n), peaks.size)
        var m = 0f
        for (i in from until to) if (peaks[i] > m) m = peaks[i]
        out[b] = m
      }
      // Normalise to the clip's own loudest bar.
      val peak = out.max().coerceAtLeast(0.001f)
      for (i in out.indices) out[i] = out[i] / peak
      cache[url] = out
      out
    } catch (e: Throwable) { null } finally {
      // Each release is wrapped on its own, so a failing stop still lets both release calls run.
      runCatching { codec?.stop() }; runCatching { codec?.release() }
      runCatching { ext?.release() }
    }
  }
}

// ============================================================
// Waveform: draws the current ayah's recitation audio as level
// bars, highlighting the played part; tap or drag to seek.
// ============================================================
@Composable
fun WaveLane(st: StudioState, mp: Pl) {
    // current is clamped to the list's bounds. With an empty selection the index is 0 and
    // getOrNull yields null, so no url is built.
    val ay = st.selected.getOrNull(st.current.coerceIn(0, maxOf(0, st.selected.size - 1)))
    // Surah and ayah are each padded to three digits; surah 2, ayah 5 gives 002005.mp3 under the
    // reciter's folder.
    val url = ay?.let {
        "https://everyayah.com/data/${st.reciter.folder}/${"%03d%03d".format(Locale.US, st.surah, it.n)}.mp3"
    }
    // A null peaks with failed false means still loading; both are reset whenever url changes.
    val peaks = remember { mutableStateOf<FloatArray?>(null) }
    val failed = remember { mutableStateOf(false) }
    // Reruns whenever url changes. A null result from Wave.peaks and a thrown exception both mark
    // the lane as failed.
    LaunchedEffect(url) {
            peaks.value = null
            failed.value = false
            if (url == null) return@LaunchedEffect
            val wanted = url
            runCatching { Wave.peaks(wanted) }
                .onSuccess { peaks.value = it; failed.value = (it == null) }
                .onFailure { failed.value = true }
    }
    // Holds 1 until onSizeChanged reports the measured width.
    val widthPx = remember { mutableStateOf(1f) }
    // Tap and horizontal drag both seek to the touched x. The gesture detectors are recreated when
    // st.dur changes.
    Box(
        Modifier.fillMaxWidth().height(48.dp).clip(RoundedCornerShape(10.dp))
            .background(Color(0xFF142A2E))
            .onSizeChanged { widthPx.value = it.width.toFloat() }
            .pointerInput(st.dur) { detectTapGestures { s -> seekAt(st, mp, widthPx, s.x) } }
            .pointerInput(st.dur) { detectHorizontalDragGestures { ch, _ -> seekAt(st, mp, widthPx, ch.position.x) } },
        contentAlignment = Alignment.Center
    ) {
        val pk = peaks.value
        if (pk != null) {
            // The played fraction, e.g. pos 3000 with dur 12000 gives 0.25. It stays 0 while the
            // duration is unknown.
            val prog = if (st.dur > 0) (st.pos.toFloat() / st.dur).coerceIn(0f, 1f) else 0f
            Canvas(Modifier.fillMaxSize()) {
                // Each slot is width / count wide. The bar fills the middle 60%, leaving 20% on
                // each side.
                val bar = size.width / pk.size
                pk.forEachIndexed { i, amp ->
                    val h = (amp * (size.height - 10f)).coerceAtLeast(3f)
                    // A bar counts as played when its centre is at or before prog. With 80 bars
                    // and prog 0.25, bars 0 to 19 are gold, since bar 19's centre is at 0.24375
                    // and bar 20's at 0.25625.
                    val played = (i + 0.5f) / pk.size <= prog
                    drawRoundRect(
                        if (played) Gold else Color(0xFF4FA89E),
                        topLeft = androidx.compose.ui.geometry.Offset(i * bar + bar * 0.2f, size.height / 2f - h / 2f),
                        size = androidx.compose.ui.geometry.Size(bar * 0.6f, h),
                        cornerRadius = androidx.compose.ui.geometry.CornerRadius(bar * 0.3f)
                    )
                }
                // A 2px white playhead centred on the progress x, drawn only once the duration is
                // known.
                if (st.dur > 0) drawRect(Color.White, androidx.compose.ui.geometry.Offset(prog * size.width - 1f, 0f), androidx.compose.ui.geometry.Size(2f, size.height))
            }
        } else Text(
            when { url == null -> "—"; failed.value -> "تعذر رسم الموجة (يلزم تحميل الملف)"; else -> "جارٍ رسم الموجة…" },
            color = Color(0xFF82D2C8), fontSize = 11.sp
        )
    }
}

/**
 * Maps x over the measured width to milliseconds: x 150 on a 600px lane with dur 8000 seeks to
 * 2000. Nothing happens while duration or width is not positive.
 */
private fun seekAt(st: StudioState, pl: Pl, w: MutableState<Float>, x: Float) {
    if (st.dur > 0 && w.value > 0f) {
        val ms = ((x / w.value).coerceIn(0f, 1f) * st.dur).toInt()
        // If seekTo throws, st.pos keeps its old value.
        try {
            pl.seekTo(ms); st.pos = ms
        } catch (e: Exception) {
        }
    }
}

// ============================================================
// RangeBar: two draggable handles selecting the surah's ayah range.
// The bar runs right to left (ayah 1 at the right edge); starting a
// drag switches the range mode to "range".
// ============================================================
@Composable
fun RangeBar(st: StudioState, mp: Pl) {
    val n = st.info?.count ?: 0
    // A surah with fewer than two ayahs shows nothing at all, not even the label.
    if (n < 2) return
    val w = remember { mutableStateOf(1f) }
    val drag = remember { mutableStateOf(0) } // 0 from handle, 1 to handle
    // Reads right to left: with n 10 on a 100px bar, x 95 gives ceil(0.5) = 1, x 0 gives 10, and x
    // 100 gives 0, clamped to 1.
    fun ayahAt(x: Float) = ceil((1f - (x / w.value).coerceIn(0f, 1f)) * n).toInt().coerceIn(1, n)
    // In "all" mode the whole surah is shown. Otherwise the end is never below the start.
    val f0 = if (st.range == "all") 1 else st.from
    val t0 = if (st.range == "all") n else maxOf(st.from, st.to)
    Text("اسحب المقبضين لتحديد نطاق الآيات ($f0 إلى $t0)", color = Color(0xFF9AA0AE), fontSize = 11.sp)
    Spacer(Modifier.height(4.dp))
    Box(
        Modifier.fillMaxWidth().height(34.dp).clip(RoundedCornerShape(8.dp)).background(Color(0xFF1F2430))
            .onSizeChanged { w.value = it.width.toFloat() }
            .pointerInput(n) {
                // On start, playback stops and the nearer handle is grabbed, with ties going to
                // the start handle. For range 3..8 and a touch at ayah 6, the end handle wins
                // (distance 2 versus 3). The shown range is then written into from and to, and the
                // mode becomes "range".
                detectDragGestures(
                    onDragStart = { s ->
                        st.stop(mp)
                        val v = ayahAt(s.x)
                        val a = if (st.range == "all") 1 else st.from
                        val b = if (st.range == "all") n else maxOf(st.from, st.to)
                        drag.value = if (abs(v - a) <= abs(v - b)) 0 else 1
                        st.range = "range"; st.from = a; st.to = b
                    },
                    onDragEnd = { st.current = 0 },
                    onDragCancel = { st.current = 0 },
                    onDrag = { ch, _ ->
                        ch.consume()
                        val v = ayahAt(ch.position.x)
                        if (drag.value == 0) st.from = minOf(v, st.to) else st.to = maxOf(v, st.from)
                    }
                )
            },
        contentAlignment = Alignment.TopStart
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // With n 10, f0 3, t0 8 and width 100: lx is 20 and rx is 80. Ayah k spans x from (1 -
            // k/n)·w to (1 - (k-1)/n)·w, so the fill covers ayahs 3 to 8 exactly.
            val lx = (1f - t0.toFloat() / n) * size.width
            val rx = (1f - (f0 - 1).toFloat() / n) * size.width
            drawRect(Color(0x55D4AF37), androidx.compose.ui.geometry.Offset(lx, 0f), androidx.compose.ui.geometry.Size(rx - lx, size.height))
            // Both handles are 6px wide and centred on the fill's edges.
            drawRoundRect(Gold, androidx.compose.ui.geometry.Offset(lx - 3f, 0f), androidx.compose.ui.geometry.Size(6f, size.height), androidx.compose.ui.geometry.CornerRadius(3f))
            drawRoundRect(Gold, androidx.compose.ui.geometry.Offset(rx - 3f, 0f), androidx.compose.ui.geometry.Size(6f, size.height), androidx.compose.ui.geometry.CornerRadius(3f))
        }
    }
}
