package co.dalreren.native_

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.nio.ByteOrder
import kotlin.math.abs

object Wave {
  private val cache = HashMap<String, FloatArray>()

  // Decoded off the main thread and reduced to n normalised peak amplitudes.
  // Null when the clip can't be read; results are cached per url.
  suspend fun peaks(url: String, n: Int = 80): FloatArray? = withContext(Dispatchers.IO) {
    cache[url]?.let { return@withContext it }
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
        if ((f.getString(MediaFormat.KEY_MIME) ?: "").startsWith("audio/")) {
          track = i; fmt = f; break
        }
      }
      if (track < 0 || fmt == null) return@withContext null
      ext.selectTrack(track)
      codec = MediaCodec.createDecoderByType(fmt.getString(MediaFormat.KEY_MIME)!!)
      codec.configure(fmt, null, null, 0)
      codec.start()

      val peaks = ArrayList<Float>() // max magnitude per bucket, in [0,1]

      val info = MediaCodec.BufferInfo()
      var inputDone = false
      var outputDone = false
      var guard = 0
      // Caps the loop at 200,000 passes so a decoder that never reports end of stream cannot spin
      // forever.
      while (!outputDone && guard++ < 200_000) {
        if (!inputDone) {
          val ii = codec.dequeueInputBuffer(10_000)
          if (ii >= 0) {
            val buf = codec.getInputBuffer(ii)!!
            val sz = ext.readSampleData(buf, 0)
            // A negative size means no samples remain, so an empty end-of-stream buffer is queued
            // for the decoder to flush.
            if (sz < 0) { codec.queueInputBuffer(ii, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM); inputDone = true }
            else { codec.queueInputBuffer(ii, 0, sz, ext.sampleTime, 0); ext.advance() }
          }
        }
        val oi = codec.dequeueOutputBuffer(info, 10_000)
        if (oi >= 0) {
          val out = codec.getOutputBuffer(oi)
          if (out != null && info.size > 0) {
            out.position(info.offset); out.limit(info.offset + info.size)
            // 16-bit PCM in buckets of 441 samples; a partial bucket is flushed at the
            // end of each output buffer.
            val sb = out.order(ByteOrder.nativeOrder()).asShortBuffer()
            var curCount = 0
            var curMax = 0
            while (sb.hasRemaining()) {
              val a = abs(sb.get().toInt())
              if (a > curMax) curMax = a
              // Dividing by 32768 maps the extreme -32768 to exactly 1.0.
              if (++curCount >= 441) { peaks.add(curMax / 32768f); curMax = 0; curCount = 0 }
            }
            if (curCount > 0) peaks.add(curMax / 32768f)
          }
          codec.releaseOutputBuffer(oi, false)
          if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) outputDone = true
        }
      }
      // Not cached, so the clip is retried on the next call.
      if (peaks.size < 4) return@withContext null // too few buckets to call it

      // Reduce the bucket envelope to the requested fixed bar count.
      val out = FloatArray(n)
      for (b in 0 until n) {
        // Bar [b] covers the contiguous proportional slice of buckets it represents.
        val from = peaks.size * b / n
        // With fewer buckets than bars, buckets repeat. For example, with 10 buckets and n = 80,
        // bars 0-7 all use bucket 0.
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
      // Each release runs separately, so one failing cannot skip the others or replace the result.
      runCatching { codec?.stop() }; runCatching { codec?.release() }
      runCatching { ext?.release() }
    }
  }
}
