/*
 * Before composing anything, the activity restores the saved UI scale and installs a crash handler
 * that chains to the one already present. It also records whether a location permission is held
 * and requests any permissions still missing, and only then calls setContent. Hardware keys pass
 * through dispatchKeyEvent: SOS and the channel keys are handled here, and every other key goes to
 * PttKeys.route. App keeps the session in remembered states and shows LoginScreen or Operational
 * depending on whether a token is present. The SOS key and channel stepping act on shared PttKeys
 * state, which the operational screen fills in (raiseSos, channels, live).
 */
package il.lansafen.field

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import il.lansafen.field.car.CarLink
import kotlinx.coroutines.launch

/**
 * The field app's one activity: binds the app language and UI scale, reports crashes to the
 * server, feeds hardware keys (PTT, SOS, channel up / down) to [PttKeys], asks for the location
 * and microphone permissions and shows [App].
 */
class MainActivity : ComponentActivity() {

    /**
     * The callback ignores the grant map and re-reads both location permissions.
     * PttKeys.locationGranted then follows whatever the user chose. The launcher is registered as
     * a field because an activity result launcher has to be registered before the activity starts.
     */
    private val askPerms = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        markLocation()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        L.attach(this)
        // The stored scale is clamped to UiScale's range, so an out-of-range saved value lands on
        // the nearest bound. With nothing saved, the scale is 1.
        UiScale.value = getSharedPreferences("ui", MODE_PRIVATE).getFloat("ui_scale", 1f)
            .coerceIn(UiScale.MIN, UiScale.MAX)
        HostBuildings.init(this)
        // Installed before setContent, so a crash in the first composition is uploaded too.
        reportCrashes()
        // Set here as well as in the permission callback, because that callback never runs when
        // nothing is missing.
        markLocation()
        // Only permissions not yet granted are requested; when all are granted, no dialog appears
        // and askPerms' callback does not fire.
        val missing = PERMS.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) askPerms.launch(missing.toTypedArray())
        setContent { App() }
    }

    override fun onResume() {
        super.onResume()
        // Re-reading the location permission on each resume picks up a grant or revoke made in
        // system settings while the app was away.
        PttKeys.appForeground.value = true
        markLocation()
    }

    override fun onPause() {
        // Cleared before super.onPause, so appForeground is false for the whole time between
        // onPause and the next onResume.
        PttKeys.appForeground.value = false
        super.onPause()
    }

    /** SOS and channel keys first, then the PTT keys through [PttKeys.route]. */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only the initial press acts. Auto-repeats (repeatCount > 0) and ACTION_UP are still
        // consumed below, so holding SOS raises it once.
        val first = event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0
        when (event.keyCode) {
            PttKeys.SOS -> {
                // raiseSos stays null until the operational screen installs it, so an SOS press on
                // the sign-in screen is swallowed without effect.
                if (first) PttKeys.raiseSos?.invoke()
                return true
            }
            PttKeys.CHANNEL_UP, PttKeys.CHANNEL_DOWN -> {
                if (first) stepChannel(if (event.keyCode == PttKeys.CHANNEL_UP) 1 else -1)
                return true
            }
        }
        // Every other key, both down and up, goes to route first; default handling only runs when
        // route does not consume it.
        if (PttKeys.route(event, "activity")) return true
        return super.dispatchKeyEvent(event)
    }

    /** Moves the live PTT client to the next / previous channel of [PttKeys.channels], unless locked. */
    private fun stepChannel(step: Int) {
        // With no live PTT client the step does nothing, but the key is still consumed by
        // dispatchKeyEvent.
        val c = PttKeys.live ?: return
        val list = PttKeys.channels.value
        if (list.isEmpty() || PttKeys.channelLocked.value) return
        // The current channel is matched on slug and host together, with a null host compared as
        // blank, so one slug under two hosts counts as two entries.
        val at = list.indexOfFirst { it.slug == c.channel.value && (it.host ?: "") == (c.channelHost.value ?: "") }
        // floorMod wraps both ways: with 3 channels, index 0 with step -1 gives floorMod(-1, 3) =
        // 2, and index 2 with step +1 gives 0. When the current channel is not in the list, at is
        // -1 and index 0 is chosen whatever the direction.
        val next = list[Math.floorMod((if (at < 0) 0 else at + step), list.size)]
        // A blank host means a channel of the signed-in org (connect); otherwise the client joins
        // it on that host with connectIn.
        if (next.host.isNullOrBlank()) c.connect(next.slug) else c.connectIn(next.host, next.slug)
    }

    private fun markLocation() {
        // Either fine or coarse location is enough to count as granted.
        PttKeys.locationGranted.value =
            checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    /** Sends every uncaught exception to the server (see [CrashUpload]); set again on each start. */
    private fun reportCrashes() {
        val now = Thread.getDefaultUncaughtExceptionHandler()
        // An existing CrashUpload is unwrapped to the handler it wraps, so running onCreate again
        // (for example after a configuration change) does not stack one uploader on another.
        Thread.setDefaultUncaughtExceptionHandler(CrashUpload(applicationContext, (now as? CrashUpload)?.before ?: now))
    }

    private companion object {
        /**
         * Requested together on first start; only the missing ones are asked for.
         */
        val PERMS = listOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.RECORD_AUDIO,
        )
    }
}

/** Uploads an uncaught exception with [Api.reportCrash], then hands it to the [before] handler. */
private class CrashUpload(
    private val app: Context,
    val before: Thread.UncaughtExceptionHandler?,
) : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(thread: Thread, e: Throwable) {
        // The whole upload sits in runCatching, so a failing version lookup or upload cannot throw
        // out of the handler and skip the hand-off below.
        runCatching {
            // longVersionCode is truncated to Int for the report.
            val code = app.packageManager.getPackageInfo(app.packageName, 0).longVersionCode.toInt()
            Api.reportCrash(thread.name, e, PttKeys.seatId ?: ServerSeat.id, code)
            // Give the upload a moment before the process goes down.
            if (before != null) Thread.sleep(1500)
        }
        // Runs even when the upload failed, so the previous handler's behaviour still follows
        // every crash.
        before?.uncaughtException(thread, e)
    }
}

/**
 * The app root: holds the session (token, tenant, username, display name, modules, venue).
 * Signs in by itself from a saved sign-in when auto-login is on; without a token it shows
 * [LoginScreen], with one the operational screen.
 */
@Composable
fun App() {
    val ctx = LocalContext.current
    // Remembered so the saved sign-in is read once per composition of App, not on every
    // recomposition.
    val creds = remember { Creds(ctx) }
    // A null token alone decides between the sign-in screen and the operational screen.
    val tokenState = remember { mutableStateOf<String?>(null) }
    val tenantState = remember { mutableStateOf("") }
    val usernameState = remember { mutableStateOf("") }
    val whoState = remember { mutableStateOf("") }
    val modulesState = remember { mutableStateOf<Set<String>>(emptySet()) }
    val venueState = remember { mutableStateOf(false) }
    val noticeState = remember { mutableStateOf("") }
    // Built once with the session states and passed both to the auto-login effect and to
    // LoginScreen, so both paths share one callback. Its arguments are token, tenant, username,
    // display name, modules and venue, in that order.
    val onDone = remember {
        MainActivityAppClosure2x3x1(tenantState, usernameState, whoState, modulesState, venueState, tokenState)
    }

    // Auto-login with the saved sign-in.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so it runs once per composition of App. With no saved sign-in, or
        // auto-login off, the sign-in screen simply stays.
        if (!creds.has || !creds.autoLogin) return@LaunchedEffect
        val r = io(MainActivityAppRClosure1x1(creds))
        r.onSuccess { (session, tenant) ->
            onDone(session.token, session.tenant, session.username, session.displayName, tenant.modules, tenant.isVenue)
        }
        // A 4xx from the server means the saved credentials were refused (for example 401 gives
        // saved_pass_rejected). Any other failure, such as a 503 or no network, gives err_connect.
        r.onFailure { e ->
            noticeState.value = if (e is Api.ApiError && e.code in 400..499) L.t(R.string.saved_pass_rejected)
            else L.t(R.string.err_connect)
        }
    }
    // Signed out: the car screen and the hardware keys lose the session.
    val signedOut = tokenState.value == null
    // Keyed on the signed-out flag, so it runs on each transition. It also runs at first
    // composition, when the token is still null, clearing CarLink and PttKeys.live once at start.
    LaunchedEffect(signedOut) {
        if (signedOut) {
            CarLink.clear()
            PttKeys.live = null
        }
    }

    // The platform density is captured before the provider below replaces it, so the scale
    // multiplies the real density rather than an already scaled one.
    val base = LocalDensity.current
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Accent, onPrimary = Ground, background = Ground, onBackground = Ink,
            surface = Surface1, onSurface = Ink, surfaceVariant = Surface2, onSurfaceVariant = Muted, error = Alert,
        ),
    ) {
        CompositionLocalProvider(
            LocalLayoutDirection provides if (L.rtl) LayoutDirection.Rtl else LayoutDirection.Ltr,
            LocalDensity provides Density(base.density * UiScale.value, base.fontScale),
        ) {
            // Rebuilt on each recomposition from the remembered creds and session states.
            val logout = MainActivityAppClosure2x1(ctx, creds, tokenState, tenantState, whoState, modulesState)
            val t = tokenState.value
            Box(Modifier.fillMaxSize().background(Ground)) {
                if (t == null) {
                    LoginScreen(creds, noticeState.value, onDone)
                } else {
                    Operational(
                        token = t,
                        tenant = tenantState.value,
                        username = usernameState.value,
                        who = whoState.value,
                        modules = modulesState.value,
                        venue = venueState.value,
                        onLogout = logout,
                    )
                }
            }
        }
    }
}

/**
 * The sign-in screen: brand, user / password / org fields (and the OTP once the server asks
 * for it), the remember / biometric / boot options, the language row and the sign-in button.
 * [notice] is an error to show from the start ("" for none).
 */
@Composable
fun LoginScreen(
    creds: Creds,
    notice: String,
    onDone: (String, String, String, String, Set<String>, Boolean) -> Unit,
) {
    // Sign-in work launched from this scope runs in the Ui context and is cancelled when the
    // screen leaves the composition.
    val scope = rememberCoroutineScope { Ui }
    val ctx = LocalContext.current
    // Loaded once; it may be null, in which case the Canvas draws nothing.
    val logo = remember { ctx.getDrawable(R.drawable.logo_shield) }
    val userState = remember { mutableStateOf(creds.username) }
    val passState = remember { mutableStateOf("") }
    val otpState = remember { mutableStateOf("") }
    val orgState = remember { mutableStateOf(creds.org) }
    val busyState = remember { mutableStateOf(false) }
    val rememberState = remember { mutableStateOf(creds.autoLogin) }
    val bioState = remember { mutableStateOf(creds.biometric) }
    val bootState = remember { mutableStateOf(creds.bootAutostart) }
    val needOtpState = remember { mutableStateOf(false) }
    // Keyed on notice, so a new notice from App replaces the shown error, while errors set here
    // persist across recompositions.
    val errState = remember(notice) { mutableStateOf(notice) }

    Box(Modifier.fillMaxSize().background(Ground), contentAlignment = Alignment.Center) {
        Column(
            Modifier.widthIn(max = 440.dp).fillMaxWidth().verticalScroll(rememberScrollState()).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Any drawable kind (shape, vector, bitmap): drawn through its own draw().
            Canvas(Modifier.size(72.dp)) {
                // Bounds are set in pixels on every draw, so the drawable fills the 72 dp square
                // at any density or UI scale.
                logo?.setBounds(0, 0, size.width.toInt(), size.height.toInt())
                drawIntoCanvas { c -> logo?.draw(c.nativeCanvas) }
            }
            Text(L.t(R.string.brand), color = Ink, fontSize = 28.sp, fontWeight = FontWeight.Bold)
            Text(L.t(R.string.tagline), color = Muted, fontSize = 14.sp)
            Spacer(Modifier.height(6.dp))
            LoginField(userState, L.t(R.string.field_user))
            LoginField(passState, L.t(R.string.field_pass), secret = true)
            LoginField(orgState, L.t(R.string.field_org))
            // The OTP field only appears once needOtpState turns true, which loginScreenLogin can
            // set through the state it is given.
            if (needOtpState.value) LoginField(otpState, L.t(R.string.field_otp), digits = true)

            Button(
                onClick = {
                    if (!busyState.value) {
                        busyState.value = true
                        errState.value = ""
                        scope.launch {
                            loginScreenLogin(userState, passState, otpState, orgState, busyState, creds, onDone,
                                rememberState, needOtpState, errState)
                        }
                    }
                },
                enabled = !busyState.value,
                modifier = Modifier.fillMaxWidth().heightIn(min = TAP),
            ) {
                Text(L.t(R.string.btn_signin), fontSize = 17.sp, fontWeight = FontWeight.Bold)
            }
            if (errState.value.isNotBlank()) {
                Text(errState.value, color = Alert, fontSize = 14.sp)
            }

            LoginOption(L.t(R.string.opt_autologin), rememberState.value, ScreenToggleRemember(rememberState))
            LoginOption(L.t(R.string.opt_biometric), bioState.value, ScreenToggleBio(creds, bioState))
            // Unlike the other two options, this one writes straight to creds on every flip, with
            // no sign-in needed.
            LoginOption(L.t(R.string.opt_boot_autostart), bootState.value) {
                bootState.value = !bootState.value
                creds.bootAutostart = bootState.value
            }

            Text(L.t(R.string.lang_title), color = Muted, fontSize = 13.sp, modifier = Modifier.fillMaxWidth())
            // Languages are laid out four per row; with six codes the rows hold 4 and 2, and
            // weight(1f) makes the two in the short row wider.
            for (line in L.SUPPORTED.chunked(4)) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    for (c in line) {
                        val on = c == L.code
                        Box(
                            Modifier.weight(1f).heightIn(min = TAP)
                                .background(if (on) Accent else Surface2, MaterialTheme.shapes.small)
                                .pointerInput(c) { detectTapGestures(onTap = MainActivityLoginScreenClosure1x1x1x1x1x1x1(c)) },
                            contentAlignment = Alignment.Center,
                        ) {
                            // Falls back to the raw code when NAMES has no display name for it.
                            Text(L.NAMES[c] ?: c, color = if (on) Ground else Ink, fontSize = 13.sp)
                        }
                    }
                }
            }
        }
    }
}

/** One sign-in text field. */
@Composable
private fun LoginField(state: MutableState<String>, label: String, secret: Boolean = false, digits: Boolean = false) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
        keyboardOptions = KeyboardOptions(
            keyboardType = when {
                // secret is checked first, so a field marked both secret and digits gets the text
                // password keyboard. digits alone gives a numeric password keyboard, but the text
                // stays unmasked because masking follows secret only.
                secret -> KeyboardType.Password
                digits -> KeyboardType.NumberPassword
                else -> KeyboardType.Text
            },
        ),
        modifier = Modifier.fillMaxWidth(),
    )
}

/** One on / off option row; a tap anywhere on the row flips it. */
@Composable
private fun LoginOption(label: String, on: Boolean, onTap: (Offset) -> Unit) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = TAP).pointerInput(Unit) { detectTapGestures(onTap = onTap) },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null onCheckedChange makes the Switch display-only; the row's tap detector is the only
        // way to flip it.
        Switch(checked = on, onCheckedChange = null)
        Spacer(Modifier.width(12.dp))
        Text(label, color = Ink, fontSize = 15.sp)
    }
}
