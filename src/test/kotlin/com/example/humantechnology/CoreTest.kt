package com.example.humantechnology

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.graphics.Color
import androidx.test.core.app.ApplicationProvider
import com.example.humantechnology.alarm.DrawAlarmReceiver
import com.example.humantechnology.data.DrawEngine
import com.example.humantechnology.data.SpinHistoryRepository
import com.example.humantechnology.model.Bet
import com.example.humantechnology.model.DrawResult
import com.example.humantechnology.model.PrizePool
import com.example.humantechnology.model.SpinRecord
import com.example.humantechnology.model.User
import com.example.humantechnology.model.WinnerShare
import com.example.humantechnology.net.RemoteStore
import com.example.humantechnology.ui.formatCountdown
import com.example.humantechnology.ui.indexAtPointer
import com.example.humantechnology.ui.wheelTargetAngle
import java.io.File
import java.util.Calendar
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CoreTest {
    @get:Rule
    val standIn = StandInRule()

    private val context: Context get() = ApplicationProvider.getApplicationContext()

    /**
     * Builds local-time millis for a day in December 2026, with seconds and milliseconds zeroed so
     * the results compare exactly with draw-slot times.
     */
    private fun at(day: Int, hour: Int, minute: Int = 0): Long = Calendar.getInstance().apply {
        set(2026, Calendar.DECEMBER, day, hour, minute, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    @Test
    fun drawAlarmIsSetAtTheNextSlotAndReArmedByItsReceiver() {
        // Setting up the activity is what schedules the alarm, which the shadow AlarmManager then
        // exposes.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val alarms = shadowOf(alarmManager)
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals(DrawEngine.nextSlot(System.currentTimeMillis()), alarm.triggerAtMs)
        // savedIntent is the Intent inside the alarm's PendingIntent; the next two checks show it
        // targets the receiver and that exactly one declared receiver would take it.
        val target = shadowOf(alarm.operation).savedIntent
        assertEquals(DrawAlarmReceiver::class.java.name, target.component!!.className)
        assertEquals(1, context.packageManager.queryBroadcastReceivers(target, 0).size)

        // The alarm is cancelled first, so the alarm found afterwards can only have been set by
        // the receiver itself.
        alarmManager.cancel(alarm.operation!!)
        assertNull(alarms.peekNextScheduledAlarm())
        DrawAlarmReceiver().onReceive(context, target)
        assertEquals(DrawEngine.nextSlot(System.currentTimeMillis()), alarms.peekNextScheduledAlarm()!!.triggerAtMs)
    }

    @Test
    fun uncaughtExceptionIsWrittenToTheCrashFileBeforeThePreviousHandlerRuns() {
        val original = Thread.getDefaultUncaughtExceptionHandler()
        var forwarded: Throwable? = null
        // This recording handler is installed before the activity is set up, so the handler the
        // activity installs finds it as the previous handler and must forward to it.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> forwarded = e }
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val crash = IllegalStateException("boom")
            // The default handler is now the activity's, so this call runs its crash-file writing
            // and then the forwarding.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
            val text = File(activity.filesDir, MainActivity.CRASH_FILE).readText()
            assertTrue(text.contains("线程: ${Thread.currentThread().name}"))
            assertTrue(text.contains("IllegalStateException: boom"))
            assertSame(crash, forwarded)
        } finally {
            // The original handler is restored so later tests in the same JVM are unaffected.
            Thread.setDefaultUncaughtExceptionHandler(original)
        }
    }

    @Test
    fun spinHistoryIsKeptPerUserInItsFile() {
        // Only id, user, time and points vary; the prize text, hint and colour are fixed.
        fun record(id: String, user: String, time: Long, points: Int) =
            SpinRecord(id, user, time, "奖", "提示", 0xFF6D597AL, points)
        val history = SpinHistoryRepository(context)
        history.insert(record("a", "ann", 1, 100))
        history.insert(record("b", "ann", 3, 50))
        history.insert(record("c", "", 2, 10))
        history.insert(record("d", "bob", 4, 7))
        // Record "c" has an empty user, and after this call it is expected to count as ann's.
        history.claimOrphans("ann")

        // A second repository over the same file shows that the records come back from disk and
        // not from the first instance's memory.
        val reopened = SpinHistoryRepository(context)
        // The records are ordered by time, newest first: b at 3, c at 2, a at 1.
        assertEquals(listOf("b", "c", "a"), reopened.loadFor("ann").map { it.id })
        // 100 + 50 + 10 = 160, so the claimed orphan counts towards ann's total and bob's 7 does
        // not.
        assertEquals(160, reopened.totalEarned("ann"))
        reopened.delete("b")
        assertEquals(listOf("c", "a"), reopened.loadFor("ann").map { it.id })
        reopened.clearFor("ann")
        assertEquals(emptyList<SpinRecord>(), reopened.loadFor("ann"))
        // clearFor removes only ann's records, so bob's "d" remains.
        assertEquals(listOf("d"), reopened.loadAll().map { it.id })

        // A file that can't be read (a write cut short) is not replaced by a rewrite from an empty list.
        val file = File(context.filesDir, "spin_history.json")
        file.writeText("[{\"id\":\"d\"")
        assertThrows(JSONException::class.java) { reopened.insert(record("e", "bob", 5, 1)) }
        assertEquals("[{\"id\":\"d\"", file.readText())
    }

    @Test
    fun roundClockAndWheelArithmetic() {
        // 19:30 falls between the 18:00 and 21:00 slots, so the next slot is 21:00 the same day;
        // after 21:00 (line below) it rolls to 12:00 the next day.
        assertEquals(at(16, 21), DrawEngine.nextSlot(at(16, 19, 30)))
        assertEquals(at(17, 12), DrawEngine.nextSlot(at(16, 22)))
        // The start bound is excluded and the end bound included: from 12:00 to 12:00 the next day
        // gives 18:00, 21:00 and the next day's 12:00.
        assertEquals(listOf(at(16, 18), at(16, 21), at(17, 12)), DrawEngine.slotsBetween(at(16, 12), at(17, 12)))
        assertEquals(emptyList<Long>(), DrawEngine.slotsBetween(at(16, 12), at(16, 12)))
        assertEquals("18:00", DrawEngine.slotLabel(at(16, 18)))

        // A negative duration is clamped to zero.
        assertEquals("00:00:00", formatCountdown(-5_000))
        assertEquals("02:03:04", formatCountdown(((2 * 60 + 3) * 60 + 4) * 1000L))
        // 90,061,000 ms is 86,400 s plus 3,661 s, that is 1 day and 01:01:01.
        assertEquals("1天 01:01:01", formatCountdown(90_061_000))

        // From a start of 123°, every one of the 8 sectors must land under the pointer and the
        // wheel must turn at least five full turns.
        for (target in 0 until 8) {
            val angle = wheelTargetAngle(123f, target, 8)
            assertEquals(target, indexAtPointer(angle, 8))
            assertTrue(angle >= 123f + 5 * 360f)
        }
    }

    @Test
    fun modelsSurviveTheirJson() {
        val bet = Bet("b1", 1000L, "u1", "Ann", 3, 50, isVirtual = true, createdAt = 7L)
        assertEquals(bet, Bet.fromJson(bet.toJson()))
        val share = WinnerShare("u1", "Ann", false, 100, 60, 108)
        assertEquals(share, WinnerShare.fromJson(share.toJson()))
        val result = DrawResult(1000L, 3, 2, 4, 120, 12, 108, listOf(share), 2000L, myStake = 100, myPayout = 108)
        // myStake and myPayout are not carried through the JSON, so they are expected back as 0.
        assertEquals(result.copy(myStake = 0, myPayout = 0), DrawResult.fromJson(result.toJson()))
        assertEquals(108, result.shareOf("u1"))
        assertEquals(0, result.shareOf("nobody"))
        val user = User("u1", "ann@example.com", "Ann", "salt", "hash", 900, 3, 40, 5L, 6L)
        assertEquals(user, User.fromJson(user.toJson()))
        val record = SpinRecord.fromPrize(PrizePool.items[1], "u1")
        assertEquals(record, SpinRecord.fromJson(record.toJson()))
        // The colour is stored as an ARGB long, and Color(long) must rebuild the prize's own
        // colour from it.
        assertEquals(0xFF8338ECL, record.colorArgb)
        assertEquals(PrizePool.items[1].color, Color(record.colorArgb))

        // The first prize shows 2.0% and the last 20.0%, both with one decimal place.
        assertEquals("2.0%", PrizePool.probabilityText(PrizePool.items[0]))
        assertEquals("20.0%", PrizePool.probabilityText(PrizePool.items.last()))

        val noonUtc = 1_797_422_400_000L // 2026-12-16T12:00:00Z
        assertEquals(noonUtc, RemoteStore.parseTime("2026-12-16T12:00:00Z"))
        // The +08:00 and -05:00 offsets, a microsecond fraction and a space in place of "T" must
        // all resolve to the same instant.
        assertEquals(noonUtc, RemoteStore.parseTime("2026-12-16T20:00:00+08:00"))
        assertEquals(noonUtc, RemoteStore.parseTime("2026-12-16T07:00:00.123456-05:00"))
        assertEquals(noonUtc, RemoteStore.parseTime("2026-12-16 12:00:00+00:00"))
        // A null, empty, "null", non-date or offset-less string gives 0 and does not throw.
        for (bad in listOf(null, "", "null", "yesterday", "2026-12-16T12:00:00")) assertEquals(0L, RemoteStore.parseTime(bad))
        assertEquals(noonUtc, RemoteStore.parseTime("2026-12-16T12:00:00.5Z"))
    }
}
