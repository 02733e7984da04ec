/*
 * Shows a fullscreen TV catalog and handles remote keys itself. The Compose content gets a shared
 * status state and hands back its focus manager. Every key-down rewrites that status, and D-pad
 * arrows move focus through the stored manager and are consumed, while everything else takes
 * normal dispatch.
 */
package pro.lorsavel.app.tv

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import pro.lorsavel.app.CatalogViewModel
import pro.lorsavel.app.data.Film

class TvActivity : ComponentActivity() {
    private val lastKey = mutableStateOf("пульт: жду нажатие кнопки…")
    /**
     * Filled by the TvCatalog callback; while it is null, arrow presses are still consumed but
     * move nothing.
     */
    private var focusManagerRef: FocusManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // полноэкранный режим — скрываем статус-бар
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_FULLSCREEN
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContent { TvCatalog(lastKey, { focusManagerRef = it }) }
    }

    // Каждое нажатие кнопки видно на экране (код + имя).
    // Стрелки вручную двигают фокус.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            lastKey.value = "код клавиши: ${event.keyCode} (${KeyEvent.keyCodeToString(event.keyCode)})"
            val dir = arrowDirection(event.keyCode)
            if (dir != null) {
                focusManagerRef?.moveFocus(dir)
                // Consuming the arrow keeps the default focus search from moving focus a second
                // time.
                return true
            }
        }
        // Key-up events, including arrows, and all other keys go through normal dispatch.
        return super.dispatchKeyEvent(event)
    }
}

/*
 * Renders a TV catalog screen with Compose. TvCatalog collects the view model's state and shows
 * one of three things: a loading message, an error block, or a scrolling list of film rows. When
 * the list is ready, a coroutine moves focus to the first row so remote-control navigation has a
 * starting point, and the focus group on the list keeps movement among the rows. TvFilmRow
 * highlights itself from its own focus interactions, and Text10ft applies the same size and weight
 * handling to every label. The caller receives the composition's FocusManager and supplies a
 * MutableState whose text is drawn in the bottom-left corner.
 */
/** Цветовая палитра TV-интерфейса. */
private val Bg = Color(0xFF1B1814)
/**
 * Surface appears only behind a focused row, together with the Beam-colored border.
 */
private val Surface = Color(0xFF252019)
/**
 * Ink marks the error headline and the title of the focused row, while Muted is used for secondary
 * text and unfocused titles.
 */
private val Ink = Color(0xFFF0E9D8)
private val Muted = Color(0xFFA89B84)
private val Beam = Color(0xFFC98A2B)

/** Каталог TV-приложения. `onFocusManagerReady` получает FocusManager
 * текущей композиции. */
@Composable
fun TvCatalog(
    lastKeyState: MutableState<String>,
    onFocusManagerReady: (FocusManager) -> Unit,
    vm: CatalogViewModel = viewModel(),
) {
    // Each new state the view model emits recomposes this function and reselects the branch below.
    val uiState by vm.state.collectAsState()
    // FocusManager передаётся наружу через onFocusManagerReady
    val focusManager = LocalFocusManager.current
    // The effect is keyed on the manager, so the callback runs again only when a different
    // FocusManager instance appears, not on every recomposition.
    LaunchedEffect(focusManager) { onFocusManagerReady(focusManager) }
    // Children are drawn in order: the badge first, then the padded content, then the last-key
    // overlay on top.
    Box(Modifier.fillMaxSize().background(Bg)) {
        // Версия-бейдж.
        Text10ft(
            text = "ВЕРСИЯ 0.4",
            color = Color(0xFFFF3B30),
            modifier = Modifier.align(Alignment.TopCenter).padding(top = 12.dp),
            size = 48,
            bold = true,
        )
        // The 90 dp top padding keeps the catalog content below the badge at the top center.
        Box(
            Modifier
                .fillMaxSize()
                .padding(start = 48.dp, top = 90.dp, end = 48.dp, bottom = 48.dp),
        ) {
            // Binding the state to s smart-casts it, so each branch can read its own fields, such
            // as message or films.
            when (val s = uiState) {
                is CatalogViewModel.State.Loading ->
                    Text10ft(
                        "Загружаю каталог…",
                        Muted,
                        modifier = Modifier.align(Alignment.Center),
                    )
                is CatalogViewModel.State.Failed ->
                    Column(
                        Modifier.align(Alignment.Center),
                        verticalArrangement = Arrangement.spacedBy(20.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text10ft("Не удалось связаться с catalog-service.example", Ink)
                        // The failure's own message is shown in smaller text under the fixed
                        // headline.
                        Text10ft(s.message, Muted, size = 16)
                    }
                is CatalogViewModel.State.Ready -> {
                    // Единый FocusRequester на первом ряду, стабилен через remember {}.
                    val firstRowFocus = remember { FocusRequester() }
                    // До трёх попыток перевести фокус на первый ряд после загрузки.
                    LaunchedEffect(s.films) {
                        // An empty list has no first row for the requester to attach to, so no
                        // attempt is made.
                        if (s.films.isEmpty()) return@LaunchedEffect
                        var rounds = 0
                        while (rounds < 3) {
                            // The first wait is 100 ms and later ones are 200 ms, so three failed
                            // rounds give up after about 500 ms in total.
                            kotlinx.coroutines.delay(if (rounds == 0) 100 else 200)
                            // requestFocus throws if the requester is not yet attached to a
                            // composed node, for example before the lazy list has composed its
                            // first item; runCatching turns that failure into another round.
                            if (runCatching { firstRowFocus.requestFocus() }.isSuccess) return@LaunchedEffect
                            rounds++
                        }
                    }
                    // Контейнер рядов — БЕЗ focus-логики.
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // The count shown comes from s.total in the state and is not derived from
                        // the size of films.
                        Text10ft(
                            "Каталог: ${s.total} диафильмов",
                            Beam,
                            bold = true,
                            size = 32,
                            modifier = Modifier.padding(bottom = 24.dp),
                        )
                        // focusGroup() — фокус ведётся по строкам списка.
                        LazyColumn(
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                            modifier = Modifier.focusGroup(),
                        ) {
                            // Only index 0 receives the requester, so the effect above always
                            // targets whichever film is first in the list.
                            itemsIndexed(s.films) { i, film ->
                                TvFilmRow(
                                    film = film,
                                    modifier = if (i == 0) Modifier.focusRequester(firstRowFocus)
                                               else Modifier,
                                )
                            }
                        }
                    }
                }
            }
        }
        // Оверлей последней клавиши в левом нижнем углу.
        Text10ft(
            text = lastKeyState.value,
            color = Muted,
            modifier = Modifier.align(Alignment.BottomStart).padding(12.dp),
            size = 14,
        )
    }
}

/**
 * Строка каталога. Подсветка фокуса — через collectIsFocusedAsState +
 * clip/background/border.
 */
@Composable
fun TvFilmRow(film: Film, modifier: Modifier = Modifier) {
    // The source is remembered so it survives recomposition; a fresh source on each pass would
    // lose the focus interaction and the highlight.
    val interactionSource = remember { MutableInteractionSource() }
    val focused by interactionSource.collectIsFocusedAsState()
    // The caller's modifier comes first, so the first row's focusRequester sits in the same chain
    // as this focusable; clip comes before background so the fill gets rounded corners.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(if (focused) Surface else Color.Transparent)
            .border(
                if (focused) 2.dp else 0.dp,
                if (focused) Beam else Color.Transparent,
                RoundedCornerShape(10.dp),
            )
            .padding(horizontal = 20.dp, vertical = 14.dp)
            .focusable(interactionSource = interactionSource),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The title color follows focus, switching from Muted to Ink.
        Text10ft(film.title, if (focused) Ink else Muted, size = 24)
        // listOfNotNull drops a blank author and a null year; with neither present, only the frame
        // count remains and no separator is printed.
        Text10ft(
            listOfNotNull(
                film.author.takeIf { it.isNotBlank() },
                film.year?.toString(),
                "${film.framesCount} кадров",
            ).joinToString(" · "),
            Muted,
            size = 16,
        )
    }
}

/**
 * Every label on the screen goes through this helper, which converts the integer size to sp
 * (default 24) and switches between bold and normal weight.
 */
@Composable
private fun Text10ft(
    text: String,
    color: Color,
    modifier: Modifier = Modifier,
    size: Int = 24,
    bold: Boolean = false,
) = Text(
    text,
    modifier = modifier,
    color = color,
    fontSize = size.sp,
    fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
)

/** The focus move of a D-pad arrow, or null for any other key. */
fun arrowDirection(keyCode: Int): FocusDirection? = when (keyCode) {
    KeyEvent.KEYCODE_DPAD_UP -> FocusDirection.Up
    KeyEvent.KEYCODE_DPAD_DOWN -> FocusDirection.Down
    KeyEvent.KEYCODE_DPAD_LEFT -> FocusDirection.Left
    KeyEvent.KEYCODE_DPAD_RIGHT -> FocusDirection.Right
    else -> null
}
