/*
 * Private enum of three icon kinds, usable only within this file.
 */
package pro.lorsavel.app.ui

private enum class Glyph {
    Download,
    Done,
    Trash,
}
