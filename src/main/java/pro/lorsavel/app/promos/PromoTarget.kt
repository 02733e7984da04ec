package pro.lorsavel.app.promos

/** Куда ведёт активация баннера. */
sealed interface PromoTarget {
    /** Фильм по 10-hex id. */
    data class Film(val id: String, val title: String) : PromoTarget

    /** Телеграм-канал. */
    data object Telegram : PromoTarget

    /** Глобус мира. */
    data object Globe : PromoTarget

    /** Голосовые путеводители. */
    data object VoiceGuide : PromoTarget

    /** Произвольный https-адрес. */
    data class Web(val url: String) : PromoTarget
}
