package il.lansafen.field

import androidx.compose.runtime.MutableState
import kotlin.Pair
import kotlin.Triple

internal class RouteRequest(
    private val token: String,
    private val src: Pair<Double, Double>,
    private val dst: Triple<Double, Double, String>,
    private val routeFrom: MutableState<Pair<Double, Double>?>,
    private val myBearing: MutableState<Float?>,
) {
    /**
     * Route leg src→dst. The current bearing is sent only when no
     * route origin is set.
     */
    suspend fun fetch(): Route? = Api.route(
        token,
        src.first, src.second,
        dst.first, dst.second,
        if (routeFrom.value == null) myBearing.value else null,
    )
}
