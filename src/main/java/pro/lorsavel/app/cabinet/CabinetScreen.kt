/*
 * Draws the account cabinet as one Compose screen that switches between a guest sign-in view and a
 * signed-in view, and between a TV layout and a phone layout chosen once from the device UI mode.
 * All state lives in remembered holders inside the function. Network calls run in the
 * composition's coroutine scope and write their results back into those holders, which recomposes
 * the screen. Payment actions only open a QR overlay described by a Payment; the overlay decides
 * success by refreshing the account and comparing it with a snapshot taken when it opened. Family
 * and device data load after sign-in and reload whenever the account email changes.
 */
package pro.lorsavel.app.cabinet

import android.app.UiModeManager
import android.content.Context
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import pro.lorsavel.app.data.Api
import pro.lorsavel.app.data.DevicesResponse
import pro.lorsavel.app.data.FamilyState
import pro.lorsavel.app.data.Film
import pro.lorsavel.app.data.MeResponse
import pro.lorsavel.app.data.Offline
import pro.lorsavel.app.ui.Beam
import pro.lorsavel.app.ui.Bg
import pro.lorsavel.app.ui.CodeBoxes
import pro.lorsavel.app.ui.Ink
import pro.lorsavel.app.ui.Line
import pro.lorsavel.app.ui.Muted
import pro.lorsavel.app.ui.PayQrOverlay
import pro.lorsavel.app.ui.Surface
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.focusRequester
import pro.lorsavel.app.data.TvStartResponse
import pro.lorsavel.app.ui.beam
import pro.lorsavel.app.ui.ink
import pro.lorsavel.app.ui.muted
import pro.lorsavel.app.ui.qrImage
import pro.lorsavel.app.ui.surface
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.text.style.TextOverflow
import pro.lorsavel.app.ui.line
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.material3.TextButton
import androidx.compose.ui.unit.TextUnit
import androidx.compose.foundation.shape.CircleShape
import pro.lorsavel.app.ui.bg
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import pro.lorsavel.app.data.VoiceMineList
import pro.lorsavel.app.voice.VoiceBuyDialog
import pro.lorsavel.app.voice.voiceQuotaLine

@Composable
fun CabinetScreen(onClose: () -> Unit, onOpenFilm: (Film) -> Unit = {}, onOpenPurchased: () -> Unit = {}, onOpenAbout: () -> Unit = {}) {
    // Null until the first refresh and after logout. Every signed-in branch below treats a null
    // value and a blank email alike, as a guest.
    val me = remember { mutableStateOf<MeResponse?>(null) }
    // Starts true so the spinner shows until the first refresh in the LaunchedEffect below
    // returns.
    val loading = remember { mutableStateOf(true) }
    // One message slot shared by payment, auto-renew and sign-in errors. Each action overwrites
    // it, so only the latest message is shown.
    val notice = remember { mutableStateOf<String?>(null) }
    // Вход по почте: адрес, код из письма и признак отправленного кода.
    val emailInput = remember { mutableStateOf("") }
    val codeInput = remember { mutableStateOf("") }
    val codeSent = remember { mutableStateOf(false) }
    // Shared by sign-in, top-up, plan purchase and auto-renew cancel. It drives the busy labels of
    // those buttons and is passed to PlusSection.
    val busy = remember { mutableStateOf(false) }
    // Открытый QR-оверлей оплаты.
    val payment = remember { mutableStateOf<Payment?>(null) }
    // Filled only by refreshFamily and familyInvite. It keeps its value after logout but is drawn
    // only while signed in.
    val family = remember { mutableStateOf<FamilyState?>(null) }
    // Устройства вошедшего аккаунта.
    val devices = remember { mutableStateOf<DevicesResponse?>(null) }
    // Family and device actions use this pair instead of busy and notice, so their errors appear
    // under FamilySection rather than in the notice box.
    val familyBusy = remember { mutableStateOf(false) }
    val familyMsg = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Фокус на вход по QR, когда экран загрузится.
    val primaryFocus = remember { FocusRequester() }
    val context = LocalContext.current

    // TV или телефон/планшет — из режима UI устройства.
    val isTv = remember {
        // The safe cast yields null when the service is not a UiModeManager, and the comparison
        // then gives false, so the phone layout is used. The value is computed once because
        // remember has no keys.
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        uiModeManager?.currentModeType == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION
    }

    LaunchedEffect(Unit) {
        // loading is cleared only after refresh(me) returns, so the spinner covers the first
        // request.
        refresh(me); loading.value = false
        // До пяти попыток поставить фокус: первая через 50 мс, остальные через 150 мс.
        repeat(5) {
            // The focus target exists only once the non-loading content is composed, which is why
            // this retries. The delays add up to at most 50 + 4 × 150 = 650 ms, and any failure of
            // requestFocus is absorbed by runCatching. The first success ends the whole effect.
            // primaryFocus is handed only to TvQrLogin, so on phone or when signed in all five
            // attempts fail and the loop simply ends.
            delay(if (it == 0) 50L else 150L)
            if (runCatching { primaryFocus.requestFocus() }.isSuccess) return@LaunchedEffect
        }
    }
    // Семья и устройства — заново при смене почты, только когда вошли.
    LaunchedEffect(me.value?.email) {
        // Keyed on the email, so it reruns after code sign-in, QR sign-in or an account switch. On
        // logout the key becomes null and the check skips loading, leaving the old family and
        // devices values, which are not drawn for guests.
        if (!me.value?.email.isNullOrBlank()) refreshFamily(family, devices)
    }

    // Фильмы, купленные в семье (familyPurchased → метаданные фильмов).
    val familyFilms = remember { mutableStateOf<List<Film>>(emptyList()) }
    // Joining the ids gives a value-based key: a list [12, 40] becomes "12,40", and the effect
    // restarts only when that text changes, not for every new list instance. The same string is
    // sent as the hashes filter.
    val famKey = (me.value?.familyPurchased ?: emptyList()).joinToString(",")
    LaunchedEffect(famKey) {
        // No family purchases clears the list, which hides the family films block. Any request
        // failure also yields an empty list, so errors here are silent. At most 100 films are
        // requested.
        if (famKey.isEmpty()) { familyFilms.value = emptyList(); return@LaunchedEffect }
        familyFilms.value = try {
            Api.service.films(limit = 100, hashes = famKey).films
        } catch (_: Throwable) { emptyList() }
    }
    val showStorage = remember { mutableStateOf(false) }
    // Back closes the storage view only while it is shown. Otherwise the handler is disabled and
    // back goes to whoever hosts this screen.
    BackHandler(enabled = showStorage.value) { showStorage.value = false }
    if (showStorage.value) {
        // Returning early replaces the whole cabinet, including any open payment overlay, with the
        // storage view. The holders declared above keep their values while storage is open.
        StorageScreen(isTv, { showStorage.value = false }, onOpenFilm)
        return
    }

    // TV gets wider side padding than phone.
    val hPad = if (isTv) 40.dp else 16.dp
    // The Box lets the payment overlay, drawn after the Column, sit on top of the scrolling
    // content.
    Box(Modifier.fillMaxSize().background(Bg), contentAlignment = Alignment.TopStart) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = hPad, vertical = 40.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
                // onClose is called only from this TV back button; the phone layout has no close
                // control in this function.
                if (isTv) CabButton("← Назад", isTv = isTv, onClick = onClose)
                Text("Кабинет", color = Ink, fontSize = if (isTv) 28.sp else 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            }

            if (loading.value) {
                CircularProgressIndicator(color = Beam)
            } else {
                // Collected as state, so the storage button label follows the live count of
                // Offline.items.
                val offlineItems = Offline.items.collectAsState()
                // noticeBlock, storageBlock and aboutButton are lambdas so the signed-in and guest
                // layouts can place them in different orders further down. noticeBlock draws
                // nothing while notice is null.
                val noticeBlock: @Composable () -> Unit = {
                    notice.value?.let { text ->
                        Box(
                            Modifier.fillMaxWidth().widthIn(max = 620.dp)
                                .clip(RoundedCornerShape(12.dp))
                                .background(Surface)
                                .border(1.dp, Beam, RoundedCornerShape(12.dp))
                                .padding(horizontal = 14.dp, vertical = 12.dp)
                        ) {
                            Text(text, color = Ink, fontSize = if (isTv) 17.sp else 14.sp, lineHeight = 20.sp)
                        }
                    }
                }
                val storageBlock: @Composable () -> Unit = {
                    CabButton("Хранилище · ${offlineItems.value.size}", isTv = isTv, onClick = { showStorage.value = true })
                }
                val aboutButton: @Composable () -> Unit = {
                    CabButton(
                        "О приложении · политика, оферта, поддержка",
                        isTv = isTv,
                        wide = !isTv,
                        modifier = if (!isTv) Modifier.fillMaxWidth() else Modifier,
                        onClick = { onOpenAbout() },
                    )
                }
                // Покупка тарифа из PlusSection → QR-оверлей оплаты.
                val onPlusBuy: (String, String) -> Unit = { plan, title ->
                    buyPlan(scope, busy, notice, payment, plan, title)
                }

                // m is read once per recomposition, and the email check is the single test for the
                // signed-in layout.
                val m = me.value
                if (m != null && !m.email.isNullOrBlank()) {
                    if (isTv) {
                        CabRow("Почта", m.email ?: "")
                        CabRow("Подписка", subText(m))
                        // toInt truncates toward zero, so a balance of 499.9 shows as "499 ₽".
                        CabRow("Баланс", "${m.balance.toInt()} ₽")
                        CabRow("Куплено диафильмов", m.purchased.size.toString())
                        CabButton("Перейти в избранное", onClick = onOpenPurchased)
                        VoiceMineSection(onOpenFilm, true)
                        Text("Пополнить баланс", color = Ink, fontSize = 21.sp, fontWeight = FontWeight.Bold)
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            for (amount in listOf(200, 500, 1000, 2000)) {
                                // Each amount starts its own top-up with waitBalance true, so the
                                // overlay waits for the balance to rise above its value at
                                // opening.
                                CabButton("$amount ₽", onClick = {
                                    topUpBalance(scope, busy, notice, amount, payment)
                                })
                            }
                        }
                        // The shared busy flag lets PlusSection reflect any running purchase or
                        // top-up.
                        PlusSection(true, busy.value, onPlusBuy)
                    } else {
                        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            Text("Email привязанный к аккаунту:", color = Muted, fontSize = 13.sp)
                            Text(m.email ?: "", color = Ink, fontSize = 19.sp, fontWeight = FontWeight.Bold)
                        }
                        Row(Modifier.fillMaxWidth().height(IntrinsicSize.Max), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            // The balance card's action only shows a toast that points to the
                            // amount buttons further down.
                            CabCard("Баланс", "${m.balance.toInt()} ₽", "Пополнить", Modifier.weight(1f).fillMaxHeight()) {
                                Toast.makeText(context, "Выберите сумму ниже, в разделе «Пополнить баланс»", Toast.LENGTH_SHORT).show()
                            }
                            // There are three cases. No subscription gives an empty line, and
                            // subUntil zero or below means no end date. A positive value is taken
                            // as seconds and multiplied by 1000 because Date expects milliseconds,
                            // then formatted as dd.MM.yyyy in the Russian locale.
                            val until = if (!m.hasSub) ""
                            else if (m.subUntil <= 0L) "бессрочно"
                            else "до " + SimpleDateFormat("dd.MM.yyyy", Locale("ru")).format(Date(m.subUntil * 1000L))
                            val status = if (m.hasSub) "активна" else "не активна"
                            val statusColor = if (m.hasSub) Color(0xFF3DBE6B) else Color(0xFFE5484D)
                            // The renewal note appears only for a subscription with an end date.
                            // Without a subscription or without an end date it is null, and
                            // CabCard receives that as its optional last argument.
                            val renewNote = if (m.hasSub && m.subUntil > 0L) {
                                if (m.siteSubActive) "автопродление включено" else "без автопродления"
                            } else null
                            // With site auto-renew active, the card action cancels it and then
                            // reloads the account. Otherwise it only sets a notice pointing to the
                            // PlusSection below.
                            val action = if (m.siteSubActive) "Отключить автопродление" else "Оформить"
                            CabCard("Подписка", until, action, Modifier.weight(1f).fillMaxHeight(), status, statusColor, renewNote) {
                                if (m.siteSubActive) {
                                    cancelAutoRenew(m, scope, busy, notice, me)
                                } else {
                                    notice.value = "Оформить подписку можно ниже, в разделе «Диафильм+»"
                                }
                            }
                        }
                        Column(
                            Modifier.fillMaxWidth()
                                .clip(RoundedCornerShape(14.dp))
                                .background(Surface)
                                .border(1.dp, Line, RoundedCornerShape(14.dp))
                                .padding(14.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                                Text("Куплено диафильмов", color = Muted, fontSize = 13.sp)
                                Text(m.purchased.size.toString(), color = Ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                            }
                            CabButton("Перейти в избранное", isTv = false, wide = true, modifier = Modifier.fillMaxWidth(), onClick = { onOpenPurchased() })
                        }
                        // С подпиской, но без привязанного телеграма — подсказка про бота.
                        if (m.hasSub && m.linked?.tg != true) {
                            Column(
                                Modifier.fillMaxWidth()
                                    .clip(RoundedCornerShape(12.dp))
                                    .background(Surface)
                                    .border(1.dp, Line, RoundedCornerShape(12.dp))
                                    .padding(12.dp),
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                Text(
                                    "🎁 Помимо отреставрированных диафильмов на сайте site.example ваша подписка даёт доступ к закрытому телеграм-каналу и чату «Диафильм+», а также Премиум-боту с диафильмами и другими материалами для детей — откройте бота и укажите ту же почту (" + m.email + ").",
                                    color = Ink, fontSize = 13.sp, lineHeight = 18.sp,
                                )
                                // Opens the Premium bot's link in whatever handles it (Telegram).
                                CabButton("Привязать почту в боте", isTv = false, wide = true, modifier = Modifier.fillMaxWidth(), onClick = {
                                    openPremiumBot(this, context)
                                })
                            }
                        }
                        if (!m.email.isNullOrBlank()) VoiceMineSection(onOpenFilm)
                        Text("Пополнить баланс", color = Ink, fontSize = 21.sp, fontWeight = FontWeight.Bold)
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            for (amount in listOf(200, 500, 1000, 2000)) {
                                // Phone buttons share the row width equally through weight(1f) and
                                // use smaller text. The payment logic matches the TV row above.
                                CabButton("$amount ₽", fontSize = 13.sp, modifier = Modifier.weight(1f), onClick = {
                                    topUpBalance(scope, busy, notice, amount, payment)
                                })
                            }
                        }
                        PlusSection(false, busy.value, onPlusBuy)
                    }
                } else {
                    if (isTv) {
                        Text("Вход по QR", color = Ink, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                        Text(
                            "Наведите камеру телефона на код — откроется страница, где нужно ввести почту. Телевизор войдёт сам. После входа подтянутся покупки, избранное и подписка с сайта и из бота.",
                            Modifier.fillMaxWidth().widthIn(max = 620.dp),
                            color = Muted, fontSize = 18.sp,
                        )
                        // The QR callback installs the token and the returned account directly,
                        // without a refresh. Setting me changes the email key, which starts the
                        // family and devices load above.
                        TvQrLogin({ token, fresh ->
                            Api.setToken(token)
                            me.value = fresh
                            notice.value = null
                        }, primaryFocus)
                    }
                    Text(
                        if (isTv) "Или введите почту прямо здесь" else "Вход по почте",
                        Modifier.padding(top = 10.dp),
                        color = Ink, fontSize = if (isTv) 21.sp else 17.sp, fontWeight = FontWeight.Bold,
                    )
                    if (!isTv) {
                        Text(
                            "Войдите, чтобы не потерять купленные диафильмы и чтобы покупки, подписка и избранное были на всех ваших устройствах — на телефоне, на сайте и в телеграм-боте. Пароль не нужен: пришлём код на почту.",
                            Modifier.fillMaxWidth().widthIn(max = 620.dp),
                            color = Muted, fontSize = 14.sp, lineHeight = 20.sp,
                        )
                    }
                    // The email input is capped at 520 dp wide and keeps its text in emailInput
                    // until logout clears it.
                    CabField(emailInput.value, { emailInput.value = it }, "Почта", KeyboardType.Email, isTv, Modifier.fillMaxWidth().widthIn(max = 520.dp))
                    // Запрос кода на почту.
                    val sendCode: () -> Unit = {
                        // codeSent becomes true only when the server accepted the address; an
                        // address without "@" and a domain is refused before any request.
                        requestEmailCode(scope, busy, emailInput, notice, codeSent)
                    }
                    // The label follows the shared busy flag, so it also reads "Отправляю…" while
                    // a code check runs.
                    CabButton(if (busy.value) "Отправляю…" else "Получить код", primary = true, isTv = isTv, onClick = sendCode)
                    if (codeSent.value) {
                        // The completed code boxes and the Войти button both go through verify. On
                        // success the code and codeSent are reset before refresh(me), and the
                        // returned email then switches the screen to the signed-in layout. A
                        // refused code is shown in the notice and cleared.
                        val verify: (String) -> Unit = { code ->
                            verifyCode(scope, busy, notice, context, emailInput, me, codeInput, codeSent, code)
                        }
                        Text("Код из письма", color = Muted, fontSize = if (isTv) 17.sp else 14.sp)
                        // 4 is passed as the box count, and completion feeds the entered code
                        // straight into verify.
                        CodeBoxes(codeInput.value, 4, { codeInput.value = it }, isTv = isTv, onComplete = { verify(it) })
                        CabButton(if (busy.value) "Проверяю…" else "Войти", primary = true, isTv = isTv, onClick = { submitCode(verify, codeInput) })
                    }
                }

                // The family callbacks below follow one pattern: set familyBusy, clear familyMsg,
                // and launch the action's piece, which puts an error into familyMsg and clears
                // familyBusy.
                if (m != null && !m.email.isNullOrBlank()) {
                    val famAction: (suspend () -> Unit) -> Unit = { action ->
                        familyBusy.value = true
                        familyMsg.value = null
                        scope.launch { action() }
                    }
                    FamilySection(family.value, isTv, familyBusy.value,
                        onInvite = { famAction { familyInvite(family, familyMsg, familyBusy) } },
                        onRevoke = { famAction { familyRevoke(family, devices, familyMsg, familyBusy) } },
                        onRemove = { email -> famAction { removeFamilyMember(email, family, devices, familyMsg, familyBusy) } },
                        onBuySlot = { famAction { buyFamilySlot(payment, familyMsg, familyBusy) } },
                        onCancelSlot = { id -> famAction { cancelFamilySlot(id, family, devices, familyMsg, familyBusy) } },
                    )
                    familyMsg.value?.let {
                        Text(it, Modifier.fillMaxWidth().widthIn(max = 620.dp), color = Beam, fontSize = if (isTv) 17.sp else 13.sp)
                    }
                    // Forgetting a device reloads the list. Errors go to familyMsg, and this action
                    // sets no busy flag.
                    DevicesSection(devices.value, isTv) { id ->
                        scope.launch { forgetDeviceAndReload(id, devices, familyMsg) }
                    }
                    if (familyFilms.value.isNotEmpty()) {
                        Text("Куплено в семье", color = Ink, fontSize = if (isTv) 21.sp else 17.sp, fontWeight = FontWeight.Bold)
                        Text(
                            "Эти диафильмы купил пригласивший вас — вам они открыты, пока вы в семье.",
                            Modifier.fillMaxWidth().widthIn(max = 620.dp),
                            color = Muted, fontSize = if (isTv) 15.sp else 12.5.sp,
                        )
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            // Items are built by index from familyFilms.value, and tapping a title
                            // opens that film.
                            items(familyFilms.value.size) { index ->
                                val film = familyFilms.value[index]
                                CabButton(film.title, isTv = isTv, onClick = { onOpenFilm(film) })
                            }
                        }
                    }
                    // The TV layout has no subscription card, so cancelling auto-renew is offered
                    // here as a separate button, shown only while it is active.
                    if (isTv && m.siteSubActive) {
                        CabButton(if (busy.value) "Отключаю…" else "Отключить автопродление", onClick = {
                            cancelAutoRenew(m, scope, busy, notice, me)
                        })
                    }
                    // The signed-in tail runs in this order: notice, storage, about, then logout.
                    noticeBlock()
                    storageBlock()
                    aboutButton()
                    // Logout clears the session through Api.logout and resets the account and the
                    // sign-in inputs. With me null, the guest tail below then draws storage, about
                    // and this farewell notice.
                    CabButton("Выйти из аккаунта", primary = true, onClick = {
                        Api.logout()
                        me.value = null
                        emailInput.value = ""
                        codeInput.value = ""
                        codeSent.value = false
                        notice.value = "Вы вышли. Избранное этого устройства снова станет гостевым."
                    })
                }
                // This is the guest tail. The notice comes after storage and about here, unlike in
                // the signed-in tail.
                if (me.value?.email.isNullOrBlank()) {
                    storageBlock()
                    aboutButton()
                }
                if (me.value?.email.isNullOrBlank()) noticeBlock()
            }
        }

        // Оплата — оверлей поверх кабинета; оплачено, когда после refresh вырос баланс
        // или появилась подписка.
        payment.value?.let { p ->
            val balanceBefore = remember(p.url) { me.value?.balance ?: 0.0 }
            // Both snapshots are remembered with p.url as key, so they are taken once when this
            // overlay opens and retaken only for a payment with a different url. Later refreshes
            // of me do not move them.
            val subBefore = remember(p.url) { me.value?.hasSub ?: false }
            val untilBefore = remember(p.url) { me.value?.subUntil ?: 0L }
            // isPaid refreshes and reports paid only when refresh returns a value. For a top-up
            // the balance must exceed the snapshot, for example 300 before and 800 after. For a
            // plan or family purchase hasSub must be true now and either false at opening or, for a
            // renewal, with a later subUntil. onClose just clears payment, which removes the overlay.
            PayQrOverlay(
                title = p.title,
                url = p.url,
                isPaid = {
                    val fresh = refresh(me)
                    fresh != null && (if (p.waitBalance) fresh.balance > balanceBefore else fresh.hasSub && (!subBefore || fresh.subUntil > untilBefore))
                },
                onClose = { payment.value = null },
            )
        }
    }
}

/*
 * Renders the TV sign-in panel: one composable asks the server for a login code tied to the device
 * id, draws the returned URL as a QR bitmap, and polls until the code is confirmed or expires. All
 * state lives in remembered values. A tick counter keys the LaunchedEffect, so the refresh button
 * cancels the running poll loop and starts a fresh request. On success, the token and user reach
 * the caller through onLoggedIn.
 */
// ───────────────────────── Авторизация ─────────────────────────

// TV QR login: starts a session, shows its code and QR image, and polls
// until the login is confirmed or the code expires.
@Composable
private fun TvQrLogin(onLoggedIn: (String, MeResponse) -> Unit, firstFocus: FocusRequester) {
    // Both the QR bitmap and the code text depend on tv, so while it is null the spinner shows and
    // no code text appears.
    var tv by remember { mutableStateOf<TvStartResponse?>(null) }
    var note by remember { mutableStateOf<String?>(null) }
    // Used only as the effect key: each increment cancels the running effect at its current delay
    // or call and starts it over.
    var tick by remember { mutableStateOf(0) }
    val context = LocalContext.current
    LaunchedEffect(tick) {
        // Clearing first makes a refresh drop the old message and show the spinner until the new
        // request finishes.
        note = null; tv = null
        // Single call, no retry.
        val r = runCatching { Api.service.tvStart(deviceId(context)) }.getOrNull()
        // A blank code counts as a failed call, so polling never starts with an empty code.
        if (r == null || r.code.isBlank()) {
            note = "Не получилось получить код для входа — проверьте интернет."
            return@LaunchedEffect
        }
        tv = r
        // Poll the same code every 3s until it is confirmed or expires;
        // failed polls and any other status keep waiting.
        while (true) {
            delay(3000)
            val p = runCatching { Api.service.tvPoll(r.code) }.getOrNull() ?: continue
            when (p.status) {
                "ok" -> {
                    // A missing user falls back to an empty MeResponse. An "ok" with a blank token
                    // still ends polling without calling onLoggedIn.
                    if (p.token.isNotBlank()) onLoggedIn(p.token, p.user ?: MeResponse())
                    break
                }
                "expired" -> {
                    // Polling stops here but tv stays set, so the old code remains visible beside
                    // this note until refresh.
                    note = "Код устарел — обновите его."
                    break
                }
            }
        }
    }
    // Keyed on the URL, so the 512-pixel QR is rebuilt only when a new code arrives. A null or
    // blank URL gives null and keeps the spinner.
    val bmp = remember(tv?.url) { tv?.url?.takeIf { it.isNotBlank() }?.let { qrImage(it, 512) } }
    Row(
        horizontalArrangement = Arrangement.spacedBy(20.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The fixed 240 dp frame keeps the layout steady when the 224 dp QR replaces the spinner.
        Box(Modifier.size(240.dp).clip(RoundedCornerShape(12.dp)).background(surface),
            contentAlignment = Alignment.Center) {
            if (bmp != null) Image(bmp, null, Modifier.size(224.dp))
            else CircularProgressIndicator(color = beam)
        }
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            tv?.let {
                Text("Код: ${it.code}", color = ink, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Text("Если камера не читает код — откройте на телефоне\nkino.example/tv и введите этот код вручную.",
                    color = muted, fontSize = 17.sp)
            }
            note?.let { Text(it, color = beam, fontSize = 17.sp) }
            // Holds the screen's first focus, so a remote starts on refresh. Pressing it bumps
            // tick.
            CabButton("Обновить код", modifier = Modifier.focusRequester(firstFocus)) { tick++ }
        }
    }
}

/*
 * Builds the account-cabinet display pieces: a Russian subscription status line from a MeResponse,
 * a device identifier, and a label/value row for TV or smaller screens.
 */
private fun subText(u: MeResponse): String {
    // Checks run in order: no subscription wins over any subUntil value, and a zero or negative
    // subUntil on an active subscription means no end date.
    if (!u.hasSub) return "не активна"
    if (u.subUntil <= 0) return "активна, бессрочно"
    // subUntil is a Unix timestamp in seconds
    val date = SimpleDateFormat("dd.MM.yyyy", Locale("ru")).format(Date(u.subUntil * 1000L))
    // The renewal note is appended only when an end date exists.
    val auto = if (u.siteSubActive) "автопродление включено" else "без автопродления"
    return "активна до $date · $auto"
}

internal fun deviceId(context: Context): String {
    // A thrown exception or a null result both become an empty string.
    val android = runCatching {
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    }.getOrNull().orEmpty()
    // Blank IDs fall back to the device model, so different units of one model share an ID.
    return android.ifBlank { "tv-${Build.MODEL}" }
}

/**
 * Puts the muted label at the left and the bold value at the right, capped at 620dp wide; isTv
 * selects 19sp over 14sp for both texts.
 */
@Composable
private fun CabRow(label: String, value: String, isTv: Boolean = true) {
    Row(
        Modifier.fillMaxWidth().widthIn(max = 620.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(label, color = muted, fontSize = if (isTv) 19.sp else 14.sp)
        Text(value, color = ink, fontWeight = FontWeight.Bold, fontSize = if (isTv) 19.sp else 14.sp)
    }
}

/*
 * Draws one private cabinet card as a rounded surface column: a muted title with an optional bold
 * badge, an optional bold value, an optional note and an outlined full-width button pinned to the
 * bottom that calls onClick.
 */
@Composable
private fun CabCard(title: String, value: String, buttonText: String,
                    modifier: Modifier = Modifier, badge: String? = null,
                    badgeColor: Color = muted, note: String? = null, onClick: () -> Unit) {
    // The caller's modifier comes first, so any size or weight it sets also bounds the clipped,
    // padded background.
    Column(
        modifier.clip(RoundedCornerShape(14.dp)).background(surface).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Заголовок и бейдж (ставка/статус) выровнены по нижнему краю.
        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Бейдж мельче подписи и в жирном.
            Text(title, color = muted, fontSize = 13.sp)
            if (badge != null) {
                Text(badge, color = badgeColor, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
        }
        // An empty value drops the row entirely; a value of exactly 12 characters still gets 20sp,
        // and 13 characters switches to 16sp.
        if (value.isNotEmpty()) {
            // Длинное значение (длиннее 12 символов) — мельче (16sp), короткое — 20sp;
            // не более 2 строк, остальное обрезается многоточием.
            Text(value, color = ink,
                fontSize = if (value.length > 12) 16.sp else 20.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis, maxLines = 2)
        }
        if (note != null) { Text(note, color = muted, fontSize = 11.sp, lineHeight = 14.sp) }
        // The weighted spacer takes any leftover height and pushes the button to the bottom, but
        // only when the caller gives the column a bounded height.
        Spacer(Modifier.weight(1f))
        // Кнопка на всю ширину карточки, текст по центру.
        val source = remember { MutableInteractionSource() }
        // Clipping comes before border and clickable, so the outline and touch area follow the
        // 20dp pill; the padding after clickable makes the 10dp vertical inset tappable too, and
        // indication = null shows no press effect.
        Box(
            Modifier.fillMaxWidth().padding(top = 4.dp)
                .clip(RoundedCornerShape(20.dp)).border(1.dp, line, RoundedCornerShape(20.dp))
                .clickable(interactionSource = source, indication = null,
                    onClick = onClick).padding(vertical = 10.dp),
            contentAlignment = Alignment.Center,
        ) { Text(buttonText, color = ink, fontSize = 13.sp, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 1) }
    }
}

/*
 * Draws two kinds of card-style rows for the cabinet screen, each a rounded, bordered row on the
 * surface color with text on the left and an optional CabButton on the right. SubPlanRow shows a
 * plan label, its price in rubles, an optional savings line and an action button. FamRow shows one
 * line of text with an optional button. Both take isTv to switch to larger fonts, padding and
 * corners for TV layouts.
 */
@Composable
private fun SubPlanRow(label: String, price: Int, savings: Int?, busy: Boolean, isTv: Boolean = false, onClick: () -> Unit) {
    // Only TV rows are capped at 620dp, so on phones the plan row spans the full width.
    Row(Modifier.fillMaxWidth().then(if (isTv) Modifier.widthIn(max = 620.dp) else Modifier)
        .clip(RoundedCornerShape(14.dp)).background(surface)
        .border(1.dp, line, RoundedCornerShape(14.dp)).padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
        Column {
            Text(label, color = ink, fontSize = if (isTv) 20.sp else 16.sp, fontWeight = androidx.compose.ui.text.font.FontWeight.Bold)
            Text("$price ₽", color = beam, fontSize = if (isTv) 18.sp else 14.sp, fontWeight = androidx.compose.ui.text.font.FontWeight.Bold)
            // The savings line is left out when savings is null, so a zero value still shows a
            // line.
            if (savings != null) Text("экономия $savings ₽", color = muted, fontSize = if (isTv) 15.sp else 12.sp)
        }
        // While busy the button label becomes "…", but the same onClick is still passed.
        CabButton(if (busy) "…" else "Оформить", filled = true, isTv = isTv, onClick = onClick)
    }
}

@Composable
internal fun FamRow(text: String, isTv: Boolean, action: String? = null, onAction: (() -> Unit)? = null) {
    // Unlike SubPlanRow, the 620dp width cap applies here on every device.
    Row(
        Modifier.fillMaxWidth().widthIn(max = 620.dp)
            .clip(RoundedCornerShape(if (isTv) 12.dp else 10.dp)).background(surface)
            .border(1.dp, line, RoundedCornerShape(if (isTv) 12.dp else 10.dp))
            .padding(horizontal = if (isTv) 16.dp else 12.dp, vertical = if (isTv) 14.dp else 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // weight(1f) gives the text all the space the button leaves, so long text wraps instead of
        // pushing the button off the row.
        Text(text, color = ink, fontSize = if (isTv) 17.sp else 13.sp, modifier = Modifier.weight(1f).padding(end = 8.dp))
        // The button appears only when both its label and its callback are given.
        if (action != null && onAction != null) {
            CabButton(action, isTv = isTv, onClick = onAction)
        }
    }
}

/*
 * Renders the family-access block of the cabinet from a FamilyState and picks one of two layouts
 * by role. A "member" sees only a banner with the owner and expiry. Any other role is treated as
 * the owner, who sees members, paid extra slots and invite controls. Every action goes up through
 * callbacks, so the composable keeps no state of its own. busy only swaps button labels to a
 * progress wording, and isTv enlarges fonts and prints the rule text inline instead of passing it
 * to TitleWithHelp.
 */
/** Семейный доступ. Владелец: участники, платные доп-места, одноразовая
 *  ссылка-приглашение и отзыв. Участник: баннер с владельцем и сроком. */
@Composable private fun FamilySection(state: FamilyState?, isTv: Boolean, busy: Boolean,
    onInvite: () -> Unit, onRevoke: () -> Unit, onRemove: (String) -> Unit,
    onBuySlot: () -> Unit, onCancelSlot: (String) -> Unit) {
    // A null state renders nothing at all.
    val f = state ?: return
    val titleSize = if (isTv) 21.sp else 17.sp
    val textSize = if (isTv) 15.sp else 12.5.sp
    if (f.role == "member") {
        // Участник семьи — только баннер-инфо, без приглашений/участников (видит их владелец).
        Text("Семейный доступ", color = Ink, fontSize = titleSize, fontWeight = FontWeight.Bold)
        // until is in seconds, and multiplying by 1000 gives Date its milliseconds: 1700000000
        // becomes 1700000000000. Zero or a negative value leaves until empty, so an active
        // subscription falls back to "Она активна."
        val until = if (f.until > 0)
            "до " + SimpleDateFormat("dd.MM.yyyy", Locale("ru")).format(Date(f.until * 1000L))
        else ""
        // A missing owner drops the dash suffix, and the sentence still reads correctly.
        val who = f.owner?.let { " — $it" } ?: ""
        val text = if (f.active)
            "👨‍👩‍👧 Вы пользуетесь подпиской$who. " + (if (until.isNotEmpty()) "Она действует $until." else "Она активна.")
        else
            "👨‍👩‍👧 Вы пользуетесь подпиской$who. Сейчас она неактивна, поэтому доступ закрыт."
        Text(text, color = Muted, fontSize = textSize, modifier = Modifier.fillMaxWidth().widthIn(max = 620.dp))
        // The early return keeps a member from reaching the owner controls below.
        return
    }
    // Владелец. Секцию показываем только при подписке или если уже есть участники
    // либо доплатные места.
    if (!f.hasSub && f.members.isEmpty() && f.paidSlots.isEmpty()) return
    val rule = "Подпиской можно бесплатно поделиться с одним членом семьи — ему откроется всё то же самое: диафильмы на сайте, премиум-бот и закрытый канал. Лимиты общие с вами, а не удваиваются. Нужно больше одного места — остальные платные: докупить ещё можно за ${f.slotPrice} ₽/мес, отдельной подпиской."
    // On TV the help argument is null, and the next line shows the rule as plain text instead.
    TitleWithHelp("Семейный доступ", titleSize, if (isTv) null else rule)
    if (isTv) Text(rule, color = Muted, fontSize = textSize, modifier = Modifier.fillMaxWidth().widthIn(max = 620.dp))
    f.members.forEach { m ->
        val who = m.email ?: (m.tgId?.let { "telegram id $it" } ?: "?")
        // Copying email into a local val lets the null check smart-cast it inside the onRemove
        // lambda.
        val email = m.email
        // Исключить можно только участника с email.
        FamRow(who, isTv, action = if (email != null) "Исключить" else null,
            onAction = if (email != null) { { onRemove(email) } } else null)
    }
    // Any status other than "cancelled" counts as a live slot and offers cancellation by its
    // subscription id.
    f.paidSlots.forEach { slot ->
        if (slot.status == "cancelled") {
            // Автопродление уже отключено — отменять нечего, только напоминаем срок.
            FamRow(
                "Доплатное место — автопродление отключено, доступно до ${slot.paidUntil}",
                isTv, action = null, onAction = null,
            )
        } else {
            // The "+" applies to the whole if-expression, so an empty paidUntil yields just the
            // price text.
            val slotRow = "Доплатное место — ${f.slotPrice} ₽/мес" +
                if (slot.paidUntil.isNotEmpty()) " (до ${slot.paidUntil})" else ""
            FamRow(slotRow, isTv, action = "Отменить", onAction = { onCancelSlot(slot.subscriptionId) })
        }
    }
    val clipboard = LocalClipboardManager.current
    // A pending invite link takes priority over offering a new invite, and the copy and revoke
    // buttons exist only in this case.
    if (f.inviteUrl != null) {
        Text("Ссылка-приглашение (одноразовая):", color = Muted, fontSize = textSize)
        FamRow(f.inviteUrl, isTv, action = null, onAction = null)
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            CabButton("Скопировать", primary = true, isTv = isTv) { clipboard.setText(AnnotatedString(f.inviteUrl)) }
            CabButton(if (busy) "Отзываю…" else "Отозвать", isTv = isTv,
                onClick = onRevoke)
        }
    } else if (f.canInvite) {
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier.height(IntrinsicSize.Max)) {
            // Две кнопки поровну делят ширину и тянутся на одну высоту.
            CabButton(if (busy) "Приглашаю…" else "Пригласить одного члена семьи бесплатно",
                primary = true, isTv = isTv,
                modifier = Modifier.weight(1f).fillMaxHeight(),
                fontSize = if (isTv) null else 12.sp, onClick = onInvite)
            // Without a subscription, only the free-invite button appears and it fills the whole
            // row.
            if (f.hasSub) {
                CabButton(if (busy) "Открываю…" else "Ещё место — ${f.slotPrice} ₽/мес",
                    isTv = isTv,
                    modifier = Modifier.weight(1f).fillMaxHeight(),
                    fontSize = if (isTv) null else 12.sp, onClick = onBuySlot)
            }
        }
    } else {
        // Пригласить сейчас нельзя — объясняем почему.
        Text(when {
            // A freeLeft of zero or less means the free seat is taken. Any other cause, such as a
            // missing subscription, gets the subscription message.
            f.freeLeft <= 0 -> "Место занято — чтобы позвать другого, сначала исключите нынешнего участника."
            else -> "Пригласить можно при активной подписке."
        }, color = Muted, fontSize = textSize)
    }
    // Бесплатно пригласить нельзя, но при подписке можно докупить место.
    if (f.hasSub && !f.canInvite) {
        // This depends only on hasSub and canInvite, not on which branch above ran. So it can also
        // appear under a pending invite link when canInvite is false.
        CabButton(if (busy) "Открываю…" else "Ещё место — ${f.slotPrice} ₽/мес",
            isTv = isTv,
            onClick = onBuySlot)
    }
}

/*
 * A helper draws a bold title with an optional help bubble.
 */
@Composable
internal fun TitleWithHelp(title: String, size: TextUnit, help: String?) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, color = ink, fontSize = size, fontWeight = FontWeight.Bold)
        // With a null help, the row holds only the title.
        if (help != null) HelpBubble(help)
    }
}

/*
 * Shows the subscription offer in Compose: a title, a bordered card listing plan benefits with
 * round check badges, and one row per plan. Each plan's saving is worked out against paying the
 * monthly price for the same number of months. Tapping a row calls onPick with the plan's key and
 * display name; busy and isTv are passed through to each row.
 */
// Subscription block: header, list of benefits and the plan rows.
@Composable
private fun PlusSection(isTv: Boolean, busy: Boolean, onPick: (String, String) -> Unit) {
    Text("Подписка Диафильм+", color = ink, fontSize = 21.sp, fontWeight = FontWeight.Bold)
    val caps = listOf(
        "Все отреставрированные диафильмы без ограничений",
        "Дополнительные диафильмы в формате видео",
        "Увеличенный лимит озвучек — до 10 в месяц",
        "Месяц и год — с автопродлением, отключить можно в любой момент",
        "3 года — разовый платёж без автосписания"
    )
    // Both branches build the same clipped, bordered card; only on TV is its width capped at
    // 620dp, while on phones it fills the full width.
    Column(
        if (isTv) Modifier.fillMaxWidth().widthIn(max = 620.dp).clip(RoundedCornerShape(14.dp)).background(surface).border(1.dp, line, RoundedCornerShape(14.dp)).padding(14.dp)
        else Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(surface).border(1.dp, line, RoundedCornerShape(14.dp)).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp)
    ) {
        caps.forEach { t ->
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // The 1dp top padding lowers the 20dp badge slightly so it lines up with the first
                // line of its text, which is top-aligned.
                Box(
                    Modifier.padding(top = 1.dp).size(20.dp).clip(CircleShape).background(beam),
                    contentAlignment = Alignment.Center
                ) { Text("✓", color = bg, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
                // weight(1f) gives the text the rest of the row's width, so long benefits wrap
                // beside the badge instead of pushing it aside.
                Text(t, color = ink, fontSize = if (isTv) 17.sp else 14.sp, lineHeight = if (isTv) 22.sp else 19.sp, modifier = Modifier.weight(1f))
            }
        }
    }
    // Each entry holds the key passed to onPick, the displayed name, and a pair of price in rubles
    // and length in months.
    val plans = listOf(
        Triple("month", "Месяц", 390 to 1),
        Triple("year", "Год", 3900 to 12),
        Triple("3year", "3 года", 9900 to 36)
    )
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        plans.forEach { (key, name, priceAndMonths) ->
            // saving compared with paying 390 every month for the same period
            val full = 390 * priceAndMonths.second
            // Year: 390*12=4680, minus 3900 gives 780. Three years: 390*36=14040, minus 9900 gives
            // 4140. Month: 390-390 gives 0.
            val save = full - priceAndMonths.first
            // A saving is shown only when it is positive and the plan is longer than one month, so
            // the monthly row always gets null.
            SubPlanRow(name, priceAndMonths.first, if (save > 0 && priceAndMonths.second > 1) save else null, busy, isTv) { onPick(key, name) }
        }
    }
}

/*
 * Shows the signed-in user's own voice-overs as a collapsible card. The list comes from
 * `Api.service.voiceMineList()` inside a `LaunchedEffect` keyed on a counter. Three remembered
 * states drive the UI: the fetched list, the expanded flag and whether the purchase dialog is
 * open. Items open through `openVoiceMineFilm`. The dialog gets the list and the two state
 * holders, so it can close itself or change the reload counter.
 */
/**
 * The user's own voice-overs: loads the list (reloaded when [reloadKey] changes)
 * and shows it under an expandable header.
 */
@Composable
private fun VoiceMineSection(
    onOpenFilm: (Film) -> Unit,
    isTv: Boolean = false,
) {
    // Stays null until the first fetch finishes. A null here hides the whole section.
    val listState = remember { mutableStateOf<VoiceMineList?>(null) }
    val dialogOpen = remember { mutableStateOf(false) }
    // The value only matters as the effect key. Any change to it refetches the list.
    val reloadKey = remember { mutableStateOf(0) }
    val context = LocalContext.current
    // Runs on first composition and again each time `reloadKey.value` changes. `runCatching` turns
    // any thrown exception into null instead of crashing the composition.
    LaunchedEffect(reloadKey.value) {
        listState.value = runCatching { Api.service.voiceMineList() }.getOrNull()
    }
    // Before the first load, or after a failed fetch, nothing is drawn. During a refetch the
    // previous list stays visible until the new result replaces it.
    val list = listState.value ?: return
    // Maps `item.source` codes to display labels. An unknown code falls back to an empty string
    // further down.
    val sourceLabels = mapOf("free" to "бесплатная", "sub" to "по подписке", "slot" to "купленная")
    // Starts collapsed, so only the header row shows until the user taps it.
    val expanded = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // The whole header row is the tap target that flips `expanded`.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(beam.copy(alpha = 0.16f))
            .border(1.dp, beam, RoundedCornerShape(14.dp))
            .clickable { expanded.value = !expanded.value }
            .padding(horizontal = 14.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            "Мои озвучки",
            modifier = Modifier.weight(1f),
            color = ink,
            fontSize = 19.sp,
            fontWeight = FontWeight.Bold,
        )
        // For example, three items show "3 шт." and an empty list shows "пока нет".
        Text(
            if (list.items.isEmpty()) "пока нет" else "${list.items.size} шт.",
            color = muted,
            fontSize = 14.sp,
        )
        Box(
            Modifier
                .clip(RoundedCornerShape(10.dp))
                .background(beam)
                .padding(horizontal = 12.dp, vertical = 6.dp),
        ) {
            Text(
                if (expanded.value) "Скрыть ▲" else "Показать ▼",
                color = bg,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
    // The quota line, items and action are composed only while expanded.
    if (expanded.value) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(surface)
                .border(1.dp, line, RoundedCornerShape(14.dp))
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                voiceQuotaLine(list.quota),
                color = ink,
                fontSize = 14.sp,
            )
            list.items.forEach { item ->
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Falls back to `filmHash` when the title is blank. The tap passes the
                    // composition's coroutine scope, so work launched there is cancelled when the
                    // section leaves composition.
                    Text(
                        item.title.ifBlank { item.filmHash },
                        Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(6.dp))
                            .clickable { scope.launch { openVoiceMineFilm(item, onOpenFilm) } }
                            .padding(vertical = 8.dp),
                        color = beam,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                    )
                    // Source "sub" with versions 3 gives "по подписке · версий: 3". With versions
                    // 1 only the label shows. An unknown source with versions 2 gives " · версий:
                    // 2".
                    Text(
                        (sourceLabels[item.source] ?: "") +
                            if (item.versions > 1) " · версий: ${item.versions}" else "",
                        color = muted,
                        fontSize = 12.sp,
                    )
                }
            }
            if (list.items.isEmpty()) {
                Text("Своих озвучек пока нет.", color = muted, fontSize = 13.sp)
            }
            // On TV the purchase button is replaced by a text hint, so this section never opens
            // the dialog there.
            if (isTv) {
                Text(
                    "Озвучить диафильм можно в приложениях и на сайте Lorsavel.pro.",
                    color = muted,
                    fontSize = 15.sp,
                )
            } else {
                CabButton(
                    "Докупить озвучки",
                    outlined = false,
                    compact = true,
                    modifier = Modifier.fillMaxWidth(),
                    onClick = { dialogOpen.value = true },
                )
            }
        }
    }
    // `usePlatformDefaultWidth = false` drops the platform's default dialog width, so the content
    // sets its own size.
    if (dialogOpen.value) {
        Dialog(
            onDismissRequest = { dialogOpen.value = false },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            // Setting `dialogOpen` to false closes the dialog. Any change to `reloadKey` reruns
            // the effect above and refetches the list.
            VoiceBuyDialog(list.quota, { dialogOpen.value = false; reloadKey.value++ }, { dialogOpen.value = false }, {}, false)
        }
    }
}
