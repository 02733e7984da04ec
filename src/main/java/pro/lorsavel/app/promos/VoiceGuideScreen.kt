/*
 * Defines a private back label with a RowScope receiver: bold, beam-coloured text that keeps the
 * default font size.
 */
package pro.lorsavel.app.promos

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import pro.lorsavel.app.ui.beam
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.TextButton
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.lorsavel.app.data.coverUrl
import pro.lorsavel.app.ui.NetImage
import pro.lorsavel.app.ui.bg
import pro.lorsavel.app.ui.ink
import pro.lorsavel.app.ui.muted

private val voiceGuideBackLabel: @Composable RowScope.() -> Unit = {
    Text("← Назад", color = beam, fontWeight = FontWeight.Bold)
}

/*
 * A static guide screen explains how to record a family voiceover for a lorsavel, step by step. The
 * outer column pins a back button above a scrolling body of headed text sections, a banner image
 * and action buttons. The screen keeps no state of its own: each button either hands control back
 * to the caller through the onClose, onCatalog or onCabinet callbacks, or opens the system
 * settings page for this app. GuidePart and GuideButton keep the styling the same across every
 * section.
 */
/**
 * This is a relative path, so it is passed through coverUrl before NetImage loads it.
 */
private const val VoiceFamilyBanner = "/static/banners/voice-family.jpg"

@Composable
fun VoiceGuideScreen(onClose: () -> Unit, onCatalog: () -> Unit, onCabinet: () -> Unit) {
    // The context is read here during composition, because the settings button's click lambda runs
    // later, outside composition, where LocalContext cannot be read.
    val context = LocalContext.current

    Column(Modifier.fillMaxSize().background(bg)) {
        TextButton(onClick = onClose, modifier = Modifier.padding(horizontal = 8.dp), content = voiceGuideBackLabel)
        // weight(1f) gives the scrolling column all the height left after the back button. Only
        // the guide scrolls, and the back button stays in view.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Text("Читайте и озвучивайте всей семьёй", color = ink, fontSize = 27.sp, fontWeight = FontWeight.Bold, lineHeight = 32.sp)
            Text("Запишите свой голос для диафильма прямо в приложении — кадр за кадром, без отдельного редактора.", color = muted, fontSize = 17.sp, lineHeight = 25.sp)
            // aspectRatio(1f) makes the box square at full width. ContentScale.Fit keeps the whole
            // banner visible inside it, leaving empty bands if the image is not square.
            NetImage(coverUrl(VoiceFamilyBanner), "Семейное чтение диафильмов", Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(20.dp)), ContentScale.Fit)

            GuidePart("Что понадобится", "Телефон с микрофоном, тихая комната и немного времени. Войдите в кабинет приложения по электронной почте. Доступ к микрофону понадобится только для записи голоса.")
            // The cabinet callback is used by two buttons, here and near the end, so both lead to
            // the same place.
            GuideButton("Войти в кабинет", onCabinet)

            GuidePart("1. Выберите диафильм", "Откройте каталог, выберите диафильм и в его карточке нажмите «Записать свою озвучку». Если появится запрос доступа к микрофону — нажмите «Разрешить».")
            GuideButton("Выбрать диафильм", onCatalog)

            GuidePart("2. Запишите голос", "В студии нажмите кнопку записи, прочитайте текст кадра вслух и остановите запись. Прослушайте результат; неудачную запись можно исправить. Переходите между кадрами стрелками. Держите телефон примерно в 15–20 сантиметрах от лица и не сворачивайте приложение во время записи.")

            GuidePart("3. Добавьте настроение", "В студии доступны голосовые эффекты и работа с фрагментами записи. После завершения озвучки можно выбрать фоновую мелодию. Мелодия дополняет голос, а не заменяет его.")

            GuidePart("4. Слушайте и делитесь", "Завершите озвучку и вернитесь к карточке диафильма. Оттуда можно слушать свою озвучку, вернуться к записи, поделиться ссылкой или подготовить видео с голосом. Подготовка видео занимает время — дождитесь окончания.")

            GuidePart("Если микрофон не работает", "Проверьте, не использует ли его другое приложение. Если доступ запрещён, откройте системные настройки приложения → Разрешения → Микрофон и разрешите запись. Затем вернитесь в студию.")

            // The "package:" URI is built from this app's own package name, so the details page
            // opens for this app and not a chosen one.
            GuideButton("Настройки приложения") {
                // Opens the system details page of this app; failures are ignored
                runCatching { context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))) }
            }

            GuidePart("Сколько стоит", "Три диафильма можно озвучить бесплатно. Полная подписка «Диафильм+» включает до десяти озвучек в месяц; доступны и отдельные озвучки. Действующие условия и остаток озвучек показаны в кабинете и студии. Подписка «Лайт» эти возможности не включает.")
            GuideButton("Открыть кабинет", onCabinet)
            // Added to the column's 16dp spacing, this gives 36dp below the last button, so it
            // does not sit flush against the bottom edge when fully scrolled.
            Spacer(Modifier.height(20.dp))
        }
    }
}

@Composable
private fun GuidePart(title: String, body: String) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, color = ink, fontSize = 21.sp, fontWeight = FontWeight.Bold)
        Text(body, color = ink, fontSize = 16.sp, lineHeight = 24.sp)
    }
}

@Composable
private fun GuideButton(label: String, onClick: () -> Unit) {
    Button(onClick, shape = RoundedCornerShape(14.dp), colors = ButtonDefaults.buttonColors(containerColor = beam), modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) {
        Text(label, fontWeight = FontWeight.Bold)
    }
}
