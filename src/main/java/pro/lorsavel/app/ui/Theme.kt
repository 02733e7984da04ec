/*
 * Defines the dark and light palettes. Theme colours are getters that read AppTheme.dark on every
 * access, so callers always get the current palette and nothing holds a stale colour. Reader
 * colours are fixed and do not follow the theme.
 */
package pro.lorsavel.app.ui

import androidx.compose.ui.graphics.Color

// Палитра: тёмная и светлая тема.
private val DarkBg = Color(0xFF1B1814)
private val DarkSurface = Color(0xFF252019)
private val DarkInk = Color(0xFFF0E9D8)
private val DarkMuted = Color(0xFFA89B84)
private val DarkBeam = Color(0xFFC98A2B)
private val DarkLine = Color(0xFF3A3226)

private val LightBg = Color(0xFFF5ECDD)
private val LightSurface = Color(0xFFEADDC7)
private val LightInk = Color(0xFF3B2E20)
private val LightMuted = Color(0xFF7B6A54)
private val LightBeam = Color(0xFFA9691A)
private val LightLine = Color(0xFFD6C3A4)

// Фиксированные цвета читалки, не зависящие от темы.
private val PaperBg = Color(0xFFF2E7D3)

/**
 * Exposed as a getter over the private constant. Like paperInk, it does not depend on AppTheme.
 */
val paperBg: Color get() = PaperBg
val paperInk = Color(0xFF332619)
/**
 * The reader's dark mode reuses the dark theme's background and ink instead of defining its own
 * values.
 */
val readerDarkBg = DarkBg
val readerDarkInk = DarkInk

// Цвета текущей темы.
val bg: Color get() = if (AppTheme.dark) DarkBg else LightBg
val surface: Color get() = if (AppTheme.dark) DarkSurface else LightSurface
val ink: Color get() = if (AppTheme.dark) DarkInk else LightInk
val muted: Color get() = if (AppTheme.dark) DarkMuted else LightMuted
val beam: Color get() = if (AppTheme.dark) DarkBeam else LightBeam
val line: Color get() = if (AppTheme.dark) DarkLine else LightLine

// The same theme colours under the capitalised names that screens import.
val Bg: Color @JvmName("themeBg") get() = bg
val Surface: Color @JvmName("themeSurface") get() = surface
val Ink: Color @JvmName("themeInk") get() = ink
val Muted: Color @JvmName("themeMuted") get() = muted
val Beam: Color @JvmName("themeBeam") get() = beam
val Line: Color @JvmName("themeLine") get() = line

// The tales' dialog: the theme's surface as its paper, framed in blue.
val paper: Color get() = surface
val blue = Color(0xFF3F6FB5)
