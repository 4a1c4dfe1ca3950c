/*
 * Composable that shows a "Close" text button, which sets the held boolean state to false when
 * clicked.
 */
package il.lansafen.field

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class MainActivityFieldMapClosure4x5x3x1x14x4(
    private val dispOpenState: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // remember keeps the same click lambda across recompositions.
        TextButton(onClick = remember { { dispOpenState.value = false } }) { Text("Close") }
    }
}
