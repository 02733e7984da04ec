/*
 * Click handler that writes this sheet's id into the shared selected-id state.
 */
package pro.lorsavel.app.colorings

import androidx.compose.runtime.MutableState

class SelectColoringAction(
    private val sheet: ColoringSheet,
    private val selectedIdState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        selectedIdState.value = sheet.id
    }
}
