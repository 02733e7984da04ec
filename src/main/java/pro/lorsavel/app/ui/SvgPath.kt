/*
 * Private data class, so it gets value equality and copy with a defaulted fill.
 */
package pro.lorsavel.app.ui

private data class SvgPath(
    val d: String,
    val fill: Boolean = false,
)
