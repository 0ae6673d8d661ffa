package co.dalreren.native_

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

private val Line = Color(0xFF1E3A30)

@Composable
fun Preview(st: StudioState) {
    val (w, h) = SIZES[st.sizeIdx]
    val selected = st.selected
    // coerceAtMost only caps the index at the last verse; an empty list gives index 0 and a
    // negative index gives null, so cur can be null.
    val cur = selected.getOrNull(st.current.coerceAtMost(maxOf(0, selected.size - 1)))
    val bgState = remember { mutableStateOf<ImageBitmap?>(null) }
    // Reruns whenever bgUrl changes. A null URL clears the image.
    LaunchedEffect(st.bgUrl) { bgState.value = st.bgUrl?.let { loadBmp(it, 2) } }
    val family = st.siteFontTf?.let { FontFamily(it) } ?: FontFamily(Font(FONT_RES[st.fontIdx]))
    // 1080×1920 gives 0.5625. Below 1, the frame is 72% wide and capped at 520 dp tall.
    val ratio = w.toFloat() / h

    // viewport boyutu
    val frameMod = if (ratio < 1f) Modifier.fillMaxWidth(0.72f).heightIn(max = 520.dp) else Modifier.fillMaxWidth()
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        BoxWithConstraints(
            frameMod.aspectRatio(ratio).clip(RoundedCornerShape(14.dp)).border(1.dp, Line, RoundedCornerShape(14.dp))
                .background(Brush.verticalGradient(listOf(Color(0xFF0B211A), Color(0xFF071210))))
        ) {
            val wDp = maxWidth
            // arka plan
            if (st.bgVid != null) {
                // key recreates the player when the video source changes instead of reusing the
                // old one.
                key(st.bgVid) {
                    VideoBg(st.bgVid!!, Modifier.fillMaxSize())
                }
                // The translucent black layer dims the background so the text stays readable.
                Box(Modifier.fillMaxSize().background(Color(0x66000000)))
            } else bgState.value?.let { img ->
                Image(img, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                Box(Modifier.fillMaxSize().background(Color(0x66000000)))
            }

            val co = st.opts()
            // sinematik efekt katmanı
            val cineState = remember { mutableStateOf(0L) }
            // The loop restarts when the effect type changes. The Canvas reads cineState, so each
            // update redraws it.
            LaunchedEffect(co.cineEffect) { cineEffectLoop(co, cineState) }
            Canvas(Modifier.fillMaxSize()) { canvasBlock(co, st, cineState) }
            // çözünürlük etiketi (preview)
            Text(
                "\u200e$w × $h", color = Gold, fontSize = 9.sp,
                modifier = Modifier.align(Alignment.TopStart).padding(8.dp)
                    .background(Color(0x99071210)).padding(4.dp)
            )
            // hook
            if (st.hookOn) {
                // Sizes are given against a 1080-wide frame. hookSize 60 in a 360 dp frame gives
                // 20 sp.
                val sz = (wDp.value * st.hookSize / 1080f).sp
                Text(
                    st.hookStr, color = Color(st.hookColor), fontSize = sz, fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily(Font(FONT_RES[st.hookFontIdx])),
                    modifier = Modifier.align(
                        if (st.hookPos == "center") Alignment.Center
                        else if (st.hookPos == "bottom") Alignment.BottomCenter else Alignment.TopCenter
                    ).padding(top = if (st.hookPos == "top") 34.dp else 0.dp, bottom = if (st.hookPos == "bottom") 60.dp else 0.dp)
                        .let { if (st.hookBgOn) it.background(Color(st.hookBgColor), RoundedCornerShape(8.dp)).padding(horizontal = 12.dp, vertical = 4.dp) else it }
                )
            }
            // besmele
            if (st.showBasmala && st.surah != 1 && st.surah != 9) {
                // wDp / ratio is the frame height. With 360 dp and a 9:16 ratio that is 640 dp,
                // times 0.085 gives a 54.4 dp offset. It sits higher when a top hook is shown.
                val frac = (if (st.hookOn && st.hookPos == "top") 0.06f else 0.085f)
                Text(
                    BASMALA, color = Gold, fontSize = (wDp.value * 0.042f).sp, fontFamily = family, textAlign = TextAlign.Center,
                    modifier = Modifier.align(Alignment.TopCenter).offset(y = (wDp.value / ratio * frac).dp)
                )
            }

            // Ayet metni
            val fx = if (st.playing && st.dur > 0) fxCalc(st.entry, st.exitFx, st.pos / 1000.0, st.dur / 1000.0) else Fx()
            // Pixel density converts dp-based sizes for the stroke width and the fx layer.
            val density = LocalDensity.current.density

            // çok ayet/sayfa/sure: okunan ayet accent, KOMŞULAR da görünür
            val multi = st.allMode != "single" && selected.size > 1
            if (multi) {
                val ci = st.current.coerceIn(0, selected.size - 1)
                // A window of up to four verses starting one before the current one. For example,
                // ci=5 with 10 verses shows 4..7, ci=0 shows 0..3, and ci=9 shows only 8..9.
                val lo = maxOf(0, ci - 1); val hi = minOf(selected.size - 1, lo + 3)
                Column(Modifier.align(Alignment.Center).padding(horizontal = 22.dp, vertical = 40.dp),
                    verticalArrangement = Arrangement.spacedBy((wDp.value * 0.020f).dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    for (k in lo..hi) {
                        // In continuous mode every visible verse is drawn as current.
                        val isCur = k == ci || st.allMode == "continuous"
                        val ay = selected[k]
                        val mvText = "${ay.text} \uFD3F${ay.n}\uFD3E"
                        if (st.allMode == "cards") {
                            Box(Modifier.fillMaxWidth()
                                .background(if (isCur) Color(0x44C9A84C) else Color(0x22FFFFFF), RoundedCornerShape(10.dp))
                                .padding(8.dp), contentAlignment = Alignment.Center) {
                                MvText(mvText, isCur, st, family, wDp.value)
                            }
                        } else Box(Modifier.graphicsLayer { this.alpha = if (isCur) 1f else 0.3f }) {
                            MvText(mvText, isCur, st, family, wDp.value)
                        }
                    }
                }
            }
            // In multi mode the single-verse column stays composed but is sized to 0 dp, so only
            // the neighbour list is visible.
            Column(Modifier.align(Alignment.Center).then(if (multi) Modifier.size(0.dp) else Modifier)
                .offset(y = (st.vOff * wDp.value / 1080f).dp).padding(horizontal = 22.dp)
                .graphicsLayer { fxLayerBlock(fx, wDp.value, density) },
                verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                // Verses longer than 120 characters use a smaller factor. At 360 dp width and
                // fontScale 1 that gives 20.88 sp instead of 30.6 sp.
                val isTall = (cur?.text?.length ?: 0) > 120
                val fontSize0 = (if (isTall) 0.058f else 0.085f) * wDp.value * st.fontScale
                val text = cur?.text ?: "…"
                // Segment timings apply only when useRec is off.
                val starts = if (cur != null && !st.useRec) st.segMap?.get(cur.n) else null
                val wStarts = if (cur != null && !st.useRec) wordStartsFor(text, starts) else null
                // -1 means no highlight. Per-word start times are used when present, otherwise the
                // word is estimated from position over duration.
                val active = if (!st.playing || st.dur <= 0 || cur == null || st.hlStyle == "none") -1
                             else if (wStarts != null) wordIdxFromStarts(wStarts, st.pos / 1000.0)
                             else wordIndexAt(text, st.pos / 1000.0, st.dur / 1000.0)
                // aktif kelime vurgusu
                val ranges = wordRanges(text)
                val annotated = buildAnnotatedString {
                    append(text)
                    // If active is -1 or beyond the last word, no style is added. addStyle's end
                    // is exclusive, hence last + 1.
                    if (active in ranges.indices) {
                        val hlC = Color(st.hlColor)
                        val span = when (st.hlStyle) {
                            "glow" -> SpanStyle(color = hlC, shadow = Shadow(color = hlC, blurRadius = 28f))
                            "underline" -> SpanStyle(color = hlC, textDecoration = TextDecoration.Underline)
                            "background" -> SpanStyle(color = Color(0xFF0A1A15), background = hlC)
                            else -> SpanStyle(color = hlC, fontWeight = FontWeight.Bold)
                        }
                        addStyle(span, ranges[active].first, ranges[active].last + 1)
                    }
                }
                val weight = if (st.bold) FontWeight.Bold else FontWeight.Normal
                // The Box stacks its children, so the stroke-only copy is drawn first and the
                // filled, highlighted text lands on top of it. Both must share size, weight,
                // family and line height or the outline drifts.
                if (st.outW > 0f) {
                    // kontur: önce çizgi, üstüne dolgu metni
                    Box(contentAlignment = Alignment.Center) {
                        val lineH = fontSize0 * 1.7f
                        Text(text,
                            color = Color(st.outColor), fontSize = fontSize0.sp, fontWeight = weight,
                            fontFamily = family, textAlign = TextAlign.Center, lineHeight = (st.lineSpacing * lineH).sp,
                            style = TextStyle(drawStyle = Stroke(width = st.outW * wDp.value / 1080f * density, join = StrokeJoin.Round))
                        )
                        Text(annotated,
                            color = st.textColor, fontSize = fontSize0.sp, fontWeight = weight,
                            fontFamily = family, textAlign = TextAlign.Center, lineHeight = (lineH * st.lineSpacing).sp
                        )
                    }
                } else {
                    Text(annotated,
                        color = st.textColor, fontSize = fontSize0.sp, fontWeight = weight,
                        fontFamily = family, textAlign = TextAlign.Center, lineHeight = (fontSize0 * 1.7f * st.lineSpacing).sp,
                        style = TextStyle(shadow = if (st.shadow) Shadow(Color.Black, Offset(2f, 2f), 8f) else null)
                    )
                }
                if (cur != null) Box(Modifier.padding(top = 12.dp).size(26.dp)
                    .border(1.dp, Gold, CircleShape), contentAlignment = Alignment.Center) {
                    Text("${cur.n}", color = Gold, fontSize = 11.sp)
                }
                if (st.showTrans && cur != null) {
                    // Translations are indexed by verse number minus one. A missing entry shows
                    // nothing.
                    val t = st.transTexts.getOrNull(cur.n - 1)
                    if (t != null) Text(t, color = Color(0xFFC4C2B2), fontSize = (wDp.value * 0.032f).sp,
                        textAlign = TextAlign.Center, modifier = Modifier.padding(top = 8.dp))
                }
            }
            // alt etiket
            Column(Modifier.align(Alignment.BottomCenter).padding(bottom = 14.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                // A null surah info leaves the name empty. The prefix is stripped so "سورة" isn't
                // repeated.
                Text("سورة ${st.info?.name?.removePrefix("سُورَةُ ") ?: ""} • آية ${cur?.n ?: ""}", color = Gold, fontSize = 11.sp, fontFamily = family)
                Text(st.reciter.name, color = Dim, fontSize = 9.sp)
                Text("DalreRen", color = Dim, fontSize = 8.sp)
            }
            // ilerleme çizgisi
            val prog = if (st.dur > 0) st.pos.toFloat() / st.dur else 0f
            Box(Modifier.align(Alignment.BottomStart).fillMaxWidth(prog.coerceIn(0f,1f)).height(3.dp).background(Gold))
        }
    }
}

/**
 * Minutes use raw ms while seconds clamp negatives to 0. For example, 125000 gives "2:05".
 */
fun fmt(ms: Int): String = String.format(Locale.US, "%d:%02d", ms / 60000, (maxOf(0, ms) / 1000) % 60)
