/*
 * Operational keeps all shift state in remembered Compose states and starts the background work as
 * effects keyed on the token or the live feed. Signing in with a new token therefore restarts the
 * heartbeat, polls and shift load, and leaving the screen disposes them. The location listener,
 * the lifecycle observer, the SOS hook and the live feed run as DisposableEffects. The route, road
 * snap, suggestion and guest lookups run as LaunchedEffects that restart whenever their keys
 * change. Derived lists merge live and guest data, push the channels to PttKeys and CarLink, and
 * the layout switches between a full-screen map and a tabbed column. The helpers below merge event
 * lists, measure distances, keep recent destinations and draw the strip, tabs, rails and panels.
 */
package il.lansafen.field

import android.content.Context
import android.content.SharedPreferences
import android.location.LocationManager
import android.os.BatteryManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import il.lansafen.field.car.CarLink
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.cos
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Cadence of the heartbeat (ms); a vehicle seat's lite beat runs at [LITE_BEAT_MS] in between. */
internal var BEAT_MS = 10_000L
/**
 * A compile-time constant, unlike BEAT_MS, so the lite beat's interval cannot be changed while
 * running.
 */
internal const val LITE_BEAT_MS = 3_000L

/** Device states are polled this often (ms), besides the live feed. */
private const val STATES_POLL_MS = 15_000L

/** A route is fetched again once the own position is this far (m) from the route's origin. */
private const val REROUTE_M = 40.0

/** Screen dim of each night level (0 = off). */
private val NIGHT_DIM = listOf(0f, 0.30f, 0.52f, 0.72f)
/**
 * Index-aligned with NIGHT_DIM: level 2 shows night_52 and dims the screen by 0.52.
 */
internal val NIGHT_LABEL = listOf(R.string.night_off, R.string.night_30, R.string.night_52, R.string.night_72)

/**
 * The operational screen after sign-in: the map with the own position, the live units and
 * the events, the rails (units, events, on air), the radio, SOS, chat and address navigation.
 *
 * Everything a shift runs lives here while the screen is up: the shift load, the live feed,
 * the location listener and its watchdog, the heartbeat, guest hosting, the SOS hook and the
 * car link.
 */
@Composable
fun Operational(
    token: String,
    tenant: String,
    username: String,
    who: String,
    modules: Set<String>,
    venue: Boolean,
    onLogout: () -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope { Ui }
    // Recomputed only when tenant or username change, so the seat id stays stable across
    // recompositions.
    val selfId = remember(tenant, username) { seatDeviceId(tenant, username) }
    // Decides below whether the lite-beat effect is composed at all and is passed to the heartbeat
    // and shift load.
    val vehicle = VehicleDiag.enabled
    val prefs = remember { ctx.getSharedPreferences("ui", Context.MODE_PRIVATE) }

    // ---- shift state ----
    val sector = remember { mutableStateOf<List<Pair<Double, Double>>>(emptyList()) }
    // Own-org channels from the shift load; merged with guestChannels into allChans further down.
    val channels = remember { mutableStateOf<List<Api.Chan>>(emptyList()) }
    val guestChannels = remember { mutableStateOf<List<Api.Chan>>(emptyList()) }
    val guestUnits = remember { mutableStateOf<List<FieldUnit>>(emptyList()) }
    val ptt = remember { mutableStateOf<PttClient?>(null) }
    val banner = remember { mutableStateOf("") }
    val events = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // Device id to silent mode; a null value is kept as a distinct entry and passed to UnitCard as
    // is.
    val silentMap = remember { mutableStateOf<Map<String, Int?>>(emptyMap()) }
    val openEvent = remember { mutableStateOf<JSONObject?>(null) }
    val refreshing = remember { mutableStateOf(false) }
    val uploading = remember { mutableStateOf(false) }
    // Set once the shift load call returns; it gates the channel push to PttKeys and the CarLink
    // attach.
    val loaded = remember { mutableStateOf(false) }

    // ---- own position ----
    val myFix = remember { mutableStateOf<Pair<Double, Double>?>(null) }
    val myAcc = remember { mutableStateOf<Float?>(null) }
    val myBearing = remember { mutableStateOf<Float?>(null) }
    val mySpeed = remember { mutableStateOf<Float?>(null) }
    // 0 means no fix has arrived yet; the listener and watchdog share this state.
    val lastFixAt = remember { mutableStateOf(0L) }
    // MainActivity updates this flag on resume and after permission results, so granting location
    // later restarts the location effect below.
    val locGranted = PttKeys.locationGranted.collectAsState(Ui)

    // ---- layout state ----
    val tab = remember { mutableStateOf("map") }
    // Side-rail index: 0 events, 1 units, 2 on air, matching the label order passed to SideRail.
    val mode = remember { mutableStateOf(0) }
    val full = remember { mutableStateOf(false) }
    val netSheet = remember { mutableStateOf(false) }
    val evSheet = remember { mutableStateOf(false) }
    val chanMenu = remember { mutableStateOf(false) }
    val sosRound = remember { mutableStateOf(false) }
    val selected = remember { mutableStateOf<String?>(null) }
    val trackId = remember { mutableStateOf<String?>(null) }
    val showOverlays = remember { mutableStateOf(false) }
    // Clamped to 0..3, so a bad stored value cannot index past NIGHT_DIM or NIGHT_LABEL.
    val night = remember { mutableStateOf(prefs.getInt("night", 0).coerceIn(0, 3)) }
    val layer = remember {
        // A missing or unknown stored name makes valueOf throw; runCatching turns that into MAP.
        mutableStateOf(runCatching { MapLayer.valueOf(prefs.getString("map_layer", null) ?: "") }.getOrDefault(MapLayer.MAP))
    }
    val traffic = remember { mutableStateOf(prefs.getBoolean("map_traffic", false)) }
    val polygon = remember { mutableStateOf(prefs.getBoolean("map_polygon", true)) }
    val follow = remember { mutableStateOf(prefs.getBoolean("map_follow", true)) }

    // ---- address navigation ----
    val addrOpen = remember { mutableStateOf(false) }
    val addrQuery = remember { mutableStateOf("") }
    val addrBusy = remember { mutableStateOf(false) }
    val suggestions = remember { mutableStateOf<List<Api.Suggest>>(emptyList()) }
    // Read once at first composition; later changes go through writeRecent in the route effect.
    val recent = remember { mutableStateOf(readRecent(prefs)) }
    // Latitude, longitude and label of the destination. Setting it starts the route effect; null
    // ends navigation.
    val navTo = remember { mutableStateOf<Triple<Double, Double, String>?>(null) }
    val navRoute = remember { mutableStateOf<Route?>(null) }
    val navFailed = remember { mutableStateOf(false) }
    // The position the current route was fetched from; the reroute check measures from here.
    val routeFrom = remember { mutableStateOf<Pair<Double, Double>?>(null) }
    val snapRoad = remember { mutableStateOf<String?>(null) }

    // A new token builds a new Live, which restarts every effect keyed on live.
    val live = remember(token) { Live(token, selfId) }

    // 6: back from the background, fetch the events and device states again.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner, live) {
        // Adding an observer replays the lifecycle up to the current state, so the first ON_RESUME
        // arrives at once. It is skipped, and only a later return from the background refreshes.
        var resumed = false
        val observer = LifecycleEventObserver { _, e ->
            if (e != Lifecycle.Event.ON_RESUME) return@LifecycleEventObserver
            if (!resumed) { resumed = true; return@LifecycleEventObserver }
            scope.launch {
                io(MainActivityOperationalClosure18x1(live, token))
                // The open event's id is passed along, or null when no event is open.
                refreshEvents(refreshing, venue, token, events, openEvent, banner, openEvent.value?.optString("id"))
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The effect's dispose result is built from the owner and the observer it registered.
        MainActivityOperationalInvokeInlinedOnDisposeClosure6x1(lifecycleOwner, observer)
    }

    // 7: own position, while the location permission is granted.
    val lm = remember { ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager }
    DisposableEffect(locGranted.value, lm) {
        // Without a LocationManager or permission, nothing is registered. Once locGranted turns
        // true, the key changes and this effect runs again.
        if (lm == null || !locGranted.value) return@DisposableEffect onDispose {}
        // Starts null, and the same reference is given to both the listener and the watchdog,
        // which share it.
        val liveStreamSeen = AtomicReference<Boolean?>(null)
        val listener = MainActivityOperationalListenerClosure7x1(
            liveStreamSeen, AtomicReference<Long?>(0L), token, selfId, myAcc, lastFixAt, myFix, myBearing, mySpeed,
        )
        // Only providers this device actually has; the list may be empty.
        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .filter { it in lm.allProviders }
        // Receives this effect's scope and a "start" reason along with the shared states.
        arm(lm, providers, locGranted, lastFixAt, this, listener, token = token, selfId = selfId, why = "start")
        // Launched in the screen scope rather than the effect, so the dispose result is handed the
        // watchdog job together with the listener.
        val watchdog = scope.launch(
            block = MainActivityOperationalWatchdogClosure7x1(
                liveStreamSeen, lm, token, selfId, locGranted, providers, this, ctx,
                myFix, myAcc, lastFixAt, myBearing, listener,
            ),
        )
        MainActivityOperationalInvokeInlinedOnDisposeClosure7x1(watchdog, this, lm, listener)
    }

    // 8: the devices' silent modes.
    LaunchedEffect(token) { io(MainActivityOperationalClosure8x1x1(token, silentMap)) }

    // 9: address suggestions as the user types.
    LaunchedEffect(addrQuery.value) {
        // A trimmed query of fewer than 2 characters clears the suggestions without a request.
        val q = addrQuery.value.trim()
        if (q.length < 2) { suggestions.value = emptyList(); return@LaunchedEffect }
        // Debounce: each keystroke changes the key and cancels this effect during the delay, so
        // only a query left unchanged for 300 ms is sent. Typing "Main" quickly sends one request.
        delay(300)
        suggestions.value = io(MainActivityOperationalGotClosure9x1x1(token, q))
    }

    // 10-12: the route to the destination, fetched again as the unit moves on.
    LaunchedEffect(navTo.value) {
        // Every destination change resets the route state first, including a clear to null, which
        // then stops here.
        navRoute.value = null; routeFrom.value = null; navFailed.value = false
        val dst = navTo.value ?: return@LaunchedEffect
        // Newest first, deduplicated by label, at most 5. With [A,B,C,D,E], a new F gives
        // [F,A,B,C,D]; picking C again gives [C,A,B,D,E].
        recent.value = (listOf(dst) + recent.value.filter { it.third != dst.third }).take(5)
        writeRecent(prefs, recent.value)
        // Each new non-null fix is handled here until navTo changes and the effect is cancelled.
        snapshotFlow { myFix.value }.filterNotNull().collect { src ->
            val from = routeFrom.value
            // The first fix always fetches because from is null. After that, a new route is only
            // requested 40 m or more from the last route's origin.
            if (from != null && metres(from, src) < REROUTE_M) return@collect
            val r = io { RouteRequest(token, src, dst, routeFrom, myBearing).fetch() }
            // routeFrom only moves on success, so a failed fetch is retried on the next fix. A
            // failure keeps any route already shown, and navFailed is only set when there is none.
            if (r != null) { navRoute.value = r; routeFrom.value = src; navFailed.value = false }
            else if (navRoute.value == null) navFailed.value = true
        }
    }

    // 13: the road the unit is on, while navigating.
    val snapAt = remember { mutableStateOf<Pair<Double, Double>?>(null) }
    // Restarts on every fix and when navigation starts or stops.
    LaunchedEffect(myFix.value, navTo.value != null) {
        val at = myFix.value
        if (at == null || navTo.value == null) { snapRoad.value = null; snapAt.value = null; return@LaunchedEffect }
        val last = snapAt.value
        // The road is looked up again only after moving 25 m since the last lookup.
        if (last != null && metres(last, at) < 25.0) return@LaunchedEffect
        snapAt.value = at
        // A null result clears the road name from the banner.
        snapRoad.value = io(MainActivityOperationalRClosure13x1x1(token, at, myBearing))?.road
    }

    // 14: guest hosting, fetched at the start and on every guest_context_changed.
    val guestEpoch = live.guestEpoch.collectAsState(Ui)
    // Refetched when live changes or the live feed bumps guestEpoch.
    LaunchedEffect(live, guestEpoch.value) {
        // Read when the effect starts but not a key, so a host change alone does not refetch.
        val chanHost = ptt.value?.channelHost?.value.orEmpty()
        val g = io(MainActivityOperationalGClosure14x1x1(token, selfId, chanHost))
            ?: return@LaunchedEffect
        guestChannels.value = g.channels.map {
            // A guest channel with a host name shows it in parentheses, e.g. "Ops (North)". The
            // host id becomes the channel's host, so join uses connectIn for it.
            Api.Chan(it.slug, if (it.hostName.isBlank()) it.name else "${it.name} (${it.hostName})", it.hostId)
        }
        guestUnits.value = g.units
    }

    // 15: the heartbeat; the server's directive may force or lock the channel.
    LaunchedEffect(token) {
        // The loop runs until the effect is cancelled by a token change or by leaving the screen.
        while (true) {
            // Built each round from the current fix and battery, so each beat carries fresh
            // values.
            val beat = MainActivityOperationalDirClosure15x1(
                token, selfId, who, myFix.value, battery(ctx), vehicle, myAcc, myBearing, mySpeed,
            )
            // Any failure gives null and the loop carries on to the next beat.
            val dir = runCatching { io(beat) }.getOrNull()
            if (dir != null) PttKeys.applyForcedChannel(dir)
            // BEAT_MS is read on every wait, so a change to it applies from the next beat.
            delay(BEAT_MS)
        }
    }

    // 16: the SOS hook (hardware key, top strip, round button, overlay).
    val sosTok = rememberUpdatedState(token)
    val sosSeat = rememberUpdatedState(selfId)
    val sosWho = rememberUpdatedState(who)
    DisposableEffect(Unit) {
        // Installed for the screen's lifetime; MainActivity's SOS key calls it through
        // PttKeys.raiseSos.
        PttKeys.raiseSos = MainActivityOperationalClosure16x1(scope, ctx, sosTok, sosSeat, sosWho, myFix)
        MainActivityOperationalInvokeInlinedOnDisposeClosure16x1()
    }

    // 17: a vehicle seat's lite beat: the position only, more often.
    if (vehicle) LaunchedEffect(token) {
        while (true) {
            delay(LITE_BEAT_MS)
            // The wait comes first; without a fix this round is skipped and continue goes back to
            // the delay.
            val at = myFix.value ?: continue
            // Errors are dropped so one failed lite beat does not end the loop.
            runCatching {
                io(MainActivityOperationalClosure17x1(token, selfId, who, at, myAcc))
            }
        }
    }

    // 18: device states, polled besides the live feed.
    LaunchedEffect(live) {
        while (true) {
            // The first poll comes 15 s after start; a return from the background also polls
            // through the lifecycle observer.
            delay(STATES_POLL_MS)
            io(MainActivityOperationalClosure18x1(live, token))
        }
    }

    // 19: the live feed; a check_update command runs the update check.
    DisposableEffect(live) {
        // Set before start, so a check_update arriving straight away finds a handler.
        live.onCheckUpdate = UpdateCheckAction(scope, ctx, tenant, username)
        live.start()
        MainActivityOperationalInvokeInlinedOnDisposeClosure19x1(live)
    }
    LaunchedEffect(live) {
        // Holds the ids of the previous emission, so mergeEvents can tell which events have left
        // the feed.
        var seen = emptySet<String>()
        // Collected on Ui, so events.value and seen are always updated on one thread.
        withContext(Ui) { live.events.collect { now -> events.value = mergeEvents(events.value, now, seen); seen = now.ids() } }
    }

    // 20: the shift load.
    LaunchedEffect(token) {
        // Set before the load, so CrashUpload reports carry this seat from the start of the shift.
        PttKeys.seatId = selfId
        io(
            MainActivityOperationalClosure20x1(
                token, sector, modules, tenant, who, username, ctx, vehicle,
                channels, ptt, banner, venue, events, live,
            ),
        )
        // Set once the load call returns, even when nothing was loaded.
        loaded.value = true
    }

    // 21: the radio goes with the screen.
    DisposableEffect(Unit) { MainActivityOperationalInvokeInlinedOnDisposeClosure21x1x1(ptt) }

    // ---- derived ----
    val liveUnits = live.units.collectAsState(Ui).value
    // A live unit wins over a guest unit with the same id: live [a,b] and guest [b,c] give [a, b
    // from live, c].
    val units = remember(liveUnits, guestUnits.value) {
        liveUnits + guestUnits.value.filter { g -> liveUnits.none { it.id == g.id } }
    }
    val allChans = remember(channels.value, guestChannels.value) {
        // Own-org channels first; a guest channel is dropped when its key is already present.
        channels.value + guestChannels.value.filter { g -> channels.value.none { it.key == g.key } }
    }
    // An empty list is only pushed after the load, so the initial empty lists cannot wipe
    // PttKeys.channels before real data arrives.
    LaunchedEffect(allChans) { if (loaded.value || allChans.isNotEmpty()) PttKeys.channels.value = allChans }

    // Car link, once the shift is loaded.
    LaunchedEffect(loaded.value, ptt.value, allChans) {
        // Re-attached whenever loaded, the client or the channel list changes, once loaded is
        // true.
        if (loaded.value) CarLink.attach(token, tenant, live, ptt.value, allChans.map { it.slug to it.name })
    }

    val p = ptt.value
    // Without a client, constant placeholder flows keep these collectAsState calls in the same
    // order. remember(p) swaps them when the client changes.
    val speaking = remember(p) { p?.speaker ?: MutableStateFlow<String?>(null) }.collectAsState(Ui).value
    val members = remember(p) { p?.members ?: MutableStateFlow<List<PttClient.Member>>(emptyList()) }.collectAsState(Ui).value
    val chanSlug = remember(p) { p?.channel ?: MutableStateFlow("") }.collectAsState(Ui).value
    val chanHost = remember(p) { p?.channelHost ?: MutableStateFlow<String?>(null) }.collectAsState(Ui).value
    // Host and slug joined with a slash for a hosted channel ("h1/ops"), the slug alone otherwise.
    // It is compared with Api.Chan.key to find the current channel.
    val pttKey = if (chanHost.isNullOrBlank()) chanSlug else "$chanHost/$chanSlug"
    val lastSpeaker = remember { mutableStateOf<String?>(null) }
    // Keeps the most recent non-null speaker after they stop talking.
    LaunchedEffect(speaking) { if (speaking != null) lastSpeaker.value = speaking }
    val chanColors = PttKeys.channelColors.collectAsState(Ui).value
    val connected = live.connected.collectAsState(Ui).value

    // Rebuilt when the client or the channel list changes, so join always searches the current
    // list.
    val joinChannel: (String) -> Unit = remember(p, allChans) { { key -> join(p, allChans, key) } }
    // Null without a client. Otherwise it calls the member whose humanName matches the unit's;
    // with no match nothing happens.
    val onCall: ((FieldUnit) -> Unit)? = p?.let { c ->
        { u: FieldUnit -> c.members.value.firstOrNull { humanName(it.name) == humanName(u.name) }?.let { c.callDirect(it) } }
    }
    // Selecting a unit also switches to the map tab, so the selection is visible.
    val showOnMap: (FieldUnit) -> Unit = { u -> selected.value = u.id; tab.value = "map" }
    val openFromMap: (JSONObject) -> Unit = { e ->
        openEvent.value = e
        scope.launch(block = MainActivityOperationalClosure30x1x28x2x1x1(e, refreshing, venue, token, events, openEvent, banner))
    }
    // Blank queries are ignored and others are trimmed; addrBusy is set before the launch.
    val geocode: (String) -> Unit = { q ->
        if (q.isNotBlank()) {
            addrBusy.value = true
            scope.launch(block = MainActivityOperationalClosure30x1x26x2x3x1x1(q.trim(), token, addrBusy, banner, navTo, addrOpen, full))
        }
    }
    // Cycles 0, 1, 2, 3, 0 and saves the new level.
    val onNight: () -> Unit = {
        night.value = (night.value + 1) % NIGHT_DIM.size
        prefs.edit().putInt("night", night.value).apply()
    }
    // An event counts as open unless its status is "closed" or its closed flag is true.
    val openEvents = events.value.count { it.optString("status") != "closed" && !it.optBoolean("closed") }
    val online = units.count { it.online }

    // The uri is null when the user cancels. The event is read when the result arrives, so nothing
    // is uploaded if the sheet was closed meanwhile.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val ev = openEvent.value
        if (uri != null && ev != null) {
            uploading.value = true
            scope.launch(
                block = MainActivityOperationalPickClosure30x4x1x1(
                    ev, ctx, uri, token, selfId, uploading, refreshing, venue, events, openEvent, banner,
                ),
            )
        }
    }

    // The map with what floats over it.
    val mapFrame: @Composable BoxScope.() -> Unit = {
        FieldMap(
            token = token, selfId = selfId, units = units, events = events.value,
            selfAt = myFix.value, myBearing = myBearing.value, sector = sector.value,
            route = navRoute.value, navTo = navTo.value, speaking = speaking, lastSpeaker = lastSpeaker.value,
            layer = layer.value, onLayer = { layer.value = it; prefs.edit().putString("map_layer", it.name).apply() },
            traffic = traffic.value, onTraffic = { traffic.value = it; prefs.edit().putBoolean("map_traffic", it).apply() },
            polygon = polygon.value, onPolygon = { polygon.value = it; prefs.edit().putBoolean("map_polygon", it).apply() },
            follow = follow.value, onFollow = { follow.value = it; prefs.edit().putBoolean("map_follow", it).apply() },
            night = night.value, onNight = onNight,
            full = full.value, onFull = { full.value = !full.value },
            onAddress = { addrOpen.value = true },
            onSelect = { selected.value = it.id },
            onEvent = openFromMap,
            onLogout = onLogout,
            modifier = Modifier.fillMaxSize(),
            selectedId = selected.value,
            trackId = trackId.value,
        )
        // 14: the sheet and channel buttons.
        Row(Modifier.align(Alignment.TopStart).padding(10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The on-air button appears only with a radio client.
            if (p != null) MapButton(L.t(R.string.rail_onair), netSheet.value, MainActivityOperationalClosure30x1x14x1x1x1(netSheet))
            MapButton(L.t(R.string.rail_events_n, openEvents), evSheet.value, MainActivityOperationalClosure30x1x14x3x1x1(evSheet))
            if (p != null) Box {
                // Name from the merged list, falling back to the slug; a blank name shows the pick
                // prompt.
                val name = allChans.find { it.key == pttKey }?.name ?: chanSlug
                MapButton(
                    if (name.isBlank()) L.t(R.string.chan_pick) else "${L.t(R.string.chan_prefix)} $name",
                    chanMenu.value, MainActivityOperationalClosure30x1x14x5x1x1x1(chanMenu),
                )
                DropdownMenu(
                    expanded = chanMenu.value,
                    onDismissRequest = { chanMenu.value = false },
                    modifier = Modifier.background(Surface1),
                ) {
                    for (ch in allChans) {
                        DropdownMenuItem(
                            text = { MainActivityOperationalClosure30x1x14x5x4x1x1(ch.slug.contains("emergency", true), ch)() },
                            onClick = MainActivityOperationalClosure30x1x14x5x4x1x2x1(ch, pttKey, joinChannel, chanMenu),
                            modifier = Modifier.heightIn(min = TAP),
                        )
                    }
                }
            }
        }
        // 16: leave the full-screen map.
        if (full.value) Box(
            Modifier.align(Alignment.TopEnd).padding(10.dp).heightIn(min = TAP)
                .clip(RoundedCornerShape(12.dp)).background(MapCtl)
                .pointerInput(Unit) { detectTapGestures(onTap = MainActivityOperationalClosure30x1x16x1x1(full)) }
                .padding(horizontal = 16.dp),
            contentAlignment = Alignment.Center,
        ) { Text(L.t(R.string.map_exit_full), color = Ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold) }
        // 21: the tracking banner.
        trackId.value?.let { id ->
            Row(
                Modifier.align(Alignment.TopCenter).padding(top = 70.dp)
                    .clip(RoundedCornerShape(12.dp)).background(Accent.copy(alpha = 0.9f))
                    .padding(start = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Shows the tracked unit's name, or its id when the unit is no longer listed.
                Text(
                    L.t(R.string.tracking_banner, humanName(units.find { it.id == id }?.name ?: id)),
                    color = Ground, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                )
                Box(
                    Modifier.size(TAP).pointerInput(Unit) { detectTapGestures(onTap = MainActivityOperationalClosure30x1x21x1x1(trackId)) },
                    contentAlignment = Alignment.Center,
                ) { Text("✕", color = Ground, fontSize = 18.sp) }
            }
        }
        // 13: the picked unit's card, over the full-screen map.
        val sel = units.find { it.id == selected.value }
        if (sel != null && full.value) Column(Modifier.align(Alignment.BottomStart).padding(10.dp).width(380.dp)) {
            // Only over the full-screen map; the split view shows the card in its side column
            // instead.
            UnitCard(
                unit = sel, silentMode = silentMap.value[sel.id],
                onTones = { m: String -> scope.launch(block = MainActivityOperationalClosure30x1x13x1(token, sel.id, m, silentMap, banner)) },
                onClose = { selected.value = null }, onCall = onCall,
            )
            TrackButton(sel.id, trackId)
        }
        // 24: the navigation banner.
        navTo.value?.let { dst ->
            NavBanner(
                dst, navRoute.value, navFailed.value, myFix.value != null, myBearing.value, snapRoad.value,
                MainActivityOperationalClosure30x1x24x1x1x2x1x1(navTo, navRoute),
                Modifier.align(Alignment.BottomCenter).padding(bottom = 12.dp),
            )
        }
        // 23: the round SOS button of the full-screen map.
        if (full.value) Box(
            Modifier.align(Alignment.BottomEnd).padding(16.dp).size(if (sosRound.value) 88.dp else 76.dp)
                .clip(CircleShape).background(Alert)
                .pointerInput(Unit) { detectTapGestures(onPress = MainActivityOperationalClosure30x1x23x1x1(ctx, sosRound)) },
            contentAlignment = Alignment.Center,
        ) { Text(L.t(R.string.sos_title), color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Black) }
    }

    Box(Modifier.fillMaxSize().background(Ground).testTag("operational")) {
        // In full-screen mode the map stands alone; the strip, tabs and PTT bar are not composed.
        if (full.value) {
            Box(Modifier.fillMaxSize(), content = mapFrame)
        } else Column(Modifier.fillMaxSize()) {
            TopStrip(
                who = who, connected = connected, online = online, night = night.value, onNight = onNight,
                onSos = MainActivityOperationalClosure30x2x2, onLogout = onLogout,
                onOverlays = { showOverlays.value = true },
                chat = "chat" in modules || modules.isEmpty(),
            )
            // The on-air tab exists only while there is a radio client.
            val keys = listOfNotNull("map", "units", "events", if (p != null) "onair" else null)
            MainTabs(
                keys.map {
                    when (it) {
                        "units" -> L.t(if (venue) R.string.tab_devices_n else R.string.tab_units_n, online)
                        "events" -> L.t(if (venue) R.string.tab_openev_n else R.string.tab_events_n, openEvents)
                        "onair" -> L.t(R.string.tab_onair_n, members.size)
                        else -> L.t(R.string.tab_map)
                    }
                },
                keys.indexOf(tab.value).coerceAtLeast(0),
                onPick = { tab.value = keys[it] },
            )
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // The map is the else branch, so any unmatched tab value shows the split map view.
                when (tab.value) {
                    "units" -> ForcesRail(
                        units = units, lastSpeaker = lastSpeaker.value, sector = sector.value,
                        channels = allChans, channelColors = chanColors, onShowOnMap = showOnMap, onCall = onCall,
                        onMove = { u, slug ->
                            scope.launch(Dispatchers.IO, block = MainActivityOperationalClosure30x2x3x1x1(token, tenant, u, slug, banner))
                        },
                        modifier = Modifier.fillMaxSize().padding(12.dp),
                    )
                    "events" -> EventsRail(
                        events = events.value,
                        onOpen = { item ->
                            openEvent.value = item
                            scope.launch(block = MainActivityOperationalClosure30x2x3x3x1(item, refreshing, venue, token, events, openEvent, banner))
                        },
                        modifier = Modifier.fillMaxSize().padding(12.dp),
                    )
                    "onair" -> if (p != null) NetRail(units, selfId, p, showOnMap, Modifier.fillMaxSize().padding(12.dp))
                    else -> Row(Modifier.fillMaxSize()) {
                        // The map takes what remains beside the fixed 400 dp side column.
                        Box(Modifier.weight(1f).fillMaxHeight(), content = mapFrame)
                        Column(Modifier.width(400.dp).fillMaxHeight().background(Surface1).padding(10.dp)) {
                            val sel = units.find { it.id == selected.value }
                            if (sel != null) {
                                UnitCard(
                                    unit = sel, silentMode = silentMap.value[sel.id],
                                    onTones = { m: String ->
                                        scope.launch(block = MainActivityOperationalClosure30x2x3x4x1x19x1(token, sel.id, m, silentMap, banner))
                                    },
                                    onClose = { selected.value = null }, onCall = onCall,
                                )
                                TrackButton(sel.id, trackId)
                                Spacer(Modifier.height(8.dp))
                            }
                            // The label order (events, units, on air) matches mode values 0, 1 and
                            // 2 in the when below.
                            SideRail(
                                listOfNotNull(
                                    if (openEvents > 0) L.t(R.string.rail_events_n, openEvents) else L.t(R.string.rail_events),
                                    L.t(if (venue) R.string.tab_devices_n else R.string.tab_units_n, online),
                                    if (p != null) L.t(R.string.rail_onair) else null,
                                ),
                                mode,
                            )
                            Spacer(Modifier.height(8.dp))
                            when (mode.value) {
                                1 -> ForcesRail(
                                    units = units, lastSpeaker = lastSpeaker.value, sector = sector.value,
                                    channels = allChans, channelColors = chanColors, onShowOnMap = showOnMap, onCall = onCall,
                                    onMove = { u, slug ->
                                        scope.launch(Dispatchers.IO, block = MainActivityOperationalClosure30x2x3x4x1x1x1(token, tenant, u, slug, banner))
                                    },
                                    modifier = Modifier.fillMaxSize(),
                                )
                                // Mode 2 without a client leaves the side list empty.
                                2 -> if (p != null) NetRail(units, selfId, p, showOnMap, Modifier.fillMaxSize())
                                else -> EventsRail(
                                    events = events.value,
                                    onOpen = { e ->
                                        openEvent.value = e
                                        scope.launch(block = MainActivityOperationalClosure30x2x3x4x1x4x1(e, refreshing, venue, token, events, openEvent, banner))
                                    },
                                    modifier = Modifier.fillMaxSize(),
                                )
                            }
                        }
                    }
                }
            }
            // The PTT bar is shown only while there is a client.
            if (p != null) PttBar(p, allChans, chanColors, joinChannel, Modifier.fillMaxWidth())
        }

        // 15: the banner; a tap dismisses it.
        if (banner.value.isNotBlank()) Box(
            Modifier.align(Alignment.TopCenter).padding(top = 8.dp).widthIn(max = 640.dp)
                .clip(RoundedCornerShape(12.dp)).background(Warn)
                .pointerInput(Unit) { detectTapGestures(onTap = MainActivityOperationalClosure30x1x15x2x1x1x1(banner)) }
                .padding(horizontal = 18.dp, vertical = 12.dp),
        ) { Text(banner.value, color = Ground, fontSize = 17.sp, fontWeight = FontWeight.SemiBold) }

        // 18 / 19: the net sheet.
        if (netSheet.value && p != null) Sheet(MainActivityOperationalClosure30x1x18x1x1(netSheet), MainActivityOperationalClosure30x1x19x1x1) {
            // Tapping a unit here closes the sheet and selects it, without switching tab.
            NetRail(units, selfId, p, { u -> netSheet.value = false; selected.value = u.id }, Modifier.fillMaxSize())
        }
        // 27 / 28: the events sheet.
        if (evSheet.value) Sheet(MainActivityOperationalClosure30x1x27x1x1(evSheet), MainActivityOperationalClosure30x1x28x1x1) {
            // Opening an event from this sheet also refreshes it.
            EventsRail(events = events.value, onOpen = openFromMap, modifier = Modifier.fillMaxSize())
        }
        // 25 / 26: the address panel.
        if (addrOpen.value) AddressPanel(
            addrQuery, suggestions.value, recent.value, addrBusy.value,
            onSearch = geocode,
            onRecent = { navTo.value = it; addrOpen.value = false; full.value = true },
            onClose = MainActivityOperationalClosure30x1x25x1x1(addrOpen),
        )
        // 30x4: one event.
        openEvent.value?.let { ev ->
            val at = eventPos(ev)
            // onGo is null when the event has no position.
            EventSheet(
                ev = ev, refreshing = refreshing.value, uploading = uploading.value,
                onClose = { openEvent.value = null },
                onRefresh = {
                    scope.launch(block = MainActivityOperationalClosure30x4x4x1(ev, refreshing, venue, token, events, openEvent, banner))
                },
                onGo = at?.let { pos ->
                    {
                        // Navigating to an event closes its sheet and the events sheet and goes
                        // full-screen, so the route and banner are visible.
                        navTo.value = Triple(pos.first, pos.second, eventPlace(ev))
                        openEvent.value = null; evSheet.value = false; full.value = true
                    }
                },
                onCloseEvent = {
                    scope.launch(
                        block = MainActivityOperationalClosure30x4x2x1(token, ev.optString("id"), banner, openEvent, refreshing, venue, events),
                    )
                },
                onSaveNotes = { text -> scope.launch(block = MainActivityOperationalClosure30x4x3x1(token, ev, text, banner)) },
                onAddPhoto = { picker.launch("image/*") },
            )
        }
        if (showOverlays.value) OverlayChooserDialog(onDismiss = { showOverlays.value = false })
        // Same condition as the strip's chat button.
        if ("chat" in modules || modules.isEmpty()) ChatPanel(token)
        // The night dim over everything; it takes no touches.
        if (night.value > 0) Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = NIGHT_DIM[night.value])))
    }
}

/** Joins the channel [key] of [chans] on [ptt]: connectIn for a channel of another org. Not while the channel is locked. */
private fun join(ptt: PttClient?, chans: List<Api.Chan>, key: String) {
    val c = ptt ?: return
    // A locked channel ignores picks from the menu and the bar, as the channel key does.
    if (PttKeys.channelLocked.value) return
    // An unknown key is ignored.
    val ch = chans.find { it.key == key } ?: return
    val host = ch.host
    if (host.isNullOrBlank()) c.connect(ch.slug) else c.connectIn(host, ch.slug)
}

/** The battery level in percent, null when unknown. */
private fun battery(ctx: Context): Int? = runCatching {
    (ctx.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager)
        ?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)?.takeIf { it in 1..100 }
}.getOrNull()

/**
 * Duplicate ids collapse into one entry.
 */
private fun List<JSONObject>.ids(): Set<String> = mapTo(HashSet()) { it.optString("id") }

/**
 * Folds the live feed's events [now] into the screen's [cur]: fresh copies replace theirs in
 * place, new ones are added, and those that left the feed since [seen] are dropped.
 */
private fun mergeEvents(cur: List<JSONObject>, now: List<JSONObject>, seen: Set<String>): List<JSONObject> {
    // Ids seen in the previous emission but missing from this one.
    val gone = seen - now.ids()
    // With nothing new and nothing gone, cur itself is returned, so the state is left as it was.
    if (now.isEmpty() && gone.isEmpty()) return cur
    // If an id repeats within now, the last copy wins.
    val fresh = now.associateBy { it.optString("id") }
    // Only events that left the feed are dropped; events the screen got another way and never saw
    // in the feed stay.
    val kept = cur.filter { it.optString("id") !in gone }
    val keptIds = kept.ids()
    // With cur [A,B,C], seen {A,B} and now [B',D], gone is {A}, kept is [B,C], and the result is
    // [B',C,D].
    return kept.map { fresh[it.optString("id")] ?: it } + now.filter { it.optString("id") !in keptIds }
}

/** An event's position, null when it has none. */
internal fun eventPos(ev: JSONObject): Pair<Double, Double>? {
    // optDouble gives NaN for a missing or non-numeric field.
    val lat = ev.optDouble("lat"); val lng = ev.optDouble("lng")
    // A point at exactly 0,0 is treated as no position.
    return if (lat.isNaN() || lng.isNaN() || (lat == 0.0 && lng == 0.0)) null else lat to lng
}

/** The place an event is at, for the navigation banner. */
private fun eventPlace(ev: JSONObject): String =
    ev.optString("location").ifBlank { ev.optString("addr") }.ifBlank { ev.optString("address") }
        .ifBlank { ev.optString("title") }.ifBlank { kindLabel(evKind(ev)) }

/** Flat-earth metres between two points; good for city distances. */
private fun metres(a: Pair<Double, Double>, b: Pair<Double, Double>): Double {
    // 111,320 m per degree of latitude, so 0.001° is about 111.3 m.
    val dy = (a.first - b.first) * 111_320.0
    // Longitude is scaled by the cosine of a's latitude: at 32°, 0.001° is about 111.32 × 0.848 ≈
    // 94.4 m.
    val dx = (a.second - b.second) * 111_320.0 * cos(Math.toRadians(a.first))
    return sqrt(dx * dx + dy * dy)
}

/** Recent destinations, newest first, kept in the "ui" preferences. */
private fun readRecent(prefs: SharedPreferences): List<Triple<Double, Double, String>> = runCatching {
    // One malformed entry makes the whole list empty, since runCatching wraps the entire read.
    val a = JSONArray(prefs.getString("nav_recent", "[]"))
    (0 until a.length()).map { i -> a.getJSONObject(i).let { Triple(it.getDouble("lat"), it.getDouble("lng"), it.getString("label")) } }
}.getOrDefault(emptyList())

private fun writeRecent(prefs: SharedPreferences, list: List<Triple<Double, Double, String>>) {
    val a = JSONArray()
    // Written in the same lat/lng/label shape that readRecent expects.
    list.forEach { a.put(JSONObject().put("lat", it.first).put("lng", it.second).put("label", it.third)) }
    prefs.edit().putString("nav_recent", a.toString()).apply()
}

/**
 * The strip along the top: brand, who is signed in and the feed's state; night mode, the chat
 * button, SOS (held 1.5 s) and the menu (sign-out behind a confirmation, overlays, app volume,
 * mute, UI scale, language).
 */
@Composable
internal fun TopStrip(
    who: String,
    connected: Boolean,
    online: Int,
    night: Int,
    onNight: () -> Unit,
    onSos: () -> Unit,
    onLogout: () -> Unit,
    onOverlays: () -> Unit,
    chat: Boolean,
) {
    val ctx = LocalContext.current
    val prefs = remember { ctx.getSharedPreferences("ui", Context.MODE_PRIVATE) }
    // Set by the press handler while SOS is held; it changes the button's colour and text.
    val sosHolding = remember { mutableStateOf(false) }
    val menu = remember { mutableStateOf(false) }
    val confirm = remember { mutableStateOf(false) }
    // Defaults to full volume when nothing is saved.
    val vol = remember { mutableStateOf(prefs.getFloat("app_volume", 1f)) }
    // Not saved, so each composition of the strip starts unmuted.
    val muted = remember { mutableStateOf(false) }
    Row(
        Modifier.fillMaxWidth().heightIn(min = TAP + 8.dp).background(Surface1).padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(L.t(R.string.brand), color = Accent, fontSize = 20.sp, fontWeight = FontWeight.Black)
        Spacer(Modifier.width(14.dp))
        Text(humanName(who), color = Ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
        Spacer(Modifier.width(14.dp))
        Text(
            if (connected) L.t(R.string.conn_ok_n, online) else L.t(R.string.conn_none),
            color = if (connected) Accent else Warn, fontSize = 15.sp,
        )
        Spacer(Modifier.weight(1f))
        Box(
            Modifier.heightIn(min = TAP - 12.dp).clip(RoundedCornerShape(10.dp)).background(MapCtl)
                .pointerInput(onNight) { detectTapGestures(onTap = MainActivityTopStripClosure1x4x1x1(onNight)) }
                .padding(horizontal = 14.dp),
            contentAlignment = Alignment.Center,
        ) { Text(L.t(NIGHT_LABEL[night.coerceIn(0, 3)]), color = Ink, fontSize = 16.sp) }
        if (chat) {
            Spacer(Modifier.width(8.dp))
            ChatButton()
        }
        Spacer(Modifier.width(8.dp))
        Box(
            Modifier.heightIn(min = TAP - 12.dp).widthIn(min = 96.dp).clip(RoundedCornerShape(10.dp))
                .background(if (sosHolding.value) Alert else Alert.copy(alpha = 0.8f))
                .pointerInput(onSos) { detectTapGestures(onPress = MainActivityTopStripClosure1x1x1x1(onSos, ctx, sosHolding)) }
                .padding(horizontal = 14.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                L.t(if (sosHolding.value) R.string.sos_holding else R.string.sos_title),
                color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Black,
            )
        }
        Spacer(Modifier.width(4.dp))
        Box {
            Box(
                Modifier.size(TAP).pointerInput(Unit) { detectTapGestures(onTap = MainActivityTopStripClosure1x2x2x1x1(menu)) },
                contentAlignment = Alignment.Center,
            ) { Text("⋮", color = Ink, fontSize = 26.sp, fontWeight = FontWeight.Bold) }
            DropdownMenu(expanded = menu.value, onDismissRequest = { menu.value = false }, modifier = Modifier.background(Surface1)) {
                DropdownMenuItem(
                    text = { Text(L.t(R.string.auth_logout_title), color = Alert, fontSize = 19.sp) },
                    onClick = { menu.value = false; confirm.value = true },
                    modifier = Modifier.heightIn(min = TAP),
                )
                DropdownMenuItem(
                    text = { Text(L.t(R.string.overlay_section), color = Ink, fontSize = 19.sp) },
                    onClick = MainActivityTopStripClosure1x2x4x3x1x1(onOverlays, menu),
                    modifier = Modifier.heightIn(min = TAP),
                )
                Column(Modifier.width(300.dp).padding(horizontal = 16.dp, vertical = 6.dp)) {
                    Text(L.t(R.string.app_volume), color = Muted, fontSize = 15.sp)
                    Slider(
                        value = vol.value,
                        onValueChange = MainActivityTopStripClosure1x2x4x4x1x1(vol),
                        onValueChangeFinished = MainActivityTopStripClosure1x2x4x4x2(prefs, vol),
                    )
                    ToggleTile(L.t(R.string.toggle_mute), muted.value, {
                        muted.value = !muted.value
                        // Mute sets the live client's volume to 0, and unmute restores the slider
                        // value; with no live client nothing changes.
                        PttKeys.live?.volume?.value = if (muted.value) 0f else vol.value
                    })
                    Spacer(Modifier.height(8.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(L.t(R.string.display_hint), color = Muted, fontSize = 15.sp, modifier = Modifier.weight(1f))
                        // The 0.001 margin absorbs float error, so a scale sitting at its bound
                        // counts as being at the bound.
                        ZoomKey("−", UiScale.value > UiScale.MIN + 0.001f) { scaleBy(prefs, -UiScale.STEP) }
                        Spacer(Modifier.width(10.dp))
                        ZoomKey("+", UiScale.value < UiScale.MAX - 0.001f) { scaleBy(prefs, UiScale.STEP) }
                    }
                    Spacer(Modifier.height(6.dp))
                    Text(L.t(R.string.lang_title), color = Muted, fontSize = 15.sp)
                }
                for (code in L.SUPPORTED) {
                    DropdownMenuItem(
                        text = { MainActivityTopStripClosure1x2x4x5x1(code)() },
                        onClick = MainActivityTopStripClosure1x2x4x5x2x1(code, menu),
                        modifier = Modifier.heightIn(min = TAP),
                    )
                }
            }
        }
    }
    // Both dismissal and cancel use the same closing closure.
    if (confirm.value) AlertDialog(
        onDismissRequest = MainActivityTopStripClosure1x2x4x2x1(confirm),
        title = { Text(L.t(R.string.auth_logout_title)) },
        text = { Text(L.t(R.string.auth_logout_sub)) },
        confirmButton = {
            TextButton(onClick = MainActivityTopStripClosure1x2x4x1x1(onLogout, confirm)) {
                Text(L.t(R.string.auth_logout_title), color = Alert)
            }
        },
        dismissButton = {
            TextButton(onClick = MainActivityTopStripClosure1x2x4x2x1(confirm)) { Text(L.t(R.string.btn_cancel)) }
        },
        containerColor = Surface1,
    )
}

/** One UI-scale step, saved as "ui_scale". */
private fun scaleBy(prefs: SharedPreferences, delta: Float) {
    // Rounding to hundredths stops float drift across repeated steps (a sum of 1.2000001 becomes
    // 120, then 1.2), and the result is then clamped.
    UiScale.value = ((UiScale.value + delta) * 100).let { Math.round(it) / 100f }.coerceIn(UiScale.MIN, UiScale.MAX)
    // Saved under the key MainActivity reads on start, so the scale survives a restart.
    prefs.edit().putFloat("ui_scale", UiScale.value).apply()
}

/** The chat button: opens [ChatPanel]; a red count of the unread messages. */
@Composable
private fun ChatButton() {
    val unread = ChatUi.unread.value
    Box {
        Box(
            Modifier.size(TAP - 12.dp).clip(RoundedCornerShape(10.dp)).background(if (ChatUi.open.value) Accent else MapCtl)
                .pointerInput(Unit) { detectTapGestures(onTap = { ChatUi.open.value = !ChatUi.open.value }) },
            contentAlignment = Alignment.Center,
        ) { Text("✉", color = if (ChatUi.open.value) Ground else Ink, fontSize = 22.sp) }
        if (unread > 0) Box(
            Modifier.align(Alignment.TopEnd).offset(x = 6.dp, y = (-6).dp).size(24.dp).clip(CircleShape).background(Alert),
            contentAlignment = Alignment.Center,
        ) { Text(if (unread > 99) "99+" else unread.toString(), color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
    }
}

/** The tabs that pick what the screen shows (map, units, events, on air). */
@Composable
internal fun MainTabs(labels: List<String>, sel: Int, onPick: (Int) -> Unit) {
    Row(Modifier.fillMaxWidth().background(Surface1)) {
        labels.forEachIndexed { i, label ->
            Column(
                Modifier.weight(1f).heightIn(min = TAP).pointerInput(i, onPick) { detectTapGestures(onTap = MainTabsPick(onPick, i)) },
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                Text(
                    label, color = if (i == sel) Accent else Muted, fontSize = 18.sp,
                    fontWeight = if (i == sel) FontWeight.Bold else FontWeight.Normal, maxLines = 1,
                )
                Spacer(Modifier.height(6.dp))
                // The underline is always laid out, transparent when the tab is not selected, so
                // tab heights stay equal.
                Box(Modifier.fillMaxWidth(0.6f).height(3.dp).background(if (i == sel) Accent else Color.Transparent))
            }
        }
    }
}

/** The side rail's switch: which list the side beside the map shows. */
@Composable
internal fun SideRail(labels: List<String>, mode: MutableState<Int>) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        labels.forEachIndexed { i, label ->
            val on = mode.value == i
            Box(
                Modifier.weight(1f).heightIn(min = TAP - 8.dp).clip(RoundedCornerShape(10.dp))
                    .background(if (on) Accent.copy(alpha = 0.2f) else Surface2)
                    .pointerInput(i) { detectTapGestures(onTap = MainActivitySideRailClosure1x1x1x1x1x1(i, mode)) },
                contentAlignment = Alignment.Center,
            ) {
                Text(label, color = if (on) Accent else Ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            }
        }
    }
}

/** A tile that shows an on/off state and flips it on a tap. */
@Composable
internal fun ToggleTile(label: String, on: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Box(
        modifier.fillMaxWidth().heightIn(min = TAP - 8.dp).clip(RoundedCornerShape(10.dp))
            .background(if (on) Accent.copy(alpha = 0.22f) else Surface2)
            .pointerInput(onClick) { detectTapGestures(onTap = MainActivityToggleTileClosure1x1x1(onClick)) }
            .padding(horizontal = 14.dp),
        contentAlignment = Alignment.CenterStart,
    ) { Text((if (on) "● " else "○ ") + label, color = if (on) Accent else Ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold) }
}

/** A flat button of a card or panel. */
@Composable
internal fun CardButton(label: String, onClick: () -> Unit, modifier: Modifier = Modifier, color: Color = Accent) {
    Box(
        modifier.heightIn(min = TAP - 8.dp).clip(RoundedCornerShape(10.dp)).background(color.copy(alpha = 0.18f))
            .pointerInput(onClick) { detectTapGestures(onTap = MainActivityCardButtonClosure1x1x1(onClick)) }
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center,
    ) { Text(label, color = color, fontSize = 17.sp, fontWeight = FontWeight.Bold) }
}

/** A round − / + key; greyed out and inert when not [enabled]. */
@Composable
internal fun ZoomKey(label: String, enabled: Boolean, onClick: () -> Unit) {
    Box(
        Modifier.size(46.dp).clip(CircleShape).background(if (enabled) MapCtl else Surface2)
            .pointerInput(enabled, onClick) { if (enabled) detectTapGestures(onTap = MainActivityZoomKeyClosure1x1x1(onClick)) },
        contentAlignment = Alignment.Center,
    ) { Text(label, color = if (enabled) Ink else Muted, fontSize = 24.sp, fontWeight = FontWeight.Bold) }
}

/** A button floating over the map; accent-tinted while what it opens is open. */
@Composable
private fun MapButton(label: String, on: Boolean, onTap: (Offset) -> Unit) {
    Box(
        Modifier.heightIn(min = TAP).clip(RoundedCornerShape(12.dp)).background(if (on) Accent else MapCtl)
            .pointerInput(Unit) { detectTapGestures(onTap = onTap) }
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center,
    ) { Text(label, color = if (on) Ground else Ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold) }
}

/** Tracking on / off for one unit. */
@Composable
private fun TrackButton(id: String, trackId: MutableState<String?>) {
    // Tapping the tracked unit's button stops tracking; tapping another unit's button moves
    // tracking to that unit.
    val on = trackId.value == id
    CardButton(
        L.t(if (on) R.string.btn_tracking else R.string.btn_track),
        { trackId.value = if (on) null else id },
        Modifier.fillMaxWidth().padding(top = 6.dp),
    )
}

/** A sheet at the end side over the screen: a tap beside it closes it, taps on it stay there. */
@Composable
private fun BoxScope.Sheet(
    onOutside: (Offset) -> Unit,
    onInside: (Offset) -> Unit,
    content: @Composable () -> Unit,
) {
    // The scrim covers the whole parent, so any tap outside the panel reaches onOutside.
    Box(
        Modifier.matchParentSize().background(Color.Black.copy(alpha = 0.35f))
            .pointerInput(Unit) { detectTapGestures(onTap = onOutside) },
    ) {
        Box(
            Modifier.align(Alignment.CenterEnd).fillMaxHeight().width(440.dp).background(Surface1)
                .pointerInput(Unit) { detectTapGestures(onTap = onInside) }
                .padding(12.dp),
        ) { content() }
    }
}

/**
 * The address panel: a field that asks for suggestions as the user types (in-sector ones
 * marked), a pick or a search that geocodes, and the recent destinations.
 */
@Composable
private fun BoxScope.AddressPanel(
    query: MutableState<String>,
    suggestions: List<Api.Suggest>,
    recent: List<Triple<Double, Double, String>>,
    busy: Boolean,
    onSearch: (String) -> Unit,
    onRecent: (Triple<Double, Double, String>) -> Unit,
    onClose: (Offset) -> Unit,
) {
    Box(
        Modifier.matchParentSize().background(Color.Black.copy(alpha = 0.45f))
            .pointerInput(Unit) { detectTapGestures(onTap = onClose) },
    ) {
        Column(
            Modifier.align(Alignment.TopCenter).padding(top = 40.dp).width(580.dp)
                .clip(RoundedCornerShape(16.dp)).background(Surface1)
                .pointerInput(Unit) { detectTapGestures(onTap = MainActivityOperationalClosure30x1x26x1x1) }
                .padding(16.dp),
        ) {
            Text(L.t(R.string.nav_to_address), color = Accent, fontSize = 19.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = query.value,
                    onValueChange = { query.value = it },
                    placeholder = { Text(L.t(R.string.nav_addr_hint), color = Muted) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { onSearch(query.value) }),
                    modifier = Modifier.weight(1f),
                )
                Spacer(Modifier.width(10.dp))
                CardButton(L.t(R.string.nav_go), { onSearch(query.value) })
            }
            if (busy) Text(L.t(R.string.nav_searching), color = Accent, fontSize = 16.sp, modifier = Modifier.padding(top = 8.dp))
            Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                for (s in suggestions) {
                    Row(
                        Modifier.fillMaxWidth().heightIn(min = TAP).padding(top = 6.dp)
                            .clip(RoundedCornerShape(10.dp)).background(Surface2)
                            .pointerInput(s) { detectTapGestures(onTap = { onSearch(s.address.ifBlank { s.label }) }) }
                            .padding(horizontal = 14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(if (s.inSector) "●" else "○", color = if (s.inSector) Accent else Muted, fontSize = 16.sp)
                        Spacer(Modifier.width(10.dp))
                        Text(s.label, color = Ink, fontSize = 18.sp, maxLines = 2)
                    }
                }
                // Recent destinations show only while the field is blank.
                if (query.value.isBlank() && recent.isNotEmpty()) {
                    Text(L.t(R.string.nav_recent), color = Muted, fontSize = 15.sp, modifier = Modifier.padding(top = 12.dp))
                    for (r in recent) {
                        CardButton(r.third, { onRecent(r) }, Modifier.fillMaxWidth().padding(top = 6.dp), color = Ink)
                    }
                }
            }
        }
    }
}

/** Destination, distance and time, heading and road, and the clear key. */
@Composable
private fun NavBanner(
    dst: Triple<Double, Double, String>,
    route: Route?,
    failed: Boolean,
    hasFix: Boolean,
    bearing: Float?,
    road: String?,
    onClear: (Offset) -> Unit,
    modifier: Modifier,
) {
    Row(
        modifier.widthIn(max = 640.dp).clip(RoundedCornerShape(14.dp)).background(Surface1).padding(start = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f, fill = false).padding(vertical = 10.dp)) {
            Text(dst.third, color = Ink, fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            Text(
                when {
                    route != null -> "${route.distanceText} · ${route.etaText}"
                    failed -> L.t(R.string.nav_no_route_to, dst.third)
                    !hasFix -> L.t(R.string.nav_no_route)
                    else -> L.t(R.string.nav_routing)
                },
                color = if (route != null) Accent else Warn, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
            )
            Text(
                (bearing?.let { headingText(it) } ?: L.t(R.string.nav_awaiting_head)) + (road?.let { " · $it" } ?: ""),
                color = Muted, fontSize = 15.sp,
            )
        }
        Box(
            Modifier.size(TAP).pointerInput(Unit) { detectTapGestures(onTap = onClear) },
            contentAlignment = Alignment.Center,
        ) { Text("✕", color = Ink, fontSize = 20.sp) }
    }
}
