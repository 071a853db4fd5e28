/*
 * Drives the event screens opened from the drawer's Event list: the Logos team list and schedule,
 * the standings, the olympiad and the retreat screen. Each test logs in as a seeded user, opens an
 * event by its title, and waits with idleUntil until the server's replies have filled the views.
 * Assertions read the shown texts and colours. After a save, the test also queries the server's
 * tables, so the value is checked where it was stored. The offline test cuts the server off for
 * one screen at a time, so each screen there must be started after the cut.
 */
package com.galdemex.kits.galdemex

import android.graphics.Color
import android.support.design.widget.BottomNavigationView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

class EventGameTest : EventScreens() {
    /** The event list with the event [title] tapped, the screen it opens not yet started. */
    private fun tapped(title: String) = eventList().also { shown(it.findViewById(R.id.linievent), title).performClick() }

    @Test
    fun teamListFromLogosShowsEachTeamWithItsMembers() {
        login("maria1")
        val logos = openEvent("Pelprap Logos")
        logos.tap(R.id.btnlist)
        val teams = next(logos)
        // The rows arrive after the screen starts, so the test waits on the count: two team names
        // plus three members.
        idleUntil("teams listed") { teams.texts(R.id.linitim).size == 5 }
        assertEquals("Pelprap Logos", teams.barTitle())
        assertEquals(listOf("Logos1", "Maria Simanjuntak (Ketua)", "Yohanes Lubis (Anggota)", "Logos2", "Super User (Ketua)"), teams.texts(R.id.linitim))
        // The row with the logged-in user's own name is the one expected in yellow.
        assertEquals(Color.YELLOW, colour(shown(teams.findViewById(R.id.linitim), "Maria Simanjuntak (Ketua)")))
    }

    @Test
    fun standingsOwnerAddsPointsToAPickedTeamAndTheStandingsReload() {
        login("sprusr")
        val standing = openEvent("Klasemen Retreat")
        // Whether the owner form shows also comes from a reply, so both the four standing cells
        // and the form are awaited before anything is picked.
        idleUntil("standings and owner form") { standing.texts(R.id.lininilai).size == 4 && standing.shows(R.id.linipoin) }
        // Cells alternate team name and points, highest points first.
        assertEquals(listOf("Grup01", "10", "Grup02", "5"), standing.texts(R.id.lininilai))
        // Position 1 is Grup02 with 5 points. Adding 7 gives 12, which lifts it above Grup01's 10
        // after the reload.
        standing.pick(R.id.ddtim, 1)
        standing.type(R.id.edtnilai, "7")
        standing.tap(R.id.btnsavenilai)
        idleUntil("reloaded") { standing.texts(R.id.lininilai) == listOf("Grup02", "12", "Grup01", "10") }
        // The stored Poin is the new total of 12, not the 7 typed.
        assertEquals(listOf(mapOf("Poin" to "12")), server.query("SELECT Poin FROM gamenilai WHERE idgame='rt1' AND Tim='Grup02'"))
    }

    @Test
    fun olympiadShowsMedalsAndGamesAndTheOwnerAddsAResultAndEditsATappedGame() {
        login("sprusr")
        val olympiad = openEvent("Olimpiade Pemuda")
        // More than five cells in each table means rows beyond the headings have arrived.
        idleUntil("tables") { olympiad.texts(R.id.linimedal).size > 5 && olympiad.texts(R.id.linigame).size > 5 }
        assertEquals(listOf("Pos", "Game", "1", "TimA", "1", "0", "0", "2", "TimB", "0", "1", "0", "3", "TimC", "0", "0", "1"),
            olympiad.texts(R.id.linimedal))
        // Dropping the first six texts leaves the seeded game and its gold, silver and bronze
        // teams.
        assertEquals(listOf("Lari Karung", "TimA", "TimB", "TimC"), olympiad.texts(R.id.linigame).drop(6))
        olympiad.tap(R.id.btnadd)
        val add = next(olympiad)
        // Both the next game code and the team spinners come from replies. ol1002 follows the
        // seeded ol1001.
        idleUntil("form ready") { add.text(R.id.lblkode) == "ol1002" && add.findViewById<Spinner>(R.id.ddperunggu).count == 3 }
        add.type(R.id.edtGame, "Tarik Tambang")
        // Each spinner lists TimA, TimB, TimC. Positions 2, 0, 1 therefore give gold to TimC,
        // silver to TimA and bronze to TimB, as the query below expects.
        add.pick(R.id.ddemas, 2)
        add.pick(R.id.ddperak, 0)
        add.pick(R.id.ddperunggu, 1)
        add.tap(R.id.btnsave)
        // A save moves the form on to ol1003 and reloads the game table with the new game in it.
        idleUntil("added") { add.text(R.id.lblkode) == "ol1003" && add.texts(R.id.linigame).contains("Tarik Tambang") }
        val games = "SELECT Kode, Game, Emas, Perak, Perunggu FROM olimpiade WHERE idgame='ol1' ORDER BY Kode"
        // Index 1 because the rows are ordered by Kode and the seeded ol1001 comes first.
        assertEquals(mapOf("Kode" to "ol1002", "Game" to "Tarik Tambang", "Emas" to "TimC", "Perak" to "TimA", "Perunggu" to "TimB"), server.query(games)[1])

        // Tapping a game row loads it into the same form for editing, with its own code and a
        // cancel button.
        shown(add.findViewById(R.id.linigame), "Lari Karung").performClick()
        assertEquals(listOf("ol1001", "Lari Karung"), listOf(add.text(R.id.lblkode), add.text(R.id.edtGame)))
        assertTrue(add.shows(R.id.btncancel))
        assertEquals(listOf(0, 1, 2), listOf(R.id.ddemas, R.id.ddperak, R.id.ddperunggu).map { add.findViewById<Spinner>(it).selectedItemPosition })
        // Gold becomes TimB and silver TimA, while bronze stays TimC. That gives TimBTimATimC for
        // ol1001 and leaves ol1002 as saved.
        add.pick(R.id.ddemas, 1)
        add.pick(R.id.ddperak, 0)
        add.tap(R.id.btnsave)
        idleUntil("edited") { server.query(games).map { it["Emas"] + it["Perak"] + it["Perunggu"] } == listOf("TimBTimATimC", "TimCTimATimB") }
    }

    @Test
    fun logosListsTheScheduleByTeamAndDatesAndATeamLeaderSavesATheme() {
        login("maria1")
        val logos = openEvent("Pelprap Logos")
        val spinner = logos.findViewById<Spinner>(R.id.ddtim)
        idleUntil("teams to filter") { spinner.count == 3 }
        assertEquals(listOf("All", "Logos1", "Logos2"), (0 until 3).map { spinner.getItemAtPosition(it) })
        val year = SimpleDateFormat("yyyy").format(Date())
        // The date range defaults to the whole current year, so the expected strings are built
        // from today's year.
        assertEquals(listOf("01/01/$year", "31/12/$year"), listOf(logos.text(R.id.txtdfrom), logos.text(R.id.txtdto)))
        logos.pick(R.id.ddtim, 0)
        logos.tap(R.id.btnshow)
        val list = logos.findViewById<LinearLayout>(R.id.linischedule)
        // With All chosen there is one block per team; the second one belongs to Logos2.
        idleUntil("all teams") { list.childCount == 2 }
        val today = SimpleDateFormat("dd/MM/yyyy").format(Date())
        // The last text is Logos2's theme. It sits in a field the logged-in Logos1 user may not
        // edit.
        assertEquals(listOf("Logos2", "Tanggal : $today", "Batas     : Kejadian 4 - Kejadian 6", "Tema     :", "Save", "Awal mula"), texts(list.getChildAt(1)))
        assertFalse(shown(list.getChildAt(1), "Awal mula").isEnabled) // another team's theme

        logos.pick(R.id.ddtim, 1)
        logos.tap(R.id.btnshow)
        // Filtering on Logos1 leaves only maria1's own team.
        idleUntil("own team") { list.childCount == 1 && texts(list)[0] == "Logos1" }
        assertTrue(shown(list, "Save").isShown)
        (shown(list, "") as EditText).setText("Penciptaan")
        shown(list, "Save").performClick()
        idleUntil("saved") { toast() == "data saved" }
        assertEquals(listOf(mapOf("Tema" to "Penciptaan")), server.query("SELECT Tema FROM logos WHERE Tim='Logos1'"))
    }

    @Test
    fun retreatBottomBarShowsPosterOutlineScheduleAndTeams() {
        login("maria1")
        val retreat = openEvent("Retreat Pemuda")
        assertEquals("Retreat Pemuda", retreat.barTitle())
        val bar = retreat.findViewById<BottomNavigationView>(R.id.navigation)
        // The expected page texts are read from files under this folder, so the comparison follows
        // their content.
        val info = "stubs/kahayapi/data/info/"
        // Setting selectedItemId runs the bar's item listener as a tap would, so each item loads
        // its page into linipage.
        bar.selectedItemId = R.id.nav_kerangka
        idleUntil("outline") { retreat.texts(R.id.linipage) == listOf(File(info + "rt1Khotbah.txt").readText()) }
        bar.selectedItemId = R.id.nav_jadwal
        idleUntil("schedule") { retreat.texts(R.id.linipage) == listOf(File(info + "rt1Jadwal.txt").readText()) }
        bar.selectedItemId = R.id.nav_kelompok
        idleUntil("teams") { retreat.texts(R.id.linipage).size == 5 }
        assertEquals(listOf("Grup01", "Maria Simanjuntak (Ketua)", "Yohanes Lubis (Anggota)", "Grup02", "Super User (Ketua)"), retreat.texts(R.id.linipage))
        // Home empties linipage right away, so this check needs no wait.
        bar.selectedItemId = R.id.navigation_home
        assertEquals(0, retreat.findViewById<LinearLayout>(R.id.linipage).childCount)
    }

    @Test
    fun gameScreensHideTheOwnersControlsFromOthers() {
        login("maria1")
        val standing = openEvent("Klasemen Retreat")
        // maria1 does not own these games. The owner controls go hidden once the screen's reply
        // has arrived.
        idleUntil("points form hidden") { !standing.shows(R.id.linipoin) }
        val olympiad = openEvent("Olimpiade Pemuda")
        idleUntil("add button hidden") { !olympiad.shows(R.id.btnadd) }
    }

    @Test
    fun gameScreensShowTheNoConnectionPopupWhenTheServerCantBeReached() {
        login("sprusr")
        // Each screen is opened from a fresh event list, because offline gives the server back
        // only after the screen it checks.
        offline(tapped("Klasemen Retreat")) { it.tap(R.id.btnsavenilai) }
        offline(tapped("Retreat Pemuda")) {
            val bar = it.findViewById<BottomNavigationView>(R.id.navigation)
            bar.selectedItemId = R.id.nav_kerangka
            bar.selectedItemId = R.id.nav_kelompok
        }
        offline(tapped("Pelprap Logos")) { it.tap(R.id.btnshow) }
        val logos = openEvent("Pelprap Logos")
        logos.tap(R.id.btnlist)
        // The team list is started from a live Logos screen, so only the team list itself meets
        // the dead server.
        offline(logos, popup = false) // the team list has no popup: it stays empty
        // With no block, only the requests the olympiad screen makes while starting are exercised.
        offline(tapped("Olimpiade Pemuda"))
        val olympiad = openEvent("Olimpiade Pemuda")
        // The live screen is left to finish loading before its add form is started offline.
        settle()
        olympiad.tap(R.id.btnadd)
        offline(olympiad) { it.tap(R.id.btnsave) }
    }

    @Test
    fun olympiadResultKeepsAGameAndATeamNameWithReservedCharacters() {
        // The rename happens before login, so every screen that lists teams receives a name with a
        // space and an ampersand.
        server.update("UPDATE gametim SET Tim=? WHERE Tim=?", "Tim C&D", "TimC")
        login("sprusr")
        val olympiad = openEvent("Olimpiade Pemuda")
        settle()
        olympiad.tap(R.id.btnadd)
        val add = next(olympiad)
        idleUntil("form ready") { add.text(R.id.lblkode) == "ol1002" && add.findViewById<Spinner>(R.id.ddperunggu).count == 3 }
        // Position 0 holds the renamed team, followed by TimA and TimB; the picks below rely on
        // this order.
        assertEquals("Tim C&D", add.findViewById<Spinner>(R.id.ddemas).getItemAtPosition(0))
        // The name carries % and &, which have special meaning in URL encoding, so the stored name
        // shows whether they survived the trip.
        add.type(R.id.edtGame, "Estafet 4x100% & Lompat")
        add.pick(R.id.ddemas, 0)
        add.pick(R.id.ddperak, 1)
        add.pick(R.id.ddperunggu, 2)
        add.tap(R.id.btnsave)
        // The code moving on to ol1003 shows the save went through.
        idleUntil("added") { add.text(R.id.lblkode) == "ol1003" }
        assertEquals(listOf(mapOf("Game" to "Estafet 4x100% & Lompat", "Emas" to "Tim C&D", "Perak" to "TimA", "Perunggu" to "TimB")),
            server.query("SELECT Game, Emas, Perak, Perunggu FROM olimpiade WHERE Kode='ol1002'"))
    }
}
