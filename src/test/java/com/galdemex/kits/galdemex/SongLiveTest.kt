/*
 * Drives the live-song screen under Robolectric: a leader's Play and section taps, a singer
 * watching the same service through the in-process Firebase tree at wlkode/1, an unreachable
 * server, and a service with no song plan. seed gives every test the same rows for today's service
 * KM, and leaderHome brings the first two tests to the list that opens the leader screen. shown,
 * lit and tree read what a screen shows and what the tree holds, so the asserts compare the
 * leader's screen, the viewer's screen and the shared state.
 */
package com.galdemex.kits.galdemex

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SongLiveTest : AppTest() {
    @Before
    fun seed() {
        // Today's youth service: maria1 leads, sprusr sings, and the plan has two songs.
        server.update("INSERT INTO tugas VALUES (CURRENT_DATE, ?, ?, ?, ?), (CURRENT_DATE, ?, ?, ?, ?)",
            "KM", "WL", "maria1", "O", "KM", "S1", "sprusr", "O")
        // Service KM, maria1 and CURRENT_DATE match the WL duty above, and the stub's
        // TugasWLSelect joins a plan to a duty on exactly those three.
        server.update("INSERT INTO pujianh VALUES (?, ?, ?, CURRENT_DATE, ?)", "KM00000001", "KM", "maria1", "TimKM1")
        // The order numbers 1 and 2 set the song order, and the screens show each song as key -
        // title, so "D - Kasih Setia" and then "C - Haleluya" are expected below.
        server.update("INSERT INTO pujiand VALUES (?, ?, ?, 1, ?), (?, ?, ?, 2, ?)",
            "KM00000001", "Kasih Setia", "D", "X", "KM00000001", "Haleluya", "C", "O")
    }

    /** Next song, then now playing. */
    fun shown(a: Activity) = texts(a.findViewById(R.id.liniplay2))
    /**
     * Only a ColorDrawable background of #ffffe6 counts as lit. Any other drawable type makes the
     * cast throw, which fails the test instead of giving false.
     */
    fun lit(v: View) = (v.background as ColorDrawable).color == Color.parseColor("#ffffe6")
    fun tree(): Map<*, *> {
        var value: Any? = null
        FirebaseDatabase.getInstance().reference.child("wlkode/1").addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { value = snapshot.getValue() }
            override fun onCancelled(error: DatabaseError) {}
        })
        // The stub posts the current value to the main looper at once, so the first idle ends this
        // wait. An empty node would deliver null and never satisfy it.
        idleUntil("value read") { value != null }
        return value as Map<*, *>
    }

    /** sprusr's home screen, once its list of services to lead live is in. */
    private fun leaderHome(): Activity {
        loggedIn("sprusr")
        val home = launch().get()
        idleUntil("live list") { home.findViewById<LinearLayout>(R.id.linespr).childCount == 3 }
        return home
    }

    @Test
    fun leaderPlaysSongsAndAViewerFollows() {
        val home = leaderHome()
        val spr = home.findViewById<LinearLayout>(R.id.linespr)
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.GONE), // next week's service has no plan yet
            (0..2).map { (spr.getChildAt(it) as LinearLayout).getChildAt(1).visibility })
        rowButton(spr, "Kebaktian Kaum Muda - Maria").performClick()
        val leader = next(home)
        idleUntil("songs") { texts(leader.findViewById(R.id.linisonglist)) == listOf("D - Kasih Setia", "C - Haleluya") }
        assertEquals(listOf("D - Kasih Setia", ""), shown(leader))

        // One Play moves the first song to now playing and the second to next. The two section
        // taps leave those texts unchanged, and the viewer later shows the tapped sections lit.
        find(leader, "Play").performClick()
        find(leader, "Chorus 1").performClick()
        find(leader, "Piano Solo").performClick()
        assertEquals(listOf("C - Haleluya", "D - Kasih Setia"), shown(leader))

        // sprusr sings today: the home's song list of that service, on its day, opens the live screen to watch.
        val jadwal = home.findViewById<LinearLayout>(R.id.linejadwal)
        idleUntil("duties") { texts(jadwal).any { it.contains("Kebaktian Kaum Muda") } }
        rowButton(jadwal, "Kebaktian Kaum Muda").performClick()
        val list = next(home)
        idleUntil("plan") { list.findViewById<LinearLayout>(R.id.linipujian).childCount == 15 }
        list.findViewById<Button>(R.id.btnlive).run { assertEquals(View.VISIBLE, visibility); performClick() }
        // The viewer is built from the Intent the list screen started, so it gets the extras that
        // btnlive put on that Intent.
        val watching = start(PujianNewActivity::class.java, shadowOf(list).nextStartedActivity)
        val viewer = watching.get()
        idleUntil("state") { shown(viewer) == listOf("C - Haleluya", "D - Kasih Setia") }
        // A search of the whole window could hit the "C - Haleluya" text in liniplay2 instead, so
        // the song row is looked up inside linisonglist. Verse 1 was never tapped, which makes it
        // the unlit control.
        assertEquals(listOf(true, true, true, false), listOf(lit(find(viewer.findViewById<View>(R.id.linisonglist), "C - Haleluya")), lit(find(viewer, "Chorus 1")),
            lit(find(viewer, "Piano Solo")), lit(find(viewer, "Verse 1"))))
        find(viewer, "Verse 2").performClick() // a viewer sends nothing

        find(leader, "Play").performClick() // past the last song: it plays on, nothing after it
        idleUntil("viewer follows") { shown(viewer) == listOf("C - Haleluya", "C - Haleluya") }
        // Whole numbers compare equal to Kotlin Ints because the stub keeps values as written. The
        // tree started with the strings "0" for indx, urut and comm.
        assertEquals(mapOf("play" to "C - Haleluya", "next" to "C - Haleluya", "indx" to 1, "urut" to 4, "comm" to 2), tree())

        watching.pause().stop().destroy() // the singer leaves: the leader's state stays
        settle()
        assertEquals(listOf("C - Haleluya", "C - Haleluya"), shown(leader))
        assertEquals(mapOf("play" to "C - Haleluya", "next" to "C - Haleluya", "indx" to 1, "urut" to 4, "comm" to 2), tree())
    }

    @Test
    fun anUnreachableServerGivesTheNoConnectionPopupAndPlayWaitsForSongs() {
        val home = leaderHome()
        val spr = home.findViewById<LinearLayout>(R.id.linespr)
        rowButton(spr, "Kebaktian Kaum Muda - Maria").performClick()
        // This is set between the click and next(home), so the server is already out of reach when
        // next(home) brings up the leader screen.
        unreachable()
        val leader = next(home)
        noConnectionShown()
        find(leader, "Play").performClick() // no song has come in
        assertEquals(listOf("", ""), shown(leader))
    }

    @Test
    fun aServiceWithNoSongsYetOpensLiveForItsLeaderAndASinger() {
        server.update("DELETE FROM pujiand")
        server.update("DELETE FROM pujianh WHERE IdPujian=?", "KM00000001")
        loggedIn("maria1")
        val home = launch().get()
        val jadwal = home.findViewById<LinearLayout>(R.id.linejadwal)
        idleUntil("duties") { texts(jadwal).any { it.contains("Kebaktian Kaum Muda") } }
        rowButton(jadwal, "Kebaktian Kaum Muda").performClick()
        val list = next(home)
        idleUntil("plan") { list.findViewById<LinearLayout>(R.id.linipujian).childCount == 15 }
        list.findViewById<Button>(R.id.btnlive).performClick()
        val leader = next(list)
        settle()
        find(leader, "Play").performClick()
        assertEquals(listOf("", ""), shown(leader))

        MyPreference(context).user = "sprusr" // a singer of the service watches
        // The list screen's own Intent reopens the same service and day, now under sprusr.
        val other = start(PujianActivity::class.java, list.intent).get()
        idleUntil("plan") { other.findViewById<LinearLayout>(R.id.linipujian).childCount == 15 }
        other.findViewById<Button>(R.id.btnlive).performClick()
        val viewer = next(other)
        settle()
        assertEquals(listOf(listOf("", ""), emptyList<String>()), listOf(shown(viewer), texts(viewer.findViewById(R.id.linisonglist))))
    }
}
