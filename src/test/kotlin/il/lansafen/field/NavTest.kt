/*
 * Exercises address search and routing in the running app for unit1, with the device position set
 * through Session.fix before each test. Searches go through the address entry of the map menu. A
 * route counts as shown when the map has an overlay with id route and a banner shows the distance
 * and time of that same route, fetched directly with Api.route from the same start.
 */
package il.lansafen.field

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import il.lansafen.field.car.CarLink
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.overlay.OverlayWithIW
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class NavTest {
    private val stands = Session.unit1()
    @get:Rule val rule = Session.rule<MainActivity>()
    @Before fun up() { Session.shown(rule); Session.fix(rule, 32.07, 34.77) }

    /**
     * Lets the UI settle on every poll, so recompositions run before the condition is checked.
     */
    private fun until(c: () -> Boolean) = rule.waitUntil(20_000) { rule.waitForIdle(); c() }
    /**
     * Matches substrings, because the banner and the suggestions hold more than the searched text.
     */
    private fun has(t: String) = rule.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun tap(t: String) { rule.onAllNodesWithText(t).onLast().performClick(); rule.waitForIdle() }
    private fun search(q: String) {
        tap("\u2630"); tap(L.t(R.string.map_address))
        rule.onNode(hasSetTextAction()).performTextInput(q)
    }
    private fun route() = Session.map(rule.activity.window.decorView).overlays.any { (it as? OverlayWithIW)?.id == "route" }
    /** The route line on the map and the banner's "distance · time" of the stand-in's route from the fix. */
    private fun routed(lat: Double, lng: Double) {
        until { CarLink.token != null }   // the shift load, which hands the car its token, is over
        // The route is fetched again with the same start and end, so its texts must match what the
        // banner shows.
        val r = Api.route(CarLink.token!!, 32.07, 34.77, lat, lng)!!
        until { has("${r.distanceText} · ${r.etaText}") && route() }
    }

    @Test fun typingShowsSuggestions() {
        search("Allen")
        until { has("Allenby 3") }
    }

    @Test fun pickShowsRouteAndBanner() {
        search("Allen")
        until { has("Allenby 3") }
        tap("Allenby 3")
        routed(32.055, 34.769)
    }

    @Test fun unknownAddressIsNotFound() {
        search("Nowhere 999")
        tap(L.t(R.string.nav_go))
        // The not-found message includes the query as typed.
        until { has(L.t(R.string.nav_addr_not_found, "Nowhere 999")) }
    }

    @Test fun eventNavigationRoutesToItsPosition() {
        // The event entry is tapped to open it; going from there routes to the event's position.
        tap("Fire")
        tap(L.t(R.string.nav_go))
        routed(32.081, 34.781)
        assertTrue(has("Herzl 10"))
    }

    @Test fun clearRemovesRoute() {
        search("Herzl 10")
        tap(L.t(R.string.nav_go))
        routed(32.081, 34.781)
        // The clear button is expected to remove the route overlay.
        tap("✕")
        until { !route() }
    }
}
