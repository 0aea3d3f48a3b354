/*
 * Puts the server's remote procedure calls behind one singleton. Each method calls rpc on the
 * shared SupabaseApi client and reads the JSON reply with opt getters, which fall back to
 * defaults. The result goes into the volatile snapshot, which callers read instead of keeping
 * their own copies. init must run first, or api() throws RemoteException; isLoggedIn and
 * currentSession instead return false or null. refreshState and refreshRecent replace different
 * fields, while the bet, bonus, spin and withdrawal methods patch only the points and counters
 * they touch, so updatedAt marks the latest write of any field.
 */
package com.example.humantechnology.net

import android.content.Context
import android.util.Log

import com.example.humantechnology.model.Bet
import com.example.humantechnology.model.DrawResult
import com.example.humantechnology.model.WinnerShare

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

import org.json.JSONArray
import org.json.JSONObject

/**
 * 远程数据门面层：把 Supabase RPC 调用、JSON 解析、内存缓存全部收敛到这里。
 * 拉取入口为 [refreshState]、[refreshRecent]，结果缓存在 [snapshot]。
 */
object RemoteStore {

    /** 提现默认收款 QQ。 */
    const val WITHDRAW_QQ = "123456789"

    /** 提现最低积分。 */
    const val MIN_WITHDRAW_POINTS: Int = 100

    /** 内存中缓存的远程状态快照。 */
    data class Snapshot(
        val slotTime: Long = 0L,
        val roundId: String = "",
        val totalStake: Int = 0,
        val prizePool: Int = 0,
        val participants: Int = 0,
        val myBets: List<Bet> = emptyList(),
        val points: Int = 0,
        val totalEarned: Int = 0,
        val spinCount: Int = 0,
        val betsUsed: Int = 0,
        val betsLeft: Int = 5,
        val canClaimBonus: Boolean = true,
        val recent: List<DrawResult> = emptyList(),
        val updatedAt: Long = 0L
    )

    @Volatile private var client: SupabaseApi? = null
    /**
     * Written by refreshState, which sets it on a null reply and clears it on success, and by
     * setError and clearError; the other methods never change it.
     */
    @Volatile var lastError: String? = null
        private set

    /**
     * Double-checked init: the unlocked check skips the lock once a client exists, and the second
     * check inside synchronized stops two threads that both passed the first check from each
     * building a client. Only the application context is passed on, so no Activity is held by the
     * singleton.
     */
    fun init(context: Context) {
        if (client != null) return
        synchronized(this) {
            if (client == null) {
                client = SupabaseApi(context.applicationContext)
            }
        }
    }

    /**
     * Every remote method goes through here, so calling any of them before init fails with
     * RemoteException rather than a NullPointerException.
     */
    fun api(): SupabaseApi = client ?: throw RemoteException("远程服务未初始化")
    fun isLoggedIn(): Boolean = client?.isLoggedIn == true
    fun currentSession(): RemoteSession? = client?.current

    /**
     * The snapshot is reset to defaults so a following user does not see the previous user's
     * points or bets; lastError is left as it is.
     */
    fun logout() {
        client?.logout()
        snapshot = Snapshot()
    }

    fun clearError() { lastError = null }
    fun setError(message: String?) { lastError = message }

    // ——————————————————————— 拉取 ———————————————————————

    @Volatile var snapshot: Snapshot = Snapshot()
        private set

    /**
     * 一次 current_state RPC 拉取当前轮次、我的下注、积分、剩余次数等字段。
     * 服务端无返回时记录 [lastError] 并返回旧快照。
     */
    fun refreshState(): Snapshot {
        // If rpc returns null, the early return leaves the snapshot unchanged and only sets
        // lastError.
        val api = api()
        val state = api.rpc("current_state") ?: run {
            lastError = "服务端未返回状态"
            return snapshot
        }
        // Each bet in my_bets is stamped with this slot time because the items carry no round time
        // of their own; an unparseable slot_time gives 0.
        val nextSlot = parseTime(state.optString("slot_time"))
        // The bet items name no owner, so they are credited to the session user; without a
        // session, both the id and the name are empty strings.
        val sessionUid = api.current?.userId ?: ""
        val sessionName = api.current?.nickname ?: ""
        val myBetsArr = state.optJSONArray("my_bets") ?: JSONArray()
        // Entries that are not objects are dropped. createdAt is 0 because the reply holds no
        // creation time.
        val myBets = (0 until myBetsArr.length()).mapNotNull { i ->
            val o = myBetsArr.optJSONObject(i) ?: return@mapNotNull null
            Bet(
                id = o.optString("id"),
                roundTime = nextSlot,
                playerId = sessionUid,
                playerName = sessionName,
                sectorIndex = o.optInt("sector"),
                stake = o.optInt("stake"),
                isVirtual = false,
                createdAt = 0L
            )
        }
        // optString can turn a JSON null into the text "null", so takeIf maps that to an empty
        // roundId. canClaimBonus defaults to true when absent, but the number fields default to 0,
        // so a missing bets_left reads as 0 left, not the 5 of a fresh Snapshot.
        snapshot = snapshot.copy(
            slotTime = nextSlot,
            roundId = state.optString("round_id").takeIf { it != "null" } ?: "",
            totalStake = state.optInt("total_stake"),
            prizePool = state.optInt("prize_pool"),
            participants = state.optInt("participants"),
            myBets = myBets,
            points = state.optInt("points"),
            totalEarned = state.optInt("total_earned"),
            spinCount = state.optInt("spin_count"),
            betsUsed = state.optInt("bets_used"),
            betsLeft = state.optInt("bets_left"),
            canClaimBonus = state.optBoolean("can_claim_bonus", true),
            updatedAt = System.currentTimeMillis()
        )
        // Success clears any earlier error, including one set through setError.
        lastError = null
        return snapshot
    }

    /** 拉取近期开奖记录（默认近 30 期）。 */
    fun refreshRecent(limit: Int = 30): Snapshot {
        val api = api()
        // Rounds are read from the "array" key. A null reply or a missing key gives an empty list,
        // which still replaces the cached recent rounds and leaves lastError alone.
        val arr = api.rpc("recent_rounds", JSONObject().put("p_limit", limit))?.optJSONArray("array")
            ?: JSONArray()
        val rounds = (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let { o -> toDrawResult(o) }
        }
        snapshot = snapshot.copy(
            recent = rounds,
            updatedAt = System.currentTimeMillis()
        )
        return snapshot
    }

    /** 按 round_id 拉取单场结果。
     *  round_id 为空、不是数字或服务端无返回时为 null。 */
    fun fetchRoundResult(roundId: String): DrawResult? {
        if (roundId.isBlank()) return null
        // "42" becomes 42L; "abc" or "4.2" fails toLongOrNull, so the method returns null without
        // any network call.
        val rid = roundId.toLongOrNull() ?: return null
        val o = api().rpc("round_result", JSONObject().put("p_round", rid))
            ?: return null
        return toDrawResult(o)
    }

    // ——————————————————————— 下注 ———————————————————————

    /** 提交一笔下注，随后刷新状态。 */
    fun placeBet(sector: Int, stake: Int): Snapshot {
        // The reply of place_bet is not read; the new bet, points and bets left reach the snapshot
        // only through the refreshState that follows.
        api().rpc(
            "place_bet",
            JSONObject()
                .put("p_sector", sector)
                .put("p_stake", stake)
        )
        return refreshState()
    }

    /** 领取每日积分；返回 (新积分, 是否真的领了) */
    fun claimDailyBonus(): Pair<Int, Boolean> {
        // A null reply returns the cached points with false and leaves the snapshot untouched.
        val out = api().rpc("claim_daily_bonus") ?: return (snapshot.points to false)
        val points = out.optInt("points", snapshot.points)
        val claimed = out.optBoolean("claimed", false)
        // canClaimBonus only ever goes from true to false here, when claimed is true; a reply with
        // claimed false keeps the cached flag.
        snapshot = snapshot.copy(
            points = points,
            canClaimBonus = if (claimed) false else snapshot.canClaimBonus,
            updatedAt = System.currentTimeMillis()
        )
        return points to claimed
    }

    /** 上报一次转动奖励积分；返回实际入账的积分，服务端无返回时为 0。 */
    fun claimSpinReward(points: Int): Int {
        val out = api().rpc(
            "claim_spin_reward",
            JSONObject().put("p_points", points)
        ) ?: return 0
        // totalEarned grows by what the server granted, not by what was asked: asking for 50 with
        // granted 30 adds 30. spinCount rises by one for any non-null reply, even when granted is
        // 0.
        val granted = out.optInt("granted", 0)
        val remain = out.optInt("points", snapshot.points)
        snapshot = snapshot.copy(
            points = remain,
            totalEarned = snapshot.totalEarned + granted,
            spinCount = snapshot.spinCount + 1,
            updatedAt = System.currentTimeMillis()
        )
        return granted
    }

    /** slot 转动一次；服务端无返回时抛 [RemoteException]。 */
    fun spinSlot(): SlotResult {
        // Unlike claimSpinReward, a missing reply throws instead of returning 0, so a caller
        // cannot mistake it for a losing spin.
        val out = api().rpc("slot_spin") ?: throw RemoteException("服务端未返回结果，请重试")
        // Missing symbols come back as empty strings, so the list always has three entries.
        val symbols = listOf(
            out.optString("s1"),
            out.optString("s2"),
            out.optString("s3")
        )
        val payout = out.optInt("payout")
        val points = out.optInt("points", snapshot.points)
        // totalEarned adds the payout, and cost is not subtracted here; points are taken exactly
        // as the server sends them, or kept from the cache if absent.
        snapshot = snapshot.copy(
            points = points,
            totalEarned = snapshot.totalEarned + payout,
            spinCount = snapshot.spinCount + 1,
            updatedAt = System.currentTimeMillis()
        )
        // When the reply omits them, cost falls back to 10, the flags to false and the jackpot
        // numbers to 0.
        return SlotResult(
            symbols = symbols,
            payout = payout,
            cost = out.optInt("cost", 10),
            triple = out.optBoolean("triple", false),
            pair = out.optBoolean("pair", false),
            points = points,
            jackpot = out.optBoolean("jackpot", false),
            jackpotAmount = out.optInt("jackpot_amount", 0),
            jackpotPool = out.optInt("jackpot_pool", 0),
            jackpotFailures = out.optLong("jackpot_failures", 0L)
        )
    }

    /**
     * 拉一次 jackpot 状态（pool / base_pool / failures / 中奖次数 / 最近一次中奖 等）。
     *
     * RPC 调用失败或无返回时为 null。
     */
    fun jackpotInfo(): JackpotInfo? {
        // This is the only method that catches exceptions. Any exception from api() or rpc,
        // including one from a missing init, is logged and turned into null, just like a null
        // reply.
        val out = try {
            api().rpc("slot_jackpot_info")
        } catch (e: Exception) {
            Log.w("RemoteStore", "slot_jackpot_info failed: ${e.message}")
            null
        } ?: return null
        // growth defaults to 20, while the other numbers default to 0 and lastWinner to an empty
        // string.
        return JackpotInfo(
            pool = out.optInt("pool", 0),
            basePool = out.optInt("base_pool", 0),
            failures = out.optLong("failures", 0L),
            growth = out.optInt("growth", 20),
            hitCount = out.optInt("hit_count", 0),
            lastWinAmount = out.optInt("last_win_amount", 0),
            lastWinner = out.optString("last_winner", "")
        )
    }

    /**
     * 提交一笔提现申请：调用服务端 request_withdrawal RPC。
     *
     * qq 不传时使用 [WITHDRAW_QQ] 默认值。
     *
     * @return 服务端返回的提现记录（id / status / applied / 当前 points）。
     *         服务端无返回时抛 [RemoteException]。
     */
    fun requestWithdrawal(points: Int, qq: String = WITHDRAW_QQ): WithdrawResult {
        // The requested amount is sent as given; this method makes no comparison with
        // MIN_WITHDRAW_POINTS.
        val out = api().rpc(
            "request_withdrawal",
            JSONObject()
                .put("p_points", points)
                .put("p_qq", qq)
        ) ?: throw RemoteException("提现申请未提交成功，请重试")
        // Only points and updatedAt change in the snapshot; if the reply omits points, the cached
        // value is kept.
        val newPts = out.optInt("points", snapshot.points)
        snapshot = snapshot.copy(points = newPts, updatedAt = System.currentTimeMillis())
        // Missing fields echo the request: applied falls back to the requested points, qq to the
        // qq that was sent, and status to "pending".
        return WithdrawResult(
            id = out.optString("id"),
            points = newPts,
            applied = out.optInt("applied", points),
            qq = out.optString("qq", qq),
            status = out.optString("status", "pending")
        )
    }

    /** 拉当前用户最近 limit 条提现记录。 */
    fun myWithdrawals(limit: Int = 20): List<WithdrawRecord> {
        // A null reply or a missing array yields an empty list; the snapshot is not touched.
        val arr = api().rpc("my_withdrawals", JSONObject().put("p_limit", limit))
            ?.optJSONArray("array") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            WithdrawRecord(
                points = o.optInt("points"),
                qq = o.optString("qq"),
                status = o.optString("status"),
                createdAt = o.optString("created_at")
            )
        }
    }

    /** slot 转动结果。 */
    data class SlotResult(
        val symbols: List<String>,
        val payout: Int,
        val cost: Int,
        val triple: Boolean,
        val pair: Boolean,
        val points: Int,
        val jackpot: Boolean = false,
        val jackpotAmount: Int = 0,
        val jackpotPool: Int = 0,
        val jackpotFailures: Long = 0L
    )

    /** jackpot 池只读快照。 */
    data class JackpotInfo(
        val pool: Int,
        val basePool: Int,
        val failures: Long,
        val growth: Int,
        val hitCount: Int,
        val lastWinAmount: Int,
        val lastWinner: String
    )

    /** 提现申请的返回结果。 */
    data class WithdrawResult(
        val id: String,
        val points: Int,
        val applied: Int,
        val qq: String,
        val status: String
    )

    /** 单条提现记录。 */
    data class WithdrawRecord(
        val points: Int,
        val qq: String,
        val status: String,
        val createdAt: String
    )

    // ——————————————————————— 助手 ———————————————————————

    private fun toDrawResult(o: JSONObject): DrawResult {
        val slot = parseTime(o.optString("slot_time"))
        val winnersArr = o.optJSONArray("winners") ?: JSONArray()
        /**
         * Each winner's payout field becomes share, and isVirtual is always false for these
         * entries.
         */
        val winners = (0 until winnersArr.length()).mapNotNull { i ->
            winnersArr.optJSONObject(i)?.let { w ->
                WinnerShare(
                    playerId = w.optString("user_id"),
                    playerName = w.optString("nickname"),
                    isVirtual = false,
                    stake = w.optInt("stake"),
                    hitStake = w.optInt("hit_stake"),
                    share = w.optInt("payout")
                )
            }
        }
        /**
         * settledAt falls back to the slot time when drawn_at is missing or unparseable, since
         * parseTime returns 0 in that case.
         */
        return DrawResult(
            roundTime = slot,
            winningSector = o.optInt("winning_sector"),
            participantCount = o.optInt("participants"),
            betCount = o.optInt("bet_count"),
            totalStake = o.optInt("total_stake"),
            platformCut = o.optInt("platform_cut"),
            prizePool = o.optInt("prize_pool"),
            winners = winners,
            settledAt = parseTime(o.optString("drawn_at")).takeIf { it > 0 } ?: slot,
            myStake = o.optInt("my_stake"),
            myPayout = o.optInt("my_payout")
        )
    }

    /** 用当前会话的 userId / 昵称把多场 raw JSON bets 转成 [Bet] 列表，按轮次时间倒序。 */
    fun myBetsFromRecent(recent: List<DrawResult>, rawByRound: Map<Long, JSONArray>): List<Bet> {
        // Round times come from the keys of rawByRound, and every bet is credited to the current
        // session; api() throws here if init has not run.
        val uid = api().current?.userId ?: ""
        val nick = api().current?.nickname ?: ""
        val out = mutableListOf<Bet>()
        for ((t, arr) in rawByRound) {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                out += Bet(
                    id = o.optString("id"),
                    roundTime = t,
                    playerId = uid,
                    playerName = nick,
                    sectorIndex = o.optInt("sector"),
                    stake = o.optInt("stake"),
                    isVirtual = false,
                    createdAt = 0L
                )
            }
        }
        // Bets are sorted by roundTime only; sortedByDescending is stable, so bets from one round
        // keep the order they were added in.
        return out.sortedByDescending { it.roundTime }
    }

    /**
     * 把 Postgres TIMESTAMPTZ（ISO 日期时间 + 时区偏移）解析成毫秒，无法解析时返回 0。
     *
     *  1. 去掉秒后面的小数部分
     *  2. "Z" → "+0000"
     *  3. 归一化 "+HH:MM" → "+HHMM"，以便 SimpleDateFormat 的 Z 模式解析
     */
    fun parseTime(raw: String?): Long {
        // The literal "null" is checked because optString can turn a JSON null into that text.
        if (raw.isNullOrBlank() || raw == "null") return 0L
        var s = raw.trim()
        // For a value ending in ss.123456+08:00, the text from the dot up to the offset sign is
        // cut, leaving ss+08:00.
        val tIdx = s.indexOf('T')
        if (tIdx > 0) {
            val firstDot = s.indexOf('.', tIdx)
            if (firstDot > 0) {
                // The search starts at the dot, so the hyphens of the date are never taken for the
                // offset sign; with no offset after the fraction, the fraction is simply dropped.
                val tzStart = s.indexOfAny(charArrayOf('+', '-', 'Z'), firstDot)
                s = if (tzStart > 0) s.substring(0, firstDot) + s.substring(tzStart)
                else s.substring(0, firstDot)
            }
        }
        // Z becomes +0000 because the Z letter in a SimpleDateFormat pattern expects a numeric
        // offset.
        if (s.endsWith("Z")) {
            s = s.dropLast(1) + "+0000"
        } else if (s.length > 6) {
            // An offset sign must lie past index 10, beyond the yyyy-MM-dd date whose hyphens sit
            // at 4 and 7. This stops date hyphens from being read as a negative offset; for
            // ss-05:30, the segment -05:30 becomes -0530.
            var idx = s.lastIndexOf('+')
            if (idx <= 10) idx = s.lastIndexOf('-')
            if (idx > 10) {
                val seg = s.substring(idx)
                if (seg.contains(":")) {
                    s = s.substring(0, idx) + seg.replace(":", "")
                }
            }
        }
        // Accepts both the T form and the space form of the timestamp.
        val pattern = if (s.contains("T")) "yyyy-MM-dd'T'HH:mm:ssZ" else "yyyy-MM-dd HH:mm:ssZ"
        return runCatching {
            // A new formatter is made on each call because SimpleDateFormat instances must not be
            // shared between threads. The offset in the string decides the instant, and any parse
            // failure, including a missing offset, returns 0.
            val fmt = SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            fmt.parse(s)?.time ?: 0L
        }.getOrDefault(0L)
    }
}
