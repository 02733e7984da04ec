/*
 * Serializable request body holding only an email address, encoded as a single-field object.
 */
package pro.lorsavel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class EmailRequestBody(
    val email: String,
)
