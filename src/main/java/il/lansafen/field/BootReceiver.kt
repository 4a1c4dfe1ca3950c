package il.lansafen.field

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationCompat

/**
 * Relaunches the field app after a reboot or an app update when a saved sign-in exists and
 * auto-login and boot auto-start are on. If a background launch is not allowed, a full-screen
 * notification is raised instead.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val action = intent.action ?: return
        if (action !in WAKE_ACTIONS) return
        val creds = try {
            Creds(ctx)
        } catch (e: Exception) {
            Log.w("Hamal360Field", "boot: credentials unreadable", e)
            null
        }
        if (creds == null || !creds.has || !creds.autoLogin || !creds.bootAutostart) {
            Log.i("Hamal360Field", "boot: auto-start off or no saved sign-in — staying out ($action)")
            return
        }
        val run = Intent(ctx, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        if (canStartFromBackground(ctx)) {
            try {
                ctx.startActivity(run)
                Log.i("Hamal360Field", "boot: relaunched after $action")
                return
            } catch (e: Exception) {
                Log.w("Hamal360Field", "boot: direct start refused after $action", e)
            }
        }
        // No direct launch possible: ask the user to open the app through a notification.
        notifyToOpen(ctx, run)
    }

    /**
     * Android 10+ (API 29) restricts activity launches from the background; holding the
     * “draw over other apps” permission lifts that restriction.
     */
    private fun canStartFromBackground(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || Settings.canDrawOverlays(ctx)

    /** Label in the app language, falling back to the system-localized resource. */
    private fun label(ctx: Context, id: Int): String {
        val text = try {
            L.attach(ctx)
            L.t(id)
        } catch (e: Exception) {
            Log.w("Hamal360Field", "boot: language unavailable", e)
            ""
        }
        if (text.isNotBlank()) return text
        return try {
            ctx.getString(id)
        } catch (e: Exception) {
            ""
        }
    }

    private fun notifyToOpen(ctx: Context, launch: Intent) {
        try {
            val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
            nm.createNotificationChannel(
                NotificationChannel(CHAN, label(ctx, R.string.boot_note_title),
                    NotificationManager.IMPORTANCE_HIGH))
            val content = PendingIntent.getActivity(
                ctx, 0, launch,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            nm.notify(
                NOTE_ID,
                NotificationCompat.Builder(ctx, CHAN)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(label(ctx, R.string.boot_note_title))
                    .setContentText(label(ctx, R.string.boot_note_text))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(NotificationCompat.CATEGORY_CALL)
                    .setAutoCancel(true)
                    .setFullScreenIntent(content, true)
                    .setContentIntent(content)
                    .build(),
            )
            Log.i("Hamal360Field", "boot: overlay not granted — raised a notification instead")
        } catch (e: Exception) {
            Log.w("Hamal360Field", "boot: could not notify", e)
        }
    }

    private companion object {
        // Boot and app-update broadcasts, including vendor quick-boot variants.
        val WAKE_ACTIONS = setOf(
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            "android.intent.action.QUICKBOOT_POWERON",
            "com.htc.intent.action.QUICKBOOT_POWERON",
        )
        const val CHAN = "field_boot"
        const val NOTE_ID = 7301
    }
}
