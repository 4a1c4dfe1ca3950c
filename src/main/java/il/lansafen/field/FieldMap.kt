/*
 * Shows a live osmdroid map of the org's sector, the navigation route, host buildings, open events
 * and SOS pins, field units and the own position, plus the panels for map options, display scale
 * and about. One MapView is created once and kept; each pass of the AndroidView update block
 * clears its overlay list and rebuilds every layer from the current parameters. The helpers below
 * turn each item into a tap-aware Marker with a drawn bitmap icon. Zoom gestures bump camTick,
 * which the update block reads, so zooming alone rebuilds the layers. Panel flags live in
 * remembered state; hide_self_pin and about_scale are read from the "ui" preferences at first
 * composition.
 */
package il.lansafen.field

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Request
import org.json.JSONObject
import org.osmdroid.config.Configuration
import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.tileprovider.MapTileProviderBasic
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.util.MapTileIndex
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polygon
import org.osmdroid.views.overlay.Polyline
import org.osmdroid.views.overlay.TilesOverlay

/**
 * The operational map (osmdroid): the org's sector, the route of address navigation, host
 * building labels, SOS pins and open events, the live units (overlapping pins gather into a
 * cluster whose list picks a unit) and the own position with its heading.
 *
 * Layer, traffic, polygon, follow, night and full screen are the caller's state; the map keeps
 * its panels' state and, in the "ui" preferences, hide_self_pin, ui_scale and about_scale.
 * Every draw reports to [VehicleDiag.render].
 */
@Composable
fun FieldMap(
    token: String,
    selfId: String?,
    units: List<FieldUnit>,
    events: List<JSONObject>,
    selfAt: Pair<Double, Double>?,
    myBearing: Float?,
    sector: List<Pair<Double, Double>>,
    route: Route?,
    navTo: Triple<Double, Double, String>?,
    speaking: String?,
    lastSpeaker: String?,
    layer: MapLayer, onLayer: (MapLayer) -> Unit,
    traffic: Boolean, onTraffic: (Boolean) -> Unit,
    polygon: Boolean, onPolygon: (Boolean) -> Unit,
    follow: Boolean, onFollow: (Boolean) -> Unit,
    night: Int, onNight: () -> Unit,
    full: Boolean, onFull: () -> Unit,
    onAddress: () -> Unit,
    onSelect: (FieldUnit) -> Unit,
    onEvent: (JSONObject) -> Unit,
    onLogout: () -> Unit,
    modifier: Modifier = Modifier,
    selectedId: String? = null,
    trackId: String? = null,
) {
    val ctx = LocalContext.current
    val density = LocalDensity.current.density
    // Remembered without keys, so one preferences handle serves the whole life of the composable.
    val uiPrefs = remember { ctx.getSharedPreferences("ui", Context.MODE_PRIVATE) }
    // Read from preferences only at first composition; later changes made elsewhere to
    // hide_self_pin are not picked up until the map leaves and re-enters the composition.
    val hideSelfPin = remember { mutableStateOf(uiPrefs.getBoolean("hide_self_pin", false)) }
    val layersOpen = remember { mutableStateOf(false) }
    val clusterOpen = remember { mutableStateOf<List<FieldUnit>?>(null) }
    val dispOpen = remember { mutableStateOf(false) }
    val aboutOpen = remember { mutableStateOf(false) }
    // The about panel's own text scale, seeded from the "ui" preferences and handed to the about
    // dialog's content below.
    val aboutScale = remember { mutableStateOf(uiPrefs.getFloat("about_scale", 1f)) }
    val confirmOut = remember { mutableStateOf(false) }
    // Bumped by the map's zoom listener and read at the top of the update block, so a zoom makes
    // Compose run the update again. Clustering and the building-label threshold both depend on
    // zoom.
    val camTick = remember { mutableIntStateOf(0) }
    // HostBuildings.list and show are shared flows; collecting them here redraws the map when
    // buildings are fetched or their labels are toggled.
    val buildings by HostBuildings.list.collectAsState()
    val showBuildings by HostBuildings.show.collectAsState()
    val land by LandUi.on.collectAsState()
    val scope = rememberCoroutineScope()

    // Built once with no keys: the start zoom and centre are set only here. Later changes to
    // layer, selfAt or sector reach the view only through the update block.
    val mapView = remember {
        // Set before the view exists, so the tile requests of this view carry the app's package
        // name as user agent.
        Configuration.getInstance().userAgentValue = ctx.packageName
        MapView(ctx).apply {
            setMultiTouchControls(true)
            setTileSource(tileSource(layer))
            controller.setZoom(15.0)
            // Start centre precedence: own position, then the mean of the sector's vertices, then
            // the first unit, then a fixed fallback point. Example: sector [(1.0, 2.0), (3.0,
            // 4.0)] with no own position gives (2.0, 3.0).
            val start = selfAt ?: sector.takeIf { it.isNotEmpty() }
                ?.let { s -> s.sumOf { it.first } / s.size to s.sumOf { it.second } / s.size }
                ?: units.firstOrNull()?.let { it.lat to it.lng } ?: (32.08 to 34.78)
            controller.setCenter(GeoPoint(start.first, start.second))
            addMapListener(object : MapListener {
                // Scrolling is not tracked: a pan moves every pin by the same number of pixels, so
                // the pixel distances that drive clustering stay the same and no rebuild is
                // needed.
                override fun onScroll(event: ScrollEvent?) = false
                override fun onZoom(event: ZoomEvent?): Boolean { camTick.intValue++; return false }
            })
        }
    }
    // Traffic and land are tile overlays above the base layer, made when first shown.
    val trafficTiles = remember { lazy { tileOverlay(ctx, TrafficTiles, null) } }
    // Both overlays are built lazily, so nothing is fetched until the layer is first switched on.
    // The scale (1, 1, 1, 0.45) leaves colour alone and multiplies alpha by 0.45, so the base map
    // shows through the land tiles.
    val landTiles = remember { lazy { tileOverlay(ctx, TileSourceFactory.OpenTopo, ColorMatrix().apply { setScale(1f, 1f, 1f, 0.45f) }) } }

    // Keyed on the remembered view, so it is set up once and disposed once, when the map leaves
    // the composition.
    DisposableEffect(mapView) { MainActivityFieldMapInvokeInlinedOnDisposeClosure1x1(this, mapView) }
    // Runs again whenever the token changes. A thrown error (network, or JSON parsing) is caught
    // by runCatching and leaves the list as it was; a non-success status returns an empty list,
    // which does replace it.
    LaunchedEffect(token) {
        HostBuildings.init(ctx)
        io { runCatching { fetchBuildings(token) } }
            .onSuccess { HostBuildings.list.value = it }
    }
    // Keyed only on selectedId: the camera animates when the selection changes. If the unit is not
    // in units at that moment nothing happens, and a later units update does not retry.
    LaunchedEffect(selectedId) {
        units.firstOrNull { it.id == selectedId }?.let { mapView.controller.animateTo(GeoPoint(it.lat, it.lng)) }
    }

    // Layers are stacked in declaration order: the map, the heading chip, the cluster list, then
    // the controls on top.
    Box(modifier.fillMaxSize().background(Ground)) {
        // The update block runs on the first layout and again whenever any state it reads changes.
        // The bare camTick read exists only to subscribe to zoom changes. The tile source is
        // compared by name, so it is swapped only when the layer really changes. Night inverts
        // only the base tiles. Follow recentres on every pass; a tracked unit is centred after it,
        // so tracking wins when both apply. overlays.clear() empties the marker list, while the
        // base tiles stay on overlayManager.tilesOverlay. Overlays are added bottom to top: land,
        // traffic, sector, route, nav target, buildings, events, clusters, units, self.
        AndroidView(factory = { mapView }, modifier = Modifier.fillMaxSize().clipToBounds(), update = { mv ->
            camTick.intValue
            val src = tileSource(layer)
            if (mv.tileProvider.tileSource.name() != src.name()) mv.setTileSource(src)
            mv.overlayManager.tilesOverlay.setColorFilter(if (night > 0) TilesOverlay.INVERT_COLORS else null)
            if (follow && selfAt != null) mv.controller.setCenter(GeoPoint(selfAt.first, selfAt.second))
            units.firstOrNull { it.id == trackId }?.let { mv.controller.setCenter(GeoPoint(it.lat, it.lng)) }

            val ov = mv.overlays
            ov.clear()
            if (land) ov.add(landTiles.value)
            if (traffic) ov.add(trafficTiles.value)
            if (polygon && sector.size >= 3) ov.add(Polygon(mv).apply {
                // A null info window stops osmdroid from opening its default bubble when the shape
                // is tapped.
                id = "sector"; setInfoWindow(null)
                // The first vertex is appended again to close the ring. The size >= 3 check above
                // keeps degenerate two-point shapes off the map.
                setPoints(sector.map { GeoPoint(it.first, it.second) } + GeoPoint(sector[0].first, sector[0].second))
                fillPaint.color = Accent.copy(alpha = 0.13f).toArgb()
                // Widths are given in dp and multiplied by density so the stroke looks the same on
                // every screen; 3 dp is 6 px at density 2.
                outlinePaint.color = Accent.toArgb(); outlinePaint.strokeWidth = 3f * density
            })
            route?.let { r ->
                ov.add(Polyline(mv).apply {
                    // No info window, so a tap on the route line opens no bubble.
                    id = "route"; setInfoWindow(null)
                    // The route's points are drawn in list order as one line; an empty list adds a
                    // line with nothing to draw.
                    setPoints(r.points.map { GeoPoint(it.first, it.second) })
                    outlinePaint.color = android.graphics.Color.parseColor("#3B82F6")
                    // A round cap softens the two ends of the 6 dp line.
                    outlinePaint.strokeWidth = 6f * density; outlinePaint.strokeCap = Paint.Cap.ROUND
                })
            }
            navTo?.let { n -> ov.add(pin(mv, "nav", n.first, n.second, chipIcon(n.third, Warn.toArgb(), density)) {}) }
            if (showBuildings && mv.zoomLevelDouble >= HostBuildings.MIN_ZOOM) for (b in buildings)
                ov.add(pin(mv, "bld:${b.id}", b.lat, b.lng, BitmapDrawable(mv.resources, HostBuildings.label(b.name, density))) { HostBuildings.pick.value = b })
            for (e in events) {
                // Events that eventPos cannot place are skipped before any other check.
                val (lat, lng) = eventPos(e) ?: continue
                // Closed events are left off the map, whether the boolean flag or the status
                // string marks them.
                if (e.optBoolean("closed", false) || e.optString("status") == "closed") continue
                val kind = evKind(e)
                // The label is the first non-blank of title, kind label and message, falling back
                // to the generic event string.
                val text = listOf(e.optString("title"), kindLabel(kind), e.optString("message"))
                    .firstOrNull { it.isNotBlank() } ?: L.t(R.string.event)
                // SOS events get an alarm-coloured pin labelled "SOS · " plus the sender's name,
                // or the label above when the name is blank. Other events use the colour that
                // deptLine gives for their kind. Either tap hands the raw event to onEvent.
                if (kind == "sos") {
                    // The SOS pin's id is the event's "id" field, so its overlay id is "sos:" plus
                    // that value.
                    val p = SosPin(e.optString("id"), lat, lng, e.optString("name").ifBlank { text })
                    // The pin is drawn with the alarm colour.
                    ov.add(pin(mv, "sos:${p.id}", p.lat, p.lng, chipIcon("SOS · " + p.label, Alert.toArgb(), density)) { onEvent(e) })
                } else ov.add(pin(mv, "event:${e.optString("id")}", lat, lng, chipIcon(text, deptLine(kind).toArgb(), density)) { onEvent(e) })
            }

            // Units: drawn in layer order; overlapping pins (by screen position) gather into clusters.
            val hideSelf = hideSelfPin.value
            val ordered = units.sortedWith(compareBy<FieldUnit>(
                MainActivityFieldMapOrderedClosure4x2x1(speaking, lastSpeaker), MainActivityFieldMapOrderedClosure4x2x2))
                .filter { selfId == null || it.id != selfId || (!hideSelf && selfAt == null) }
            val exempt = MainActivityFieldMapExemptClosure4x2x1(selfId, speaking)
            val px = MainActivityFieldMapPxClosure4x2x1(mv)
            val reach = 40f * density
            val groups = ArrayList<Pair<android.graphics.Point, MutableList<FieldUnit>>>()
            for (u in ordered) {
                // Exempt units never enter a group, so the second loop below always draws them as
                // single pins, even when they overlap others.
                if (exempt(u)) continue
                // Screen pixels for the current camera, which is why clusters change with zoom.
                val p = px(u)
                // Greedy first fit: each unit joins the first group whose seed point (its first
                // unit's pixel) is within reach on both axes, a square and not a circle. Example
                // at density 2 (reach 80 px): a seed at (100, 100) takes (170, 150), while (190,
                // 100) is 90 px from the seed and starts a new group, even though it is only 20 px
                // from the unit that just joined.
                val g = groups.firstOrNull { abs(it.first.x - p.x) < reach && abs(it.first.y - p.y) < reach }
                if (g != null) g.second.add(u) else groups.add(p to mutableListOf(u))
            }
            val clustered = groups.filter { it.second.size > 1 }.flatMap { it.second }.map { it.id }.toSet()
            groups.filter { it.second.size > 1 }.forEachIndexed { i, (_, members) ->
                val lead = members[0]
                // The badge sits on the lead member, the first one in the sorted order, and shows
                // the group size. Its id takes the cluster's index, which changes from one pass to
                // the next. A tap opens the list with a snapshot copy of the members.
                ov.add(pin(mv, "cluster:$i", lead.lat, lead.lng, clusterIcon(members.size, density), center = true) { clusterOpen.value = members.toList() })
            }
            for (u in ordered) {
                // Units shown inside a cluster badge get no pin of their own.
                if (u.id in clustered) continue
                // Colour precedence: on air beats offline, which beats selected. A selected unit
                // that is offline therefore shows muted, not white.
                val color = when {
                    isOnAir(u, speaking) -> Warn
                    !u.online -> Muted
                    // White marks the selected unit only when it is online and not on air.
                    u.id == selectedId -> Color.White
                    else -> Accent
                }
                // Only the part of the name before " · " goes on the chip; a name without that
                // separator is used whole.
                ov.add(pin(mv, "unit:${u.id}", u.lat, u.lng, chipIcon(u.name.substringBefore(" · "), color.toArgb(), density)) { onSelect(u) })
            }
            if (selfAt != null && !hideSelf) ov.add(pin(mv, "self", selfAt.first, selfAt.second, selfIcon(myBearing, density), center = true) {}
                .apply { title = myBearing?.let { headingText(it) } ?: "" })
            mv.invalidate()

            if (VehicleDiag.enabled) {
                // Centre, zoom and the found flag are taken on the main thread before the IO
                // launch, so the diagnostic call never reads the view from a background thread.
                val c = mv.mapCenter; val z = mv.zoomLevelDouble
                // Whether the own unit is present in units at this pass.
                val found = units.any { it.id == selfId }
                // The report is sent on every update pass while diagnostics are on, so it runs as
                // often as the map redraws.
                scope.launch(Dispatchers.IO) {
                    VehicleDiag.render(token, selfId, selfAt, follow, selfId, found, units.size, c.latitude, c.longitude, z)
                }
            }
        })

        // Own heading, as text, while the own pin shows.
        if (selfAt != null && myBearing != null && !hideSelfPin.value) Text(
            headingText(myBearing) + " " + myBearing.roundToInt() + "°", color = Ink, fontSize = 16.sp,
            modifier = Modifier.align(Alignment.BottomStart).padding(12.dp).clip(RoundedCornerShape(10.dp))
                .background(Surface1.copy(alpha = 0.85f)).padding(horizontal = 12.dp, vertical = 6.dp),
        )

        // The list of a tapped cluster; a unit picked there is selected.
        clusterOpen.value?.let { list ->
            Box(
                Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.35f))
                    .pointerInput(list) { detectTapGestures(onTap = MainActivityFieldMapClosure4x4x1x1x1(clusterOpen)) },
                contentAlignment = Alignment.Center,
            ) {
                // Scrolls vertically, so a long cluster list stays inside the screen.
                Column(
                    Modifier.widthIn(max = 360.dp).clip(RoundedCornerShape(16.dp)).background(Surface1)
                        .verticalScroll(rememberScrollState()).padding(12.dp),
                ) {
                    // The title counts the units in the tapped cluster.
                    Text(L.t(R.string.units_in_field_n, list.size), color = Muted, fontSize = 16.sp,
                        modifier = Modifier.padding(bottom = 8.dp))
                    // One row per member, in the snapshot order taken when the badge was tapped.
                    list.forEach { u ->
                        Row(
                            Modifier.fillMaxWidth().heightIn(min = TAP).clip(RoundedCornerShape(12.dp))
                                .pointerInput(u) { detectTapGestures(onTap = MainActivityFieldMapClosure4x4x2x2x1x1x1(onSelect, u, clusterOpen)) }
                                .padding(horizontal = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The dot shows online in the accent colour and offline in muted grey.
                            Box(Modifier.size(10.dp).clip(CircleShape).background(if (u.online) Accent else Muted))
                            Spacer(Modifier.width(12.dp))
                            Text(u.name, color = Ink, fontSize = 19.sp)
                        }
                    }
                }
            }
        }

        // Map controls: Android settings and the options panel.
        Box(Modifier.align(Alignment.TopEnd).padding(12.dp)) {
            // The two round keys are stacked at the top end; the options panel opens beside them.
            Column(Modifier.align(Alignment.TopEnd), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                RoundKey("\u2699", Modifier.pointerInput(Unit) { detectTapGestures(onTap = MainActivityFieldMapClosure4x5x1x1(ctx, layersOpen)) })
                RoundKey("\u2630", Modifier.pointerInput(Unit) { detectTapGestures(onTap = MainActivityFieldMapClosure4x5x1x2(layersOpen)) })
            }
            // The end padding of one key width plus the 10 dp gap keeps the panel clear of the
            // column of round keys.
            AnimatedVisibility(layersOpen.value, Modifier.padding(end = TAP + 10.dp), enter = fadeIn(), exit = fadeOut()) {
                Column(
                    Modifier.width(300.dp)
                        .clip(RoundedCornerShape(16.dp)).background(Surface1)
                        .verticalScroll(rememberScrollState()).padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Layers are shown in rows of two; an odd count leaves the last row with one
                    // tile.
                    MapLayer.entries.chunked(2).forEach { pair ->
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Each tile is keyed on its layer and onLayer, so its tap detector
                            // restarts when the callback changes. The highlighted tile is the one
                            // equal to the current layer.
                            pair.forEach { l ->
                                MapTile(L.t(l.label), l == layer,
                                    Modifier.weight(1f).pointerInput(l, onLayer, MainActivityFieldMapClosure4x5x3x1x1x1(onLayer, l, mapView)))
                            }
                        }
                    }
                    // Highlighted while traffic is on; the key includes traffic so the handler
                    // sees the current value.
                    MapTile(L.t(R.string.map_traffic), traffic,
                        Modifier.pointerInput(traffic, onTraffic, MainActivityFieldMapClosure4x5x3x1x2x1(onTraffic, traffic)))
                    // The level is clamped to 0..3 before indexing, so an out-of-range night value
                    // shows the label at the nearest end.
                    val level = NIGHT_LABEL[night.coerceIn(0, 3)]
                    // Highlighted for any level above 0.
                    MapTile(L.t(R.string.night_dark_map) + " \u00B7 " + L.t(level), night > 0,
                        Modifier.pointerInput(onNight, MainActivityFieldMapClosure4x5x3x1x4x1x1(onNight)))
                    // An action and not a toggle, so it is never shown as active.
                    MapTile(L.t(R.string.map_address), false,
                        Modifier.pointerInput(onAddress, MainActivityFieldMapClosure4x5x3x1x5x1x1(onAddress)))
                    MapTile(L.t(R.string.map_polygon), polygon,
                        Modifier.pointerInput(polygon, onPolygon, MainActivityFieldMapClosure4x5x3x1x6x1(onPolygon, polygon)))
                    MapTile(L.t(R.string.map_center), follow,
                        Modifier.pointerInput(follow, onFollow) { detectTapGestures(onTap = MainActivityFieldMapClosure4x5x3x1x8x1x1(onFollow, follow)) })
                    // Toggle tiles of the extra layers: host building names and the land layer.
                    listOf(
                        Triple("\uD83C\uDFE2 שמות מבנים", showBuildings, { HostBuildings.toggle(ctx) }),
                        Triple("\uD83D\uDDFA שכבת קרקע", land, { LandUi.on.value = !LandUi.on.value }),
                    ).forEach { (label, on, toggle) ->
                        MapTile(label, on, Modifier.pointerInput(on, MainActivityFieldMapClosure4x5x3x1x10x1x1(toggle)))
                    }
                    // The label flips between show and hide to match the current flag, and the
                    // tile is highlighted while the pin is hidden.
                    MapTile(L.t(if (hideSelfPin.value) R.string.map_show_self else R.string.map_hide_self), hideSelfPin.value,
                        Modifier.pointerInput(Unit, MainActivityFieldMapClosure4x5x3x1x11(uiPrefs, hideSelfPin)))
                    MapTile(if (full) L.t(R.string.map_exit_full) else "\u26F6 " + L.t(R.string.tab_map), full,
                        Modifier.pointerInput(onFull, MainActivityFieldMapClosure4x5x3x1x13x1x1(onFull, layersOpen)))
                    MapTile(L.t(R.string.menu_display), false,
                        Modifier.pointerInput(Unit, MainActivityFieldMapClosure4x5x3x1x14x1x1(dispOpen)))
                    MapTile(L.t(R.string.menu_about), false,
                        Modifier.pointerInput(Unit, MainActivityFieldMapClosure4x5x3x1x15x1x1(aboutOpen)))
                    // The Box anchors the confirm dropdown to the logout tile; confirmOut opens
                    // and closes it.
                    Box {
                        MapTile(L.t(R.string.auth_logout_title), false,
                            Modifier.pointerInput(Unit, MainActivityFieldMapClosure4x5x3x1x16x1x1x1(confirmOut)))
                        DropdownMenu(
                            expanded = confirmOut.value,
                            onDismissRequest = MainActivityFieldMapClosure4x5x3x1x16x1x3x1(confirmOut),
                            content = { MainActivityFieldMapClosure4x5x3x1x16x1x4(onLogout, confirmOut)(this) },
                        )
                    }

                    // Display settings: the UI scale in steps, and its reset.
                    if (dispOpen.value) AlertDialog(
                        onDismissRequest = MainActivityFieldMapClosure4x5x3x1x14x3x1(dispOpen),
                        confirmButton = { MainActivityFieldMapClosure4x5x3x1x14x4(dispOpen)() },
                        title = { Text(L.t(R.string.menu_display)) },
                        text = {
                            Column {
                                /** Round key that steps the UI scale by [delta]; inert when not [on]. */
                                @Composable
                                fun DKey(label: String, delta: Float, on: Boolean) {
                                    // The key stays visible but dims when it would step past the
                                    // scale's bound; its tap handler receives on, delta and the
                                    // preferences.
                                    Box(
                                        Modifier.size(52.dp).clip(CircleShape).background(if (on) MapCtl else Surface2)
                                            .pointerInput(on) { detectTapGestures(onTap = MainActivityFieldMapDKeyClosure4x5x3x1x14x5x1x1x1x1(on, delta, uiPrefs)) },
                                        contentAlignment = Alignment.Center,
                                    ) { Text(label, color = if (on) Ink else Muted, fontSize = 26.sp, fontWeight = FontWeight.Bold) }
                                }
                                // A short hint above the scale keys.
                                Text(L.t(R.string.display_hint), color = Muted, fontSize = 16.sp)
                                Row(Modifier.fillMaxWidth().padding(vertical = 14.dp), horizontalArrangement = Arrangement.Center,
                                    verticalAlignment = Alignment.CenterVertically) {
                                    // The 0.001 margin absorbs float rounding, so a value a hair
                                    // above MIN still counts as being at the minimum.
                                    DKey("\u2212", -UiScale.STEP, UiScale.value > UiScale.MIN + 0.001f)
                                    // Shown as a whole percentage: a scale of 1.15 reads "115%".
                                    Text("${(UiScale.value * 100).roundToInt()}%", color = Ink, fontSize = 22.sp,
                                        modifier = Modifier.padding(horizontal = 20.dp))
                                    // The same margin applies at the top bound.
                                    DKey("+", UiScale.STEP, UiScale.value < UiScale.MAX - 0.001f)
                                }
                                // Reset is an action, so its tile is never highlighted.
                                MapTile(L.t(R.string.display_reset), false,
                                    Modifier.pointerInput(Unit, MainActivityFieldMapClosure4x5x3x1x14x5x1x2(uiPrefs)))
                            }
                        },
                        containerColor = Surface1, titleContentColor = Ink, textContentColor = Ink,
                    )

                    // About: build, station, seat and org, at their own text scale.
                    if (aboutOpen.value) AlertDialog(
                        onDismissRequest = MainActivityFieldMapClosure4x5x3x1x15x3x1(aboutOpen),
                        confirmButton = { MainActivityFieldMapClosure4x5x3x1x15x4(aboutOpen)() },
                        title = { Text(L.t(R.string.menu_about)) },
                        text = { MainActivityFieldMapClosure4x5x3x1x15x5(ctx, selfId, aboutScale, uiPrefs)() },
                        containerColor = Surface1, titleContentColor = Ink, textContentColor = Ink,
                    )
                }
            }
        }
    }
}

/** One entry of the options panel; [on] marks an active choice. */
@Composable
private fun MapTile(label: String, on: Boolean, modifier: Modifier) {
    // Height is at least TAP so every entry keeps the minimum touch size; the caller's modifier
    // comes first, so its pointerInput covers the whole tile.
    Box(
        modifier.fillMaxWidth().heightIn(min = TAP).clip(RoundedCornerShape(12.dp))
            .background(if (on) Accent.copy(alpha = 0.22f) else Surface2).padding(horizontal = 14.dp),
        contentAlignment = Alignment.CenterStart,
    ) { Text(label, color = if (on) Accent else Ink, fontSize = 18.sp, fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal) }
}

/** Round map button. */
@Composable
private fun RoundKey(label: String, modifier: Modifier) {
    // The key is TAP square, drawn as a circle.
    Box(modifier.size(TAP).clip(CircleShape).background(MapCtl), contentAlignment = Alignment.Center) {
        // The label is centred in the circle.
        Text(label, color = Ink, fontSize = 24.sp)
    }
}

/** The host buildings of the org's server ({"buildings": [...]}). */
private fun fetchBuildings(token: String): List<HostBuilding> {
    // The session token travels as a Bearer Authorization header.
    val req = Request.Builder().url("${Api.BASE}/tenant/buildings").header("Authorization", "Bearer $token").build()
    // use closes the response on every path, early returns included.
    Api.http.newCall(req).execute().use { r ->
        if (!r.isSuccessful) return emptyList()
        // A missing body becomes "", on which JSONObject throws; the caller's runCatching catches
        // it and keeps the old list.
        return HostBuildings.parse(JSONObject(r.body?.string().orEmpty()))
    }
}

/** A marker without info window; [onTap] runs on its tap. */
private fun pin(mv: MapView, id: String, lat: Double, lng: Double, icon: android.graphics.drawable.Drawable,
                center: Boolean = false, onTap: () -> Unit): Marker = Marker(mv).apply {
    // The overlay id carries the kind prefix ("unit:", "event:", "cluster:" and so on) given by
    // the caller.
    this.id = id
    position = GeoPoint(lat, lng)
    this.icon = icon
    // No info window, so a tap never opens the default osmdroid bubble.
    setInfoWindow(null)
    // Horizontally centred. Chip pins hang from the bottom edge; cluster and self icons are
    // centred on the point.
    setAnchor(Marker.ANCHOR_CENTER, if (center) Marker.ANCHOR_CENTER else Marker.ANCHOR_BOTTOM)
    // Returning true consumes the tap, so no other overlay receives it.
    setOnMarkerClickListener { _, _ -> onTap(); true }
}

/** Tile overlay over the base map, transparent while loading; [matrix] tints it. */
private fun tileOverlay(ctx: Context, src: org.osmdroid.tileprovider.tilesource.ITileSource, matrix: ColorMatrix?) =
    TilesOverlay(MapTileProviderBasic(ctx, src), ctx).apply {
        // Transparent loading tiles keep the base map visible while this overlay's tiles download.
        setLoadingBackgroundColor(android.graphics.Color.TRANSPARENT)
        // The loading grid lines are made transparent as well.
        setLoadingLineColor(android.graphics.Color.TRANSPARENT)
        // An optional colour matrix, such as the land layer's alpha scale, tints every tile.
        matrix?.let { setColorFilter(ColorMatrixColorFilter(it)) }
    }

/** Live traffic lines (transparent tiles over the base layer). */
private object TrafficTiles : OnlineTileSourceBase("Traffic", 0, 20, 256, ".png", arrayOf("https://mt1.google.com/vt/lyrs=h,traffic")) {
    /**
     * The base URL already holds a query, so x, y and z are appended with "&". Example: tile x=5,
     * y=3, zoom 4 gives base + "&x=5&y=3&z=4".
     */
    override fun getTileURLString(pMapTileIndex: Long): String = baseUrl +
        "&x=" + MapTileIndex.getX(pMapTileIndex) + "&y=" + MapTileIndex.getY(pMapTileIndex) + "&z=" + MapTileIndex.getZoom(pMapTileIndex)
}

/** A dot with a label chip beside it (as the car map draws units and events). */
private fun chipIcon(text: String, color: Int, d: Float): BitmapDrawable {
    // Text size is 15 dp, scaled by density d, in bold.
    val label = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = Ink.toArgb(); textSize = 15f * d; typeface = Typeface.DEFAULT_BOLD }
    // Labels over 24 characters are cut to 23 plus an ellipsis, so a chip never shows more than 24
    // characters.
    val t = if (text.length > 24) text.take(23) + "…" else text
    val r = 8f * d
    val pad = 5f * d
    // Width is the dot's diameter plus three paddings plus the text width. Example at d=2 with 100
    // px of text: r=16, pad=10, so w = 32 + 30 + 100 = 162.
    val w = (r * 2 + pad * 3 + label.measureText(t)).toInt().coerceAtLeast(1)
    // Height is the text size plus two paddings, never less than the dot plus 2 px. At d=2: 30 +
    // 20 = 50, against a minimum of 34.
    val h = (label.textSize + pad * 2).toInt().coerceAtLeast((r * 2).toInt() + 2)
    val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    val c = Canvas(bmp)
    // The chip starts one padding past the dot (x = 42 at d=2), leaving a gap between dot and
    // chip.
    c.drawRoundRect(r * 2 + pad, 0f, w.toFloat(), h.toFloat(), 7f * d, 7f * d,
        Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = Surface1.copy(alpha = 0.82f).toArgb() })
    // Text starts one more padding inside the chip. The baseline h/2 - (descent + ascent)/2
    // centres the glyphs vertically.
    c.drawText(t, r * 2 + pad * 2, h / 2f - (label.descent() + label.ascent()) / 2f, label)
    // The dot is drawn after the chip, at the left edge and centred vertically.
    c.drawCircle(r, h / 2f, r, Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color })
    c.drawCircle(r, h / 2f, r, Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // The ring in the ground colour separates the dot from the map below.
        this.color = Ground.toArgb(); style = Paint.Style.STROKE; strokeWidth = 2f * d })
    // Built without Resources, so the bitmap keeps the pixel size computed above.
    return BitmapDrawable(null, bmp)
}

/** Round badge with the number of units in a cluster. */
private fun clusterIcon(n: Int, d: Float): BitmapDrawable {
    // The badge is 40 dp square, 80 px at density 2.
    val s = (40 * d).toInt()
    val bmp = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888)
    val c = Canvas(bmp)
    // The radius is inset by one dp from the half-size.
    c.drawCircle(s / 2f, s / 2f, s / 2f - d, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Accent.toArgb() })
    c.drawCircle(s / 2f, s / 2f, s / 2f - d, Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Ground.toArgb(); style = Paint.Style.STROKE; strokeWidth = 2.5f * d })
    // Centre alignment plus the ascent/descent offset puts the count in the middle of the circle.
    val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Ground.toArgb(); textSize = 18f * d; typeface = Typeface.DEFAULT_BOLD; textAlign = Paint.Align.CENTER }
    // The count is drawn last, over the filled circle and ring.
    c.drawText(n.toString(), s / 2f, s / 2f - (p.descent() + p.ascent()) / 2f, p)
    return BitmapDrawable(null, bmp)
}

/** The own position: a blue dot, with an arrow along [bearing] when it is known. */
private fun selfIcon(bearing: Float?, d: Float): BitmapDrawable {
    // The icon is 48 dp square, leaving room for the arrow around the 10 dp dot.
    val s = (48 * d).toInt()
    val bmp = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888)
    val c = Canvas(bmp)
    val blue = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = android.graphics.Color.parseColor("#3B82F6") }
    if (bearing != null) {
        // Canvas rotation is clockwise in degrees, so bearing 0 leaves the tip pointing up (north)
        // and 90 points it right. save and restore confine the rotation to the arrow.
        c.save(); c.rotate(bearing, s / 2f, s / 2f)
        c.drawPath(Path().apply {
            // The tip sits 1 px below the top edge; the base is 6 dp above the centre and 18 dp
            // wide.
            moveTo(s / 2f, 1f); lineTo(s / 2f + 9f * d, s / 2f - 6f * d); lineTo(s / 2f - 9f * d, s / 2f - 6f * d); close()
        }, blue)
        c.restore()
    }
    // The dot is drawn after the arrow and covers the arrow's base.
    c.drawCircle(s / 2f, s / 2f, 10f * d, blue)
    c.drawCircle(s / 2f, s / 2f, 10f * d, Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // The white ring is drawn over the dot's edge.
        color = android.graphics.Color.WHITE; style = Paint.Style.STROKE; strokeWidth = 3f * d })
    return BitmapDrawable(null, bmp)
}
