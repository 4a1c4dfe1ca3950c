/*
 * Drives the in-car map through the Car App Library test harness. setUp signs unit2 in, starts the
 * Live feed and a PTT client, hands both to CarLink as the operational screen does, creates the
 * car session, and waits until radio, sector, event and unit data have all arrived. Tests then
 * read the action strip of the pushed screen's NavigationTemplate and click its actions, or render
 * the screen through a fake Surface onto an 800×480 bitmap and check pixels. CarLink is shared, so
 * tearDown disconnects the radio and clears it.
 */
package il.lansafen.field

import android.content.Intent
import android.graphics.*
import android.os.Looper
import android.view.Surface
import java.time.Duration
import androidx.car.app.OnDoneCallback
import androidx.car.app.SurfaceContainer
import androidx.car.app.navigation.model.NavigationTemplate
import androidx.car.app.testing.*
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import il.lansafen.field.car.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CarTest {
    private val car = TestCarContext.createCarContext(ApplicationProvider.getApplicationContext())
    /**
     * Every lockCanvas call draws into this one bitmap, so pixel reads see the latest frame.
     */
    private val bmp = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888)
    private lateinit var ptt: PttClient
    /**
     * Counts lockCanvas calls; a growing count shows that the screen keeps redrawing.
     */
    private var draws = 0

    private fun waitFor(what: String, ok: () -> Boolean) = Session.waitFor(what, 15_000, ok)

    /** unit2 signed in against the stand-ins and attached as the operational screen does; the car session created. */
    @Before fun setUp() {
        val run = stubs.Stands.start().apply { dispatch.reset() }
        val s = Api.login("unit2", "pass2", null, "north")
        val live = Live(s.token, s.seatId).apply { start() }
        ptt = PttClient(Api.relayWs(s.token), s.tenant, s.displayName, s.seatId!!, s.token, null, true).apply { connect("main") }
        // The channel list is passed as slug-to-name pairs.
        CarLink.attach(s.token, s.tenant, live, ptt, Api.pttChannels(s.token).map { it.slug to it.name })
        // The self position becomes the map centre; the pixel tests below project points relative
        // to it.
        CarLink.selfLat.value = 32.075; CarLink.selfLng.value = 34.775
        // Places car-7 at a point that drawsSectorUnitsAndEvents expects to find in the unit
        // colour.
        run.dispatch.moveDevice("car-7", 32.07, 34.77)
        SessionController(Robolectric.setupService(FieldCarAppService::class.java).onCreateSession(), car, Intent())
            .moveToState(Lifecycle.State.CREATED)
        // All four conditions must hold, otherwise drawings or clicks could run before the data
        // they depend on has arrived.
        waitFor("session") { ptt.state.value == PttClient.State.READY && CarLink.sector.size >= 3 &&
            live.events.value.any { it.optString("id") == "ev-2" } && live.units.value.any { it.id == "car-7" && it.online } }
    }

    @After fun tearDown() {
        // CarLink and its self position are shared objects, so leaving them set would leak into
        // the next test.
        ptt.disconnect(); CarLink.live?.stop(); CarLink.clear(); CarLink.selfLat.value = null; CarLink.selfLng.value = null
    }

    private fun screen() = car.getCarService(TestScreenManager::class.java).screensPushed.first()
    private fun actions() = (screen().onGetTemplate() as NavigationTemplate).actionStrip!!.actions
    private fun tap(i: Int) {
        // Idling the main looper runs the click's posted work before the test asserts anything.
        actions()[i].onClickDelegate!!.sendClick(object : OnDoneCallback {}); shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The fake Surface reports itself valid and hands out a Canvas on bmp, so the screen's frames
     * land in the bitmap.
     */
    private fun drawn() = (screen() as FieldMapScreen).onSurfaceAvailable(SurfaceContainer(object : Surface() {
        override fun isValid() = true
        override fun lockCanvas(dirty: Rect?) = Canvas(bmp).also { draws++ }
        override fun unlockCanvasAndPost(canvas: Canvas) {}
    }, 800, 480, 160))

    /**
     * Counts consecutive Ink-coloured pixels along row 450 starting at x 24, which gives the scale
     * bar's length in pixels.
     */
    private fun ruler() = (24 until 800).takeWhile { bmp.getPixel(it, 450) == Color.parseColor("#EAF2F5") }.size

    @Test fun sessionCreatesMapScreen() = assertTrue(screen() is FieldMapScreen)

    /**
     * Talk, plus and minus, in that order; tap indexes rely on this order.
     */
    @Test fun templateHasTalkPlusMinus() = assertEquals(listOf("דבר", "+", "−"), actions().map { it.title.toString() })

    @Test fun talkStartsAndEndsTransmission() {
        tap(0); waitFor("TALKING") { ptt.state.value == PttClient.State.TALKING }
        tap(0); waitFor("READY") { ptt.state.value == PttClient.State.READY }
    }

    @Test fun destroyedScreenStopsRedrawing() {
        drawn(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); assertTrue(draws > 1)
        // After the screen is destroyed, the draw count must stay frozen over the next 3 s.
        ScreenController(screen()).moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.DESTROYED)
        val n = draws
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(n, draws)
    }

    @Test fun plusAndMinusChangeSpan() {
        // 480 px for 3,000 m is 0.16 px/m, so the 500 m bar is 80 px. Plus halves the span to 1.5
        // km, making it 160 px, and minus restores 80 px.
        drawn(); assertEquals(80, ruler())   // 500 m of a 3 km span over 480 px
        tap(1); assertEquals(160, ruler())
        tap(2); assertEquals(80, ruler())
    }

    @Test fun drawsSectorUnitsAndEvents() {
        // k is pixels per metre for a 3 km span over the 480 px height.
        drawn(); val k = 480 / 3000.0
        // The projection is centred on the self position: x = 400 + Δlng·cos(lat₀)·111,320·k and y
        // = 240 − Δlat·111,320·k. For car-7, 0.005° lower on both axes, this gives x ≈ 400 − 75.5
        // = 324 and y ≈ 240 + 89 = 329.
        fun px(lat: Double, lng: Double) = bmp.getPixel(
            (400 + (lng - 34.775) * Math.cos(Math.toRadians(32.075)) * 111_320 * k).toInt(), (240 - (lat - 32.075) * 111_320 * k).toInt())
        assertEquals("event ev-2", Color.parseColor("#FF4D4D"), px(32.0775, 34.7745))
        assertEquals("unit car-7", Color.parseColor("#22D3A6"), px(32.07, 34.77))
        // This point lies west of the sector, so only the ground colour should be there.
        assertEquals("outside the sector", Color.parseColor("#050D14"), px(32.075, 34.752))
        // Inside the sector the fill raises the green channel above that of the ground.
        assertTrue("inside the sector", Color.green(px(32.075, 34.765)) > 25)
    }
}
