/*
 * Draws small round badges for the editions a film offers, plus a rating pill. EditionBadgesRow
 * reads the film's flags and the LocalVideoFilter composition local, then picks which badges to
 * show. Each Badge paints a coloured disc with a white ring and then draws a white icon lambda,
 * centred at 60% of the badge size. BadgeVideoPlus builds on the video badge and adds a corner
 * circle holding a white cross. RatingBadge shows the average rating only when the film has
 * ratings.
 */
package pro.lorsavel.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.lorsavel.app.data.Film

/**
 * Fill colours for the three edition badges; BadgeVideo is also used for the plus overlay's corner
 * circle.
 */
private val BadgeBasic = Color(0xFFC98A2B)
private val BadgeHd = Color(0xFF3F8F46)
private val BadgeVideo = Color(0xFFA9876B)

/**
 * A star of [rays] rays round (cx, cy) with outer radius [r] in px, the first ray at [angle]
 * radians; the inner corners lie at [inner] × r.
 */
private fun DrawScope.drawStar(cx: Float, cy: Float, r: Float, rays: Int, angle: Double, inner: Float, color: Color) {
    val path = androidx.compose.ui.graphics.Path()
    for (i in 0 until rays * 2) {
        val rr = if (i % 2 == 0) r else r * inner
        val a = angle + Math.PI * i / rays
        val x = cx + rr * Math.cos(a).toFloat(); val y = cy + rr * Math.sin(a).toFloat()
        if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
    }
    path.close()
    drawPath(path, color, style = Fill)
}

/** A five-ray star placed in fractions of the canvas: centre (fx, fy), radius fr of half its side. */
private fun DrawScope.drawFivePointStar(fx: Float, fy: Float, fr: Float, angle: Double, inner: Float, color: Color) =
    drawStar(size.width * fx, size.height * fy, size.minDimension / 2f * fr, 5, angle, inner, color)

/** Включён ли фильтр по видео; по умолчанию выключен. */
val LocalVideoFilter: ProvidableCompositionLocal<Boolean> = compositionLocalOf { false }

/**
 * Icon lambdas take a tint and a sizing modifier so Badge can pass white and its 60% box. This one
 * draws a full-height rounded bar 14% of the width wide, then the same bar turned 90° about the
 * centre, forming a cross; in a 12px box the bar starts at x=5.16 and is 1.68px wide.
 */
private val basicIcon: @Composable (Color, Modifier) -> Unit = { tint, mod ->
    Canvas(mod) {
        val cx = size.width / 2f; val cy = size.height / 2f
        for (t in listOf(0f, 90f)) {
            rotate(t, Offset(cx, cy)) { drawRoundRect(tint, Offset(cx - size.width * 0.07f, cy - size.height * 0.5f), Size(size.width * 0.14f, size.height), CornerRadius(2f)) }
        }
    }
}
private val hdIcon: @Composable (Color, Modifier) -> Unit = { tint, mod ->
    Canvas(mod) {
        // The angle is converted from degrees to radians before it is passed to drawFivePointStar.
        drawFivePointStar(0.5f, 0.5f, 0.8f, java.lang.Math.toRadians(-90.0), 0.48f, tint)
    }
}
private val videoIcon: @Composable (Color, Modifier) -> Unit = { tint, mod ->
    Canvas(mod) {
        val w = size.width; val h = size.height
        // The left edge sits at 32% of the width, from 20% to 80% of the height, and the apex is
        // at 85% width and mid-height, so the triangle points right.
        val path = androidx.compose.ui.graphics.Path().apply { moveTo(w * 0.32f, h * 0.2f); lineTo(w * 0.32f, h * 0.8f); lineTo(w * 0.85f, h * 0.5f); close() }
        drawPath(path, tint, style = Fill)
    }
}
private val plusIcon: @Composable (Color, Modifier) -> Unit = { tint, mod ->
    Canvas(mod) {
        // Width alone gives both centre coordinates, so a square canvas is assumed; the disc
        // radius is 36% of the width.
        val c = size.width / 2f; val r = size.width * 0.36f
        drawCircle(tint, r, Offset(c, c))
        drawStar(c, c, r * 0.55f, 4, java.lang.Math.toRadians(90.0), 1f, BadgeVideo)
    }
}

/** Значок-иконка варианта: белая обводка, цветная заливка, белый символ. */
@Composable
private fun Badge(bg: Color, size: Dp, icon: @Composable (Color, Modifier) -> Unit) {
    Box(Modifier.size(size), contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            // The stroke is centred on the inner radius, so its outer edge lands exactly on r; for
            // a 20px box, r=10, stroke=1.6, inner=9.2, and the outer edge is 9.2+0.8=10.
            val r = this.size.minDimension / 2f
            val stroke = r * 0.16f
            val inner = r - stroke / 2f
            drawCircle(bg, inner)
            drawCircle(Color.White, inner, style = Stroke(stroke))
        }
        // The icon is composed after the canvas, so it sits on top, centred by the Box alignment.
        icon(Color.White, Modifier.size(size * 0.6f))
    }
}

/** Значок Видео с добавленным «+»: берём круг Видео и наносим «+» в его правом нижнем углу. */
@Composable
private fun BadgeVideoPlus(size: Dp) {
    // TopStart alignment and an overlay of the same size keep the overlay's coordinates aligned
    // with the badge beneath it.
    Box(Modifier.size(size), contentAlignment = Alignment.TopStart) {
        Badge(BadgeVideo, size, plusIcon)
        Canvas(Modifier.size(size)) {
            val w = this.size.width
            val h = this.size.height
            // For a 20px badge the corner circle is centred at (16.4,16.4) with radius 4.8, so it
            // reaches 21.2 and spills past the box; the white outline adds 0.7 more.
            val cr = w * 0.24f
            val cx = w * 0.82f
            val cy = h * 0.82f
            drawCircle(Color.White, radius = cr + w * 0.035f, center = Offset(cx, cy))
            drawCircle(BadgeVideo, radius = cr, center = Offset(cx, cy))
            // Each cross arm reaches half the corner radius from the centre, with a stroke 6% of
            // the width and rounded ends.
            val s = cr * 0.5f
            val t = w * 0.06f
            drawLine(Color.White, Offset(cx - s, cy), Offset(cx + s, cy), strokeWidth = t, cap = StrokeCap.Round)
            drawLine(Color.White, Offset(cx, cy - s), Offset(cx, cy + s), strokeWidth = t, cap = StrokeCap.Round)
        }
    }
}

/** Показываем ВСЕ доступные на диафильме варианты (значки могут стоять в ряд). */
@Composable
fun EditionBadgesRow(film: Film, size: Dp = 20.dp) {
    // A blank or whitespace-only URL counts as having no video.
    val hasVideo = film.videoUrl.isNotBlank()
    // With the filter on, a badge appears only when the film has video and videoPlusOnly is set;
    // otherwise nothing is shown.
    if (LocalVideoFilter.current) {
        // Под фильтром видео показываем только значок с «+» (обычное видео не показываем).
        if (hasVideo && film.videoPlusOnly) {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                BadgeVideoPlus(size)
            }
        }
    } else if (film.hasBasic || film.hasHd || hasVideo) {
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
            if (film.hasBasic) Badge(BadgeBasic, size, basicIcon)
            if (film.hasHd) Badge(BadgeHd, size, hdIcon)
            if (hasVideo) {
                // The plus variant replaces the plain video badge; it is never shown alongside it.
                if (film.videoPlusOnly) BadgeVideoPlus(size) else Badge(BadgeVideo, size, videoIcon)
            }
        }
    }
}

val StarGold = Color(0xFFF2B705)

/** Средняя оценка в полупрозрачной плашке со звездой. Без оценок не показываем. */
@Composable
fun RatingBadge(film: Film, size: Dp = 20.dp, modifier: Modifier = Modifier) {
    // A zero or negative count returns before anything is composed.
    if (film.ratingCount <= 0) return
    // The pill's corner radius is 55% of size; horizontal padding is 30% of size and vertical
    // padding 12%.
    Row(
        modifier
            .clip(RoundedCornerShape(size * 0.55f))
            .background(Color.Black.copy(alpha = 0.42f))
            .padding(horizontal = size * 0.3f, vertical = size * 0.12f),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconStarFill(StarGold, Modifier.size(size * 0.65f))
        // String.format uses the default locale, so the decimal separator can be a comma. The font
        // size takes 60% of the dp value as sp, so 20dp gives 12sp.
        Text(String.format("%.1f", film.ratingAvg), color = Color.White, fontSize = (size * 0.6f).value.sp,
            fontWeight = FontWeight.Bold)
    }
}
