/*
 * Builds the two items of a column-scoped dropdown as a composable function object; both reset the
 * shared confirmOut flag to false, and only the first also calls doLogout.
 */
package il.lansafen.field

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

// меню подтверждения выхода: выйти или отменить (оба пункта прячут окно)
internal class MainActivityFieldMapClosure4x5x3x1x16x1x4(
    private val doLogout: () -> Unit,
    private val confirmOut: MutableState<Boolean>
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // remember keyed on doLogout keeps this click lambda across recompositions and rebuilds it
        // only when a different doLogout arrives.
        DropdownMenuItem(
            text = { Text("Выйти") },
            onClick = remember(doLogout) {
                {
                    // The flag is cleared before doLogout runs, so it is already false even if
                    // doLogout throws.
                    confirmOut.value = false
                    doLogout()
                }
            },
            modifier = Modifier.heightIn(min = TAP)
        )
        DropdownMenuItem(
            text = { Text("Отмена") },
            onClick = remember {
                {
                    confirmOut.value = false
                }
            },
            modifier = Modifier.heightIn(min = TAP)
        )
    }
}
