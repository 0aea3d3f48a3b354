// Stand-in for the game's Supabase backend (auth + RPC), in memory, for tests and the start; not the real server.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Instant
import java.time.LocalDate
import java.util.Calendar
import java.util.Random
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * In-memory Supabase: `/auth/v1/signup`, `/auth/v1/token` and `/rest/v1/rpc/NAME`.
 * All state is guarded by one lock.
 */
class SupabaseStandIn : AutoCloseable {

    private class Account(val id: String, val email: String, val password: String, val nickname: String, val confirmed: Boolean) {
        var points = 1000L
        var totalEarned = 0L
        var spinCount = 0
        var bonusDay: LocalDate? = null // local date of the last daily bonus
    }

    private class Bet(val id: String, val userId: String, val sector: Int, val stake: Long)
    private class Round(val id: Long, val slotTime: Long) {
        val bets = mutableListOf<Bet>()
        val winners = JSONArray()
        val payouts = mutableMapOf<String, Long>() // user id -> payout
        var winningSector = -1
        var drawnAt = 0L
    }

    private class Token(val userId: String, val expiresAt: Long)
    private class Withdrawal(val id: String, val userId: String, val points: Long, val qq: String, val createdAt: String)

    /** Thrown to answer with an error status and JSON body. */
    private class Refusal(val code: Int, val body: JSONObject) : Exception()

    private val lock = Any()
    private val random = Random()
    private var server: HttpServer? = null

    private val accounts = mutableMapOf<String, Account>() // by lower-case email
    private val accessTokens = mutableMapOf<String, Token>()
    private val refreshTokens = mutableMapOf<String, String>() // refresh token -> user id
    private val settled = mutableListOf<Round>() // oldest first
    private val withdrawals = mutableListOf<Withdrawal>() // oldest first
    private var nextRoundId = 1L
    private var openRound = Round(nextRoundId++, nextSlotAfter(System.currentTimeMillis()))

    private var jackpotPool = BASE_POOL
    private var jackpotFailures = 0L
    private var hitCount = 0
    private var lastWinAmount = 0L
    private var lastWinner = ""

    /** Base address, "http://127.0.0.1:<port>"; only valid after [start]. */
    val url: String
        get() = "http://127.0.0.1:${checkNotNull(server) { "not started" }.address.port}"

    /** When true, sign-up creates an unconfirmed user and returns no session. */
    @Volatile var confirmEmail: Boolean = false

    /** Test hook: the next slot_spin shows these 3 symbols, then it is reset to null. */
    @Volatile var nextSymbols: List<String>? = null

    /** Binds on 127.0.0.1 at a free port. */
    fun start(): SupabaseStandIn {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        return this
    }

    override fun close() {
        server?.stop(0)
        server = null
    }

    /** Settles the open round now ([sector] or random 0..7) and opens the next one. */
    fun settleNow(sector: Int? = null) {
        synchronized(lock) {
            val r = openRound
            settle(r, sector ?: random.nextInt(SECTORS), System.currentTimeMillis())
            openRound = Round(nextRoundId++, nextSlotAfter(r.slotTime))
        }
    }

    // --- HTTP ---

    private fun handle(ex: HttpExchange) {
        var code = 200
        val text = try {
            val raw = ex.requestBody.use { it.readBytes().toString(Charsets.UTF_8) }
            val body = if (raw.isBlank()) JSONObject() else JSONObject(raw)
            synchronized(lock) { route(ex, body) }
        } catch (e: Refusal) {
            code = e.code
            e.body.toString()
        } catch (e: Exception) {
            code = 500
            JSONObject().put("message", e.toString()).toString()
        }
        val bytes = text.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    /**
     * Requests are routed by path alone: the HTTP method is ignored and no apikey header is
     * required, unlike Supabase, which refuses requests that lack an API key.
     */
    private fun route(ex: HttpExchange, body: JSONObject): String {
        val now = System.currentTimeMillis()
        settleDue(now)
        val path = ex.requestURI.path
        val grant = ex.requestURI.query.orEmpty().split('&')
            .firstOrNull { it.startsWith("grant_type=") }?.substringAfter('=')
        return when {
            path == "/auth/v1/signup" -> signUp(body, now)
            path == "/auth/v1/token" && grant == "password" -> signIn(body, now)
            path == "/auth/v1/token" && grant == "refresh_token" -> refresh(body, now)
            path.startsWith(RPC) -> rpc(path.removePrefix(RPC), body, caller(ex, now), now)?.toString() ?: "null"
            else -> throw Refusal(404, JSONObject().put("message", "Not found"))
        }
    }

    // --- auth ---

    private fun signUp(body: JSONObject, now: Long): String {
        val email = body.optString("email").trim().lowercase()
        val password = body.optString("password")
        if (accounts.containsKey(email)) fail(400, "msg", "User already registered")
        if (password.length < 6) fail(400, "msg", "Password should be at least 6 characters")
        val nickname = body.optJSONObject("data")?.optString("nickname").orEmpty()
        val a = Account(UUID.randomUUID().toString(), email, password, nickname, confirmed = !confirmEmail)
        accounts[email] = a
        return if (a.confirmed) session(a, now).toString() else userJson(a).toString()
    }

    private fun signIn(body: JSONObject, now: Long): String {
        val a = accounts[body.optString("email").trim().lowercase()]
        if (a == null || a.password != body.optString("password")) {
            throw Refusal(400, JSONObject().put("error", "invalid_grant").put("error_description", "Invalid login credentials"))
        }
        if (!a.confirmed) fail(400, "error_description", "Email not confirmed")
        return session(a, now).toString()
    }

    private fun refresh(body: JSONObject, now: Long): String {
        val userId = refreshTokens.remove(body.optString("refresh_token"))
            ?: fail(400, "error_description", "Invalid Refresh Token: Refresh Token Not Found")
        return session(accounts.values.first { it.id == userId }, now).toString()
    }

    private fun session(a: Account, now: Long): JSONObject {
        // The access token is a random UUID that is only looked up in memory, unlike Supabase,
        // which issues a signed JWT that clients can decode.
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        accessTokens[access] = Token(a.id, now + TOKEN_SECONDS * 1000)
        refreshTokens[refresh] = a.id
        return JSONObject().put("access_token", access).put("refresh_token", refresh)
            .put("token_type", "bearer").put("expires_in", TOKEN_SECONDS).put("user", userJson(a))
    }

    private fun userJson(a: Account) = JSONObject().put("id", a.id).put("email", a.email)
        .put("user_metadata", JSONObject().put("nickname", a.nickname))

    private fun caller(ex: HttpExchange, now: Long): Account {
        val header = ex.requestHeaders.getFirst("Authorization").orEmpty()
        val token = accessTokens[header.removePrefix("Bearer ").trim()]
            ?: fail(401, "message", "invalid JWT")
        if (token.expiresAt <= now) fail(401, "message", "JWT expired")
        return accounts.values.first { it.id == token.userId }
    }

    // --- RPC ---

    private fun rpc(name: String, p: JSONObject, me: Account, now: Long): Any? = when (name) {
        "current_state" -> {
            val mine = openRound.bets.filter { it.userId == me.id }
            val total = openRound.bets.sumOf { it.stake }
            JSONObject().put("slot_time", iso(openRound.slotTime)).put("round_id", openRound.id)
                .put("total_stake", total).put("prize_pool", total - total / 10)
                .put("participants", openRound.bets.map { it.userId }.distinct().size)
                .put("my_bets", JSONArray(mine.map { JSONObject().put("id", it.id).put("sector", it.sector).put("stake", it.stake) }))
                .put("points", me.points).put("total_earned", me.totalEarned).put("spin_count", me.spinCount)
                .put("bets_used", mine.size).put("bets_left", MAX_BETS - mine.size)
                .put("can_claim_bonus", me.bonusDay != LocalDate.now())
        }
        "place_bet" -> {
            val sector = p.optInt("p_sector", -1)
            val stake = p.optLong("p_stake", 0)
            if (sector !in 0 until SECTORS || stake <= 0) fail(400, "message", "投注参数不正确")
            if (openRound.bets.count { it.userId == me.id } >= MAX_BETS) fail(400, "message", "本期最多投注 $MAX_BETS 注")
            if (me.points < stake) fail(400, "message", "积分不足")
            me.points -= stake
            val bet = Bet(UUID.randomUUID().toString(), me.id, sector, stake)
            openRound.bets += bet
            JSONObject().put("id", bet.id).put("round_id", openRound.id).put("points", me.points)
        }
        "recent_rounds" -> JSONArray(settled.asReversed().take(limit(p)).map { roundJson(it, me) })
        "round_result" -> settled.firstOrNull { it.id == p.optLong("p_round", -1) }?.let { roundJson(it, me) }
        "claim_daily_bonus" -> {
            val today = LocalDate.now()
            val claimed = me.bonusDay != today
            if (claimed) {
                me.bonusDay = today
                me.points += DAILY_BONUS
            }
            JSONObject().put("points", me.points).put("claimed", claimed)
        }
        "claim_spin_reward" -> {
            val granted = p.optLong("p_points", 0).coerceAtLeast(0)
            me.points += granted
            me.totalEarned += granted
            me.spinCount++
            JSONObject().put("granted", granted).put("points", me.points)
        }
        "slot_spin" -> spin(me)
        "slot_jackpot_info" -> JSONObject().put("pool", jackpotPool).put("base_pool", BASE_POOL)
            .put("failures", jackpotFailures).put("growth", GROWTH).put("hit_count", hitCount)
            .put("last_win_amount", lastWinAmount).put("last_winner", lastWinner)
        "request_withdrawal" -> {
            val points = p.optLong("p_points", 0)
            if (points < MIN_WITHDRAWAL) fail(400, "message", "提现最少 $MIN_WITHDRAWAL 积分")
            if (points > me.points) fail(400, "message", "积分不足，无法提现")
            me.points -= points
            val w = Withdrawal(UUID.randomUUID().toString(), me.id, points, p.optString("p_qq"), iso(now))
            withdrawals += w
            JSONObject().put("id", w.id).put("status", "pending").put("applied", points)
                .put("points", me.points).put("qq", w.qq)
        }
        "my_withdrawals" -> JSONArray(
            withdrawals.asReversed().filter { it.userId == me.id }.take(limit(p)).map {
                JSONObject().put("points", it.points).put("qq", it.qq).put("status", "pending").put("created_at", it.createdAt)
            }
        )
        else -> fail(404, "message", "Could not find the function $name")
    }

    private fun spin(me: Account): JSONObject {
        if (me.points < SPIN_COST) fail(400, "message", "积分不足，无法转动")
        val s = nextSymbols?.also { nextSymbols = null } ?: List(3) { SYMBOLS[random.nextInt(SYMBOLS.size)] }
        val jackpot = s.all { it == "7" }
        val triple = s[0] == s[1] && s[1] == s[2]
        val pair = s.distinct().size == 2
        val payout = when {
            jackpot -> jackpotPool
            triple -> SPIN_COST * 10
            pair -> SPIN_COST * 2
            else -> 0L
        }
        if (jackpot) {
            jackpotPool = BASE_POOL
            jackpotFailures = 0
            hitCount++
            lastWinAmount = payout
            lastWinner = me.nickname
        } else {
            jackpotFailures++
            jackpotPool += GROWTH
        }
        me.points += payout - SPIN_COST
        me.totalEarned += payout
        me.spinCount++
        return JSONObject().put("s1", s[0]).put("s2", s[1]).put("s3", s[2])
            .put("payout", payout).put("cost", SPIN_COST).put("triple", triple).put("pair", pair)
            .put("points", me.points).put("jackpot", jackpot).put("jackpot_amount", if (jackpot) payout else 0L)
            .put("jackpot_pool", jackpotPool).put("jackpot_failures", jackpotFailures)
    }

    // --- rounds ---

    private fun settleDue(now: Long) {
        while (openRound.slotTime <= now) {
            val r = openRound
            settle(r, random.nextInt(SECTORS), now)
            openRound = Round(nextRoundId++, nextSlotAfter(maxOf(now, r.slotTime)))
        }
    }

    private fun settle(r: Round, sector: Int, now: Long) {
        val total = r.bets.sumOf { it.stake }
        val prizePool = total - total / 10
        val stakeBy = LinkedHashMap<String, Long>()
        val hitBy = LinkedHashMap<String, Long>()
        for (b in r.bets) {
            stakeBy[b.userId] = (stakeBy[b.userId] ?: 0L) + b.stake
            if (b.sector == sector) hitBy[b.userId] = (hitBy[b.userId] ?: 0L) + b.stake
        }
        val totalHit = hitBy.values.sum()
        for ((userId, hit) in hitBy) {
            val payout = prizePool * hit / totalHit
            val a = accounts.values.first { it.id == userId }
            a.points += payout
            a.totalEarned += payout
            r.payouts[userId] = payout
            r.winners.put(
                JSONObject().put("user_id", userId).put("nickname", a.nickname)
                    .put("stake", stakeBy[userId]).put("hit_stake", hit).put("payout", payout)
            )
        }
        r.winningSector = sector
        r.drawnAt = now
        settled += r
    }

    private fun roundJson(r: Round, me: Account): JSONObject {
        val total = r.bets.sumOf { it.stake }
        return JSONObject().put("round_id", r.id).put("slot_time", iso(r.slotTime))
            .put("winning_sector", r.winningSector).put("participants", r.bets.map { it.userId }.distinct().size)
            .put("bet_count", r.bets.size).put("total_stake", total)
            .put("platform_cut", total / 10).put("prize_pool", total - total / 10)
            .put("winners", r.winners).put("drawn_at", iso(r.drawnAt))
            .put("my_stake", r.bets.filter { it.userId == me.id }.sumOf { it.stake })
            .put("my_payout", r.payouts[me.id] ?: 0L)
    }

    /** First draw slot (local 12:00, 18:00, 21:00) strictly after [t]. */
    private fun nextSlotAfter(t: Long): Long {
        for (day in 0..1) for (hour in DRAW_HOURS) {
            val c = Calendar.getInstance().apply { timeInMillis = t; add(Calendar.DAY_OF_MONTH, day) }
            c.set(Calendar.HOUR_OF_DAY, hour)
            c.set(Calendar.MINUTE, 0)
            c.set(Calendar.SECOND, 0)
            c.set(Calendar.MILLISECOND, 0)
            if (c.timeInMillis > t) return c.timeInMillis
        }
        error("no draw slot after $t")
    }

    private fun limit(p: JSONObject) = p.optInt("p_limit", DEFAULT_LIMIT).coerceAtLeast(0)

    private fun iso(millis: Long) = Instant.ofEpochMilli(millis).toString()

    private fun fail(code: Int, key: String, message: String): Nothing =
        throw Refusal(code, JSONObject().put(key, message))

    private companion object {
        val SYMBOLS = listOf("🍒", "🍋", "🔔", "⭐", "7")
        val DRAW_HOURS = listOf(12, 18, 21)
        const val RPC = "/rest/v1/rpc/"
        const val SECTORS = 8
        const val MAX_BETS = 5
        const val TOKEN_SECONDS = 3600L
        const val DAILY_BONUS = 200L
        const val SPIN_COST = 10L
        const val BASE_POOL = 500L
        const val GROWTH = 20L
        const val MIN_WITHDRAWAL = 100L
        const val DEFAULT_LIMIT = 30
    }
}
