/*
 * Scales upload percent to 80 percent of overall progress: 50 gives 40, 100 gives 80.
 */
package co.dalreren.native_

internal class VideoUploadProgress(private val onProgress: (Int, String) -> Unit) : (Int) -> Unit {
    override fun invoke(i: Int) {
        onProgress((i * 0.8).toInt(), "رفع الفيديو")
    }
}
