/*
 * Returns a cache-directory file path named by a fresh random UUID.
 */
package app.tempfiles

import android.content.Context
import java.io.File
import java.util.UUID

object TempFileProvider {
    fun randomCacheFile(context: Context): File {
        val uuid = UUID.randomUUID().toString()
        // Only the path is built; nothing is created on disk.
        return File(context.cacheDir, uuid)
    }
}
