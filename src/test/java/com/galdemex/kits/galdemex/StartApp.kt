/*
 * Starts the app's launcher activity under Robolectric and lets its main looper run for a while.
 * It then prints the visible, non-blank texts of the drawer header on one line, followed by the
 * home screen's texts one per line.
 */
package com.galdemex.kits.galdemex

import android.os.Looper
import android.support.design.widget.NavigationView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Not part of the test suite: the README's start command. Launches the app through its launcher
 * intent against the server that -Dgaldemex.server names (GlobalVar's default otherwise) and
 * prints what the home screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        // The !! fails the run with a NullPointerException if the package declares no launcher
        // activity.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<android.app.Activity>
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        // A hundred idles 30 ms apart, about 3 s in all, give work on other threads time to post
        // to the main looper before anything is read.
        repeat(100) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(30) }
        val header = activity.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
        println("== ${activity.javaClass.simpleName} against ${GlobalVar().server}")
        println("-- drawer header: " + shown(header).joinToString(" | "))
        println("-- home screen:")
        shown(activity.findViewById(R.id.root_layout)).forEach { println("   $it") }
    }

    private fun shown(view: View): List<String> = when {
        // A view that is not VISIBLE hides its whole subtree, so texts inside a GONE or INVISIBLE
        // group are skipped.
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull(view.text.toString().takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { shown(view.getChildAt(it)) }
        else -> emptyList()
    }
}
