/*
 * Exercises PttOverlayService under Robolectric: the overlay chooser dialog writes switches into
 * the service's preferences and starts or stops the service, and the service adds window views
 * that the tests find by tag through ShadowWindowManagerImpl. Tests that need the relay first
 * build a PttClient with client(), and the first such client becomes PttKeys.live. startWith then
 * commits the switches before building and starting the service, and idles the main looper before
 * reading the added views. tearDown destroys the service before disconnecting clients and clears
 * PttKeys.live, so each test's first client becomes live again.
 */
package il.lansafen.field

import android.app.Application
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.graphics.drawable.RoundedBitmapDrawable
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class OverlayTest {
    /**
     * Session.rule composes through MainDispatcher on the main looper, so the dialog's clicks and
     * recompositions run on the test's thread.
     */
    @get:Rule val compose = Session.rule<ComponentActivity>()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Every client made by client(), disconnected in tearDown so no socket outlives its test.
     */
    private val clients = mutableListOf<PttClient>()
    /**
     * Null until a test starts the service; tearDown destroys it only when set.
     */
    private var service: ServiceController<PttOverlayService>? = null

    @Before fun setUp() {
        stubs.Stands.start()
        L.attach(app)
        ShadowSettings.setCanDrawOverlays(true)
        // commit() writes synchronously, so switches left by an earlier test can't turn on
        // overlays in this one.
        PttOverlayService.prefs(app).edit().clear().commit()
    }

    @After fun tearDown() {
        service?.destroy()
        clients.forEach { it.disconnect() }
        PttKeys.live = null
    }

    /**
     * Session.waitFor idles the main looper between checks, so work posted by socket threads runs
     * while polling, up to 10 s.
     */
    private fun waitFor(what: String, ok: () -> Boolean) = Session.waitFor(what, 10_000, ok)

    /** A client of [user] on channel main, READY; the first one is the live client. */
    private fun client(user: String, pass: String): PttClient {
        // seatId!! throws if the login returns no seat.
        val s = Api.login(user, pass, null, "north")
        val c = PttClient(Api.relayWs(s.token), s.tenant, s.displayName, s.seatId!!, s.token, null, false)
        clients += c
        // Only the first client becomes live and loads the channel list; later ones, such as unit2
        // in otherSpeakerShowsOnChipAndBanner, stay plain peers on main.
        if (PttKeys.live == null) { PttKeys.live = c; PttKeys.channels.value = Api.pttChannels(s.token) }
        c.connect("main")
        // connect returns before the join completes; waiting for READY starts every test from a
        // joined client.
        waitFor("$user READY") { c.state.value == PttClient.State.READY }
        return c
    }

    /** Overlay views now on screen, by tag. */
    private fun overlays(): Map<Any?, View> =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views.associateBy { it.tag }

    /** Starts the service with the switches [on], as the chooser leaves them. */
    private fun startWith(vararg on: String): Map<Any?, View> {
        // Only the named switches are written, as true; all others stay absent because setUp
        // cleared the preferences.
        PttOverlayService.prefs(app).edit().apply { on.forEach { putBoolean(it, true) } }.commit()
        // Flags 0 and start id 1; the controller is kept so tearDown can destroy the service.
        service = Robolectric.buildService(PttOverlayService::class.java).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
        return overlays()
    }

    /**
     * Down time and event time are equal and the point is (10, 10) in the view; the event goes
     * straight to the view's dispatchTouchEvent.
     */
    private fun touch(v: View, action: Int) {
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10f, 10f, 0))
    }

    @Test fun switchOnSavesAndStartsService() {
        compose.setContent { OverlayChooserDialog(onDismiss = {}) }
        // Clicking the row titled overlay_note_title is expected to set the "ptt_overlay" switch
        // and start the service.
        compose.onNodeWithText(L.t(R.string.overlay_note_title)).performClick()
        compose.waitForIdle()
        assertTrue(PttOverlayService.prefs(app).getBoolean("ptt_overlay", false))
        // The service is then built from the very intent the dialog started, so the ring found
        // below comes from that start.
        val started = shadowOf(app).nextStartedService
        assertEquals(PttOverlayService::class.java.name, started.component?.className)
        service = Robolectric.buildService(PttOverlayService::class.java, started).create().startCommand(0, 1)
        assertTrue("ring added", overlays().containsKey("ptt_overlay"))
    }

    @Test fun holdingRingTransmits() {
        val a = client("unit1", "pass1")
        // getValue throws at once if no view carries the "ptt_overlay" tag.
        val ring = startWith("ptt_overlay").getValue("ptt_overlay")
        // Holding the ring (DOWN) must bring the live client to TALKING, and UP must return it to
        // READY.
        touch(ring, MotionEvent.ACTION_DOWN)
        waitFor("TALKING") { a.state.value == PttClient.State.TALKING }
        touch(ring, MotionEvent.ACTION_UP)
        waitFor("READY again") { a.state.value == PttClient.State.READY }
    }

    @Test fun channelChipShowsAndMovesChannel() {
        val a = client("unit1", "pass1")
        val chip = startWith("overlay_channel").getValue("overlay_channel") as TextView
        waitFor("chip shows Main") { chip.text == "Main" }
        chip.performClick()
        // Clicking the chip adds a separate window view tagged "menu_channel" whose children are
        // expected to be TextView rows.
        val menu = overlays().getValue("menu_channel") as ViewGroup
        // first throws if no row reads "Ops 2", failing the test there.
        val row = (0 until menu.childCount).map { menu.getChildAt(it) as TextView }.first { it.text == "Ops 2" }
        row.performClick()
        // Both the client's channel and the chip's text are awaited, since the chip changes only
        // after the move is confirmed.
        waitFor("moved to ops2") { a.channel.value == "ops2" && chip.text == "Ops 2" }
        assertFalse("menu closed", overlays().containsKey("menu_channel"))
    }

    @Test fun otherSpeakerShowsOnChipAndBanner() {
        // unit1 is created first so it is the live client; b is the other speaker.
        client("unit1", "pass1")
        val b = client("unit2", "pass2")
        // The single switch "overlay_onair" is expected to add two views: the chip and the banner
        // tagged "speaker".
        val views = startWith("overlay_onair")
        val chip = views.getValue("overlay_onair") as TextView
        val banner = views.getValue("speaker") as ViewGroup
        b.pressStart()
        waitFor("chip names Unit 2") { chip.text.contains("Unit 2") }
        assertEquals(View.VISIBLE, banner.visibility)
        // Waits until the first ImageView found in the banner holds a RoundedBitmapDrawable.
        waitFor("stand-in photo in the banner") { avatar(banner)?.drawable is RoundedBitmapDrawable }
        // Releases the floor so b is not on air when tearDown disconnects it.
        b.pressEnd()
    }

    /**
     * Depth-first search in child order, returning the first ImageView or null when the tree holds
     * none.
     */
    private fun avatar(v: View): ImageView? = when (v) {
        is ImageView -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { avatar(v.getChildAt(it)) }
        else -> null
    }

    @Test fun everySwitchOffStopsService() {
        // With "overlay_sos" as the only switch on, clicking its row turns the last switch off.
        PttOverlayService.prefs(app).edit().putBoolean("overlay_sos", true).commit()
        compose.setContent { OverlayChooserDialog(onDismiss = {}) }
        compose.onNodeWithText(L.t(R.string.overlay_sos_title)).performClick()
        compose.waitForIdle()
        // The service must be stopped, not just left with every switch off.
        assertFalse(PttOverlayService.anyEnabled(app))
        assertEquals(PttOverlayService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
    }
}
