package pro.lorsavel.app.favorites

import pro.lorsavel.app.data.Api
import pro.lorsavel.app.data.MeResponse

/** Загружает [MeResponse] с сервера. */
internal suspend fun loadUser() = Api.service.me().user
