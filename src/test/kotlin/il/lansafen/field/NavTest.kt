package il.lansafen.field

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.OverlayWithIW
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class NavTest {
    private val stands = Session.unit1()
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    @Before fun up() { Session.shown(rule); Session.fix(rule, 32.07, 34.77) }

    private fun until(c: () -> Boolean) = rule.waitUntil(20_000) { rule.waitForIdle(); c() }
    private fun has(t: String) = rule.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun tap(t: String) { rule.onAllNodesWithText(t).onLast().performClick(); rule.waitForIdle() }
    private fun search(q: String) {
        tap("\u2630"); tap(L.t(R.string.map_address))
        rule.onNode(hasSetTextAction()).performTextInput(q)
    }
    private fun route(): Boolean {
        fun find(v: View): MapView? = v as? MapView
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(rule.activity.window.decorView)!!.overlays.any { (it as? OverlayWithIW)?.id == "route" }
    }
    /** The banner's "distance · time" line. */
    private fun routed() = until { has(" · ") && route() }

    @Test fun typingShowsSuggestions() {
        search("Diz")
        until { has("Dizengoff 50") }
    }

    @Test fun pickShowsRouteAndBanner() {
        search("Diz")
        until { has("Dizengoff 50") }
        tap("Dizengoff 50")
        routed()
    }

    @Test fun unknownAddressIsNotFound() {
        search("Nowhere 999")
        tap(L.t(R.string.nav_go))
        until { has(L.t(R.string.nav_addr_not_found, "Nowhere 999")) }
    }

    @Test fun eventNavigationRoutesToItsPosition() {
        tap("Fire")
        tap(L.t(R.string.nav_go))
        routed()
        until { has("Herzl 10") }
    }

    @Test fun clearRemovesRoute() {
        search("Herzl 10")
        tap(L.t(R.string.nav_go))
        routed()
        tap("✕")
        until { !route() && !has(" · ") }
    }
}
