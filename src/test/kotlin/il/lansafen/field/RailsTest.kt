/*
 * Runs MainActivity with unit1 signed in automatically by Session on a landscape 1280×800 dp
 * screen, and checks the rails, the unit card and the PTT bar against the dispatch records in
 * stubs.Stands and against a second PttClient, b, signed in as unit2. up() waits for the app's
 * live client to be READY on main before starting b, then waits until the live client lists b, so
 * every test starts with both radios on main and visible to each other. Nodes are found by text,
 * and tops() compares their vertical bounds to check row order and row alignment.
 */
package il.lansafen.field

import android.media.AudioManager
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import il.lansafen.field.PttClient.State
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack

/** The rails, the unit card and the PTT bar of unit1's screen; Unit 2 is a second radio on main. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class RailsTest {
    /**
     * Set while the test object is built, before the rule starts the activity, so the stubs are
     * reset and the credentials are saved first; d is the dispatch record read by later checks.
     */
    private val d = Session.unit1().dispatch
    @get:Rule val rule = Session.rule<MainActivity>()
    private lateinit var b: PttClient
    /**
     * Read on each access; the !! throws while the app has not yet set a live client.
     */
    private val a get() = PttKeys.live!!

    @Before fun up() {
        Session.shown(rule)
        // The safe calls cover the time before the app has created its live client.
        until { PttKeys.live?.state?.value == State.READY && a.channel.value == "main" }
        val s = Api.login("unit2", "pass2", null, "north")
        b = PttClient(Api.relayWs(s.token), s.tenant, "Unit 2", s.seatId!!, s.token, Session.app.getSystemService(AudioManager::class.java), false)
        b.connect("main")
        until { b.state.value == State.READY && a.members.value.any { it.peerId == b.seatId } }
    }
    /**
     * Only b is disconnected; the live client belongs to the app.
     */
    @After fun down() = b.disconnect()

    private fun until(c: () -> Boolean) = rule.waitUntil(20_000, c)
    private fun count(t: String) = rule.onAllNodesWithText(t).fetchSemanticsNodes().size
    /**
     * Substring match, last node by default; waits for idle after the click so the next check sees
     * the result.
     */
    private fun tap(t: String, last: Boolean = true) = rule.onAllNodesWithText(t, substring = true)
        .let { if (last) it.onLast() else it.onFirst() }.performClick().also { rule.waitForIdle() }
    /**
     * The top of each matching node's bounds in the root, in semantics order.
     */
    private fun tops(t: String) = rule.onAllNodesWithText(t).fetchSemanticsNodes().map { it.boundsInRoot.top }
    /**
     * Keeps the text of L.t(res, 0) before its first "0" and taps the first node containing it, so
     * the tab matches whatever number follows its name.
     */
    private fun tab(res: Int) = tap(L.t(res, 0).substringBefore("0"), last = false)

    @Test fun forcesRailListsUnitsLastSpeakerFirstWithChannels() {
        tab(R.string.tab_units_n)
        until { count("Car 7") == 1 && count("Unit 2") == 1 }
        // At the seed, Car 7's row sits above Unit 2's.
        assertTrue(tops("Car 7")[0] < tops("Unit 2")[0])
        // Each unit row carries a "Main" channel chip on the same line, so the sorted tops must
        // match.
        assertEquals(listOf("Car 7", "Unit 2").map { tops(it)[0] }.sorted(), tops("Main").sorted())
        b.pressStart()   // on air until the rail has reordered
        // After B speaks, Unit 2 must move above Car 7, last speaker first.
        until { tops("Unit 2")[0] < tops("Car 7")[0] }
        b.pressEnd()
    }

    @Test fun channelPickerMovesUnitOnTheStand() {
        tab(R.string.tab_units_n)
        until { count("Car 7") == 1 }
        // Picks the "Main" chip whose top equals Car 7's row; the lookup fails if no chip sits on
        // that row.
        rule.onAllNodesWithText("Main")[tops("Main").indexOf(tops("Car 7")[0])].performClick()
        tap("Ops 2")
        // The move is checked on the dispatch's device record "car-7", not only on screen.
        until { d.device("car-7")?.optString("channel_slug") == "ops2" }
    }

    @Test fun netRailShowsMembersAndSpeaker() {
        tab(R.string.tab_onair_n)
        // The net rail must show Unit 2 once, with one call button and one off-air label.
        until { count("Unit 2") == 1 && count(L.t(R.string.call_generic)) == 1 && count(L.t(R.string.unit_off_air)) == 1 }
        b.pressStart()
        until { count("Unit 2 · ${L.t(R.string.unit_speaking)}") == 2 }   // the rail's head and the bar
        b.pressEnd()
    }

    @Test fun netRailCallsAndHangsUp() {
        tab(R.string.tab_onair_n)
        until { count(L.t(R.string.call_generic)) == 1 }
        tap(L.t(R.string.call_generic))
        // Both clients must be in the call and the screen must show exactly one in_call_with label
        // for Unit 2.
        until { a.inCallWith.value == "Unit 2" && b.inCallWith.value == "Unit 1" && count(L.t(R.string.in_call_with, "Unit 2")) == 1 }
        tap(L.t(R.string.btn_hangup))
        until { a.inCallWith.value == null && b.inCallWith.value == null }
    }

    @Test fun tonesChoiceReachesTheStand() {
        tab(R.string.tab_units_n)
        until { count("Unit 2") == 1 }
        tap("Unit 2")
        until { count(L.t(R.string.tones_off)) == 1 }   // seed: unit2-tab silent_mode 1
        tap(L.t(R.string.tones_off))
        // Tapping tones_off must clear silent_mode on the "unit2-tab" record and the card must
        // then show tones_auto; the !! fails if the record is gone.
        until { d.device("unit2-tab")!!.isNull("silent_mode") && count(L.t(R.string.tones_auto)) == 1 }
    }

    @Test fun holdingTheBarTransmitsAndReleasingEnds() {
        // Each read sleeps 20 ms and fills the buffer with 7s, so heard counts only microphone
        // audio reaching B.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(data: ByteArray, off: Int, size: Int, blocking: Boolean): Int {
                Thread.sleep(20); data.fill(7, off, off + size); return size
            }
        })
        val heard = AtomicInteger()
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> if (data.all { it == 7.toByte() }) heard.addAndGet(data.size) }
        rule.onNodeWithTag("ptt").performTouchInput { down(center) }
        until { a.state.value == State.TALKING && b.speaker.value == "Unit 1" && heard.get() > 0 }
        // The release is sent to the same node tagged "ptt" that received the press.
        rule.onNodeWithTag("ptt").performTouchInput { up() }
        until { a.state.value == State.READY && b.speaker.value == null }
    }

    @Test fun barPickerJoinsAnotherChannel() {
        // "Main ▾" is the bar's channel picker; the later tap takes the last "Ops 2" node, the
        // menu entry.
        tap("Main ▾")
        tap("Ops 2")
        until { a.channel.value == "ops2" && a.state.value == State.READY }
    }
}
