/*
 * Callback object that forwards each PromoTarget it receives to the same activity's openPromo.
 */
package pro.lorsavel.app.phone

import pro.lorsavel.app.promos.PromoTarget

internal class GlobeOpenPromoAction(private val activity: MainActivity) : (PromoTarget) -> Unit {
    override fun invoke(target: PromoTarget) {
        activity.openPromo(target)
    }
}
