package il.lansafen.field

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Menu item label for a code: its name, ticked and bold when it is the current one. */
internal class MainActivityTopStripClosure1x2x4x5x1(
    private val code: String,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            (if (code == L.code) "✓  " else "     ") + (L.NAMES[code] ?: code),
            color = if (code == L.code) Accent else Ink,
            fontSize = 19.sp,
            fontWeight = if (code == L.code) FontWeight.Bold else FontWeight.Normal,
        )
    }
}
