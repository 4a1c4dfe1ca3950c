/*
 * Composes FieldMap on its own inside a ComponentActivity. Its inputs are Compose state fields of
 * the test, so a test changes them and the map recomposes, and its callbacks write back into those
 * same fields. The osmdroid MapView is found in the view tree through Session.map, and overlays
 * are told apart by their OverlayWithIW ids: self, sector, unit: and cluster: prefixes.
 * FieldMapSignOutTest instead runs the whole MainActivity, to sign out from the map's menu.
 */
package il.lansafen.field

import android.view.MotionEvent
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.OverlayWithIW
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class FieldMapTest {
    /**
     * The servers are started before the activity rule and the sign-in in show.
     */
    private val stands = Session.unit1()
    @get:Rule val rule = Session.rule<ComponentActivity>()
    /**
     * Four corners, as latitude and longitude, of a square sector around the self position.
     */
    private val sector = listOf(32.06 to 34.76, 32.06 to 34.80, 32.10 to 34.80, 32.10 to 34.76)
    /**
     * These are held in mutableStateOf so that a write from a test or a callback recomposes
     * FieldMap.
     */
    private var layer by mutableStateOf(MapLayer.MAP)
    private var polygon by mutableStateOf(false)
    private var follow by mutableStateOf(false)
    private var selfAt by mutableStateOf<Pair<Double, Double>?>(32.075 to 34.775)
    private var units by mutableStateOf(emptyList<FieldUnit>())
    private var alive by mutableStateOf(true)
    /**
     * A plain field, because it is only read after the pick callback has run.
     */
    private var picked: FieldUnit? = null
    private lateinit var session: Api.Session

    @Before fun show() {
        L.attach(rule.activity)
        session = Api.login("unit1", "pass1", null, "north")
        rule.setContent {
            // Setting alive to false removes FieldMap from the composition; setting it back
            // composes a fresh one, which stands for a restart.
            if (alive) FieldMap(session.token, session.seatId, units, emptyList(), selfAt, 45f, sector, null, null, null, null,
                layer, { layer = it }, false, {}, polygon, { polygon = it }, follow, { follow = it }, 0, {}, false, {}, {},
                { picked = it }, {}, {})
        }
        rule.waitForIdle()
    }

    private fun map() = Session.map(rule.activity.window.decorView)
    /**
     * Lists the ids of overlays that carry one; other overlays are skipped.
     */
    private fun ids() = map().overlays.mapNotNull { (it as? OverlayWithIW)?.id }
    private fun tap(text: String) { rule.onNodeWithText(text).performClick(); rule.waitForIdle() }
    private fun panel() = tap("\u2630")
    /**
     * Scrolls first because menu entries may lie below the visible part of the panel.
     */
    private fun entry(text: String) { rule.onNodeWithText(text).performScrollTo().performClick(); rule.waitForIdle() }

    @Test fun standInUnitsArePinsAndOverlappingOnesClusterIntoAPickableList() {
        val live = Live(session.token, session.seatId).apply { start() }
        // Waits until the live feed has delivered at least two units before passing them to the
        // map.
        rule.waitUntil(15_000) { live.units.value.size >= 2 }
        units = live.units.value
        rule.waitForIdle()
        // At the default zoom, each unit is its own pin.
        assertTrue(ids().containsAll(listOf("unit:unit2-tab", "unit:car-7")))
        // At zoom 9 the pins overlap, so they merge into a cluster marker and no unit: overlay
        // remains.
        rule.runOnIdle { map().controller.setZoom(9.0) }
        rule.waitForIdle()
        val mv = map()
        val cluster = mv.overlays.filterIsInstance<Marker>().first { it.id.startsWith("cluster:") }
        assertTrue(ids().none { it.startsWith("unit:") })
        rule.runOnIdle {
            // The map is drawn once before its projection is read. Then the cluster's position is
            // turned into screen pixels, and a tap is delivered there.
            mv.draw(android.graphics.Canvas(android.graphics.Bitmap.createBitmap(mv.width, mv.height, android.graphics.Bitmap.Config.ARGB_8888)))
            val p = mv.projection.toPixels(cluster.position, null)
            cluster.onSingleTapConfirmed(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p.x.toFloat(), p.y.toFloat(), 0), mv)
        }
        // The tap opens a list of the clustered units; picking one hands that unit to the pick
        // callback.
        tap("Car 7")
        assertEquals("car-7", picked?.id)
        live.stop()
    }

    @Test fun ownFixShowsAndHideSelfHidesItAcrossARestart() {
        assertTrue("self" in ids())
        panel(); entry(L.t(R.string.map_hide_self))
        assertTrue("self" !in ids())
        // The hidden state survives the map leaving and re-entering the composition, so it must be
        // kept outside the composable.
        alive = false; rule.waitForIdle(); alive = true; rule.waitForIdle()
        assertTrue("self" !in ids())
        // The panel entry now offers to show the self marker again.
        panel(); assertTrue(rule.onAllNodesWithText(L.t(R.string.map_show_self)).fetchSemanticsNodes().isNotEmpty())
    }

    @Test fun eachLayerChoiceSetsItsTileSource() {
        panel()
        for (l in MapLayer.entries) {
            tap(L.t(l.label))
            assertEquals(l, layer)
            // Layers are compared by tile source name, because tileSource(l) builds a separate
            // object.
            assertEquals(tileSource(l).name(), map().tileProvider.tileSource.name())
        }
    }

    @Test fun polygonAndFollowToggle() {
        panel()
        tap(L.t(R.string.map_polygon)); assertTrue(polygon && "sector" in ids())
        tap(L.t(R.string.map_polygon)); assertTrue(!polygon && "sector" !in ids())
        tap(L.t(R.string.map_center)); assertTrue(follow)
        // With follow on, moving the self position recentres the map on it.
        selfAt = 32.09 to 34.79; rule.waitForIdle()
        assertEquals(32.09, map().mapCenter.latitude, 1e-4)
        tap(L.t(R.string.map_center)); assertTrue(!follow)
    }

    @Test fun displayDialogChangesAndResetsUiScale() {
        // UiScale is shared across tests, so it is set to 1 first and the steps below start from a
        // known value.
        UiScale.value = 1f
        panel(); entry(L.t(R.string.menu_display))
        tap("+")
        // One plus step adds 0.1, and the new value is stored at once in the "ui" preferences
        // under ui_scale.
        assertEquals(1.1f, UiScale.value, 1e-3f)
        assertEquals(1.1f, rule.activity.getSharedPreferences("ui", 0).getFloat("ui_scale", 0f), 1e-3f)
        tap(L.t(R.string.display_reset))
        assertEquals(1f, UiScale.value, 1e-3f)
    }

    @Test fun aboutDialogShowsSeatAndOrgOfTheSession() {
        panel(); entry(L.t(R.string.menu_about))
        // The about dialog shows the seat and the organisation of the session signed in by show.
        rule.onNodeWithText("unit1-tab").assertExists()
        rule.onNodeWithText("north").assertExists()
    }
}

/** The map's menu in the running app, signed in through the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class FieldMapSignOutTest {
    private val stands = Session.unit1()
    @get:Rule val rule = Session.rule<MainActivity>()
    @Before fun up() = Session.shown(rule)

    @Test fun signOutFromTheMapsMenuSignsOut() {
        rule.onNodeWithText("\u2630").performClick()
        rule.onNodeWithText(L.t(R.string.auth_logout_title)).performScrollTo().performClick()
        // The confirm button is found by its literal label.
        rule.onNodeWithText("Выйти").performClick()
        // Sign-out is complete once the sign-in button is back.
        rule.waitUntil(15_000) { rule.onAllNodesWithText(L.t(R.string.btn_signin)).fetchSemanticsNodes().isNotEmpty() }
    }
}
