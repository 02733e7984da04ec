/*
 * Keeps the dark/light choice as Compose state, so composables that read dark recompose when it
 * changes, and saves it in private preferences that init loads.
 */
package pro.lorsavel.app.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Переключатель тёмной/светлой темы с сохранением выбора в настройках. */
object AppTheme {
    private const val PREFS = "lorsavel_theme"
    private const val KEY = "dark"
    private var prefs: SharedPreferences? = null
    var dark: Boolean by mutableStateOf(true); private set

    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        dark = prefs?.getBoolean(KEY, true) ?: true
    }

    fun toggle() {
        dark = !dark
        // Before init, prefs is null, so toggling still flips the theme but saves nothing.
        prefs?.edit()?.putBoolean(KEY, dark)?.apply()
    }
}
