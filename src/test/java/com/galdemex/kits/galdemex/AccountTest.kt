package com.galdemex.kits.galdemex

import android.app.Activity
import android.content.Intent
import android.support.design.widget.NavigationView
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem

/** Helpers for the account tests: users that can log in, and the way from home to Settings. */
abstract class AccountTest : AppTest() {
    /** How callers store a CryptLib value: the trailing line break dropped. */
    fun enc(text: String) = CryptLib().encryptPlainTextWithRandomIV(text, GlobalVar().key).dropLast(1)

    fun dec(text: String) = CryptLib().decryptCipherTextWithRandomIV(text, GlobalVar().key)

    /** Gives the user the password pwd on the server. */
    fun password(user: String, pwd: String): String = enc(pwd).also {
        server.update("UPDATE profile SET Password=? WHERE Username=?", it, user)
    }

    /** The user with password pwd, logged in on the device as LoginActivity leaves MyPreference. */
    fun loggedIn(user: String, pwd: String = "rahasia") {
        val row = server.query("SELECT Nama, Foto, TglLahir, Input FROM profile WHERE Username=?", user)[0]
        MyPreference(context).also {
            it.user = user
            it.pwdd = password(user, pwd)
            it.nama = enc(row["Nama"]!!)
            it.foto = enc(row["Foto"]!!)
            it.tgll = enc(row["TglLahir"]!!.replace("-", ""))
            it.inpt = enc(row["Input"]!!)
        }
    }

    fun nav(a: Activity) = a.findViewById<NavigationView>(R.id.nav_view)

    fun headerName(a: Activity) = nav(a).getHeaderView(0).findViewById<TextView>(R.id.lnama).text.toString()

    fun accountItem(a: Activity) = nav(a).menu.findItem(R.id.nav_logout).title.toString()

    /** Starts the screen an intent names, with that intent. */
    fun open(intent: Intent) = start(Class.forName(intent.component!!.className), intent).get()

    /** The app's start, once the logged-in home screen has checked the user. */
    fun home(): Activity = launch().get().also { a -> idleUntil("logged in") { accountItem(a) == "Logout" } }

    /** Settings from the home screen's options menu. */
    fun settings(): Activity {
        val main = home()
        main.onOptionsItemSelected(RoboMenuItem(R.id.menu_settings))
        return open(shadowOf(main).nextStartedActivity)
    }
}
