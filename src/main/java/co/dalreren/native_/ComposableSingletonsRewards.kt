package co.dalreren.native_

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Empty content that draws nothing, shared so every caller passes the same instance.
 */
internal val rewardsLambda1: @Composable () -> Unit =  {  }

/**
 * The RowScope receiver lets this serve as the content of a Row-based slot.
 */
internal val rewardsLambda2: @Composable RowScope.() -> Unit =  { Text("نعم! أريد تفعيلها الآن") }

internal val rewardsLambda3: @Composable RowScope.() -> Unit =  { Text("تمت الإشاعة") }

internal val rewardsLambda4: @Composable RowScope.() -> Unit =  { Text("رغبتي أولاً") }

internal val rewardsLambda5: @Composable () -> Unit =  {  }

internal val rewardsLambda6: @Composable RowScope.() -> Unit =  { Text("افتح هذه الخلفية بالنقاط") }
