package il.lansafen.field

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.test.core.app.ApplicationProvider
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestDispatcher
import org.osmdroid.views.MapView
import org.robolectric.Shadows.shadowOf

/**
 * Shared by the tests: the compose rule and a wait for all; for the operational screen, the stand-ins back at their
 * seed and unit1 signed in.
 *
 *     private val stands = Session.unit1()                        // a field: before the activity starts
 *     @get:Rule val rule = Session.rule<MainActivity>()
 *     @Before fun up() = Session.shown(rule)
 */
internal object Session {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    /** Starts the stand-ins (reset to the seed), saves unit1's sign-in for auto sign-in, grants location and microphone. */
    fun unit1(user: String = "unit1", pass: String = "pass1"): stubs.Stands.Running {
        val run = stubs.Stands.start()
        // Reset so that state changed by earlier tests doesn't carry into this one.
        run.dispatch.reset()
        // Granted before the rule starts the activity, so checks made at start already see the
        // permissions.
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO,
        )
        Creds(app).save(user, pass, "north")
        return run
    }

    /**
     * The compose rule of every UI test, its composition on [MainDispatcher]. The rule's default, an
     * UnconfinedTestDispatcher, resumes a collector on the thread that sets its StateFlow, so a socket thread
     * (PttClient, Live, Chat) recomposed and laid out the views there, racing the test's main thread.
     */
    @OptIn(ExperimentalTestApi::class)
    inline fun <reified A : ComponentActivity> rule() = createAndroidComposeRule<A>(MainDispatcher())

    /** Waits until the operational screen shows. */
    fun shown(rule: ComposeTestRule) =
        rule.waitUntil(30_000) { rule.waitForIdle(); rule.onAllNodesWithTag("operational").fetchSemanticsNodes().isNotEmpty() }

    /** Polls [ok] for up to [ms], idling the main looper between tries so that the main thread's work runs as in the app. */
    fun waitFor(what: String, ms: Long, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "timed out: $what" }
            // Idling runs the tasks posted to the main looper, MainDispatcher's included; the
            // sleep gives socket threads time to reply.
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
    }

    /** A GPS fix, as the location provider reports it to the screen's listener. */
    fun fix(rule: ComposeTestRule, lat: Double, lng: Double) {
        val loc = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; accuracy = 5f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        // Run on the UI thread so the listener is called there, as in the app.
        rule.runOnUiThread { shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(loc) }
        rule.waitForIdle()
    }

    /** The map's osmdroid view in the window of [root]. */
    fun map(root: View): MapView {
        // Depth-first, so the first MapView found is returned. The !! throws if the window has
        // none.
        fun find(v: View): MapView? = v as? MapView
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(root)!!
    }
}

/**
 * A test dispatcher that runs coroutines on the main thread, as the app's main dispatcher does: each task waits in
 * the rule's scheduler (its virtual clock for delays) and a message on the main looper runs it, when the test's
 * waits idle the looper or the rule's clock advances. (TestDispatcher's constructor is internal to its library.)
 */
@Suppress("INVISIBLE_REFERENCE")
@OptIn(ExperimentalCoroutinesApi::class)
internal class MainDispatcher : TestDispatcher() {
    private val queue = StandardTestDispatcher()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Sharing the rule's scheduler means advancing the rule's clock releases delayed tasks here.
     */
    override val scheduler get() = queue.scheduler

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        queue.dispatch(context, block)
        // One post per task. runCurrent runs every task due at the current virtual time, so a
        // later post may find nothing left to run.
        main.post { scheduler.runCurrent() }
    }
}
