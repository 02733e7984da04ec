package pro.lorsavel.app.data

/**
 * Access rule for cartoon films. Two signals, and BOTH are
 * honoured:
 *
 *   1. `type: "cartoon"` — the film type recorded against the film;
 *   2. `fullPlusOnly: true` — restricts the film to subscribers even
 *      when its type is not "cartoon".
 *
 * Either signal alone is enough to restrict the film.
 */
object CartoonAccess {

    /** If a film is restricted by either signal — "cartoon" film type or
     *  the subscriber-only flag. */
    fun restricted(filmType: String, fullPlusOnly: Boolean): Boolean =
        fullPlusOnly || filmType == "cartoon"

    /**
     * Whether the film can be opened. A restricted film is reachable only
     * when online and with access; offline never opens it.
     */
    fun allowed(filmType: String, fullPlusOnly: Boolean, access: Boolean, online: Boolean): Boolean =
        !restricted(filmType, fullPlusOnly) || (online && access)

    /** Message shown for a restricted film: the section is subscription-only. */
    const val MESSAGE = "Диафильмы из этого раздела доступны только по подписке «Диафильм+»"
}
