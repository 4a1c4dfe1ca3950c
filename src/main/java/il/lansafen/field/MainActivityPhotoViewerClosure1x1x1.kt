package il.lansafen.field

import androidx.compose.ui.geometry.Offset

/** Closes the viewer on a tap. */
internal class MainActivityPhotoViewerClosure1x1x1(
    private val onClose: () -> Unit
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        onClose()
    }
}
