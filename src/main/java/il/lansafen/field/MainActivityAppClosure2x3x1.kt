package il.lansafen.field

import androidx.compose.runtime.MutableState

/** Stores the session data; the token is set last. */
internal class MainActivityAppClosure2x3x1(
    private val tenantDelegate: MutableState<String>,
    private val usernameDelegate: MutableState<String>,
    private val whoDelegate: MutableState<String>,
    private val modulesDelegate: MutableState<Set<String>>,
    private val venueDelegate: MutableState<Boolean>,
    private val tokenDelegate: MutableState<String?>,
) : (String, String, String, String, Set<String>, Boolean) -> Unit {
    override fun invoke(t: String, tid: String, user: String, name: String, mods: Set<String>, venue: Boolean) {
        tenantDelegate.value = tid
        usernameDelegate.value = user
        whoDelegate.value = name
        modulesDelegate.value = mods
        venueDelegate.value = venue
        tokenDelegate.value = t
    }
}
