package pro.lorsavel.app.favorites

import pro.lorsavel.app.data.Api

/** Загружает список хэшей фильмов с озвучками текущего пользователя; при ошибке — пустой список. */
internal suspend fun loadVoiceHashes() = runCatching { Api.service.voiceMine().hashes }.getOrElse { emptyList() }
