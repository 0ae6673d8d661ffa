/*
 * Immutable splash settings with one derived validity flag.
 */
package co.dalreren.native_

class SplashCfg(val enabled:Boolean, val type:String, val url:String,
                val subtitle:String, val seconds:Float, val bg:Int, val name:String) {
    /**
     * Needs enabled, an https URL, and video or image.
     */
    val usable get() = enabled && url.startsWith("https://") && (type=="video"||type=="image")
}
