package il.lansafen.field

/**
 * Pure rules for choosing and validating directory bases and relay endpoints.
 */
object DirRules {

    /** Directory bases, in the order they are tried. */
    const val MOKED = "https://moked.fieldnet.example/api"
    const val CIVIL = "https://civil.fieldnet.example/api"
    val DIRECTORY_ORDER = listOf(MOKED, CIVIL)

    /** Hosts the app may ever contact as a directory base. */
    val ALLOWED_HOSTS = setOf("moked.fieldnet.example", "civil.fieldnet.example")

    /** Fallback relay endpoint, used when neither the fetched nor the cached relay passes [sanitizeRelay]. */
    const val LEGACY_RELAY = "wss://ptt.fieldnet.example/ws"

    /** Relay hosts must sit under this domain. */
    private const val RELAY_DOMAIN = ".fieldnet.example"

    /** Sources allowed to set a directory base via [acceptResolve]. */
    val TRUSTED_SOURCES = setOf("local", "home", "peer")

    /**
     * Reduces a directory base to its canonical form "https://<host>/api", or null.
     * Accepts only scheme https, an allowlisted host, port 443 or absent, path exactly /api,
     * and no userinfo/query/fragment; trailing slashes are dropped before checking.
     */
    fun sanitizeBase(raw: String?): String? {
        val s = raw?.trim()?.trimEnd('/')?.ifEmpty { return null } ?: return null
        val u = runCatching { java.net.URI(s) }.getOrNull() ?: return null
        if (!"https".equals(u.scheme, ignoreCase = true)) return null
        val host = u.host?.lowercase() ?: return null
        if (host !in ALLOWED_HOSTS) return null
        if (u.port != -1 && u.port != 443) return null
        if (u.rawUserInfo != null || u.rawQuery != null || u.rawFragment != null) return null
        if (u.rawPath != "/api") return null
        return "https://$host/api"
    }

    /** Sanitized base from a trusted source, else null. */
    fun acceptResolve(source: String?, apiBase: String?): String? =
        if (source != null && source in TRUSTED_SOURCES) sanitizeBase(apiBase) else null

    /**
     * Relay gate: wss, host under [RELAY_DOMAIN], no userinfo/fragment → the trimmed
     * input as given, else null.
     */
    fun sanitizeRelay(raw: String?): String? {
        val s = raw?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val u = runCatching { java.net.URI(s) }.getOrNull() ?: return null
        if (!"wss".equals(u.scheme, ignoreCase = true)) return null
        if (!(u.host?.lowercase()?.endsWith(RELAY_DOMAIN) ?: return null)) return null
        if (u.rawUserInfo != null || u.rawFragment != null) return null
        return s
    }

    /** Cache key for one directory's relay slot, namespaced with a `relay_ws|` prefix. */
    fun relayCacheKey(base: String) = "relay_ws|$base"

    /** Fetched relay if it passes [sanitizeRelay], else the cached one if it passes, else [LEGACY_RELAY]. */
    fun pickRelay(fetched: String?, cachedForBase: String?): String =
        sanitizeRelay(fetched) ?: sanitizeRelay(cachedForBase) ?: LEGACY_RELAY

    /** The legacy secret may only be sent to the [MOKED] directory. */
    fun legacySecretAllowed(base: String) = base == MOKED

    /** Consecutive failures after which [Streak.fail] reports a trip. */
    const val FAIL_THRESHOLD = 3
    class Streak(private val threshold: Int = FAIL_THRESHOLD) {
        private var n = 0
        @Synchronized fun fail(): Boolean {
            n++
            if (n >= threshold) { n = 0; return true }
            return false
        }
        @Synchronized fun ok() { n = 0 }
    }

    /** Minimum interval between passes of a [Gate]. */
    const val MIN_INTERVAL_MS = 60_000L

    /** Timeout for a resolve call, in seconds. */
    const val RESOLVE_TIMEOUT_S = 4L

    /**
     * Lets at most one call through per [minIntervalMs], measured with the injected clock.
     */
    class Gate(
        private val minIntervalMs: Long,
        private val clock: () -> Long,
    ) {
        private var last: Long? = null
        @Synchronized fun tryPass(): Boolean {
            val now = clock()
            val l = last
            if (l != null && now - l < minIntervalMs) return false
            last = now
            return true
        }
    }

    /**
     * Failover policy: try the next directory only on connect failures (negative codes)
     * or server errors (5xx). 4xx is an answer and does not fail over.
     */
    fun shouldTryNext(httpCode: Int): Boolean = httpCode < 0 || httpCode >= 500
}
