/*
 * Serves as a no-argument callback that acts only after askBiometric passes back a confirmation:
 * it turns auto login off, calls clear on the stored credentials, and resets the shared token,
 * tenant, display name and modules states.
 */
package il.lansafen.field

import android.content.Context

import androidx.compose.runtime.MutableState

/** Asks for biometric confirmation, then forgets the saved login and signs out. */
internal class MainActivityAppClosure2x1(
    private val ctx: Context,
    private val creds: Creds,
    private val tokenState: MutableState<String?>,
    private val tenantState: MutableState<String>,
    private val whoState: MutableState<String>,
    private val modulesState: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        // When confirmed is false, the credentials and every state keep their current values.
        askBiometric(ctx) { confirmed ->
            if (confirmed) {
                creds.autoLogin = false
                creds.clear()
                tokenState.value = null
                tenantState.value = ""
                whoState.value = ""
                modulesState.value = emptySet()
            }
        }
    }
}
