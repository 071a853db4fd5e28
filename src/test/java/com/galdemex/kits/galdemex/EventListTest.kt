/*
 * Checks the drawer's Event list. It verifies which submenu rows appear, that each title has a
 * banner image, and that tapping a banner starts the activity its row names, with the row's code
 * and title. It also checks that both a refused connection and an error reply from the server lead
 * to the no-connection popup.
 */
package com.galdemex.kits.galdemex

import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class EventListTest : EventScreens() {
    @Test
    fun drawerEventListsTheShownEventsWithBannersAndATapOpensTheScreenItsRowNames() {
        // The added row has criteria3 X, and the expected list below has no such title, so rows
        // flagged this way stay out of the list.
        server.update("INSERT INTO submenu (menu, criteria1, criteria2, criteria3, result1, result2) VALUES (?, ?, ?, ?, ?, ?)",
            "event", "Vote", "Lama", "X", "VoteActivity", "vt0")
        val list = eventList()
        val rows = list.findViewById<android.view.ViewGroup>(R.id.linievent)
        assertEquals(listOf("Retreat Pemuda", "Vote Lomba", "Misi QR", "Klasemen Retreat", "Olimpiade Pemuda", "Pelprap Logos"), texts(rows))
        // Six images for six titles: one banner per listed event.
        assertEquals(6, (0 until rows.childCount).count { rows.getChildAt(it) is ImageView })

        // Each banner sits directly after its title, so the child after the title is the one
        // tapped.
        rows.getChildAt(rows.indexOfChild(shown(rows, "Olimpiade Pemuda")) + 1).performClick() // its banner
        val opened = shadowOf(list).nextStartedActivity
        assertEquals(OlimpiadeActivity::class.java.name, opened.component!!.className)
        // The extras carry the row's event code and its title to the opened screen.
        assertEquals("ol1", opened.getStringExtra("code"))
        assertEquals("Olimpiade Pemuda", opened.getStringExtra("judul"))
    }

    @Test
    fun anUnreachableServerOrAnErrorPageGivesTheNoConnectionPopup() {
        val main = launch().get() as MainActivity
        val event = main.findViewById<android.support.design.widget.NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_event)
        unreachable()
        main.onNavigationItemSelected(event)
        next(main)
        noConnectionShown()

        // The second case answers with error pages instead of refusing the connection. pages is
        // stopped once the check is done.
        val pages = errorPages()
        main.onNavigationItemSelected(event)
        next(main)
        noConnectionShown()
        pages.stop(0)
    }
}
