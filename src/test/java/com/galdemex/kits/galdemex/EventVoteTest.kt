/*
 * Covers the vote screens: creating a vote from the admin settings, voting as a logged-in user,
 * the owner's settings, the ranked result, and the no-connection popup on each. Saves are checked
 * in the server's vote, gamedesc and submenu tables, where several columns hold single-letter O or
 * X values. The owner's name is stored after a leading letter. The seeded vote has no state, so
 * tests that need an open vote run ownerOpensTheVote first.
 */
package com.galdemex.kits.galdemex

import android.app.Activity
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.fakes.RoboMenuItem

class EventVoteTest : EventScreens() {
    /**
     * The user's votes on vt1 as candidate codes, sorted so that comparisons don't depend on
     * insert order.
     */
    private fun votes(user: String) = server.query("SELECT Tim FROM vote WHERE idgame='vt1' AND Username=? ORDER BY Tim", user).map { it["Tim"] }

    /** A vote has no state until its owner, sprusr, opens it in the vote's settings. */
    private fun ownerOpensTheVote() {
        login("sprusr")
        val vote = openEvent("Vote Lomba")
        idleUntil("description loaded") { vote.text(R.id.tvote1).isNotEmpty() }
        vote.tap(R.id.btnsetting)
        val setting = next(vote)
        idleUntil("settings loaded") { setting.text(R.id.tdesc1).isNotEmpty() }
        setting.tap(R.id.ropen)
        setting.tap(R.id.btnsave)
        idleUntil("saved") { toast() == "Setting saved" }
    }

    /** The admin's Settings, once its tools are shown. */
    private fun adminSettings(): Activity {
        login("sprusr")
        // enc encrypts with the app's key and a fresh random IV, then drops the last character of
        // the result.
        val enc = { s: String -> CryptLib().encryptPlainTextWithRandomIV(s, GlobalVar().key).dropLast(1) }
        MyPreference(context).apply { nama = enc("Super User"); foto = enc("sprusr.jpg"); tgll = enc("19900101") } // as LoginActivity keeps them
        val main = launch().get()
        // The menu item is passed straight to the options handler, as a tap on the Settings entry
        // would.
        main.onOptionsItemSelected(RoboMenuItem(R.id.menu_settings))
        val settings = next(main)
        idleUntil("admin tools shown") { settings.findViewById<View>(R.id.btnvote).isShown }
        return settings
    }

    @Test
    fun settingsCreateAVoteSavedHiddenAndTheSameCodeShowsItsDetailsAndShowInEventListTogglesIt() {
        val settings = adminSettings()
        settings.tap(R.id.btnvote)
        val create = next(settings)
        // The code is typed in upper case, yet the rows below are stored under vt2, so it is
        // lower-cased before use.
        create.type(R.id.txtcode, "VT2")
        create.tap(R.id.btnok)
        // An unknown code opens the empty detail form without the show-in-list box.
        idleUntil("form for a new code") { create.shows(R.id.lindetail) }
        assertFalse(create.shows(R.id.chkshow))
        // The title keeps its ampersand but loses its spaces in the Event list row, giving
        // Foto&Lucu as the query below expects.
        create.type(R.id.txtjudul, "Foto & Lucu")
        create.type(R.id.txtdesc1, "Foto paling lucu & unik")
        create.type(R.id.txtjumlah, "1")
        // Typed as ANA, stored as Xana, and shown again as ana when read back.
        create.type(R.id.txtowner, "ANA")
        create.tap(R.id.chksendiri)
        create.tap(R.id.btnsave)
        val event = "SELECT criteria1, criteria2, criteria3, result1 FROM submenu WHERE menu='event' AND result2='vt2'"
        idleUntil("vote saved") { server.query(event).isNotEmpty() && toast() == "Vote Created" }
        // idgame is removed from each row before the comparison, since the WHERE already fixes it.
        assertEquals(listOf(mapOf("Code" to "1", "Deskripsi1" to "Foto paling lucu & unik", "Deskripsi2" to "O", "Nilai1" to "X", "Nilai2" to "Xana")),
            server.query("SELECT * FROM gamedesc WHERE idgame='vt2'").map { it - "idgame" })
        // criteria3 X keeps the new vote out of the Event list until chkshow is ticked.
        assertEquals(listOf(mapOf("criteria1" to "Vote", "criteria2" to "Foto&Lucu", "criteria3" to "X", "result1" to "VoteActivity")), server.query(event))

        // A second create screen built from the same intent, so the lookup runs on a fresh form.
        val again = start(VoteCreateActivity::class.java, create.intent).get()
        // Lower case this time, and it still finds the vote created as VT2.
        again.type(R.id.txtcode, "vt2")
        again.tap(R.id.btnok)
        idleUntil("details shown") { again.text(R.id.txtjudul) == "Foto&Lucu" }
        assertEquals(listOf("Foto paling lucu & unik", "1", "ana"), listOf(R.id.txtdesc1, R.id.txtjumlah, R.id.txtowner).map { again.text(it) })
        assertEquals(listOf(true, false), listOf(R.id.chksendiri, R.id.chkshow).map { again.findViewById<CheckBox>(it).isChecked })
        // An existing code shows its details without a save button. Ticking the show box writes on
        // its own, as the wait below checks.
        assertFalse(again.shows(R.id.btnsave))
        again.tap(R.id.chkshow)
        idleUntil("shown in the Event list") { server.query(event)[0]["criteria3"] == "O" }
    }

    @Test
    fun voteScreensShowTheNoConnectionPopupWhenTheServerCantBeReached() {
        val settings = adminSettings()
        // The server is cut before the create screen's lookup, so btnok's request fails.
        unreachable()
        settings.tap(R.id.btnvote)
        val create = next(settings)
        create.type(R.id.txtcode, "vt1")
        create.tap(R.id.btnok)
        noConnectionShown()

        // Resetting the property gives the server back so the vote can be opened as owner.
        System.setProperty("galdemex.server", server.url())
        val vote = openEvent("Vote Lomba")
        idleUntil("owner's buttons") { vote.shows(R.id.btnsetting) }
        // Each screen these buttons start must meet the dead server and show the popup.
        unreachable()
        for (button in listOf(R.id.btnsetting, R.id.btnresult)) {
            vote.tap(button)
            next(vote)
            noConnectionShown()
        }
        // The vote screen is restarted too, so its own load fails the same way.
        start(VoteActivity::class.java, vote.intent)
        noConnectionShown()
    }

    @Test
    fun voteShowsItsStateAndCandidatesAndSaveReplacesTheUsersVotes() {
        ownerOpensTheVote()
        login("maria1")
        val vote = openEvent("Vote Lomba")
        val list = vote.findViewById<LinearLayout>(R.id.linilist)
        idleUntil("candidates listed") { texts(list).size == 2 }
        assertEquals(listOf("Foto Dua", "Foto Satu"), texts(list))
        assertEquals("Vote Lomba", vote.barTitle())
        assertEquals(listOf("Vote Open", "- Pilih foto terbaik"), listOf(vote.text(R.id.tstat), vote.text(R.id.tvote1)))
        val row = list.getChildAt(0) as LinearLayout
        assertTrue((0 until row.childCount).all { (row.getChildAt(it) as LinearLayout).getChildAt(0) is ImageView }) // pictures
        assertEquals(colourRes(R.color.red), colour(shown(list, "Foto Satu"))) // her earlier vote
        // maria1 does not own the vote, so only the result button shows.
        assertEquals(listOf(true, false, false), listOf(R.id.btnresult, R.id.btnsetting, R.id.btnlist).map { vote.shows(it) })

        // Her earlier pick is Foto Satu. Tapping it drops that pick and tapping Foto Dua adds one,
        // so the save leaves calon2 alone.
        shown(list, "Foto Satu").performClick()
        shown(list, "Foto Dua").performClick()
        vote.tap(R.id.btnsave)
        idleUntil("votes saved") { toast() == "Voting saved" }
        assertEquals(listOf("calon2"), votes("maria1"))
    }

    @Test
    fun voteNeedsALoginBarsTeamMembersWhenSetCapsThePicksAndRefusesToSaveWhenNotOpen() {
        // Nobody is logged in yet; the screen is opened only to take its intent for the restarts
        // below.
        val intent = openEvent("Vote Lomba").intent
        var vote = start(VoteActivity::class.java, intent).get()
        idleUntil("loaded") { vote.text(R.id.tvote1).isNotEmpty() && texts(vote.findViewById(R.id.linilist)).isNotEmpty() }
        assertEquals("Anda harus login jika mau voting", vote.text(R.id.tvote3))
        assertFalse(vote.shows(R.id.btnsave))

        // These two columns set the vote to bar team members. The insert then makes yohan1 a
        // member on Calon1's team.
        server.update("UPDATE gamedesc SET Deskripsi2='X', Nilai2='Xsprusr' WHERE idgame='vt1'")
        server.update("INSERT INTO gametim VALUES ('vt1', 'Calon1', 'yohan1', 'Ketua')")
        login("yohan1")
        vote = start(VoteActivity::class.java, intent).get()
        idleUntil("barred") { vote.text(R.id.tvote3) == "Anda tidak bisa vote" }
        // A barred member keeps only the list button.
        assertEquals(listOf(false, false, true), listOf(R.id.btnsave, R.id.btnresult, R.id.btnlist).map { vote.shows(it) })

        // A third candidate allows a third pick to be tried against the cap of two.
        server.update("INSERT INTO votecalon VALUES ('vt1', 'Foto Tiga', 'calon3')")
        login("maria1")
        vote = start(VoteActivity::class.java, intent).get()
        val list = vote.findViewById<LinearLayout>(R.id.linilist)
        idleUntil("candidates listed") { texts(list).size == 3 }
        assertTrue(vote.shows(R.id.btnsave))
        // With her earlier Foto Satu, tapping Foto Dua makes two picks, so Foto Tiga is refused
        // with a toast.
        shown(list, "Foto Dua").performClick()
        shown(list, "Foto Tiga").performClick()
        assertEquals("Voting max 2", toast())
        // The refused candidate keeps green1 instead of the red a pick shows.
        assertEquals(colourRes(R.color.green1), colour(shown(list, "Foto Tiga")))
        vote.tap(R.id.btnsave) // no owner has opened it
        idleUntil("refused") { toast() == "Vote closed" }
        // The refused save's replies are let finish before the vote table is read.
        settle()
        assertEquals(listOf("calon1"), votes("maria1")) // her earlier vote stays
    }

    @Test
    fun ownerSavesVoteSettingsAndTheVoteScreenShowsItClosed() {
        login("sprusr")
        val vote = openEvent("Vote Lomba")
        idleUntil("description loaded") { vote.text(R.id.tvote1) == "- Pilih foto terbaik" }
        assertEquals("", vote.text(R.id.tstat)) // no state until its owner sets one
        assertTrue(vote.shows(R.id.btnsetting) && vote.shows(R.id.btnresult))
        vote.tap(R.id.btnsetting)
        val setting = next(vote)
        idleUntil("settings loaded") { setting.text(R.id.tdesc1) == "Pilih foto terbaik" }
        // The pick limit is shown but cannot be changed here.
        assertEquals("2 (Cannot edited)", setting.text(R.id.tmax))
        // The seeded vt1 settings: open, all, and chksendiri ticked.
        assertEquals(listOf(true, false, false, true, true), listOf(R.id.ropen, R.id.rclose, R.id.rprivate, R.id.rall, R.id.chksendiri)
            .map { setting.findViewById<CompoundButton>(it).isChecked })

        setting.type(R.id.tdesc1, "Pilih satu foto")
        // Each of these three changes shows up in the saved row below.
        setting.tap(R.id.rclose)
        setting.tap(R.id.rprivate)
        setting.tap(R.id.chksendiri)
        setting.tap(R.id.btnsave)
        idleUntil("saved") { toast() == "Setting saved" }
        assertEquals(listOf(mapOf("Deskripsi1" to "Pilih satu foto", "Deskripsi2" to "X", "Nilai1" to "X", "Nilai2" to "Xsprusr")),
            server.query("SELECT Deskripsi1, Deskripsi2, Nilai1, Nilai2 FROM gamedesc WHERE idgame='vt1'"))
        // The earlier vote screen is awaited, not restarted, so its state text has to update after
        // the settings save.
        idleUntil("vote screen shows it closed") { vote.text(R.id.tstat) == "Vote Closed" }
    }

    @Test
    fun voteResultRanksCandidatesWithPictureAndCountInTheRowsColours() {
        // Two more votes for calon2 give it 2 against calon1's one seeded vote, so Foto Dua ranks
        // first.
        server.update("INSERT INTO vote VALUES ('vt1', 'yohan1', 'calon2'), ('vt1', 'sprusr', 'calon2')")
        login("maria1")
        val vote = openEvent("Vote Lomba")
        idleUntil("result public") { vote.text(R.id.tvote1).isNotEmpty() }
        vote.tap(R.id.btnresult)
        val result = next(vote)
        val rows = result.findViewById<LinearLayout>(R.id.linires)
        idleUntil("ranked") { rows.childCount == 2 }
        assertEquals("Vote Lomba", result.barTitle())
        assertEquals(listOf("1 - Foto Dua", "2 vote", "2 - Foto Satu", "1 vote"), texts(rows))
        // Rank 1 uses green1 and rank 2 green2 on both the name cell and the count cell. Cell 0 is
        // the picture.
        listOf(R.color.green1, R.color.green2).forEachIndexed { i, c ->
            val row = rows.getChildAt(i) as LinearLayout
            assertTrue(row.getChildAt(0) is ImageView)
            assertEquals(listOf(colourRes(c), colourRes(c)), listOf(colour(row.getChildAt(1)), colour(row.getChildAt(2))))
        }
    }
}
