package co.dalreren.native_

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Empty content that draws nothing, shared so every caller passes the same instance.
 */
internal val rewardsOfferEmptySlot: @Composable () -> Unit =  {  }

/**
 * The RowScope receiver lets this serve as the content of a Row-based slot.
 */
internal val rewardsActivateNowLabel: @Composable RowScope.() -> Unit =  { Text("نعم! أريد تفعيلها الآن") }

internal val rewardsSharedLabel: @Composable RowScope.() -> Unit =  { Text("تمت الإشاعة") }

internal val rewardsWishFirstLabel: @Composable RowScope.() -> Unit =  { Text("رغبتي أولاً") }

internal val rewardsUnlockEmptySlot: @Composable () -> Unit =  {  }

internal val rewardsUnlockWithPointsLabel: @Composable RowScope.() -> Unit =  { Text("افتح هذه الخلفية بالنقاط") }
