/*
 * Draws animated cinematic overlays, a Ken Burns zoom rectangle and static decorative frames onto
 * an Android Canvas. effect() picks one overlay by the name in Opts.cineEffect, scales time by
 * cineSpeed and alpha by cineIntensity, and moves the precomputed particle lists purely from that
 * time, so any frame can be rendered out of order. kenBurns() handles the one effect that effect()
 * skips and returns a rectangle instead of drawing. pattern, lines, corner, frame and ornament
 * draw fixed artwork whose vertical positions are absolute values, while horizontal extents follow
 * the frame width w.
 */
package co.dalreren.native_

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Cinematic overlays & effects.
 *
 * Particle layouts are deterministic and every effect is a pure function of
 * the effect time tSec. Particle coordinates live in a 1080×1920 design space
 * and are scaled to the actual frame size when drawn.
 */
object Cine {
    /**
     * Reference frame size for particle coordinates; each draw multiplies by w/DESIGN_W or
     * h/DESIGN_H, so a particle at design y=960 lands at mid-height on any frame.
     */
    private const val DESIGN_W = 1080.0
    private const val DESIGN_H = 1920.0

    /**
     * One particle's fixed parameters; each effect reads only the fields it needs, and the fields
     * it ignores are filled with 0.0.
     */
    class P(
        val x: Double,
        val y: Double,
        val size: Double,
        val speed: Double,
        val drift: Double,
        val opacity: Double,
        val phase: Double
    )

    // Deterministic pseudo-random layouts derived from the particle index.
    val particles: List<P> = List(50) { i ->
        P(
            x = fract(i * 137.5) * DESIGN_W,
            y = fract(i * 269.3) * DESIGN_H,
            size = 2 + (i * 73) % 5.0,
            speed = 15 + (i * 37) % 35.0,
            drift = (if (i % 2 == 0) 1 else -1) * (10 + (i * 19) % 25.0),
            opacity = 0.25 + ((i * 47) % 55) / 100.0,
            phase = i * 0.6 % (2 * PI)
        )
    }
    /**
     * Bokeh discs have a radius of 24 to 91 from (i*61)%68 and a slow rise speed of 5 to 16; drift
     * and opacity stay 0 because the bokeh branch uses a fixed sway and computes its own alpha.
     */
    val bokeh: List<P> = List(18) { i ->
        P(
            x = fract(i * 233.3) * DESIGN_W,
            y = fract(i * 487.1) * DESIGN_H,
            size = 24 + (i * 61) % 68.0,
            speed = 5 + (i * 17) % 12.0,
            drift = 0.0,
            opacity = 0.0,
            phase = i * 0.87 % (2 * PI)
        )
    }
    /**
     * Static stars use only position, size and twinkle phase; (i*11)%3 leaves integer remainders,
     * so sizes are 1.5, 2.5 or 3.5.
     */
    val stars: List<P> = List(42) { i ->
        P(
            x = fract(i * 157.7) * DESIGN_W,
            y = fract(i * 337.1) * DESIGN_H,
            size = 1.5 + (i * 11) % 3.0,
            speed = 0.0,
            drift = 0.0,
            opacity = 0.0,
            phase = i * 0.71 % (2 * PI)
        )
    }
    /**
     * Petals have a length of 8 to 16 and a fall speed of 24 to 53, with a sway amplitude of 18 to
     * 52 whose sign alternates with index parity, so neighbours swing in opposite directions.
     */
    val petals: List<P> = List(18) { i ->
        P(
            x = fract(i * 271.9) * DESIGN_W,
            y = fract(i * 419.3) * DESIGN_H,
            size = 8 + (i * 13) % 9.0,
            speed = 24 + (i * 23) % 30.0,
            drift = (if (i % 2 == 0) 1 else -1) * (18 + (i * 29) % 35.0),
            opacity = 0.0,
            phase = i * 0.53 % (2 * PI)
        )
    }
    /**
     * Dust has a radius of 1.2 to 4.1 in tenths from (i*7)%30, a rise speed of 4 to 17, a sway of
     * 6 to 25 with alternating sign, and a base alpha of 0.20 to 0.59.
     */
    val dust: List<P> = List(70) { i ->
        P(
            x = fract(i * 191.3) * DESIGN_W,
            y = fract(i * 353.9) * DESIGN_H,
            size = 1.2 + ((i * 7) % 30) / 10.0,
            speed = 4 + (i * 13) % 14.0,
            drift = (if (i % 2 == 0) 1 else -1) * (6 + (i * 17) % 20.0),
            opacity = 0.2 + ((i * 29) % 40) / 100.0,
            phase = i * 0.67 % (2 * PI)
        )
    }

    /**
     * Keeps the fractional part; for the non-negative inputs used here, fract(3 * 269.3) =
     * fract(807.9) ≈ 0.9, which places particle 3 at about y=1728 in design space.
     */
    private fun fract(x: Double): Double = x % 1.0
    /**
     * Converts a 0..1 alpha to an ARGB int, truncating and clamping so values above 1 or below 0
     * cannot wrap; a = 0.5 gives alpha 127.
     */
    private fun col(r: Int, g: Int, b: Int, a: Double): Int =
        Color.argb(((a * 255).toInt()).coerceIn(0, 255), r, g, b)

    /**
     * One SCREEN transfer mode is shared by every overlay paint, so overlays only lighten what is
     * underneath.
     */
    private val screen = PorterDuffXfermode(PorterDuff.Mode.SCREEN)

    /**
     * Fills a circle with a radial gradient; stops are (position, colour) pairs that must be in
     * ascending position order, and scr switches the paint to SCREEN blending.
     */
    private fun radial(
        c: Canvas, cx: Double, cy: Double, r: Double,
        stops: List<Pair<Float, Int>>, scr: Boolean
    ) {
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { if (scr) xfermode = screen }
        // RadialGradient rejects a radius of zero or less, so the shader radius is clamped to 1
        // while the circle itself keeps r.
        p.shader = RadialGradient(
            cx.toFloat(), cy.toFloat(), r.toFloat().coerceAtLeast(1f),
            stops.map { it.second }.toIntArray(), stops.map { it.first }.toFloatArray(),
            Shader.TileMode.CLAMP
        )
        c.drawCircle(cx.toFloat(), cy.toFloat(), r.toFloat(), p)
    }

    /** Draws the selected full-frame overlay effect at time tSec. */
    fun effect(c: Canvas, o: Opts, w: Double, h: Double, tSec: Double) {
        // kenBurns is not drawn here; its rectangle comes from kenBurns(). Any effect name not
        // matched by the when below also draws nothing.
        if (o.cineEffect == "none" || o.cineEffect == "kenBurns") return
        // Speed is clamped to 0.25..2.5, so at speed 2 a frame at tSec=3 animates as t=6;
        // intensity is clamped to 0..1 and multiplies every alpha below.
        val t = tSec * o.cineSpeed.coerceIn(0.25f, 2.5f)
        val i = o.cineIntensity.toDouble().coerceIn(0.0, 1.0)
        when (o.cineEffect) {
            "particles" -> for (p in particles) {
                // Particles rise: design y is scaled to the frame and reduced by speed*t, and
                // Kotlin's % keeps the sign of the dividend, so a negative remainder is lifted by
                // h on the next line. With h=1920, start 100, speed 21 and t=10: 100-210 = -110,
                // which wraps to 1810. These particles have speeds of 15..49, sways of 10..34 and
                // base alphas of 0.25..0.79.
                val y = (p.y * h / DESIGN_H - p.speed * t) % h
                val yy = if (y < 0) y + h else y
                // Adding w before % keeps x non-negative because the sway amplitude is far smaller
                // than the frame width, so particles wrap from one side edge to the other.
                val x = (p.x * w / DESIGN_W + sin(t * 1.2 + p.phase) * p.drift + w) % w
                // The twinkle factor 0.5+0.5*sin swings over 0..1 and is then scaled by the
                // particle's opacity and the intensity.
                val tw = (0.5 + 0.5 * sin(t * 2.5 + p.phase)) * p.opacity * i
                // The glow radius is twice the particle size, and the colour fades to fully
                // transparent at the rim, so overlapping glows blend softly.
                radial(
                    c, x, yy, p.size * 2, listOf(
                        0f to col(245, 225, 140, tw),
                        0.4f to col(212, 169, 60, tw * 0.6),
                        1f to col(212, 169, 60, 0.0)
                    ), true
                )
            }
            "bokeh" -> for (p in bokeh) {
                val y = (p.y * h / DESIGN_H - p.speed * t) % h
                val yy = if (y < 0) y + h else y
                // Bokeh sway uses a fixed amplitude of 36 rather than the particle's drift.
                val x = (p.x * w / DESIGN_W + sin(t * 0.2 + p.phase) * 36 + w) % w
                // Alpha stays within 0.05..0.085 before intensity, so bokeh stays faint.
                val a = (0.05 + (0.5 + 0.5 * sin(t * 0.8 + p.phase)) * 0.035) * i
                radial(
                    c, x, yy, p.size, listOf(
                        0f to col(255, 224, 142, a),
                        0.55f to col(212, 169, 60, a * 0.38),
                        1f to col(212, 169, 60, 0.0)
                    ), true
                )
            }
            "petals" -> {
                // A single paint serves all petals because their colour and alpha are the same
                // within a frame.
                val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    xfermode = screen
                    color = col(255, 222, 186, 0.24 * i)
                }
                for (p in petals) {
                    // Petals fall, so y grows with t; with non-negative t the sum stays
                    // non-negative and needs no wrap correction.
                    val y = (p.y * h / DESIGN_H + t * p.speed) % h
                    val x = (p.x * w / DESIGN_W + sin(t * 0.7 + p.phase) * p.drift + w) % w
                    // The rotation is in radians and is converted to degrees for Canvas.rotate.
                    val rot = t * 0.25 + p.phase
                    // save and restore bracket each petal's translate and rotate, so transforms do
                    // not accumulate across petals.
                    c.save()
                    c.translate(x.toFloat(), y.toFloat())
                    c.rotate(Math.toDegrees(rot).toFloat())
                    // The oval is drawn around the origin, 0.92*size wide and 2*size tall, so it
                    // spins about its own centre.
                    c.drawOval(
                        RectF(
                            (-p.size * 0.46).toFloat(), (-p.size).toFloat(),
                            (p.size * 0.46).toFloat(), p.size.toFloat()
                        ), paint
                    )
                    c.restore()
                }
            }
            "dust" -> {
                val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { xfermode = screen }
                for (p in dust) {
                    val y = (p.y * h / DESIGN_H - t * p.speed) % h
                    val yy = if (y < 0) y + h else y
                    val x = (p.x * w / DESIGN_W + sin(t * 0.35 + p.phase) * p.drift + w) % w
                    // The colour is reset per particle because its alpha depends on the particle's
                    // base opacity and a pulsing factor of 0.1..1.0.
                    paint.color = col(
                        236, 214, 160, p.opacity *
                            (0.55 + 0.45 * sin(t * 0.9 + p.phase)) * i
                    )
                    c.drawCircle(x.toFloat(), yy.toFloat(), p.size.toFloat(), paint)
                }
            }
            "lightRays" -> {
                val gx = w / 2
                // The glow centre sits at a fixed y of 600 pixels, independent of h.
                val gy = 600.0
                // breath oscillates between 0.7 and 1.0 and scales both the glow and the rays.
                val breath = 0.85 + 0.15 * sin(t * 1.5)
                radial(
                    c, gx, gy, h * 0.75, listOf(
                        0f to col(212, 169, 60, 0.45 * breath * i),
                        0.3f to col(212, 169, 60, 0.18 * breath * i),
                        1f to col(212, 169, 60, 0.0)
                    ), true
                )
                // Tapered rays fanning down from the top centre, fading out
                // toward the bottom.
                for (n in 0 until 4) {
                    // Ray ends spread across 0.2w, 0.4w, 0.6w and 0.8w (216, 432, 648 and 864 at
                    // w=1080), each swaying up to 30 pixels with its own phase n.
                    val tx = w * 0.2 + n * w * 0.2 + sin(t * 0.5 + n) * 30
                    val ra = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        xfermode = screen
                        // The gradient runs from the top centre toward the ray end at 0.7h and
                        // finishes at transparent 0; CLAMP keeps everything past that point
                        // transparent, so the trapezoid, which reaches 0.8h, fades out before its
                        // bottom edge.
                        shader = LinearGradient(
                            gx.toFloat(), 0f, tx.toFloat(), (h * 0.7).toFloat(),
                            intArrayOf(
                                col(245, 218, 122, 0.22 * breath * i),
                                col(212, 169, 60, 0.08 * breath * i),
                                0
                            ),
                            floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP
                        )
                    }
                    // The trapezoid is 60 pixels wide at the top centre and widens to 220 pixels
                    // around tx at 0.8h.
                    val ray = Path().apply {
                        moveTo((gx - 30).toFloat(), 0f)
                        lineTo((gx + 30).toFloat(), 0f)
                        lineTo((tx + 110).toFloat(), (h * 0.8).toFloat())
                        lineTo((tx - 110).toFloat(), (h * 0.8).toFloat())
                        close()
                    }
                    c.drawPath(ray, ra)
                }
            }
            "aurora" -> for (n in 0 until 3) {
                // Three bands are centred at 0.22h, 0.34h and 0.46h, each undulating by up to 95
                // pixels with a different phase.
                val base = h * (0.22 + n * 0.12)
                val wave = sin(t * 0.18 + n * 1.7) * 95
                val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    xfermode = screen
                    style = Paint.Style.STROKE
                    strokeWidth = 140f
                    // The diagonal gradient is transparent at both ends and peaks mid-width with
                    // alpha 0.08, 0.068 and then 0.056 for bands 0 to 2, before intensity.
                    shader = LinearGradient(
                        0f, (base - 100).toFloat(), w.toFloat(), (base + 100).toFloat(),
                        intArrayOf(
                            col(46, 155, 124, 0.0), col(64, 190, 149, (0.08 - n * 0.012) * i),
                            col(212, 169, 60, 0.0)
                        ), floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP
                    )
                }
                // The control points alternate between base+wave and base-wave, giving an S-shaped
                // curve; starting and ending 100 pixels outside the frame keeps the stroke's ends
                // out of view.
                val path = Path().apply {
                    moveTo(-100f, (base + wave).toFloat())
                    cubicTo(
                        (w * 0.3).toFloat(), (base - wave).toFloat(),
                        (w * 0.65).toFloat(), (base + wave).toFloat(),
                        (w + 100).toFloat(), (base - wave).toFloat()
                    )
                }
                c.drawPath(path, p)
            }
            "stars" -> {
                val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { xfermode = screen }
                for (p in stars) {
                    // Twinkle alpha stays within 0.25..1.0, so stars never vanish; their positions
                    // are fixed and only their brightness animates.
                    val tw = 0.25 + 0.75 * (0.5 + 0.5 * sin(t * 1.1 + p.phase))
                    paint.color = col(255, 242, 194, tw * i)
                    c.drawCircle(
                        (p.x * w / DESIGN_W).toFloat(), (p.y * h / DESIGN_H).toFloat(),
                        p.size.toFloat(), paint
                    )
                }
            }
            "mist" -> for (n in 0 until 3) {
                // Three mist blobs are centred near 0.25w, 0.5w and 0.75w at heights 0.32h, 0.50h
                // and 0.68h, drifting slowly by up to 180 and 70 pixels.
                val cx = w * (0.25 + n * 0.25) + sin(t * 0.12 + n * 2.1) * 180
                val cy = h * (0.32 + n * 0.18) + cos(t * 0.08 + n) * 70
                // Alpha runs 0.035, 0.029 and 0.023 while the radius grows 420, 510 and 600, so
                // the larger blobs are fainter.
                val a = (0.035 - n * 0.006) * i
                radial(
                    c, cx, cy, 420 + n * 90.0,
                    listOf(
                        0f to col(220, 232, 224, a),
                        1f to col(180, 210, 198, 0.0)
                    ), true
                )
            }
            "filmGrain" -> {
                // Grain uses normal blending with no anti-aliasing, and one faint colour for all
                // squares.
                val paint = Paint().apply { color = col(212, 169, 60, 0.03 * i) }
                for (n in 0 until 25) {
                    // Positions jump with t through large multipliers, so the 25 three-pixel
                    // squares land elsewhere every frame; at t=1 and n=0 on a 1080-wide frame, x =
                    // 997.
                    val x = (t * 997 + n * 137) % w
                    val y = (t * 823 + n * 251) % h
                    c.drawRect(x.toFloat(), y.toFloat(), (x + 3).toFloat(), (y + 3).toFloat(), paint)
                }
            }
            "vignette" -> {
                val p = Paint().apply {
                    // The gradient radius is 0.72h; colours stay transparent up to 0.389 of it
                    // (about 538 pixels from centre at h=1920), then darken to 0.45 and 0.82
                    // alpha, and CLAMP carries the outer colour into the corners beyond the
                    // radius.
                    shader = RadialGradient(
                        (w / 2).toFloat(), (h / 2).toFloat(), (h * 0.72).toFloat(),
                        intArrayOf(
                            col(0, 0, 0, 0.0), col(0, 0, 0, 0.0),
                            col(5, 15, 12, 0.45 * i), col(3, 8, 7, 0.82 * i)
                        ),
                        floatArrayOf(0f, 0.38888887f, 0.65f, 1f), Shader.TileMode.CLAMP
                    )
                }
                c.drawRect(0f, 0f, w.toFloat(), h.toFloat(), p)
            }
        }
    }

    /** Ken-burns transform rect (animated source rect), null = no effect. */
    fun kenBurns(o: Opts, w: Double, h: Double, tSec: Double): RectF? {
        // null is returned for every other effect name, so only kenBurns produces a rectangle.
        if (o.cineEffect != "kenBurns") return null
        val t = o.cineSpeed.coerceIn(0.25f, 2.5f) * tSec
        val i = o.cineIntensity.toDouble().coerceIn(0.0, 1.0)
        // Zoom ranges from 1+0.035i to 1+0.09i; at i=1 with sin=0 it is 1.0625.
        val zoom = 1 + ((sin(t * 0.16) + 1) / 2 * 0.055 + 0.035) * i
        val dx = sin(t * 0.11) * 12 * i
        val dy = cos(t * 0.09) * 16 * i
        // The rectangle is larger than the frame, centred, then offset by dx and dy; at w=1080
        // with zoom 1.0625, sw=1147.5 and x=-33.75+dx. Even at minimum zoom the overhang per side
        // (18.9i across, 33.6i down at 1080×1920) exceeds the 12i and 16i offsets, so the
        // rectangle still covers the frame at that size.
        val sw = w * zoom
        val sh = h * zoom
        val x = (w - sw) / 2 + dx
        val y = (h - sh) / 2 + dy
        return RectF(x.toFloat(), y.toFloat(), (x + sw).toFloat(), (y + sh).toFloat())
    }

    /** Geometric star pattern along the frame edges. */
    fun pattern(c: Canvas, opacity: Float, w: Double, h: Double) {
        // The stroke alpha comes from opacity clamped to 0..1, while the colour channels are
        // fixed.
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            color = Color.argb(
                ((opacity.coerceIn(0f, 1f)) * 255).toInt(),
                0xd4, 0xa9, 0x3c
            )
            strokeWidth = 2f
        }
        // Top and bottom rows sit at y=145 and h-145, with one star every 140 from x=120 while
        // x<w; on a 1080-wide frame that gives x=120 to 960, seven stars per row.
        val step = 140.0
        var x = 120.0
        while (x < w) {
            star(c, paint, x, 145.0, 1.0)
            star(c, paint, x, h - 145.0, 1.0)
            x += step
        }
        // Side columns sit at x=72 and w-72, with a star every 160 from y=285 while y<h-200, drawn
        // smaller at scale 0.6.
        var y = 285.0
        while (y < h - 200) {
            star(c, paint, 72.0, y, 0.6)
            star(c, paint, w - 72.0, y, 0.6)
            y += 160.0
        }
    }

    /**
     * Traces 16 vertices alternating between an outer radius of 24 and an inner radius of 12
     * (times scale), giving an eight-pointed star, then marks the centre with a circle of radius
     * 5*scale.
     */
    private fun star(c: Canvas, p: Paint, cx: Double, cy: Double, scale: Double) {
        val path = Path()
        for (i in 0 until 16) {
            // The offset of -π/2 puts vertex 0, an outer point, straight above the centre.
            val a = PI * i / 8 - PI / 2
            val r = (if (i % 2 == 0) 24 else 12) * scale
            val x = (cx + cos(a) * r).toFloat()
            val y = (cy + sin(a) * r).toFloat()
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        path.close()
        c.drawPath(path, p)
        c.drawCircle(cx.toFloat(), cy.toFloat(), (5 * scale).toFloat(), p)
    }

    /** Double gold accent lines. */
    fun lines(c: Canvas, w: Double) {
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; color = col(212, 169, 60, 0.26666666666666666)
            strokeWidth = 3f
        }
        // The thick pair sits at y=80 and 1840, inset 60 from each side; the same paint is then
        // thinned, so the 1-pixel pair at 90 and 1830 must be drawn after the stroke width
        // changes.
        c.drawLine(60f, 80f, (w - 60).toFloat(), 80f, p)
        c.drawLine(60f, 1840f, (w - 60).toFloat(), 1840f, p)
        p.strokeWidth = 1f
        c.drawLine(60f, 90f, (w - 60).toFloat(), 90f, p)
        c.drawLine(60f, 1830f, (w - 60).toFloat(), 1830f, p)
    }

    /** One bracket corner, mirrored by sx/sy. */
    fun corner(c: Canvas, x: Double, y: Double, sx: Double, sy: Double) {
        // save, translate and scale let one set of paths serve all four corners: a negative sx or
        // sy mirrors the bracket, and restore undoes the transform. The scale also shrinks the
        // stroke width along with the shapes.
        c.save()
        c.translate(x.toFloat(), y.toFloat())
        c.scale(sx.toFloat(), sy.toFloat())
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; color = 0xFFD4A93C.toInt(); strokeWidth = 2f
        }
        // Draws an outer L with 70-pixel arms from the corner, then an inner L inset by 12.
        c.drawPath(
            Path().apply {
                moveTo(0f, 70f); lineTo(0f, 0f); lineTo(70f, 0f)
            }, p
        )
        c.drawPath(
            Path().apply {
                moveTo(12f, 55f); lineTo(12f, 12f); lineTo(55f, 12f)
            }, p
        )
        // Switching to FILL after the strokes turns the same paint into a solid brush for the
        // diamond and for the two dots just past the outer arm ends.
        p.style = Paint.Style.FILL
        c.drawPath(
            Path().apply {
                moveTo(28f, 18f); lineTo(38f, 28f); lineTo(28f, 38f); lineTo(18f, 28f)
                close()
            }, p
        )
        c.drawCircle(0f, 72f, 3.5f, p)
        c.drawCircle(72f, 0f, 3.5f, p)
        c.restore()
    }

    /** Styled border frame per frame style. */
    fun frame(c: Canvas, fstyle: String, w: Double, h: Double) {
        // Vertical positions in these styles are fixed pixel values, while horizontal ones follow
        // W.
        val W = w.toFloat()
        when (fstyle) {
            "corners" -> {
                // Brackets are inset 48 from each edge; 1872 is 48 above 1920.
                corner(c, 48.0, 48.0, 1.0, 1.0)
                corner(c, w - 48.0, 48.0, -1.0, 1.0)
                corner(c, 48.0, 1872.0, 1.0, -1.0)
                corner(c, w - 48.0, 1872.0, -1.0, -1.0)
            }
            "minimal" -> {
                // chamfered rectangle
                val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    style = Paint.Style.STROKE; color = 0x8cd4a93c.toInt(); strokeWidth = 2f
                }
                val pth = Path().apply {
                    // Draws an octagon inset 45, with 24-pixel diagonal cuts at each corner (69 −
                    // 45 = 24).
                    val x1 = 69f; val y1 = 45f; val x2 = W - 69f; val y2 = 1875f
                    moveTo(x1, y1); lineTo(x2, y1); lineTo(W - 45f, 69f); lineTo(W - 45f, 1851f)
                    lineTo(x2, y2); lineTo(x1, y2); lineTo(45f, 1851f); lineTo(45f, 69f); close()
                }
                c.drawPath(pth, p)
            }
            "royal" -> {
                val g = 0xBBD4A93C.toInt()
                val a = 0x44D4A93C
                // Strokes a rectangle inset a2 on every side, using its own paint.
                fun sr(a2: Float, color: Int, sw: Float) {
                    val q = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        style = Paint.Style.STROKE; this.color = color; strokeWidth = sw
                    }
                    c.drawRect(a2, a2, W - a2, 1920f - a2, q)
                }
                // Draws an outer 3.5-pixel rectangle at inset 36 and a fainter 1.5-pixel one at
                // inset 48.
                sr(36f, g, 3.5f); sr(48f, a, 1.5f)
                val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    style = Paint.Style.STROKE; color = 0xFFD4A93C.toInt(); strokeWidth = 2.5f
                }
                // The arch rises from the inner rectangle's top edge at y=48 to y=10 at the centre
                // and spans 320 pixels.
                val top = Path().apply {
                    moveTo(W / 2 - 160, 48f)
                    quadTo(W / 2 - 80, 20f, W / 2, 10f)
                    quadTo(W / 2 + 80, 20f, W / 2 + 160, 48f)
                }
                c.drawPath(top, p)
                // centre diamond on the arch
                val gem = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFD4A93C.toInt() }
                c.drawPath(
                    Path().apply {
                        // The diamond spans y 4 to 20 and sits on the arch's peak at y=10.
                        moveTo(W / 2, 4f); lineTo(W / 2 + 8, 12f)
                        lineTo(W / 2, 20f); lineTo(W / 2 - 8, 12f); close()
                    }, gem
                )
                // The bottom arch mirrors the top one, bulging down to 1910.
                val bot = Path().apply {
                    moveTo(W / 2 - 160, 1872f)
                    quadTo(W / 2 - 80, 1900f, W / 2, 1910f)
                    quadTo(W / 2 + 80, 1900f, W / 2 + 160, 1872f)
                }
                c.drawPath(bot, p)
                // smaller corner brackets
                corner(c, 56.0, 56.0, 0.75, 0.75)
                // These brackets are drawn at 0.75 scale with an inset of 56, which also thins
                // their 2-pixel strokes to 1.5.
                corner(c, w - 56.0, 56.0, -0.75, 0.75)
                corner(c, 56.0, 1864.0, 0.75, -0.75)
                corner(c, w - 56.0, 1864.0, -0.75, -0.75)
            }
            else -> { // default frame style
                // Works like sr in the royal branch: strokes a rectangle inset a on every side.
                fun clr(a: Float, color: Int, sw: Float) {
                    val q = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        style = Paint.Style.STROKE; this.color = color; strokeWidth = sw
                    }
                    c.drawRect(a, a, W - a, 1920f - a, q)
                }
                clr(36f, 0x88D4A93C.toInt(), 4f)
                clr(48f, 0x33D4A93C, 1.5f)
                val gem = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFD4A93C.toInt() }
                // Filled diamonds with 14-pixel half-diagonals are centred 42 pixels in from each
                // corner, between the rectangles at 36 and 48.
                for ((cx, cy) in listOf<Pair<Float, Float>>(
                    42f to 42f, W - 42f to 42f, 42f to 1878f, W - 42f to 1878f
                )) {
                    c.drawPath(
                        Path().apply {
                            moveTo(cx, cy - 14); lineTo(cx + 14, cy); lineTo(cx, cy + 14)
                            lineTo(cx - 14, cy); close()
                        }, gem
                    )
                }
            }
        }
    }

    /** Horizontal ornament centred at (x, y). */
    fun ornament(c: Canvas, x: Float, y: Float) {
        // Everything is drawn relative to (x, y) after translate, and restore puts the canvas
        // back.
        c.save()
        c.translate(x, y)
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeWidth = 1.8f
            // Each arm fades from the opaque accent colour at 16 pixels from the centre to
            // transparent 0 at 140; the shader is replaced before the left arm so that its
            // gradient also runs outward.
            shader = LinearGradient(
                16f, 0f, 140f, 0f, 0xFFD4A93C.toInt(), 0,
                Shader.TileMode.CLAMP
            )
        }
        c.drawLine(16f, 0f, 140f, 0f, p)
        p.shader = LinearGradient(
            -16f, 0f, -140f, 0f, 0xFFD4A93C.toInt(), 0,
            Shader.TileMode.CLAMP
        )
        c.drawLine(-16f, 0f, -140f, 0f, p)
        val dp = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFD4A93C.toInt() }
        // Draws a centre disc of radius 6, ringed by eight dots at radius 12, one every π/4.
        c.drawCircle(0f, 0f, 6f, dp)
        var a = 0.0
        // Margin below 2π keeps rounding from adding a ninth dot.
        while (a < 2 * PI - 0.01) {
            c.drawCircle((cos(a) * 12).toFloat(), (sin(a) * 12).toFloat(), 2f, dp)
            a += PI / 4
        }
        // Small filled diamonds span 20 to 28 pixels on either side of the centre, over the inner
        // ends of the arms.
        c.drawPath(
            Path().apply {
                moveTo(-28f, 0f); lineTo(-24f, -5f); lineTo(-20f, 0f); lineTo(-24f, 5f); close()
            }, dp
        )
        c.drawPath(
            Path().apply {
                moveTo(28f, 0f); lineTo(24f, -5f); lineTo(20f, 0f); lineTo(24f, 5f); close()
            }, dp
        )
        c.restore()
    }
}
