package il.lansafen.field

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Saved sign-in on the tablet, encrypted at rest. Falls back to plain preferences when
 * encrypted storage is unavailable.
 */
class Creds(ctx: Context) {
    private val prefs: SharedPreferences = try {
        val master = MasterKey.Builder(ctx).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        EncryptedSharedPreferences.create(
            ctx, "field_creds", master,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    } catch (e: Exception) {
        Log.w("Hamal360Field", "encrypted prefs unavailable", e)
        ctx.getSharedPreferences("field_creds_plainfallback", Context.MODE_PRIVATE)
    }

    fun save(user: String, pass: String, org: String) {
        prefs.edit().putString("u", user).putString("p", pass).putString("o", org).apply()
    }

    val has: Boolean get() = username.isNotBlank() && password.isNotBlank()
    val username: String get() = prefs.getString("u", "") ?: ""
    val password: String get() = prefs.getString("p", "") ?: ""
    val org: String get() = prefs.getString("o", "") ?: ""
    fun clear() { prefs.edit().remove("u").remove("p").remove("o").apply() }

    /** Optional biometric gate (default off). */
    var biometric: Boolean
        get() = prefs.getBoolean("bio", false)
        set(on) { prefs.edit().putBoolean("bio", on).apply() }

    /** Auto-login on open (default on). */
    var autoLogin: Boolean
        get() = prefs.getBoolean("auto", true)
        set(on) { prefs.edit().putBoolean("auto", on).apply() }

    /**
     * Relaunch the app after a reboot (default on). [BootReceiver] also requires a saved sign-in
     * and auto-login.
     */
    var bootAutostart: Boolean
        get() = prefs.getBoolean("boot", true)
        set(on) { prefs.edit().putBoolean("boot", on).apply() }
}
