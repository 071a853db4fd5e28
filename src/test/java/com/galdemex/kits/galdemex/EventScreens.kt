/*
 * Gives the event tests their way in and a user's view of a screen. eventList and openEvent walk
 * from the main activity through the drawer, and each waits for the server-filled rows before
 * returning. offline wraps the start of one screen in an unreachable server. The Activity
 * extensions read and drive views by id. shown finds a TextView anywhere under a root by its exact
 * text. pick drains the main looper so a spinner's selection reaches its listener before the test
 * goes on.
 */
package com.galdemex.kits.galdemex

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.support.design.widget.NavigationView
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The event tests' way in (the drawer's Event list) and what a user sees and does. */
abstract class EventScreens : AppTest() {
    /** From the app's start: the drawer's Event item, once its rows are in. */
    fun eventList(): Activity {
        val main = launch().get() as MainActivity
        main.onNavigationItemSelected(main.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_event))
        val list = next(main)
        // The rows come from the server after the screen starts; returning earlier would leave
        // callers searching an empty list.
        idleUntil("events listed") { list.findViewById<ViewGroup>(R.id.linievent).childCount > 0 }
        return list
    }

    /** Taps the event [title] there and starts the screen it opens. */
    fun openEvent(title: String): Activity {
        val list = eventList()
        shown(list.findViewById(R.id.linievent), title).performClick()
        return next(list)
    }

    /** Starts the screen that [from] has just started with the server out of reach and lets [use] it; then sees
     *  its no-connection popup (and closes it), or with no [popup] of its own no crash, and gives the screens
     *  after it the server back. */
    fun offline(from: Activity, popup: Boolean = true, use: (Activity) -> Unit = {}) {
        // unreachable comes before next, so the screen's very first requests already fail.
        unreachable()
        use(next(from))
        if (popup) noConnectionShown().also { shadowOf(context).latestPopupWindow.dismiss() }
        else noCrash()
        // Resetting this property to the test server's url is what gives later screens the server
        // back.
        System.setProperty("galdemex.server", server.url())
    }

    /**
     * On a miss it fails with every text under root listed, which shows what the screen held at
     * that moment.
     */
    fun shown(root: View, text: String): TextView = find(root, text) ?: throw AssertionError("$text not in ${texts(root)}")

    /**
     * Depth-first search that returns the first TextView whose whole text equals text, or null.
     * EditText and Button are TextViews, so an empty field or a button label can be found this
     * way.
     */
    private fun find(v: View, text: String): TextView? = when (v) {
        is TextView -> v.takeIf { it.text.toString() == text }
        is ViewGroup -> (0 until v.childCount).asSequence().mapNotNull { find(v.getChildAt(it), text) }.firstOrNull()
        else -> null
    }

    fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    fun Activity.shows(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    fun Activity.type(id: Int, s: String) = findViewById<TextView>(id).setText(s)
    fun Activity.tap(id: Int) = findViewById<View>(id).performClick()
    fun Activity.texts(id: Int) = texts(findViewById(id))
    fun Activity.barTitle() = (this as AppCompatActivity).supportActionBar!!.title.toString()

    /** The spinner tells its listener when it next lays out. */
    fun Activity.pick(id: Int, position: Int) {
        findViewById<Spinner>(id).setSelection(position)
        // Idling runs the pending layout, so the listener has fired before pick returns.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Throws ClassCastException if the background is not a plain ColorDrawable.
     */
    fun colour(v: View) = (v.background as ColorDrawable).color
    fun colourRes(id: Int) = context.getColor(id)
    fun toast(): String? = ShadowToast.getTextOfLatestToast()
}
