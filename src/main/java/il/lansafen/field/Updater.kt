package il.lansafen.field

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.io.copyTo
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Self-updater. Asks the server whether a newer build is out; if so downloads the APK
 * to app cache, verifies sha256, and opens the system installer.
 *
 * Best-effort throughout: no network, no manifest, sha mismatch, or download failure
 * → log it and do nothing; the currently installed build keeps running.
 */
object Updater {
    private const val TAG = "Hamal360Update"
    private const val PKG = "il.lansafen.field"
    private val PUBLIC get() = Api.BASE

    // Download client for large APK files: longer connect/read/call timeouts than the
    // shared API client, and no pings.
    private val dlHttp: OkHttpClient by lazy {
        Api.http.newBuilder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(180, TimeUnit.SECONDS)
            .callTimeout(15, TimeUnit.MINUTES)
            .pingInterval(0, TimeUnit.SECONDS)
            .build()
    }

    // One download at a time: a double-launch or a duplicate push must not spawn two
    // writers into the same target file.
    private val downloading = AtomicBoolean(false)

    /** Returns the manifest if a newer build is available, else null. */
    fun check(currentCode: Int, tenant: String, deviceId: String): JSONObject? {
        val model = Build.MODEL
        val url = "$PUBLIC/public/update-manifest?package=$PKG" +
            "&current_code=$currentCode" +
            "&device_model=${enc(model)}&device_id=${enc(deviceId)}&tenant_id=${enc(tenant)}"
        return try {
            Api.http.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                if (!resp.isSuccessful) return null
                val man = JSONObject(resp.body?.string().orEmpty())
                if (!man.optBoolean("available")) null else man
            }
        } catch (e: Throwable) {
            Log.i(TAG, "check failed: ${e.message}")
            null
        }
    }

    /** Downloads + verifies the manifest's APK, then hands it to the system installer.
     *  Returns true once the installer was handed the verified APK; false otherwise. */
    fun download(ctx: Context, man: JSONObject): Boolean {
        // Self-update only proceeds in a build that declares REQUEST_INSTALL_PACKAGES.
        // If the permission lookup itself throws, treat it as not permitted.
        val canInstall = ctx.packageManager.canRequestPackageInstalls()
        if (!canInstall) {
            val selfUpdate = runCatching {
                ctx.packageManager
                    .getPackageInfo(ctx.packageName, PackageManager.GET_PERMISSIONS)
                    .requestedPermissions
                    ?.contains(Manifest.permission.REQUEST_INSTALL_PACKAGES)
            }.getOrNull()
            if (selfUpdate != true) {
                Log.i(TAG, "self-update not permitted here; Play keeps this build current")
                return false
            }
            // Permission declared but not granted: open the system settings page for it.
            Log.w(TAG, "update available but install permission not granted; prompting")
            runCatching {
                ctx.startActivity(
                    Intent(
                        android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${ctx.packageName}"),
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }.onFailure { Log.w(TAG, "cannot open install-permission settings", it) }
            return false
        }
        val url = man.optString("apk_url").ifBlank { return false }
        val expectSha = man.optString("sha256").lowercase()
        val code = man.optInt("version_code")
        if (expectSha.isBlank()) {
            Log.w(TAG, "manifest for $code has no sha256; not downloading")
            return false
        }
        val fullUrl = if (url.startsWith("http")) url else PUBLIC.removeSuffix("/api") + url

        val dir = File(ctx.cacheDir, "updates").apply { mkdirs() }
        val apk = File(dir, "update.apk")
        if (!downloading.compareAndSet(false, true)) {
            Log.i(TAG, "download already in progress; ignoring duplicate push")
            return false
        }
        return try {
            // Retry the download a few times with backoff: a flaky mobile link may drop the
            // connection mid-stream, so we re-fetch from scratch (the target file is truncated
            // on each attempt) instead of failing on one transient drop.
            var ok = false
            var lastErr: String? = null
            for (attempt in 1..3) {
                ok = try {
                    dlHttp.newCall(Request.Builder().url(fullUrl).build()).execute().use { r ->
                        if (!r.isSuccessful) {
                            Log.w(TAG, "download http ${r.code}")
                            false
                        } else {
                            apk.outputStream().use { out -> r.body!!.byteStream().copyTo(out) }
                            true
                        }
                    }
                } catch (e: Throwable) {
                    lastErr = e.message; Log.w(TAG, "download attempt $attempt failed: ${e.message}"); false
                }
                if (ok) break                 // a complete download — go verify it
                Thread.sleep(2000L * attempt) // back off, then retry
            }
            if (!ok) { Log.w(TAG, "download gave up: $lastErr"); apk.delete(); return false }

            // Verify the download against the manifest's sha256.
            val got = sha256(apk)
            if (got != expectSha) {
                Log.w(TAG, "sha mismatch for $code: got $got want $expectSha"); apk.delete(); return false
            }

            Log.i(TAG, "update $code ready (${apk.length()} b), asking to install")
            install(ctx, apk)
            true
        } catch (e: Throwable) {
            Log.w(TAG, "download failed: ${e.message}"); false
        } finally {
            downloading.set(false)
        }
    }

    private fun install(ctx: Context, apk: File) {
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.updates", apk)
        ctx.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    private fun sha256(f: File): String {
        val dg = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { s ->
            val buf = ByteArray(65536)
            while (true) { val n = s.read(buf); if (n <= 0) break; dg.update(buf, 0, n) }
        }
        return dg.digest().joinToString("") { "%02x".format(it) }
    }

    private fun enc(v: String): String = java.net.URLEncoder.encode(v, "UTF-8")
}
