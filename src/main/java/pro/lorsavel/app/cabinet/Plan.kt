/*
 * Holds one subscription offer; price is required, and oldPrice, perMonth and tag may be null.
 */
package pro.lorsavel.app.cabinet

internal data class Plan(
    val period: String,
    val label: String,
    val price: Int,
    val oldPrice: String?,
    val perMonth: String?,
    val tag: String?,
    val note: String,
)
