package co.dalreren.native_

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Top-level vals are built once, so every caller shares this one lambda instance. 0xFF8B7355 is
 * ARGB with an alpha byte of 0xFF, so it is fully opaque.
 */
internal val playerBrandTitle: @Composable () -> Unit = {
    Text(
        text = "المحجة القاصدة",
        color = Color(0xFF8B7355),
        fontWeight = FontWeight.SemiBold,
        fontSize = 13.sp
    )
}

/**
 * The RowScope receiver means this can only be passed to a Row-scoped slot, such as a Button's
 * content.
 */
internal val playerHomeIcon: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Filled.Home,
        contentDescription = "Home",
        modifier = Modifier.size(20.dp)
    )
}

internal val playerExploreIcon: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Filled.Search,
        contentDescription = "Explore",
        modifier = Modifier.size(20.dp)
    )
}

internal val playerSavedIcon: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Filled.Favorite,
        contentDescription = "المحفوظات",
        modifier = Modifier.size(20.dp)
    )
}

/**
 * The LazyItemScope receiver limits this to a lazy list item block. fillMaxWidth and 40dp vertical
 * padding centre the empty-state text in a wide band.
 */
internal val playerNoSavedAyahs: @Composable LazyItemScope.() -> Unit = {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 40.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(text = "لم تقم بحفظ أي آية بعد", color = Color(0xFF8B7355))
    }
}

internal val playerReelsTab: @Composable RowScope.() -> Unit = {
    Text("Reels", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 15.sp)
}

/**
 * The alpha byte 0x88 is 136/255, about 53% white, so this label sits dimmer than the opaque White
 * "Reels" label.
 */
internal val playerFeedTab: @Composable RowScope.() -> Unit = {
    Text("Feed", color = Color(0x88FFFFFF), fontSize = 15.sp)
}

internal val playerNoTafsirBadge: @Composable RowScope.() -> Unit = {
    Surface(
        color = Color(0xFF1A1A1A),
        shape = RoundedCornerShape(16.dp)
    ) {
        Text(
            text = "لا يوجد تفسير",
            color = Color.White,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            fontSize = 13.sp
        )
    }
}

/**
 * A null contentDescription makes accessibility services skip this icon. Alpha 0x99 is 153/255,
 * about 60%.
 */
internal val playerCloseIcon: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.Close, null, modifier = Modifier.size(16.dp), tint = Color(0x99FFFFFF))
}

/**
 * It has no scope receiver, so it fits any composable slot, unlike the RowScope entries.
 */
internal val playerSmallSpacer: @Composable () -> Unit = {
    Spacer(modifier = Modifier.height(4.dp))
}

internal val playerLearnMoreLabel: @Composable RowScope.() -> Unit = {
    Text("أعرف أكثر →", color = Gold, fontSize = 11.sp)
}

internal val playerTafsirLabel: @Composable RowScope.() -> Unit = {
    Text("تفسير", color = Color(0x88FFFFFF), fontSize = 12.sp)
}

internal val playerMediumSpacer: @Composable () -> Unit = {
    Spacer(modifier = Modifier.height(6.dp))
}

internal val playerFullTafsirLabel: @Composable RowScope.() -> Unit = {
    Text("كامل", color = Color(0x88FFFFFF), fontSize = 12.sp)
}

internal val playerNoTafsirLabel: @Composable RowScope.() -> Unit = {
    Text("بدون تفسير", color = Color(0x88FFFFFF), fontSize = 12.sp)
}

internal val playerTafsirModeSpacer: @Composable () -> Unit = {
    Spacer(modifier = Modifier.height(4.dp))
}

/**
 * These use default Text styling, so colour and size come from the enclosing slot's content colour
 * and text style.
 */
internal val playerDownloadLabel: @Composable RowScope.() -> Unit = { Text("تحميل") }

internal val playerSaveLabel: @Composable RowScope.() -> Unit = { Text("حفظ") }

internal val playerPerformLabel: @Composable RowScope.() -> Unit = { Text("أداء") }

internal val playerShareLabel: @Composable RowScope.() -> Unit = { Text("مشاركة") }

/**
 * fillMaxWidth is what lets TextAlign.Center take effect. A wrap-content Text would sit at the
 * start regardless.
 */
internal val playerNoRecitationsText: @Composable () -> Unit = {
    Text(
        text = "لم يتم العثور على تلاوات لهذه الآية",
        modifier = Modifier.fillMaxWidth(),
        fontSize = 13.sp,
        color = Color.White,
        textAlign = TextAlign.Center
    )
}

internal val playerTryAgainLabel: @Composable RowScope.() -> Unit = {
    Text("جرّب مرة أخرى", color = Gold)
}

internal val playerLoadingRecitationsLabel: @Composable RowScope.() -> Unit = {
    Text("تحميل تلاوات...", color = Color.White)
}

/**
 * It uses the same 0x88 alpha and 12sp as the secondary labels, so the separator matches them.
 */
internal val playerDotSeparator: @Composable RowScope.() -> Unit = {
    Text(
        "•",
        color = Color(0x88FFFFFF),
        fontSize = 12.sp
    )
}
