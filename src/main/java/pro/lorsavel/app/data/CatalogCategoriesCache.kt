/*
 * Keeps one Categories snapshot as JSON in private SharedPreferences, and does both the decode and
 * the encode on the IO dispatcher. read returns null when nothing is stored, and a decode error
 * propagates to the caller.
 */
package pro.lorsavel.app.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

class CatalogCategoriesCache(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("catalog_categories", Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun read(): Categories? = withContext(Dispatchers.IO) {
        prefs.getString(KEY_LAST_GOOD, null)?.let { raw ->
            json.decodeFromString(Categories.serializer(), raw)
        }
    }

    suspend fun write(value: Categories) = withContext(Dispatchers.IO) {
        val committed = prefs.edit()
            .putString(KEY_LAST_GOOD, json.encodeToString(Categories.serializer(), value))
            .commit()
        // commit writes synchronously and reports success, so a failed save surfaces as an
        // IllegalStateException instead of being silently lost.
        check(committed)
    }

    companion object {
        private const val KEY_LAST_GOOD = "last_good_v1"
    }
}
