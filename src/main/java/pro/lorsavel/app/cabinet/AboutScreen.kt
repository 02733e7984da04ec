/*
 * Builds the About page in Compose: a back button and title, a header card with icon, app name and
 * version, four link rows, and a card of seller and permission details. A TV check, made once via
 * UiModeManager, switches padding, font sizes and focus borders throughout, and decides whether
 * link rows show a QR code or an arrow. Link rows and the back button share one pattern: a
 * MutableInteractionSource drives a focus border and clicks go to a callback. Link callbacks call
 * openUrl, which starts a view intent and shows a toast if that fails.
 */
package pro.lorsavel.app.cabinet

import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.pm.PackageInfoCompat
import pro.lorsavel.app.data.coverUrl
import pro.lorsavel.app.ui.NetImage
import pro.lorsavel.app.ui.bg
import pro.lorsavel.app.ui.beam
import pro.lorsavel.app.ui.ink
import pro.lorsavel.app.ui.line
import pro.lorsavel.app.ui.muted
import pro.lorsavel.app.ui.qrImage
import pro.lorsavel.app.ui.remoteClick
import pro.lorsavel.app.ui.surface

/**
 * Страница «О приложении». На ТВ — QR-коды ссылок,
 * на телефоне — нажимаемые ссылки.
 */
private const val SUPPORT_EMAIL = "support@lorsavel.example"

@Composable
fun AboutScreen(onClose: () -> Unit) {
    val context = LocalContext.current
    // Remembered with no keys, so it is computed once per composition entry. If the service is
    // absent or not a UiModeManager, the safe cast yields null, the comparison is false, and the
    // phone layout is used.
    val isTv = remember {
        (context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager)
            ?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    }
    // Formats as "name (code)", so versionName 1.4 with version code 27 gives "1.4 (27)".
    // PackageInfoCompat reads the long version code on every API level. Any failure in the lookup
    // falls back to an empty result, and the header then shows only the label.
    val versionName = remember {
        runCatching {
            val pi = context.packageManager.getPackageInfo(context.packageName, 0)
            "${pi.versionName} (${PackageInfoCompat.getLongVersionCode(pi)})"
        }.getOrDefault("")
    }
    // The trailing slash is trimmed so that each path appended below with its own "/" does not
    // double the separator. The site row adds the slash back itself.
    val site = "https://lorsavel.example/".trimEnd('/')

    Box(Modifier.fillMaxSize().background(bg), contentAlignment = Alignment.TopStart) {
        // The outer column scrolls the whole page. The inner column is capped at 820dp and centred
        // by horizontalAlignment, so rows do not stretch across wide TV screens.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(
                    horizontal = if (isTv) 48.dp else 16.dp,
                    vertical = if (isTv) 32.dp else 24.dp,
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Column(
                Modifier.widthIn(max = 820.dp).fillMaxWidth(),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    AboutButton("← Назад", isTv, onClose)
                    Text(
                        "О приложении", color = ink,
                        fontSize = (if (isTv) 30 else 24).sp,
                        fontFamily = FontFamily.Serif, fontWeight = FontWeight.Bold,
                    )
                }

                // шапка: иконка + название + версия
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp))
                        .background(surface).border(1.dp, line, RoundedCornerShape(18.dp))
                        .padding(if (isTv) 22.dp else 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    // The app icon is fetched through coverUrl from a relative path. It has a null
                    // content description because the name appears in the text beside it.
                    NetImage(
                        model = coverUrl("/static/icon-192.png"),
                        contentDescription = null,
                        modifier = Modifier.size(if (isTv) 84.dp else 64.dp)
                            .clip(RoundedCornerShape(16.dp)),
                        contentScale = ContentScale.Fit,
                    )
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(
                            "Диафильм про", color = ink,
                            fontSize = (if (isTv) 26 else 21).sp,
                            fontFamily = FontFamily.Serif, fontWeight = FontWeight.Bold,
                        )
                        Text("Версия $versionName", color = muted,
                            fontSize = (if (isTv) 18 else 14).sp)
                        Text(
                            "Советские диафильмы: читайте, смотрите, озвучивайте",
                            color = muted, fontSize = (if (isTv) 17 else 13).sp,
                        )
                    }
                }

                // Each web row passes the same full URL as its QR target and its click target, so
                // a TV viewer scans exactly what a phone user would open.
                AboutLink("Политика конфиденциальности", "lorsavel.example/privacy", "$site/privacy", isTv) {
                    openUrl(context, "$site/privacy")
                }
                AboutLink("Публичная оферта", "lorsavel.example/oferta", "$site/oferta", isTv) {
                    openUrl(context, "$site/oferta")
                }
                AboutLink("Сайт", "lorsavel.example", "$site/", isTv) { openUrl(context, "$site/") }
                // The support row passes a null QR URL, so on TV it shows the arrow instead of a
                // code. Its click hands a mailto URI to whatever app handles it.
                AboutLink("Поддержка", SUPPORT_EMAIL, null, isTv) {
                    openUrl(context, "mailto:$SUPPORT_EMAIL")
                }

                // реквизиты и пояснение
                Column(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
                        .background(surface).border(1.dp, line, RoundedCornerShape(16.dp))
                        .padding(if (isTv) 22.dp else 16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text("Сведения", color = ink, fontSize = (if (isTv) 21 else 17).sp,
                        fontWeight = FontWeight.Bold)
                    // The "\n\n" breaks split this text into paragraphs. lineHeight is set well
                    // above fontSize to keep the long block readable at both sizes.
                    Text(
                        "Разработчик и продавец: самозанятый Петров П. П., ИНН 000000000000.\n\n" +
                            "Микрофон нужен только для записи вашей озвучки диафильма: " +
                            "запись отправляется на сервер, чтобы вы могли смотреть диафильм " +
                            "со своим голосом. Рекламы в приложении нет.\n\n" +
                            "Платные функции (подписка «Диафильм+», покупка диафильмов в " +
                            "высоком качестве) оплачиваются через платёжный сервис Prodamus " +
                            "(карта или СБП по QR-коду). Условия — в публичной оферте.",
                        color = muted, fontSize = (if (isTv) 17 else 14).sp,
                        lineHeight = (if (isTv) 25 else 20).sp,
                    )
                }
            }
        }
    }
}

/**
 * FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the context is not an Activity.
 * Catching Throwable covers devices with no app for the intent, which happens on TVs without a
 * browser.
 */
private fun openUrl(context: Context, url: String) {
    try {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    } catch (_: Throwable) {
        // The message shows the full target, so for support it includes the "mailto:" prefix.
        Toast.makeText(context, "Откройте на телефоне: $url", Toast.LENGTH_LONG).show()
    }
}

/** Ссылка/реквизит. На ТВ показывает QR-код адреса qrUrl (если он задан),
 *  иначе — стрелку; по нажатию вызывает onClick. */
@Composable
private fun AboutLink(title: String, shown: String, qrUrl: String?, isTv: Boolean, onClick: () -> Unit) {
    // One interaction source is shared by focusable and clickable, so focus reached either way
    // feeds the border. Only on TV does focus switch the border to 3dp beam; phones always keep
    // 1dp line.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    val shape = RoundedCornerShape(16.dp)
    // Modifier order matters here. clip comes before background so the fill follows the rounded
    // shape, and padding comes last so it sits inside the border and the click area.
    Row(
        Modifier.fillMaxWidth().clip(shape).background(surface)
            .border(if (isTv && focused) 3.dp else 1.dp,
                if (isTv && focused) beam else line, shape)
            .remoteClick(onClick)
            .focusable(interactionSource = interaction)
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .padding(if (isTv) 20.dp else 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // weight(1f) gives the text column all the width left over, which pushes the QR code or
        // arrow to the trailing edge.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(title, color = ink, fontSize = (if (isTv) 22 else 17).sp,
                fontWeight = FontWeight.Bold)
            Text(shown, color = beam, fontSize = (if (isTv) 18 else 14).sp)
        }
        if (isTv && qrUrl != null) {
            // The QR bitmap is built at size 256 and remembered per qrUrl, so it is not
            // regenerated on recomposition. If qrImage returns null, this slot stays empty and no
            // arrow is shown either.
            val qr = remember(qrUrl) { qrImage(qrUrl, 256) }
            qr?.let {
                // The white background and 4dp padding give the code a light margin around its
                // modules, which scanners need against the surface colour.
                Image(
                    it, contentDescription = null,
                    modifier = Modifier.size(84.dp).clip(RoundedCornerShape(8.dp))
                        .background(Color.White).padding(4.dp),
                )
            }
        } else {
            // The arrow appears on phones, and on TV for rows without a QR URL.
            Text("›", color = muted, fontSize = 26.sp)
        }
    }
}

/**
 * Follows the same focus and click pattern as AboutLink. The unfocused border is 1.5dp, and the
 * minimum height is 52dp on TV and 46dp on phones, to give a comfortable touch or remote target.
 */
@Composable
private fun AboutButton(text: String, isTv: Boolean, onClick: () -> Unit) {
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    val shape = RoundedCornerShape(12.dp)
    Box(
        Modifier.heightIn(min = if (isTv) 52.dp else 46.dp).clip(shape).background(surface)
            .border(if (isTv && focused) 3.dp else 1.5.dp,
                if (isTv && focused) beam else line, shape)
            .remoteClick(onClick)
            .focusable(interactionSource = interaction)
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .padding(horizontal = if (isTv) 24.dp else 18.dp, vertical = 11.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = ink, fontSize = (if (isTv) 20 else 15).sp,
            fontWeight = FontWeight.Bold)
    }
}
