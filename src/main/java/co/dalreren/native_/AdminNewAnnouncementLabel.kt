/*
 * Shows the label "+ new ad", using a full-width plus sign, as row content.
 */
package co.dalreren.native_

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.AdminNewAnnouncementLabel() {
        Text("＋ إعلان جديد")
}
