/*
 * What the colouring export screen (TaleColoringExportScreen) works on: a tale's meta and its
 * colouring pages; and whether it runs on a TV, false unless a caller provides it.
 */
package pro.lorsavel.app.tales

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

data class ActiveTale(val meta: TaleMeta, val pages: List<String>)

val LocalIsTv: ProvidableCompositionLocal<Boolean> = compositionLocalOf { false }
