/*
 * Sets up and tears down the environment the app's integration tests run against. start() launches
 * a PinterestStandIn on a data folder and publishes its baseUrl through a system property. It then
 * registers FakeMediaProvider for the media authority and makes the shadow network look connected,
 * before moving the process lifecycle to RESUMED. stop() shuts the server, clears the property and
 * ends Koin. savedFiles() reads back what the app wrote to Downloads, and NewProcessRunner keeps
 * each test's statics apart.
 */
package io.norlero.pinboarddownloader

import android.content.ContentUris
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.MediaStore.Downloads
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.test.core.app.ApplicationProvider
import io.norlero.pinboarddownloader.downloading_engine.FakeMediaProvider
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowLooper
import pinterest_standin.PinterestStandIn
import org.junit.rules.ExternalResource
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration

/**
 * The host's part in tests: the Pinterest stand-in with the setting that points the app at it,
 * a MediaStore, a validated network with internet, and a process in the foreground. MyApplication (the manifest's) starts the app.
 */
object TestHost {
    /**
     * Held only so stop() can shut the server down; it is null between tests, and stop() with null
     * still clears the property and Koin.
     */
    private var standIn: PinterestStandIn? = null

    fun start(dataDir: File = File("stubs/sample-data"), pageSize: Int = 2): PinterestStandIn {
        val s = PinterestStandIn(dataDir, pageSize).start()
        standIn = s
        System.setProperty("pinboard.standin", s.baseUrl)
        // Registers FakeMediaProvider under the "media" authority, so MediaStore Downloads URIs
        // reach its in-memory rows.
        Robolectric.setupContentProvider(FakeMediaProvider::class.java, "media")
        val cm = ApplicationProvider.getApplicationContext<Context>().getSystemService(ConnectivityManager::class.java)!!
        // INTERNET and VALIDATED are added together, so a check for either on the active network
        // succeeds.
        val caps = ShadowNetworkCapabilities.newInstance().also { c ->
            listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED).forEach { shadowOf(c).addCapability(it) }
        }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // Callbacks that were already registered are told of the new capabilities directly, with
        // the active network, so code listening on them sees a connected network.
        shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(cm.activeNetwork!!, caps) }
        // Runs main-thread work posted so far, such as reactions to those callbacks, before the
        // lifecycle is moved.
        ShadowLooper.idleMainLooper()
        (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).currentState = Lifecycle.State.RESUMED
        return s
    }

    /** "relative/path/name" -> bytes of every file saved through MediaStore Downloads. */
    fun savedFiles(): Map<String, ByteArray> {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val out = mutableMapOf<String, ByteArray>()
        ctx.contentResolver.query(Downloads.EXTERNAL_CONTENT_URI, null, null, null, null)?.use { c ->
            while (c.moveToNext()) {
                // Column 3 is IS_PENDING in FakeMediaProvider's cursor; rows still pending are
                // skipped, so only finished files are returned.
                if (c.getInt(3) != 0) continue
                val uri = ContentUris.withAppendedId(Downloads.EXTERNAL_CONTENT_URI, c.getLong(0))
                // The key is RELATIVE_PATH followed by DISPLAY_NAME, e.g. "Download/board/" +
                // "b.png" gives "Download/board/b.png"; a later row with the same key overwrites
                // an earlier one.
                out[c.getString(2) + c.getString(1)] = ctx.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
            }
        }
        return out
    }

    /** start/stop as a rule, to put outside an activity rule: the app's first request already goes to the stand-in. */
    fun rule(dataDir: File = File("stubs/sample-data")) = object : ExternalResource() {
        override fun before() { start(dataDir) }
        override fun after() = stop()
    }

    /**
     * The server and property go first; then the app's CoroutineScope is cancelled while Koin can
     * still hand it out, and only after that is Koin stopped.
     */
    fun stop() {
        standIn?.stop(); standIn = null
        System.clearProperty("pinboard.standin")
        // The app's scope outlives Koin: cancel it so no job of this test runs on into the next.
        GlobalContext.getOrNull()?.get<CoroutineScope>()?.cancel()
        GlobalContext.stopKoin()
    }
}

/**
 * Runs each test in a sandbox of its own, as in a new process: Robolectric otherwise keeps the app's
 * statics between tests (Kotlin objects holding the Koin instances of the first MyApplication).
 */
class NewProcessRunner(c: Class<*>) : RobolectricTestRunner(c) {
    /**
     * The excluded name is built from the method's name, so methods with different names get
     * differing InstrumentationConfigurations and Robolectric gives them separate sandboxes.
     */
    override fun createClassLoaderConfig(m: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(m)).doNotAcquireClass("new.process.${m.name}").build()
}
