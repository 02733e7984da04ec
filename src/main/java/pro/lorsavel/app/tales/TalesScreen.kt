/*
 * Shows the interactive tales flow in one composable: a catalogue of tales, then a tale's intro
 * screen, then its numbered sections, with loading, error, locked and payment states layered on
 * top. Navigation is held in two saveable values, the tale id and the section id. Changing either
 * of them, or bumping the reload counter, reruns a single loading effect that clears old data and
 * fetches the catalogue, the tale meta, or the meta plus a section. Many values are kept as
 * MutableState objects and passed to helper composables and the key handler, so those helpers can
 * change navigation, dialogs and payment directly. On TV the layout puts the image and the text
 * side by side, and focus is moved to the `first` requester after each load.
 */
package pro.lorsavel.app.tales

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.coroutines.cancellation.CancellationException
import pro.lorsavel.app.R
import pro.lorsavel.app.data.Api
import pro.lorsavel.app.data.Film
import pro.lorsavel.app.filmcard.BackButtonCard
import pro.lorsavel.app.ui.Beam
import pro.lorsavel.app.ui.Bg
import pro.lorsavel.app.ui.Ink
import pro.lorsavel.app.ui.Muted
import pro.lorsavel.app.ui.NetImage
import pro.lorsavel.app.ui.PayQrOverlay
import java.net.URI
import retrofit2.HttpException

@Composable
fun TalesScreen(
    onClose: () -> Unit,
    onOpenPlus: () -> Unit,
    onLogin: () -> Unit,
    onPlayVideo: (String, String) -> Unit,
    onOpenFilm: (Film) -> Unit,
) {
    val context = LocalContext.current
    // Computed once and remembered; if the UI mode service is unavailable, the device is treated
    // as not a TV.
    val isTv = remember {
        val m = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        m != null && m.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    }
    // Текущее состояние. tid == null -> список сказок. sid == null -> заставка.
    val tidState = rememberSaveable { mutableStateOf<String?>(null) }
    // The State objects (tidState, sidState) are kept as well as the delegated vars, so
    // TaleChoices and TaleActions can write the same values that drive the loading effect.
    var tid by tidState
    val sidState = rememberSaveable { mutableStateOf<Int?>(null) }
    var sid by sidState
    // увеличение перезапускает загрузку
    val reloadState = remember { mutableIntStateOf(0) }
    // reloadState is handed to TaleActions, so a helper can also force a refetch by incrementing
    // it.
    var reload by reloadState

    // Данные
    var catalogue by remember { mutableStateOf<List<TaleSummary>>(emptyList()) }
    // meta and section use plain remember, not rememberSaveable, so after recreation they are
    // refetched by the load effect from the saved tid and sid.
    var meta by remember { mutableStateOf<TaleMeta?>(null) }
    var section by remember { mutableStateOf<TaleSection?>(null) }
    // Starts true so the first frame shows the spinner before the load effect has run.
    var loading by remember { mutableStateOf(true) }
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val lockedState = remember { mutableStateOf(false) }        // 402: сказка не куплена
    var locked by lockedState
    // A non-null payUrl shows the payment QR overlay. Closing it, whether paid or dismissed, bumps
    // reload so ownership is read again.
    val payUrlState = remember { mutableStateOf<String?>(null) }
    var payUrl by payUrlState
    // Owned here but only read and written by TaleActions.
    val buyingState = remember { mutableStateOf(false) }
    // последняя открытая сказка: на неё возвращается фокус в списке
    var lastTid by rememberSaveable { mutableStateOf<String?>(null) }
    // A single focus requester is attached to whichever button should take TV focus in the current
    // state: the retry button, the last opened tale, the refresh button, or whatever the helpers
    // it is passed to attach it to.
    val first = remember { FocusRequester() }
    // Passed only to TaleChoices.
    val choicesFocus = remember { FocusRequester() }
    val extrasFocus = remember { FocusRequester() }
    // The dialog flags are kept as State objects so handleTaleKey, TaleChoices and TaleActions can
    // open or close them.
    val extrasDialogState = remember { mutableStateOf(false) }
    var extrasDialog by extrasDialogState
    val coloringDialogState = remember { mutableStateOf(false) }
    var coloringDialog by coloringDialogState
    val descriptionDialogState = remember { mutableStateOf(false) }
    var descriptionDialog by descriptionDialogState
    val scope = rememberCoroutineScope()
    // Gifting state lives here but is used only by TaleChoices. giftError is also cleared at the
    // start of every load.
    val giftingState = remember { mutableStateOf(false) }
    val giftErrorState = remember { mutableStateOf<String?>(null) }
    var giftError by giftErrorState
    val focusManager = LocalFocusManager.current

    // Steps one level up. From a section it goes to the intro (sid cleared), from the intro to the
    // catalogue (tid cleared), and from the catalogue the screen closes. For example, with tid="a"
    // and sid=3, the first press reloads only the meta for "a".
    fun back() {
        when {
            sid != null -> sid = null
            tid != null -> tid = null
            else -> onClose()
        }
    }

    // сначала закрываются открытые окна, потом шаг назад по сказке
    BackHandler {
        // Only one thing closes per press, in this order: coloring, description, extras, the
        // payment overlay. Navigation happens only when none of these is open.
        when {
            coloringDialog -> coloringDialog = false
            descriptionDialog -> descriptionDialog = false
            extrasDialog -> extrasDialog = false
            payUrl != null -> payUrl = null
            else -> back()
        }
    }

    // Keyed on tid, sid and reload, so any change cancels an in-flight load and starts a new one
    // with the new ids.
    LaunchedEffect(tid, sid, reload) {
        giftError = null
        // Meta and section are cleared before fetching so old content never shows next to new ids.
        // The catalogue is not cleared and is only overwritten on success.
        loading = true; error = null; locked = false; section = null; meta = null
        try {
            // The ids are read into locals so the smart casts hold and the requests use the ids
            // this run started with.
            val t = tid
            if (t == null) {
                catalogue = Api.service.tales()
            } else {
                // Meta is fetched before the section. If meta fails, the section is never
                // requested and both stay null.
                meta = Api.service.taleMeta(t)
                val s = sid
                if (s != null) {
                    section = Api.service.taleSection(t, s)
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a run cancelled by a key change doesn't record an error
            // or a locked state.
            throw e
        } catch (e: Exception) {
            // 402 = сказка требует покупки
            if ((e as? HttpException)?.code() == 402) locked = true
            else error = "Не удалось загрузить сказку. Проверьте интернет и попробуйте ещё раз."
        } finally {
            // Runs on every exit path, including cancellation and failure.
            loading = false
        }
    }

    // на ТВ после загрузки фокус ставится на первую кнопку, если не открыто окно поверх
    LaunchedEffect(loading, tid, sid, payUrl, extrasDialog, descriptionDialog, coloringDialog) {
        // Focus is requested only on TV, and only when nothing is loading and no dialog or payment
        // overlay is covering the screen.
        if (loading || !isTv || payUrl != null || extrasDialog || descriptionDialog || coloringDialog) return@LaunchedEffect
        // Waits one frame so the newly composed button that carries `first` is attached.
        // runCatching swallows the exception requestFocus throws when no node currently uses
        // `first`.
        withFrameNanos { }
        runCatching { first.requestFocus() }
    }

    val m = meta
    val s = section
    // Recreated whenever tid, sid or loading changes, so the phone layout starts each intro or
    // section scrolled to the top.
    val scrollState = remember(tid, sid, loading) { ScrollState(0) }

    Box(
        modifier = Modifier.fillMaxSize().background(Bg).safeDrawingPadding()
            .onPreviewKeyEvent {
                // Runs in the preview pass, before child buttons see the key. It gets the dialog,
                // payment and focus states so it can act on them directly.
                handleTaleKey(it, isTv, focusManager, descriptionDialogState, extrasDialogState, coloringDialogState, payUrlState, first)
            }
    ) {
        Column(
            Modifier.fillMaxSize().padding(if (isTv) 24.dp else 16.dp, if (isTv) 12.dp else 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                BackButtonCard(::back)
                // Shows the tale title once meta is loaded, otherwise the generic heading.
                Text(m?.title ?: "Интерактивные сказки", Modifier.weight(1f), color = Ink, fontSize = 20.sp)
            }

            when {
                // Branches are checked in order: loading, error, catalogue, tale. A 402 on the
                // section request still leaves meta set, so the tale branch renders and
                // TaleActions receives lockedState.
                loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = Beam) }
                error != null -> {
                    Column(Modifier.verticalScroll(rememberScrollState())) {
                        // `error` is a delegated property, so the null check above does not smart
                        // cast it.
                        Text(error!!, color = Ink, fontSize = 20.sp)
                        // перезапустить загрузку
                        TaleButton("Повторить", isTv, Modifier.focusRequester(first), iconRes = R.drawable.tale_restart) { reload++ }
                    }
                }
                tid == null -> {
                    Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                        Text(
                            "Ты решаешь, куда пойдёт герой. Иллюстрации, развилки и разные концовки.",
                            color = Muted, fontSize = 18.sp
                        )
                        // Each tale gets its cover image and a button that opens it.
                        catalogue.forEachIndexed { i, tale ->
                            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                                // Starts at 1 and is replaced by the ratio that NetImage reports
                                // through its callback. On TV a fixed 1.5 is used instead.
                                var ratio by remember(tale.cover) { mutableFloatStateOf(1f) }
                                // The cover path is resolved against a fixed base URI, so a
                                // relative path is joined to it and an absolute one is used
                                // unchanged.
                                NetImage(
                                    URI("https://tales.example/").resolve(tale.cover).toString(), tale.title,
                                    Modifier.fillMaxWidth().aspectRatio(if (isTv) 1.5f else ratio), ContentScale.Fit
                                ) { ratio = it }
                                // фокус на последней открытой сказке, иначе на первой
                                val focused = tale.id == lastTid || (lastTid == null && i == 0)
                                // Only one tale button carries `first`: the last opened one, or
                                // the first tale when none has been opened.
                                TaleButton(
                                    "${tale.title} — ${tale.subtitle}", isTv,
                                    if (focused) Modifier.focusRequester(first) else Modifier, true
                                ) {
                                    // Stored before switching, so returning to the list puts focus
                                    // back on this tale.
                                    lastTid = tale.id
                                    tid = tale.id
                                }
                            }
                        }
                        // An empty catalogue still gives TV focus a target: this refresh button
                        // carries `first`.
                        if (catalogue.isEmpty()) {
                            TaleButton("Сказок пока нет · Обновить", isTv, Modifier.focusRequester(first), iconRes = R.drawable.tale_refresh) { reload++ }
                        }
                    }
                }
                // s == null means the intro screen of the tale; otherwise a section is shown.
                m != null -> {
                    // On the intro it shows the title and the number of endings. On TV, for a tale
                    // that isn't owned, the teaser is replaced by a button that opens the
                    // description dialog. Everywhere else TaleBody shows the section text or the
                    // teaser.
                    val header: @Composable () -> Unit = {
                        if (s == null) {
                            Text(m.title, color = Ink, fontSize = if (isTv) 31.sp else 27.sp, fontFamily = FontFamily.SansSerif)
                            Text("Интерактивная сказка · ${m.endings.size} концовок", color = Muted, fontSize = if (isTv) 13.sp else 14.sp)
                        }
                        if (s == null && isTv && !m.owned) {
                            TaleButton("Описание сказки", isTv, iconRes = R.drawable.tale_book) { descriptionDialog = true }
                        } else {
                            // The third argument is true only for an ending section, and the
                            // fourth only on the intro.
                            TaleBody(s?.text ?: m.teaser, isTv, s != null && s.ending, s == null)
                        }
                    }
                    // Produces content only when a section is shown. It is passed to TaleActions
                    // and to TvTaleEndingLayout, which decide where it appears.
                    val endingInfo: @Composable () -> Unit = {
                        if (s != null) {
                            Text(
                                "Конец этой линии сюжета", color = Beam,
                                fontSize = if (isTv) 16.sp else 22.sp,
                                lineHeight = if (isTv) 20.sp else TextUnit.Unspecified
                            )
                            // Compares the endings found in progress with the tale's total, for
                            // example "2 из 5".
                            Text(
                                "Открыто концовок: ${s.progress.endings.size} из ${m.endings.size}", color = Ink,
                                fontSize = if (isTv) 16.sp else 18.sp,
                                lineHeight = if (isTv) 20.sp else TextUnit.Unspecified
                            )
                            Column(verticalArrangement = Arrangement.spacedBy(if (isTv) 1.dp else 2.dp)) {
                                // на ТВ концовки идут в две колонки
                                m.endings.entries.toList().chunked(if (isTv) 2 else 1).forEach { row ->
                                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                        row.forEach { (key, value) ->
                                            Text(
                                                if (s.progress.endings.contains(key)) "✓ $value" else "· Ещё не открыта",
                                                Modifier.weight(1f), color = Muted,
                                                fontSize = if (isTv) 12.sp else 17.sp,
                                                lineHeight = if (isTv) 16.sp else 23.sp
                                            )
                                        }
                                        // A lone item in the last TV row gets a spacer so it keeps
                                        // half the width instead of stretching.
                                        if (isTv && row.size == 1) Spacer(Modifier.weight(1f))
                                    }
                                }
                            }
                        }
                    }
                    // Bundles TaleChoices with the states it needs to change the section, the
                    // dialogs and the gifting.
                    val choices: @Composable () -> Unit = {
                        TaleChoices(
                            s, isTv, first, onPlayVideo, m, choicesFocus, extrasFocus, coloringDialogState,
                            scope, onOpenFilm, giftingState, giftErrorState, sidState, extrasDialogState
                        )
                    }
                    // Bundles TaleActions with the navigation, purchase, reload and error states
                    // it may change, plus endingInfo and choices to place inside itself.
                    val actions: @Composable () -> Unit = {
                        TaleActions(
                            isTv, first, onOpenPlus, s, m, sidState, endingInfo, choices, scope, tidState,
                            onLogin, lockedState, buyingState, reloadState, payUrlState, errorState
                        )
                    }
                    // The section's own image is preferred, with the tale cover as a fallback.
                    val image = s?.image ?: m.cover
                    // Ending sections on TV get their own layout, which takes the text, image,
                    // ending count and the three slots.
                    if (isTv && s != null && s.ending) {
                        TvTaleEndingLayout(
                            s.text, image, m.endings.size, Modifier.weight(1f).fillMaxWidth(),
                            header, endingInfo, choices
                        )
                    } else if (isTv) {
                        // On TV the image and the text are two equal-weight columns. When the
                        // image path is blank, the text column alone fills the row.
                        Row(
                            Modifier.weight(1f).fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(24.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            if (image.isNotBlank()) {
                                NetImage(
                                    URI("https://tales.example/").resolve(image).toString(), "Иллюстрация сказки",
                                    Modifier.weight(1f).fillMaxHeight(), ContentScale.Fit
                                )
                            }
                            Column(
                                Modifier.weight(1f).fillMaxHeight(),
                                verticalArrangement = Arrangement.spacedBy(9.dp, Alignment.CenterVertically)
                            ) {
                                header()
                                actions()
                            }
                        }
                    } else {
                        // On phones everything is in one column that scrolls with scrollState,
                        // which resets for each section.
                        Column(Modifier.weight(1f).verticalScroll(scrollState), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                            if (image.isNotBlank()) {
                                // Keyed on the image, so a new illustration starts again at ratio
                                // 1 until it reports its own.
                                var ratio by remember(image) { mutableFloatStateOf(1f) }
                                NetImage(
                                    URI("https://tales.example/").resolve(image).toString(), "Иллюстрация сказки",
                                    Modifier.fillMaxWidth().aspectRatio(ratio), ContentScale.Fit
                                ) { ratio = it }
                            }
                            header()
                            actions()
                        }
                    }
                }
            }

            // A fixed controls hint, shown only on TV.
            if (isTv) {
                Text("Стрелки — выбор · ОК — подтвердить · Назад — вернуться", color = Muted, fontSize = 11.sp)
            }
        }

        // The description can only open while meta is loaded.
        if (descriptionDialog && m != null) {
            TaleInfoDialog(m.title, { descriptionDialog = false }) {
                TaleBody(m.teaser, true, false)
            }
        }

        if (extrasDialog && s != null && m != null) {
            // Keyed on the section id, so moving to another section restarts at the first item.
            var page by remember(s.id) { mutableIntStateOf(0) }
            val questions = s.extras?.questions ?: emptyList()
            val task = s.extras?.task?.let { it.title + "\n" + it.text }
            // Questions come first, then the task as one "title\ntext" entry. For example, 3
            // questions plus a task give 4 pages, numbered 0 to 3.
            val items = questions + listOfNotNull(task)
            TaleInfoDialog("Вопросы для обсуждения", { extrasDialog = false }) {
                if (items.isNotEmpty()) {
                    Text("${page + 1} / ${items.size}", color = Muted, fontSize = 14.sp)
                    Text(items[page], color = Ink, fontSize = 18.sp)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The two guards keep page within 0..lastIndex, so items[page] stays in
                        // range.
                        if (page > 0) {
                            TaleButton("Предыдущий", true, Modifier.weight(1f), iconRes = R.drawable.tale_left) { page-- }
                        }
                        if (page < items.lastIndex) {
                            TaleButton("Следующий", true, Modifier.weight(1f), iconRes = R.drawable.tale_right) { page++ }
                        }
                    }
                }
            }
        }

        // Coloring pages can only be saved on phones; on TV this dialog never shows.
        if (!isTv && coloringDialog && s != null && m != null) {
            val coloring = s.bonus?.coloring ?: emptyList()
            TaleInfoDialog("Набор раскрасок", { coloringDialog = false }) {
                Text("Сохрани картинки, распечатай и раскрашивай.", color = Ink, fontSize = 18.sp)
                // These are remembered inside the dialog content, so they reset each time the
                // dialog is closed and reopened.
                val saving = remember { mutableStateOf(false) }
                val message = remember { mutableStateOf<String?>(null) }
                // Handed both to launchColoringImage and to the launcher callback, so the chosen
                // image's index survives the round trip through the file picker.
                val pendingIndex = remember { mutableIntStateOf(0) }
                // A CreateDocument launcher returns the chosen Uri, or null when the user cancels.
                // The result is handed to the save helper together with the saving and message
                // states.
                val zipLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
                    saveColoringZip(scope, context, coloring, m, saving, message, uri)
                }
                val imageLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("image/jpeg")) { uri ->
                    saveColoringImage(scope, context, coloring, m, saving, message, pendingIndex, uri)
                }
                message.value?.let { Text(it, color = Ink, fontSize = 16.sp) }
                TaleButton(
                    if (saving.value) "Сохранение…" else "Сохранить весь набор ZIP", false,
                    iconRes = if (saving.value) R.drawable.tale_wait else R.drawable.tale_zip
                ) {
                    // Starts the ZIP flow through the launcher above, using saving to track
                    // progress.
                    launchColoringZip(zipLauncher, m, saving)
                }
                coloring.forEachIndexed { i, path ->
                    var ratio by remember(path) { mutableFloatStateOf(1f) }
                    // These images are loaded through taleMediaUrl rather than the fixed base URI
                    // used elsewhere.
                    NetImage(
                        taleMediaUrl(path), "Раскраска ${i + 1}",
                        Modifier.fillMaxWidth().aspectRatio(ratio), ContentScale.Fit
                    ) { ratio = it }
                    // Each page has its own button, which passes its index to launchColoringImage.
                    TaleButton("Сохранить раскраску ${i + 1}", false, iconRes = R.drawable.tale_image) {
                        launchColoringImage(i, imageLauncher, m, saving, pendingIndex)
                    }
                }
            }
        }

        // checkPaid refetches the tale meta and reads owned, and it is false when no tale is open.
        // Both outcomes close the overlay and reload, so a purchase shows up at once.
        payUrl?.let { url ->
            PayQrOverlay(
                "Покупка сказки", url,
                checkPaid = { tid?.let { Api.service.taleMeta(it).owned } == true },
                onPaid = { payUrl = null; reload++ },
                onDismiss = { payUrl = null; reload++ },
            )
        }
    }
}
