/*
 * Checks helpers and rule objects against fixed inputs: sector distance and labels, event kind and
 * time parsing, date labels, names and on-air checks, seat ids, refreshEvents and DirRules. lang()
 * attaches L and calls L.set("en") before each test, so the expected strings and the helpers'
 * output come from the same setting. Only the refreshEvents test starts stubs.Stands; the other
 * tests call the functions directly.
 */
package il.lansafen.field

import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the jobs rest on: sector distance, event labels, names, seat id, event refresh, DirRules. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Corners as (lat, lng) of the rectangle 32.06–32.10 by 34.76–34.80.
     */
    private val sector = listOf(32.06 to 34.76, 32.06 to 34.80, 32.10 to 34.80, 32.10 to 34.76)

    @Before fun lang() { L.attach(ApplicationProvider.getApplicationContext()); L.set("en") }

    @Test fun sectorDistanceAndLabel() {
        // The centre point lies inside, so the distance is negative.
        assertTrue(sectorDistanceM(32.08, 34.78, sector) < 0)
        // 0.001° of latitude past the north edge is about 111.2 m, since one degree is about 111.2
        // km.
        val north = sectorDistanceM(32.101, 34.78, sector)          // ~111 m north of the edge
        assertEquals(111.0, north, 3.0)
        // 0.02° south of the edge at 32.06 is about 2 224–2 226 m, within the 20 m allowed.
        val south = sectorDistanceM(32.04, 34.78, sector)           // ~2.2 km south
        assertEquals(2226.0, south, 20.0)
        // Negative gives the inside label, 111 m the metre form, and 2 226 m the kilometre form
        // with one decimal, "2.2".
        assertEquals(L.t(R.string.sector_inside), sectorLabel(-5.0))
        assertEquals(L.t(R.string.sector_out_m, 111), sectorLabel(north))
        assertEquals(L.t(R.string.sector_out_km, "2.2"), sectorLabel(south))
    }

    @Test fun eventKindAndTime() {
        // "FIRE" under "type" comes out as lower-case "fire"; the next line reads the kind from
        // "kind".
        assertEquals("fire", evKind(JSONObject().put("type", "FIRE")))
        assertEquals(L.t(R.string.kind_medical), kindLabel(evKind(JSONObject().put("kind", "medical"))))
        // An unknown kind gives an empty label.
        assertEquals("", kindLabel("parade"))
        // 1 700 000 000 s in "created_at" become 1 700 000 000 000 ms; the same instant as an ISO
        // string under "opened_at" gives the same value, and a JSON null gives null.
        assertEquals(1_700_000_000_000L, eventTime(JSONObject().put("created_at", 1_700_000_000)))
        assertEquals(1_700_000_000_000L, eventTime(JSONObject().put("opened_at", "2023-11-14T22:13:20Z")))
        assertNull(eventTime(JSONObject().put("ts", JSONObject.NULL)))
        val now = System.currentTimeMillis()
        assertEquals(L.t(R.string.date_today), whenLabel(now))
        // Exactly 24 h earlier is labelled yesterday, and five days back is a dd.dd.dddd date.
        assertEquals(L.t(R.string.date_yesterday), whenLabel(now - 86_400_000L))
        assertEquals(L.t(R.string.date_none), whenLabel(null))
        assertTrue(whenLabel(now - 5 * 86_400_000L).matches(Regex("\\d\\d\\.\\d\\d\\.\\d{4}")))
    }

    @Test fun namesOnAirAndSeat() {
        // Leading space and everything from "~" on are dropped: " Unit 1~car" gives "Unit 1"; a
        // blank name gives the unnamed label.
        assertEquals("Unit 1", humanName(" Unit 1~car"))
        assertEquals(L.t(R.string.unit_unnamed), humanName(" "))
        val u = FieldUnit("unit1-tab", "Unit 1", 32.0, 34.0, null, 0.0)
        // "Unit 1~tab" counts as on air for the unit named "Unit 1"; a null speaker never does.
        assertTrue(isOnAir(u, "Unit 1~tab"))
        assertFalse(isOnAir(u, null))
        assertEquals(2, FieldMapLayers.layer("Unit 1", null, u))
        assertEquals(1, FieldMapLayers.layer("Unit 2", "Unit 1", u))
        // ServerSeat.id is global; with it null the id is "north~unit1", and once set it is
        // returned as is, whatever the tenant and user.
        ServerSeat.id = null
        assertEquals("north~unit1", seatDeviceId("north", "unit1"))
        ServerSeat.id = "unit1-tab"
        assertEquals("unit1-tab", seatDeviceId("north", "unit1"))
    }

    @Test fun refreshKeepsTheOpenEventWithItsFreshCopy() = runBlocking {
        // run keeps the dispatch, checked after the failing refresh.
        val run = stubs.Stands.start()
        val token = Api.login("unit1", "pass1", null, "").token
        val events = mutableStateOf(listOf<JSONObject>())
        val open = mutableStateOf<JSONObject?>(JSONObject().put("id", "ev-1"))
        val banner = mutableStateOf("")
        // Notes are written first so the refresh has a newer copy of ev-1 to put into the open
        // event.
        Api.setEventNotes(token, "ev-1", "rules-note")
        // After this refresh the list must include ev-2 and the open event must be the fresh copy
        // carrying the notes.
        refreshEvents(mutableStateOf(false), false, token, events, open, banner, "ev-1")
        assertTrue(events.value.any { it.optString("id") == "ev-2" })
        assertEquals("rules-note", open.value!!.optString("notes"))
        // The "bad" token makes the refresh fail; the banner must start with the failure text.
        refreshEvents(mutableStateOf(false), false, "bad", events, open, banner, "ev-1")
        assertTrue(banner.value.startsWith(L.t(R.string.ev_refresh_failed, "").trim()))
        // A failed refresh leaves ev-1 in the dispatch.
        assertTrue(run.dispatch.event("ev-1") != null)
    }

    @Test fun dirRules() {
        // Spaces, an upper-case host, the explicit port 443 and a trailing slash still map to
        // DirRules.MOKED.
        assertEquals(DirRules.MOKED, DirRules.sanitizeBase(" https://MOKED.fieldnet.example:443/api/ "))
        // Each case is rejected: plain http, another host, another port, a query, user info,
        // another path, null and empty.
        for (bad in listOf("http://moked.fieldnet.example/api", "https://evil.example/api", "https://moked.fieldnet.example:8443/api",
                "https://moked.fieldnet.example/api?x=1", "https://u@moked.fieldnet.example/api", "https://moked.fieldnet.example/v2", null, ""))
            assertNull(bad, DirRules.sanitizeBase(bad))
        // acceptResolve passes the value on for "peer" and gives null for "stranger".
        assertNull(DirRules.acceptResolve("stranger", DirRules.CIVIL))
        assertEquals(DirRules.CIVIL, DirRules.acceptResolve("peer", DirRules.CIVIL))
        // The first candidate, on another host, is skipped and the trimmed second is returned.
        assertEquals("wss://a.fieldnet.example/ws", DirRules.pickRelay("wss://evil.example/ws", " wss://a.fieldnet.example/ws"))
        // When no candidate passes (ws scheme, user info), LEGACY_RELAY is returned.
        assertEquals(DirRules.LEGACY_RELAY, DirRules.pickRelay("ws://a.fieldnet.example/ws", "wss://u@a.fieldnet.example/ws"))
        assertTrue(DirRules.legacySecretAllowed(DirRules.MOKED) && !DirRules.legacySecretAllowed(DirRules.CIVIL))
        val s = DirRules.Streak()
        // fail() is true only on the third failure in a row; ok() resets the count.
        assertFalse(s.fail()); assertFalse(s.fail()); s.ok(); assertFalse(s.fail()); assertFalse(s.fail()); assertTrue(s.fail())
        var now = 0L
        // The clock is the lambda over now: passes at 0, refuses at 59 999 ms, passes again at
        // exactly 60 000 ms.
        val g = DirRules.Gate(60_000L) { now }
        assertTrue(g.tryPass()); now = 59_999L; assertFalse(g.tryPass()); now = 60_000L; assertTrue(g.tryPass())
        // -1 and 503 mean try the next, 404 does not.
        assertTrue(DirRules.shouldTryNext(-1) && DirRules.shouldTryNext(503) && !DirRules.shouldTryNext(404))
    }
}
