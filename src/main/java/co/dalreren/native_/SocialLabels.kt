package co.dalreren.native_

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val socialFollowTikTokLabel: @Composable RowScope.() -> Unit =  { Text("تابع على تيك توك") }

/**
 * Same text as socialFacebookFollowedLabel, but kept as a separate instance.
 */
internal val socialTikTokFollowedLabel: @Composable RowScope.() -> Unit =  { Text("تمت المتابعة") }

internal val socialFollowFacebookLabel: @Composable RowScope.() -> Unit =  { Text("تابع على فيسبوك") }

internal val socialFacebookFollowedLabel: @Composable RowScope.() -> Unit =  { Text("تمت المتابعة") }

/**
 * Only this label sets its own color, Dim; the others inherit it.
 */
internal val socialLaterLabel: @Composable RowScope.() -> Unit =  { Text("لاحقاً", color = Dim) }
