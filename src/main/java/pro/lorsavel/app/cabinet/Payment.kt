/*
 * Holds a payment to show: its link, its title and a balance-wait flag.
 */
package pro.lorsavel.app.cabinet

internal data class Payment(val url: String, val title: String, val waitBalance: Boolean)
