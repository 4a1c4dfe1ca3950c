/*
 * Draws a text button, labelled from the about_close string resource, that sets the shared
 * aboutOpen state to false when pressed.
 */
package il.lansafen.field

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

internal class MainActivityFieldMapClosure4x5x3x1x15x4(
    private val aboutOpen: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // remember keeps one lambda instance across recompositions, so TextButton gets the same
        // onClick each time.
        val closeAbout: () -> Unit = remember {
            { aboutOpen.value = false }
        }
        TextButton(onClick = closeAbout) {
            Text(stringResource(R.string.about_close))
        }
    }
}
