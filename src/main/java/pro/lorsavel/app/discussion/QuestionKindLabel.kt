/*
 * The label shown above a discussion question for its kind.
 */
package pro.lorsavel.app.discussion

/** Подпись вида вопроса: why / feel / imagine, иначе общая. */
fun questionKindLabel(kind: String): String = when (kind) {
    "why" -> "Подумаем, почему"
    "feel" -> "О чувствах"
    "imagine" -> "Пофантазируем"
    else -> "Обсудим вместе"
}
