/*
 * Robolectric tests of the duty input screen reached from the Pelayanan drawer. Picking a service
 * and a date loads that date's duties from the test server's tugas table. The per-role buttons
 * follow the signed-in user's otorisasi rights, Save writes tugas and notif rows, and the delete
 * buttons ask before removing a row. Each test seeds rows and signs a user in before opening the
 * screen through inputScreen and openInputForKU, because the screen reads that data while it
 * starts. Every check on server data waits behind idleUntil, since the data arrives
 * asynchronously.
 */
package com.galdemex.kits.galdemex

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.graphics.Color
import android.support.design.widget.TextInputEditText
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.LocalDate

class DutyAssignTest : DutyBase() {
    /**
     * Two weeks ahead, so the picked date differs from today, whose seeded duties the screen shows
     * first; sqlDate is the same day as a JDBC parameter.
     */
    private val date = LocalDate.now().plusDays(14)
    private val sqlDate = java.sql.Date.valueOf(date)

    /** From the app's start: drawer Pelayanan, then the add button; [before] runs just before the input screen is made. */
    private fun inputScreen(before: () -> Unit = {}): TugasInputActivity {
        val tugas = fromDrawer(R.id.nav_pelayanan)
        val add = tugas.findViewById<Button>(R.id.tombol)
        // The add button starts hidden and shows only once the user's profile allows input (see
        // DutyCalendarTest), so the click waits for it.
        idleUntil("add button") { add.visibility == View.VISIBLE }
        add.performClick()
        // The click only asks for the next screen and next(tugas) builds it, so before can change
        // the server's state between the two.
        before()
        return next(tugas) as TugasInputActivity
    }

    /** The input screen, service KU; [shown] runs before the date is picked. */
    private fun openInputForKU(shown: (TugasInputActivity) -> Unit = {}): TugasInputActivity {
        val input = inputScreen()
        val services = input.findViewById<Spinner>(R.id.ddkebaktian)
        // The first service's roles load before KU can be chosen; its TM label sits in row 2 and
        // KU's in row 4, so each wait tells the two lists apart.
        idleUntil("roles of the first service") { input.txttg[2]?.text?.toString() == "TM - Tim Musik" }
        // KU is found by its label's prefix, not by a fixed position; first throws when no service
        // starts with KU, which fails the test.
        services.setSelection((0 until services.count).first { services.getItemAtPosition(it).toString().startsWith("KU") })
        idleUntil("roles of KU") { input.txttg[4]?.text?.toString() == "TM - Tim Musik" }
        // shown sees the screen with today's duties, before the date change reloads them.
        shown(input)
        input.findViewById<Button>(R.id.btndate).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // monthValue - 1 turns the 1..12 month into the picker's 0..11 range.
        picker.updateDate(date.year, date.monthValue - 1, date.dayOfMonth)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        return input
    }

    @Test
    fun findFillsAuthorisedRowsSaveAssignsAndNotifiesHapusDeletes() {
        server.update("INSERT INTO tugas VALUES (?, 'KU', 'WL', 'yohan1', 'O')", sqlDate)
        server.update("INSERT INTO otorisasi VALUES ('maria1', 'KU', 'S1')")
        loggedIn("maria1")
        val input = openInputForKU()
        idleUntil("duties of the date picked") { input.edttg[0]!!.text.toString() == "yohan1 - Yohanes Lubis" }
        // The date field shows the picked day as dd/MM/yyyy, with day and month zero-padded.
        assertEquals("%02d/%02d/%d".format(date.dayOfMonth, date.monthValue, date.year),
            input.findViewById<TextInputEditText>(R.id.txtdate).text.toString())
        // WL's seeded Konfirmasi is O, and its confirmation cell shows that in blue.
        assertEquals(Color.BLUE, color(input.txtkf[0]))
        // maria1 may assign S1 and TM only
        assertEquals(listOf(View.INVISIBLE, View.VISIBLE, View.INVISIBLE, View.INVISIBLE, View.VISIBLE),
            (0..4).map { input.btntg[it]!!.visibility })

        // S1's list offers users as "username - name" in username order; TM's list below offers
        // only KU's teams.
        input.btntg[1]!!.performClick()
        assertEquals(listOf("maria1 - Maria Simanjuntak", "sprusr - Super User", "yohan1 - Yohanes Lubis"), shownChoices())
        pick("yohan1 - Yohanes Lubis")
        input.btntg[4]!!.performClick()
        assertEquals(listOf("TimKU1"), shownChoices())
        pick("TimKU1")
        assertEquals(listOf("yohan1 - Yohanes Lubis", "TimKU1"), listOf(input.edttg[1]!!.text.toString(), input.edttg[4]!!.text.toString()))

        // Save sends every row: the new S1 row for yohan1 is stored with Konfirmasi X, the team's
        // TM row with O, and the untouched WL row keeps its O.
        input.findViewById<Button>(R.id.btnsave).performClick()
        idleUntil("saved") { ShadowToast.getTextOfLatestToast() == "data saved" }
        val held = "SELECT IdPelayanan, Username, Konfirmasi FROM tugas WHERE Tanggal=? AND IdKebaktian='KU' ORDER BY IdPelayanan"
        assertEquals(listOf(mapOf("IdPelayanan" to "S1", "Username" to "yohan1", "Konfirmasi" to "X"),
            mapOf("IdPelayanan" to "TM", "Username" to "TimKU1", "Konfirmasi" to "O"),
            mapOf("IdPelayanan" to "WL", "Username" to "yohan1", "Konfirmasi" to "O")), server.query(held, sqlDate))
        // Only the new S1 duty is notified; the held WL row was O and the TM team row gets no
        // message.
        idleUntil("notified") { server.query("SELECT Username FROM notif").isNotEmpty() }
        assertEquals(listOf(mapOf("Username" to "yohan1", "Msg" to "Anda mendapat tugas")), server.query("SELECT Username, Msg FROM notif"))

        // btnde[1] is S1's delete button; its question names the person, the role, the service and
        // the day as dd-MM-yyyy.
        input.btnde[1]!!.performClick()
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        val day = "%02d-%02d-%d".format(date.dayOfMonth, date.monthValue, date.year)
        assertEquals("Apakah Yohanes Lubis sebagai Singer 1 pada KU $day akan dihapus?", ask.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // Confirming clears S1 on screen and deletes only that row from tugas, while TM and WL
        // stay.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil("deleted") { ShadowToast.getTextOfLatestToast() == "data deleted" }
        assertEquals("", input.edttg[1]!!.text.toString())
        assertEquals(listOf("TM", "WL"), server.query(held, sqlDate).map { it["IdPelayanan"] })
    }

    @Test
    fun saveResendsHeldRowsNotifyingOnlyUnconfirmedAndHapusAsksOnlyForFilledRows() {
        // Two held rows: WL held by maria1 marked O, and S1 held by sprusr marked X.
        server.update("INSERT INTO tugas VALUES (?, 'KU', 'WL', 'maria1', 'O'), (?, 'KU', 'S1', 'sprusr', 'X')", sqlDate, sqlDate)
        loggedIn("sprusr")
        val input = openInputForKU()
        idleUntil("duties of the date picked") { input.edttg[1]!!.text.toString() == "sprusr - Super User" }
        // Saving without changes sends both rows again; only the X row's user, sprusr, is
        // notified, and both Konfirmasi values stay as they were.
        input.findViewById<Button>(R.id.btnsave).performClick()
        idleUntil("notified") { server.query("SELECT Username FROM notif").isNotEmpty() }
        assertEquals(listOf(mapOf("Username" to "sprusr")), server.query("SELECT Username FROM notif"))
        val held = "SELECT IdPelayanan, Username, Konfirmasi FROM tugas WHERE Tanggal=? AND IdKebaktian='KU' ORDER BY IdPelayanan"
        assertEquals(listOf(mapOf("IdPelayanan" to "S1", "Username" to "sprusr", "Konfirmasi" to "X"),
            mapOf("IdPelayanan" to "WL", "Username" to "maria1", "Konfirmasi" to "O")), server.query(held, sqlDate))

        // Row 2 is empty, so its delete button opens no dialog and the latest dialog is still the
        // date picker.
        val picker = ShadowDialog.getLatestDialog()
        input.btnde[2]!!.performClick()
        assertEquals(picker, ShadowDialog.getLatestDialog())
        // Row 0 holds maria1; answering No keeps both her row on screen and the two rows in tugas.
        input.btnde[0]!!.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertEquals("maria1 - Maria Simanjuntak", input.edttg[0]!!.text.toString())
        assertEquals(2, server.query(held, sqlDate).size)
    }

    @Test
    fun anotherDateKeepsNoConfirmationMarkOfTheDateBefore() {
        // today (seed): KU's S1 is yohan1, confirmed; on the date picked S1 is maria1, not yet confirmed either way
        server.update("INSERT INTO tugas VALUES (?, 'KU', 'S1', 'maria1', '')", sqlDate)
        loggedIn("sprusr")
        // settle lets today's duties arrive first, so the check sees S1 held by yohan1 before the
        // date is picked.
        val input = openInputForKU { settle(); assertEquals("yohan1 - Yohanes Lubis", it.edttg[1]!!.text.toString()) }
        idleUntil("duties of the date picked") { input.edttg[1]!!.text.toString() == "maria1 - Maria Simanjuntak" }
        // Saving maria1's row must not carry over yohan1's confirmation from the earlier load;
        // Konfirmasi stays empty and maria1 is notified, so an empty mark is treated like an
        // unconfirmed one.
        input.findViewById<Button>(R.id.btnsave).performClick()
        idleUntil("saved") { ShadowToast.getTextOfLatestToast() == "data saved" }
        settle()
        assertEquals(listOf(mapOf("IdPelayanan" to "S1", "Username" to "maria1", "Konfirmasi" to "")),
            server.query("SELECT IdPelayanan, Username, Konfirmasi FROM tugas WHERE Tanggal=? AND IdKebaktian='KU'", sqlDate))
        assertEquals(listOf(mapOf("Username" to "maria1")), server.query("SELECT Username FROM notif"))
    }

    @Test
    fun anUnreachableServerGivesTheNoConnectionPopup() {
        loggedIn("maria1")
        // unreachable runs after the add click and before the input screen is made, so the
        // screen's first requests fail and noConnectionShown expects the popup.
        inputScreen { unreachable() }
        noConnectionShown()
    }
}
