/*
 * Decides whether the discussion card is offered when playback ends.
 */
package pro.lorsavel.app.discussion

/** Когда показывать карточку обсуждения. */
object DiscussionPolicy {
    /**
     * Example: with total 5, only index 4 qualifies, and only if this is not a preview and the
     * card was not already offered.
     */
    @JvmStatic
    fun offerAtEnd(
        isTv: Boolean,
        preview: Boolean,
        total: Int,
        index: Int,
        alreadyOffered: Boolean,
    ): Boolean =
        !preview && total > 0 && index == total - 1 && !alreadyOffered
}
