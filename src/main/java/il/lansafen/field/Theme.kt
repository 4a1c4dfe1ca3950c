package il.lansafen.field

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// The app's palette: dark navy ground, teal accent, red alert.
val Ground = Color(0xFF050D14)
val Surface1 = Color(0xFF0C1A24)
val Surface2 = Color(0xFF1B2F3C)
val MapCtl = Color(0xFF13303F)
val Ink = Color(0xFFEAF2F5)
val Muted = Color(0xFF8DA5B0)
val Accent = Color(0xFF22D3A6)
val Warn = Color(0xFFF59E0B)
val Alert = Color(0xFFFF4D4D)

/** Minimum touch height. */
val TAP = 56.dp
