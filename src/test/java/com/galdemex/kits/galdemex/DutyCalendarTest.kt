/*
 * Tests of the duty calendar screen. The month's marks come from the signed-in user's own tugas
 * rows, and tapping a day shows one tab per service held that day, listing each role with its
 * holder and a confirmation cell. Paging to another month reloads the marks. Dates are built from
 * the first of the current month, and tap draws the calendar before computing a cell's position,
 * since the widget lays out its cells while drawing. Most tests clear tugas first, so only their
 * own rows count.
 */
package com.galdemex.kits.galdemex

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.SystemClock
import android.support.design.widget.TabLayout
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.github.sundeepk.compactcalendarview.CompactCalendarView
import org.junit.Assert.assertEquals
import org.junit.Test
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.util.Date

class DutyCalendarTest : DutyBase() {
    /**
     * Fixed when the test instance is made; day() and tap() both rely on it.
     */
    private val first = LocalDate.now().withDayOfMonth(1)

    /**
     * day(10) is the 10th of this month, and day(5, 1) is the 5th of next month.
     */
    private fun day(d: Int, months: Long = 0) = java.sql.Date.valueOf(first.plusMonths(months).withDayOfMonth(d))

    /** Draws the month shown (the calendar lays its cells out while drawing) and taps the day's cell (weeks start on Monday). */
    private fun tap(kalender: CompactCalendarView, d: Int) {
        kalender.draw(Canvas(Bitmap.createBitmap(kalender.width, kalender.height, Bitmap.Config.ARGB_8888)))
        // Zero-based cell in a grid whose weeks start on Monday, where dayOfWeek.value is 1; in a
        // month starting on a Wednesday (3), day 10 is cell 9 + 2 = 11.
        val cell = d - 1 + first.dayOfWeek.value - 1
        val w = kalender.width / 7f
        val h = kalender.heightPerDay.toFloat()
        // Cell 11 falls in column 11 % 7 = 4 and week 11 / 7 = 1; the added row skips the weekday
        // header, and the half width and half height aim at the cell's center.
        val x = (cell % 7) * w + w / 2
        val y = (cell / 7 + 1) * h + h / 2
        val t = SystemClock.uptimeMillis()
        // A down and an up at the same point, 50 ms apart, count as a tap.
        kalender.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        kalender.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
    }

    /**
     * One color for each event the calendar holds on that date.
     */
    private fun marked(k: CompactCalendarView, d: Date) = k.getEvents(d).map { it.color }

    @Test
    fun calendarMarksOwnDutiesAndTappedDayShowsATabPerService() {
        server.update("DELETE FROM tugas")
        val sql = "INSERT INTO tugas VALUES (?, ?, ?, ?, ?)"
        server.update(sql, day(10), "KM", "WL", "yohan1", "O")
        server.update(sql, day(10), "KU", "WL", "maria1", "O")
        server.update(sql, day(10), "KU", "S1", "yohan1", "X")
        server.update(sql, day(10), "LG", "KC", "sprusr", "O")
        server.update(sql, day(20), "KU", "OL", "maria1", "X")
        server.update(sql, day(5, 1), "KU", "WL", "maria1", "X")
        loggedIn("maria1")
        val tugas = fromDrawer(R.id.nav_pelayanan) as TugasActivity
        val kalender = tugas.findViewById<CompactCalendarView>(R.id.kalender)
        val title = tugas.findViewById<TextView>(R.id.blnthn)
        assertEquals(SimpleDateFormat("MMMM yyyy").format(Date()), title.text.toString())
        idleUntil("marks") { marked(kalender, day(20)).isNotEmpty() }
        // Day 10 gets a single red mark for maria1's own KU duty, although three services hold
        // duties that day; day 15 has none.
        assertEquals(listOf(Color.RED), marked(kalender, day(10)))
        assertEquals(emptyList<Int>(), marked(kalender, day(15)))
        // maria1's profile allows input, so the add button shows.
        assertEquals(View.VISIBLE, tugas.findViewById<Button>(R.id.tombol).visibility)

        tap(kalender, 10)
        val tabs = tugas.findViewById<TabLayout>(R.id.tabs)
        idleUntil("tabs") { tabs.tabCount == 3 }
        // The tabs follow service id order KM, KU, LG and carry the service names.
        assertEquals(listOf("Kebaktian Kaum Muda", "Kebaktian Umum", "Lagu Pujian"), (0..2).map { tabs.getTabAt(it)!!.text.toString() })
        idleUntil("rows of both tabs") {
            tugas.findViewById<View>(R.id.frg1main)?.let { texts(it).contains("yohan1 - Yohanes Lubis") } == true &&
                tugas.findViewById<View>(R.id.frg2main)?.let { texts(it).contains("maria1 - Maria Simanjuntak") } == true
        }
        val km = tugas.findViewById<LinearLayout>(R.id.frg1main)
        // Each role gives three texts: the role, its holder and an empty confirmation cell; a role
        // without a holder shows two empty texts.
        assertEquals(listOf("WL - Worship Leader", "yohan1 - Yohanes Lubis", "", "S1 - Singer 1", "", "", "TM - Tim Musik", "", ""), texts(km))
        val ku = tugas.findViewById<LinearLayout>(R.id.frg2main)
        val own = find(ku, "maria1 - Maria Simanjuntak")!!
        // The signed-in user's own name is yellow; the confirmation cell beside a holder is blue
        // for maria1's O and red for yohan1's X.
        assertEquals(Color.YELLOW, color(own))
        assertEquals(Color.BLUE, color((own.parent as LinearLayout).getChildAt(1)))
        val other = find(ku, "yohan1 - Yohanes Lubis")!!
        assertEquals(Color.RED, color((other.parent as LinearLayout).getChildAt(1)))
        tabs.getTabAt(2)!!.select()
        // Only once the third tab is selected does it list LG's KC row.
        idleUntil("rows of the third tab") { tugas.findViewById<View>(R.id.frg3main)?.let { texts(it) } == listOf("KC - Kunci Lagu", "sprusr - Super User", "") }

        // Paging right updates the title and reloads marks from next month's first day, so this
        // month's 20th loses its mark while next month's 5th has one.
        kalender.scrollRight()
        assertEquals(SimpleDateFormat("MMMM yyyy").format(day(1, 1)), title.text.toString())
        idleUntil("marks reloaded from the next month on") { marked(kalender, day(20)).isEmpty() }
        assertEquals(listOf(Color.RED), marked(kalender, day(5, 1)))
    }

    @Test
    fun dayWithoutServiceShowsNoScheduleAndInputXKeepsAddButtonHidden() {
        server.update("DELETE FROM tugas")
        server.update("INSERT INTO tugas VALUES (?, 'KU', 'WL', 'yohan1', 'O')", day(1, 1))
        loggedIn("yohan1")
        val tugas = fromDrawer(R.id.nav_pelayanan)
        // With no duty on the day shown, no tabs are made and frg1main shows only the placeholder.
        idleUntil("placeholder") { tugas.findViewById<View>(R.id.frg1main)?.let { texts(it) } == listOf("Tidak ada jadwal ibadah") }
        assertEquals(0, tugas.findViewById<TabLayout>(R.id.tabs).tabCount)
        // the marks are asked for after the profile, so once they show the profile has been read
        idleUntil("marks") { marked(tugas.findViewById(R.id.kalender), day(1, 1)).isNotEmpty() }
        // yohan1's profile Input is X, which keeps the add button gone.
        assertEquals(View.GONE, tugas.findViewById<Button>(R.id.tombol).visibility)
    }

    @Test
    fun everyDutyDateFromTheFirstOfTheMonthIsMarked() {
        server.update("DELETE FROM tugas")
        // These are 31 consecutive dates from the first, so in a shorter month the last ones fall
        // into the next month; the 31st date must still be marked without a crash.
        for (d in 0L..30L) server.update("INSERT INTO tugas VALUES (?, 'KU', 'WL', 'maria1', 'O')", java.sql.Date.valueOf(first.plusDays(d)))
        loggedIn("maria1")
        val kalender = fromDrawer(R.id.nav_pelayanan).findViewById<CompactCalendarView>(R.id.kalender)
        idleUntil("the 31st date marked") { marked(kalender, java.sql.Date.valueOf(first.plusDays(30))).isNotEmpty() }
        noCrash()
    }

    @Test
    fun aFourthServicePagesToItsRowsAndTabsLeftBeforeTheirRowsCameStayQuiet() {
        server.update("DELETE FROM tugas")
        // A fourth service with one role, so day 10 has four tabs and the last one lies past the
        // first pages.
        server.update("INSERT INTO kebaktian VALUES ('PD', 'Persekutuan Doa')")
        server.update("INSERT INTO pelayanan VALUES ('PD', 'DO', 'Doa', 1)")
        for ((k, r) in listOf("KM" to "WL", "KU" to "WL", "LG" to "KC", "PD" to "DO"))
            server.update("INSERT INTO tugas VALUES (?, ?, ?, 'yohan1', 'O')", day(10), k, r)
        loggedIn("maria1")
        val tugas = fromDrawer(R.id.nav_pelayanan)
        settle()
        tap(tugas.findViewById(R.id.kalender), 10)
        val tabs = tugas.findViewById<TabLayout>(R.id.tabs)
        idleUntil("tabs") { tabs.tabCount == 4 }
        settle()
        tabs.getTabAt(3)!!.select()
        // container holds every page, so the wait only needs the fourth tab's rows somewhere
        // inside it.
        idleUntil("rows of the fourth tab") { texts(tugas.findViewById(R.id.container)).containsAll(listOf("DO - Doa", "yohan1 - Yohanes Lubis")) }
        settle()
        // the first two tabs are left before their rows come, then the last two
        tabs.getTabAt(0)!!.select()
        // The first two tabs are left before their loads return.
        tabs.getTabAt(3)!!.select()
        settle()
        tabs.getTabAt(0)!!.select()
        settle()
        tabs.getTabAt(3)!!.select()
        tabs.getTabAt(0)!!.select()
        settle()
        // KM's page must hold exactly its own rows, none lost or doubled, after tabs were left
        // before their loads returned.
        assertEquals(listOf("WL - Worship Leader", "yohan1 - Yohanes Lubis", "", "S1 - Singer 1", "", "", "TM - Tim Musik", "", ""),
            texts(tugas.findViewById(R.id.frg1main)))
    }

    @Test
    fun anUnreachableServerGivesTheNoConnectionPopup() {
        loggedIn("maria1")
        // unreachable runs after the drawer click and before the calendar screen is made.
        fromDrawer(R.id.nav_pelayanan) { unreachable() }
        noConnectionShown()
    }

    @Test
    fun tabsMadeOnceTheServerIsGoneGiveTheNoConnectionPopup() {
        server.update("DELETE FROM tugas")
        for ((k, r) in listOf("KM" to "WL", "KU" to "WL", "LG" to "KC")) server.update("INSERT INTO tugas VALUES (?, ?, ?, 'yohan1', 'O')", day(10), k, r)
        loggedIn("maria1")
        val tugas = fromDrawer(R.id.nav_pelayanan)
        settle()
        // The calendar loads first, and the server goes away only before the day is tapped; the
        // three tabs still appear, and selecting the third brings the popup.
        unreachable()
        tap(tugas.findViewById(R.id.kalender), 10)
        val tabs = tugas.findViewById<TabLayout>(R.id.tabs)
        idleUntil("tabs") { tabs.tabCount == 3 }
        tabs.getTabAt(2)!!.select()
        noConnectionShown()
    }
}
