package pl.alretix.videopoint

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test
    fun packageName() {
        val c = RuntimeEnvironment.getApplication()
        assertEquals("pl.alretix.videopoint", c.packageName)
        assertEquals(Consts.METHOD_CHANNEL, "pl.alretix.videopoint.channel")
    }
}
