/*
 * Tests the Settings screen reached from home. It covers saving name, birth date and password, the
 * checks that refuse a save, picking and uploading a photo, the admin tools that only sprusr sees,
 * and EncDecActivity. Values are checked in the server's profile row, with Password decrypted by
 * dec. Uploads go to a per-test temporary folder that the backend serves its files from.
 */
package com.galdemex.kits.galdemex

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import java.net.URL
import javax.imageio.ImageIO

class AccountSettingsTest : AccountTest() {
    @get:Rule
    val temp = TemporaryFolder()

    /**
     * The backend's data folder is this test's temporary folder, so an upload never lands in the
     * repository's data.
     */
    override fun dataFolder() = temp.root.toPath()

    private fun Activity.type(id: Int, text: String) = findViewById<TextView>(id).setText(text)

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Waits for the toast, since it appears only after the server replies.
     */
    private fun toast(text: String) = idleUntil(text) { ShadowToast.getTextOfLatestToast() == text }

    private fun profile(user: String) = server.query("SELECT * FROM profile WHERE Username=?", user)[0]

    @Test
    fun settingsSaveNameBirthDateAndPassword() {
        loggedIn("maria1", "lama")
        val s = settings()
        assertEquals(listOf("Maria Simanjuntak", "12/05/1995"), listOf(s.text(R.id.txtnama), s.text(R.id.txttgl)))
        settle() // the admin check answered: no admin tools for her
        assertEquals(listOf(false, false, false, false), listOf(R.id.btnotori, R.id.btnvote, R.id.btnenc, R.id.btnreset).map { s.findViewById<View>(it).isShown })
        // A name with an ampersand must come back whole from the server.
        s.type(R.id.txtnama, "Maria & Rut Simanjuntak")
        // The screen takes dd/MM/yyyy and the server row keeps yyyy-MM-dd. Reopening Settings must
        // show the entered form again.
        s.type(R.id.txttgl, "01/02/1996")
        s.type(R.id.txtoldpwd, "lama")
        s.type(R.id.txtnewpwd, "kata sandi yang baru")
        s.type(R.id.txtrenewpwd, "kata sandi yang baru")
        s.findViewById<View>(R.id.btn_save).performClick()
        toast("Data Saved")
        val row = profile("maria1")
        assertEquals(listOf("Maria & Rut Simanjuntak", "1996-02-01", "kata sandi yang baru"), listOf(row["Nama"], row["TglLahir"], dec(row["Password"]!!)))
        val again = settings()
        assertEquals(listOf("Maria & Rut Simanjuntak", "01/02/1996"), listOf(again.text(R.id.txtnama), again.text(R.id.txttgl)))
    }

    @Test
    fun wrongOrMissingOldPasswordUnequalNewPasswordsOrABadDateAreRefused() {
        loggedIn("maria1", "lama")
        val stored = profile("maria1")["Password"]
        val s = settings()
        // Each refused save shows its toast at once, before any request, so these checks need no
        // waiting between attempts.
        s.type(R.id.txtoldpwd, "keliru")
        s.findViewById<View>(R.id.btn_save).performClick()
        assertEquals("Password salah", ShadowToast.getTextOfLatestToast())
        s.type(R.id.txtoldpwd, "lama")
        s.type(R.id.txtnewpwd, "baru1")
        s.type(R.id.txtrenewpwd, "baru2")
        s.findViewById<View>(R.id.btn_save).performClick()
        assertEquals("Password & re-Type tidak cocok", ShadowToast.getTextOfLatestToast())
        // An empty old password is refused like a wrong one, even when the new passwords match.
        s.type(R.id.txtoldpwd, "")
        s.type(R.id.txtrenewpwd, "baru1")
        s.findViewById<View>(R.id.btn_save).performClick()
        assertEquals("Password salah", ShadowToast.getTextOfLatestToast())
        s.type(R.id.txtoldpwd, "lama")
        // With every password field valid, an empty date alone still stops the save.
        s.type(R.id.txttgl, "")
        s.findViewById<View>(R.id.btn_save).performClick()
        assertEquals("Tanggal salah", ShadowToast.getTextOfLatestToast())
        // Lets any request a save might have sent finish before checking that the stored password
        // is untouched.
        settle()
        assertEquals(stored, profile("maria1")["Password"])
    }

    @Test
    fun tappingThePhotoPicksOneThatSaveUploadsAsTheUsersPhoto() {
        // Foto is cleared first, so maria1.jpg can only come from this upload.
        server.update("UPDATE profile SET Foto='' WHERE Username='maria1'")
        loggedIn("maria1")
        val picked = File(temp.root, "picked.jpg")
        ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", picked)
        val s = settings()
        s.findViewById<View>(R.id.image_view).performClick()
        // The photo tap starts a chooser whose wrapped intent is GET_CONTENT.
        val pick = shadowOf(s).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, (pick.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.action)
        // A path Uri: ImageView.setImageURI can't decode a file: or content: Uri under Robolectric.
        shadowOf(s).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.parse(picked.path)))
        s.findViewById<View>(R.id.btn_save).performClick()
        // What the home header loads: assets/<Foto> on the server.
        val served = { runCatching { URL(server.url() + "/kahayapi/assets/" + profile("maria1")["Foto"]).readBytes() }.getOrNull() }
        idleUntil("saved and uploaded") {
            ShadowToast.getTextOfLatestToast() == "Data Saved" && profile("maria1")["Foto"] == "maria1.jpg" && served()?.contentEquals(picked.readBytes()) == true
        }
    }

    @Test
    fun adminResetsAPasswordRunsAQueryAndOpensTheAdminScreens() {
        loggedIn("sprusr")
        val s = settings()
        // The admin tools appear only after the server's admin check answers, hence the wait.
        idleUntil("admin tools shown") { s.findViewById<View>(R.id.linreset).visibility == View.VISIBLE }
        s.type(R.id.txtuser, "maria1")
        s.findViewById<View>(R.id.btnreset).performClick()
        toast("Reset Success")
        assertEquals(resetPassword, profile("maria1")["Password"])
        // The query text is run as given, so both columns change in one statement.
        s.type(R.id.txtquery, "UPDATE profile SET Input='X', Nama='Maria & Rut' WHERE Username='maria1'")
        s.findViewById<View>(R.id.btn_execute).performClick()
        toast("Query Execute")
        assertEquals(listOf("X", "Maria & Rut"), listOf(profile("maria1")["Input"], profile("maria1")["Nama"]))
        // Each button must be visible and must start its screen; the class names are collected in
        // button order.
        val opened = listOf(R.id.btnenc, R.id.btnotori, R.id.btnvote).map {
            assertTrue(s.findViewById<View>(it).isShown)
            s.findViewById<View>(it).performClick()
            shadowOf(s).nextStartedActivity.component!!.className
        }
        assertEquals(listOf(EncDecActivity::class, OtorisasiActivity::class, VoteCreateActivity::class).map { it.java.name }, opened)
    }

    @Test
    fun anUnreachableServerGivesTheNoConnectionPopup() {
        loggedIn("sprusr")
        settings(offline = true)
        noConnectionShown()
    }

    @Test
    fun resetOfAnUnknownUserIsRefused() {
        loggedIn("sprusr")
        val s = settings()
        idleUntil("admin tools shown") { s.findViewById<View>(R.id.linreset).visibility == View.VISIBLE }
        // A user with no profile row is refused with a toast.
        s.type(R.id.txtuser, "nobody")
        s.findViewById<View>(R.id.btnreset).performClick()
        toast("User Tidak ditemukan")
    }

    @Test
    fun encDecTurnsATextIntoCipherAndBack() {
        loggedIn("sprusr")
        val s = settings()
        idleUntil("admin tools shown") { s.findViewById<View>(R.id.btnenc).visibility == View.VISIBLE }
        s.findViewById<View>(R.id.btnenc).performClick()
        val e = open(shadowOf(s).nextStartedActivity)
        e.type(R.id.txtenc, "Galdemex jemaat 2026")
        e.findViewById<View>(R.id.btnenc).performClick()
        // The cipher text shown in txtdec must also decrypt with dec, so the screen must use the
        // same key.
        val cipher = e.text(R.id.txtdec)
        e.type(R.id.txtenc, "")
        e.findViewById<View>(R.id.btndec).performClick()
        assertEquals("Galdemex jemaat 2026", e.text(R.id.txtenc))
        assertEquals("Galdemex jemaat 2026", dec(cipher))
        // Text that is no cipher text decrypts to an empty field, not an error.
        e.type(R.id.txtdec, "bukan sandi")
        e.findViewById<View>(R.id.btndec).performClick()
        assertEquals("", e.text(R.id.txtenc))
    }
}
