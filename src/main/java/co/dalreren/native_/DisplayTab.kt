/*
 * Builds the display settings panel of a video studio screen as a flat run of labels, option
 * chips, color swatches, sliders, switches and one dropdown, each bound directly to a field of the
 * StudioState passed in. Every control reads its current value from that state to decide what
 * looks selected, and writes the new value back in its click or change callback, so the panel
 * keeps no copy of the settings. Several groups are shown only while a related switch is on, or
 * while a choice is not its "none" or "silence" key. Hiding a group leaves its values in the state
 * untouched.
 */
package co.dalreren.native_

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale


/**
 * Emits its children straight into the caller's layout with no wrapping column or scroll
 * container, so the vertical stacking and any scrolling come from the enclosing layout at the call
 * site.
 */
@Composable
fun DisplayTab(st: StudioState) {
    Lbl("مقاس الفيديو")
    // Each size entry is a triple: its third part is the card label and its first two parts are
    // shown as first×second. Selection stores only the list index, so reordering SIZES changes
    // which size an existing sizeIdx refers to.
    SIZES.forEachIndexed { i, s ->
        Card(Modifier.fillMaxWidth().padding(vertical = 3.dp).clickable { st.sizeIdx = i },
            colors = CardDefaults.cardColors(containerColor = card),
            border = if (st.sizeIdx == i) BorderStroke(1.dp, gold) else null) {
            Row(Modifier.padding(14.dp)) { Text(s.third); Spacer(Modifier.weight(1f)); Text("${s.first}×${s.second}", color = Dim) }
        }
    }
    Lbl("حركة دخول الآية")
    // Splits the entry effects into rows of three key/label pairs and pads a short last row with
    // weighted spacers, so its chips keep the width of a full row. For example, seven effects give
    // rows of 3, 3 and 1, and the last row gets two spacers. A chip is selected when its key
    // equals st.entry.
    ENTRY_FX.chunked(3).forEach { r -> Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) { r.forEach { (k, l) -> FilterChip(selected = st.entry == k, onClick = { st.entry = k }, label = { Text(l, fontSize = 11.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth()) }, modifier = Modifier.weight(1f)) }; repeat(3 - r.size) { Spacer(Modifier.weight(1f)) } } }
    Lbl("حركة خروج الآية")
    // Uses the same three-per-row layout and padding as the entry effects, bound to st.exitFx
    // instead.
    EXIT_FX.chunked(3).forEach { r -> Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) { r.forEach { (k, l) -> FilterChip(selected = st.exitFx == k, onClick = { st.exitFx = k }, label = { Text(l, fontSize = 11.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth()) }, modifier = Modifier.weight(1f)) }; repeat(3 - r.size) { Spacer(Modifier.weight(1f)) } } }
    // Highlight styles
    Lbl("تمييز الكلمة أثناء التلاوة")
    // All highlight styles share one row with equal weight, so each added style narrows every chip
    // in it.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) { HL_STYLES.forEach { (k, l) -> FilterChip(selected = st.hlStyle == k, onClick = { st.hlStyle = k }, label = { Text(l, fontSize = 10.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth()) }, modifier = Modifier.weight(1f)) } }
    Lbl("لون التمييز")
    // Each swatch stores c.toInt(), the packed ARGB value, and compares against that same
    // conversion to give the selected swatch the thicker border. If st.hlColor holds a value not
    // in HL_COLORS, no swatch is marked.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { HL_COLORS.forEach { c -> Box(Modifier.size(34.dp).clip(CircleShape).background(Color(c)).border(if (st.hlColor == c.toInt()) 3.dp else 1.dp, if (st.hlColor == c.toInt()) Color.White else Line, CircleShape).clickable { st.hlColor = c.toInt() }) } }
    // Formatting with Locale.US keeps one decimal place with a dot and Latin digits whatever the
    // device locale, so 2.46 shows as 2.5.
    Lbl("حدّ النص (${String.format(Locale.US, "%.1f", st.outW)})")
    Slider(st.outW, { st.outW = it }, valueRange = 0f..8f)
    // Outline colors appear only for a nonzero width. At zero, outColor keeps its last value.
    if (st.outW > 0f) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { OUT_COLORS.forEach { c -> Box(Modifier.size(34.dp).clip(CircleShape).background(Color(c)).border(if (st.outColor == c.toInt()) 3.dp else 1.dp, if (st.outColor == c.toInt()) Color.White else Line, CircleShape).clickable { st.outColor = c.toInt() }) } }
    // toInt truncates toward zero, so an offset of -3.7 is labeled -3 while the state keeps the
    // full float.
    Lbl("إزاحة الآية رأسيًا (${st.vOff.toInt()})")
    Slider(st.vOff, { st.vOff = it }, valueRange = -500f..500f)
    // Hook line
    Lbl("الهوك (الجملة الافتتاحية)")
    // Turning the hook off hides every hook setting inside the block below but does not reset any
    // of them.
    Row(verticalAlignment = Alignment.CenterVertically) { Text("تفعيل الهوك"); Spacer(Modifier.weight(1f)); Switch(st.hookOn, { st.hookOn = it }) }
    if (st.hookOn) {
        // A blank text means a preset from HOOKS is used, as the field label states.
        OutlinedTextField(st.hookText, { st.hookText = it }, Modifier.fillMaxWidth(), label = { Text("نص الهوك (فارغ = جملة تشويقية جاهزة)") })
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // A preset chip looks selected only while the custom text is blank, so typing anything
            // deselects every chip while hookIdx is kept. Clicking a chip stores its index and
            // clears the typed text, so the preset takes over.
            HOOKS.forEachIndexed { i, h -> FilterChip(selected = st.hookIdx == i && st.hookText.isBlank(), onClick = { st.hookIdx = i; st.hookText = "" }, label = { Text(h, fontSize = 12.sp) }) }
        }
        Lbl("وقت الظهور")
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Timing, position and animation chips each store the key of the chosen pair, not its
            // label or index.
            HOOK_TIMING.forEach { (k, l) -> FilterChip(selected = st.hookTiming == k, onClick = { st.hookTiming = k }, label = { Text(l, fontSize = 12.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth()) }, modifier = Modifier.weight(1f)) }
        }
        // Slider values are truncated, e.g. 3.9 becomes 3, giving whole seconds from 1 to 8.
        Lbl("مدة الهوك (${st.hookDur} ث)"); Slider(st.hookDur, { st.hookDur = it.toInt().toFloat() }, valueRange = 1f..8f)
        Lbl("مكان الهوك")
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            HOOK_POS.forEach { (k, l) -> FilterChip(selected = st.hookPos == k, onClick = { st.hookPos = k }, label = { Text(l, fontSize = 12.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth()) }, modifier = Modifier.weight(1f)) }
        }
        Lbl("حركة الهوك")
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            HOOK_ANIM.forEach { (k, l) -> FilterChip(selected = st.hookAnim == k, onClick = { st.hookAnim = k }, label = { Text(l, fontSize = 10.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth()) }, modifier = Modifier.weight(1f)) }
        }
        // The size slider spans 30 to 90, and the label shows the value truncated to a whole
        // number.
        Lbl("حجم خط الهوك (${st.hookSize.toInt()})"); Slider(st.hookSize, { st.hookSize = it }, valueRange = 30f..90f)
        Lbl("خط الهوك")
        // Font chips scroll sideways when they overflow, and selection stores the index into
        // FONT_NAMES.
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) { FONT_NAMES.forEachIndexed { i2, fn -> FilterChip(selected = st.hookFontIdx == i2, onClick = { st.hookFontIdx = i2 }, label = { Text(fn, fontSize = 11.sp) }) } }
        Lbl("لون نص الهوك")
        // These literals exceed the Int range, so they are Long values. toInt keeps the low 32
        // bits, which hold the full ARGB color as a negative Int. Matching works only because
        // st.hookColor is written with the same conversion.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { listOf(0xFF0A1A15, 0xFFFFFFFF, 0xFFD4A93C, 0xFFECEBDC).forEach { c -> Box(Modifier.size(34.dp).clip(CircleShape).background(Color(c)).border(if (st.hookColor == c.toInt()) 3.dp else 1.dp, if (st.hookColor == c.toInt()) Color.White else Line, CircleShape).clickable { st.hookColor = c.toInt() }) } }
        Row(verticalAlignment = Alignment.CenterVertically) { Text("خلفية للهوك"); Spacer(Modifier.weight(1f)); Switch(st.hookBgOn, { st.hookBgOn = it }) }
        // The background swatches appear only while hookBgOn is set, and hookBgColor is stored the
        // same way as the other swatch colors.
        if (st.hookBgOn) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { listOf(0xFFD4A93C, 0xFFFFFFFF, 0xFF4ADE80, 0xFF22D3EE, 0xFFF472B6).forEach { c -> Box(Modifier.size(34.dp).clip(CircleShape).background(Color(c)).border(if (st.hookBgColor == c.toInt()) 3.dp else 1.dp, if (st.hookBgColor == c.toInt()) Color.White else Line, CircleShape).clickable { st.hookBgColor = c.toInt() }) } }
    }
    Row(verticalAlignment = Alignment.CenterVertically) { Text("إطار زخرفي"); Spacer(Modifier.weight(1f)); Switch(st.frame, { st.frame = it }) }
    Row(verticalAlignment = Alignment.CenterVertically) { Text("إظهار البسملة"); Spacer(Modifier.weight(1f)); Switch(st.showBasmala, { st.showBasmala = it }) }
    // Frame styles are laid out two per row and shown only while the decorative frame switch is
    // on.
    if (st.frame) { Lbl("شكل الإطار الزخرفي"); FRAME_STYLES.chunked(2).forEach { r -> Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) { r.forEach { (k, l) -> FilterChip(selected = st.frameStyle == k, onClick = { st.frameStyle = k }, label = { Text(l, fontSize = 12.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth()) }, modifier = Modifier.weight(1f)) } } } }
    // All-ayat appearance mode
    Lbl("طريقة عرض الآيات (تظهر في الفيديو المصدَّر)")
    // Modes go two per row. A leftover single chip gets one spacer so it stays half width; five
    // modes, for example, give rows of 2, 2 and 1.
    ALL_MODES.chunked(2).forEach { r -> Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) { r.forEach { (k, l) -> FilterChip(selected = st.allMode == k, onClick = { st.allMode = k }, label = { Text(l, fontSize = 12.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth()) }, modifier = Modifier.weight(1f)) }; if (r.size == 1) Spacer(Modifier.weight(1f)) } }
    // Cinematic effects (applied to EXPORTED video)
    Lbl("المؤثر السينمائي (يظهر في الفيديو المصدَّر)")
    CINE_FX.chunked(2).forEach { r -> Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) { r.forEach { (k, l) -> FilterChip(selected = st.cineFx == k, onClick = { st.cineFx = k }, label = { Text(l, fontSize = 12.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth()) }, modifier = Modifier.weight(1f)) }; if (r.size == 1) Spacer(Modifier.weight(1f)) } }
    // Intensity and speed apply only to a chosen effect, so they are hidden for "none" while their
    // values are kept.
    if (st.cineFx != "none") {
        Lbl("الشدة"); Slider(st.cineInt, { st.cineInt = it }, valueRange = 0f..1f)
        // Speed runs from 0.25 to 2.5, so the slider cannot reach zero.
        Lbl("السرعة"); Slider(st.cineSpd, { st.cineSpd = it }, valueRange = 0.25f..2.5f)
    }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) { Text("توهج خلف النص", modifier = Modifier.weight(1f)); Switch(st.cineGlow, { st.cineGlow = it }) }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) { Text("زخرفة تحت رقم الآية", modifier = Modifier.weight(1f)); Switch(st.ornament, { st.ornament = it }) }
    // Geometric pattern
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) { Text("نقش هندسي", modifier = Modifier.weight(1f)); Switch(st.geoPattern, { st.geoPattern = it }) }
    // The opacity slider starts at 0.05, so it cannot set the pattern fully transparent.
    if (st.geoPattern) { Lbl("شفافية النقش"); Slider(st.geoOp, { st.geoOp = it }, valueRange = 0.05f..1f) }
    // Ambient audio
    Lbl("الصوت البيئي (يُضاف للفيديو المُصدَّر)")
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) { AMBIENTS.forEach { (k, l) -> FilterChip(selected = st.ambient == k, onClick = { st.ambient = k }, label = { Text(l, fontSize = 11.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth()) }, modifier = Modifier.weight(1f)) } }
    // The volume control is hidden for "silence", and its label shows the 0 to 100 value truncated
    // to a whole percent.
    if (st.ambient != "silence") { Lbl("مستوى الصوت البيئي (${st.ambVol.toInt()}%)"); Slider(st.ambVol, { st.ambVol = it }, valueRange = 0f..100f) }
    // Translation / tafsir
    Lbl("الترجمة أو التفسير تحت الآية")
    Row(verticalAlignment = Alignment.CenterVertically) { Text("إظهار الترجمة"); Spacer(Modifier.weight(1f)); Switch(st.showTrans, { st.showTrans = it }) }
    if (st.showTrans) {
        // The menu's open flag lives in remember inside this branch rather than in StudioState.
        // Turning showTrans off drops it, so the menu starts closed the next time the branch
        // appears.
        var tmenu by remember { mutableStateOf(false) }
        Box(Modifier.fillMaxWidth()) {
            OutlinedButton(onClick = { tmenu = true }, modifier = Modifier.fillMaxWidth().height(46.dp)) {
                // Looks up the display name for the stored id, and falls back to the raw id when
                // TRANS_LANGS has no match.
                Text(TRANS_LANGS.find { it.first == st.transLang }?.second ?: st.transLang, fontSize = 13.sp, maxLines = 1)
            }
            // Capping the height at 420dp keeps a long language list inside a scrolling menu.
            DropdownMenu(expanded = tmenu, onDismissRequest = { tmenu = false }, modifier = Modifier.heightIn(max = 420.dp)) {
                TRANS_LANGS.forEach { (id, name) ->
                    DropdownMenuItem(text = {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(name, fontSize = 13.sp, modifier = Modifier.weight(1f))
                            // A check mark marks the entry whose id equals the current transLang.
                            // Choosing an entry stores its id and closes the menu.
                            if (st.transLang == id) Text("✓", fontSize = 11.sp, color = Dim)
                        }
                    }, onClick = { st.transLang = id; tmenu = false })
                }
            }
        }
        // The count is read from TRANS_LANGS at composition, so it follows the list's size without
        // separate upkeep.
        Text("${TRANS_LANGS.size} ترجمة وتفسير متاحة (من alquran.cloud). النص يأتي كما هو من المصدر.", color = Dim, fontSize = 11.sp, modifier = Modifier.padding(top = 4.dp))
    }
}
