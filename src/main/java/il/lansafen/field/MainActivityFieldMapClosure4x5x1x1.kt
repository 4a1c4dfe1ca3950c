package il.lansafen.field

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/** Closes the layers panel and opens Android settings; shows a toast if that is blocked. */
internal class MainActivityFieldMapClosure4x5x1x1(
    private val context: Context,
    private val layersOpen: MutableState<Boolean>,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        layersOpen.value = false
        // The panel closes even if settings fail to open; a false result shows the toast instead.
        if (!openAndroidSettings(context))
            Toast.makeText(context, "Settings blocked on this device", Toast.LENGTH_LONG).show()
    }
}
