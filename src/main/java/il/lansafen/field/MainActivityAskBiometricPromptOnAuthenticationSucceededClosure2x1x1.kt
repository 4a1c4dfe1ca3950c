package il.lansafen.field

/** Ignores the Throwable passed to it. */
internal object MainActivityAskBiometricPromptOnAuthenticationSucceededClosure2x1x1 : (Throwable) -> Unit {
    /**
     * Any error passed in is dropped; nothing is rethrown, stored or logged.
     */
    override fun invoke(e: Throwable) {}
}
