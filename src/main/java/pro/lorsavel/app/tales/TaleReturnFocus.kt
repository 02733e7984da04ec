/*
 * Holds one process-wide mutable flag, false until set, shared by all callers.
 */
package pro.lorsavel.app.tales

/** A pending "refocus when I return" request flag. */
object TaleReturnFocus {
    var pending = false
}
