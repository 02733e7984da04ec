/*
 * Holds two cached composable lambdas that each render only the blog intro, one for a lazy grid
 * item and one for a lazy list item. Neither body reads its item scope, so each lambda is built
 * once when the object initializes and is shared by every caller.
 */
package pro.lorsavel.app.blog

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsBlogScreenKt {
    internal val blogIntroGridItem: @Composable LazyGridItemScope.() -> Unit = { BlogIntro() }

    /**
     * Same as the grid body except for the list item scope type.
     */
    internal val blogIntroListItem: @Composable LazyItemScope.() -> Unit = { BlogIntro() }
}
