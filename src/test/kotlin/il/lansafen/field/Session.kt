package il.lansafen.field

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.test.core.app.ApplicationProvider
import org.osmdroid.views.MapView
import org.robolectric.Shadows.shadowOf

/**
 * Shared by the tests of the operational screen: the stand-ins back at their seed, unit1 signed in.
 *
 *     private val stands = Session.unit1()                        // a field: before the activity starts
 *     @get:Rule val rule = createAndroidComposeRule<MainActivity>()
 *     @Before fun up() = Session.shown(rule)
 */
internal object Session {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    /** Starts the stand-ins (reset to the seed), saves unit1's sign-in for auto sign-in, grants location and microphone. */
    fun unit1(user: String = "unit1", pass: String = "pass1"): stubs.Stands.Running {
        val run = stubs.Stands.start()
        run.dispatch.reset()
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO,
        )
        Creds(app).save(user, pass, "north")
        return run
    }

    /** Waits until the operational screen shows. */
    fun shown(rule: ComposeTestRule) =
        rule.waitUntil(30_000) { rule.waitForIdle(); rule.onAllNodesWithTag("operational").fetchSemanticsNodes().isNotEmpty() }

    /** A GPS fix, as the location provider reports it to the screen's listener. */
    fun fix(rule: ComposeTestRule, lat: Double, lng: Double) {
        val loc = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; accuracy = 5f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        rule.runOnUiThread { shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(loc) }
        rule.waitForIdle()
    }

    /** The map's osmdroid view in the window of [root]. */
    fun map(root: View): MapView {
        fun find(v: View): MapView? = v as? MapView
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(root)!!
    }
}
