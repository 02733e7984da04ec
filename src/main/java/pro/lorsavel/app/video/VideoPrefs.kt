/*
 * Stores video settings in private SharedPreferences: an autoplay flag that defaults to false, and
 * seen ids kept as one comma-separated string.
 */
package pro.lorsavel.app.video

import android.content.Context
import android.content.SharedPreferences

/** Настройки видео: автовоспроизведение и просмотренные. */
object VideoPrefs {
    private const val PREFS = "lorsavel_video"

    private fun prefs(c: Context) = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun auto(c: Context) = prefs(c).getBoolean("auto", false)
    fun setAuto(c: Context, v: Boolean) { prefs(c).edit().putBoolean("auto", v).apply() }

    /** Просмотренные (хранятся строкой через запятую). */
    fun seen(c: Context): Set<String> =
        (prefs(c).getString("seen", "") ?: "").split(",").filter { it.isNotBlank() }.toSet()

    fun markSeen(c: Context, id: String) {
        if (id.isBlank()) return
        // Drops any earlier copy of the id and appends it, so the newest mark is last.
        val s = (prefs(c).getString("seen", "") ?: "").split(",").filter { it.isNotBlank() && it != id } + id
        // Keeps only the last 300 ids, so a 301st distinct id evicts the oldest.
        prefs(c).edit().putString("seen", s.takeLast(300).joinToString(",")).apply()
    }
}
