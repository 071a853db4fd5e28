/*
 * Robolectric tests of the home screen that MainActivity shows. Each test seeds or changes the
 * server's slideshow table, launches the activity, and waits for the asynchronous load to reach
 * the views before checking them. Rows of type SS become slideshow pages, PU rows become
 * announcements, and the VE row's path is the latest version shown in the drawer header. The later
 * tests cover refresh, the update check, the back dialog and the no-connection popup that replaces
 * the home screen when the server cannot be reached.
 */
package com.galdemex.kits.galdemex

import android.content.Context
import android.net.ConnectivityManager
import android.support.design.widget.NavigationView
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.URL

class HomeScreenTest : AppTest() {
    /**
     * The drawer's first header view holds the latest-version label.
     */
    private fun header(activity: MainActivity) = activity.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)

    @Test
    fun slideshowShowsTheServersImagesAndAdvancesOnItsTimer() {
        val activity = launch().get() as MainActivity
        val pager = activity.findViewById<ViewPager>(R.id.pager)
        // The adapter is set only once the slides have arrived, so paths can be read only after it
        // is non-null.
        idleUntil("slides loaded") { pager.adapter != null }
        val pages = (pager.adapter as PageView).path
        // Every SS row becomes exactly one page, so the two counts must match.
        assertEquals(server.query("SELECT path FROM slideshow WHERE type='SS'").size, pages.size)
        assertEquals(View.VISIBLE, pager.visibility)
        // Page paths are relative to the server root; fetching each one proves the image is
        // actually served.
        pages.forEach { assertTrue(URL(server.url() + it).readBytes().isNotEmpty()) }
        // The pager starts on page 0, and no swipe is made, so reaching page 1 can only come from
        // the slideshow timer.
        idleUntil("pager advanced") { pager.currentItem == 1 }
    }

    @Test
    fun announcementsBecomeTheList() {
        // Clearing the PU rows first makes these two the whole list, expected in insertion order.
        server.update("DELETE FROM slideshow WHERE type='PU'")
        server.update("INSERT INTO slideshow (type, path) VALUES ('PU', ?), ('PU', ?)", "Rapat majelis", "Doa pagi")
        val activity = launch().get()
        val list = activity.findViewById<LinearLayout>(R.id.linepengumuman)
        idleUntil("announcements") { list.childCount == 2 }
        assertEquals(listOf("Rapat majelis", "Doa pagi"), texts(list))
        // judul3 is the heading above the announcements and shows while the list has rows.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.judul3).visibility)
    }

    @Test
    fun refreshLoadsTheHomeScreenAgainAndHidesAnEmptyAnnouncementHeader() {
        val activity = launch().get()
        val list = activity.findViewById<LinearLayout>(R.id.linepengumuman)
        idleUntil("announcements") { list.childCount > 0 }
        // Removing the rows after the first load means only a real reload from the server can
        // empty the list.
        server.update("DELETE FROM slideshow WHERE type='PU'")
        shadowOf(activity).clickMenuItem(R.id.menu_refresh)
        idleUntil("reloaded") { list.childCount == 0 }
        // With no announcements left, the heading is hidden rather than left above an empty list.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.judul3).visibility)
    }

    @Test
    fun equalVersionIsCurrent() {
        val activity = launch().get() as MainActivity
        val latest = header(activity).findViewById<TextView>(R.id.tverlast)
        idleUntil("version shown") { latest.text == "Latest Version 1.0" }
        // When the server's version equals the app's, launch raises no dialog.
        assertNull(ShadowDialog.getLatestDialog())
        shadowOf(activity).clickMenuItem(R.id.menu_update)
        // A manual check from the menu then answers with a toast.
        assertEquals("Versi sudah terbaru", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun newerMajorVersionAsksToUpdate() {
        // Version 2.0 against the current 1.0 differs in the major number, which makes launch ask
        // for an update.
        server.update("UPDATE slideshow SET path=? WHERE type='VE'", "2.0")
        launch()
        idleUntil("update dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Versi harus diupdate. Apakah download versi terbaru?", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }

    @Test
    fun noConnectionPopupStaysUntilTheNetworkIsBack() {
        val connectivity = shadowOf(context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        // The active network is saved before it is cleared so it can be restored later in the
        // test.
        val network = (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
        connectivity.setActiveNetworkInfo(null)
        val activity = launch().get()
        activity.findViewById<Button>(R.id.brecon).performClick()
        val popup = shadowOf(context).latestPopupWindow
        assertTrue(popup.isShowing)
        val close = popup.contentView.findViewById<Button>(R.id.button_popup)
        // While still offline, closing only toasts, and the popup must stay up.
        close.performClick()
        assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast())
        assertTrue(popup.isShowing)
        connectivity.setActiveNetworkInfo(network)
        // With the network restored, the same button dismisses the popup and the home screen
        // loads.
        close.performClick()
        assertFalse(popup.isShowing)
        idleUntil("home loaded") { activity.findViewById<LinearLayout>(R.id.linepengumuman).childCount > 0 }
    }

    @Test
    fun refreshKeepsOneSlideshowTimerAndClosingTheAppStopsIt() {
        // java.util.Timer names its threads "Timer-" plus a number, so this counts live timers;
        // the count taken before launch is the baseline.
        val timers = { Thread.getAllStackTraces().keys.count { it.name.startsWith("Timer-") } }
        val before = timers()
        val app = launch()
        val pager = app.get().findViewById<ViewPager>(R.id.pager)
        idleUntil("slides loaded") { pager.adapter != null }
        // Each refresh must cancel the old slideshow timer, so two refreshes still leave baseline
        // plus one.
        repeat(2) { shadowOf(app.get()).clickMenuItem(R.id.menu_refresh); settle() }
        idleUntil("one slideshow timer") { timers() == before + 1 }
        // Destroying the activity must cancel its timer, bringing the count back to the baseline.
        app.pause().stop().destroy()
        idleUntil("no slideshow timer") { timers() == before }
    }

    @Test
    fun anUnreachableServerGivesTheNoConnectionPopup() {
        loggedIn("sprusr")
        unreachable()
        launch()
        noConnectionShown()
    }

    @Test
    fun anErrorPageFromTheServerGivesTheNoConnectionPopup() {
        loggedIn("sprusr")
        val page = errorPages()
        try {
            launch()
            noConnectionShown()
        } finally {
            // Stopped in finally so the error-page server is shut even when the check fails.
            page.stop(0)
        }
    }

    @Test
    fun backAsksWhetherToCloseTheApp() {
        val activity = launch().get()
        activity.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Apakah anda mau menutup aplikasi?", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The main looper is idled so the finish queued by the positive button runs before
        // isFinishing is read.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }
}
