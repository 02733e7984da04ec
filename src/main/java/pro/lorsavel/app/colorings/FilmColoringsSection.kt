/*
 * A film's colorings, opened from the film card's «Раскраски» tile: the strip of sheets (on a TV with
 * ‹ › arrows and the range label), the selected sheet large, «Сохранить» to a file the user picks when
 * the sheet may be downloaded, else the subscription hint. With no sheets the request button and,
 * once sent, its thank-you. An admin may delete the selected sheet after confirming. The list loads
 * again when the screen comes back (resume) and after a save fails, a request or a delete.
 */
package pro.lorsavel.app.colorings

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import pro.lorsavel.app.data.Api
import pro.lorsavel.app.data.Film
import pro.lorsavel.app.filmcard.BackButtonCard
import pro.lorsavel.app.filmcard.CardButton
import pro.lorsavel.app.ui.beam
import pro.lorsavel.app.ui.bg
import pro.lorsavel.app.ui.ink
import pro.lorsavel.app.ui.muted
import pro.lorsavel.app.ui.surface

/**
 * Apart from the Activity-result launcher and the strip's scroll state, every piece of screen
 * state is remembered with film.id as its key, so opening another film starts from empty state.
 * The selected id and the request flag also survive configuration changes through
 * rememberSaveable. The refresh counter is shared with the strip tiles and the large picture:
 * bumping it restarts the list fetch and reloads each ColoringPicture. The save, request and
 * delete helpers are launched on the main scope and handed the busy, status and refresh holders,
 * while the layout below only reads those holders to choose what to draw.
 */
@Composable
fun FilmColoringsSection(film: Film, isTv: Boolean, onClose: () -> Unit, onOpenPlus: () -> Unit) {
    val context = LocalContext.current
    // Click handlers launch on this scope, so their coroutines start on the main thread and are
    // cancelled when the section leaves composition.
    val scope = rememberCoroutineScope { Dispatchers.Main }
    val library = remember(film.id) { mutableStateOf<ColoringLibrary?>(null) }
    val refresh = remember(film.id) { mutableIntStateOf(0) }
    val selectedId = rememberSaveable(film.id) { mutableStateOf<String?>(null) }
    val busy = remember(film.id) { mutableStateOf(false) }
    val requestSent = rememberSaveable(film.id) { mutableStateOf(false) }
    val status = remember(film.id) { mutableStateOf<String?>(null) }
    // A non-null value is the sheet waiting for delete confirmation and makes the dialog below
    // appear.
    var deleteAsk by remember(film.id) { mutableStateOf<ColoringSheet?>(null) }
    val strip = rememberLazyListState()

    // Runs on entry and again whenever film.id or the refresh counter changes, cancelling the run
    // in progress.
    LaunchedEffect(film.id, refresh.intValue) {
        try {
            library.value = Api.service.filmColorings(film.id)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // On failure the previously loaded library stays as it was, so a failed reload keeps
            // the old strip on screen.
            status.value = Api.errorText(e)
        }
        val items = library.value?.items.orEmpty()
        // Keeps the selection pointing at a listed sheet: with ids a, b, c and b selected, a
        // reload returning a, c selects a, and an empty list selects null.
        if (items.none { it.id == selectedId.value }) selectedId.value = items.firstOrNull()?.id
    }
    // Back from the subscription or the file picker: the access may have changed.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        // ON_RESUME also arrives on the first start, so a reload happens only on a resume that
        // follows a pause.
        var paused = false
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) paused = true
            if (event == Lifecycle.Event.ON_RESUME && paused) refresh.intValue += 1
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        ObserverDisposable(lifecycleOwner.lifecycle, observer)
    }
    // The destination is null when the user cancels the picker, and the id is read when the result
    // arrives, so the save uses the sheet selected at that moment.
    val save = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("image/png")) { destination ->
        val id = selectedId.value
        if (destination != null && id != null) scope.launch { saveFilmColoringWithStatus(film, context, destination, busy, id, status, refresh) }
    }

    val lib = library.value
    // Null while loading, and also when the selected id is not in the list.
    val sheet = lib?.items?.find { it.id == selectedId.value }
    // The empty pointerInput keeps taps from reaching the screen under it.
    Column(
        Modifier.fillMaxSize().background(bg).pointerInput(Unit) {}.verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        BackButtonCard(onClose)
        Text("${film.title} · Раскраски", color = ink, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        when {
            // If the first load fails, the library stays null and no spinner shows; only the
            // status text below appears.
            lib == null -> if (status.value == null) CircularProgressIndicator(color = beam)
            lib.items.isEmpty() -> {
                Text("К этому диафильму раскрасок пока нет.", color = ink, fontSize = 18.sp)
                if (requestSent.value) Text("Спасибо! Мы узнали, что вам нужны раскраски к этому диафильму.", color = beam, fontSize = 16.sp)
                else CardButton("Попросить раскраски", Modifier.fillMaxWidth(), click = {
                    scope.launch { requestColoring(context, film, busy, requestSent, status, refresh) }
                })
            }
            else -> {
                // Typed as List<Any?> because ColoringStripTile and the key and content-type
                // helpers take that type.
                val items: List<Any?> = lib.items
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (isTv) CardButton("‹", click = { scope.launch { scrollStripBackward(strip) } })
                    LazyRow(Modifier.weight(1f), state = strip, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Items are keyed by sheet id, so a reload that removes or reorders sheets
                        // does not mix up tile state between sheets.
                        items(
                            items.size,
                            key = ItemsIndexedKey({ _, s -> (s as ColoringSheet).id }, items),
                            contentType = ItemsIndexedContentType(items),
                        ) { i -> ColoringStripTile(items, !isTv, selectedId, refresh)(this, i) }
                    }
                    // The visible indexes are read at click time, from the strip's latest layout.
                    if (isTv) CardButton("›", click = {
                        scope.launch { scrollStripForward(strip.layoutInfo.visibleItemsInfo.map { it.index }, strip, lib) }
                    })
                }
                // Reading layoutInfo during composition makes the label recompose as the strip
                // scrolls.
                if (isTv) Text(coloringRange(strip.layoutInfo.visibleItemsInfo.map { it.index }, lib.items.size), color = muted, fontSize = 14.sp)
                if (sheet != null) {
                    ColoringPicture(sheet.preview, refresh.intValue, "Раскраска ${sheet.number}", Modifier.fillMaxWidth().aspectRatio(4f / 3f))
                    if (sheet.canDownload) CardButton("Сохранить", Modifier.fillMaxWidth(), click = {
                        if (!busy.value) save.launch("Раскраска ${film.title} ${sheet.number}.png")
                    })
                    else {
                        Text("Эта раскраска доступна по подписке Диафильм+.", color = ink, fontSize = 16.sp)
                        CardButton("Подробнее о Диафильм+", Modifier.fillMaxWidth(), click = onOpenPlus)
                    }
                    // Only stores the sheet; the dialog below does the deletion after
                    // confirmation.
                    if (lib.canDelete) CardButton("Удалить раскраску", Modifier.fillMaxWidth(), click = { deleteAsk = sheet })
                }
            }
        }
        // The status line is shown in every state, including after a failed first load.
        status.value?.let { Text(it, color = muted, fontSize = 15.sp) }
    }
    // The dialog captures the sheet at the moment of asking, so changing the selection meanwhile
    // does not change which sheet is deleted. Confirming clears deleteAsk before launching the
    // delete, which closes the dialog at once.
    deleteAsk?.let { s ->
        AlertDialog(
            onDismissRequest = { deleteAsk = null },
            confirmButton = {
                TextButton(onClick = { deleteAsk = null; scope.launch { deleteColoring(film, s, busy, refresh, status) } }) { Text("Удалить", color = beam) }
            },
            dismissButton = { TextButton(onClick = { deleteAsk = null }) { Text("Отмена", color = ink) } },
            text = ComposableSingletons.removeColoringPrompt,
            containerColor = surface,
        )
    }
}
