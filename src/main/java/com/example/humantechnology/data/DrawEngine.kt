package com.example.humantechnology.data

import com.example.humantechnology.model.Bet
import com.example.humantechnology.model.DrawResult
import com.example.humantechnology.net.RemoteStore
import java.util.Calendar

/**
 * 24시간 라운드 엔진.
 *
 * 회차는 추첨 슬롯 시각 기준:
 *  - 슬롯: 오후 12:00 / 오후 6:00 / 오후 9:00 (하루 3개)
 */
object DrawEngine {

    /** 한 회차에 사용자당 최대 베팅 수. */
    const val MAX_BETS_PER_USER = 5

    /** 추첨 슬롯 시각(시). 오후 12:00, 오후 6:00, 오후 9:00 */
    val SLOT_HOURS = intArrayOf(12, 18, 21)

    /** 주어진 시각 이후(엄격히 큰) 가장 빠른 추첨 슬롯 시각 (ms). */
    fun nextSlot(now: Long): Long {
        // Each day's candidates are rebuilt from base, so the day offset and hour never pile up;
        // e.g. 19:30 gives 21:00 today, 22:00 gives 12:00 tomorrow.
        val cal = Calendar.getInstance()
        // 오늘부터 3일간의 슬롯 중 now 보다 크고 제일 이른 것, 없으면 now + 1시간
        val base = Calendar.getInstance().apply { timeInMillis = now; set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        var day = 0
        while (day < 3) {
            cal.timeInMillis = base.timeInMillis
            cal.add(Calendar.DAY_OF_YEAR, day)
            for (h in SLOT_HOURS) {
                cal.set(Calendar.HOUR_OF_DAY, h)
                val slot = cal.timeInMillis
                if (slot > now) return slot
            }
            day++
        }
        // One hour later is used only if none of the three scanned days has a slot after now.
        return now + 60L * 60 * 1000
    }

    /** 새 베팅을 받는 현재 회차. */
    fun openRound(now: Long): Long = nextSlot(now)

    /** 새 베팅을 받는 현재 회차 — 서버 스냅샷의 슬롯 시각이 미래면 그것, 아니면 다음 슬롯. */
    fun openRound(draws: DrawRepository, now: Long): Long {
        // The snapshot slot is used only when strictly in the future, so a past or zero value
        // falls back to the local calculation.
        val remote = RemoteStore.snapshot.slotTime
        return if (remote > now) remote else nextSlot(now)
    }

    /** after 초과 ~ upTo 이하의 슬롯 시각 전부, 오름차순. */
    fun slotsBetween(after: Long, upTo: Long): List<Long> {
        if (upTo <= after) return emptyList()
        val out = mutableListOf<Long>()
        val cal = Calendar.getInstance()
        // Only slots from the day before after's date through three days after are checked, so a
        // longer range returns just those.
        for (day in -1..3) {
            val d = Calendar.getInstance().apply {
                timeInMillis = after
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
                add(Calendar.DAY_OF_YEAR, day)
            }
            for (h in SLOT_HOURS) {
                cal.timeInMillis = d.timeInMillis
                cal.set(Calendar.HOUR_OF_DAY, h)
                val slot = cal.timeInMillis
                if (slot > after && slot <= upTo) out.add(slot)
            }
        }
        // The result is deduplicated and sorted ascending.
        return out.distinct().sorted()
    }

    /** 슬롯 시각 라벨. */
    fun slotLabel(roundTime: Long): String {
        val cal = Calendar.getInstance().apply { timeInMillis = roundTime }
        // The label uses local time, e.g. the 18 o'clock slot becomes "18:00".
        return String.format("%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE))
    }

    /** 발표 대기 중인 회차가 있는지 — 클라이언트는 판단하지 않는다. */
    fun hasDueRound(draws: DrawRepository, now: Long): Boolean = false

    /** 클라이언트는 가상 베팅을 생성하지 않는다. */
    fun virtualBetsFor(roundTime: Long): List<Bet> = emptyList()

    fun ensureVirtualBets(roundTime: Long, bets: BetRepository) {}

    /** 클라이언트는 정산하지 않는다 — 항상 빈 목록. */
    fun settleDue(
        bets: BetRepository,
        draws: DrawRepository,
        users: UserRepository,
        now: Long = System.currentTimeMillis()
    ): List<DrawResult> = emptyList()
}
