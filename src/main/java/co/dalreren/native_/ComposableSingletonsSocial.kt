package co.dalreren.native_

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val socialLambda1: @Composable RowScope.() -> Unit =  { Text("تابع على تيك توك") }

/**
 * Same text as socialLambda4, but kept as a separate instance.
 */
internal val socialLambda2: @Composable RowScope.() -> Unit =  { Text("تمت المتابعة") }

internal val socialLambda3: @Composable RowScope.() -> Unit =  { Text("تابع على فيسبوك") }

internal val socialLambda4: @Composable RowScope.() -> Unit =  { Text("تمت المتابعة") }

/**
 * Only this label sets its own color, Dim; the others inherit it.
 */
internal val socialLambda5: @Composable RowScope.() -> Unit =  { Text("لاحقاً", color = Dim) }
