package il.lansafen.field

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/** A tap on the unit's name shows it on the map. */
internal class MainActivityForcesRailClosure1x2x2x1x1x1(
    private val onShowOnMap: (FieldUnit) -> Unit,
    private val unit: FieldUnit
) : suspend (PointerInputScope) -> Unit {
    override suspend fun invoke(pointerInputScope: PointerInputScope) {
        pointerInputScope.detectTapGestures(onTap = { onShowOnMap(unit) })
    }
}
