package co.dalreren.native_

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * The escaped symbol renders before the label; 13.sp overrides the inherited text size.
 */
internal val studioUndoLabel: @Composable RowScope.() -> Unit =  { Text("\u21B6 تراجع", fontSize = 13.sp) }
