/*
 * Draws the app's line icons as Compose vector images on a 24×24 grid. Each public icon lists its
 * shapes as VectorPath entries, using SVG path strings written inline or produced by rect and
 * circle, and passes them with a colour to buildIcon. buildIcon parses the strings into one
 * ImageVector, keyed on colour and paths, and every icon hands that vector to a material3 Icon
 * with the same tint. rect draws a plain box as four straight edges; with r > 0 it starts r units
 * right of the corner and joins each edge with a quarter arc.
 */
package pro.lorsavel.app.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/** Иконки: контуры в области 24×24.
 *  Параметр [color] задаёт цвет обводки и заливки. */

private class VectorPath(val data: String, val fill: Boolean = false)

// Генераторы SVG-путей для прямоугольника (со скруглением r) и окружности
private fun rect(x: Float, y: Float, w: Float, h: Float, r: Float = 0f): String =
    if (r <= 0f) "M$x,$y h$w v$h h${-w}z"
    else "M${x + r},$y h${w - 2 * r} a$r,$r 0 0 1 $r,$r v${h - 2 * r} a$r,$r 0 0 1 ${-r},$r h${-(w - 2 * r)} a$r,$r 0 0 1 ${-r},${-r} v${-(h - 2 * r)} a$r,$r 0 0 1 $r,${-r} z"

/**
 * Draws the circle as two half arcs from the leftmost point, because an SVG arc whose start and
 * end coincide draws nothing. For example, circle(12f, 12f, 4f) gives "M8.0,12.0 a4.0,4.0 0 1,0
 * 8.0,0 a4.0,4.0 0 1,0 -8.0,0".
 */
private fun circle(cx: Float, cy: Float, r: Float): String =
    "M${cx - r},${cy} a$r,$r 0 1,0 ${2 * r},0 a$r,$r 0 1,0 ${-2 * r},0"

/**
 * remember rebuilds the vector whenever the colour or the path list differs from the previous
 * composition; the list is compared element by element.
 */
@Composable
private fun buildIcon(paths: Array<VectorPath>, color: Color): ImageVector =
    remember(color, paths.toList()) { vectorOf(paths, color) }

private fun vectorOf(paths: Array<VectorPath>, color: Color): ImageVector =
    run {
        // The viewport matches the 24dp default size, so one path unit is one dp before Icon's
        // modifier scales it. At the usual 20dp, a unit becomes 20/24 dp.
        val b = ImageVector.Builder(
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
        )
        // Each entry becomes its own path with either a fill or a 2-unit stroke, never both. A
        // filled shape therefore lacks the extra 1 unit that a stroke adds around an outline.
        for (p in paths) {
            // PathParser reads standard SVG path syntax, including relative commands and implicit
            // repeats such as "M4 11.5 12 4".
            b.addPath(
                pathData = PathParser().parsePathString(p.data).toNodes(),
                fill = if (p.fill) SolidColor(color) else null,
                stroke = if (!p.fill) SolidColor(color) else null,
                strokeLineWidth = 2f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }
        b.build()
    }

/**
 * Four 7×7 squares at 3 and 14 leave a 4-unit gap, from 10 to 14, and a 3-unit margin on each
 * side.
 */
@Composable
fun IconCatalog(color: Color, modifier: Modifier = Modifier.size(20.dp)) {
    // A null contentDescription marks the icon as decorative for accessibility services.
    Icon(buildIcon(arrayOf(
        VectorPath(rect(3f, 3f, 7f, 7f)), VectorPath(rect(14f, 3f, 7f, 7f)),
        VectorPath(rect(14f, 14f, 7f, 7f)), VectorPath(rect(3f, 14f, 7f, 7f)),
    ), color), null, modifier, tint = color)
}

/**
 * Uses the same star outline as IconStarFill, stroked instead of filled.
 */
@Composable
fun IconFavorite(color: Color, modifier: Modifier = Modifier.size(20.dp)) {
    Icon(buildIcon(arrayOf(
        VectorPath("M12 3l2.7 5.9 6.3.7-4.7 4.4 1.3 6.3-5.6-3.2-5.6 3.2 1.3-6.3-4.7-4.4 6.3-.7z"),
    ), color), null, modifier, tint = color)
}

@Composable
fun IconStarFill(color: Color, modifier: Modifier = Modifier.size(20.dp)) {
    Icon(buildIcon(arrayOf(
        VectorPath("M12 3l2.7 5.9 6.3.7-4.7 4.4 1.3 6.3-5.6-3.2-5.6 3.2 1.3-6.3-4.7-4.4 6.3-.7z", fill = true),
    ), color), null, modifier, tint = color)
}

@Composable
fun IconCabinet(color: Color, modifier: Modifier = Modifier.size(20.dp)) {
    Icon(buildIcon(arrayOf(
        VectorPath(circle(12f, 8f, 4f)),
        VectorPath("M4 21c0-4.4 3.6-8 8-8s8 3.6 8 8"),
    ), color), null, modifier, tint = color)
}

@Composable
fun IconBlog(color: Color, modifier: Modifier = Modifier.size(20.dp)) {
    Icon(buildIcon(arrayOf(
        VectorPath("M2 4.5h6a4 4 0 0 1 4 4v13a3 3 0 0 0-3-3H2z"),
        VectorPath("M22 4.5h-6a4 4 0 0 0-4 4v13a3 3 0 0 1 3-3h7z"),
    ), color), null, modifier, tint = color)
}

@Composable
fun IconSearch(color: Color, modifier: Modifier = Modifier.size(20.dp)) {
    Icon(buildIcon(arrayOf(
        VectorPath(circle(10.5f, 10.5f, 6.5f)),
        VectorPath("M21 21l-4.35-4.35"),
    ), color), null, modifier, tint = color)
}

/**
 * The second arc runs from the top point to the bottom point with sweep flag 0, so it passes on
 * the left and only the left half of the ring is filled.
 */
@Composable
fun IconTheme(color: Color, modifier: Modifier = Modifier.size(20.dp)) {
    Icon(buildIcon(arrayOf(
        VectorPath(circle(12f, 12f, 9.5f)),
        VectorPath("M12 2.5a9.5 9.5 0 0 0 0 19z", fill = true),
    ), color), null, modifier, tint = color)
}

/**
 * Draws exactly the same image as IconCatalog, because it only forwards its arguments.
 */
@Composable
fun IconAll(color: Color, modifier: Modifier = Modifier.size(20.dp)) = IconCatalog(color, modifier)

@Composable
fun IconNew(color: Color, modifier: Modifier = Modifier.size(20.dp)) {
    Icon(buildIcon(arrayOf(
        VectorPath("M12 2 L14.2 9.2 L21 11 L14.2 12.8 L12 20 L9.8 12.8 L3 11 L9.8 9.2 Z", fill = true),
    ), color), null, modifier, tint = color)
}

@Composable
fun IconRestored(color: Color, modifier: Modifier = Modifier.size(20.dp)) {
    Icon(buildIcon(arrayOf(
        VectorPath(circle(12f, 12f, 9f)),
        VectorPath("M8 12.5l2.5 2.5 5-6"),
    ), color), null, modifier, tint = color)
}

/**
 * The triangle's centroid is ((10+16+10)/3, (8.3+12+15.7)/3) = (12, 12), the centre of the ring.
 */
@Composable
fun IconVideo(color: Color, modifier: Modifier = Modifier.size(20.dp)) {
    Icon(buildIcon(arrayOf(
        VectorPath(circle(12f, 12f, 9f)),
        VectorPath("M10 8.3 L16 12 L10 15.7 Z", fill = true),   // строго по центру (12,12)
    ), color), null, modifier, tint = color)
}

/**
 * Four of the paths meet at (12,7): the two loops above the 20×5 bar and the vertical line down to
 * the base.
 */
@Composable
fun IconKombo(color: Color, modifier: Modifier = Modifier.size(20.dp)) {
    Icon(buildIcon(arrayOf(
        VectorPath("M20,12 L20,22 L4,22 L4,12"),
        VectorPath(rect(2f, 7f, 20f, 5f)),
        VectorPath("M12,22 L12,7"),
        VectorPath("M12 7H7.5a2.5 2.5 0 0 1 0-5C11 2 12 7 12 7z"),
        VectorPath("M12 7h4.5a2.5 2.5 0 0 0 0-5C13 2 12 7 12 7z"),
    ), color), null, modifier, tint = color)
}

/**
 * The three dots are filled with radius 1, so they are as wide as the 2-unit outline stroke.
 */
@Composable
fun IconPalette(color: Color, modifier: Modifier = Modifier.size(20.dp)) {
    Icon(buildIcon(arrayOf(
        VectorPath("M12 3a9 9 0 1 0 0 18c1.1 0 2-.9 2-2 0-.5-.2-1-.5-1.4-.3-.4-.5-.8-.5-1.3 0-1 .8-1.8 1.8-1.8H17a4 4 0 0 0 4-4c0-4.4-4-7.5-9-7.5Z"),
        VectorPath(circle(7.5f, 10.5f, 1f), fill = true),
        VectorPath(circle(10.5f, 7f, 1f), fill = true),
        VectorPath(circle(15f, 7.5f, 1f), fill = true),
    ), color), null, modifier, tint = color)
}

/**
 * The short ticks run from the frame edges at x=4 and x=20 two units inward.
 */
@Composable
fun IconFrame(color: Color, modifier: Modifier = Modifier.size(20.dp)) {
    Icon(buildIcon(arrayOf(
        VectorPath(rect(4f, 3f, 16f, 18f, 2f)),
        VectorPath("M4 8h2M4 12h2M4 16h2M18 8h2M18 12h2M18 16h2"),
    ), color), null, modifier, tint = color)
}

@Composable
fun IconPlay(color: Color, modifier: Modifier = Modifier.size(20.dp)) {
    Icon(buildIcon(arrayOf(
        VectorPath("M8 5v14l11-7z", fill = true),
    ), color), null, modifier, tint = color)
}

@Composable
fun IconFilterFunnel(color: Color, modifier: Modifier = Modifier.size(20.dp)) {
    Icon(buildIcon(arrayOf(
        VectorPath("M22 3 L2 3 L10 12.46 L10 19 L14 21 L14 12.46 Z"),
    ), color), null, modifier, tint = color)
}

/** The line icons as ImageVectors, for a material3 Icon that sets its own tint. */
object DfIcons {
    val Back: ImageVector by lazy { vectorOf(arrayOf(VectorPath("M19 12H5M11 6l-6 6 6 6")), Color.Black) }
}

@Composable
fun IconBack(color: Color, modifier: Modifier = Modifier.size(20.dp)) {
    Icon(buildIcon(arrayOf(
        VectorPath("M19 12H5M11 6l-6 6 6 6"),
    ), color), null, modifier, tint = color)
}

@Composable
fun IconHome(color: Color, modifier: Modifier = Modifier.size(20.dp)) {
    Icon(buildIcon(arrayOf(
        VectorPath("M4 11.5 12 4l8 7.5"),
        VectorPath("M6 10v9a1 1 0 0 0 1 1h10a1 1 0 0 0 1-1v-9"),
        VectorPath("M10 20v-6h4v6"),
    ), color), null, modifier, tint = color)
}

/**
 * Two rings of radius 3.2 and 7.5, plus eight spokes reaching from about 9.2 to 7.5 units from the
 * centre.
 */
@Composable
fun IconSettings(color: Color, modifier: Modifier = Modifier.size(20.dp)) {
    Icon(buildIcon(arrayOf(
        VectorPath(circle(12f, 12f, 3.2f)),
        VectorPath(circle(12f, 12f, 7.5f)),
        VectorPath("M12 2.8v2.4M12 18.8v2.4M21.2 12h-2.4M5.2 12H2.8M18.4 5.6l-1.7 1.7M7.3 16.7l-1.7 1.7M18.4 18.4l-1.7-1.7M7.3 7.3 5.6 5.6"),
    ), color), null, modifier, tint = color)
}

/**
 * The large arc of radius 8 goes clockwise from (17.7,9.4) round the bottom to (6.3,9.4), and the
 * path closes back to the tip at (12,2.5).
 */
@Composable
fun IconDroplet(color: Color, modifier: Modifier = Modifier.size(20.dp)) {
    Icon(buildIcon(arrayOf(
        VectorPath("M12 2.7 17.7 9.4A8 8 0 1 1 6.3 9.4Z"),
    ), color), null, modifier, tint = color)
}

@Composable
fun IconSun(color: Color, modifier: Modifier = Modifier.size(20.dp)) {
    Icon(buildIcon(arrayOf(
        VectorPath(circle(12f, 12f, 4.2f)),
        VectorPath("M12 1.5v2.4M12 20.1v2.4M4.4 4.4l1.7 1.7M17.9 17.9l1.7 1.7M1.5 12h2.4M20.1 12h2.4M4.4 19.6l1.7-1.7M17.9 6.1l1.7-1.7"),
    ), color), null, modifier, tint = color)
}

/**
 * The outer arc of radius 8.5 takes the long way round. The inner arc of radius 7 then cuts the
 * bite out of the filled shape.
 */
@Composable
fun IconMoon(color: Color, modifier: Modifier = Modifier.size(20.dp)) {
    Icon(buildIcon(arrayOf(
        VectorPath("M20.5 14.5A8.5 8.5 0 1 1 9.5 3.5a7 7 0 0 0 11 11Z", fill = true),
    ), color), null, modifier, tint = color)
}

@Composable
fun IconTextSize(color: Color, modifier: Modifier = Modifier.size(20.dp)) {
    Icon(buildIcon(arrayOf(
        VectorPath("M4 7V4h16v3M9 20h6M12 4v16"),
    ), color), null, modifier, tint = color)
}

@Composable
fun IconTextLines(color: Color, modifier: Modifier = Modifier.size(20.dp)) {
    Icon(buildIcon(arrayOf(
        VectorPath("M4 6h16M4 12h16M4 18h10"),
    ), color), null, modifier, tint = color)
}

@Composable
fun IconEye(color: Color, modifier: Modifier = Modifier.size(20.dp)) {
    Icon(buildIcon(arrayOf(
        VectorPath("M1.5 12S5.5 5 12 5s10.5 7 10.5 7-4 7-10.5 7S1.5 12 1.5 12Z"),
        VectorPath(circle(12f, 12f, 2.6f)),
    ), color), null, modifier, tint = color)
}

/**
 * Same eye as IconEye, with a diagonal slash from (3.5,3.5) to (20.5,20.5).
 */
@Composable
fun IconEyeOff(color: Color, modifier: Modifier = Modifier.size(20.dp)) {
    Icon(buildIcon(arrayOf(
        VectorPath("M1.5 12S5.5 5 12 5s10.5 7 10.5 7-4 7-10.5 7S1.5 12 1.5 12Z"),
        VectorPath(circle(12f, 12f, 2.6f)),
        VectorPath("M3.5 3.5l17 17"),
    ), color), null, modifier, tint = color)
}

/**
 * Builds the star path at run time instead of using a fixed string; `filled` chooses fill or
 * stroke for that path.
 */
@Composable
fun IconStar(filled: Boolean, color: Color, modifier: Modifier = Modifier.size(20.dp)) {
    val path = remember(filled) {
        val sb = StringBuilder()
        // Ten vertices alternate between the outer radius 10 and the inner radius 4.2, 36° apart.
        repeat(10) { i ->
            val rr = if (i % 2 == 0) 10f else 4.2f
            // Starting at −π/2 puts vertex 0 straight up. At i=1 the angle is −54°, giving about
            // (14.47, 9.10).
            val a = -PI / 2 + i * PI / 5
            val px = 12f + (rr * cos(a)).toFloat()
            // The centre sits at y=12.5, not 12. The star spans y=2.5 (top point) to about 20.59
            // (lower points at 54°, 12.5 + 10·sin 54°), which centres it vertically.
            val py = 12.5f + (rr * sin(a)).toFloat()
            // The first vertex starts the path with M and the rest add lines with L; StringBuilder
            // writes each Float in decimal form.
            sb.append(if (i == 0) "M" else "L").append(px).append(",").append(py).append(" ")
        }
        // Z closes the outline back to the top vertex.
        sb.append("Z").toString()
    }
    Icon(buildIcon(arrayOf(VectorPath(path, fill = filled)), color), null, modifier, tint = color)
}

/**
 * Unlike the other icons, this one passes a content description, so accessibility services
 * announce it.
 */
@Composable
fun IconTrash(color: Color, modifier: Modifier = Modifier.size(20.dp)) {
    Icon(buildIcon(arrayOf(
        VectorPath("M3,6 h18"),
        VectorPath("M19,6 l-1,14 a2,2 0 0 1 -2,2 H8 a2,2 0 0 1 -2,-2 L5,6"),
        VectorPath("M8,6 V4 a2,2 0 0 1 2,-2 h4 a2,2 0 0 1 2,2 v2"),
        VectorPath("M10,11 v6"),
        VectorPath("M14,11 v6"),
    ), color), "Убрать из избранного", modifier, tint = color)
}

/**
 * An outer ring with a filled dot of radius 3 at its centre.
 */
@Composable
fun IconRemote(color: Color, modifier: Modifier = Modifier.size(20.dp)) {
    Icon(buildIcon(arrayOf(
        VectorPath(circle(12f, 12f, 9.5f)),
        VectorPath(circle(12f, 12f, 3f), fill = true),
    ), color), null, modifier, tint = color)
}

// Громкость: динамик + 2 волны (без заливки)
@Composable
fun IconVolume(color: Color, modifier: Modifier = Modifier.size(20.dp)) {
    // The two sound arcs have radii 4.6 and 8.4, and both open towards the speaker.
    Icon(buildIcon(arrayOf(
        VectorPath("M3 9.5v5h4l5 4v-13l-5 4Z"),
        VectorPath("M15.5 8.7a4.6 4.6 0 0 1 0 6.6M18.3 6a8.4 8.4 0 0 1 0 12"),
    ), color), null, modifier, tint = color)
}

@Composable
fun IconMic(color: Color, modifier: Modifier = Modifier.size(20.dp)) {
    Icon(buildIcon(arrayOf(
        VectorPath("M12 3a3 3 0 0 0-3 3v6a3 3 0 0 0 6 0V6a3 3 0 0 0-3-3Z"),
        VectorPath("M6 11.5a6 6 0 0 0 12 0M12 17.5V21M8.5 21h7"),
    ), color), null, modifier, tint = color)
}

@Composable
fun IconBag(color: Color, modifier: Modifier = Modifier.size(20.dp)) {
    Icon(buildIcon(arrayOf(
        VectorPath("M5 8h14l-1 12H6Z"),
        VectorPath("M9 8V6.5a3 3 0 0 1 6 0V8"),
    ), color), null, modifier, tint = color)
}

// Речевой пузырь; размер по умолчанию 24dp
@Composable
fun IconChat(color: Color, modifier: Modifier = Modifier.size(24.dp)) {
    // The bubble's tail runs from (5,19) to the corner (2,22) and then up the left edge.
    Icon(buildIcon(arrayOf(
        VectorPath("M20 11.5a7.5 7.5 0 0 1-7.5 7.5H5l-3 3V11.5A7.5 7.5 0 0 1 9.5 4h3a7.5 7.5 0 0 1 7.5 7.5Z"),
        VectorPath("M7 10h8M7 14h5"),
    ), color), null, modifier, tint = color)
}
