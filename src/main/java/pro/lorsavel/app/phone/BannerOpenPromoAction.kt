/*
 * Holds one MainActivity and can be passed anywhere a (PromoTarget) -> Unit callback is expected.
 */
package pro.lorsavel.app.phone

import pro.lorsavel.app.promos.PromoTarget

/** Передаёт выбранную цель рекламы в [MainActivity.openPromo]. */
internal class BannerOpenPromoAction(private val activity: MainActivity) : (PromoTarget) -> Unit {
    override fun invoke(target: PromoTarget) {
        activity.openPromo(target)
    }
}
