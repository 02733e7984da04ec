/*
 * Stand-in for the app's backend, for tests and local runs: account routes — guest sign-in and the
 * caller's own account (the app's GuestAuthResponse and MeEnvelope/MeResponse).
 */
package stubs

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

fun Router.accountRoutes(state: StubState) {
    post("api/auth/guest", Auth.IGNORE) {
        Reply.json(buildJsonObject { put("token", state.newGuest()) })
    }

    get("api/me", Auth.REQUIRED) { c ->
        Reply.json(buildJsonObject { put("user", meJson(c.requireUser())) })
    }
}

/** The app's MeResponse for one user. */
fun meJson(u: User): JsonObject = buildJsonObject {
    put("id", u.id)
    put("favorites", strings(u.favorites.toList()))
    put("purchased", strings(u.purchased.toList()))
    put("family_purchased", strings(u.familyPurchased.toList()))
    put("email", u.email)
    put("balance", u.balance)
    put("has_sub", u.hasSub())
    put("sub_until", u.subUntil)
    put("site_sub_active", u.subAutoRenew && u.hasSub())
    putJsonObject("linked") { put("tg", JsonNull) }
}
