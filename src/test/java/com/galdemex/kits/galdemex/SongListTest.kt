/*
 * Tests of PujianActivity, the song plan for one service. On the home screen the linejadwal row
 * naming a service has a "Lagu Pujian" button, which opens 15 song rows (title, medley checkbox,
 * key), the music team and the singers. The logged-in user decides what can be edited: the plan's
 * leader edits titles, a user holding KC edits keys, and anyone else edits neither and gets no
 * save button. Saving writes the filled rows to pujiand under the plan's id. A new plan takes the
 * next number for its service in pujianh. songs reads the saved rows back as pipe-joined strings.
 */
package com.galdemex.kits.galdemex

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Date

class SongListTest : AppTest() {
    /**
     * Today's date in the dd/MM/yyyy form the plan header shows.
     */
    val today = SimpleDateFormat("dd/MM/yyyy").format(Date())

    /** Home, its "Lagu Pujian" of the row naming service tapped. */
    fun tapList(user: String, service: String): Activity {
        loggedIn(user)
        val home = launch().get()
        val jadwal = home.findViewById<LinearLayout>(R.id.linejadwal)
        // The schedule loads asynchronously, so the service's row is waited for before its button
        // is tapped.
        idleUntil("song buttons") { texts(jadwal).any { it.contains(service) } }
        rowButton(jadwal, service).performClick()
        return home
    }

    /** The song list that home's "Lagu Pujian" of the row naming service opens, loaded. */
    fun openList(user: String, service: String): PujianActivity {
        val list = next(tapList(user, service)) as PujianActivity
        idleUntil("songs, team and singers") {
            // The song list always has 15 rows, and the singers load on their own, so both are
            // waited for.
            list.findViewById<LinearLayout>(R.id.linipujian).childCount == 15 && texts(list.findViewById(R.id.linisinger)).isNotEmpty()
        }
        return list
    }

    fun row(list: PujianActivity, i: Int) = list.findViewById<LinearLayout>(R.id.linipujian).getChildAt(i) as LinearLayout
    fun title(list: PujianActivity, i: Int) = row(list, i).getChildAt(0) as EditText
    fun key(list: PujianActivity, i: Int) = row(list, i).getChildAt(2) as EditText
    fun songs(id: String) = server.query("SELECT Lagu, Kunci, Pos, Medley FROM pujiand WHERE IdPujian=? ORDER BY Pos", id)
        .map { it.values.joinToString("|") }

    @Test
    fun leaderSeesTheServicePlanEditsTitlesAndSaves() {
        val list = openList("maria1", "Kebaktian Umum")
        assertEquals("KU - Kebaktian Umum || $today", list.findViewById<TextView>(R.id.tkebaktian).text.toString())
        assertEquals("WL: Maria Simanjuntak", list.findViewById<TextView>(R.id.twl).text.toString())
        assertEquals(listOf("Bapa Engkau Sungguh Baik", "G", "Haleluya", "C"),
            listOf(title(list, 0).text, key(list, 0).text, title(list, 1).text, key(list, 1).text).map { it.toString() })
        // An unchecked box matches a saved medley value of X and a checked one O, as the saved
        // rows below show.
        assertEquals(listOf(false, true), (0..1).map { (row(list, it).getChildAt(1) as CheckBox).isChecked })
        assertEquals(listOf("Tim Musik", "Gitar", "yohan1 - Yohanes Lubis", "Keyboard", "sprusr - Super User"),
            texts(list.findViewById(R.id.linitim)))
        assertEquals(listOf("Singer", "yohan1 - Yohanes Lubis", "sprusr - Super User", "Operator Laptop", "yohan1 - Yohanes Lubis"),
            texts(list.findViewById(R.id.linisinger)))
        assertTrue(title(list, 0).isEnabled)
        // The leader may change titles but not keys.
        assertFalse(key(list, 0).isEnabled)

        title(list, 2).setText("Kasih Setia")
        list.findViewById<Button>(R.id.btnsave).performClick()
        // Only rows with a title are saved, so 15 rows give 3 saved songs at positions 1 to 3.
        idleUntil("saved") { ShadowToast.getTextOfLatestToast() == "data saved" && songs("KU00000001").size == 3 }
        // The new song has no key, and its unchecked box saves as X.
        assertEquals(listOf("Bapa Engkau Sungguh Baik|G|1|X", "Haleluya|C|2|O", "Kasih Setia||3|X"), songs("KU00000001"))

        // Starting again with the same intent reloads the plan from the server, which proves the
        // edit was stored.
        val again = start(PujianActivity::class.java, list.intent).get() as PujianActivity
        idleUntil("shown again") { again.findViewById<LinearLayout>(R.id.linipujian).childCount == 15 }
        assertEquals("Kasih Setia", title(again, 2).text.toString())
    }

    @Test
    fun onlyKcRightEditsKeysAndOnlyTheLeaderTitles() {
        val list = openList("sprusr", "Kebaktian Umum") // sprusr plays in the team and holds KC
        assertFalse(title(list, 0).isEnabled)
        assertTrue(key(list, 0).isEnabled)
        key(list, 0).setText("A")
        list.findViewById<Button>(R.id.btnsave).performClick()
        idleUntil("key saved") { songs("KU00000001")[0] == "Bapa Engkau Sungguh Baik|A|1|X" }

        MyPreference(context).user = "yohan1" // a singer of the same service: neither
        val other = start(PujianActivity::class.java, list.intent).get() as PujianActivity
        idleUntil("loaded") { other.findViewById<LinearLayout>(R.id.linipujian).childCount == 15 }
        assertEquals(listOf(false, false, View.GONE), listOf(title(other, 0).isEnabled, key(other, 0).isEnabled,
            other.findViewById<Button>(R.id.btnsave).visibility))
    }

    @Test
    fun aNewPlanTakesTheNextFreeNumber() {
        // A KM plan numbered 00000004 from two weeks ago means the new plan must take 00000005.
        server.update("INSERT INTO pujianh VALUES (?, ?, ?, DATEADD('DAY', -14, CURRENT_DATE), ?)", "KM00000004", "KM", "maria1", "")
        val list = openList("yohan1", "Kebaktian Kaum Muda") // next week's service, no plan yet
        assertEquals(View.GONE, list.findViewById<Button>(R.id.btnlive).visibility) // not the service's day
        title(list, 0).setText("Kasih Setia")
        list.findViewById<Button>(R.id.btnsave).performClick()
        idleUntil("saved") { songs("KM00000005").isNotEmpty() }
        assertEquals(listOf("Kasih Setia||1|X"), songs("KM00000005"))
        // The new header row is stored for the KM service, the current user and an empty Tim,
        // dated one week from today.
        assertEquals(listOf(mapOf("IdKebaktian" to "KM", "Username" to "yohan1", "Tim" to "")),
            server.query("SELECT IdKebaktian, Username, Tim FROM pujianh WHERE IdPujian=? AND Tanggal=DATEADD('DAY', 7, CURRENT_DATE)", "KM00000005"))
    }

    @Test
    fun anUnreachableServerOrAnErrorPageGivesTheNoConnectionPopup() {
        val home = tapList("maria1", "Kebaktian Umum")
        // The list was tapped while the server was up, but the screen it starts now finds the
        // server unreachable.
        unreachable()
        next(home)
        noConnectionShown()

        val pages = errorPages()
        // The same button is tapped again, this time with error pages served in place of the plan.
        rowButton(home.findViewById(R.id.linejadwal), "Kebaktian Umum").performClick()
        next(home)
        noConnectionShown()
        pages.stop(0)
    }

    @Test
    fun aSaveThatCannotReachTheServerIsNotToldSaved() {
        val list = openList("maria1", "Kebaktian Umum")
        // The server is stopped after the plan has loaded, so only the save meets the lost
        // connection.
        server.stop() // the network goes away
        title(list, 2).setText("Kasih Setia")
        list.findViewById<Button>(R.id.btnsave).performClick()
        noConnectionShown()
        // A save that failed must not show the "data saved" toast.
        assertNotEquals("data saved", ShadowToast.getTextOfLatestToast())
    }
}
