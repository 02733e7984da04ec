/*
 * Volatile fields make one thread's latest write visible to all threads.
 */
package pro.lorsavel.app.filmcard

// Общий на весь процесс кэш: число и обложки.
internal object PlusPromoData {
    /**
     * null means the count is not yet known.
     */
    @Volatile var count: Int? = null
    @Volatile var covers: List<String> = emptyList()
}
