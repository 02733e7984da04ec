/*
 * Holds the state accessors, refresh routines and click handlers behind the account cabinet
 * screen. Small wrappers read or write MutableState values. Each request handler checks a busy
 * flag, raises it and calls setNotice with null for the error state. It then launches
 * a suspend request in the given CoroutineScope, passing busy and error along. refresh and
 * refreshFamily pull the profile, family and device data from Api.service into states, and the
 * email and code handlers gate sign-in input before any network call.
 */
package pro.lorsavel.app.cabinet

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pro.lorsavel.app.data.Api
import pro.lorsavel.app.data.DevicesResponse
import pro.lorsavel.app.data.FamilyState
import pro.lorsavel.app.data.Film
import pro.lorsavel.app.data.MeResponse
import pro.lorsavel.app.data.Offline
import pro.lorsavel.app.data.OfflineMeta
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.lorsavel.app.data.FamilyPaidSlot
import pro.lorsavel.app.ui.ink
import pro.lorsavel.app.ui.muted
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import pro.lorsavel.app.ui.bg
import pro.lorsavel.app.ui.beam
import pro.lorsavel.app.ui.line
import pro.lorsavel.app.ui.remoteClick
import pro.lorsavel.app.ui.surface
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import pro.lorsavel.app.data.TvStartResponse
import pro.lorsavel.app.data.VoiceMineList

/**
 * Each accessor below goes straight to state.value, so a read returns the latest write and a write
 * makes Compose recompose readers of that state.
 */
private fun meResponseOf(state: MutableState<MeResponse>): MeResponse = state.value

private fun noticeOf(state: MutableState<String?>): String? = state.value

internal fun textOf(state: MutableState<String>): String = state.value

/**
 * This pair reads and raises the busy flag that every request handler below checks before doing
 * anything.
 */
private fun isBusy(state: MutableState<Boolean>): Boolean = state.value
internal fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun paymentOf(state: MutableState<Payment>): Payment = state.value
internal fun familyStateOf(state: MutableState<FamilyState?>): FamilyState? = state.value

private fun devicesResponseOf(state: MutableState<DevicesResponse?>): DevicesResponse? = state.value

/**
 * Family and devices are fetched one after another, each wrapped on its own. A failed family fetch
 * still lets devices load. Any failure hands null to setFamilyState or
 * setDevicesResponse rather than skipping the call.
 */
internal suspend fun refreshFamily(familyState: MutableState<FamilyState?>, devicesState: MutableState<DevicesResponse?>) {
    setFamilyState(familyState, runCatching { Api.service.family() }.getOrNull())

    setDevicesResponse(devicesState, runCatching { Api.service.meDevices() }.getOrNull())
}

/**
 * Any exception from the me call yields null. Only a non-null user reaches the state and
 * Offline.hasSub, so a failed refresh leaves both untouched and the caller gets null.
 */
internal suspend fun refresh(state: MutableState<MeResponse?>): MeResponse? {
    val response = runCatching { Api.service.me().user }.getOrNull()
    if (response != null) {
        setMeResponse(state, response)
        Offline.hasSub = response.hasSub
    }
    return response
}


private fun filmListOf(state: MutableState<List<Film>>): List<Film> = state.value
private fun setOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}


@Composable
private fun DownloadSettingsButton(
    compact: Boolean,
    offlineState: State<Map<String, OfflineMeta>>,
    downloadSettingsOpen: MutableState<Boolean>
) {
    // The entry count and the summed bytes feed the label; two entries of 1000 and 500 bytes give
    // size 2 and totalBytes 1500 before mb formats it.
    val size = offlineMetaOf(offlineState).size
    var totalBytes: Long = 0
    for (meta in offlineMetaOf(offlineState).values) {
        totalBytes = totalBytes + meta.bytes
    }
    // When compact, the button keeps its natural width; otherwise it fills the width. Tapping sets
    // the download settings flag to true.
    CabButton("Настройки скачивания · $size · ${mb(totalBytes)}", isTv = compact, outlined = compact, modifier = if (compact) Modifier else Modifier.fillMaxWidth(), onClick = {
        setOpen(downloadSettingsOpen, true)
    })
}

/**
 * Busy is raised before the launch, so a second tap arriving before the coroutine runs hits the
 * early return and only one plan request starts.
 */
internal fun buyPlan(scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String?>, payment: MutableState<Payment?>, period: String, label: String) {
    if (isBusy(busy)) return
    setBusy(busy, true)
    setNotice(error, null)
    scope.launch {
        subscribePlan(period, label, payment, error, busy)
    }
}

internal fun requestEmailCode(scope: CoroutineScope, busy: MutableState<Boolean>, emailInput: MutableState<String>, error: MutableState<String?>, codeSent: MutableState<Boolean>) {
    if (isBusy(busy)) return
    val email = textOf(emailInput).trim()
    if (!email.contains("@") || email.substringAfter("@").length < 3) {
        // A blank entry has no "@", so it lands here and gets the prompt to enter an address; any
        // other failure echoes the typed text in the hint. Busy is never raised on this path.
        val message: String = if (email.isBlank()) {
            "Введите почту — на неё придёт код для входа"
        } else {
            StringBuilder().append("Проверьте адрес: в поле «").append(email)
                .append("». Нужен полный адрес с «@», например name@mail.ru").toString()
        }
        setNotice(error, message)
        return
    } else {
        setBusy(busy, true)
        setNotice(error, null)
        scope.launch {
            sendEmailCode(email, codeSent, emailInput, error, busy)
        }
    }
}

internal fun verifyCode(
    scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String?>,
    context: Context, emailInput: MutableState<String>, me: MutableState<MeResponse?>,
    codeInput: MutableState<String>, codeSent: MutableState<Boolean>, typedCode: String
) {
    // Same busy guard as the others; typedCode goes to verifyEmailCode together with the email,
    // account, code and codeSent states.
    if (!isBusy(busy)) {
        setBusy(busy, true)
        setNotice(error, null)
        scope.launch {
            verifyEmailCode(typedCode, context, emailInput, me, error, codeInput, codeSent, busy)
        }
    }
}

internal fun submitCode(onCode: (String) -> Unit, codeInput: MutableState<String>) {
    // Fires onCode only at exactly four characters, so "123" or "12345" do nothing.
    if (textOf(codeInput).length == 4) {
        onCode.invoke(textOf(codeInput))
    }
}

/**
 * Same busy guard; amount and payment are passed to topUp.
 */
internal fun topUpBalance(scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String?>, amount: Int, payment: MutableState<Payment?>) {
    if (isBusy(busy)) return
    setBusy(busy, true)
    setNotice(error, null)
    scope.launch {
        topUp(amount, payment, error, busy)
    }
}

internal fun cancelAutoRenew(response: MeResponse, scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String?>, me: MutableState<MeResponse?>) {
    // A tap does anything only when siteSubActive is true; otherwise busy and error stay as they
    // are and no request starts.
    if (response.siteSubActive) {
        if (isBusy(busy)) return
        setBusy(busy, true)
        setNotice(error, null)
        scope.launch {
            cancelSubscription(error, me, busy)
        }
    }
}

/**
 * runCatching swallows the failure when no app handles the view intent, so the tap does nothing.
 * NEW_TASK is needed when the context is not an Activity.
 */
internal fun openPremiumBot(scope: ColumnScope, context: Context) {
    kotlin.runCatching {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/ExampleHelper?start=link_email"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}

/*
 * Provides helpers for the cabinet screen: a paid-slot click handler that forwards the slot's
 * subscription id, a copier that puts the family invite link on the clipboard, and a composable
 * listing subscription devices against the concurrent limit. The device list switches between a TV
 * and a phone layout, and each row's action hands that device's id to the caller's onForget
 * callback.
 */
// Click handler of a paid family slot: passes the slot's subscription id on.
private fun onPaidSlotClick(
    onSelect: (String) -> Unit,
    slot: FamilyPaidSlot,
) {
    onSelect(slot.subscriptionId)
}

// Puts the family invite link on the clipboard.
private fun copyInviteUrl(clipboard: ClipboardManager, family: FamilyState) {
    clipboard.setText(AnnotatedString(family.inviteUrl ?: return))
}

// ---------- Устройства и лимит одновременных подключений ----------

// Lists the devices using the subscription; each row lets the user disconnect its device.
@Composable
internal fun DevicesSection(
    devices: DevicesResponse?,
    isTv: Boolean,
    onForget: (String) -> Unit,
) {
    // Emits nothing at all, not even the title or counter, when the response is absent or lists no
    // devices.
    if (devices == null || devices.devices.isEmpty()) return
    // The TV layout uses larger type for both the title and the body text.
    val titleSize = if (isTv) 21.sp else 17.sp
    val bodySize = if (isTv) 15.sp else 12.5.sp

    // On TV the used/limit count is written inside the explanation, which is capped at 620dp wide.
    // Otherwise the explanation goes to TitleWithHelp and the count appears on its own line.
    if (isTv) {
        Text("Устройства", color = ink, fontSize = titleSize, fontWeight = FontWeight.Bold)
        Text(
            "Подписка Lorsavel+ работает не более чем на ${devices.limit} устройствах одновременно (${devices.devices.size} из ${devices.limit} сейчас занято). Отключите то, которым больше не пользуетесь, чтобы освободить место для нового.",
            modifier = Modifier.fillMaxWidth().widthIn(max = 620.dp),
            color = muted,
            fontSize = bodySize,
        )
    } else {
        TitleWithHelp(
            "Устройства",
            titleSize,
            "Подписка Lorsavel+ работает не более чем на ${devices.limit} устройствах одновременно. Отключите то, которым больше не пользуетесь, чтобы освободить место для нового.",
        )
        Text("${devices.devices.size} из ${devices.limit}", color = ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }

    // lastSeen is treated as seconds and multiplied by 1000 for Date. A value of 0 or below leaves
    // seen empty.
    devices.devices.forEach { d ->
        val seen = if (d.lastSeen > 0) {
            "последний вход: " + java.text.SimpleDateFormat("dd.MM.yyyy", java.util.Locale("ru"))
                .format(java.util.Date(d.lastSeen * 1000))
        } else ""
        // The row text is the label alone when seen is empty. Otherwise " · " and the formatted
        // date are appended to it.
        FamRow(
            "${d.label}" + (if (seen.isNotEmpty()) " · $seen" else ""),
            isTv,
            "Отключить",
        ) { onForget(d.deviceId) }
    }
}

/*
 * Styled Compose building blocks for the cabinet screen, all drawn in the shared theme colours
 * from the ui package. A button can show its focus by switching fill, border and text colour
 * together. A single-line input field uses the same palette. A formatter turns byte counts into
 * short МБ/ГБ labels. The `big` flag drives sizing in both composables and also decides whether
 * focus is highlighted.
 */
/**
 * Both `remoteClick` and `clickable` receive the same `onClick`. The `kept` flag forces the
 * highlighted look whether or not the button has focus.
 */
@Composable
internal fun CabButton(
    label: String,
    primary: Boolean = false,
    isTv: Boolean = true,
    wide: Boolean = false,
    filled: Boolean = false,
    outlined: Boolean = true,
    compact: Boolean = false,
    fontSize: TextUnit? = null,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The callers' words for the look: a primary or filled button is kept highlighted, a TV
    // button that is not compact is big, one that is not outlined is neon, and a wide one takes
    // the surface fill of a selected button.
    val selected = wide; val kept = primary || filled; val big = isTv && !compact; val neon = !outlined
    // Фокус отслеживается вручную, чтобы на большой кнопке подсвечивать его рамкой и фоном.
    val src = remember { MutableInteractionSource() }
    // Focus is read from the same interaction source that is passed to `focusable` and
    // `clickable`, so focus gained through either one shows up here.
    val focused by src.collectIsFocusedAsState()
    // Focus highlighting needs `big`, so small buttons never get the thick border or inverted
    // colours.
    val hot = big && focused
    // The order of the branches matters. Hot or kept wins over neon, so a focused neon button
    // becomes solid `beam`. An unselected big button is transparent, while a selected one or any
    // small one falls back to `surface`.
    val fill = when {
        hot || kept -> beam
        neon -> beam.copy(alpha = 0.16f)
        big && !selected -> Color.Transparent
        else -> surface
    }
    // Clip comes before background and border, so the fill follows the rounded corners. Padding
    // comes last, so it only insets the label.
    val shape = RoundedCornerShape(if (big) 20.dp else 14.dp)
    Box(
        modifier
            .clip(shape)
            .background(fill)
            .border(
                width = if (hot) 3.dp else 1.dp,
                color = when {
                    // Every highlighted state (hot, kept, neon) draws a `beam` border, and only a
                    // plain button uses `line`. Width grows to 3dp only when hot.
                    hot -> beam
                    kept -> beam
                    !neon -> line
                    else -> beam
                },
                shape = shape,
            )
            .remoteClick(onClick)
            .then(if (big) Modifier.focusable(interactionSource = src) else Modifier)
            .clickable(interactionSource = src, indication = null, onClick = onClick)
            .padding(horizontal = if (big) 20.dp else 14.dp, vertical = if (big) 12.dp else 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        // An explicit `fontSize` overrides the defaults of 19sp for big buttons and 14sp for small
        // ones.
        val fs = fontSize ?: if (big) 19.sp else 14.sp
        Text(
            label,
            color = if (hot || kept) bg else ink,
            fontSize = fs,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            lineHeight = (fontSize ?: 14.sp) * 1.15f,
            overflow = TextOverflow.Ellipsis,
            maxLines = if (big) 1 else 2,
        )
    }
}

/** Однострочное поле ввода в оформлении кабинета. */
@Composable
internal fun CabField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    keyboard: KeyboardType,
    big: Boolean = true,
    modifier: Modifier = Modifier,
) {
    // Autocorrect is off and the IME shows Done. The container stays `surface` in both focus
    // states, so focus is shown only by the border turning `beam`.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        textStyle = TextStyle(color = ink, fontSize = if (big) 22.sp else 16.sp),
        label = { Text(label, color = muted, fontSize = if (big) 17.sp else 14.sp) },
        keyboardOptions = KeyboardOptions(
            autoCorrectEnabled = false,
            keyboardType = keyboard,
            imeAction = ImeAction.Done,
        ),
        singleLine = true,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = ink,
            unfocusedTextColor = ink,
            focusedContainerColor = surface,
            unfocusedContainerColor = surface,
            cursorColor = beam,
            focusedBorderColor = beam,
            unfocusedBorderColor = line,
        ),
    )
}

/**
 * Binary units are used. From 1 GiB up, the value shows one decimal place using the default
 * locale, so 1073741824 gives "1.0 ГБ". Below that, half a MiB is added before integer division,
 * so values round half up: 1572864 becomes (1572864+524288)/1048576 = 2 МБ.
 */
private fun mb(b: Long): String =
    if (b >= 1024L * 1024 * 1024) "%.1f ГБ".format(b / (1024.0 * 1024 * 1024))
    else "${(b + 1024 * 1024 / 2) / (1024 * 1024)} МБ"

/*
 * Shows a small round help button that toggles a popup tip. One remembered flag, expanded, ties it
 * together: a tap on the circle flips it, the popup's dismiss request clears it, and the popup
 * exists only while it is true. A custom position provider centres the popup under the icon, keeps
 * it inside window margins, and flips it above the icon when it would run off the bottom.
 */
// Small round "?" button that toggles a popup with a text tip.
@Composable
internal fun HelpBubble(text: String) {
    var expanded by remember { mutableStateOf(false) }
    val gap = 8.dp
    // The gap is converted to whole pixels once because positioning works in integer pixels; it is
    // both the icon-to-popup distance and the minimum margin from the window edges.
    val gapPx = with(LocalDensity.current) { gap.roundToPx() }
    Box {
        Box(
            modifier = Modifier
                .size(22.dp)
                .clip(CircleShape)
                .background(line)
                .clickable { expanded = !expanded },
            contentAlignment = Alignment.Center,
        ) {
            Text("?", color = ink, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
        if (expanded) {
            val provider = object : PopupPositionProvider {
                override fun calculatePosition(
                    anchorBounds: IntRect,
                    windowSize: IntSize,
                    layoutDirection: LayoutDirection,
                    popupContentSize: IntSize,
                ): IntOffset {
                    // Центрируем попап по иконке и зажимаем в границы экрана,
                    // чтобы справочная карта оставалась полностью видной.
                    val anchorCenterX = anchorBounds.left + anchorBounds.width / 2
                    val unclampedX = anchorCenterX - popupContentSize.width / 2
                    // The lower bound keeps maxX at least gapPx so coerceIn always gets a valid
                    // range; a popup too wide for the window then pins at gapPx. Example: window
                    // 1080, popup 400, gap 21 gives maxX 659, so an anchor centre of 1000
                    // (unclamped 800) yields x 659.
                    val maxX = (windowSize.width - popupContentSize.width - gapPx)
                        .coerceAtLeast(gapPx)
                    var x = unclampedX.coerceIn(gapPx, maxX)
                    var y = anchorBounds.bottom + gapPx

                    // If the popup doesn't fit above the icon either, y is clamped to gapPx and
                    // the popup may cover the icon.
                    if (y + popupContentSize.height > windowSize.height) {
                        y = (anchorBounds.top - gapPx - popupContentSize.height)
                            .coerceAtLeast(gapPx)
                    }

                    return IntOffset(x, y)
                }
            }
            Popup(
                popupPositionProvider = provider,
                onDismissRequest = { expanded = false },
                properties = PopupProperties(focusable = true),
            ) {
                Box(
                    modifier = Modifier
                        .widthIn(max = 290.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(ink)
                        .padding(12.dp),
                ) {
                    // The tip uses ink as its background and bg as its text colour.
                    Text(text, color = bg, fontSize = 13.sp, lineHeight = 18.sp)
                }
            }
        }
    }
}

/*
 * Thin helpers that read or replace the value in Compose State holders for the cabinet screen,
 * covering profile, payment, family, devices, films, TV pairing, voice lists and text fields. Each
 * setter overwrites the whole value in one assignment, so composables reading that state
 * recompose, and passing null clears it. The helpers keep no state of their own and need no call
 * order.
 */
/**
 * Returns the map the holder currently points to, without copying it.
 */
private fun offlineMetaOf(state: State<Map<String, OfflineMeta>>) = state.value

internal fun setMeResponse(state: MutableState<MeResponse?>, response: MeResponse?) {
    state.value = response
}

internal fun setNotice(state: MutableState<String?>, text: String?) {
    state.value = text
}

internal fun setPaymentState(state: MutableState<Payment?>, payment: Payment?) {
    state.value = payment
}

internal fun setFamilyState(state: MutableState<FamilyState?>, familyState: FamilyState?) {
    state.value = familyState
}

internal fun setDevicesResponse(state: MutableState<DevicesResponse?>, response: DevicesResponse?) {
    state.value = response
}

private fun MutableState<List<Film>>.setFilmList(value: List<Film>) {
    this.value = value
}

private fun MutableState<TvStartResponse?>.setTvStartResponse(value: TvStartResponse?) {
    this.value = value
}

private fun MutableState<String?>.setTvQrCode(value: String?) {
    this.value = value
}

/**
 * Reading value inside a composable makes that composable recompose whenever the flag changes
 * later.
 */
private fun State<Boolean>.isButtonEnabled(): Boolean = this.value

private fun MutableState<VoiceMineList?>.setVoiceMineList(value: VoiceMineList?) {
    this.value = value
}
