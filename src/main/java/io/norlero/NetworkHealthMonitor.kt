package io.norlero

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.SystemClock
import kotlin.math.min
import kotlin.math.pow
import kotlin.random.Random
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.time.toJavaDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import okhttp3.CookieJar
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Watches Android connectivity and exposes a reactive "internet is usable" signal.
 *
 * The monitor is intentionally conservative:
 * - A device can report "Internet" capability even without real connectivity (captive portal).
 * - We only accept "internet available" if:
 *   - the link is NET_CAPABILITY_INTERNET + NET_CAPABILITY_VALIDATED, AND
 *   - a lightweight probe to the target host succeeds.
 *
 * Network probing behavior: periodic probing is enabled only while a job is active.
 * While the device is online it checks every 10 seconds and probes again once the last
 * successful probe is older than the TTL; probes also occur on connectivity transitions.
 */
class NetworkHealthMonitor(
    context: Context,
    private val scope: CoroutineScope,
    private val userAgent: String,
    healthClient: OkHttpClient,
    private val robotsUrl: String = "https://www.pinterest.com/robots.txt",
) {
    sealed interface Status {
        data object Unknown : Status

        data class Unhealthy(
            val reason: Reason,
            val message: String? = null,
            val lastProbeAtMs: Long? = null,
        ) : Status

        data class Probing(
            val message: String = "Checking connection…",
            val lastProbeAtMs: Long? = null,
        ) : Status

        data class Healthy(val lastProbeOkAtMs: Long) : Status

        enum class Reason {
            NO_NETWORK,
            NOT_VALIDATED,
            PROBE_FAILED,
        }
    }

    private val cm =
        context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Cookies are disabled so probes neither send nor store cookies. callTimeout caps the whole
     * call at 3 s.
     */
    private val probeClient: OkHttpClient =
        healthClient.newBuilder()
            .cookieJar(CookieJar.NO_COOKIES)
            .connectTimeout(2.seconds.toJavaDuration())
            .readTimeout(2.seconds.toJavaDuration())
            .writeTimeout(2.seconds.toJavaDuration())
            .callTimeout(3.seconds.toJavaDuration())
            .build()

    private val _status = MutableStateFlow<Status>(Status.Unknown)
    val status: StateFlow<Status> = _status.asStateFlow()

    private val _isHealthy = MutableStateFlow(false)
    val isHealthy: StateFlow<Boolean> = _isHealthy.asStateFlow()

    /**
     * True while the status is healthy or a probe is in progress.
     */
    private val _canRunNetworkBoundWork = MutableStateFlow(false)
    val canRunNetworkBoundWork: StateFlow<Boolean> = _canRunNetworkBoundWork.asStateFlow()

    // Whether a job is currently active. When true, the monitor runs periodic probes.
    private val _jobActive = MutableStateFlow(false)
    val jobActive: StateFlow<Boolean> = _jobActive.asStateFlow()

    private var periodicJob: Job? = null

    @Volatile
    private var hasInternetCap: Boolean = false

    @Volatile
    private var isValidated: Boolean = false

    @Volatile
    private var lastProbeOkAtMs: Long? = null

    // Used for light rate limiting for callback/manual triggers.
    @Volatile
    private var lastProbeAttemptAtMs: Long? = null

    private val probeOkTtlMs = 30_000L
    private val minProbeIntervalMs = 2_000L
    private val baseBackoffMs = 1_000L
    private val maxBackoffMs = 30_000L

    private var probeJob: Job? = null

    init {
        // Capabilities are read first so the initial status reflects the current network before
        // any callback fires.
        refreshCapsFromSystem()
        emitBaseStatusAndMaybeProbe("init")
        registerCallback()
        // Run periodic probing while a job is active.
        scope.launch(Dispatchers.IO) {
            // collectLatest reacts to each flag change, starting or stopping the periodic loop.
            jobActive.collectLatest { active ->
                if (active) startPeriodicProbing() else stopPeriodicProbing()
            }
        }
    }

    /**
     * Suspends until connectivity is considered usable.
     */
    suspend fun awaitHealthy() {
        // This returns at once if the monitor is already healthy.
        isHealthy.first { it }
    }

    /**
     * Reports a likely user-visible connectivity problem, prompting an immediate recheck.
     * Ignored while the network is not validated.
     */
    fun reportSuspectedNetworkIssue() {
        // Without validation the probe loop cannot run, since it requires isValidated, so the
        // report is dropped.
        if (!isValidated) return
        ensureProbeLoop(reason = "reported-issue", force = true)
    }

    /**
     * Enable or disable network activity for this monitor. Enable when a job starts; disable when
     * the job ends. When enabled, the monitor will perform periodic probes while the device is online.
     */
    fun setJobActive(active: Boolean) {
        _jobActive.value = active
    }

    private fun startPeriodicProbing() {
        // This prevents a second periodic loop if the flag is set true repeatedly.
        if (periodicJob?.isActive == true) return
        periodicJob =
            scope.launch(Dispatchers.IO) {
                // The flag is re-read only once per 10 s tick. Stopping relies on cancellation for
                // an immediate exit.
                while (_jobActive.value) {
                    if (hasInternetCap && isValidated) {
                        val now = SystemClock.elapsedRealtime()
                        val lastOk = lastProbeOkAtMs
                        // While online, treat a successful probe older than the TTL as stale and
                        // probe again; this is checked every 10 seconds.
                        if (lastOk == null || (now - lastOk) > probeOkTtlMs) {
                            // With a 10 s tick and a 30 s TTL, a re-probe starts between 30 and 40
                            // s after the last success.
                            ensureProbeLoop(reason = "periodic", force = true)
                        }
                    }
                    delay(10_000)
                }
            }
    }

    private fun stopPeriodicProbing() {
        runCatching { periodicJob?.cancel() }
        periodicJob = null
    }

    private fun refreshCapsFromSystem(capsOverride: NetworkCapabilities? = null) {
        val caps =
            capsOverride
                ?: runCatching {
                    cm.activeNetwork?.let { cm.getNetworkCapabilities(it) }
                }.getOrNull()

        // Null or unavailable capabilities leave both flags false, which is reported as
        // NO_NETWORK.
        hasInternetCap = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        isValidated = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
    }

    private fun registerCallback() {
        val callback =
            object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    refreshCapsFromSystem()
                    emitBaseStatusAndMaybeProbe(reason = "onAvailable")
                }

                override fun onCapabilitiesChanged(
                    network: Network,
                    networkCapabilities: NetworkCapabilities,
                ) {
                    // This uses the capabilities delivered with the callback instead of
                    // re-querying the active network.
                    refreshCapsFromSystem(networkCapabilities)
                    emitBaseStatusAndMaybeProbe(reason = "onCapabilitiesChanged")
                }

                override fun onLost(network: Network) {
                    refreshCapsFromSystem()
                    emitBaseStatusAndMaybeProbe(reason = "onLost")
                }
            }

        val register =
            runCatching {
                cm.registerDefaultNetworkCallback(callback)
            }
        // If both registrations fail, no callbacks arrive. Status then changes only from init,
        // periodic probing and manual reports.
        if (register.isFailure) {
            // Fallback: listen for internet-capable networks.
            val req =
                NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build()
            runCatching { cm.registerNetworkCallback(req, callback) }
        }
    }

    private fun emitBaseStatusAndMaybeProbe(reason: String) {
        if (!hasInternetCap) {
            // Stopping the probe here keeps a probe that is still running from overwriting this
            // Unhealthy status.
            cancelProbeLoop()
            setStatus(Status.Unhealthy(Status.Reason.NO_NETWORK, message = "No network", lastProbeAtMs = lastProbeAttemptAtMs))
            return
        }

        if (!isValidated) {
            cancelProbeLoop()
            setStatus(Status.Unhealthy(Status.Reason.NOT_VALIDATED, message = "No internet access", lastProbeAtMs = lastProbeAttemptAtMs))
            return
        }

        val now = SystemClock.elapsedRealtime()
        val lastOk = lastProbeOkAtMs
        // A success at time t keeps the status Healthy up to and including t + 30000 ms.
        if (lastOk != null && (now - lastOk) <= probeOkTtlMs) {
            setStatus(Status.Healthy(lastProbeOkAtMs = lastOk))
            return
        }

        // We have internet, but no fresh probe confirmation.
        ensureProbeLoop(reason, force = false)
    }

    @Synchronized
    private fun cancelProbeLoop() {
        runCatching { probeJob?.cancel() }
        probeJob = null
    }

    // Synchronized, so a periodic tick and a callback at once cannot both launch a loop.
    @Synchronized
    private fun ensureProbeLoop(reason: String, force: Boolean) {
        // If already probing, keep going.
        if (probeJob?.isActive == true) return

        val now = SystemClock.elapsedRealtime()
        val lastAttempt = lastProbeAttemptAtMs
        // Unforced triggers within 2000 ms of the last attempt are dropped. Forced triggers skip
        // only this limit.
        if (!force && lastAttempt != null && (now - lastAttempt) < minProbeIntervalMs) {
            // Avoid hammering the network on callback storms.
            // Still surface the probing state so the UI can show progress instead of a stale
            // non-healthy status.
            if (_status.value !is Status.Healthy) {
                setStatus(Status.Probing(lastProbeAtMs = lastAttempt))
            }
            return
        }

        probeJob =
            scope.launch(Dispatchers.IO) {
                var attempt = 0
                // The loop stops by itself once either capability drops. Callbacks also cancel it
                // through cancelProbeLoop.
                while (isValidated && hasInternetCap) {
                    val attemptAtMs = SystemClock.elapsedRealtime()
                    // This is recorded before the request runs, so the rate limit counts from when
                    // an attempt starts, not when it finishes.
                    lastProbeAttemptAtMs = attemptAtMs
                    setStatus(Status.Probing(lastProbeAtMs = attemptAtMs))

                    // A thrown exception, such as a timeout or DNS failure, counts as a failed
                    // probe rather than ending the loop.
                    val ok = runCatching { runProbeOnce() }.getOrDefault(false)
                    // A probe cancelled while its request blocked (network lost) sets no status.
                    ensureActive()
                    if (ok) {
                        val okAtMs = SystemClock.elapsedRealtime()
                        lastProbeOkAtMs = okAtMs
                        setStatus(Status.Healthy(lastProbeOkAtMs = okAtMs))
                        return@launch
                    }

                    setStatus(Status.Unhealthy(Status.Reason.PROBE_FAILED, message = "Pinterest not reachable", lastProbeAtMs = attemptAtMs))

                    // Backoff with jitter, capped at maxBackoffMs.
                    val backoff = (baseBackoffMs * 2.0.pow(min(attempt, 8))).toLong()
                    // Backoff doubles per failed attempt and is capped at 30 s. For example,
                    // attempt 0 waits 1000 ms, attempt 2 waits 4000 ms, and attempt 5 would be
                    // 32000 ms, so it is clamped to 30000 ms. The 0–349 ms jitter is lost once the
                    // cap applies, and min(attempt, 8) keeps the power bounded.
                    val jitter = Random.nextLong(0, 350)
                    delay((backoff + jitter).coerceAtMost(maxBackoffMs).milliseconds)
                    attempt += 1
                }
            }
    }

    private fun runProbeOnce(): Boolean {
        val req =
            Request.Builder()
                .url(robotsUrl)
                .get()
                .header("User-Agent", userAgent)
                .header("Cache-Control", "no-cache")
                .build()

        // Any HTTP response below 500 counts as reachable.
        probeClient.newCall(req).execute().use { resp ->
            // Any 2xx–4xx, including redirects and 404, means the host answered. Only 5xx and
            // other codes count as unreachable.
            return when (resp.code) {
                in 200..499 -> true
                else -> false
            }
        }
    }

    private fun setStatus(st: Status) {
        _status.value = st
        _isHealthy.value = st is Status.Healthy
        // Work may proceed while a recheck is in flight, not only once Healthy.
        _canRunNetworkBoundWork.value = (st is Status.Healthy) || (st is Status.Probing)
    }
}
