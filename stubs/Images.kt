/*
 * Stand-in for the app's backend, for tests and local runs: placeholder pictures. Every image path
 * the seed names (covers, cover strips, frames) is served as a 160×120 picture of one solid
 * colour whose hue comes from a CRC of the path, so different films and frames look different.
 * A path ending in .jpg gets JPEG bytes, any other PNG. Bytes are made once and cached.
 */
package stubs

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.CRC32
import javax.imageio.ImageIO

object Images {
    private val cache = ConcurrentHashMap<String, ByteArray>()

    fun colorOf(path: String): Int {
        val crc = CRC32().apply { update(path.toByteArray()) }.value
        return Color.HSBtoRGB((crc % 360) / 360f, 0.55f, 0.85f) and 0xFFFFFF
    }

    fun bytes(path: String): ByteArray = cache.getOrPut(path) {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true")
        val img = BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB)
        val rgb = colorOf(path)
        for (y in 0 until img.height) for (x in 0 until img.width) img.setRGB(x, y, rgb)
        ByteArrayOutputStream().also { ImageIO.write(img, formatOf(path), it) }.toByteArray()
    }

    fun formatOf(path: String) = if (path.endsWith(".jpg") || path.endsWith(".jpeg")) "jpg" else "png"
}

fun Router.imageRoutes(state: StubState) {
    for (prefix in listOf("covers", "frames")) {
        get("$prefix/*", Auth.IGNORE) { c ->
            val path = "/" + c.path
            if (path !in state.imagePaths) throw HttpError(404, "not found")
            Reply(200, Images.bytes(path), "image/" + (if (Images.formatOf(path) == "jpg") "jpeg" else "png"))
        }
    }
}
