/*
 * Lists the icons a key can show: record, stop, append, redo, play.
 */
package pro.lorsavel.app.voice

internal enum class KeyIcon { Rec, Stop, Append, Redo, Play }
