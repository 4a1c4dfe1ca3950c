/*
 * Runs the SOS handler stored in PttKeys, and does nothing when none is set.
 */
package il.lansafen.field

internal object MainActivityOperationalClosure30x2x2 : () -> Unit {
    override fun invoke() { PttKeys.raiseSos?.invoke() }
}
