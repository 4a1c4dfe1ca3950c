/*
 * Runs a login attempt on the IO dispatcher, then applies its result to Compose state back in the
 * caller's context. On success it saves or clears stored credentials according to the remember
 * flag and passes session and tenant data to onDone. On failure it turns the error into a message
 * in errState and sets needOtpState when the server asks for a one-time code.
 */
package il.lansafen.field

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loginScreenLogin(userState: MutableState<String>, passState: MutableState<String>, otpState: MutableState<String>, orgState: MutableState<String>, busyState: MutableState<Boolean>, creds: Creds, onDone: (String, String, String, String, Set<String>, Boolean) -> Unit, rememberState: MutableState<Boolean>, needOtpState: MutableState<Boolean>, errState: MutableState<String>) {
    val result = withContext(Dispatchers.IO) {
        loginAttempt(userState, passState, otpState, orgState)
    }
    // Cleared before either branch, so the busy state ends after both success and failure.
    busyState.value = false
    result.onSuccess { (session, tenant) ->
        creds.autoLogin = rememberState.value
        if (rememberState.value) {
            // Username and organisation are trimmed before saving; the password is stored exactly
            // as typed.
            creds.save(userState.value.trim(), passState.value, orgState.value.trim())
        } else {
            creds.clear()
        }
        onDone(session.token, session.tenant, session.username, session.displayName, tenant.modules, tenant.isVenue)
    }
    result.onFailure { e ->
        val ae = e as? Api.ApiError
        // Map the server's error detail / status code to a localized message.
        if (ae?.detail == "requires_otp") {
            // The OTP detail is checked before the 401 code, so a request for a code is never
            // shown as bad credentials.
            needOtpState.value = true
            errState.value = L.t(R.string.err_need_otp)
        } else if (ae != null && ae.code == 401) {
            errState.value = L.t(R.string.err_bad_creds)
        } else if (ae?.detail == "no_field_seat") {
            // Checked before the generic 403, so this detail gets its own message.
            errState.value = L.t(R.string.err_no_field_seat)
        } else if (ae != null && ae.code == 403) {
            errState.value = L.t(R.string.err_no_licence)
        } else {
            // Errors that are not ApiError, and ApiErrors with no detail, fall back to the
            // connection message; other ApiErrors show the server's detail text.
            errState.value = ae?.detail ?: L.t(R.string.err_connect)
        }
    }
}
