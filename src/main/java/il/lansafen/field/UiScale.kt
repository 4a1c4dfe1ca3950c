package il.lansafen.field

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Global UI scale (zoom level) for the field app, observable as Compose state.
 * DEFAULT = 1.00, ranging from [MIN] to [MAX] in steps of [STEP].
 */
object UiScale {
    var value: Float by mutableStateOf(1.0f)    // 1.0 = the design baseline
    const val MIN = 0.80f
    const val MAX = 1.80f
    const val STEP = 0.10f                      // one slider notch
}
