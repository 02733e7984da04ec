/*
 * Carries a single view count decoded from JSON, which is zero when the key is missing.
 */
package pro.lorsavel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class BlogViewResult(val views: Long = 0)
