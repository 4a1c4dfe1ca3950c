package il.lansafen.field

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

/** A tap on the channel chip opens the picker when there are channels to move to, else calls the unit. */
internal class MainActivityForcesRailClosure1x2x2x1x2x1(
    private val onMove: (FieldUnit, String) -> Unit,
    private val channels: List<Pair<String, String>>,
    private val menuOpen: MutableState<Boolean>,
    private val onCall: ((FieldUnit) -> Unit)?,
    private val unit: FieldUnit
) : suspend (PointerInputScope) -> Unit {
    override suspend fun invoke(pointerInputScope: PointerInputScope) {
        pointerInputScope.detectTapGestures(onTap = {
            if (channels.isNotEmpty()) menuOpen.value = true else onCall?.invoke(unit)
        })
    }
}
