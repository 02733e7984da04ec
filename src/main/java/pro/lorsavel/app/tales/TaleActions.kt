/*
 * The buttons under a tale's text. A locked tale (the section answered 402) offers the purchase
 * through buyTale, Диафильм+ and signing in; the intro starts or continues the tale at
 * TaleRules.resume; a section has a button per choice, and an ending adds its summary and the
 * reward area. The first button carries `first`, so TV focus lands on it.
 */
package pro.lorsavel.app.tales

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pro.lorsavel.app.R
import pro.lorsavel.app.ui.Ink

@Composable
internal fun TaleActions(
    isTv: Boolean,
    first: FocusRequester,
    onOpenPlus: () -> Unit,
    s: TaleSection?,
    m: TaleMeta,
    sidState: MutableState<Int?>,
    endingInfo: @Composable () -> Unit,
    rewardArea: @Composable () -> Unit,
    scope: CoroutineScope,
    tidState: MutableState<String?>,
    onLogin: () -> Unit,
    lockedState: MutableState<Boolean>,
    buyingState: MutableState<Boolean>,
    reloadState: MutableIntState,
    payUrlState: MutableState<String?>,
    errorState: MutableState<String?>,
) {
    val focusFirst = Modifier.focusRequester(first)
    when {
        lockedState.value -> {
            Text("Продолжение сказки доступно после покупки.", color = Ink, fontSize = 18.sp)
            TaleButton(
                if (buyingState.value) "Готовим оплату…" else "Купить сказку · ${m.price} ₽", isTv, focusFirst,
                iconRes = if (buyingState.value) R.drawable.tale_wait else R.drawable.tale_book
            ) {
                if (!buyingState.value) scope.launch { buyTale(m, buyingState, tidState, reloadState, payUrlState, errorState) }
            }
            TaleButton("Диафильм+", isTv, showFox = true, onClick = onOpenPlus)
            TaleButton("Войти, чтобы вернуть покупки", isTv, onClick = onLogin)
        }
        s == null -> TaleButton(
            if (m.progress.cur == null) "Начать сказку" else "Продолжить", isTv, focusFirst
        ) { sidState.value = TaleRules.resume(m) }
        else -> {
            s.choices.forEachIndexed { i, c ->
                TaleButton(
                    listOf(c.emoji, TaleRules.plainText(c.label)).filter { it.isNotBlank() }.joinToString(" "),
                    isTv, if (i == 0) focusFirst else Modifier
                ) { sidState.value = c.to }
            }
            if (s.ending) {
                endingInfo()
                rewardArea()
            }
        }
    }
}
