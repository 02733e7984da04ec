/*
 * Styled Compose building blocks for the cabinet screen, all drawn in the shared theme colours
 * from the ui package. A button can show its focus by switching fill, border and text colour
 * together. A single-line input field uses the same palette. A formatter turns byte counts into
 * short МБ/ГБ labels. The `big` flag drives sizing in both composables and also decides whether
 * focus is highlighted.
 */
package pro.lorsavel.app.cabinet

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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.lorsavel.app.ui.bg
import pro.lorsavel.app.ui.beam
import pro.lorsavel.app.ui.ink
import pro.lorsavel.app.ui.line
import pro.lorsavel.app.ui.muted
import pro.lorsavel.app.ui.remoteClick
import pro.lorsavel.app.ui.surface

/**
 * Both `remoteClick` and `clickable` receive the same `onClick`. The `kept` flag forces the
 * highlighted look whether or not the button has focus.
 */
@Composable
private fun CabButton(
    label: String,
    selected: Boolean = false,
    kept: Boolean = false,
    big: Boolean = true,
    neon: Boolean = false,
    fontSize: TextUnit? = null,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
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
private fun CabField(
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
