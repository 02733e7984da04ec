/*
 * Loads images with Coil, enhances them off the main thread and caches the results. compute fills
 * the cache, get only reads it, and prefetch runs compute in the background with one job per key
 * at a time. The cache and the in-flight set share the object's own monitor.
 */
package pro.lorsavel.app.ui

import android.content.Context
import android.graphics.Bitmap
import coil3.SingletonImageLoader
import coil3.request.ImageRequest
import coil3.request.SuccessResult
import coil3.request.allowHardware
import coil3.toBitmap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Small access-ordered LRU of enhanced bitmaps, keyed by boost and model.
 * Holds at most four entries.
 */
object EnhanceCache {
    /**
     * With access order on, a read moves an entry to the newest end, so the entry evicted is the
     * least recently used.
     */
    private val lru = object : LinkedHashMap<String, Bitmap>(8, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Bitmap>?): Boolean =
            size > 4
    }
    private val prefetching = HashSet<String>()
    private var scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private fun key(model: String, boost: Int) = "$boost|$model"

    /**
     * The lock is needed because an access-ordered read changes the map's links.
     */
    @Synchronized
    fun get(model: String, boost: Int, ctx: Context): Bitmap? = lru[key(model, boost)]

    suspend fun compute(model: String, boost: Int, ctx: Context, alive: () -> Boolean): Bitmap? {
        get(model, boost, ctx)?.let { return it }
        val dm = ctx.resources.displayMetrics
        // A 1080x2400 screen gives 2400, which is clamped to 1280.
        val want = maxOf(dm.widthPixels, dm.heightPixels).coerceIn(720, 1280)
        val loader = SingletonImageLoader.get(ctx)
        // Software bitmaps keep the pixels readable on the CPU.
        val req = ImageRequest.Builder(ctx).data(model).size(want, want).allowHardware(false).build()
        val img = (loader.execute(req) as? SuccessResult)?.image ?: return null
        val out = withContext(Dispatchers.Default) {
            enhanceBitmap(img.toBitmap(img.width, img.height, Bitmap.Config.ARGB_8888), boost, alive)
        }
        // A null result is not stored, so a later call tries again.
        if (out != null) {
            synchronized(this) { lru[key(model, boost)] = out }
        }
        return out
    }

    /** Warm the cache for the given models. No-op at neutral saturation. */
    fun prefetch(models: List<String>, sat: Int, ctx: Context) {
        val boost = (sat - 100).coerceIn(0, 100)
        if (boost == 0) return
        val app = ctx.applicationContext
        for (m in models) {
            val k = key(m, boost)
            // The check and the add happen under one lock, so two callers cannot both launch a job
            // for the same key.
            val go = synchronized(this) { !lru.containsKey(k) && prefetching.add(k) }
            if (!go) continue
            scope.launch {
                // finally clears the key even when the job fails.
                try { compute(m, boost, app) { true } } finally { synchronized(EnhanceCache) { prefetching.remove(k) } }
            }
        }
    }
}
