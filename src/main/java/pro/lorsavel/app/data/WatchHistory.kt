/*
 * Keeps the film hashes viewed on this device in private shared preferences as one comma-joined
 * string, newest first. The recent method reads it, and record adds a hash.
 */
package pro.lorsavel.app.data

import android.content.Context
import android.content.SharedPreferences

private const val PREFS = "lorsavel_watch_history"

private const val KEY = "recent"

private const val MAX = 20

/** Локальная история просмотра (хэши фильмов, просмотренных в апке, от свежего к старому). */
object WatchHistory {
    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun recent(ctx: Context): List<String> =
        (prefs(ctx).getString(KEY, "") ?: "").split(",").filter { it.isNotBlank() }

    fun record(ctx: Context, hash: String) {
        if (hash.isBlank()) return
        // Example: the stored value is "b,a" and record("a") is called. It writes "a,b": the hash
        // moves to the front without a duplicate, and only the first 20 entries are kept.
        val list = (listOf(hash) + recent(ctx).filter { it != hash }).take(MAX)
        prefs(ctx).edit().putString(KEY, list.joinToString(",")).apply()
    }
}
