/*
 * Holds two cached composable lambdas that each render only the blog intro, one for a lazy grid
 * item and one for a lazy list item. Each body calls BlogIntro inside optional trace events, or
 * skips to its group end when its change flags allow. Neither body reads its item scope, so each
 * wrapper is built once when the object initializes and is shared by every caller.
 */
package pro.lorsavel.app.blog

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal object ComposableSingletonsBlogScreenKt {
    private val lambda677262903Body = fun(item: LazyGridItemScope, composer: Composer, changed: Int) {
        sourceInformation(composer, "C162@7809L11:BlogScreen.kt#8g9hum")
        // Only bits 1 and 16 of changed matter here: with changed = 16, the first argument is
        // false and the second is 0.
        if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(677262903, changed, -1, "pro.lorsavel.app.blog.ComposableSingletons\$BlogScreenKt.lambda\$677262903.<anonymous> (BlogScreen.kt:162)")
            }
            BlogIntro(composer, 0)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }

    @Suppress("UNCHECKED_CAST")
    internal val `lambda$677262903`: Function3<LazyGridItemScope, Composer, Int, Unit> =
        composableLambdaInstance(677262903, false, lambda677262903Body) as Function3<LazyGridItemScope, Composer, Int, Unit>

    /**
     * Same as the grid body except for the list item scope type and its own key.
     */
    private val lambda482495937Body = fun(item: LazyItemScope, composer: Composer, changed: Int) {
        sourceInformation(composer, "C177@8567L11:BlogScreen.kt#8g9hum")
        if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(482495937, changed, -1, "pro.lorsavel.app.blog.ComposableSingletons\$BlogScreenKt.lambda\$482495937.<anonymous> (BlogScreen.kt:177)")
            }
            BlogIntro(composer, 0)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }

    @Suppress("UNCHECKED_CAST")
    internal val `lambda$482495937`: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(482495937, false, lambda482495937Body) as Function3<LazyItemScope, Composer, Int, Unit>
}
