/*
 * Offline storage of films and its settings, kept in shared preferences across starts. The image
 * cache limit is read at start for the image loader: 0 MB means auto, smaller on a TV.
 */
package pro.lorsavel.app.data

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager

object Offline {
    private const val PREFS = "lorsavel_offline"
    private lateinit var prefs: SharedPreferences
    private lateinit var connectivity: ConnectivityManager

    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        connectivity = context.getSystemService(ConnectivityManager::class.java)!!
    }

    /** Есть ли сеть сейчас. */
    @Suppress("DEPRECATION")
    fun online(): Boolean = connectivity.activeNetworkInfo?.isConnected == true

    /** Платная (мобильная) ли текущая сеть. */
    fun metered(): Boolean = connectivity.isActiveNetworkMetered

    /** Лимит кэша картинок: выбранный размер или авто (на ТВ меньше). */
    fun cacheLimitBytes(context: Context, isTv: Boolean): Long {
        val mb = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("cache_mb", 0)
        return (if (mb > 0) mb else if (isTv) 256 else 512) * 1024L * 1024L
    }
}
