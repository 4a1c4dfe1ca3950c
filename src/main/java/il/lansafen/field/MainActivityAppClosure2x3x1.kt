/*
 * Copies one login result into shared Compose states through a six-argument callback, writing
 * tenant id, username, display name, modules and venue flag first and the token last.
 */
package il.lansafen.field

import androidx.compose.runtime.MutableState

/** Stores the session data; the token is set last. */
internal class MainActivityAppClosure2x3x1(
    private val tenantState: MutableState<String>,
    private val usernameState: MutableState<String>,
    private val whoState: MutableState<String>,
    private val modulesState: MutableState<Set<String>>,
    private val venueState: MutableState<Boolean>,
    private val tokenState: MutableState<String?>,
) : (String, String, String, String, Set<String>, Boolean) -> Unit {
    override fun invoke(t: String, tid: String, user: String, name: String, mods: Set<String>, venue: Boolean) {
        tenantState.value = tid
        usernameState.value = user
        whoState.value = name
        modulesState.value = mods
        venueState.value = venue
        // Whoever reads the token after it changes already finds the other five states written.
        tokenState.value = t
    }
}
