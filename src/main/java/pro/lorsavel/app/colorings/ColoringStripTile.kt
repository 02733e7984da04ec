/*
 * Draws one tappable tile for a coloring sheet in a lazy list, taking the sheet from items by
 * index. A shared selected-id state sets the tile's border and is written when the tile is tapped.
 * Reading the refresh counter during composition passes its value to ColoringPicture, so bumping
 * the counter recomposes the tile.
 */
package pro.lorsavel.app.colorings

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.lorsavel.app.ui.beam
import pro.lorsavel.app.ui.ink
import pro.lorsavel.app.ui.line

class ColoringStripTile(
    private val items: List<Any?>,
    private val compact: Boolean,
    private val selectedId: MutableState<String?>,
    private val refresh: MutableIntState
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws ClassCastException if the element at this index is not a ColoringSheet.
        val sheet: ColoringSheet = items[index] as ColoringSheet
        // The selected sheet gets a 2dp beam border and the others a 1dp line border. A null
        // selection matches no sheet, because equals(null) is false. Compact mode narrows the tile
        // from 96dp to 88dp.
        val modifier: Modifier = Modifier.width(if (compact) 88.dp else 96.dp).clip(RoundedCornerShape(14.dp)).border(
            if (sheet.id.equals(selectedId.value)) 2.dp else 1.dp,
            if (sheet.id.equals(selectedId.value)) beam else line,
            RoundedCornerShape(14.dp)
        )
        // Selects this sheet when the tile is tapped
        val onClick = remember(selectedId, sheet) { SelectColoringAction(sheet, selectedId) }
        Column(
            modifier = modifier.clickable(onClick = onClick).padding(5.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The description is, for example, "Раскраска 7, по подписке" for locked sheet 7.
            ColoringPicture(
                sheet.preview,
                refresh.intValue,
                "Раскраска " + sheet.number + (if (sheet.locked) ", по подписке" else ""),
                Modifier.fillMaxWidth().height(if (compact) 44.dp else 58.dp)
            )
            // Pads the number to two digits, so 7 shows as "07" and 12 stays "12"; locked sheets
            // get a lock mark.
            Text(
                sheet.number.toString()
                    .padStart(2, '0') + (if (sheet.locked) " 🔒" else ""),
                color = ink,
                fontSize = 12.sp
            )
        }
    }
}
