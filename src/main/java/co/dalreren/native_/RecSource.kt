package co.dalreren.native_

/** A loaded recording: PCM audio with durations and word-start times. */
class RecSource(val pcm: ByteArray, val rate: Int, val durs: List<Double>,
                val wordStarts: List<List<Double>?>, val mixReciter: Boolean, val mode: String)
