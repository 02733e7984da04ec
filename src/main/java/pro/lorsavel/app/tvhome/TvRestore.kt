/*
 * Process-wide holder for the TV home scroll positions. Cleanups write it when the screen leaves,
 * and it outlives the screen's composition.
 */
package pro.lorsavel.app.tvhome

/** Состояние прокрутки главной TV, сохраняемое при уходе с экрана. */
object TvRestore {
    var lastId: String? = null
    var scrollIndex: Int = 0
    var scrollOffset: Int = 0

    /** Позиция прокрутки каждой полки по её заголовку: (индекс, смещение). */
    val shelf = mutableMapOf<String, Pair<Int, Int>>()
}
