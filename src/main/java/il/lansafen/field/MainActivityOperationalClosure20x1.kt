package il.lansafen.field

import android.content.Context
import android.media.AudioManager
import android.util.Log

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

/** One-shot shift load: sector, channels + the single PTT connect + initial events and device states.
 *  Foreign channels are never joined automatically at boot. */
internal class MainActivityOperationalClosure20x1(
    private val token: String,
    private val sectorState: MutableState<List<Pair<Double, Double>>>,
    private val modules: Set<String>,
    private val tenant: String,
    private val who: String,
    private val username: String,
    private val ctx: Context,
    private val vehicle: Boolean,
    private val channelsState: MutableState<List<Api.Chan>>,
    private val pttState: MutableState<PttClient?>,
    private val bannerState: MutableState<String>,
    private val venue: Boolean,
    private val eventsState: MutableState<List<JSONObject>>,
    private val live: Live,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A failed sector fetch is only logged; the channel, event and device-state loads below
        // still run.
        runCatching { sectorState.value = Api.tenantPolygon(token) }.onFailure { Log.w("Hamal360Field", "sector fetch failed", it) }
        // Any failure in this block, up to the PTT connect, shows the channel-load banner and
        // skips the update check below.
        runCatching {
            val ws = Api.relayWs(token)
            // The configured default channel is skipped when it is an emergency channel.
            val pttCfg = Api.pttChannelSet(token)
            val channels = pttCfg.channels
            channelsState.value = channels
            PttKeys.channels.value = channels
            // Colours are optional: a failure here leaves the channel list already set.
            runCatching { PttKeys.channelColors.value = Api.channelColors(token) }
            // talk module OR empty modules set: connect the PTT client either way.
            if (modules.contains("talk") || modules.isEmpty()) {
                val ptt = PttClient(
                    ws, tenant, who, seatDeviceId(tenant, username), token,
                    ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager, vehicle
                )
                // Channel pick among the own (non-foreign) channels:
                //  * the default channel, if it is one of them;
                //  * else the first one whose slug does not contain "emergency";
                //  * else the first one at all.
                val want = pttCfg.default?.takeIf { !it.contains("emergency", true) }
                // When want is null no slug equals it, so the pick falls through to the first
                // non-emergency own channel.
                val chosen = channels.filter { !it.foreign }.find { it.slug == want }
                    ?: channels.filter { !it.foreign }.find { !it.slug.contains("emergency", true) }
                    ?: channels.filter { !it.foreign }.firstOrNull()
                // Log label only. "default-not-own" also covers a default that is foreign, or a
                // default set when there are no own channels.
                val via = when {
                    pttCfg.default == null -> "no-default"
                    want == null -> "default-emergency-skipped"
                    chosen?.slug == want -> "default"
                    else -> "default-not-own"
                }
                Log.i(
                    "Hamal360Field",
                    "boot-join: chose=${chosen?.slug} via=$via want=$want " +
                        "own=[${channels.filter { !it.foreign }.joinToString(",", transform = MainActivityOperationalClosure20x1x2x2)}] " +
                        "all=[${channels.joinToString(",", transform = MainActivityOperationalClosure20x1x2x3)}]"
                )
                // With no own channels nothing is joined, but the client is still published below.
                chosen?.let { ptt.connect(it.slug) }
                // Falls back to full volume (1f) when no value was saved.
                ptt.volume.value = ctx.getSharedPreferences("ui", Context.MODE_PRIVATE).getFloat("app_volume", 1f)
                pttState.value = ptt
                PttKeys.live = ptt
                PttKeys.startMediaSession(ctx)
                // If overlay PTT is enabled and the permission is granted, start the overlay service.
                if (PttOverlayService.anyEnabled(ctx) && PttOverlayService.granted(ctx))
                    PttOverlayService.start(ctx)
            }
            // Update check once the shift begins; versionCode taken from the PackageManager.
            runCatching {
                // Wrapped on its own, so a failed update check never raises the channel-load
                // banner.
                val code = ctx.packageManager.getPackageInfo(ctx.packageName, 0).longVersionCode.toInt()
                Updater.check(code, tenant, seatDeviceId(tenant, username))?.let { Updater.download(ctx, it) }
            }
        }.onFailure { bannerState.value = L.t(R.string.chan_load_failed, it.message ?: "") }
        // Events; a failure is shown as a banner.
        runCatching {
            // On failure eventsState keeps its previous list; an empty array clears it.
            val arr = if (venue) Api.venueEvents(token) else Api.openEvents(token)
            Log.i("Hamal360Field", "events: venue=$venue fetched=${arr.length()} tenant=$tenant")
            eventsState.value = (0 until arr.length()).map { arr.getJSONObject(it) }
        }.onFailure {
            Log.w("Hamal360Field", "events fetch failed", it)
            bannerState.value = L.t(R.string.ev_load_failed, it.message ?: "")
        }
        // Seed live device states immediately.
        runCatching { live.applyStates(Api.deviceStates(token)) }
    }
}
