/*
 * Renders the about panel as a column: a right-aligned row of two round zoom keys, then four
 * label/value rows, each drawn at the shared aboutScale value. Tapping an enabled key passes its
 * delta, aboutPrefs and aboutScale to a tap-handler object. aboutScale is read both for the keys'
 * enabled tests and for every row's size, so a change to it recomposes the whole panel. Station,
 * seat and org values come from ServerSeat.
 */
package il.lansafen.field

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * About panel content: zoom keys for the panel's text scale, followed by the
 * build, station, seat and org rows.
 */
internal class MainActivityFieldMapClosure4x5x3x1x15x5(
    private val actx: Context,
    private val selfId: String?,
    private val aboutScale: MutableState<Float>,
    private val aboutPrefs: SharedPreferences,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(bottom = 10.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                /** Round key that changes the about scale by [delta]; greyed out and inert when not [enabled]. */
                @Composable
                fun ZoomKey(label: String, delta: Float, enabled: Boolean) {
                    Box(
                        Modifier
                            .size(46.dp)
                            .clip(CircleShape)
                            .background(if (enabled) MapCtl else Surface2)
                            .pointerInput(enabled) {
                                detectTapGestures(
                                    onTap = MainActivityFieldMapZoomKeyClosure4x5x3x1x15x5x1x1x1x1(
                                        enabled,
                                        delta,
                                        aboutPrefs,
                                        aboutScale,
                                    )
                                )
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        // The label colour follows the same enabled flag as the background, so a
                        // disabled key looks muted throughout.
                        Text(
                            label,
                            color = if (enabled) Ink else Muted,
                            fontSize = 26.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }

                // Minus is enabled only while the scale is above 0.8 and plus only while it is
                // below 2.0; both tests are strict, so at exactly 2.0 plus is greyed out.
                ZoomKey("\u2212", -0.15f, aboutScale.value > 0.8f)
                Spacer(Modifier.width(12.dp))
                ZoomKey("+", 0.15f, aboutScale.value < 2.0f)
            }
            // The build value is the app version code with a "v" prefix, for example v42.
            AboutRow(L.t(R.string.about_build), "v" + appVersionCode(actx), aboutScale.value)
            // An em dash stands in whenever ServerSeat has no value, here and in the seat and org
            // rows.
            AboutRow(L.t(R.string.about_station), ServerSeat.name ?: "\u2014", aboutScale.value)
            // The server-assigned seat wins; otherwise fall back to our own id.
            AboutRow(L.t(R.string.about_seat), ServerSeat.id ?: selfId ?: "\u2014", aboutScale.value)
            AboutRow(L.t(R.string.about_org), ServerSeat.org ?: "\u2014", aboutScale.value)
        }
    }
}
