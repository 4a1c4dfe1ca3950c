/*
 * Drives two PttClient instances against stubs.Stands and checks them through their state flows:
 * state, speaker, locked, members, channel and inCallWith. client() signs in with Api.login and
 * connects to main at once; pair() then waits until both clients are READY and list each other,
 * and the tests act only after that. Every client goes into one list that down() disconnects after
 * each test. Audio is followed through Robolectric's AudioRecord and AudioTrack shadows, and the
 * compose rule is used only by the PttBar test.
 */
package il.lansafen.field

import android.media.AudioManager
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTouchInput
import il.lansafen.field.PttClient.State
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack

/** Two units on channel "main" of the stand-ins: floor, the bar, audio, direct call, relay closing, moving, leaving. */
@RunWith(RobolectricTestRunner::class)
class PttClientTest {
    private val clients = ArrayList<PttClient>()
    /**
     * Composition runs on the main looper through Session's MainDispatcher; only
     * barLeavingWhileHeldReleasesTheFloor sets content.
     */
    @get:Rule val rule = Session.rule<ComponentActivity>()

    /**
     * Started before every test, so each test signs in against freshly started stubs.
     */
    @Before fun up() { stubs.Stands.start() }

    @After fun down() { clients.forEach { it.disconnect() } }

    /**
     * Polls every 20 ms with the main looper idled between tries, failing after 8 s.
     */
    private fun until(what: String, cond: () -> Boolean) = Session.waitFor(what, 8000, cond)

    private fun client(user: String, pass: String, who: String): PttClient {
        val s = Api.login(user, pass, null, "north")
        // These clients get the Robolectric application's AudioManager, unlike OverlayTest, which
        // passes null.
        val am = RuntimeEnvironment.getApplication().getSystemService(AudioManager::class.java)
        // connect is called right away; callers wait for READY themselves.
        return PttClient(Api.relayWs(s.token), s.tenant, who, s.seatId!!, s.token, am, false)
            .also { clients += it; it.connect("main") }
    }

    /** A (Unit 1) and B (Unit 2), both READY on main and seeing each other. */
    private fun pair(): Pair<PttClient, PttClient> {
        val a = client("unit1", "pass1", "Unit 1")
        val b = client("unit2", "pass2", "Unit 2")
        // READY alone is not enough: each side must also list the other's seat before floor or
        // call tests start.
        until("both on main") {
            a.state.value == State.READY && b.state.value == State.READY &&
                a.members.value.any { it.peerId == b.seatId } && b.members.value.any { it.peerId == a.seatId }
        }
        return a to b
    }

    @Test fun oneTalkerAtATimeAndTheOthersHearIt() {
        // The microphone gives a 20 ms frame of 7s per read; B's speaker output is watched.
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInByteArray(data: ByteArray, off: Int, size: Int, blocking: Boolean): Int {
                    Thread.sleep(20); data.fill(7, off, off + size); return size
                }
            }
        }
        val heard = AtomicInteger()
        // Only buffers made wholly of 7s, the microphone's pattern, count as heard; any other
        // buffer written to a track is ignored.
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> if (data.all { it == 7.toByte() }) heard.addAndGet(data.size) }
        val (a, b) = pair()

        a.pressStart()
        until("A talking, B hears A") {
            // heard > 0 proves that A's microphone frames reached B's track, not just that the
            // floor was granted.
            a.state.value == State.TALKING && b.speaker.value == "Unit 1" && b.locked.value && heard.get() > 0
        }
        // B asks for the floor while A holds it.
        b.pressStart()
        until("B denied") { b.state.value == State.DENIED }
        // No pressEnd is sent for B: DENIED must fall back to READY on its own while A keeps
        // TALKING.
        until("B back to ready") { b.state.value == State.READY }
        assertEquals(State.TALKING, a.state.value)

        a.pressEnd()
        // Releasing must clear B's speaker and lock as well as return both clients to READY.
        until("both ready, channel free") {
            a.state.value == State.READY && b.state.value == State.READY && b.speaker.value == null && !b.locked.value
        }
    }

    @Test fun barLeavingWhileHeldReleasesTheFloor() {
        val (a, b) = pair()
        // Setting shown to false removes PttBar from the composition.
        var shown by mutableStateOf(true)
        rule.setContent { if (shown) PttBar(a, emptyList(), emptyMap(), null) }
        // A press with no release, so the bar is still held when it leaves the composition.
        rule.onNodeWithTag("ptt").performTouchInput { down(center) }
        until("A talking") { a.state.value == State.TALKING && b.speaker.value == "Unit 1" }
        // The floor must be released by the bar leaving, with no up event ever sent.
        shown = false
        rule.waitForIdle()
        until("A released, channel free") { a.state.value == State.READY && b.speaker.value == null }
    }

    @Test fun relayClosingTheSocketIsRedialled() {
        val a = client("unit1", "pass1", "Unit 1")
        until("A ready") { a.state.value == State.READY }
        val again = client("unit1", "pass1", "Unit 1")   // the same seat: the relay closes A's socket
        until("A closed") { a.state.value == State.ERROR }
        // Freeing the seat lets A get back to main on its own, without another connect call.
        again.disconnect()
        until("A back on main") { a.state.value == State.READY }
    }

    @Test fun directCallAndHangUp() {
        val (a, b) = pair()
        // first throws if B is not among A's members; pair() has already waited for it.
        a.callDirect(a.members.value.first { it.peerId == b.seatId })
        // inCallWith holds the other side's display name as passed to the PttClient constructor.
        until("both in the call") { a.inCallWith.value == "Unit 2" && b.inCallWith.value == "Unit 1" }
        b.hangUp()
        until("call over") { a.inCallWith.value == null && b.inCallWith.value == null }
    }

    @Test fun connectMovesAndDisconnectLeaves() {
        val (a, b) = pair()
        // connect on a joined client moves it; the wait also requires B to stop listing A on main.
        a.connect("ops2")
        until("A on ops2, gone from main") {
            a.channel.value == "ops2" && a.state.value == State.READY && b.members.value.none { it.peerId == a.seatId }
        }
        a.disconnect()
        // disconnect is checked without waiting: state and channel must already be reset when it
        // returns.
        assertEquals(State.IDLE, a.state.value)
        assertEquals("", a.channel.value)
    }
}
