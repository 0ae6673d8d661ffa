package host

import host.LocalHosts.Reply
import host.LocalHosts.Req

/**
 * Stands in for the hosts of the Studio's two built-in sample background videos and their thumbnails:
 * vjs.zencdn.net (/v/oceans.mp4), interactive-examples.mdn.mozilla.net (/media/cc0-videos/flower.mp4), both a small
 * placeholder MP4-typed file, and images.unsplash.com (/photo-<id>: a placeholder image, its colour from the id).
 */
object MediaHosts {
    val NAMES = setOf("vjs.zencdn.net", "interactive-examples.mdn.mozilla.net", "images.unsplash.com")
    private val VIDEOS = setOf("vjs.zencdn.net/v/oceans.mp4", "interactive-examples.mdn.mozilla.net/media/cc0-videos/flower.mp4")

    fun handle(host: String, r: Req): Reply? = when {
        "$host${r.path}" in VIDEOS -> Reply(200, Backend.placeholderVideo(), "video/mp4")
        host == "images.unsplash.com" && r.path.startsWith("/photo-") ->
            Reply(200, Backend.solidPng("#%06x".format(r.path.hashCode() and 0x7f7f7f), 300, 400), "image/png")
        else -> null
    }
}
