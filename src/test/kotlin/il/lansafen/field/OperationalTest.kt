/*
 * Covers the operational screen of the running app for unit1: what the shift load brings in,
 * heartbeats and forced channels, the unit feed, remote update commands, SOS, guest channels,
 * menus, volume, language, tabs, map clipping and chat. BEAT_MS is lowered to 1 s before the
 * activity starts and restored in down. down also resets the language to English and closes chat,
 * because these are shared across tests. Each test starts only once the live feed is connected and
 * the radio is on main. The helpers match text by substring and let the UI settle on every poll.
 */
package il.lansafen.field

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.view.View
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import il.lansafen.field.car.CarLink
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class OperationalTest {
    /**
     * BEAT_MS is set in the field initializer so the short interval applies from the activity's
     * first heartbeat.
     */
    private val d = Session.unit1().dispatch.also { BEAT_MS = 1_000L }
    @get:Rule val rule = Session.rule<MainActivity>()
    @Before fun up() { Session.shown(rule); until { CarLink.live?.connected?.value == true && PttKeys.live?.channel?.value == "main" } }
    @After fun down() { BEAT_MS = 10_000L; L.set("en"); ChatUi.open.value = false }

    private fun until(c: () -> Boolean) = rule.waitUntil(20_000) { rule.waitForIdle(); c() }
    private fun has(t: String) = rule.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * Clicks the last match by default; the tab test passes false to hit the first, which is the
     * tab itself.
     */
    private fun tap(t: String, last: Boolean = true) = rule.onAllNodesWithText(t, substring = true)
        .let { if (last) it.onLast() else it.onFirst() }.performClick().also { rule.waitForIdle() }
    private fun units() = CarLink.live?.units?.value.orEmpty()
    private fun chan() = PttKeys.live?.channel?.value

    // ---- what runs while a shift is on ----
    @Test fun shiftLoadFillsChannelsEventsUnitsAndRadio() {
        // Only the organisation's own channels are compared, in the order the server lists them.
        assertEquals(listOf("main", "ops2", "emergency"), PttKeys.channels.value.filter { !it.foreign }.map { it.slug })
        until { units().any { it.id == "car-7" } }
        // The events tab shows the count of the two seeded events.
        assertTrue(has(L.t(R.string.tab_events_n, 2)))
    }

    @Test fun heartbeatCarriesFixAndForcedChannelMovesRadio() {
        Session.fix(rule, 32.07, 34.77)
        // A heartbeat must carry the new position, which is quick because of the shortened
        // interval.
        until { d.heartbeats.any { it.optString("device_id") == "unit1-tab" && it.optDouble("lat") == 32.07 } }
        d.forceChannel("unit1-tab", "ops2")
        // The forced channel arrives in a heartbeat reply and moves the radio without any input.
        until { chan() == "ops2" }
    }

    @Test fun unitMovesThroughTheFeed() {
        until { units().any { it.id == "unit2-tab" } }
        d.moveDevice("unit2-tab", 32.09, 34.79)
        // The move reaches the unit list through the live feed.
        until { units().any { it.id == "unit2-tab" && it.lat == 32.09 } }
    }

    @Test fun checkUpdateDownloadsChecksShaAndInstalls() {
        // The app's shadow records activity starts, which is where the installer launch shows up.
        val app = shadowOf(Session.app)
        shadowOf(Session.app.packageManager).setCanRequestPackageInstalls(true)
        d.offerUpdate(999_999, byteArrayOf(80, 75, 3, 4))
        // A remote check_update command, not a tap, starts the check.
        d.command("unit1-tab", "check_update")
        // The download is expected to end in an installer intent with the package archive MIME
        // type.
        until { app.nextStartedActivity?.type == "application/vnd.android.package-archive" }
        // Remembers the download count, so a second served download can be detected.
        val n = d.downloads
        // The second offer adds a 64-character digest.
        d.offerUpdate(999_999, byteArrayOf(80, 75, 3, 4), "0".repeat(64))
        // The first download frees its one-at-a-time lock just after the installer starts: ask until one is served.
        until { if (d.downloads == n) d.command("unit1-tab", "check_update"); Thread.sleep(250); d.downloads > n }
        // After the second download, no installer may be started.
        Thread.sleep(500); rule.waitForIdle()
        assertNull(app.nextStartedActivity)
    }

    @Test fun sosHookRaisesSosWithPosition() {
        Session.fix(rule, 32.072, 34.772)
        // The SOS hook is called on the UI thread; the raised SOS must carry the current position.
        rule.runOnUiThread { PttKeys.raiseSos!!() }
        until { d.sos.any { it.optString("device_id") == "unit1-tab" && it.optDouble("lat") == 32.072 } }
    }

    @Test fun guestHostChannelJoinsChoices() {
        d.setGuest("unit1-tab", "harbor", null)
        // A guest host with no shared channels adds nothing foreign to the choices.
        until { PttKeys.channels.value.none { it.foreign } }
        d.setGuest("unit1-tab", "harbor", listOf("lobby"))
        until { PttKeys.channels.value.any { it.key == "harbor/lobby" } }
        // Opens the channel menu; a shared channel is listed with its host's name in parentheses.
        tap("${L.t(R.string.chan_prefix)} Main")
        rule.onNodeWithText("Lobby (Harbor Hotel)").assertExists()
    }

    // ---- layout, top strip, rails and chat ----
    @Test fun sosShortPressHintsAndHoldRaises() {
        // A press and release sends nothing and only shows the hold hint.
        rule.onNodeWithText(L.t(R.string.sos_title)).performTouchInput { down(center); up() }
        until { ShadowToast.getTextOfLatestToast() == L.t(R.string.sos_hold_hint) }
        assertEquals(0, d.sos.size)
        rule.onNodeWithText(L.t(R.string.sos_title)).performTouchInput { down(center) }
        // Holding for 1.6 s on the test clock is expected to raise the SOS.
        rule.mainClock.advanceTimeBy(1_600)
        until { d.sos.any { it.optString("device_id") == "unit1-tab" } }
    }

    @Test fun signOutAsksThenShowsSignIn() {
        tap("⋮"); tap(L.t(R.string.auth_logout_title))
        rule.onNodeWithText(L.t(R.string.auth_logout_sub)).assertExists()
        // The second tap hits the last match, which is the dialog's confirm button.
        tap(L.t(R.string.auth_logout_title))
        until { has(L.t(R.string.btn_signin)) }
    }

    @Test fun volumeReachesRadioAndSurvivesRestart() {
        tap("⋮")
        // The volume slider is found as the progress node at 1 within 0..1 and moved to 0.4.
        rule.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo(1f, 0f..1f))).performSemanticsAction(SemanticsActions.SetProgress) { it(0.4f) }
        val old = PttKeys.live!!
        assertEquals(0.4f, old.volume.value, 0.01f)
        rule.activityRule.scenario.recreate()
        Session.shown(rule)
        // A recreated activity builds a new radio, whose volume is restored to about 0.4.
        until { PttKeys.live.let { it != null && it !== old && it.volume.value in 0.39f..0.41f } }
    }

    @Test fun languagePickChangesTexts() {
        val map = L.t(R.string.tab_map)
        tap("⋮"); tap(L.NAMES.getValue("de"))
        assertEquals("de", L.code)
        // Waits until the map tab's label, now read in German, is shown and differs from before.
        until { has(L.t(R.string.tab_map)) && L.t(R.string.tab_map) != map }
    }

    @Test fun channelMenuJoinsPickedChannel() {
        tap("${L.t(R.string.chan_prefix)} Main"); tap("Ops 2")
        until { chan() == "ops2" }
    }

    @Test fun tabsSwitchSideContent() {
        // The units tab label is cut before its count, so the match holds whatever number of units
        // is shown.
        tap(L.t(R.string.tab_units_n, 0).substringBefore("0"), last = false)
        until { has("Car 7") && !has("Fire") }
        tap(L.t(R.string.tab_events_n, 2), last = false)
        until { has("Fire") && !has("Car 7") }
    }

    // ---- the map draws only inside its own box ----
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) fun mapDrawsNothingOutsideItsBox() {
        Session.fix(rule, 32.0733, 34.7788)
        rule.runOnIdle {
            val root = rule.activity.window.decorView
            val map = Session.map(root)
            // Renders the whole window into a pixel array.
            fun shot() = IntArray(root.width * root.height).also {
                Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).apply { root.draw(Canvas(this)) }
                    .getPixels(it, 0, root.width, 0, 0, root.width, root.height)
            }
            val shown = shot()
            // A second shot with the map hidden shows which pixels the map paints.
            map.visibility = View.INVISIBLE
            val hidden = shot()
            map.visibility = View.VISIBLE
            val at = IntArray(2).also { map.getLocationInWindow(it) }
            val box = Rect(at[0], at[1], at[0] + map.width, at[1] + map.height)
            // Pixels are indexed row by row, so x is the index modulo the width and y is the index
            // divided by it. No pixel that differs between the two shots may lie outside the map's
            // rectangle in the window.
            assertEquals(0, shown.indices.count { shown[it] != hidden[it] && !box.contains(it % root.width, it / root.width) })
        }
    }

    @Test fun chatCountsOpensClearsAndSends() {
        val other = Api.login("unit2", "pass2", null, "north")
        Api.chatSend(other.token, 0, "hello from unit 2", 1)
        // A message from another unit raises the unread count before chat is opened.
        until { ChatUi.unread.value > 0 }
        tap("✉")
        // Opening chat shows the message and resets the unread count to zero.
        until { has("hello from unit 2") && ChatUi.unread.value == 0 }
        rule.onNode(hasSetTextAction()).performTextInput("on my way")
        Api.chatSend(other.token, 0, "just before yours", 1)   // reaches the server between our send and the next poll
        tap("שלח")
        until { d.chat.any { it.optString("text") == "on my way" } }
        until { has("just before yours") }
        // Our own message must appear exactly once after the poll returns it, not twice.
        assertEquals(1, rule.onAllNodesWithText("on my way").fetchSemanticsNodes().size)
    }
}

/** A class of its own (its own JVM): VehicleDiag reads the device model once. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class OperationalDesaySvTest {
    /**
     * The model is set in the initializer, before the activity starts.
     */
    private val d = Session.unit1().dispatch.also { ShadowBuild.setModel("DesaySV") }
    @get:Rule val rule = Session.rule<MainActivity>()

    @Test fun desaySvFixesReachDebugLog() {
        Session.shown(rule)
        Session.fix(rule, 32.071, 34.771)
        // Waits for a debug log entry tagged fix whose data carries the new latitude.
        rule.waitUntil(20_000) { d.debugLogs.any { it.optString("tag") == "fix" && it.getJSONObject("data").optDouble("lat") == 32.071 } }
    }
}
