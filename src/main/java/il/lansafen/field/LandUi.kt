package il.lansafen.field

import kotlinx.coroutines.flow.MutableStateFlow

// Whether the land layer is on; off by default.
object LandUi { val on = MutableStateFlow(false) }
