/*
 * Checks that TempFileProvider.randomCacheFile returns a path directly inside the app's cache
 * directory, does not create the file, and gives a different path on a second call.
 */
package app.tempfiles

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TempFileProviderTest {
    @Test
    fun eachCallGivesAFreshPathInTheCache() {
        val context = RuntimeEnvironment.getApplication()
        val first = TempFileProvider.randomCacheFile(context)
        assertEquals(context.cacheDir, first.parentFile)
        assertEquals(false, first.exists())
        assertNotEquals(first, TempFileProvider.randomCacheFile(context))
    }
}
