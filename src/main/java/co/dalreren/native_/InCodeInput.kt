/*
 * A text callback that passes setInCode the input cut to its first 12 characters.
 */
package co.dalreren.native_

import androidx.compose.runtime.MutableState

class InCodeInput(
  private val inCode: MutableState<String?>
) : (String) -> Unit {
  override fun invoke(it: String) {
    setInCode(inCode, it.take(12))
  }
}
