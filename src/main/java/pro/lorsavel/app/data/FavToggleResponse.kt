/*
 * Carries a single fav flag decoded from JSON, which is false when the key is absent.
 */
package pro.lorsavel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class FavToggleResponse(val fav: Boolean = false)
