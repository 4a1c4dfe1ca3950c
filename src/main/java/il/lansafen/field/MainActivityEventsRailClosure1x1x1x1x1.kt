/*
 * Tap handler passing the captured JSONObject to onOpen, doing nothing when onOpen is null.
 */
package il.lansafen.field

import androidx.compose.ui.geometry.Offset

import org.json.JSONObject

internal class MainActivityEventsRailClosure1x1x1x1x1(private val onOpen: ((JSONObject) -> Unit)?, private val e: JSONObject) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        onOpen?.invoke(e)
    }
}
