/*
 * Shows a game's teams as one vertical list. onCreate starts AsyncTim with the game id from the
 * intent. AsyncTim fetches the whole reply as text off the main thread, and its onPostExecute
 * hands that text to handletim, which rebuilds linitim from the JSON rows. A header is added
 * whenever Tim differs from the previous row's, so the reply's order decides the grouping.
 */
package com.galdemex.kits.galdemex

import android.graphics.Color
import android.graphics.Typeface
import android.os.AsyncTask
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.TypedValue
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import kotlinx.android.synthetic.main.activity_game_tim.*
import org.json.JSONArray
import org.json.JSONException
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * The team list of a game: each team's name, then its members ("nama (jabatan)"), read from
 * GamesTimSelect.php, which returns the rows sorted by Tim.
 */
class GameTimActivity : AppCompatActivity() {
    var gv = GlobalVar()
    var server: String = gv.server

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_game_tim)
        setSupportActionBar(toolbar)
        supportActionBar!!.title = intent.getStringExtra("judul")
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        val idgame = intent.getStringExtra("idgame")
        AsyncTim().execute("$server/kahayapi/GamesTimSelect.php?idgame=$idgame")
    }

    private fun handletim(result: String?) {
        // The reply is parsed before the old views are removed. A reply that is no JSON array
        // throws here, the exception is swallowed in onPostExecute, and the previous list stays as
        // it was.
        val json = JSONArray(result)
        val user = MyPreference(this).user
        linitim.removeAllViews()

        var pasTim = ""
        // This starts on green2 so that the first header flips it to green1. Teams A, A, B give
        // A's header and two rows green1, then B's header and row green2.
        var warna = R.color.green2
        for (i in 0 until json.length()) {
            val obj = json.getJSONObject(i)
            val tim = obj.getString("Tim")
            val username = obj.getString("Username")
            val jabatan = obj.getString("Jabatan")
            val nama = obj.getString("nama")
            val foto = obj.getString("foto")

            // a new team starts: add its header and switch the alternating colour
            if (pasTim != tim) {
                pasTim = tim
                warna = if (warna == R.color.green1) R.color.green2 else R.color.green1
                val header = TextView(this)
                header.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                header.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f)
                header.setTextColor(Color.BLACK)
                header.setTypeface(null, Typeface.BOLD)
                header.text = tim
                header.setBackgroundResource(warna)
                linitim.addView(header)
            }

            val row = LinearLayout(this)
            row.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            row.orientation = LinearLayout.HORIZONTAL
            row.setBackgroundResource(warna)

            val gambar = ImageView(this)
            gambar.layoutParams = LinearLayout.LayoutParams(100, 100)
            // The load goes through the application context, so the request follows the app's
            // lifetime rather than this screen's.
            Glide.with(applicationContext).load("$server/kahayapi/assets/$foto").into(gambar)
            row.addView(gambar)

            val text = TextView(this)
            text.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
            text.setTextColor(Color.BLACK)
            // An empty Jabatan shows the bare name; otherwise the role follows the name in
            // brackets.
            text.text = if (jabatan != "") "$nama ($jabatan)" else nama
            text.setBackgroundResource(warna)
            // The order matters. The team colour is set first, Ketua overrides it with blue1, and
            // the logged-in user's own row turns yellow last, so yellow wins even on a Ketua row.
            if (jabatan == "Ketua") text.setBackgroundResource(R.color.blue1)
            if (user == username) text.setBackgroundColor(Color.YELLOW)
            row.addView(text)

            linitim.addView(row)
        }
    }

    inner class AsyncTim : AsyncTask<String, String, String>() {
        /**
         * Returns the whole body as UTF-8 text. It returns null when connecting or reading fails,
         * including HTTP error statuses, where inputStream throws.
         */
        override fun doInBackground(vararg url: String): String? {
            val connection = URL(url[0]).openConnection() as HttpURLConnection
            try {
                connection.connect()
                return connection.inputStream.use { it.reader().use { reader -> reader.readText() } }
            } catch (e: IOException) {
                return null
            } finally {
                connection.disconnect()
            }
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            // A failed request leaves the list untouched and shows nothing.
            if (result == null) return
            try { handletim(result) } catch (e: JSONException) { }
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar's up arrow behaves like back.
        onBackPressed()
        return true
    }
}
