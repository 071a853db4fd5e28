/*
 * Tests of MajelisActivity, the church info screen opened from the drawer's Majelis item. It shows
 * a church image and a list of info rows, each a Go button followed by a label. Go opens a detail
 * screen whose liniidet list fills from the server. tap finds a row by its label, clicks the row's
 * first child and returns the activity that starts; go also waits for the detail list to fill. The
 * failure tests make the server unreachable or serve error pages, and expect the no-connection
 * popup, or an empty detail screen with no crash.
 */
package com.galdemex.kits.galdemex

import android.app.Activity
import android.support.design.widget.NavigationView
import android.support.v7.widget.Toolbar
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class InfoTest : AppTest() {
    private fun list(a: Activity) = a.findViewById<LinearLayout>(R.id.liniinfo)

    /** Taps Go on the info row whose label is [label], and starts what it starts. */
    private fun tap(majelis: Activity, label: String): Activity {
        // A row matches when its last text is the label, and its first child is the Go button,
        // matching the Go-then-label order asserted below.
        val row = (0 until list(majelis).childCount).map { list(majelis).getChildAt(it) as ViewGroup }.first { texts(it).last() == label }
        row.getChildAt(0).performClick()
        return next(majelis)
    }

    /** Taps Go on the info row whose label is [label], and opens what it starts. */
    private fun go(majelis: Activity, label: String): Activity {
        val detail = tap(majelis, label)
        // The detail list fills asynchronously, so the activity is returned only once it has rows.
        idleUntil("$label listed") { detail.findViewById<LinearLayout>(R.id.liniidet).childCount > 0 }
        return detail
    }

    @Test
    fun drawerMajelisShowsChurchAndInfoListAndGoListsMembers() {
        val main = launch().get()
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_majelis, 0)
        val m = next(main)
        assertTrue(m.findViewById<ImageView>(R.id.imggrj).isShown)
        idleUntil("info list") { list(m).childCount == 2 }
        // texts flattens each row's button and label in order, so two rows give four strings.
        assertEquals(listOf("Go", "Majelis Gereja", "Go", "Jadwal Ibadah"), texts(list(m)))

        val d = go(m, "Majelis Gereja")
        assertEquals("Majelis Gereja", d.findViewById<Toolbar>(R.id.toolbar).title.toString())
        // The six strings come from two entries: each has a name and a position line, and only the
        // first adds a message heading and its text.
        assertEquals(listOf("Nama: Pdt. Samuel Contoh", "Jabatan: Pendeta", "Pesan", "Tuhan memberkati kita semua.",
                "Nama: Maria Simanjuntak", "Jabatan: Majelis"), texts(d.findViewById(R.id.liniidet)))
        assertEquals(2, d.findViewById<ViewGroup>(R.id.liniidet).childCount)
    }

    @Test
    fun goOnTheWorshipRowListsServiceTimes() {
        val m = start(MajelisActivity::class.java).get()
        idleUntil("info list") { list(m).childCount == 2 }
        val d = go(m, "Jadwal Ibadah")
        // The middle service carries an extra note line, so entries need not all have the same
        // length.
        assertEquals(listOf("Kebaktian Umum", "Hari: Minggu, Jam: 08:00",
                "Kebaktian Kaum Muda", "Hari: Minggu, Jam: 17:00", "(Minggu kedua dan keempat)",
                "Persekutuan Doa", "Hari: Rabu, Jam: 19:00"), texts(d.findViewById(R.id.liniidet)))
    }
    /**
     * Each call opens a fresh info screen from the drawer, which loads its list again.
     */
    private fun majelis(main: Activity): Activity {
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_majelis, 0)
        return next(main)
    }

    @Test
    fun anUnreachableServerGivesTheInfoListThePopupAndLeavesItsDetailsEmpty() {
        val main = launch().get()
        val m = majelis(main)
        idleUntil("info list") { list(m).childCount == 2 }
        // The server is cut only after the list has loaded, so this screen stays and only the
        // detail loads fail.
        unreachable()
        for (label in listOf("Majelis Gereja", "Jadwal Ibadah")) {
            val d = tap(m, label)
            noCrash()
            // A failed detail load leaves the list empty rather than crashing.
            assertEquals(0, d.findViewById<ViewGroup>(R.id.liniidet).childCount)
        }
        // A new info screen now fails its own list load, and that is what shows the popup.
        majelis(main)
        noConnectionShown()
    }

    @Test
    fun anErrorPageInPlaceOfTheInfoListGivesThePopup() {
        val main = launch().get()
        val page = errorPages()
        try {
            majelis(main)
            noConnectionShown()
        } finally {
            page.stop(0)
        }
    }
}
