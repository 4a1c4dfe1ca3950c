package il.lansafen.field

import androidx.compose.ui.geometry.Offset

/** Tap handler of a zoom key. */
internal class MainActivityZoomKeyClosure1x1x1(
    private val onClick: () -> Unit,
) : ((Offset) -> Unit) {
    /**
     * The offset is ignored, so a tap anywhere on the key acts alike.
     */
    override fun invoke(offset: Offset) {
        onClick()
    }
}
