package il.lansafen.field

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

/**
 * Downloads + caches speaker photos. Keyed by device_id; persisted under
 * filesDir/speaker_photos with an ETag sidecar so repeat fetches are
 * conditional. Returned bitmap is already downsampled.
 */
object SpeakerPhotos {
    private val cache = ConcurrentHashMap<String, Bitmap>()

    // Negative cache: device_id -> epoch-ms of the last attempt that showed
    // no photo (404, or a 200 whose body did not decode). Within RECHECK_MS
    // fetch() returns the in-memory copy, if any, without any network.
    private val misses = ConcurrentHashMap<String, Long>()

    // Positive-freshness cache: device_id -> epoch-ms of the last successful
    // 200/304 validation. Within RECHECK_MS the cached bitmap is returned
    // with no network at all.
    private val validated = ConcurrentHashMap<String, Long>()
    private const val RECHECK_MS = 5 * 60_000L

    /**
     * Expired entries are removed here, so each map holds only live windows.
     */
    private fun fresh(m: ConcurrentHashMap<String, Long>, id: String): Boolean {
        val at = m[id] ?: return false
        if (System.currentTimeMillis() - at < RECHECK_MS) return true
        m.remove(id)
        return false
    }

    /** In-memory-only lookup (synchronous, safe on the main thread). */
    fun cached(deviceId: String?): Bitmap? = deviceId?.let { cache[it] }

    private fun dir(ctx: Context) = File(ctx.filesDir, "speaker_photos").apply { mkdirs() }

    /**
     * Hashing turns any device_id into a 40-character hex file name with no path separators.
     */
    private fun key(deviceId: String): String =
        MessageDigest.getInstance("SHA-1").digest(deviceId.toByteArray())
            .joinToString("") { "%02x".format(it) }

    private fun imgFile(ctx: Context, id: String) = File(dir(ctx), "${key(id)}.img")
    private fun tagFile(ctx: Context, id: String) = File(dir(ctx), "${key(id)}.etag")

    /** Conditional fetch: 304 -> disk/memory copy, 200 -> replace, 404 -> none. */
    fun fetch(ctx: Context, deviceId: String, token: String?): Bitmap? {
        cache[deviceId]?.takeIf { fresh(validated, deviceId) }?.let { return it }
        if (fresh(misses, deviceId)) return cache[deviceId]
        val img = imgFile(ctx, deviceId)
        val tag = tagFile(ctx, deviceId)
        // Seed memory from the disk copy when nothing is cached yet.
        val current = cache[deviceId]
            ?: img.takeIf { it.isFile }?.let { f ->
                runCatching { f.readBytes() }.getOrNull()?.let(::decode)?.also {
                    cache[deviceId] = it
                }
            }
        // With no token, serve whatever disk or memory copy exists.
        if (token.isNullOrBlank()) return current
        val etag = tag.takeIf { it.isFile }?.runCatching { readText().trim() }?.getOrNull()
        // The ETag is sent only when a bitmap is in hand, so a 304 can never leave the caller with
        // nothing to show.
        val res = Api.speakerPhoto(token, deviceId, if (current != null) etag else null)
        return when (res.status) {
            304 -> {
                validated[deviceId] = System.currentTimeMillis()
                current
            }
            200 -> {
                decode(res.bytes)?.also { bmp ->
                    runCatching {
                        // decode succeeded, so bytes are non-null. A failed disk write still
                        // updates memory.
                        img.writeBytes(res.bytes!!)
                        // Drop an old sidecar so a stale tag is never sent.
                        res.etag?.let { tag.writeText(it) } ?: tag.delete()
                    }
                    cache[deviceId] = bmp
                    validated[deviceId] = System.currentTimeMillis()
                } ?: run {
                    // 200 with an empty/undecodable body: remember the miss
                    // so it isn't re-downloaded until RECHECK_MS has passed.
                    misses[deviceId] = System.currentTimeMillis()
                    current
                }
            }
            404 -> {
                img.delete()
                tag.delete()
                cache.remove(deviceId)
                misses[deviceId] = System.currentTimeMillis()
                null
            }
            else -> current
        }
    }

    private fun decode(bytes: ByteArray?): Bitmap? {
        if (bytes == null || bytes.isEmpty()) return null
        return runCatching {
            // Pre-size with inSampleSize to keep memory sane on phones.
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // Bounds-only pass fills outWidth/outHeight without allocating pixels.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
            var sample = 1
            // Halve while the next halving keeps both sides at 256 or more. For 1024x768, sample
            // becomes 2 (512x384 decoded), since 768/4 is 192. If the bounds could not be read,
            // sizes are negative and sample stays 1.
            while (opts.outWidth / (sample * 2) >= 256 &&
                opts.outHeight / (sample * 2) >= 256) sample *= 2
            BitmapFactory.decodeByteArray(
                bytes, 0, bytes.size,
                BitmapFactory.Options().apply { inSampleSize = sample },
            )
        }.getOrNull()
    }
}
