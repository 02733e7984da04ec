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
    // Filled only by refreshFamily and familyCreate. It keeps its value after logout but is drawn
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
        uiModeManager?.getCurrentModeType() == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION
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
    // sent as the ids filter.
    val famKey = (me.value?.familyPurchased ?: emptyList()).joinToString(",")
    LaunchedEffect(famKey) {
        // No family purchases clears the list, which hides the family films block. Any request
        // failure also yields an empty list, so errors here are silent. At most 100 films are
        // requested.
        if (famKey.isEmpty()) { familyFilms.value = emptyList(); return@LaunchedEffect }
        familyFilms.value = try {
            Api.service.films(limit = 100, ids = famKey).films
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
                    scope.launch {
                        busy.value = true
                        notice.value = null
                        try {
                            // waitBalance false tells the overlay to treat the purchase as paid
                            // when a subscription appears, not when the balance grows. On failure
                            // the error message replaces the notice, and finally clears busy in
                            // both cases.
                            payment.value = Payment(title, Api.service.payUrl(plan).url, waitBalance = false)
                        } catch (e: Throwable) { notice.value = e.message } finally { busy.value = false }
                    }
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
                                    scope.launch {
                                        busy.value = true
                                        notice.value = null
                                        try {
                                            payment.value = Payment("Пополнение баланса на $amount ₽", Api.service.topUp(amount).url, waitBalance = true)
                                        } catch (e: Throwable) { notice.value = e.message } finally { busy.value = false }
                                    }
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
                                    scope.launch {
                                        busy.value = true
                                        notice.value = null
                                        try {
                                            Api.service.cancelAutoRenew()
                                            refresh(me)
                                        } catch (e: Throwable) { notice.value = e.message } finally { busy.value = false }
                                    }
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
                                // This button only shows a toast; no request is made from here.
                                CabButton("Привязать почту в боте", isTv = false, wide = true, modifier = Modifier.fillMaxWidth(), onClick = {
                                    Toast.makeText(context, "Откройте Премиум-бота и укажите ту же почту", Toast.LENGTH_SHORT).show()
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
                                    scope.launch {
                                        busy.value = true
                                        notice.value = null
                                        try {
                                            payment.value = Payment("Пополнение баланса на $amount ₽", Api.service.topUp(amount).url, waitBalance = true)
                                        } catch (e: Throwable) { notice.value = e.message } finally { busy.value = false }
                                    }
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
                            Api.token = token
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
                    // until a successful verify or logout clears it.
                    CabField(emailInput.value, { emailInput.value = it }, "Почта", KeyboardType.Email, isTv, Modifier.fillMaxWidth().widthIn(max = 520.dp))
                    // Запрос кода на почту.
                    val sendCode: () -> Unit = {
                        scope.launch {
                            // codeSent becomes true only when Auth.start returns true, and a false
                            // result changes nothing visible. Unlike the payment actions, notice
                            // is not cleared before trying.
                            busy.value = true
                            try {
                                if (Auth.start(emailInput.value)) codeSent.value = true
                            } catch (e: Throwable) { notice.value = e.message } finally { busy.value = false }
                        }
                    }
                    // The label follows the shared busy flag, so it also reads "Отправляю…" while
                    // a code check runs.
                    CabButton(if (busy.value) "Отправляю…" else "Получить код", primary = true, isTv = isTv, onClick = sendCode)
                    if (codeSent.value) {
                        // The completed code boxes and the Войти button both go through verify. On
                        // success the inputs and codeSent are reset before refresh(me), and the
                        // refreshed email then switches the screen to the signed-in layout. A
                        // false result shows a toast and keeps the entered code.
                        val verify: (String) -> Unit = { code ->
                            scope.launch {
                                busy.value = true
                                try {
                                    if (Auth.verify(emailInput.value, code)) {
                                        emailInput.value = ""; codeInput.value = ""; codeSent.value = false; refresh(me)
                                    } else {
                                        Toast.makeText(context, "Неверный код", Toast.LENGTH_SHORT).show()
                                    }
                                } catch (e: Throwable) { notice.value = e.message } finally { busy.value = false }
                            }
                        }
                        Text("Код из письма", color = Muted, fontSize = if (isTv) 17.sp else 14.sp)
                        // 4 is passed as the box count, and completion feeds the entered code
                        // straight into verify.
                        CodeBoxes(codeInput.value, 4, { codeInput.value = it }, isTv = isTv, onComplete = { verify(it) })
                        CabButton(if (busy.value) "Проверяю…" else "Войти", primary = true, isTv = isTv, onClick = { verify(codeInput.value) })
                    }
                }

                // The family callbacks below follow one pattern: set familyBusy, clear familyMsg,
                // call the API, and on error put the message into familyMsg.
                if (m != null && !m.email.isNullOrBlank()) {
                    val createFamily: () -> Unit = {
                        scope.launch {
                            familyBusy.value = true
                            familyMsg.value = null
                            try {
                                // familyCreate returns the new state, which is assigned directly
                                // without a refreshFamily round trip, so devices are not reloaded
                                // here.
                                family.value = Api.service.familyCreate()
                            } catch (e: Throwable) { familyMsg.value = e.message } finally { familyBusy.value = false }
                        }
                    }
                    val leaveFamily: () -> Unit = {
                        scope.launch {
                            familyBusy.value = true
                            familyMsg.value = null
                            try {
                                Api.service.familyLeave()
                                // Leave, invite and remove ignore the call's result and reload
                                // both family and devices through refreshFamily, so after success
                                // the section shows server state.
                                refreshFamily(family, devices)
                            } catch (e: Throwable) { familyMsg.value = e.message } finally { familyBusy.value = false }
                        }
                    }
                    val inviteMember: (String) -> Unit = { email ->
                        scope.launch {
                            familyBusy.value = true
                            familyMsg.value = null
                            try {
                                Api.service.familyInvite(email)
                                refreshFamily(family, devices)
                            } catch (e: Throwable) { familyMsg.value = e.message } finally { familyBusy.value = false }
                        }
                    }
                    val buyFamily: () -> Unit = {
                        scope.launch {
                            familyBusy.value = true
                            familyMsg.value = null
                            try {
                                // The family purchase uses waitBalance false, so the overlay
                                // counts it as paid only when hasSub turns from false to true.
                                payment.value = Payment("Семейная подписка", Api.service.familyPay().url, waitBalance = false)
                            } catch (e: Throwable) { familyMsg.value = e.message } finally { familyBusy.value = false }
                        }
                    }
                    val removeMember: (String) -> Unit = { id ->
                        scope.launch {
                            familyBusy.value = true
                            familyMsg.value = null
                            try {
                                Api.service.familyRemove(id)
                                refreshFamily(family, devices)
                            } catch (e: Throwable) { familyMsg.value = e.message } finally { familyBusy.value = false }
                        }
                    }
                    FamilySection(family.value, isTv, familyBusy.value, createFamily, leaveFamily, inviteMember, buyFamily, removeMember)
                    familyMsg.value?.let {
                        Text(it, Modifier.fillMaxWidth().widthIn(max = 620.dp), color = Beam, fontSize = if (isTv) 17.sp else 13.sp)
                    }
                    // deviceLogout returns the updated list, which replaces devices directly.
                    // Errors go to familyMsg, and this action sets no busy flag.
                    DevicesSection(devices.value, isTv) { id ->
                        scope.launch {
                            try {
                                devices.value = Api.service.deviceLogout(id)
                            } catch (e: Throwable) { familyMsg.value = e.message }
                        }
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
                            scope.launch {
                                busy.value = true
                                notice.value = null
                                try {
                                    Api.service.cancelAutoRenew()
                                    refresh(me)
                                } catch (e: Throwable) { notice.value = e.message } finally { busy.value = false }
                            }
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
            // onPaid refreshes and reports paid only when refresh returns a value. For a top-up
            // the balance must exceed the snapshot, for example 300 before and 800 after. For a
            // plan or family purchase hasSub must be true now and false at opening, so with a
            // subscription already active that branch stays false. onBack just clears payment,
            // which removes the overlay.
            PayQrOverlay(
                title = p.title,
                url = p.url,
                onPaid = {
                    val fresh = refresh(me)
                    fresh != null && (if (p.waitBalance) fresh.balance > balanceBefore else fresh.hasSub && !subBefore)
                },
                onBack = { payment.value = null },
            )
        }
    }
}
