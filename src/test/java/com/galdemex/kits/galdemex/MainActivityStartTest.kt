/*
 * Checks that the launcher starts MainActivity with its toolbar shown, the drawer header's name
 * and latest-version labels, and the drawer menu titles in exactly the listed order.
 */
package com.galdemex.kits.galdemex

import android.support.design.widget.NavigationView
import android.support.v7.widget.Toolbar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MainActivityStartTest : AppTest() {
    @Test
    fun launcherStartsMainWithToolbarDrawerHeaderAndMenu() {
        val activity = launch().get()
        assertTrue(activity is MainActivity)
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        assertTrue(toolbar.isShown)
        val nav = activity.findViewById<NavigationView>(R.id.nav_view)
        val header = nav.getHeaderView(0)
        // Both labels sit in the drawer's first header view.
        assertTrue(header.findViewById<TextView>(R.id.lnama) != null && header.findViewById<TextView>(R.id.tverlast) != null)
        val titles = (0 until nav.menu.size()).map { nav.menu.getItem(it).title.toString() }
        assertEquals(listOf("Song", "Event", "Pelayanan", "Tim", "Majelis", "Gallery", "Login"), titles)
    }
}
