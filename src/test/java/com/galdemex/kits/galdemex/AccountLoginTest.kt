/*
 * Tests logging in and out against the backend started for each test. A login through
 * LoginActivity must open home and store the device's push token, and a wrong or reset password
 * must be handled. An unreachable server must show the no-connection popup, and the home lists for
 * a singer and for sprusr must react to taps. Each test first sets the user's password or
 * MyPreference, then drives the screens and waits with idleUntil for the server's effects.
 */
package com.galdemex.kits.galdemex

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.google.firebase.iid.FirebaseInstanceId
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Date

class AccountLoginTest : AccountTest() {
    /**
     * Reaches LoginActivity the way a user does, through home's logout item. With offline, the
     * address is switched after home exists, so only the login screen sees the dead port.
     */
    private fun login(user: String, pwd: String, offline: Boolean = false): LoginActivity {
        val main = launch().get()
        nav(main).menu.performIdentifierAction(R.id.nav_logout, 0)
        if (offline) unreachable()
        val login = open(shadowOf(main).nextStartedActivity) as LoginActivity
        login.findViewById<EditText>(R.id.edtUser).setText(user)
        login.findViewById<EditText>(R.id.edtPwd).setText(pwd)
        login.findViewById<View>(R.id.btnLogin).performClick()
        return login
    }

    /**
     * Reads the push token column of the user's profile row, which is expected to be empty after a
     * logout.
     */
    private fun token(user: String) = server.query("SELECT token FROM profile WHERE Username=?", user)[0]["token"]

    @Test
    fun loginShowsTheUserAtHomeAndSendsThePushToken() {
        password("maria1", "kunci rahasia")
        val login = login("maria1", "kunci rahasia")
        idleUntil("home opened") { shadowOf(login).peekNextStartedActivity() != null }
        val home = open(shadowOf(login).nextStartedActivity)
        idleUntil("name shown") { headerName(home) == "Maria Simanjuntak" && accountItem(home) == "Logout" }
        idleUntil("token stored") { token("maria1") == FirebaseInstanceId.getInstance().token }
    }

    @Test
    fun passwordsThatDoNotMatchTheServerAreRefusedAndAResetOneIsEmpty() {
        password("maria1", "kunci rahasia")
        login("maria1", "salah")
        idleUntil("refused") { ShadowToast.getTextOfLatestToast() == "Login Invalid" }
        assertEquals("", MyPreference(context).user)

        loggedIn("yohan1", "lama")
        // After the server-side reset, the next home start must log the device out, clear the
        // stored token and show Login. Logging in with an empty password then opens home.
        server.update("UPDATE profile SET Password=?, token='t1' WHERE Username='yohan1'", resetPassword)
        val home = launch().get()
        idleUntil("logged out") { MyPreference(context).user == "" && token("yohan1") == "" }
        assertEquals(listOf("", "Login"), listOf(headerName(home), accountItem(home)))
        val login = login("yohan1", "")
        idleUntil("home opened") { shadowOf(login).peekNextStartedActivity() != null }
    }

    @Test
    fun anUnreachableServerAtLoginGivesTheNoConnectionPopup() {
        password("maria1", "kunci rahasia")
        login("maria1", "kunci rahasia", offline = true)
        noConnectionShown()
        assertEquals("", MyPreference(context).user)
    }

    @Test
    fun homeConfirmsADutyReloadsTheListsAndOpensItsSongs() {
        loggedIn("maria1")
        val home = home()
        idleUntil("duty to confirm") { texts(home.linekonf).any { it.endsWith("Kebaktian Kaum Muda - Singer 1") } }
        (home.linekonf.getChildAt(0) as ViewGroup).getChildAt(1).performClick()
        idleUntil("confirmed and reloaded") { home.linekonf.childCount == 0 && texts(home.linejadwal).any { it.endsWith("Singer 1") } }
        assertEquals("O", server.query("SELECT Konfirmasi FROM tugas WHERE Username='maria1' AND IdPelayanan='S1'")[0]["Konfirmasi"])
        val row = (0 until home.linejadwal.childCount).map { home.linejadwal.getChildAt(it) as ViewGroup }
            .first { texts(it)[0].endsWith("Singer 1") }
        assertEquals("Lagu Pujian", texts(row)[1])
        // The second child of a schedule row opens PujianActivity. Its vari extra is KM followed
        // by the duty's Tanggal with the dashes removed.
        row.getChildAt(1).performClick()
        val songs = shadowOf(home).nextStartedActivity
        val day = server.query("SELECT Tanggal FROM tugas WHERE Username='maria1' AND IdPelayanan='S1'")[0]["Tanggal"]!!.replace("-", "")
        assertEquals(PujianActivity::class.java.name, songs.component!!.className)
        assertEquals(listOf("KM$day", "Kebaktian Kaum Muda", "yohan1 - Yohanes Lubis"),
            listOf("vari", "desk", "nama").map { songs.getStringExtra(it) })
    }

    @Test
    fun superUserSeesTodaysWorshipLeadersAndGoesLive() {
        loggedIn("sprusr")
        val home = home()
        // Rows start with today's date in the dd/MM/yyyy form the screen prints.
        val today = SimpleDateFormat("dd/MM/yyyy").format(Date())
        idleUntil("worship leaders") { texts(home.linespr).take(2) == listOf("$today Kebaktian Umum - Maria Simanjuntak", "Live") }
        (home.linespr.getChildAt(0) as ViewGroup).getChildAt(1).performClick()
        val live = shadowOf(home).nextStartedActivity
        assertEquals(PujianNewActivity::class.java.name, live.component!!.className)
        assertEquals(listOf("O", "KU00000001"), listOf(live.getStringExtra("wl"), live.getStringExtra("idpujian")))
    }

    @Test
    fun logoutClearsTokenPreferencesHeaderAndLists() {
        loggedIn("sprusr")
        server.update("UPDATE profile SET token='t1' WHERE Username='sprusr'")
        val home = home()
        idleUntil("duties and worship leaders shown") { home.linekonf.childCount > 0 && home.linespr.childCount > 0 }
        // Lets every reply still in flight land first. A late reply could otherwise refill a list
        // after logout and break the zero counts below.
        settle()
        nav(home).menu.performIdentifierAction(R.id.nav_logout, 0)
        idleUntil("token cleared") { token("sprusr") == "" }
        val p = MyPreference(context)
        assertEquals(listOf("", "", "", ""), listOf(p.user, p.nama, p.pwdd, headerName(home)))
        assertEquals(listOf(0, 0, 0), listOf(home.linejadwal.childCount, home.linekonf.childCount, home.linespr.childCount))
        assertEquals("Login", accountItem(home))
    }
}
