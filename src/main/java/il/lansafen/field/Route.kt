package il.lansafen.field

/**
 * A drawn route between two points. `points` are (lat,lng) pairs forming the line to draw;
 * `distanceM` / `durationS` are the route's distance in metres and duration in seconds.
 */
data class Route(val points: List<Pair<Double, Double>>, val distanceM: Int, val durationS: Int) {
    val distanceText: String
        get() = if (distanceM >= 1000) L.t(R.string.dist_km, "%.1f".format(distanceM / 1000.0)) else L.t(R.string.dist_m, distanceM)
    val etaText: String
        get() = L.t(R.string.dur_min, maxOf(1, (durationS + 30) / 60))
}
