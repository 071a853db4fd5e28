/*
 * Stores the app's per-user strings in one private shared-preferences file and reports whether a
 * network was connected. Each string property reads its own key with an empty-string default and
 * writes through an editor finished with apply. The connectivity check works from a network
 * snapshot taken when the object is built.
 */
package com.galdemex.kits.galdemex

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkInfo

class MyPreference(context: Context) {
    val PREFERENCE_NAME = "SharedPreferenceExample"

    val PREFERENCE_FRG1 = "Fragment 1"
    val PREFERENCE_FRG2 = "Fragment 2"
    val PREFERENCE_FRG3 = "Fragment 3"
    val PREFERENCE_USER  = "Username"
    val PREFERENCE_NAMA  = "Nama"
    val PREFERENCE_FOTO  = "Foto"
    val PREFERENCE_TGLL  = "TglLahir"
    val PREFERENCE_PWDD  = "Password"
    val PREFERENCE_INPT  = "Input"
    val cm: ConnectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * The active network is read once, at construction; cekkoneksi later inspects this same
     * snapshot, so only a new instance sees a change in connectivity.
     */
    var networkInfo: NetworkInfo? = this.cm.activeNetworkInfo
    /**
     * Holds the last result of cekkoneksi and stays empty until that method is first called.
     */
    var konek : String = ""
    /**
     * Every property below shares this one file, opened in private mode so only this app can read
     * it.
     */
    val preference: SharedPreferences =
        context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)

    /**
     * An unset key reads back as an empty string, so a caller cannot tell an unset value from one
     * saved as empty.
     */
    var frg1: String
        get() = preference.getString(PREFERENCE_FRG1, "")
        set(value) {
            // apply queues the disk write without blocking the caller, and the new value is
            // visible to later getters at once.
            val editor = preference.edit()
            editor.putString(PREFERENCE_FRG1, value)
            editor.apply()
        }

    var frg2: String
        get() = preference.getString(PREFERENCE_FRG2, "")
        set(value) {
            val editor = preference.edit()
            editor.putString(PREFERENCE_FRG2, value)
            editor.apply()
        }

    var frg3: String
        get() = preference.getString(PREFERENCE_FRG3, "")
        set(value) {
            val editor = preference.edit()
            editor.putString(PREFERENCE_FRG3, value)
            editor.apply()
        }

    var user: String
        get() = preference.getString(PREFERENCE_USER, "")
        set(value) {
            val editor = preference.edit()
            editor.putString(PREFERENCE_USER, value)
            editor.apply()
        }

    var nama: String
        get() = preference.getString(PREFERENCE_NAMA, "")
        set(value) {
            val editor = preference.edit()
            editor.putString(PREFERENCE_NAMA, value)
            editor.apply()
        }

    var foto: String
        get() = preference.getString(PREFERENCE_FOTO, "")
        set(value) {
            val editor = preference.edit()
            editor.putString(PREFERENCE_FOTO, value)
            editor.apply()
        }

    var tgll: String
        get() = preference.getString(PREFERENCE_TGLL, "")
        set(value) {
            val editor = preference.edit()
            editor.putString(PREFERENCE_TGLL, value)
            editor.apply()
        }

    var pwdd: String
        get() = preference.getString(PREFERENCE_PWDD, "")
        set(value) {
            val editor = preference.edit()
            editor.putString(PREFERENCE_PWDD, value)
            editor.apply()
        }

    var inpt: String
        get() = preference.getString(PREFERENCE_INPT, "")
        set(value) {
            val editor = preference.edit()
            editor.putString(PREFERENCE_INPT, value)
            editor.apply()
        }

    /**
     * Returns "O" when the snapshot is non-null and connected and "X" otherwise, storing the
     * result in konek; with no active network at construction, networkInfo is null and the result
     * is "X".
     */
    fun cekkoneksi(): String {
        this.konek = if (this.networkInfo != null && this.networkInfo!!.isConnected) {
            "O"
        } else {
            "X"
        }
        return this.konek
    }
}
