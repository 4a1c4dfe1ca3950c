package il.lansafen.field

/**
 * The logged-in server user's seat, shared across the app.
 */
object ServerSeat {
    @Volatile var id: String? = null      // server profile id; null when not set
    @Volatile var org: String? = null     // org name
    @Volatile var name: String? = null    // server display name
}
