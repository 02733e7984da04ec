/*
 * Stand-in for the app's backend, for tests and local runs: the cabinet's routes — sign-in by an
 * e-mail code (no mail is sent: the code is kept in CabinetStore.emailCodes, where a test reads
 * it), TV sign-in by a code confirmed on a small web page, the account's devices, family sharing
 * with an invite page, Диафильм+ stats, and the money routes. The money routes only make pay links
 * to the pay/<id> page, which says payment is not possible here: balance and subscription change
 * only where test code sets them. Shapes follow the app's DTOs (AuthResponse, TvStartResponse,
 * TvPollResponse, DevicesResponse, FamilyState, PayLinkResponse, CancelSubResponse, PlusStats).
 */
package stubs

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.WeakHashMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

class Device(val id: String, val label: String, val firstSeen: Long = nowSeconds(), var lastSeen: Long = nowSeconds())

class TvLogin(val code: String, val deviceId: String?, val expires: Long, var token: String? = null, var userId: Long? = null)

class PaidSlot(val subscriptionId: String, var paidUntil: Long, var cancelled: Boolean = false)

class Family(val ownerId: Long) {
    val members = LinkedHashSet<Long>()
    val slots = ArrayList<PaidSlot>()
    var inviteToken: String? = null
}

/** A pay link made by a money route; it is never paid here. */
class Payment(val id: Int, val userId: Long, val kind: String, val amount: Int, val target: String)

/** What the cabinet routes keep beside StubState; all access under synchronized(state). */
class CabinetStore {
    /** e-mail → the last code sent to it (the stand-in's "mail"). */
    val emailCodes = HashMap<String, String>()
    /** user id → device id → device */
    val devices = HashMap<Long, LinkedHashMap<String, Device>>()
    /** token → device id it was issued to */
    val tokenDevice = HashMap<String, String>()
    val tvLogins = HashMap<String, TvLogin>()
    /** owner id → family */
    val families = HashMap<Long, Family>()
    val payments = ArrayList<Payment>()
}

private val stores = WeakHashMap<StubState, CabinetStore>()
val StubState.cabinet: CabinetStore get() = synchronized(stores) { stores.getOrPut(this) { CabinetStore() } }

const val DEVICE_LIMIT = 5
const val SLOT_PRICE = 190
private val PLAN_PRICES = mapOf("month" to 390, "year" to 3900, "3year" to 9900)

fun Router.cabinetRoutes(state: StubState) {
    val store = state.cabinet

    post("api/auth/email/request") { c ->
        val email = c.str("email").trim().lowercase()
        if (!email.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))) throw HttpError(400, "Проверьте адрес почты")
        store.emailCodes[email] = sendCode(state, email)
        Reply.json(buildJsonObject { put("ok", true) })
    }

    post("api/auth/email/verify") { c ->
        val user = checkCode(state, c.str("email"), c.str("code"))
        // The calling guest's favourites, ratings and purchases move to the account.
        c.user?.takeIf { it.isGuest && it !== user }?.let { g ->
            user.favorites += g.favorites; user.purchased += g.purchased
            g.ratings.forEach { (k, v) -> user.ratings.putIfAbsent(k, v) }
        }
        val token = signIn(state, user, c.str("device_id").ifBlank { null }, c.headers.getFirst("User-Agent"))
        Reply.json(buildJsonObject { put("token", token); put("user", meJson(user)) })
    }

    post("api/auth/tv/start") { c ->
        val code = (1..6).map { "0123456789"[state.newToken().take(2).toInt(16) % 10] }.joinToString("")
        store.tvLogins[code] = TvLogin(code, c.query("device_id"), nowSeconds() + 600)
        Reply.json(buildJsonObject {
            put("code", code); put("url", "${base(c)}tv?code=$code"); put("expires_in", 600)
        })
    }

    get("api/auth/tv/poll", Auth.IGNORE) { c ->
        val tv = store.tvLogins[c.query("code").orEmpty()] ?: throw HttpError(404, "Код не найден")
        val user = tv.userId?.let(state.users::get)
        Reply.json(buildJsonObject {
            when {
                tv.token != null && user != null -> { put("status", "ok"); put("token", tv.token); put("user", meJson(user)) }
                tv.expires < nowSeconds() -> put("status", "expired")
                else -> put("status", "pending")
            }
        })
    }

    // The page the TV's QR leads to: an e-mail, then the code sent to it, confirms the TV.
    emailPages(state, "tv", { c -> c.form("tv").ifBlank { c.query("code").orEmpty() } }) { key, user, ua ->
        val tv = store.tvLogins[key]?.takeIf { it.expires >= nowSeconds() } ?: throw HttpError(410, "Код устарел")
        tv.userId = user.id
        tv.token = signIn(state, user, tv.deviceId, ua)
        "Телевизор вошёл в аккаунт ${user.email}."
    }

    get("api/me/devices", Auth.REQUIRED) { c ->
        val list = store.devices[c.requireUser().id].orEmpty().values
        Reply.json(buildJsonObject {
            put("devices", JsonArray(list.map { d ->
                buildJsonObject { put("device_id", d.id); put("label", d.label); put("first_seen", d.firstSeen); put("last_seen", d.lastSeen) }
            }))
            put("limit", DEVICE_LIMIT)
        })
    }

    post("api/me/devices/{id}/forget", Auth.REQUIRED) { c ->
        val user = c.requireUser()
        val id = c.param("id")
        store.devices[user.id]?.remove(id) ?: throw HttpError(404, "Устройство не найдено")
        // The device's sessions end: its tokens answer 401 from now on.
        store.tokenDevice.filterValues { it == id }.keys.filter { state.tokens[it] == user.id }.forEach {
            state.tokens.remove(it); store.tokenDevice.remove(it)
        }
        Reply.json(buildJsonObject { put("ok", true) })
    }

    get("api/family", Auth.REQUIRED) { c -> Reply.json(familyJson(state, c.requireUser(), base(c))) }

    post("api/family/invite", Auth.REQUIRED) { c ->
        val owner = c.requireUser()
        val fam = store.families.getOrPut(owner.id) { Family(owner.id) }
        if (!owner.hasSub()) throw HttpError(403, "Пригласить можно при активной подписке")
        if (fam.members.size >= places(owner, fam)) throw HttpError(403, "Свободных мест нет")
        fam.inviteToken = state.newToken()
        Reply.json(buildJsonObject { put("invite_url", "${base(c)}family/join/${fam.inviteToken}") })
    }

    post("api/family/revoke", Auth.REQUIRED) { c ->
        store.families[c.requireUser().id]?.inviteToken = null
        Reply.json(buildJsonObject { put("ok", true) })
    }

    post("api/family/remove", Auth.REQUIRED) { c ->
        val fam = store.families[c.requireUser().id]
        val member = fam?.members?.mapNotNull(state.users::get)?.firstOrNull { it.email == c.str("email").trim().lowercase() }
            ?: throw HttpError(404, "Участник не найден")
        fam.members.remove(member.id)
        Reply.json(buildJsonObject { put("ok", true) })
    }

    post("api/family/slot", Auth.REQUIRED) { c ->
        val owner = c.requireUser()
        if (!owner.hasSub()) throw HttpError(403, "Доплатное место — только при активной подписке")
        val link = payLink(state, c, owner, "family_slot", SLOT_PRICE, "")
        Reply.json(buildJsonObject { put("pay_url", link); put("price", SLOT_PRICE) })
    }

    post("api/family/slot/cancel", Auth.REQUIRED) { c ->
        val id = c.str("subscription_id")
        val slot = store.families[c.requireUser().id]?.slots?.firstOrNull { it.subscriptionId == id }
            ?: throw HttpError(404, "Место не найдено")
        slot.cancelled = true
        Reply.json(buildJsonObject { put("ok", true) })
    }

    // The invite page: the invited person confirms an e-mail and joins the owner's family.
    emailPages(state, "family/join", { c -> c.form("invite") }) { key, user, _ ->
        val fam = store.families.values.firstOrNull { it.inviteToken == key } ?: throw HttpError(410, "Приглашение отозвано")
        if (user.id == fam.ownerId) throw HttpError(400, "Это ваше приглашение")
        fam.members += user.id
        fam.inviteToken = null
        "Вы в семье ${state.users[fam.ownerId]?.email}."
    }

    post("api/topup", Auth.REQUIRED) { c ->
        val amount = (c.json()["amount"] as? JsonPrimitive)?.intOrNull ?: 0
        if (amount <= 0) throw HttpError(400, "Укажите сумму")
        Reply.json(payLinkJson(payLink(state, c, c.requireUser(), "topup", amount, ""), amount))
    }

    post("api/subscribe", Auth.REQUIRED) { c -> subscribe(state, c, "subscribe", setOf("3year")) }
    post("api/subscribe/recurring", Auth.REQUIRED) { c -> subscribe(state, c, "subscribe_recurring", setOf("month", "year")) }

    post("api/subscribe/cancel", Auth.REQUIRED) { c ->
        val user = c.requireUser()
        if (!user.hasSub() || !user.subAutoRenew) throw HttpError(400, "Автопродление не включено")
        user.subAutoRenew = false
        Reply.json(buildJsonObject { put("ok", true); put("paid_until", date(user.subUntil)) })
    }

    get("api/plus/stats") {
        Reply.json(buildJsonObject {
            put("hd_count", state.films.values.count { it.hasHd })
            put("video_count", state.films.values.count { it.videoUrl.isNotBlank() })
        })
    }
}

private fun Call.str(name: String): String = (json()[name] as? JsonPrimitive)?.contentOrNull.orEmpty()

private fun Call.form(name: String): String = parseQuery(body.decodeToString())[name].orEmpty()

private fun base(c: Call) = "http://${c.headers.getFirst("Host")}/"

private fun date(unix: Long): String = SimpleDateFormat("dd.MM.yyyy", Locale("ru")).format(Date(unix * 1000))

private fun sendCode(state: StubState, email: String): String =
    (state.newToken().take(4).toLong(16) % 10000).toString().padStart(4, '0').also { state.cabinet.emailCodes[email] = it }

/** The account of [email] when [code] is the one sent to it (one use); creates the account if new. */
private fun checkCode(state: StubState, email: String, code: String): User {
    val e = email.trim().lowercase()
    val sent = state.cabinet.emailCodes[e]
    if (sent == null || sent != code.trim()) throw HttpError(400, "Неверный код")
    state.cabinet.emailCodes.remove(e)
    return state.users.values.firstOrNull { it.email == e } ?: state.newUser(e)
}

/** A new token for [user], bound to [deviceId] (registered among the user's devices) when given. */
private fun signIn(state: StubState, user: User, deviceId: String?, userAgent: String?): String {
    val token = state.issueToken(user)
    if (deviceId != null) {
        val label = userAgent?.substringAfterLast("; ", "")?.substringBefore(")")?.ifBlank { null } ?: deviceId
        state.cabinet.devices.getOrPut(user.id) { LinkedHashMap() }.getOrPut(deviceId) { Device(deviceId, label) }.lastSeen = nowSeconds()
        state.cabinet.tokenDevice[token] = deviceId
    }
    return token
}

/** Places in the owner's family: one free with a subscription, plus the live paid slots. */
private fun places(owner: User, fam: Family): Int =
    (if (owner.hasSub()) 1 else 0) + fam.slots.count { !it.cancelled && it.paidUntil > nowSeconds() }

private fun familyJson(state: StubState, user: User, base: String) = buildJsonObject {
    val store = state.cabinet
    val ownerFam = store.families.values.firstOrNull { user.id in it.members }
    if (ownerFam != null) {
        val owner = state.users.getValue(ownerFam.ownerId)
        put("role", "member"); put("owner", owner.email); put("active", owner.hasSub()); put("until", owner.subUntil)
        return@buildJsonObject
    }
    val fam = store.families[user.id] ?: Family(user.id)
    val free = if (user.hasSub()) (1 - fam.members.size).coerceAtLeast(0) else 0
    put("role", "owner")
    put("active", user.hasSub())
    put("until", user.subUntil)
    put("members", JsonArray(fam.members.mapNotNull(state.users::get).map { buildJsonObject { put("email", it.email) } }))
    put("free_left", free)
    put("can_invite", user.hasSub() && fam.members.size < places(user, fam))
    put("has_sub", user.hasSub())
    put("paid_slots", JsonArray(fam.slots.map { s ->
        buildJsonObject {
            put("subscription_id", s.subscriptionId); put("paid_until", date(s.paidUntil))
            put("status", if (s.cancelled) "cancelled" else "active")
        }
    }))
    put("slot_price", SLOT_PRICE)
    put("invite_url", fam.inviteToken?.let { JsonPrimitive("${base}family/join/$it") } ?: JsonNull)
}

private fun payLink(state: StubState, c: Call, user: User, kind: String, amount: Int, target: String): String {
    val p = Payment(state.cabinet.payments.size + 1, user.id, kind, amount, target)
    state.cabinet.payments += p
    return "${base(c)}pay/${kind}-${p.id}"
}

private fun payLinkJson(link: String, price: Int) = buildJsonObject { put("pay_url", link); put("short_url", link); put("price", price) }

private fun subscribe(state: StubState, c: Call, kind: String, periods: Set<String>): Reply {
    val period = c.str("period")
    if (period !in periods) throw HttpError(400, "Нет такого тарифа: $period")
    val price = PLAN_PRICES.getValue(period)
    return Reply.json(payLinkJson(payLink(state, c, c.requireUser(), kind, price, period), price))
}

/**
 * Two small pages under [path]: GET shows an e-mail form, POST [path]/send mails a code (kept in
 * emailCodes) and asks for it, POST [path]/confirm checks it and runs [onConfirmed] with the key
 * ([key] reads it from the form or the query) and the account; its text is the answer page.
 */
private fun Router.emailPages(state: StubState, path: String, key: (Call) -> String, onConfirmed: (String, User, String?) -> String) {
    val field = if (path == "tv") "tv" else "invite"
    fun page(body: String) = Reply(200, "<html><body>$body</body></html>".toByteArray(), "text/html; charset=utf-8")
    fun hidden(k: String) = "<input type=hidden name=$field value='${k.filter { it.isLetterOrDigit() }}'>"
    val show: Handler = { c ->
        val k = if (path == "tv") key(c) else c.param("key")
        page("<form method=post action='/$path/send'>${hidden(k)}<p>Почта: <input name=email></p><button>Получить код</button></form>")
    }
    if (path == "tv") get(path, Auth.IGNORE, show) else get("$path/{key}", Auth.IGNORE, show)
    post("$path/send", Auth.IGNORE) { c ->
        val email = c.form("email").trim().lowercase()
        if (!email.contains('@')) throw HttpError(400, "Проверьте адрес почты")
        sendCode(state, email)
        page("<form method=post action='/$path/confirm'>${hidden(key(c))}<input type=hidden name=email value='${email.filter { it.isLetterOrDigit() || it in "@.-_+" }}'>" +
            "<p>Код из письма: <input name=code></p><button>Войти</button></form>")
    }
    post("$path/confirm", Auth.IGNORE) { c ->
        page("<p>" + onConfirmed(key(c), checkCode(state, c.form("email"), c.form("code")), c.headers.getFirst("User-Agent")) + "</p>")
    }
}
