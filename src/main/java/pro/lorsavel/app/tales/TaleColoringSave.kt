/*
 * The colouring dialog's glue to the file picker: the launch helpers suggest a file name (unless a
 * save is running) and the result helpers hand the picked Uri (null = cancelled) to
 * saveZipColorings / saveImageColoring in the screen's scope. saveZip and saveImage are the same
 * saves for callers that keep their busy flag and message behind setters.
 */
package pro.lorsavel.app.tales

import android.content.Context
import android.net.Uri
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun saveColoringZip(
    scope: CoroutineScope, context: Context, coloring: List<String>, m: TaleMeta,
    saving: MutableState<Boolean>, message: MutableState<String?>, uri: Uri?,
) {
    if (uri != null) scope.launch { saveZipColorings(context, uri, coloring, m, saving, message) }
}

fun saveColoringImage(
    scope: CoroutineScope, context: Context, coloring: List<String>, m: TaleMeta,
    saving: MutableState<Boolean>, message: MutableState<String?>, pendingIndex: MutableIntState, uri: Uri?,
) {
    if (uri != null) scope.launch { saveImageColoring(context, uri, coloring, m, saving, message, pendingIndex) }
}

fun launchColoringZip(zipLauncher: ActivityResultLauncher<String>, m: TaleMeta, saving: MutableState<Boolean>) {
    if (!saving.value) zipLauncher.launch("${m.id}-raskraski.zip")
}

fun launchColoringImage(
    i: Int, imageLauncher: ActivityResultLauncher<String>, m: TaleMeta,
    saving: MutableState<Boolean>, pendingIndex: MutableIntState,
) {
    if (saving.value) return
    pendingIndex.intValue = i
    imageLauncher.launch("${m.id}-raskraska-${i + 1}.jpg")
}

suspend fun saveZip(
    context: Context, uri: Uri, pages: List<String>, meta: TaleMeta,
    busy: (Boolean) -> Unit, message: (String) -> Unit,
) = saveZipColorings(context, uri, pages, meta, Forward(false, busy), Forward(null) { message(it.orEmpty()) })

suspend fun saveImage(
    context: Context, uri: Uri, pages: List<String>, meta: TaleMeta, index: Int,
    busy: (Boolean) -> Unit, message: (String) -> Unit,
) = saveImageColoring(context, uri, pages, meta, Forward(false, busy), Forward(null) { message(it.orEmpty()) }, mutableIntStateOf(index))

/** A state whose every write also goes to [onSet]. */
private class Forward<T>(initial: T, private val onSet: (T) -> Unit) : MutableState<T> {
    override var value: T = initial
        set(v) { field = v; onSet(v) }
    override fun component1(): T = value
    override fun component2(): (T) -> Unit = { value = it }
}
