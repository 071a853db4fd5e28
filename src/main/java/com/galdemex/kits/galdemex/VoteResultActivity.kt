/*
 * Shows the vote tally for one game. onCreate reads the game id and title from the launching
 * intent, sets up the toolbar and starts AsyncResult to fetch the results from the server.
 * AsyncResult downloads the response text on a worker thread and hands it to onPostExecute on the
 * main thread. From there, handleresult builds one row per entry, or noCon opens a popup if the
 * download failed or the text could not be read as JSON.
 */
package com.galdemex.kits.galdemex

import android.content.Context
import android.graphics.Color
import android.os.AsyncTask
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONArray
import org.json.JSONException

class VoteResultActivity : AppCompatActivity() {
    var gv = GlobalVar()
    /**
     * Read once when the activity is constructed; it prefixes both the results request and every
     * picture URL.
     */
    var server = gv.getServer()
    var kode = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vote_result)

        // Set the toolbar
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        kode = intent.getStringExtra("idgame")
        val judul: String = intent.getStringExtra("judul")
        var actionbar = supportActionBar
        actionbar!!.title = judul
        actionbar.setDisplayHomeAsUpEnabled(true)


        // get the hasil voting
        val url = "$server/kahayapi/VoteResult.php?idgame=$kode"
        // doInBackground runs on a worker thread, and its return value reaches onPostExecute on
        // the main thread, where touching views is allowed.
        AsyncResult().execute(url)


    }

    /**
     * Expects a JSON array of objects, each holding string fields tim, foto and bnyk. Text that is
     * not an array, or an entry missing a field, throws JSONException, which onPostExecute turns
     * into the popup. Rows appear in array order, numbered from 1.
     */
    private fun handleresult(jsonString: String?) {
        val jsonArray = JSONArray(jsonString)
        val displaymetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displaymetrics)
        // All cell sizes come from the screen width in pixels. On a 1080 px screen the picture and
        // vote cells are 270 px square and the name cell is 540 px, so each row spans the full
        // width.
        val width=displaymetrics.widthPixels

        val linires = findViewById<LinearLayout>(R.id.linires)
        // Clearing first means each call replaces the list instead of appending to it.
        linires.removeAllViews()

        var fotoimg = arrayOfNulls<ImageView>(jsonArray.length())
        var namatxt = arrayOfNulls<TextView>(jsonArray.length())
        var votetxt = arrayOfNulls<TextView>(jsonArray.length())
        var lintxt = arrayOfNulls<LinearLayout>(jsonArray.length())

        // An empty array gives the empty range 0..-1, so no rows are added and the list stays
        // blank.
        for (i in 0..(jsonArray.length()-1)) {
            val jsonObject = jsonArray.getJSONObject(i)
            val tim = jsonObject.getString("tim")
            val foto = jsonObject.getString("foto")
            val bnyk = jsonObject.getString("bnyk")

            lintxt[i] = LinearLayout(this)
            lintxt[i]!!.setLayoutParams(
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            )
            // Even indexes get green1 and odd ones green2, giving striped rows; the two text cells
            // repeat this rule so they match their row.
            if (i%2 == 0) lintxt[i]!!.setBackgroundResource(R.color.green1) else lintxt[i]!!.setBackgroundResource(R.color.green2)
            // Image, name and votes sit side by side.
            lintxt[i]!!.setOrientation(LinearLayout.HORIZONTAL)

            fotoimg[i] = ImageView(this)
            fotoimg[i]!!.setLayoutParams(
                LinearLayout.LayoutParams(
                    width / 4,
                    width / 4
                )
            )
            // foto is a bare file name, and ".jpg" is appended; Glide fills the view once the
            // image arrives.
            Glide.with(applicationContext).load("$server/kahayapi/assets/${foto}.jpg").into(fotoimg[i]!!)
            lintxt[i]!!.addView(fotoimg[i])

            namatxt[i] = TextView(this)
            // width - width/2 rounds up where width/4 rounds down. For 1081 px: 270 + 541 + 270 =
            // 1081.
            namatxt[i]!!.setLayoutParams(
                LinearLayout.LayoutParams(
                    width-width/2,
                    width / 4
                )
            )
            namatxt[i]!!.setText((i+1).toString()+" - "+tim)
            namatxt[i]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20.0f)
            namatxt[i]!!.setGravity(Gravity.CENTER_VERTICAL)
            namatxt[i]!!.setTextColor(Color.BLACK)
            if (i%2 == 0) namatxt[i]!!.setBackgroundResource(R.color.green1) else namatxt[i]!!.setBackgroundResource(R.color.green2)
            lintxt[i]!!.addView(namatxt[i])

            votetxt[i] = TextView(this)
            votetxt[i]!!.setLayoutParams(
                LinearLayout.LayoutParams(
                    width / 4,
                    width / 4
                )
            )
            // bnyk is shown as received, for example "12 vote".
            votetxt[i]!!.setText(bnyk+" vote")
            votetxt[i]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP,     20.0f)
            votetxt[i]!!.setGravity(Gravity.CENTER_VERTICAL)
            votetxt[i]!!.setTextColor(Color.BLACK)
            if (i%2 == 0) votetxt[i]!!.setBackgroundResource(R.color.green1) else votetxt[i]!!.setBackgroundResource(R.color.green2)
            lintxt[i]!!.addView(votetxt[i])

            linires.addView(lintxt[i])
        }
    }

    /**
     * Shows a centered popup over voteresult_layout. Its button only closes the popup when
     * MyPreference.cekkoneksi() returns "O"; otherwise it shows a toast. No new request is made
     * here.
     */
    fun noCon() {
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val popupView = inflater.inflate(R.layout.another_view, null)
        // Initialize a new instance of popup window
        val popupWindow = PopupWindow(
            popupView, // Custom view to show in popup window
            LinearLayout.LayoutParams.WRAP_CONTENT, // Width of popup window
            LinearLayout.LayoutParams.WRAP_CONTENT // Window height
        )
        // Set an click listener for the Close button
        popupView.findViewById<Button>(R.id.button_popup).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                if (MyPreference(this@VoteResultActivity).cekkoneksi()=="O") {
                    // Dismiss the popup window
                    popupWindow.dismiss()
                }else{
                    Toast.makeText(applicationContext,"No Internet Connection", Toast.LENGTH_SHORT).show()
                }
            }
        })
        // Set a dismiss listener for popup window
        popupWindow.setOnDismissListener(object:PopupWindow.OnDismissListener{
            // Runs on every dismissal, so "Connected" appears whenever the popup closes.
            override fun onDismiss() {
                Toast.makeText(applicationContext,"Connected", Toast.LENGTH_SHORT).show()
            }
        })
        popupWindow.showAtLocation(
            findViewById<ConstraintLayout>(R.id.voteresult_layout), // Location to display popup window
            Gravity.CENTER, // Exact position of layout to display popup
            0, // X offset
            0 // Y offset
        )
    } // Akhir no Con

    /**
     * The toolbar's up arrow behaves like the back button; returning true marks the event as
     * handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    inner class AsyncResult : AsyncTask<String, String, String>() {
        /**
         * Only url[0] is used. Returns the whole body as text, or null on IOException.
         * HttpURLConnection's inputStream throws that for HTTP error statuses too. The finally
         * block disconnects in both cases.
         */
        override fun doInBackground(vararg url: String): String? {
            val urlConnection = URL(url[0]).openConnection() as HttpURLConnection
            try {
                urlConnection.connect()

                return urlConnection.inputStream.use { it.reader().use { reader -> reader.readText() } }
            } catch (e: IOException) {
                return null
            } finally {
                urlConnection.disconnect()
            }
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            // A null result means the download failed, so the popup is shown and no rows are
            // built.
            if (result == null) return noCon()
            try { handleresult(result) } catch (e: JSONException) { noCon() }
        }
    }
}
