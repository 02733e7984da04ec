/*
 * Renders a focus-styled pill button and extracts a film hash from app links. The button feeds one
 * interaction source to both focusable and clickable, so the focus it reports drives the fill,
 * border and text colours. The link parser tries the `#/film/` pattern first and falls back to the
 * `/d/` slug pattern.
 */
package pro.lorsavel.app.blog

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.lorsavel.app.ui.bg
import pro.lorsavel.app.ui.beam
import pro.lorsavel.app.ui.ink
import pro.lorsavel.app.ui.remoteClick

/**
 * Anchored and lowercase-only, so callers must lowercase first, as filmHashFromLink does.
 */
private val SLUG_HASH_RE = Regex("^[0-9a-f]{10}$")
/**
 * The domain is optional, and the capture stops at '/', '?' or '#': "lorsavel.pro/d/old-tale?x=1"
 * yields "old-tale".
 */
private val D_LINK_RE = Regex("(?:diafilm\\.pro)?/d/([^/?#]+)", RegexOption.IGNORE_CASE)
/**
 * This is unanchored on the right, so twelve hex digits after `#/film/` still match, taking the
 * first ten.
 */
private val FILM_LINK_RE = Regex("#/film/([0-9a-f]{10})", RegexOption.IGNORE_CASE)

/** A compact focusable pill button; it fills with [beam] and switches its text to [bg] while focused. */
@Composable
private fun BlogButton(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // remember keeps the same source across recompositions, so focus state isn't lost.
    val src = remember { MutableInteractionSource() }
    val focused by src.collectIsFocusedAsState()
    Box(
        modifier
            .clip(RoundedCornerShape(20.dp))
            .background(if (focused) beam else Color.Transparent)
            .border(if (focused) 3.dp else 1.dp, beam, RoundedCornerShape(20.dp))
            .remoteClick(onClick)
            .focusable(interactionSource = src)
            .clickable(interactionSource = src, indication = null, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 9.dp),
    ) { Text(text, color = if (focused) bg else ink, fontSize = 15.sp, fontWeight = FontWeight.Bold) }
}

/**
 * Pulls the 10-hex content hash out of a `#/film/…` link or a `/d/…` / `lorsavel.pro/d/…` link.
 * For `/d/` links whose slug doesn't end in a hash, the slug itself is returned; otherwise null.
 */
fun filmHashFromLink(uri: String): String? {
    // A film fragment wins even when the same string also holds a `/d/` link.
    FILM_LINK_RE.find(uri)?.let {
        return it.groupValues[1].lowercase()
    }
    D_LINK_RE.find(uri)?.let {
        val slug = it.groupValues[1]
        // With no '-', substringAfterLast gives the whole slug, so a bare ten-hex slug also counts
        // as a hash.
        val hash = slug.substringAfterLast('-').lowercase()
        // "spring-A1B2C3D4E5" gives "a1b2c3d4e5", but "Spring" fails the check and comes back
        // unlowered.
        return if (SLUG_HASH_RE.matches(hash)) hash else slug
    }
    return null
}
