/*
 * Accounts linked to the user; tg is true once Telegram is linked.
 */
package pro.lorsavel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MeLinked(val tg: Boolean? = null)
