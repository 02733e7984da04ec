/*
 * Holds one shared composable lambda that renders a removal prompt in Ink color.
 */
package pro.lorsavel.app.colorings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import pro.lorsavel.app.ui.Ink

/**
 * Being an object, the lambda is created once and reused.
 */
internal object ComposableSingletons {
    // Text asking whether to remove this coloring from the filmstrip.
    val removeColoringPrompt: @Composable () -> Unit = {
        Text(text = "Убрать эту раскраску из диафильма?", color = Ink)
    }
}
