/*
 * Orders films by the natural ordering of their titles.
 */
package pro.lorsavel.app.favorites

import kotlin.comparisons.compareValues
import pro.lorsavel.app.data.Film

internal class TitleComparator : Comparator<Film> {
    override fun compare(a: Film, b: Film): Int = compareValues(a.title, b.title)
}
