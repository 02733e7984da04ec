/*
 * Prepares the app-wide singletons when the process starts and supplies the one image loader Coil
 * uses. onCreate initializes Api, AppTheme, Offline, VoiceOutbox and ActionOutbox in that order.
 * Only then does it start the background flush of queued actions and voice clips. newImageLoader
 * sends image downloads through a single OkHttp client and keeps a disk cache whose size limit
 * comes from Offline, which is told whether the device is a TV.
 */
package pro.lorsavel.app

import android.app.Application
import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.disk.DiskCache
import coil3.network.okhttp.OkHttpNetworkFetcherFactory
import coil3.request.allowHardware
import okhttp3.OkHttpClient
import okio.Path.Companion.toOkioPath
import pro.lorsavel.app.data.ActionOutbox
import pro.lorsavel.app.data.Api
import pro.lorsavel.app.data.Offline
import pro.lorsavel.app.ui.AppTheme
import pro.lorsavel.app.voice.VoiceOutbox
import java.util.concurrent.TimeUnit
import kotlin.io.resolve

class LorsavelApp : Application(), SingletonImageLoader.Factory {

    override fun onCreate() {
        super.onCreate()
        Api.init(this)
        AppTheme.init(this)
        Offline.init(this)
        VoiceOutbox.init(this)
        ActionOutbox.init(this)
        // Досылка накопленных действий в фоне при старте приложения.
        ActionOutbox.flushInBackground()
        VoiceOutbox.flushInBackground()
    }

    /**
     * Сеть для картинок тянет OkHttp, кэш на диске ограничен лимитом из Offline
     * (с учётом того, ТВ ли это). Hardware-битмапы выключены.
     */
    override fun newImageLoader(context: Context): ImageLoader {
        // One client is built per loader, and every image request shares it, together with its
        // timeouts.
        val okHttp = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(45, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .build()
        return ImageLoader.Builder(context)
            .components {
                // The lambda returns that same okHttp instance on every call and never creates a
                // new client.
                add(OkHttpNetworkFetcherFactory(callFactory = { okHttp }))
            }
            .allowHardware(false)
            .diskCache {
                DiskCache.Builder()
                    .directory(context.cacheDir.resolve("image_cache").toOkioPath())
                    .maxSizeBytes(Offline.cacheLimitBytes(context, isTvDevice(context)))
                    .build()
            }
            .build()
    }

    /**
     * If the service is missing, the safe cast gives null, null is not equal to the TV constant,
     * and so the result is false.
     */
    private fun isTvDevice(c: android.content.Context): Boolean {
        val mgr = c.getSystemService(UI_MODE_SERVICE) as? UiModeManager
        return mgr?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    }
}
