/*
 * Copies the content behind a Uri into one fixed cache file, replacing the previous copy, and
 * returns that file.
 */
package pro.lorsavel.app.voice

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileOutputStream

suspend fun copyMusicToCache(context: Context, uri: Uri): File {
    val file = File(context.cacheDir, "up_music.bin")
    // When openInputStream returns null, nothing is copied and the existing file, if any, is
    // returned unchanged.
    context.contentResolver.openInputStream(uri)?.use { input ->
        FileOutputStream(file).use { output ->
            input.copyTo(output)
        }
    }
    return file
}
