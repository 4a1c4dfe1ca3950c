/*
 * Checks the event list and event sheet of the running MainActivity, signed in as unit1 through
 * Session.unit1, against the two events seeded on the dispatch server. Each change made in the UI
 * is confirmed on the server through d.event, and each change made on the server is expected to
 * reach the UI through the live feed. Helpers match nodes by text or by test tag. Every test waits
 * until both seeded events are listed before acting.
 */
package il.lansafen.field

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import il.lansafen.field.car.CarLink
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class EventsTest {
    private val d = Session.unit1().dispatch
    @get:Rule val rule = Session.rule<MainActivity>()
    @Before fun up() { Session.shown(rule); until { has("Herzl 10") && has("Dizengoff 50") } }

    /**
     * Waits up to 20 s; server round trips and the feed are asynchronous.
     */
    private fun until(c: () -> Boolean) = rule.waitUntil(20_000, c)
    private fun has(t: String) = rule.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty()
    private fun tagged(t: String) = rule.onAllNodesWithTag(t).fetchSemanticsNodes().isNotEmpty()
    /**
     * When a label appears more than once, the last match is clicked.
     */
    private fun tap(t: String) = rule.onAllNodesWithText(t).onLast().performClick().also { rule.waitForIdle() }
    /**
     * The wait condition itself clicks the place on every poll and reports false, until the event
     * sheet shows. A click that lands before the list is ready is simply retried.
     */
    private fun open(place: String) = until { tagged("event_sheet") || false.also { rule.onAllNodesWithText(place).onFirst().performClick() } }
    /**
     * Returns the top edge of the highest node with this text.
     */
    private fun top(t: String) = rule.onAllNodesWithText(t).fetchSemanticsNodes().minOf { it.boundsInRoot.top }
    /**
     * A real 8×8 JPEG, encoded once, used both as the picked photo and as a direct upload.
     */
    private val jpg = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()

    @Test fun railListsEventsNewestFirstUnderDayHeaders() {
        val tops = listOf(L.t(R.string.date_today), "Herzl 10", L.t(R.string.date_yesterday), "Dizengoff 50").map(::top)
        // Ascending tops mean the order is today's header, its event, yesterday's header, then the
        // older event.
        assertEquals(tops.sorted(), tops)
    }

    @Test fun sheetShowsTheEventsFields() {
        open("Dizengoff 50")
        val ids = listOf(R.string.f_address, R.string.f_coords, R.string.notes_dispatch, R.string.ev_open, R.string.ev_handle_time)
        // Coordinates are expected with five decimals.
        for (t in ids.map { L.t(it) } + listOf("32.07750, 34.77450", "Man collapsed in the street")) assertTrue(t, has(t))
    }

    @Test fun savedNotesReachTheStandInAndShowAfterRefresh() {
        open("Herzl 10")
        rule.onNodeWithTag("ev_notes").performTextInput("Hydrant blocked")
        tap(L.t(R.string.note_save))
        // The note is confirmed on the server before the saved message is checked in the UI.
        until { d.event("ev-1")?.optString("notes") == "Hydrant blocked" }
        assertTrue(has(L.t(R.string.note_saved)))
        tap(L.t(R.string.btn_close))
        until { !tagged("event_sheet") }
        open("Herzl 10")
        until { has(L.t(R.string.btn_refresh)) }   // the reopening's own refresh is over
        tap(L.t(R.string.btn_refresh))
        // The note comes back only through the server's copy, because the sheet was closed and
        // reopened.
        until { has("Hydrant blocked") }
    }

    @Test fun closeArmsOnTheFirstTapAndClosesOnTheSecond() {
        open("Dizengoff 50")
        // The first tap only arms the button: its label changes and the server still has the event
        // open.
        tap(L.t(R.string.btn_close_event))
        assertTrue(has(L.t(R.string.btn_close_event_confirm)))
        assertEquals("open", d.event("ev-2")!!.optString("status"))
        tap(L.t(R.string.btn_close_event_confirm))
        until { d.event("ev-2")!!.optBoolean("closed") }
        until { !has("Dizengoff 50") }
    }

    @Test fun addedPhotoIsUploadedAndShows() {
        // A temp file holding the JPEG stands for the photo a picker would return.
        val uri = Uri.fromFile(File.createTempFile("pick", ".jpg").apply { writeBytes(jpg); deleteOnExit() })
        open("Herzl 10")
        rule.onNodeWithTag("add_photo").performClick()
        val act = shadowOf(rule.activity)
        // The add_photo button starts an activity for result; the test answers it directly with
        // RESULT_OK and the file's URI.
        val req = act.nextStartedActivityForResult
        rule.runOnUiThread { act.receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(uri)) }
        // The upload shows up as one entry in the event's field_attachments on the server.
        until { d.event("ev-1")!!.getJSONArray("field_attachments").length() == 1 }
        until { tagged("ev_photo") }
    }

    @Test fun photoOpensFullScreenAndCloses() {
        // The photo is uploaded through Api before the sheet opens, so the sheet must load it from
        // the server.
        Api.uploadAttachment(Api.login("unit1", "pass1", null, "north").token, "ev-2", "unit1-tab", jpg)
        open("Dizengoff 50")
        until { tagged("ev_photo") }
        rule.onNodeWithTag("ev_photo").performClick()
        until { tagged("photo_viewer") }
        rule.onNodeWithTag("photo_viewer").performClick()
        until { !tagged("photo_viewer") }
    }

    @Test fun eventAddedOnTheStandInArrivesThroughTheFeed() {
        // Waits for the feed to connect, so the new event can only arrive through the feed and not
        // through the initial load.
        until { CarLink.live?.connected?.value == true }
        d.addEvent("hazard", "Gas leak", 32.085, 34.785, "Allenby 3")
        until { has("Gas leak") }
    }
}
