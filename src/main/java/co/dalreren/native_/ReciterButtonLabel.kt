/*
 * Labels one reciter option: when rc equals r, the name gets a leading check mark and gold colour;
 * otherwise it is plain white.
 */
package co.dalreren.native_

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

@Composable
internal fun RowScope.ReciterButtonLabel(rc: Reciter, r: Reciter) =
    Text(
        (if (rc == r) "✓ " else "") + rc.name,
        color = if (rc == r) gold else Color.White,
        modifier = Modifier.fillMaxWidth(),
    )
