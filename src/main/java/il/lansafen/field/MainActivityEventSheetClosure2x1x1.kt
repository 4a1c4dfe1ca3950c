package il.lansafen.field

import androidx.compose.ui.geometry.Offset

/** Swallows taps so they do not reach what lies beneath. */
internal object MainActivityEventSheetClosure2x1x1 : (Offset) -> Unit {
    override fun invoke(offset: Offset) {}
}
