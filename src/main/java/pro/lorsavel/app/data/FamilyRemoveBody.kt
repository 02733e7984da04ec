package pro.lorsavel.app.data

import kotlinx.serialization.Serializable

/**
 * Тело запроса на удаление участника семьи.
 * Участник указывается по email.
 */
@Serializable
data class FamilyRemoveBody(
    val email: String,
)
