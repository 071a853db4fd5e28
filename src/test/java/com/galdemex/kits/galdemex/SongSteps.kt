package com.galdemex.kits.galdemex

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.robolectric.shadows.ShadowPausedAsyncTask

/**
 * Starts the live screen from the intent [from] started. On a device its song list's reply comes before
 * Firebase's first value (which waits for Firebase to connect); the stand-in hands that value over at
 * once, so the request runs in place here to keep that order.
 */
fun AppTest.nextLive(from: Activity): Activity {
    ShadowPausedAsyncTask.overrideExecutor { it.run() }
    try { return next(from) } finally { countTasks() }
}

/** The first view under root showing exactly this text. */
fun find(root: View, text: String): TextView = all(root).first { it.text.toString() == text }

fun find(a: Activity, text: String) = find(a.window.decorView, text)

fun all(v: View): List<TextView> = when (v) {
    is TextView -> listOf(v)
    is ViewGroup -> (0 until v.childCount).flatMap { all(v.getChildAt(it)) }
    else -> emptyList()
}

/** The button of the list row whose first text contains label. */
fun rowButton(list: ViewGroup, label: String): Button = (0 until list.childCount).map { all(list.getChildAt(it)) }
    .first { it[0].text.contains(label) }.filterIsInstance<Button>().first()
