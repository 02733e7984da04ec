/*
 * Builds the subscription offer screen: a header, a feature list, and either plan cards or a
 * status card when the loaded profile already has a subscription. When the screen opens, two
 * effects run side by side. One fills the catalogue counts used in the feature text. The other
 * loads the profile and clears the loading flag that gates the plan area. Picking a plan needs a
 * profile with an email; the payment coroutine then reports back through the state holders, and a
 * non-null payment URL opens a QR overlay that polls the profile until the subscription turns on.
 */
package pro.lorsavel.app.cabinet

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.launch

import pro.lorsavel.app.data.Api
import pro.lorsavel.app.data.MeResponse
import pro.lorsavel.app.data.Offline
import pro.lorsavel.app.data.coverUrl
import pro.lorsavel.app.ui.Beam
import pro.lorsavel.app.ui.Bg
import pro.lorsavel.app.ui.Ink
import pro.lorsavel.app.ui.Line
import pro.lorsavel.app.ui.Muted
import pro.lorsavel.app.ui.NetImage
import pro.lorsavel.app.ui.PayQrOverlay
import pro.lorsavel.app.ui.Surface
import pro.lorsavel.app.ui.remoteClick

/**
 * Top colour of the purchase-button gradient; also the border of the active-subscription card.
 */
private val PlusGreen = Color(0xFF217E5B)
/**
 * Bottom colour of the purchase-button gradient.
 */
private val PlusGreenDark = Color(0xFF175F3F)

/**
 * The null default means a PlusSection composed outside PlusScreen's provider simply skips
 * scroll-on-focus.
 */
private val LocalPlusScroll = compositionLocalOf<PlusScrollCtl?> { null }

/**
 * List order is display order in both the row and the stacked layouts, and each card hands its
 * whole Plan to the payment start.
 */
private val PLANS = listOf(
    Plan("month", "Месяц", 390, null, null, null, "Автопродление, отмена в любой момент"),
    Plan("year", "Год", 3900, "4680 ₽", "≈ 325 ₽/мес", "Выгодно",
        "Экономия 780 ₽ — два месяца в подарок. Автопродление, отмена в любой момент"),
    Plan("3year", "3 года", 9900, "14 040 ₽", "≈ 275 ₽/мес", "Ещё выгоднее",
        "Экономия 4140 ₽ — разовый платёж, без автопродления"),
)

/**
 * Builds the icon and text pairs for the feature section. A null count drops the suffix entirely,
 * so fixed = 120 adds " (120 шт.)" while null adds nothing. videos is always inserted as given, so
 * the caller supplies a fallback string.
 */
private fun features(fixed: Int?, videos: String, cartoons: Int?): List<Pair<String, String>> {
    val cntFixed = if (fixed != null) " ($fixed шт.)" else ""
    val cntCartoons = if (cartoons != null) " ($cartoons шт.)" else ""
    return listOf(
        "✨" to "Просмотр всех отреставрированных диафильмов$cntFixed",
        "🎨" to "Раздел с диафильмами по мультфильмам$cntCartoons",
        "🎞" to "Озвученные видеодиафильмы — $videos",
        "🎙" to "10 озвучек своим голосом (в месяц)",
        "💬" to "Дополнительные вопросы для обсуждения (на развитие фантазии и эмоционального интеллекта)",
        "📖" to "Раздел с интерактивными сказками",
        "📱" to "Если вы пользуетесь Telegram, то вам доступен телеграм-бот с диафильмами и прочими материалами для детей и закрытый канал с обсуждениями.",
    )
}

/**
 * onClose is wired to the back button, onOpenCabinet to the active-subscription card and the login
 * prompt, onSubscribed to the overlay's paid callback, and onOpenAbout to the terms button.
 */
@Composable
fun PlusScreen(
    onClose: () -> Unit,
    onOpenCabinet: () -> Unit,
    onSubscribed: () -> Unit = {},
    onOpenAbout: () -> Unit = {},
) {
    val context = LocalContext.current
    // Remembered without keys, so the device check runs once per composition. If the service is
    // unavailable, the safe cast yields null and the phone layout is used.
    val isTv = remember {
        val mgr = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        mgr?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    }
    // Scope for the payment coroutine; it belongs to this composition and is cancelled when the
    // screen leaves it.
    val scope = rememberCoroutineScope()
    val fixedCount = remember { mutableStateOf<Int?>(null) }
    var loading by remember { mutableStateOf(true) }
    // While true, further plan picks are ignored. The payment routine receives the holder so it can
    // clear this flag itself.
    val busyState = remember { mutableStateOf(false) }; var busy by busyState
    var me by remember { mutableStateOf<MeResponse?>(null) }
    val videoCount = remember { mutableStateOf<Int?>(null) }
    val cartoonCount = remember { mutableStateOf<Int?>(null) }

    // Text shown under the plan cards, or null for no message block.
    val planMsgState = remember { mutableStateOf<String?>(null) }; var planMsg by planMsgState
    // When set together with planMsg, adds a button that opens the cabinet.
    var needLogin by remember { mutableStateOf(false) }
    // Title passed to the QR overlay, set by the payment routine before the URL.
    val payTitleState = remember { mutableStateOf("") }; val payTitle by payTitleState
    // Payment URL; any non-null value opens the overlay, and dismissing the overlay resets it to
    // null.
    val jamOpenState = remember { mutableStateOf<String?>(null) }; var jamOpen by jamOpenState


    val scroll = rememberScrollState()
    // Root y of the scroll column, read lazily by the scroll controller whenever a section asks to
    // scroll.
    var scrollY by remember { mutableStateOf(0f) }

    // Reloads the user profile; failures leave the current state untouched.
    suspend fun refresh(): MeResponse? =
        runCatching { Api.service.me().user }.getOrNull()?.also {
            // Besides updating the screen, this mirrors the subscription flag into Offline.hasSub.
            me = it
            Offline.hasSub = it.hasSub
        }

    // The counts load separately from the profile, and as two child launches, so a slow source
    // delays neither the other count nor the plan area.
    LaunchedEffect(Unit) {
        launch { loadPlusStats(fixedCount, videoCount) }
        launch { loadCartoonCount(cartoonCount) }
    }
    LaunchedEffect(Unit) {
        // loading is cleared even when refresh returns null. A failed profile load therefore falls
        // through to the plan cards with me still null.
        refresh()
        loading = false
    }

    // Until the video count arrives, or if it never does, the feature line shows this fixed phrase
    // instead.
    val vCount = videoCount.value?.toString() ?: "более 90"

    // Picks while busy are dropped. Without a non-blank email, for example when me is null after a
    // failed load, no payment starts and the login prompt appears. A valid pick clears the
    // previous message and login flag before launching.
    val onPick: (Plan) -> Unit = { plan ->
        if (!busy) {
            val u = me
            if (u != null && !u.email.isNullOrBlank()) {
                busy = true
                planMsg = null
                needLogin = false
                scope.launch {
                    pickPlan(plan, payTitleState, jamOpenState, planMsgState, busyState)
                }
            } else {
                needLogin = true
                planMsg =
                    "Подписка оформляется на вашу почту — сначала войдите в кабинете."
            }
        }
    }

    Box(
        modifier = Modifier.fillMaxSize().background(Bg),
    ) {
        // Keyed on the scroll state, so recompositions keep the same controller. Its lambda reads
        // scrollY at call time, not at creation.
        CompositionLocalProvider(
            LocalPlusScroll provides
                remember(scroll) { PlusScrollCtl(scroll) { scrollY } },
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .onGloballyPositioned { scrollY = it.positionInRoot().y }
                    .verticalScroll(scroll)
                    .padding(horizontal = if (isTv) 48.dp else 16.dp,
                        vertical = if (isTv) 32.dp else 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Width is capped at 1040 dp. At 720 dp or more, the three plans sit in one row;
                // an 800 dp width gives a row, a 400 dp width gives a stacked column.
                BoxWithConstraints(
                    modifier = Modifier.widthIn(max = 1040.dp).fillMaxWidth(),
                ) {
                    val wide = maxWidth >= 720.dp
                    Column(
                        verticalArrangement = Arrangement.spacedBy(if (isTv) 26.dp else 20.dp),
                    ) {
                        Row(horizontalArrangement = Arrangement.spacedBy(14.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            PlusButton("← Назад", isTv, onClick = onClose)
                            Text("Диафильм+", color = Ink,
                                fontSize = if (isTv) 30.sp else 24.sp, fontWeight = FontWeight.Bold,
                                fontFamily = FontFamily.Serif)
                        }

                        Column(
                            modifier = Modifier.fillMaxWidth()
                                .clip(RoundedCornerShape(20.dp))
                                .background(Brush.linearGradient(listOf(Beam.copy(alpha = 0.22f), Surface)))
                                .border(1.5.dp, Beam.copy(alpha = 0.55f), RoundedCornerShape(20.dp))
                                .padding(if (isTv) 30.dp else 20.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            Text("Диафильм+", color = Ink,
                                fontSize = if (isTv) 34.sp else 24.sp, fontWeight = FontWeight.Bold,
                                fontFamily = FontFamily.Serif, lineHeight = if (isTv) 40.sp else 29.sp)
                            Text("Больше диафильмов и возможностей для семейного просмотра.",
                                color = Muted, fontSize = if (isTv) 20.sp else 15.sp,
                                lineHeight = if (isTv) 28.sp else 21.sp)
                        }

                        PlusSection(isTv) {
                            Text("Что даёт подписка «Диафильм+»", color = Ink,
                                fontSize = if (isTv) 26.sp else 20.sp, fontWeight = FontWeight.Bold,
                                fontFamily = FontFamily.Serif)
                            features(fixedCount.value, vCount, cartoonCount.value).forEach { (icon, text) ->
                                Row(horizontalArrangement = Arrangement.spacedBy(12.dp),
                                    verticalAlignment = Alignment.Top) {
                                    Text(icon, fontSize = if (isTv) 24.sp else 19.sp)
                                    Text(text, modifier = Modifier.weight(1f), color = Ink,
                                        fontSize = if (isTv) 20.sp else 15.sp,
                                        lineHeight = if (isTv) 28.sp else 21.sp)
                                }
                            }
                        }

                        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                            Text("Тарифы", color = Ink,
                                fontSize = if (isTv) 30.sp else 22.sp, fontWeight = FontWeight.Bold,
                                fontFamily = FontFamily.Serif)

                            // Order matters: the spinner wins while loading, then the active card,
                            // then the plans. me!! holds in the second branch because its
                            // condition only matches a non-null me.
                            when {
                                loading -> CircularProgressIndicator(color = Beam)
                                me?.hasSub == true -> ActiveSubCard(me!!, isTv, onOpenCabinet)
                                else -> {
                                    if (wide) {
                                        // IntrinsicSize.Max makes the row as tall as its tallest
                                        // card. With fillMaxHeight and the equalHeight spacer,
                                        // every card's button lines up at the bottom.
                                        Row(
                                            modifier = Modifier.height(IntrinsicSize.Max),
                                            horizontalArrangement = Arrangement.spacedBy(16.dp),
                                            verticalAlignment = Alignment.Top,
                                        ) {
                                            PLANS.forEach { p ->
                                                PlanCard(p, busy, isTv, Modifier.weight(1f).fillMaxHeight(),
                                                    equalHeight = true) { onPick(p) }
                                            }
                                        }
                                    } else {
                                        PLANS.forEach { p ->
                                            PlanCard(p, busy, isTv, Modifier.fillMaxWidth(),
                                                equalHeight = false) { onPick(p) }
                                        }
                                    }

                                    // Shows the login hint or a payment message; the cabinet
                                    // button appears only in the login case.
                                    planMsg?.let {
                                        Column(
                                            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                                                .background(Surface)
                                                .border(1.dp, Beam, RoundedCornerShape(12.dp))
                                                .padding(14.dp),
                                            verticalArrangement = Arrangement.spacedBy(10.dp),
                                        ) {
                                            Text(it, color = Ink, fontSize = if (isTv) 18.sp else 14.sp,
                                                lineHeight = 21.sp)
                                            if (needLogin) {
                                                PlusButton("Войти в кабинет", isTv, primary = true,
                                                    onClick = onOpenCabinet)
                                            }
                                        }
                                    }
                                    Text("Оплата картой или через СБП: покажем QR-код — наведите на него камеру телефона и оплатите. Месяц и год — подписка продлевается автоматически, отменить можно в любой момент в личном кабинете, доступ сохранится до конца оплаченного периода. 3 года — разовый платёж без автопродления, как покупка диафильма.",
                                        color = Muted, fontSize = if (isTv) 16.sp else 13.sp,
                                        lineHeight = if (isTv) 23.sp else 18.sp)
                                    PlusButton("Публичная оферта и политика конфиденциальности",
                                        isTv, onClick = onOpenAbout)
                                }
                            }
                        }

                        // Trailing space so the last element does not sit flush against the bottom
                        // padding.
                        Box(modifier = Modifier.size(12.dp))
                    }
                }
            }
        }

        // Drawn after the scroll column inside the same Box, so the overlay lies above the whole
        // screen.
        jamOpen?.let { url ->
            // Subscription state at the moment the QR code was shown; payment counts only if it flips on.
            val subBefore = remember(url) { me?.hasSub ?: false }
            PayQrOverlay(
                payTitle,
                url,
                isPaid = remember(subBefore) {
                    // Counts as paid only when refresh succeeds, the profile now has a
                    // subscription, and it had none when the overlay opened. For example,
                    // subBefore false and hasSub true gives true and triggers onPaid. A failed
                    // refresh gives false, so polling can simply continue. Each successful poll
                    // also updates me, switching the screen to the active card.
                    suspend { refresh().let { it != null && it.hasSub && !subBefore } }
                },
                onPaid = { onSubscribed() },
                onClose = { jamOpen = null },
            )
        }
    }
}

/**
 * Bordered card for a content block. On TV it becomes focusable, thickens its border to the accent
 * colour when focused, and on focus asks the shared controller to scroll to the section's root y
 * minus 16 dp in pixels, leaving a small margin above it.
 */
@Composable
private fun PlusSection(isTv: Boolean, content: @Composable ColumnScope.() -> Unit) {
    val inter = remember { MutableInteractionSource() }
    val focused by inter.collectIsFocusedAsState()
    val shape = RoundedCornerShape(16.dp)
    val scroller = LocalPlusScroll.current
    val scope = rememberCoroutineScope()
    // Refreshed on every layout pass, so the scroll target reflects where the section currently
    // sits.
    val topYState = remember { mutableStateOf(0f) }; var topY by topYState
    val marginPx = with(LocalDensity.current) { 16.dp.toPx() }
    Column(
        modifier = Modifier.fillMaxWidth()
            .onGloballyPositioned { topY = it.positionInRoot().y }
            .clip(shape).background(Surface)
            .border(if (isTv && focused) 3.dp else 1.dp,
                if (isTv && focused) Beam else Line, shape)
            .then(
                // On TV, bring the focused section into view.
                if (isTv && scroller != null) Modifier.onFocusChanged {
                    // The position is read when focus arrives, and the scroll runs in this
                    // composable's own scope.
                    if (it.isFocused) scope.launch { scrollToSection(scroller, marginPx, topYState) }
                } else Modifier
            )
            .then(if (isTv) Modifier.focusable(interactionSource = inter) else Modifier)
            .padding(if (isTv) 26.dp else 16.dp),
        verticalArrangement = Arrangement.spacedBy(if (isTv) 14.dp else 10.dp),
    ) { content() }
}

/**
 * Shows a cropped image for the given path over a centred caption; the label also serves as the
 * image description.
 */
@Composable
private fun BeforeAfter(label: String, path: String, isTv: Boolean, modifier: Modifier) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The ratio is fixed, so the image keeps its height however wide the column is.
        NetImage(coverUrl(path), label, modifier = Modifier.fillMaxWidth().aspectRatio(1.2857143f)
            .clip(RoundedCornerShape(12.dp)).background(Bg), contentScale = ContentScale.Crop)
        Text(label, color = Muted, fontSize = if (isTv) 16.sp else 12.sp,
            modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
    }
}

/**
 * One plan's card: title with an optional tag, price with an optional struck-through old price, an
 * optional per-month line, the note, and the purchase button. busy only changes the button text to
 * an ellipsis; the click still reaches onPick, whose guard drops it.
 */
@Composable
private fun PlanCard(
    plan: Plan,
    busy: Boolean,
    isTv: Boolean,
    modifier: Modifier,
    equalHeight: Boolean = false,
    onPick: () -> Unit,
) {
    val shape = RoundedCornerShape(18.dp)
    Column(
        modifier = modifier
            .clip(shape).background(Surface)
            .border(1.dp, Line, shape)
            .padding(if (isTv) 22.dp else 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(plan.label, color = Ink, fontSize = if (isTv) 24.sp else 19.sp,
                fontWeight = FontWeight.ExtraBold, fontFamily = FontFamily.Serif)
            plan.tag?.let {
                // Uses a Russian locale so case conversion follows that language's rules.
                Text(it.uppercase(Locale("ru")), color = Bg, fontSize = if (isTv) 12.sp else 10.sp,
                    fontWeight = FontWeight.ExtraBold, letterSpacing = 0.8.sp,
                    modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(Beam)
                        .padding(horizontal = 8.dp, vertical = 3.dp))
            }
        }
        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("${plan.price} ₽", color = Ink, fontSize = if (isTv) 38.sp else 30.sp,
                fontWeight = FontWeight.ExtraBold)
            plan.oldPrice?.let {
                Text(it, color = Muted, fontSize = if (isTv) 18.sp else 15.sp,
                    textDecoration = TextDecoration.LineThrough,
                    modifier = Modifier.padding(bottom = 5.dp))
            }
        }
        plan.perMonth?.let {
            Text(it, color = Beam, fontSize = if (isTv) 18.sp else 14.sp, fontWeight = FontWeight.Bold)
        }
        Text(plan.note, color = Muted, fontSize = if (isTv) 16.sp else 13.sp,
            lineHeight = if (isTv) 23.sp else 18.sp)
        // The weight spacer only stretches when the parent gives the column a fixed height, which
        // the row layout does. Stacked cards pass false and keep their natural height.
        if (equalHeight) Spacer(Modifier.weight(1f))
        PlusButton(
            text = if (busy) "…" else "Оформить",
            isTv = isTv,
            modifier = Modifier.fillMaxWidth(),
            primary = true,
            green = true,
            onClick = onPick,
        )
    }
}

/**
 * Status card for a subscribed user. It formats subUntil, a value in seconds multiplied by 1000
 * for Date, as a day.month.year date in the device's default time zone. Zero or a negative value
 * is shown as having no end.
 */
@Composable
private fun ActiveSubCard(u: MeResponse, isTv: Boolean, onCab: () -> Unit) {
    val shape = RoundedCornerShape(18.dp)
    Column(
        modifier = Modifier.fillMaxWidth().clip(shape).background(Surface)
            .border(1.5.dp, PlusGreen, shape)
            .padding(if (isTv) 24.dp else 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("✓ Подписка активна", color = Ink,
            fontSize = if (isTv) 26.sp else 20.sp, fontWeight = FontWeight.ExtraBold)
        val until = if (u.subUntil <= 0) "бессрочно"
        else "до " + SimpleDateFormat("dd.MM.yyyy", Locale("ru"))
            .format(Date(u.subUntil * 1000))
        Text("Срок: $until. Реставрации, диафильмы по мультфильмам и видеодиафильмы уже доступны. " +
                "Продлить, сменить тариф или отключить автопродление можно в кабинете.",
            color = Muted, fontSize = if (isTv) 18.sp else 14.sp,
            lineHeight = if (isTv) 26.sp else 20.sp)
        PlusButton("Открыть кабинет", isTv, onClick = onCab)
    }
}

/**
 * Shared button. green takes precedence over primary for the background, and either one hides the
 * resting border. On TV, focus draws a 3 dp white border. focusable and clickable share one
 * interaction source, so the focus state and clicks come from the same place, and clicks show no
 * ripple.
 */
@Composable
private fun PlusButton(
    text: String,
    isTv: Boolean,
    modifier: Modifier = Modifier,
    primary: Boolean = false,
    green: Boolean = false,
    onClick: () -> Unit,
) {
    val inter = remember { MutableInteractionSource() }
    val focused by inter.collectIsFocusedAsState()
    val shape = RoundedCornerShape(12.dp)
    // Precedence: the green gradient, then the accent fill, then the plain surface.
    val bgMod = when {
        green -> Modifier.background(
            Brush.linearGradient(listOf(PlusGreen, PlusGreenDark)), shape)
        primary -> Modifier.background(Beam, shape)
        else -> Modifier.background(Surface, shape)
    }
    Box(
        modifier = modifier
            .heightIn(min = if (isTv) 52.dp else 46.dp)
            .clip(shape).then(bgMod)
            .border(
                if (isTv && focused) 3.dp else 1.5.dp,
                if (isTv && focused) Color.White else if (primary || green) Color.Transparent else Line,
                shape,
            )
            .remoteClick(onClick)
            .focusable(interactionSource = inter)
            .clickable(interactionSource = inter, indication = null, onClick = onClick)
            .padding(horizontal = if (isTv) 24.dp else 18.dp, vertical = 11.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Text colour follows the same precedence as the background, so filled buttons keep
        // readable contrast.
        Text(text,
            color = if (green) Color(0xFFF3FFF8) else if (primary) Bg else Ink,
            fontSize = if (isTv) 20.sp else 15.sp, fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center)
    }
}
