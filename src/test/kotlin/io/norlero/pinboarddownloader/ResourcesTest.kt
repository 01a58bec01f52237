/*
 * Checks, under Robolectric with a plain Application, that the generated R ids resolve to the
 * app's string and color resources.
 */
package io.norlero.pinboarddownloader

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class ResourcesTest {
    @Test
    fun resourcesLoadUnderTheIdsOfRJava() {
        val res = ApplicationProvider.getApplicationContext<Application>().resources
        assertEquals(0x7f11001c, R.string.app_name)
        assertEquals("Pinboard Downloader", res.getString(R.string.app_name))
        // 0xFF000000 is a Long literal because it is above Int.MAX_VALUE; toInt() keeps its low 32
        // bits, giving the negative Int that getColor returns.
        assertEquals(0xFF000000.toInt(), res.getColor(R.color.black, null))
        assertEquals(0xFFFFFFFF.toInt(), res.getColor(R.color.white, null))
    }
}
