/*
 * Shared helpers for the duty screen tests, built on AppTest. fromDrawer enters a screen from the
 * main drawer, pick and shownChoices read the search list in the latest dialog, and color and find
 * inspect the rows as they are drawn. All of them read the screen as it is at that moment, so
 * callers wait for data first.
 */
package com.galdemex.kits.galdemex

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.support.design.widget.NavigationView
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import org.robolectric.shadows.ShadowDialog

/** Steps the duty screens' tests share: a signed-in user, the way in from the app's start, the search list. */
abstract class DutyBase : AppTest() {
    /** From the app's start, the drawer item with that id; [before] runs just before its screen is made. */
    fun fromDrawer(item: Int, before: () -> Unit = {}): Activity {
        val main = launch().get() as MainActivity
        main.onNavigationItemSelected(main.findViewById<NavigationView>(R.id.nav_view).menu.findItem(item))
        before()
        return next(main)
    }

    /** Picks the row with that title in the search list that is showing. */
    fun pick(title: String) {
        val list = ShadowDialog.getLatestDialog().findViewById<ListView>(android.R.id.list)
        // Matches adapter items to the title by equality; first throws when no row matches, which
        // fails the test.
        val at = (0 until list.adapter.count).first { list.adapter.getItem(it) == title }
        // performItemClick with a null view fires the list's item listener for that position, as a
        // tap would.
        list.performItemClick(null, at, at.toLong())
    }

    fun shownChoices(): List<String> {
        val list = ShadowDialog.getLatestDialog().findViewById<ListView>(android.R.id.list)
        // Items come in adapter order, as the user sees them.
        return (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
    }

    /**
     * Throws when the view is null or its background is not a plain ColorDrawable.
     */
    fun color(v: View?) = (v!!.background as ColorDrawable).color

    /** The TextView showing exactly that text under the view. */
    fun find(root: View, text: String): TextView? = when (root) {
        is TextView -> root.takeIf { it.text.toString() == text }
        is ViewGroup -> (0 until root.childCount).asSequence().mapNotNull { find(root.getChildAt(it), text) }.firstOrNull()
        else -> null
    }
}
