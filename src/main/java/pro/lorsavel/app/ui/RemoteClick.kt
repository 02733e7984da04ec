/*
 * Single shared slot for the action a remote press runs. It is null when nothing is registered.
 */
package pro.lorsavel.app.ui

/** Текущий обработчик нажатия, который вызывает пульт. */
internal object RemoteClick {
    var current: (() -> Unit)? = null
}
