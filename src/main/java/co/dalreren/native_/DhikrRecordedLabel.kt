/*
 * Shows a one-line Text whose fixed wording depends only on whether mine is true.
 */
package co.dalreren.native_

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable internal fun RowScope.DhikrRecordedLabel(mine: Boolean) = Text(if (mine) "✓ سجّلت ذكرك اليوم" else "ذكرت الله اليوم")
