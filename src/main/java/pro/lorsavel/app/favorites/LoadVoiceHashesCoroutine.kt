package pro.lorsavel.app.favorites

import pro.lorsavel.app.data.Api

/** Загружает список хэшей фильмов с озвучками текущего пользователя; при ошибке — пустой список. */
internal suspend fun loadVoiceHashes() = runCatching { Api.service.voiceMine().hashes }.getOrElse { emptyList() }

/** Хэши фильмов с озвучками пользователя; ошибка сети выходит наружу (офлайн остаётся снимок). */
internal suspend fun voiceHashes() = Api.service.voiceMine().hashes
