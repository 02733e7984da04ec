/*
 * Volatile, so a flag set on any thread is seen everywhere.
 */
package pro.lorsavel.app.filmcard

// Признак ТВ-клиента; выставляется снаружи.
internal object PreviewSize {
    @Volatile var tv: Boolean = false
}
