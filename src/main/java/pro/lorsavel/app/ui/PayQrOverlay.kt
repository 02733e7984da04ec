/*
 * Shows a full-screen payment overlay for one payment URL and waits for confirmation. On Android
 * TV it draws a QR code of the URL; on other devices it opens the URL in the browser once and
 * offers a button to reopen it. While the overlay is shown, `isPaid` is polled. The first true
 * result sets `paid`, calls `onPaid` and switches the content to a thank-you message. `paid`, the
 * QR and both URL effects are keyed on `url`, so a new URL resets the state, starts polling again
 * and reopens the browser. Focus stays inside the overlay and is pushed to the bottom button,
 * which calls `onClose`.
 */
package pro.lorsavel.app.ui

import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * Окно оплаты: страница оплаты (QR на ТВ, браузер на телефоне) и ожидание подтверждения.
 */
@Composable
fun PayQrOverlay(
    title: String,
    url: String,
    hint: String = "Наведите камеру телефона на код и оплатите",
    isPaid: suspend () -> Boolean,
    onPaid: () -> Unit = {},
    onClose: () -> Unit,
) {
    // Keyed on `url`: a new URL starts again from unpaid, even if the previous one was confirmed.
    var paid by remember(url) { mutableStateOf(false) }
    // The QR is built once per URL, not on every recomposition. A null result is handled in the TV
    // branch by showing the URL as text.
    val qr = remember(url) { qrImage(url) }
    // Only the bottom button carries this requester, so every focus request below lands on it.
    val firstFocus = remember { FocusRequester() }
    val ctx = LocalContext.current
    // На Android TV показываем QR для телефона; на телефоне/планшете страница оплаты
    // открывается в браузере сразу.
    val onTv = remember {
        (ctx.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager)
            ?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    }

    // Не на ТВ сразу открываем страницу оплаты в браузере. Кнопка ниже позволяет открыть
    // её ещё раз.
    LaunchedEffect(url) {
        // On TV nothing is launched, because the QR replaces the browser. A blank URL is also
        // skipped, so no empty intent is started.
        if (!onTv && url.isNotBlank()) ctx.openPayPage(url)
    }

    // Опрос подтверждения оплаты: каждые 4 сек ~10 мин.
    LaunchedEffect(url) {
        // 150 rounds × 4000 ms = 600 000 ms, which is 10 minutes. The delay runs before each
        // check, so the first check happens at 4 s. If all 150 checks fail, the effect just ends:
        // `paid` stays false and the overlay remains open until `onClose`.
        repeat(150) {
            delay(4000)
            // Any exception from `isPaid` counts as "not yet paid", so a failed check only waits
            // for the next round.
            val ok = runCatching { isPaid() }.getOrElse { false }
            if (ok) {
                // `paid` is set before `onPaid` runs. The return then stops polling, so `onPaid`
                // fires at most once per URL.
                paid = true
                onPaid()
                return@LaunchedEffect
            }
        }
    }

    // Фокус в нижнюю кнопку («Закрыть», после оплаты — «Готово»). Пробуем несколько раз
    // сразу и после оплаты.
    LaunchedEffect(Unit) { repeat(10) { delay(if (it == 0) 60L else 200L); if (runCatching { firstFocus.requestFocus() }.isSuccess) return@LaunchedEffect } }
    // The effect above stops at the first successful request: 10 tries, 60 + 9×200 = 1860 ms at
    // most. This one runs all 12 tries after payment, 60 + 11×250 = 2810 ms. It keeps pulling
    // focus back to the button while the content is swapped for the paid layout.
    LaunchedEffect(paid) { if (paid) repeat(12) { delay(if (it == 0) 60L else 250L); runCatching { firstFocus.requestFocus() } } }

    // The key handler acts only on KeyUp and only once `paid` is true. Otherwise it returns false,
    // so the event goes on to the focused button as usual.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.85f))
            // Фокус не выходит за границы окна.
            .focusGroup()
            .focusProperties { exit = { FocusRequester.Cancel } }
            // После оплаты центр/Enter закрывают окно, даже если фокус не на кнопке
            // «Готово»; событие гасится (true).
            .onKeyEvent { ev ->
                if (paid && ev.type == KeyEventType.KeyUp &&
                    (ev.key == Key.DirectionCenter || ev.key == Key.Enter || ev.key == Key.NumPadEnter)
                ) { onClose(); true } else false
            },
        contentAlignment = Alignment.Center,
    ) {
        // On a phone the card fills the width, with 20 dp side margins. On TV it wraps its content
        // and is centered by the outer Box.
        Column(
            Modifier
                .then(if (onTv) Modifier else Modifier.fillMaxWidth().padding(horizontal = 20.dp))
                .clip(RoundedCornerShape(16.dp))
                .background(surface)
                .padding(if (onTv) 28.dp else 20.dp),
            verticalArrangement = Arrangement.spacedBy(if (onTv) 14.dp else 14.dp),
            horizontalAlignment = if (onTv) Alignment.CenterHorizontally else Alignment.Start,
        ) {
            // `paid` is checked first, so after payment TV and phone show the same two lines. The
            // bottom button is outside all three branches and is always shown.
            if (paid) {
                Text(title, color = ink, fontSize = if (onTv) 23.sp else 18.sp, fontWeight = FontWeight.Bold)
                Text("Оплата получена — спасибо!", color = beam, fontSize = if (onTv) 21.sp else 16.sp, fontWeight = FontWeight.Bold)
            } else if (!onTv) {
                // ── Телефон / планшет: страница оплаты уже открыта в браузере (см.
                // LaunchedEffect выше); ждём подтверждения оплаты.
                Text(title, color = ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                // This text matches the browser launch in the LaunchedEffect, which runs only off
                // TV.
                Text(
                    "Страница оплаты открыта в браузере. Вернитесь сюда после оплаты — покупка появится сама.",
                    color = muted, fontSize = 14.sp, lineHeight = 20.sp,
                )
                // Повторное открытие страницы оплаты.
                PayQrButton(
                    "Открыть оплату ещё раз", accent = true, compact = false, modifier = Modifier,
                    onClick = { ctx.openPayPage(url) },
                )
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.size(16.dp), color = beam)
                    Text("Ждём подтверждения оплаты…", color = muted, fontSize = 14.sp)
                }
                Text(
                    "Почту для чека укажете на странице оплаты. Войдёте по ней в кабинет — покупки " +
                        "перенесутся на аккаунт сами.",
                    color = muted, fontSize = 12.sp, lineHeight = 17.sp,
                )
            } else {
                // ── Android TV: QR для камеры телефона.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(24.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Если QR не получился, показываем саму ссылку.
                    qr?.let { bm ->
                        Image(
                            bitmap = bm, contentDescription = null,
                            modifier = Modifier.size(520.dp).clip(RoundedCornerShape(8.dp)).background(Color.White),
                        )
                    } ?: Text(url, color = muted, fontSize = 13.sp, modifier = Modifier.width(320.dp))
                    // With a QR the row is 520 + 24 + 360 dp wide. Without one, the URL text takes
                    // 320 dp in place of the image.
                    Column(
                        Modifier.width(360.dp),
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        Text(title, color = ink, fontSize = 23.sp, fontWeight = FontWeight.Bold)
                        Text(hint, color = muted, fontSize = 19.sp)
                        Text(
                            "Сканируйте ОБЫЧНОЙ камерой телефона — откроется страница оплаты в браузере. " +
                                "Сканер внутри банковского приложения для этого кода не подходит.",
                            color = muted, fontSize = 16.sp,
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(Modifier.size(18.dp), color = beam)
                            Text("Ждём подтверждения оплаты…", color = muted, fontSize = 17.sp)
                        }
                        Text(
                            "Почту для чека укажете на странице оплаты. Войдёте по ней в кабинет — покупки " +
                                "перенесутся на аккаунт сами.",
                            color = muted, fontSize = 16.sp,
                        )
                    }
                }
            }
            // На ТВ кнопка крупнее, на телефоне — компактнее.
            PayQrButton(
                if (paid) "Готово" else "Закрыть", accent = paid, compact = !onTv,
                modifier = Modifier.focusRequester(firstFocus), onClick = onClose,
            )
        }
    }
}

/**
 * Focus drives the look. A focused or `accent` button is filled with `beam` and its text switches
 * to `bg`. The border is 3 dp in `beam` when focused and 1 dp in `line` otherwise.
 */
@Composable
private fun PayQrButton(
    text: String,
    accent: Boolean,
    compact: Boolean = false,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The same source goes to `focusable` and `clickable`, so focus gained through either one
    // updates `focused`.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    Box(
        modifier
            .clip(RoundedCornerShape(20.dp))
            .background(
                when {
                    // On the paid screen `accent` is true, so "Готово" stays filled even when it
                    // is not focused.
                    focused || accent -> beam
                    else -> Color.Transparent
                }
            )
            .border(
                if (focused) 3.dp else 1.dp,
                if (focused) beam else line,
                RoundedCornerShape(20.dp),
            )
            .remoteClick(onClick)
            .focusable(interactionSource = interaction)
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .padding(horizontal = if (compact) 16.dp else 20.dp, vertical = if (compact) 10.dp else 12.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Text size follows `compact`, which is 14 sp on a phone and 19 sp on TV. The padding also
        // shrinks from 20/12 dp to 16/10 dp.
        Text(
            text, color = if (focused || accent) bg else ink,
            fontSize = if (compact) 14.sp else 19.sp, fontWeight = FontWeight.Bold,
        )
    }
}

// Открывает страницу оплаты в браузере; если запуск не удался — молчим.
private fun Context.openPayPage(url: String) {
    // Any failure, such as no app able to open the link, is caught and dropped. The caller gets no
    // signal, and on a phone the reopen button stays available.
    runCatching {
        // FLAG_ACTIVITY_NEW_TASK allows starting the activity from a Context that is not an
        // Activity.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
