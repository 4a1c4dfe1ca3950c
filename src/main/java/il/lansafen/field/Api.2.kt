package il.lansafen.field

/** Compass point (one of 16) for a heading in degrees, in the current app language. */
fun headingText(deg: Float): String =
    listOf(L.t(R.string.c_n), L.t(R.string.c_nne), L.t(R.string.c_ne), L.t(R.string.c_ene),
        L.t(R.string.c_e), L.t(R.string.c_ese), L.t(R.string.c_se), L.t(R.string.c_sse),
        L.t(R.string.c_s), L.t(R.string.c_ssw), L.t(R.string.c_sw), L.t(R.string.c_wsw),
        L.t(R.string.c_w), L.t(R.string.c_wnw), L.t(R.string.c_nw), L.t(R.string.c_nnw))[
        (((deg % 360) + 360) % 360f + 11.25f).div(22.5f).toInt() % 16]
