package il.lansafen.field

import androidx.compose.ui.geometry.Offset

/** Tap callback that selects [c] in [L]. */
internal class MainActivityLoginScreenClosure1x1x1x1x1x1x1(private val c: String) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        L.set(c)
    }
}
