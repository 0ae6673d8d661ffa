package co.dalreren.native_

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex

private val Dim = Color(0xFF9AB8A8)

@Composable
fun BgTab(st: StudioState) {
    var upMsg by remember { mutableStateOf("") }
    var locked by remember { mutableStateOf<String?>(null) }
    if (upMsg.isNotEmpty()) Text(upMsg, color = Color(0xFFFF8A80), fontSize = 12.sp)
    // The callback clears the pending locked url and shows whatever message it receives.
    UnlockOffer(locked) { msg ->
        locked = null
        upMsg = msg
    }
    MyMediaSection(st)
    Lbl("خلفية افتراضية")
    Card(Modifier.fillMaxWidth().clickable {
        // Clearing both sources selects the default, which is the state this card's border
        // highlights.
        st.bgUrl = null
        st.bgVid = null
    }, colors = CardDefaults.cardColors(containerColor = card), border = if (st.bgUrl == null && st.bgVid == null) BorderStroke(1.dp, gold) else null) { Text("افتراضي — تدرّج فاتح/غامق", modifier = Modifier.padding(10.dp)) }

    Lbl("فيديوهات الخلفية (تظهر في الفيديو المصدَّر، والمعاينة بصورة أولى)")
    // The spinner shows only while nothing has arrived yet. Items already loaded are listed even
    // while bgLoading is still true.
    if (st.bgLoading && st.bgVidItems.isEmpty()) Row(verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
        Spacer(Modifier.width(8.dp))
        Text("جارٍ التحميل…", color = Dim)
    } else if (st.bgVidItems.isEmpty()) Text("لا توجد فيديوهات خلفية متاحة.", color = Dim)
    // Each item is (title, video url, thumbnail url)
    st.bgVidItems.forEach { (title, u, th) ->
        Card(Modifier.fillMaxWidth().padding(vertical = 3.dp).clickable {
            // A locked item leaves the current selection unchanged. It only shows the lock message
            // and hands the url to UnlockOffer.
            if (Plan.locked(u)) {
                upMsg = Plan.lockMsg(u)
                locked = u
            } else {
                // Choosing a video clears any image, so only one background source is ever set.
                st.bgVid = u
                st.bgUrl = null
                upMsg = ""
            }
        }, colors = CardDefaults.cardColors(containerColor = card), border = if (st.bgVid == u) BorderStroke(1.dp, gold) else null) {
            Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Thumb(u, th, true, Modifier.width(54.dp).height(72.dp).clip(RoundedCornerShape(6.dp)))
                Spacer(Modifier.width(10.dp))
                Text((if (Plan.locked(u)) "🔒 " else "🎬 ") + title, Modifier.weight(1f), fontSize = 13.sp)
                if (st.bgVid == u) Text("✓", color = gold)
            }
        }
    }

    Lbl("صور الخلفيات من مكتبة آية ريلز")
    // Same rule as the videos. The empty-state text appears only after loading ends with no
    // images.
    if (st.bgImages.isEmpty()) if (st.bgLoading) Row(verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
        Spacer(Modifier.width(8.dp))
        Text("جارٍ التحميل…", color = Dim)
    } else Text("لا توجد صور.", color = Dim)
    st.bgImages.chunked(3).forEach { row ->
        Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            row.forEach { u ->
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    if (Plan.locked(u)) Text("🔒", Modifier.align(Alignment.TopEnd).padding(4.dp).zIndex(1f), fontSize = 14.sp)
                    Thumb(u, null, false, Modifier.fillMaxWidth().aspectRatio(0.75f).clip(RoundedCornerShape(8.dp)).border(if (st.bgUrl == u) 2.dp else 0.dp, gold, RoundedCornerShape(8.dp)).clickable {
                        if (Plan.locked(u)) {
                            upMsg = Plan.lockMsg(u)
                            locked = u
                        } else {
                            // bgUrl and bgVid are kept mutually exclusive, so choosing an image
                            // clears any video. Both null means the default gradient.
                            st.bgUrl = u
                            st.bgVid = null
                            upMsg = ""
                        }
                    })
                }
            }
            // Pads a short last row with empty weighted slots so every thumbnail keeps a third of
            // the width. For example, 7 images give rows of 3, 3 and 1, and the last row gets 2
            // spacers.
            repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
        }
    }
}
