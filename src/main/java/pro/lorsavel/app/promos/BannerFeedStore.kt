/*
 * Fetches a JSON banner feed and keeps the last valid copy in a cache file. load tries fetch,
 * which defaults to download. Valid text is written to the cache and returned; otherwise load
 * falls back to cached, which rereads and rechecks the file. Both methods synchronize on the
 * store, so cache writes and reads never overlap. valid checks network and disk text alike.
 */
package pro.lorsavel.app.promos

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import pro.lorsavel.app.data.Api

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class BannerFeedStore(private val cacheFile: File) {
  companion object {
    val ENDPOINT: String get() = Api.host("https://banners.example/").trimEnd('/') + "/api/android/banners"
    const val MAX_BYTES = 400_000

    // Accepts only version-1 feeds whose markup contains a link and no script-capable content.
    fun valid(text: String): Boolean = runCatching {
      require(text.toByteArray(Charsets.UTF_8).size <= MAX_BYTES)
      val root = Json.parseToJsonElement(text).jsonObject
      require(root["version"]?.jsonPrimitive?.intOrNull == 1)
      // intOrNull also parses the string "1", so this line rejects a quoted version.
      require(!root["version"]!!.jsonPrimitive.isString)
      require(root["html"]!!.jsonPrimitive.isString)
      require(root["css"]!!.jsonPrimitive.isString)
      // revision must be exactly 64 lowercase hex characters.
      require(Regex("[a-f0-9]{64}").matches(root["revision"]!!.jsonPrimitive.content))
      val html = root["html"]!!.jsonPrimitive.content
      require(html.length in 1..100_000)
      val css = root["css"]!!.jsonPrimitive.content
      require(css.length in 1..200_000)
      require(html.contains("<a "))
      require(!Regex("<(?:script|iframe|object|form)\\b|\\bon\\w+\\s*=", RegexOption.IGNORE_CASE).containsMatchIn(html))
      require(!Regex("@import|expression\\s*\\(|javascript\\s*:|</style", RegexOption.IGNORE_CASE).containsMatchIn(css))
      true
    }.getOrDefault(false)
  }

  @Synchronized
  fun load(fetch: () -> String = { download() }): String? {
    // A fetch exception and a failed check both yield null here.
    val fresh = runCatching { fetch().also { require(valid(it)) } }.getOrNull()
    if (fresh != null) {
      runCatching {
        cacheFile.parentFile?.mkdirs()
        val temporary = File.createTempFile("banner-", ".json", cacheFile.parentFile)
        try {
          temporary.writeText(fresh, Charsets.UTF_8)
          // After a successful rename the temporary file no longer exists, so the delete in
          // finally only clears leftovers. Cache write failures are swallowed and fresh is still
          // returned.
          check(temporary.renameTo(cacheFile))
        } finally {
          temporary.delete()
        }
      }
      return fresh
    }
    return cached()
  }

  @Synchronized
  fun cached(): String? = runCatching {
    val length = cacheFile.length()
    // An empty, missing or oversized file is rejected before reading; length returns 0 for a
    // missing file.
    require(length in 1..MAX_BYTES.toLong())
    cacheFile.readText(Charsets.UTF_8).also { require(valid(it)) }
  }.getOrNull()

  private fun download(): String {
    val connection = URL(ENDPOINT).openConnection() as HttpURLConnection
    try {
      // With redirects off, any 3xx response fails the 200 check below.
      connection.instanceFollowRedirects = false
      connection.connectTimeout = 4_000
      connection.readTimeout = 4_000
      connection.useCaches = false
      connection.setRequestProperty("Accept", "application/json")
      require(connection.responseCode == 200)
      val contentType = connection.contentType.orEmpty()
      require(contentType.substringBefore(';') == "application/json")
      connection.inputStream.use { input ->
        val deadline = System.nanoTime() + 8_000_000_000L
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        while (System.nanoTime() < deadline) {
          val read = input.read(buffer)
          if (read < 0) {
            val bytes = output.toByteArray()
            require(bytes.size <= MAX_BYTES)
            return bytes.toString(Charsets.UTF_8)
          }
          // The size check stops the read early: with 399,000 bytes buffered, an 8192-byte read
          // makes 407,192 and fails.
          require(output.size() + read <= MAX_BYTES)
          output.write(buffer, 0, read)
        }
        // Reaching the deadline throws here, so load treats a slow body as a failed fetch.
        require(false)
      }
      error("unreachable")
    } finally {
      connection.disconnect()
    }
  }
}
