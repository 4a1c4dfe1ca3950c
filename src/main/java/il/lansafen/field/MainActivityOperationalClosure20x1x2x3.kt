/*
 * Stateless singleton function that maps an Api.Chan to its key as a CharSequence.
 */
package il.lansafen.field

internal object MainActivityOperationalClosure20x1x2x3 : (Api.Chan) -> CharSequence { override fun invoke(ch: Api.Chan): CharSequence = ch.key }
