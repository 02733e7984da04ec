/*
 * Puts films whose ids are in the purchased state's current set ahead of all other films.
 */
package pro.lorsavel.app.favorites

import androidx.compose.runtime.MutableState
import kotlin.comparisons.compareValues
import pro.lorsavel.app.data.Film

internal class PurchasedFirstComparator(
    private val purchasedDelegate: MutableState<Set<String>>
) : Comparator<Film> {
    override fun compare(a: Film, b: Film): Int {
        // Приобретённые фильмы идут первыми (сортировка по убыванию признака покупки).
        val b2 = compareValues(purchasedDelegate.value.contains(b.id),
            purchasedDelegate.value.contains(a.id))
        // For example, if a is purchased and b is not, compareValues(false, true) is negative, so
        // a sorts first; films with the same status give 0.
        return b2
    }
}
