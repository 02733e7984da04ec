/*
 * Draws a tale's export buttons. One button saves all colouring pages as a zip, and one button per
 * page saves that page as a JPEG, each through the system create-document picker. The picked URI
 * goes to saveZip or saveImage, launched in a coroutine scope tied to this composition. Both
 * receive setters for the busy and message state. While busy is true, taps open no new picker.
 * TaleButton draws each full-width rounded button; its height and padding depend on TV mode, and
 * its border thickens on focus.
 */
package pro.lorsavel.app.tales

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import pro.lorsavel.app.R
import pro.lorsavel.app.ui.AppTheme
import pro.lorsavel.app.ui.bg
import pro.lorsavel.app.ui.beam
import pro.lorsavel.app.ui.ink
import pro.lorsavel.app.ui.remoteClick

@Composable
fun TalesScreen(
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
private fun TaleButton(
    label: String,
    isTv: Boolean,
    modifier: Modifier = Modifier,
    showFox: Boolean = false,
    @DrawableRes leadingIcon: Int? = null,
    fixedTvHeight: Dp? = null,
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
            horizontalArrangement = Arrangement.spacedBy(if (leadingIcon != null) 12.dp else 10.dp),
            verticalAlignment     = Alignment.CenterVertically,
        ) {
            // A leadingIcon wins over showFox, so at most one image is shown.
            if (leadingIcon != null) {
                // The 26dp box matches the fox's 26dp size, so labels line up whichever image is
                // shown.
                Box(modifier = Modifier.size(26.dp), contentAlignment = Alignment.Center) {
                    Image(
                        painter            = painterResource(leadingIcon),
                        contentDescription = null,
                        modifier           = Modifier.size(24.dp),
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
                fontSize  = 16.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = if (isTv && fixedTvHeight != null) 18.sp else TextUnit.Unspecified,
            )
        }
    }
}
