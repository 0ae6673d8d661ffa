/*
 * Lays out six player buttons in one full-width row, with equal gaps between them and centered
 * vertically. Each button is a Ctl given a label, a Boolean flag and an action object built from
 * the same shared state and player.
 */
package co.dalreren.native_

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

internal class PlayerControlsRow(
    private val state: StudioState,
    private val player: Pl,
) {
    @Composable
    operator fun invoke() {
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            Ctl("■", false, PlayerStopAction(state, player))
            Ctl("-5", false, PlayerRewind5Action(player))
            Ctl("⏮", false, PlayerPrevAction(state, player))
            // The label follows state.playing, so this button shows "❚❚" while playing and "▶"
            // otherwise. It is the only button passed true.
            Ctl(if (state.playing) "❚❚" else "▶", true, PlayerPlayPauseAction(state, player))
            Ctl("⏭", false, PlayerNextAction(state, player))
            Ctl("+5", false, PlayerForward5Action(player))
        }
    }
}
