/*
 * Adds account helpers on top of AppTest. They read the navigation drawer's header name and
 * account item, start the screen an intent names, and reach home or Settings once the login check
 * is done.
 */
package com.galdemex.kits.galdemex

import android.app.Activity
import android.content.Intent
import android.support.design.widget.NavigationView
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem

/** Helpers for the account tests: users that can log in, and the way from home to Settings. */
abstract class AccountTest : AppTest() {
    /** The password that the admin's reset in Settings stores. */
    val resetPassword = "5H7AbB6B/GQqvoJityM1K90xUHx+o30aX9s0Sd74COK="

    fun nav(a: Activity) = a.findViewById<NavigationView>(R.id.nav_view)

    fun headerName(a: Activity) = nav(a).getHeaderView(0).findViewById<TextView>(R.id.lnama).text.toString()

    /**
     * Reads Logout while a user is logged in and Login otherwise.
     */
    fun accountItem(a: Activity) = nav(a).menu.findItem(R.id.nav_logout).title.toString()

    /** Starts the screen an intent names, with that intent. */
    fun open(intent: Intent) = start(Class.forName(intent.component!!.className), intent).get()

    /** The app's start, once the logged-in home screen has checked the user. */
    fun home(): Activity = launch().get().also { a -> idleUntil("logged in") { accountItem(a) == "Logout" } }

    /** Settings from the home screen's options menu; offline: the server can't be reached from Settings. */
    fun settings(offline: Boolean = false): Activity {
        val main = home()
        // The switch comes after home is up, so home still reaches the server and only the
        // Settings screen, made next, reads the dead address.
        if (offline) unreachable()
        main.onOptionsItemSelected(RoboMenuItem(R.id.menu_settings))
        return open(shadowOf(main).nextStartedActivity)
    }
}
