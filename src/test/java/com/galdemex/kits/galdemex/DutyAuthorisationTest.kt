/*
 * Tests of the Otorisasi screen, which sprusr reaches through Settings. After a service and a user
 * are picked, the five role ticks and the Input box show that user's rows from otorisasi and
 * profile, and each click writes its change at once. otorisasi and openOtorisasi bring the screen
 * to a settled state, and rights reads the database back so each test can check what was sent. The
 * tests also require that clicks made before a user is picked, and the loading of a user's state,
 * write nothing.
 */
package com.galdemex.kits.galdemex

import android.widget.Button
import android.widget.CheckBox
import android.widget.Spinner
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.fakes.RoboMenuItem

class DutyAuthorisationTest : DutyBase() {
    /** From the app's start: menu Settings, button Otorisasi; [before] runs just before the screen is made. */
    private fun otorisasi(before: () -> Unit = {}): OtorisasiActivity {
        // Only sprusr signs in here, because the Otorisasi button sits among the admin tools the
        // test waits for.
        loggedIn("sprusr")
        val main = launch().get()
        main.onOptionsItemSelected(RoboMenuItem(R.id.menu_settings))
        val settings = next(main)
        idleUntil("admin tools shown") { settings.findViewById<Button>(R.id.btnotori).isShown }
        settings.findViewById<Button>(R.id.btnotori).performClick()
        before()
        return next(settings) as OtorisasiActivity
    }

    /** Otorisasi as above, then service KU. */
    private fun openOtorisasi(): OtorisasiActivity {
        val oto = otorisasi()
        val services = oto.findViewById<Spinner>(R.id.ddkebaktian)
        // Three services load; index 1 is KU, which the next wait confirms by the TM label in row
        // 4.
        idleUntil("services") { services.count == 3 }
        services.setSelection(1)
        idleUntil("roles of KU") { oto.txttg[4]?.text?.toString() == "TM - Tim Musik" }
        // A filled jsonArray is taken as the names having loaded, which the user search list in
        // pickUser needs.
        idleUntil("names") { oto.jsonArray.length() > 0 }
        // Robolectric's setSelection tells the listener at once and the Spinner tells it again on layout,
        // so a second load of KU's rows may still be on its way; a user waits until the screen is done.
        settle()
        return oto
    }

    private fun pickUser(oto: OtorisasiActivity, user: String) {
        oto.findViewById<Button>(R.id.btnuser).performClick()
        pick(user)
    }

    /**
     * IdPelayanan order puts S1 before TM, so the lists compare as written.
     */
    private fun rights(user: String) =
        server.query("SELECT IdPelayanan FROM otorisasi WHERE Username=? AND IdKebaktian='KU' ORDER BY IdPelayanan", user).map { it["IdPelayanan"] }

    @Test
    fun userPickedShowsTicksTickingGrantsUntickingRevokesInputBoxSetsFlag() {
        val oto = openOtorisasi()
        pickUser(oto, "maria1 - Maria Simanjuntak")
        val input = oto.findViewById<CheckBox>(R.id.chkaktif)
        // maria1 starts with TM only (row 4) and the Input box ticked.
        idleUntil("ticks and Input of maria1") { oto.chkoto[4]!!.isChecked && input.isChecked }
        assertEquals("maria1 - Maria Simanjuntak", oto.findViewById<TextView>(R.id.lbluser).text.toString())
        assertEquals(listOf(false, false, false, false, true), (0..4).map { oto.chkoto[it]!!.isChecked })

        // Ticking a role inserts its otorisasi row and unticking deletes it.
        oto.chkoto[1]!!.performClick()
        idleUntil("S1 granted") { rights("maria1") == listOf("S1", "TM") }
        oto.chkoto[4]!!.performClick()
        idleUntil("TM revoked") { rights("maria1") == listOf("S1") }
        // Unticking Input stores X in profile.Input; a ticked box goes with O, as the next test's
        // seeds show.
        input.performClick()
        idleUntil("Input off") { server.query("SELECT Input FROM profile WHERE Username='maria1'")[0]["Input"] == "X" }
    }

    @Test
    fun nothingIsSentWithoutAUserAndTicksFollowTheUserPicked() {
        val oto = openOtorisasi()
        // No user is picked yet, so these clicks must write nothing; the later asserts show that
        // neither maria1 nor yohan1 changed.
        oto.chkoto[1]!!.performClick()
        oto.findViewById<CheckBox>(R.id.chkaktif).performClick()
        pickUser(oto, "maria1 - Maria Simanjuntak")
        idleUntil("TM of maria1") { oto.chkoto[4]!!.isChecked }
        settle() // maria1's Input box too, before yohan1 is picked
        pickUser(oto, "yohan1 - Yohanes Lubis")
        // Picking yohan1 clears the ticks and the Input box that maria1's load had set.
        idleUntil("Input and ticks of yohan1") { !oto.findViewById<CheckBox>(R.id.chkaktif).isChecked && !oto.chkoto[4]!!.isChecked }
        settle() // every write the screen sends, before the database is read
        assertEquals(listOf(false, false, false, false, false), (0..4).map { oto.chkoto[it]!!.isChecked })
        assertEquals(listOf("TM"), rights("maria1"))
        assertEquals(emptyList<String>(), rights("yohan1"))
        // maria1 keeps O and yohan1 keeps X, as seeded.
        assertEquals(listOf("O", "X"), server.query("SELECT Input FROM profile WHERE Username IN ('maria1', 'yohan1') ORDER BY Username").map { it["Input"] })
    }

    @Test
    fun loadingAUsersTicksAndInputBoxWritesNothing() {
        // a user whose Input flag was never set, as a new profile has it
        server.update("INSERT INTO profile (Username, Nama) VALUES ('andre1', 'Andreas Nainggolan')")
        val oto = openOtorisasi()
        val input = oto.findViewById<CheckBox>(R.id.chkaktif)
        pickUser(oto, "maria1 - Maria Simanjuntak")
        idleUntil("Input of maria1") { input.isChecked }
        settle()
        // andre1's empty Input shows as unticked; setting the box while loading must not write X
        // back, so the field stays empty.
        pickUser(oto, "andre1 - Andreas Nainggolan")
        idleUntil("Input of andre1") { !input.isChecked }
        settle()
        assertEquals("", server.query("SELECT Input FROM profile WHERE Username='andre1'")[0]["Input"])
        // Loading maria1 earlier left her rights unchanged as well.
        assertEquals(listOf("TM"), rights("maria1"))
    }

    @Test
    fun anUnreachableServerGivesTheNoConnectionPopup() {
        // unreachable runs after the Otorisasi click and before that screen is made.
        otorisasi { unreachable() }
        noConnectionShown()
    }
}
