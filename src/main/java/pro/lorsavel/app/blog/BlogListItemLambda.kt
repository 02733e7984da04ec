/*
 * Renders one row of a lazy blog list. It looks up the post at the given index and gives the row a
 * focus requester when that post equals the first element of posts. It hands PostCard a click
 * callback that opens the post. The change flags for scope and index decide whether the body runs
 * or the group is skipped. The click lambda is cached in the composer so it is rebuilt only when
 * onOpen or the post changes.
 */
package pro.lorsavel.app.blog

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import pro.lorsavel.app.data.BlogPost

class BlogListItemLambda(
    private val items: List<BlogPost>,
    private val posts: List<BlogPost>,
    private val firstFocus: FocusRequester,
    private val onOpen: (BlogPost) -> Unit
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var dirty = changed
        // When the caller has not settled scope's change bits, the composer is asked and 4
        // (changed) or 2 (unchanged) is recorded; index does the same below with 32 and 16.
        if ((changed and 6) == 0) {
            dirty = dirty or (if (composer.changed(scope)) 4 else 2)
        }
        if ((changed and 48) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // With changed = 0 and both values unchanged, dirty is 18, and 18 and 147 is 18, not 146,
        // so the first argument is true; it turns false only when the caller also set bit 128 and
        // left bit 1 clear.
        if (composer.shouldExecute((dirty and 147) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            val post = items[index]
            composer.startReplaceGroup(-1166302324)
            sourceInformation(composer, "CN(post)*184@8941L16,179@8667L290:BlogScreen.kt#8g9hum")
            // Only the first post receives the initial focus
            val modifier: Modifier = if (post == posts.firstOrNull()) {
                Modifier.focusRequester(firstFocus)
            } else {
                Modifier
            }
            sourceInformationMarkerStart(composer, -1423087483, "CC(remember):BlogScreen.kt#9igjgp")
            // A non-short-circuit or makes both changed checks run every time, so the composer
            // records both values.
            val invalid = composer.changed(onOpen) or composer.changed(post)
            var remembered = composer.rememberedValue()
            if (invalid || remembered == Composer.Empty) {
                remembered = { onOpen(post) }
                composer.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = remembered as () -> Unit
            sourceInformationMarkerEnd(composer)
            PostCard(post, false, modifier, onClick, composer, 48, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Nothing changed and skipping was allowed, so the card emitted earlier stays as it
            // is.
            composer.skipToGroupEnd()
        }
    }
}
