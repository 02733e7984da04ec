package pro.lorsavel.app.data

import kotlinx.serialization.Serializable

/**
 * Отчёт клиента о критичной ошибке.
 */
@Serializable
data class ClientErrorIn(
    val kind: String,                 // вид ошибки
    val film: String = "",
    val code: String = "",
    val msg: String = "",
    val cause: String = "",
    val pos: Long = 0,
    val app: String = "",
    val device: String = "",
)
