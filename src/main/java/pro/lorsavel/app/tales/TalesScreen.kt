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
import androidx.compose.ui.composed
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
import retrofit2.HttpException
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.focusProperties
import kotlinx.coroutines.CoroutineScope
import pro.lorsavel.app.ui.beam
import pro.lorsavel.app.ui.ink
import android.net.Uri
import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.launch
import pro.lorsavel.app.ui.AppTheme
import pro.lorsavel.app.ui.bg
import pro.lorsavel.app.ui.remoteClick
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import pro.lorsavel.app.ui.blue
import pro.lorsavel.app.ui.paper
import kotlin.text.Regex
import android.util.Log
import androidx.compose.foundation.layout.widthIn
import pro.lorsavel.app.ui.surface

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
    // TaleRewardArea and TaleActions can write the same values that drive the loading effect.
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
    // Passed only to TaleRewardArea.
    val discussionFocus = remember { FocusRequester() }
    val restartFocus = remember { FocusRequester() }
    // The dialog flags are kept as State objects so the key handler, TaleRewardArea and TaleActions can
    // open or close them.
    val extrasDialogState = remember { mutableStateOf(false) }
    var extrasDialog by extrasDialogState
    val coloringDialogState = remember { mutableStateOf(false) }
    var coloringDialog by coloringDialogState
    val descriptionDialogState = remember { mutableStateOf(false) }
    var descriptionDialog by descriptionDialogState
    val scope = rememberCoroutineScope()
    // Gifting state lives here but is used only by TaleRewardArea. giftError is also cleared at the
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
                TalesScreenKeyHandler(isTv, focusManager, descriptionDialogState, extrasDialogState, coloringDialogState, payUrlState, first)(it)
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
                                // The cover path is resolved against the tales host (taleMediaUrl), so a
                                // relative path is joined to it and an absolute one is used
                                // unchanged.
                                NetImage(
                                    taleMediaUrl(tale.cover), tale.title,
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
                    // Bundles TaleRewardArea with the states it needs to change the section, the
                    // dialogs and the gifting.
                    val rewardArea: @Composable () -> Unit = {
                        TaleRewardArea(
                            s, isTv, first, onPlayVideo, m, discussionFocus, restartFocus, coloringDialogState,
                            scope, onOpenFilm, giftingState, giftErrorState, sidState, extrasDialogState
                        )
                    }
                    // Bundles TaleActions with the navigation, purchase, reload and error states
                    // it may change, plus endingInfo and rewardArea to place inside itself.
                    val actions: @Composable () -> Unit = {
                        TaleActions(
                            isTv, first, onOpenPlus, s, m, sidState, endingInfo, rewardArea, scope, tidState,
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
                            header, endingInfo, rewardArea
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
                                    taleMediaUrl(image), "Иллюстрация сказки",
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
                                    taleMediaUrl(image), "Иллюстрация сказки",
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
                isPaid = { tid?.let { Api.service.taleMeta(it).owned } == true },
                onPaid = { payUrl = null; reload++ },
                onClose = { payUrl = null; reload++ },
            )
        }
    }
}

/*
 * Draws the reward and action area of a tale section and holds the back-step and focus helpers it
 * uses. TaleRewardArea picks its content from isTv and section.bonus. Off TV
 * it shows a reward heading, a film button, a coloring button and a gift offer. On TV
 * the film button becomes primary and the actions sit in a row. The coloring flag, gift progress
 * and error are MutableState values passed in by the caller, so clicks write them and
 * recomposition shows the change.
 */
private fun readString(state: MutableState<String?>): String? = state.value
private fun readInt(state: MutableState<Int?>): Int? = state.value

// Steps back one level: first the selection, then the chosen film, then leaves the screen.
private fun talesScreenBack(
    onBack: () -> Unit,
    selected: MutableState<Int?>,
    chosenFilm: MutableState<String?>,
) {
    // Only one level is cleared per call: with both values set, the first call clears selected,
    // the second clears chosenFilm, and the third calls onBack.
    when {
        readInt(selected) != null -> selected.value = null
        readString(chosenFilm) != null -> chosenFilm.value = null
        else -> onBack()
    }
}

/**
 * Down goes to discussionFocus when hasExtras is true, otherwise to restartFocus. Cancel on left and
 * right stops sideways moves away from the button.
 */
private fun focusDownAndSides(
    hasExtras: Boolean,
    discussionFocus: FocusRequester,
    restartFocus: FocusRequester,
    fp: FocusProperties,
) {
    fp.down = if (hasExtras) discussionFocus else restartFocus
    fp.left = FocusRequester.Cancel
    fp.right = FocusRequester.Cancel
}

private fun playFilm(meta: TaleMeta, film: String, onPlay: (String, String) -> Unit) {
    // onPlay receives the media URL built from film first and the tale title second.
    onPlay(taleMediaUrl(film), meta.title)
}

@Composable
private fun TaleRewardArea(
    section: TaleSection?,
    isTv: Boolean,
    first: FocusRequester,
    onPlay: (String, String) -> Unit,
    meta: TaleMeta,
    discussionFocus: FocusRequester,
    restartFocus: FocusRequester,
    showColoring: MutableState<Boolean>,
    scope: CoroutineScope,
    onOpenFilm: (Film) -> Unit,
    giftOpening: MutableState<Boolean>,
    giftError: MutableState<String?>,
    sidState: MutableState<Int?>,
    extrasDialogState: MutableState<Boolean>,
) {
    // A null section renders nothing.
    if (section == null) return
    // A null extras yields null, and the comparison with true turns that into false.
    val hasExtras = section.extras?.let { it.questions.isNotEmpty() || !it.task?.text.isNullOrBlank() } == true
    val film = section.bonus?.film
        ?.takeIf { it.isNotBlank() }
    val colorList = section.bonus?.coloring ?: emptyList()
    // On TV with no film, a 48 dp spacer takes the film button's place.
    if (isTv && film == null) Spacer(Modifier.height(48.dp))
    // On TV the block appears only if there is a film, because the coloring button
    // shows only off TV.
    if (film != null || (!isTv && colorList.isNotEmpty())) {
        if (!isTv) Text("Награда за прохождение", color = beam, fontSize = 22.sp)
        if (film != null) {
            // On TV the film button passes focus down to the extras slot.
            val filmMod = if (isTv)
                Modifier.focusRequester(first)
                    .focusProperties { focusDownAndSides(hasExtras, discussionFocus, restartFocus, this) }
            else Modifier.focusRequester(first)
            TaleButton("Смотреть озвученный диафильм", primary = isTv, modifier = filmMod,
                iconRes = R.drawable.tale_video, iconSize = 48.dp) {
                playFilm(meta, film, onPlay)
            }
        }
        if (!isTv && colorList.isNotEmpty())
            TaleButton("Набор раскрасок · ${colorList.size}", false, iconRes = R.drawable.tale_pencils,
                onClick = { showColoring.value = true })
    }
    if (!isTv) section.film_gift?.let { gift ->
        val prefix = if (gift.reason == "all") "Ты нашёл все концовки! Подарок: " else "Подарок: "
        Text(prefix + gift.title, color = ink, fontSize = 18.sp)
        // The label reads giftOpening, so it switches while openGiftFilm has it set; that call also
        // gets giftError to fill.
        TaleButton(
            if (giftOpening.value) "Открываем диафильм…" else "Открыть подарочный диафильм",
            false,
            iconRes = R.drawable.tale_gift,
            onClick = { giftButtonClick(scope, giftOpening, gift, onOpenFilm, giftError) }
        )
        // The error line appears only once giftError holds text.
        giftError.value?.let { Text(it, color = ink, fontSize = 16.sp) }
    }
    // The same argument list serves both layouts; only the modifier differs.
    val actions: @Composable (Modifier) -> Unit = { mod ->
        DiscussionAndRestartButtons(isTv, hasExtras, sidState, meta, film, first, discussionFocus,
            restartFocus, extrasDialogState, mod)
    }
    // On TV, the actions sit in a fixed-height row and take its full width.
    if (isTv) {
        Row(
            Modifier.fillMaxWidth().height(48.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // weight is available only inside the Row, which is why actions takes its modifier as
            // a parameter.
            actions(Modifier.weight(1f))
        }
    } else {
        actions(Modifier)
    }
}

/*
 * Draws a tale's export buttons. One button saves all colouring pages as a zip, and one button per
 * page saves that page as a JPEG, each through the system create-document picker. The picked URI
 * goes to saveZip or saveImage, launched in a coroutine scope tied to this composition. Both
 * receive setters for the busy and message state. While busy is true, taps open no new picker.
 * TaleButton draws each full-width rounded button; its height and padding depend on TV mode, and
 * its border thickens on focus.
 */
@Composable
fun TaleColoringExportScreen(
    onBack: () -> Unit,
    onZipOpened: (Uri) -> Unit = {},
    onOpen: (ActiveTale) -> Unit = {}
) {
    // Captured here because saveZip and saveImage run inside coroutines, outside composition,
    // where LocalContext cannot be read.
    val context = LocalContext.current
    // Coroutines launched from the picker callbacks are cancelled when this screen leaves
    // composition.
    val scope = rememberCoroutineScope()
    val isTv = LocalIsTv.current

    // All of the screen's content sits inside the null check below, so nothing is drawn while this
    // is null.
    var activeTale by remember { mutableStateOf<ActiveTale?>(null) }

    // Handed to both save functions as a setter. Click handlers check it, so a second picker
    // cannot open while it is true.
    var busy by remember { mutableStateOf(false) }
    // Shown under the buttons only when non-empty, and filled through the setter passed to the
    // save functions.
    var message by remember { mutableStateOf("") }
    // The image picker's result callback receives only the URI, so the chosen page must be stored
    // here before the picker opens.
    var pageIndex by remember { mutableIntStateOf(0) }

    // A local val is needed because a delegated var cannot be smart-cast after the null check.
    val tale = activeTale
    if (tale != null) {
        val meta = tale.meta
        val pages = tale.pages

        // Saves all colouring pages of the tale as one zip at the picked location.
        val pickZip = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
            if (uri != null) {
                // The lambdas write straight into this screen's state, so changes show on the next
                // recomposition.
                scope.launch { saveZip(context, uri, pages, meta, { busy = it }, { message = it }) }
            }
        }

        // Saves the page at pageIndex as a single image at the picked location.
        val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("image/jpeg")) { uri ->
            if (uri != null) {
                // pageIndex is read when the picker returns, not when it opened. This works
                // because no other picker can open in between, since clicks are ignored while
                // busy.
                scope.launch { saveImage(context, uri, pages, meta, pageIndex, { busy = it }, { message = it }) }
            }
        }

        Column {
            TaleButton(
                label   = "Скачать раскраски",
                isTv    = isTv,
                onClick = {
                    if (!busy) pickZip.launch("${meta.id}-raskraski.zip")
                },
            )
            // Labels and file names are 1-based. For example, i = 2 shows "Раскраска 3" and
            // suggests "{id}-raskraska-3.jpg".
            pages.forEachIndexed { i, _ ->
                TaleButton(
                    label   = "Раскраска ${i + 1}",
                    isTv    = isTv,
                    onClick = {
                        if (!busy) {
                            pageIndex = i
                            pickImage.launch("${meta.id}-raskraska-${i + 1}.jpg")
                        }
                    },
                )
            }
            if (message.isNotEmpty()) {
                Text(text = message)
            }
        }
    }
}

@Composable
fun TaleButton(
    label: String,
    isTv: Boolean = false,
    modifier: Modifier = Modifier,
    showFox: Boolean = false,
    @DrawableRes iconRes: Int? = null,
    fixedTvHeight: Dp? = null,
    iconSize: Dp = 24.dp,
    primary: Boolean = false,
    onClick: () -> Unit,
) {
    // The same source is passed to clickable below, so focused tracks this button's own focus.
    val interactionSource = remember { MutableInteractionSource() }
    val focused by interactionSource.collectIsFocusedAsState()
    val shape   = RoundedCornerShape(12.dp)
    val base = modifier.fillMaxWidth()
    // TV with a fixed height gets exactly that height. Other TV buttons get at least 40dp, and
    // touch buttons at least 52dp, so they can grow for wrapped labels.
    val sized = when {
        isTv && fixedTvHeight != null -> base.height(fixedTvHeight)
        isTv -> base.heightIn(min = 40.dp)
        else -> base.heightIn(min = 52.dp)
    }

    // Padding comes last, so it insets the content inside the background and border. Both
    // remoteClick and clickable receive the same onClick.
    Box(
        modifier = sized
            .background(beam, shape)
            .border(width = if (focused) 3.dp else 1.dp, color = if (focused) ink else beam, shape = shape)
            .remoteClick(onClick)
            // Keyboard/touch activation without a ripple; focus is shown by the border.
            .clickable(
                interactionSource = interactionSource,
                indication        = null,
                onClick           = onClick,
            )
            .padding(
                horizontal = 12.dp,
                vertical   = when {
                    // Tighter padding in the fixed-height case leaves more of the set height for
                    // the 18sp text line.
                    isTv && fixedTvHeight != null -> 5.dp
                    isTv                          -> 9.dp
                    else                          -> 14.dp
                },
            ),
    ) {
        // The same colour is used for the label and for both icon tints.
        val contentColor = if (AppTheme.dark) bg else Color(0xFFFFF8EC)
        Row(
            horizontalArrangement = Arrangement.spacedBy(if (iconRes != null) 12.dp else 10.dp),
            verticalAlignment     = Alignment.CenterVertically,
        ) {
            // An iconRes wins over showFox, so at most one image is shown.
            if (iconRes != null) {
                // The 26dp box (for the default 24dp icon) matches the fox's 26dp size, so labels
                // line up whichever image is shown.
                Box(modifier = Modifier.size(iconSize + 2.dp), contentAlignment = Alignment.Center) {
                    Image(
                        painter            = painterResource(iconRes),
                        contentDescription = null,
                        modifier           = Modifier.size(iconSize),
                        colorFilter        = ColorFilter.tint(color = contentColor),
                    )
                }
            } else if (showFox) {
                Image(
                    painter            = painterResource(R.drawable.menu_fox),
                    contentDescription = null,
                    modifier           = Modifier.size(26.dp),
                    colorFilter        = ColorFilter.tint(color = contentColor),
                )
            }
            // weight(1f) lets the label take the remaining width and wrap within it. The 18sp line
            // height applies only to fixed-height TV buttons.
            Text(
                text      = label,
                modifier  = Modifier.weight(1f),
                color     = contentColor,
                fontSize  = if (primary) 18.sp else 16.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = if (isTv && fixedTvHeight != null) 18.sp else TextUnit.Unspecified,
                onTextLayout = TaleButtonAudit,
            )
        }
    }
}

/*
 * Renders tale text and an information dialog with Compose, using different font sizes, widths and
 * corner radii on television than on phones. TaleBody picks a font size and line height from the
 * device kind and the ending and card flags. It then shows the text as one block or, on TV, splits
 * it around the first multi-line italic block and lays that block out in two columns.
 * TaleInfoDialog detects TV mode itself and opens a dialog with a title row and a close button. It
 * moves focus to that button after the first frame and places the caller's content in a column
 * below.
 */
@Composable
private fun TaleBody(text: String, isTv: Boolean, ending: Boolean, card: Boolean = false) {
    // Phones always get 21sp whatever the flags are; on TV, ending and card share the smaller
    // 16.5sp.
    val bodySize = when {
        !isTv -> 21.sp
        ending || card -> 16.5.sp
        else -> 19.sp
    }
    // Phones get a fixed 29sp line height. On TV, card is checked before ending, so a call with
    // both flags gets 24.75sp.
    val bodyLine = if (isTv) when {
        card -> 24.75.sp
        ending -> 23.sp
        else -> 24.7.sp
    } else 29.sp
    // On TV a multi-line italic block is laid out in two side-by-side columns.
    val italicBlock = if (isTv) Regex("<i>([^<]*\\n[^<]*)</i>").find(text) else null
    if (italicBlock == null) {
        Text(TaleRules.plainText(text), color = ink, fontSize = bodySize, fontFamily = FontFamily.SansSerif,
            lineHeight = bodyLine, onTextLayout = TaleBodyAudit)
        return
    }
    // range.first is the index of '<' in the opening tag and range.last is the '>' of the closing
    // tag, so before and after leave out both tags. Blank pieces are not shown.
    val before = TaleRules.plainText(text.substring(0, italicBlock.range.first)).trim()
    val after = TaleRules.plainText(text.substring(italicBlock.range.last + 1)).trim()
    if (before.isNotBlank()) Text(before, color = ink, fontSize = bodySize, fontFamily = FontFamily.SansSerif, lineHeight = bodyLine, onTextLayout = TaleBodyAudit)
    val lines = italicBlock.groupValues[1].trim().lines()
    // The first column takes the extra line when the count is odd: five lines give (5+1)/2 = 3 on
    // the left and 2 on the right.
    val first = lines.take((lines.size + 1) / 2).joinToString("\n")
    val second = lines.drop((lines.size + 1) / 2).joinToString("\n")
    // Equal weights give each column half of the row width, minus the 12dp gap, with their tops
    // aligned.
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        Text(first, modifier = Modifier.weight(1f), color = ink, fontSize = bodySize, fontFamily = FontFamily.SansSerif, lineHeight = bodyLine, onTextLayout = TaleBodyAudit)
        Text(second, modifier = Modifier.weight(1f), color = ink, fontSize = bodySize, fontFamily = FontFamily.SansSerif, lineHeight = bodyLine, onTextLayout = TaleBodyAudit)
    }
    if (after.isNotBlank()) Text(after, color = ink, fontSize = bodySize, fontFamily = FontFamily.SansSerif, lineHeight = bodyLine, onTextLayout = TaleBodyAudit)
}

@Composable
private fun TaleInfoDialog(title: String, onClose: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    val context = LocalContext.current
    // A failed cast or a missing service gives null, which does not equal the television constant,
    // so the dialog falls back to phone sizing.
    val isTv = (context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager)?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    val closeFocus = remember { FocusRequester() }
    // Keyed on Unit, this runs once while the dialog stays composed. Waiting one frame lets the
    // button attach closeFocus; the dialog's window may come later, and then the request is skipped.
    LaunchedEffect(Unit) {
        withFrameNanos {}
        runCatching { closeFocus.requestFocus() }
    }
    // Turning off the platform default width lets the fillMaxWidth fractions below set the
    // dialog's width.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            modifier = Modifier.fillMaxWidth(if (isTv) 0.72f else 1f).fillMaxHeight(if (isTv) 0.86f else 0.92f)
                .background(paper, RoundedCornerShape(if (isTv) 28.dp else 14.dp)).border(3.dp, blue).padding(28.dp),
            content = {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(title, color = ink, fontSize = if (isTv) 30.sp else 22.sp, fontFamily = FontFamily.SansSerif, modifier = Modifier.weight(1f))
                    // Both this button and a dismiss request from back or an outside tap call the
                    // same onClose.
                    OutlinedButton(onClose, modifier = Modifier.focusRequester(closeFocus)) { Text("Закрыть") }
                }
                Column(Modifier.padding(top = 12.dp).fillMaxWidth().weight(1f).talesVerticalScroll().padding(end = 8.dp), verticalArrangement = Arrangement.spacedBy(22.dp), content = content)
            }
        )
    }
}

/** The dialog's content scrolls with a state of its own. */
fun Modifier.talesVerticalScroll(): Modifier = composed { verticalScroll(rememberScrollState()) }

/*
 * Lays out a rounded tale dialog panel that stacks a title, a content area that takes all leftover
 * height and a close button, and logs a warning when laid-out text overflows its bounds. The
 * noScroll flag both stops the content from scrolling and is passed on to the close button.
 */
// Body of the tale info dialog: title, the (optionally scrollable) content and a close button.
@Composable
private fun TaleInfoDialogContent(
    title: String,
    noScroll: Boolean,
    requester: FocusRequester,
    content: @Composable ColumnScope.() -> Unit,
    onClose: () -> Unit,
) {
    // The panel is capped at 820dp wide and 92% of the available height, so it never fills the
    // whole screen.
    Column(
        modifier = Modifier
            .widthIn(max = 820.dp)
            .fillMaxHeight(0.92f)
            .background(surface, RoundedCornerShape(18.dp))
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(title, color = beam, fontSize = 23.sp)
        // Because of weight(1f), long content shrinks or scrolls inside this column, and the title
        // and close button stay in view.
        Column(
            modifier = Modifier
                .weight(1f)
                .then(
                    if (noScroll) {
                        // With noScroll, content taller than the weighted area cannot be scrolled
                        // into view.
                        Modifier
                    } else {
                        Modifier.verticalScroll(rememberScrollState())
                    },
                ),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            content()
        }
        // The caller's requester is attached here so that it can move focus to the close button
        // once the button is composed.
        TaleButton(
            "Закрыть",
            noScroll,
            Modifier.focusRequester(requester),
            iconRes = R.drawable.tale_close,
            onClick = onClose,
        )
    }
}

/**
 * Logs only the length of the whole input text, not where the text was clipped.
 */
internal fun auditTaleText(layout: TextLayoutResult) {
    if (layout.hasVisualOverflow) {
        Log.w("TaleLayout", "Text overflow: ${layout.layoutInput.text.length} characters")
    }
}
