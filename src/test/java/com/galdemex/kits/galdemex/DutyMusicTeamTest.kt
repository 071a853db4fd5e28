/*
 * Tests of the Tim screen, which edits a service's music teams in the musik table. A team name is
 * picked or typed, OK loads its members as rows of instrument and user, Save writes them, and each
 * row's Delete removes one member. openTimForKU selects KU and waits for its teams, and members
 * reads musik back in username order. A user without a TM right sees the rows read-only.
 */
package com.galdemex.kits.galdemex

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class DutyMusicTeamTest : DutyBase() {
    /** From the app's start: drawer Tim, then service KU. */
    private fun openTimForKU(): TimActivity {
        val tim = fromDrawer(R.id.nav_tim) as TimActivity
        val services = tim.findViewById<Spinner>(R.id.ddkebaktian)
        idleUntil("services") { services.count == 3 }
        services.setSelection(1)
        // jsonTim1 holds KU's teams as loaded, and TimKU1 is the only one.
        idleUntil("teams of KU") { tim.jsonTim1.toString() == """[{"Tim":"TimKU1"}]""" }
        return tim
    }

    private fun members(team: String) =
        server.query("SELECT Username, Instrument FROM musik WHERE Tim=? ORDER BY Username", team).map { it["Username"] + " " + it["Instrument"] }

    @Test
    fun teamPickedShowsMembersAddSavesDeleteRemovesCancelClears() {
        loggedIn("maria1")
        val tim = openTimForKU()
        val rows = tim.findViewById<LinearLayout>(R.id.linitim)
        val ok = tim.findViewById<Button>(R.id.btnok)
        tim.findViewById<Button>(R.id.bfind).performClick()
        pick("TimKU1")
        assertEquals("TimKU1", tim.findViewById<EditText>(R.id.ttim).text.toString())
        ok.performClick()
        // The first 14 texts cover the two members and the first empty row, which is where new
        // members are added.
        idleUntil("members") { rows.childCount == 20 }
        assertEquals(listOf("Instrumen", "Keyboard", "Username", "sprusr - Super User", "Delete",
            "Instrumen", "Gitar", "Username", "yohan1 - Yohanes Lubis", "Delete", "Instrumen", "", "Username", ""), texts(rows).take(14))

        // Row 2 is the first empty row; instruments are offered in this fixed order.
        tim.binst[2]!!.performClick()
        assertEquals(listOf("Gitar", "Keyboard", "Drum", "Bass"), shownChoices())
        pick("Bass")
        tim.buser[2]!!.performClick()
        pick("maria1 - Maria Simanjuntak")
        // Save stores the new row along with the old ones and then clears the rows, so OK must be
        // pressed again to see them.
        tim.findViewById<Button>(R.id.btnsave).performClick()
        idleUntil("saved") { ShadowToast.getTextOfLatestToast() == "data saved" }
        assertEquals(listOf("maria1 Bass", "sprusr Keyboard", "yohan1 Gitar"), members("TimKU1"))
        assertEquals(0, rows.childCount)

        ok.performClick()
        // Reloaded in username order, maria1 now comes first and row 1 is sprusr.
        idleUntil("members again") { tim.tuser[0]?.text?.toString() == "maria1 - Maria Simanjuntak" }
        // the team's login (ProfilInsert, sent with the save) gets a password no one is told, so neither "123" nor "" opens it
        val login = dec(server.query("SELECT Password FROM profile WHERE Username='TimKU1'")[0]["Password"]!!)
        assertTrue(login, login != "" && login != "123")
        // Delete removes sprusr at once and empties its row.
        tim.bdele[1]!!.performClick()
        idleUntil("deleted") { ShadowToast.getTextOfLatestToast() == "deleted" }
        assertEquals("", tim.tuser[1]!!.text.toString())
        assertEquals(listOf("maria1 Bass", "yohan1 Gitar"), members("TimKU1"))

        // Cancel clears the rows and shows OK again.
        tim.findViewById<Button>(R.id.btncancel).performClick()
        assertEquals(0, rows.childCount)
        assertEquals(View.VISIBLE, ok.visibility)
    }

    @Test
    fun anUnreachableServerGivesTheNoConnectionPopup() {
        loggedIn("maria1")
        fromDrawer(R.id.nav_tim) { unreachable() }
        noConnectionShown()
    }

    @Test
    fun okWantsSixCharsWithoutSpacesAndWithoutTmRightRowsAreReadOnly() {
        loggedIn("yohan1")
        val tim = openTimForKU()
        val name = tim.findViewById<EditText>(R.id.ttim)
        val ok = tim.findViewById<Button>(R.id.btnok)
        // The checks come in this order: empty, then spaces, then length; TimKU has five
        // characters.
        for ((typed, told) in listOf("" to "Nama tim harus diisi", "Tim KU" to "Nama tim tidak boleh ada spasi", "TimKU" to "Nama tim harus 6 karakter")) {
            name.setText(typed)
            ok.performClick()
            assertEquals(told, ShadowToast.getTextOfLatestToast())
        }
        name.setText("TimKU1")
        ok.performClick()
        // With a valid name, the members load even for a user without rights.
        idleUntil("members") { tim.tuser[0]?.text?.toString() == "sprusr - Super User" }
        // yohan1 holds no TM right for KU, so Save is gone and the row buttons are hidden.
        assertEquals(View.GONE, tim.findViewById<Button>(R.id.btnsave).visibility)
        assertEquals(listOf(View.INVISIBLE, View.INVISIBLE), listOf(tim.binst[0]!!.visibility, tim.bdele[0]!!.visibility))
    }
}
