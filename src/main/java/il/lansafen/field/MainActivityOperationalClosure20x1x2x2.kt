package il.lansafen.field

internal object MainActivityOperationalClosure20x1x2x2 : (Api.Chan) -> CharSequence { override fun invoke(it: Api.Chan): CharSequence = it.slug }
