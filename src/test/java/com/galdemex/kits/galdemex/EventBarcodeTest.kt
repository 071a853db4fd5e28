/*
 * Tests of the QR mission game on an event, built on EventScreens. A team member scans a code, the
 * game decrypts it and shows that mission from the barcode table. A quiz then takes an answer,
 * while a task records the team's acceptance in Req for the admin to confirm. Scores are checked
 * in gamenilai, and who holds a mission in barcode.Tim and Req. scan answers the scanner request
 * with the extras zxing returns, so the screen can be driven without a camera.
 */
package com.galdemex.kits.galdemex

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import android.widget.LinearLayout
import com.google.zxing.integration.android.IntentIntegrator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class EventBarcodeTest : EventScreens() {
    /** Taps Scan and hands back what zxing's scanner returns for the QR code of barcode [id], or for the text [qr]. */
    private fun scan(game: Activity, id: String, qr: String = CryptLib().encryptPlainTextWithRandomIV(id, GlobalVar().key)) {
        game.tap(R.id.btnscan)
        // The default QR text is the id encrypted with a random IV, so two scans of the same code
        // never carry the same text.
        val asked = shadowOf(game).nextStartedActivityForResult
        // The game must ask through IntentIntegrator, whose request code routes the result back to
        // the screen.
        assertEquals(IntentIntegrator.REQUEST_CODE, asked.requestCode)
        // SCAN_RESULT carries the code's text and SCAN_RESULT_FORMAT its type.
        shadowOf(game).receiveResult(asked.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", qr).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"))
    }

    /**
     * The answer box is the first child of the first row inside linijawab.
     */
    private fun answerBox(game: Activity) = (game.findViewById<LinearLayout>(R.id.linijawab).getChildAt(0) as LinearLayout).getChildAt(0) as EditText

    private fun answer(game: Activity, text: String) {
        answerBox(game).setText(text)
        // The button is found by its visible text "Jawab", not by an id.
        shown(game.findViewById(R.id.linijawab), "Jawab").performClick()
    }

    private fun points(team: String) = server.query("SELECT Poin FROM gamenilai WHERE idgame='rt1' AND Tim=?", team)[0]["Poin"]

    @Test
    fun quizScannedAndAnsweredRightlyCompletesTheMissionAndAddsItsPoints() {
        login("maria1")
        val game = openEvent("Misi QR")
        idleUntil("team and points") { game.text(R.id.lbltim) == "Grup01" && game.texts(R.id.linipoin).size == 9 }
        // The score table reads as a header, then rows of position, team and points; Grup01 leads
        // with 10.
        assertEquals(listOf("Pos", "Tim", "Poin", "1", "Grup01", "10", "2", "Grup02", "5"), game.texts(R.id.linipoin))
        scan(game, "rt1001")
        idleUntil("mission shown") { game.text(R.id.lbldesc) == "Kitab pertama dalam Alkitab?" }
        assertEquals(listOf("10", "Active"), listOf(game.text(R.id.lblreward), game.text(R.id.lblstatus)))
        // A wrong answer leaves the mission active, and the right one is accepted in lower case,
        // so the match ignores case.
        answer(game, "Keluaran")
        idleUntil("wrong answer") { toast() == "Jawaban salah" }
        answer(game, "kejadian")
        idleUntil("completed") { game.text(R.id.lblstatus) == "Completed by Grup01" }
        assertEquals("Mission Completed", toast())
        // Completion stores the team in Tim and leaves Req empty, and the 10 reward points take
        // Grup01 from 10 to 20.
        assertEquals(listOf(mapOf("Tim" to "Grup01", "Req" to "")), server.query("SELECT Tim, Req FROM barcode WHERE Kode='rt1001'"))
        assertEquals("20", points("Grup01"))
    }

    @Test
    fun aTeamAcceptsATaskMissionAndTheAdminConfirmsItForThatTeam() {
        login("maria1")
        val game = openEvent("Misi QR")
        idleUntil("team") { game.text(R.id.lbltim) == "Grup01" }
        scan(game, "rt1002")
        idleUntil("mission shown") { game.text(R.id.lbldesc) == "Foto bersama tim" }
        // rt1002 is a task Grup02 has already accepted, so no answer box shows.
        assertEquals(listOf("Snack", "Accepted by: Grup02"), listOf(game.text(R.id.lblreward), game.text(R.id.lblstatus)))
        assertFalse(game.shows(R.id.linijawab))
        game.tap(R.id.btnacc)
        idleUntil("accepted") { game.text(R.id.lblstatus) == "Accepted by: Grup02,Grup01" }
        assertEquals("Mission Accepted", toast())
        assertFalse(game.shows(R.id.btnacc))
        // Each accepting team is appended to Req behind a dash, and the accept button hides once
        // this team has accepted.
        assertEquals("-Grup02-Grup01", server.query("SELECT Req FROM barcode WHERE Kode='rt1002'")[0]["Req"])

        // The same event reopened as sprusr, who gets the accept button for pending requests.
        login("sprusr")
        val admin = start(BarcodeActivity::class.java, game.intent).get()
        idleUntil("loaded") { admin.texts(R.id.linipoin).isNotEmpty() }
        admin.tap(R.id.btnaccept)
        val accept = next(admin)
        val list = accept.findViewById<LinearLayout>(R.id.linilist)
        idleUntil("requests listed") { texts(list).isNotEmpty() }
        // A request lists the code line, the description, a Confirm button and every team in Req.
        assertEquals(listOf("rt1002 Tugas 0 Snack", "Foto bersama tim", "Confirm", "Grup02", "Grup01"), texts(list))
        // Choosing Grup01 and then confirming gives it the mission: Tim becomes Grup01, Req is
        // cleared and the request leaves the list.
        shown(list, "Grup01").performClick()
        shown(list, "Confirm").performClick()
        idleUntil("confirmed") { texts(list).isEmpty() }
        assertEquals(listOf(mapOf("Tim" to "Grup01", "Req" to "")), server.query("SELECT Tim, Req FROM barcode WHERE Kode='rt1002'"))
    }

    @Test
    fun teamMembersSeeTheirRewardsAndProgressUnderTheEventsTitle() {
        // Grup01 has completed rt1001 and has accepted rt1002 along with Grup02.
        server.update("UPDATE barcode SET Tim=? WHERE Kode=?", "Grup01", "rt1001")
        server.update("UPDATE barcode SET Req=? WHERE Kode=?", "-Grup02-Grup01", "rt1002")
        login("yohan1")
        val game = openEvent("Misi QR")
        idleUntil("team") { game.text(R.id.lbltim) == "Grup01" }
        game.tap(R.id.btnreward)
        val reward = next(game)
        assertEquals("Misi QR", reward.barTitle())
        idleUntil("rewards and progress") { reward.texts(R.id.linireward).isNotEmpty() && reward.texts(R.id.liniprogres).isNotEmpty() }
        assertEquals(listOf("rt1001", "Kitab pertama dalam Alkitab? - Kejadian", "Reward: 10 poin"), reward.texts(R.id.linireward))
        // Completed missions go under rewards and accepted ones under progress, with Req's dashes
        // shown as a comma-separated team list.
        assertEquals(listOf("rt1002", "Tugas - Foto bersama tim", "Team: Grup02, Grup01", "Reward: Snack"), reward.texts(R.id.liniprogres))
    }

    @Test
    fun scanNeedsALoginAndATeamAndAForeignQrOrAQuizTakenMeanwhileByAnotherTeamIsRefused() {
        var game = openEvent("Misi QR")
        // Without a login the screen says so and offers neither Scan nor Rewards.
        assertEquals("Anda harus login jika mau scan", game.text(R.id.lblenc))
        assertFalse(game.shows(R.id.btnscan) || game.shows(R.id.btnreward))
        // tamu01 is signed in but on no team, so both buttons stay hidden.
        login("tamu01")
        game = start(BarcodeActivity::class.java, game.intent).get()
        idleUntil("no team, no scan") { !game.shows(R.id.btnscan) && !game.shows(R.id.btnreward) }

        login("maria1")
        game = start(BarcodeActivity::class.java, game.intent).get()
        idleUntil("team") { game.text(R.id.lbltim) == "Grup01" }
        assertFalse(game.shows(R.id.linijawab) || game.shows(R.id.btnacc)) // nothing scanned yet
        // A QR text that does not decrypt to a code is refused with a toast.
        scan(game, "", "https://example.org/tiket")
        assertEquals("QR tidak ditemukan", toast())
        scan(game, "rt1001")
        idleUntil("active") { game.text(R.id.lblstatus) == "Active" }
        // Another team takes rt1001 between the scan and the answer; the answer is refused, the
        // status names the other team, the box is disabled and Grup01 keeps its 10 points.
        server.update("UPDATE barcode SET Tim=? WHERE Kode=?", "Grup02", "rt1001")
        answer(game, "Kejadian")
        idleUntil("taken") { game.text(R.id.lblstatus) == "Completed by Grup02" }
        assertEquals("Sudah diambil kelompok lain", toast())
        assertFalse(answerBox(game).isEnabled)
        assertEquals("10", points("Grup01"))
    }

    @Test
    fun theQrGameItsRewardsAndItsRequestsShowTheNoConnectionPopupWhenTheServerCantBeReached() {
        login("sprusr")
        val list = eventList()
        // The game opened from the event list is the screen whose scan offline checks first.
        shown(list.findViewById(R.id.linievent), "Misi QR").performClick()
        offline(list) { scan(it, "rt1001") }
        val game = openEvent("Misi QR")
        // sprusr is on Grup02; the wait and settle let the game's loads finish before the taps
        // that open the rewards and accept screens for offline.
        idleUntil("loaded") { game.text(R.id.lbltim) == "Grup02" && game.texts(R.id.linipoin).isNotEmpty() }
        settle()
        game.tap(R.id.btnreward)
        offline(game)
        game.tap(R.id.btnaccept)
        offline(game)
    }

    @Test
    fun aTeamWhoseNameHoldsAnAmpersandScoresItsQuizAndSeesItsRewardsAndProgress() {
        // A team name holding an ampersand must pass through the requests and through Req's
        // dash-joined list unchanged, so the team is renamed in both gametim and gamenilai.
        val team = "Grup & Co"
        server.update("UPDATE gametim SET Tim=? WHERE Tim=?", team, "Grup01")
        server.update("UPDATE gamenilai SET Tim=? WHERE Tim=?", team, "Grup01")
        server.update("UPDATE barcode SET Req=? WHERE Kode=?", "-Grup02-$team", "rt1002")
        login("maria1")
        val game = openEvent("Misi QR")
        idleUntil("team") { game.text(R.id.lbltim) == team }
        scan(game, "rt1001")
        idleUntil("active") { game.text(R.id.lblstatus) == "Active" }
        answer(game, "Kejadian")
        idleUntil("completed") { game.text(R.id.lblstatus) == "Completed by $team" }
        // The points go to the renamed team, from 10 to 20, and the progress list splits Req back
        // into both names.
        assertEquals("20", points(team))
        game.tap(R.id.btnreward)
        val reward = next(game)
        idleUntil("rewards and progress") { reward.texts(R.id.linireward).isNotEmpty() && reward.texts(R.id.liniprogres).isNotEmpty() }
        assertEquals(listOf("rt1001", "Kitab pertama dalam Alkitab? - Kejadian", "Reward: 10 poin"), reward.texts(R.id.linireward))
        assertEquals(listOf("rt1002", "Tugas - Foto bersama tim", "Team: Grup02, $team", "Reward: Snack"), reward.texts(R.id.liniprogres))
    }
}
