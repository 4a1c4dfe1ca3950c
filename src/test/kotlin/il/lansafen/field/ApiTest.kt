/*
 * Calls Api directly against the dispatch server from stubs.Stands, with no UI: sign-in refusals,
 * heartbeat directives, channel sets and colours, device state and silent modes, guest context,
 * and route, snap, geocode and suggest lookups. The server must be running before Api first reads
 * its base address, and tidy resets it after each test, so a test may change server data without
 * affecting the next one. Refusals are read from the thrown Api.ApiError's code and detail. Most
 * tests share one lazily signed-in unit1 token; heartbeatDirective signs in unit2 on its own.
 */
package il.lansafen.field

import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Api's own rules over the dispatch stand-in's replies. */
@RunWith(RobolectricTestRunner::class)
class ApiTest {
    /**
     * Tests seed and read server-side data through this dispatch handle: forced channels, shared
     * channels and device positions.
     */
    private val stub = stubs.Stands.start().dispatch   // before Api reads its base
    /**
     * L is attached so that L.t can resolve string resources, since loginRefusals compares one
     * refusal detail with localised text.
     */
    init { L.attach(ApplicationProvider.getApplicationContext()) }
    /**
     * Lazy, so the sign-in runs inside the first test that uses it, after the server is up and L
     * is attached.
     */
    private val tok by lazy { Api.login("unit1", "pass1", null, "").token }

    @After fun tidy() = stub.reset()                     // back to the seed for the next test

    /**
     * If login succeeds, the null from exceptionOrNull fails the cast and so fails the test. Any
     * other exception type fails the cast too.
     */
    private fun refusal(user: String, pass: String, otp: String? = null): Api.ApiError =
        runCatching { Api.login(user, pass, otp, "") }.exceptionOrNull() as Api.ApiError

    @Test fun loginRefusals() {
        assertEquals(401, refusal("unit1", "wrong").code)
        // The server answers 499 when the account also needs a one-time code. The next line
        // repeats the sign-in with a code, and it succeeds.
        assertEquals(499, refusal("otp1", "pass3").code)                       // requires_otp
        assertEquals("otp1-tab", Api.login("otp1", "pass3", "123456", "").seatId)
        // This detail is expected as localised text, while the missing-seat refusal below keeps
        // the server's raw code.
        refusal("loner", "pass4").let { assertEquals(403, it.code); assertEquals(L.t(R.string.err_not_in_org), it.detail) }
        refusal("noseat", "pass5").let { assertEquals(403, it.code); assertEquals("no_field_seat", it.detail) }
        Api.login("unit1", "pass1", null, "north").let { assertEquals("north", it.tenant); assertEquals("unit1-tab", it.seatId) }
    }

    @Test fun heartbeatDirective() {
        val t = Api.login("unit2", "pass2", null, "").token
        // Before any directive is set, the reply names no channel: slug null, seq -1, unlocked.
        val none = Api.heartbeat(t, "hb-tab", "HB", null, null, null)!!
        assertNull(none.slug); assertEquals(-1, none.seq); assertFalse(none.locked)
        // After forceChannel, the next heartbeat returns a locked move to ops2 with sequence 1 and
        // the given reason, even though the device reports main.
        stub.forceChannel("hb-tab", "ops2", locked = true, reason = "drill")
        val d = Api.heartbeat(t, "hb-tab", "HB", 32.09, 34.79, 40, channel = "main")!!
        assertEquals(Api.ChanDirective("ops2", null, 1, true, "Ops 2", "drill"), d)
        // The position sent with the heartbeat is stored on the server's device record.
        assertEquals(32.09, stub.device("hb-tab")!!.getDouble("lat"), 1e-9)
        // A rejected token makes heartbeat return null instead of throwing.
        assertNull(Api.heartbeat("bad-token", "hb-tab", "HB", null, null, null))
    }

    @Test fun channelSetsAndColours() {
        val set = Api.pttChannelSet(tok)
        // Before shareChannel runs, the set holds only the organisation's own channels, so none is
        // foreign.
        assertEquals(listOf("main", "ops2", "emergency"), set.channels.map { it.slug })
        assertEquals("main", set.default); assertFalse(set.channels.any { it.foreign })
        val colours = Api.channelColors(tok)
        // The colour map is keyed by both slug and display name, so a lookup works with either.
        assertEquals("#F59E0B", colours["ops2"]); assertEquals("#F59E0B", colours["Ops 2"])
        stub.shareChannel("harbor", "lobby", "north")
        val lobby = Api.pttChannels(tok).single { it.foreign }
        // A foreign channel's key is the host and slug joined by a slash.
        assertEquals(Api.Chan("lobby", "Lobby", "harbor"), lobby); assertEquals("harbor/lobby", lobby.key)
    }

    @Test fun deviceStatesAndSilentModes() {
        val states = Api.deviceStates(tok)
        // ts changes from run to run, so it is copied from the actual value; the next line checks
        // only that it is positive.
        assertEquals(Api.DeviceState("Main", "main", states.getValue("car-7").ts), states["car-7"])
        assertTrue(states.getValue("car-7").ts > 0)
        val silent = Api.deviceSilent(tok)
        // car-7 is present with a null value, meaning it has no explicit silent mode. unit2-tab
        // has mode 1.
        assertEquals(1, silent["unit2-tab"]); assertTrue(silent.containsKey("car-7")); assertNull(silent["car-7"])
        // Setting on returns 0 and setting auto returns null, matching how deviceSilent reports
        // the two modes.
        assertEquals(0, Api.setDeviceSilent(tok, "car-7", "on"))
        assertNull(Api.setDeviceSilent(tok, "car-7", "auto"))
        // The channel is set by slug, but deviceStates reports it by display name.
        Api.setDeviceChannel(tok, "north", "car-7", "ops2")
        assertEquals("Ops 2", Api.deviceStates(tok).getValue("car-7").channel)
    }

    @Test fun guestContextUnits() {
        // Only units with a position are listed, so desk-1 is given one and porter-2 is left out.
        stub.moveDevice("desk-1", 32.0855, 34.7695)
        val g = Api.guestContext(tok, "unit1-tab")
        assertEquals(listOf(Api.GuestHost("harbor", "Harbor Hotel")), g.hosts)
        assertEquals(listOf(Api.GuestChannel("lobby", "Lobby", "harbor", "Harbor Hotel")), g.channels)
        val desk = g.units.single()                                 // porter-2 has no position
        assertEquals("desk-1", desk.id); assertEquals("Front Desk", desk.name); assertEquals("Lobby", desk.channel)
        assertTrue(desk.online); assertNull(desk.guestHost)
        // With "elsewhere" as the third argument, no units come back.
        assertTrue(Api.guestContext(tok, "unit1-tab", "elsewhere").units.isEmpty())
    }

    @Test fun placesGiveNullOrEmpty() {
        val r = Api.route(tok, 32.07, 34.77, 32.08, 34.78)!!
        // The straight gap is about 1,113 m north and 943 m east (0.01° × 111,320 × cos 32.07°),
        // roughly 1,459 m in total, so a road route is expected to fall within 1,300 to 1,500 m.
        assertEquals(32.08 to 34.78, r.points.last()); assertTrue(r.distanceM in 1300..1500 && r.durationS > 0)
        assertNull(Api.route(tok, 32.07, 34.77, 33.5, 35.5))              // beyond the stand-in's reach
        assertNull(Api.route("bad-token", 32.07, 34.77, 32.08, 34.78))
        assertEquals("Herzl", Api.snap(tok, 32.0811, 34.7811)!!.road)
        // The reply exists but carries no road when the point is not near one.
        assertNull(Api.snap(tok, 32.09, 34.79)!!.road)
        assertNull(Api.snap("bad-token", 32.08, 34.78))
        // A lowercase partial query still resolves to the full label and its coordinates.
        assertEquals(Triple(32.081, 34.781, "Herzl 10"), Api.geocode(tok, "herzl"))
        assertNull(Api.geocode(tok, "Nowhere 1"))
        // Each suggestion carries an inSector flag; this one lies outside the sector.
        assertEquals(listOf("Allenby 3" to false), Api.suggest(tok, "allen").map { it.label to it.inSector })
        assertTrue(Api.suggest(tok, "zzz").isEmpty()); assertTrue(Api.suggest("bad-token", "herzl").isEmpty())
    }
}
