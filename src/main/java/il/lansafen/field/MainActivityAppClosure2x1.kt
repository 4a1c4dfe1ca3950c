package il.lansafen.field

import android.content.Context

import androidx.compose.runtime.MutableState

/** Asks for biometric confirmation, then forgets the saved login and signs out. */
internal class MainActivityAppClosure2x1(
    private val ctx: Context,
    private val creds: Creds,
    private val tokenDelegate: MutableState<String?>,
    private val tenantDelegate: MutableState<String>,
    private val whoDelegate: MutableState<String>,
    private val modulesDelegate: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        askBiometric(ctx) { enabled ->
            if (enabled) {
                creds.autoLogin = false
                creds.clear()
                tokenDelegate.value = null
                tenantDelegate.value = ""
                whoDelegate.value = ""
                modulesDelegate.value = emptySet()
            }
        }
    }
}
