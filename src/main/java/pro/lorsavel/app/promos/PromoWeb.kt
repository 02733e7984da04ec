/*
 * Defines a private back label with a RowScope receiver, so it can only be placed in row content;
 * the text is bold, beam-coloured and 15 sp.
 */
package pro.lorsavel.app.promos

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import pro.lorsavel.app.ui.beam
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.TextButton
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import pro.lorsavel.app.ui.AppTheme
import pro.lorsavel.app.ui.bg

private val promoWebBackLabel: @Composable RowScope.() -> Unit = {
    Text("← Назад", color = beam, fontSize = 15.sp, fontWeight = FontWeight.Bold)
}

/*
 * Shows promo web content from a PromoWebSession in Compose, either as a fixed-height catalog
 * banner strip or as a full-screen globe overlay. Both paths go through PromoWebContent, which
 * keeps the session's target callback current, pauses and resumes the session with the host
 * lifecycle, and gets its view from session.attach. CatalogBanners creates and destroys its own
 * session, while GlobeScreen uses one passed in by its caller.
 */
@Composable
private fun PromoWebContent(
    session: PromoWebSession,
    onTarget: (PromoTarget) -> Unit,
    modifier: Modifier
) {
    val dark = AppTheme.dark
    val lifecycleOwner = LocalLifecycleOwner.current

    // SideEffect runs after every successful recomposition, so the session always holds the latest
    // onTarget lambda rather than the one from the first composition.
    SideEffect {
        session.onTarget = onTarget
    }

    DisposableEffect(session, lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> session.resume()
                Lifecycle.Event.ON_PAUSE -> session.pause()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        session.resume()
        // Disposal happens when the content leaves composition or when session or lifecycleOwner
        // changes; removing the observer and pausing stops lifecycle events from reaching a
        // session that is no longer shown.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            session.pause()
        }
    }

    // The WebView is re-attached whenever the theme switches between light and dark.
    key(dark) {
        AndroidView(
            factory = remember(session, dark) { { _: Context -> session.attach(dark) } },
            modifier = modifier
        )
    }
}

// Catalog banner strip; its session is destroyed when it leaves the composition.
@Composable
fun CatalogBanners(onTarget: (PromoTarget) -> Unit) {
    val context = LocalContext.current
    // The session is tied to the context, so a new context builds a new session, and the effect
    // keyed on the old session destroys it.
    val session = remember(context) { PromoWebSession(context, "banner") }
    DisposableEffect(session) {
        onDispose { session.destroy() }
    }
    PromoWebContent(
        session = session,
        onTarget = onTarget,
        modifier = Modifier
            .fillMaxWidth()
            .height(203.dp)
    )
}

// Globe overlay: a full-size WebView on the bg colour with a back button on top.
// The back button hands onClose to the session, which decides when to close.
@Composable
fun GlobeScreen(session: PromoWebSession, onClose: () -> Unit, onTarget: (PromoTarget) -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(bg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            TextButton(onClick = { session.back(onClose) }, content = promoWebBackLabel)
        }

        // weight(1f) gives the web content all the height left below the back-button row.
        PromoWebContent(
            session = session,
            onTarget = onTarget,
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
        )
    }
}
