/*
 * Finds views by their text for the tests. all flattens a view tree depth-first into its
 * TextViews, Buttons included, and find and rowButton take the first match from that list,
 * throwing NoSuchElementException when there is none.
 */
package com.galdemex.kits.galdemex

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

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
