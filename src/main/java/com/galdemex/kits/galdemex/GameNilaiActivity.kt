/*
 * Shows the team standings for one game and lets a score be submitted. onCreate reads the game id
 * from the intent extra "code" and starts three background requests. One fills the team spinner,
 * one builds the standings table, and one decides whether the score-entry panel is shown to the
 * current user. Each task reads the whole response on a worker thread and returns null on an
 * IOException. Its onPostExecute runs on the UI thread and passes the text to a handler that
 * parses a JSON array. A null or unparsable response opens the connection popup. Saving sends the
 * selected team (kept in wtim) and the typed points, then clears the input and reloads the
 * standings.
 */
package com.galdemex.kits.galdemex

import android.content.Context
import android.graphics.Color
import android.os.AsyncTask
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.android.synthetic.main.activity_game_nilai.*
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class GameNilaiActivity : AppCompatActivity() {

    var gv : GlobalVar = GlobalVar()
    /**
     * Read once when the activity object is constructed, so every URL built here uses the same
     * server base.
     */
    var server : String = gv.getServer()
    /**
     * Holds the game id from the intent; it is empty until onCreate runs, and every request URL
     * depends on it.
     */
    var code : String = ""
    /**
     * Replaced by each team-list response; handlejson1 reads team names from it.
     */
    var jsonArray1 : JSONArray = JSONArray()
    var jsonpos : JSONArray = JSONArray()
    /**
     * Name of the team chosen in the spinner; it stays empty until the spinner reports a
     * selection, and the save request sends it.
     */
    var wtim : String = ""
    var bnyk : String = ""

    /**
     * Backs the spinner adapter, so a spinner position is also an index into this list.
     */
    var DDItem :MutableList<String> = ArrayList()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_game_nilai)
        setSupportActionBar(toolbar)
        supportActionBar!!.title = "Standing"
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        val mypreference = MyPreference(this)

        var url :String
        // This must be set before any URL is built below, or the requests would carry an empty
        // game id.
        code = intent.getStringExtra("code")
        url = "$server/kahayapi/GamesTimGroup.php?idgame="+code
        // The three requests run independently, and their results can arrive in any order because
        // each handler touches different views.
        AsyncTaskHandleJson1().execute(url)
        url = "$server/kahayapi/GamesNilai.php?idgame="+code
        AsyncTaskStanding().execute(url)
        url = "$server/kahayapi/DescSelect.php?idgame="+code
        AsyncDesc().execute(url)

        ddtim.onItemSelectedListener = object: AdapterView.OnItemSelectedListener{
            override fun onNothingSelected(parent: AdapterView<*>?) {

            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // position indexes DDItem directly because the adapter was built over this same
                // list.
                wtim = DDItem[position]

            }

        }

        btnsavenilai.setOnClickListener{
            // Only "O" counts as online here; any other value opens the connection popup instead
            // of sending.
            var online : String = mypreference.cekkoneksi()

            if(online == "O"){
                // A blank field is replaced with "0" before it is encoded, so the points parameter
                // is never empty.
                if(edtnilai.text.toString() == ""){
                    edtnilai.setText("0")
                }
                // Team and points are URL-encoded as UTF-8 so spaces or symbols in a team name do
                // not break the query string.
                url = "$server/kahayapi/GamesNilaiUpdate.php?idgame=$code&tim=" + URLEncoder.encode(wtim, "UTF-8") +
                        "&poin=" + URLEncoder.encode(edtnilai.text.toString(), "UTF-8")
                Asyncsave().execute(url)
            }else{
                noCon()

            }

        }

    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    inner class AsyncTaskStanding : AsyncTask<String, String, String>() {

        /**
         * Reads the full body as UTF-8 text and returns null on an IOException; the finally block
         * disconnects on both paths.
         */
        override fun doInBackground(vararg url: String?): String? {
            val connection = URL(url[0]).openConnection() as HttpURLConnection
            try {
                connection.connect()

                return connection.inputStream.use { inputStream ->
                    InputStreamReader(inputStream, Charsets.UTF_8).use { reader ->
                        reader.readText()

                    }
                }

            } catch (e: IOException) {
                return null
            } finally {
                connection.disconnect()
            }
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            // A null result means the request failed, so the popup is shown instead of parsing.
            if (result == null) return noCon()
            // A JSONException from malformed or unexpected data is handled the same way as a
            // failed connection.
            try { handlestanding(result) } catch (e: JSONException) { noCon() }
        }
    }

    /**
     * Builds one horizontal row per JSON object, with the "Tim" value in the first cell and the
     * "Poin" value in the second, in the order the server returns them.
     */
    private fun handlestanding(jsonString: String?) {
        var json = JSONArray(jsonString)
        val dm = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(dm)
        val screenWidth = dm.widthPixels

        // Clearing first means a reload after a save replaces the table rather than appending a
        // second copy.
        lininilai.removeAllViews()

        var rows=json.length()
        // These arrays are sized to the row count, so index i always matches the JSON object being
        // drawn.
        var row: Array<LinearLayout?> = arrayOfNulls(rows)
        var kol2: Array<TextView?> = arrayOfNulls(rows)
        var kol3: Array<TextView?> = arrayOfNulls(rows)

        for(i in 0 until json.length()) {
            var jObj = json.getJSONObject(i)


            row[i]= LinearLayout(this)
            row[i]?.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            row[i]?.orientation = LinearLayout.HORIZONTAL

            // Rows alternate colours by index: row 0 uses green1, row 1 uses green2, and so on;
            // each cell repeats its row's colour.
            if (i % 2 == 0) {
                row[i]?.setBackgroundResource( R.color.green1)
            } else {
                row[i]?.setBackgroundResource( R.color.green2)
            }

            kol2[i] = TextView(this).apply {
                // The width is five sixths of the screen in pixels; for example, 1080 gives 1080 -
                // 180 = 900. The height is fixed at 100 pixels.
                layoutParams = LinearLayout.LayoutParams(
                    screenWidth - screenWidth / 6,100
                )
                text = jObj.getString("Tim")
                textSize = 16f
                setTextColor(Color.BLACK)
                if (i % 2 == 0) {
                    setBackgroundResource( R.color.green1)
                } else {
                    setBackgroundResource( R.color.green2)
                }
            }
            row[i]?.addView(kol2[i])

            kol3[i] = TextView(this).apply {
                // The width is three quarters of the screen; for example, 1080 gives 1080 - 270 =
                // 810.
                layoutParams = LinearLayout.LayoutParams(
                    screenWidth - screenWidth / 4, 100
                )
                text = jObj.getString("Poin")
                textSize = 16f
                setTextColor(Color.BLACK)
                if (i % 2 == 0) {
                    setBackgroundResource( R.color.green1)
                } else {
                    setBackgroundResource( R.color.green2)
                }
            }
            row[i]?.addView(kol3[i])


            lininilai.addView(row[i])

        }
    }

    inner class AsyncTaskHandleJson1 : AsyncTask<String, String, String>() {

        override fun doInBackground(vararg url: String?): String? {
            val connection = URL(url[0]).openConnection() as HttpURLConnection
            try {
                connection.connect()

                return connection.inputStream.use { inputStream ->
                    InputStreamReader(inputStream, Charsets.UTF_8).use { reader ->
                        reader.readText()

                    }
                }

            } catch (e: IOException) {
                return null
            } finally {
                connection.disconnect()
            }
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            if (result == null) return noCon()
            try { handlejson1(result) } catch (e: JSONException) { noCon() }
        }

    }

    /**
     * Adds each object's "Tim" value to DDItem and then sets a new adapter on the spinner. DDItem
     * is appended to and never cleared here.
     */
    private fun handlejson1(jsonString: String?) {
        jsonArray1  = JSONArray(jsonString)

        var jsonobj : JSONObject?
        var tim : String
        for(i in 0 until jsonArray1.length()){
            jsonobj = jsonArray1.getJSONObject(i)
            tim = jsonobj.getString("Tim")
            DDItem.add(tim)


        }
        // The adapter is attached only after the list is filled, so the spinner opens with every
        // team present.
        ddtim.adapter = ArrayAdapter<String>(this, android.R.layout.simple_expandable_list_item_1,DDItem)

    }

    inner class Asyncsave : AsyncTask<String, String, String>() {

        /**
         * Same fetch pattern as the other tasks; the response body is not read by onPostExecute.
         */
        override fun doInBackground(vararg url: String?): String? {
            val connection = URL(url[0]).openConnection() as HttpURLConnection
            try {
                connection.connect()

                return connection.inputStream.use { inputStream ->
                    InputStreamReader(inputStream, Charsets.UTF_8).use { reader ->
                        reader.readText()

                    }
                }

            } catch (e: IOException) {
                return null
            } finally {
                connection.disconnect()
            }
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            // Runs whether or not the request returned text, so the input is cleared and the
            // standings are requested again in both cases.
            handlesave()
        }

        private fun handlesave(){
            // The input is cleared before the reload, so the next save falls back to "0" unless
            // new points are typed.
            edtnilai.setText("")
            // A fresh AsyncTaskStanding is needed because an AsyncTask instance can execute only
            // once.
            var url = "$server/kahayapi/GamesNilai.php?idgame="+code
            AsyncTaskStanding().execute(url)

        }

    }

    inner class AsyncDesc : AsyncTask<String, String, String>() {

        override fun doInBackground(vararg url: String?): String? {
            val connection = URL(url[0]).openConnection() as HttpURLConnection
            try {
                connection.connect()

                return connection.inputStream.use { inputStream ->
                    InputStreamReader(inputStream, Charsets.UTF_8).use { reader ->
                        reader.readText()

                    }
                }

            } catch (e: IOException) {
                return null
            } finally {
                connection.disconnect()
            }
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            if (result == null) return noCon()
            try { handledesc(result) } catch (e: JSONException) { noCon() }
        }
    }

    /**
     * Drops the first character of each "Nilai2" value and compares the rest with the stored user;
     * for example, "x123" becomes "123". The first match makes linipoin visible and stops the
     * loop.
     */
    private fun handledesc(jsonString: String?) {
        var json = JSONArray(jsonString)
        val mp = MyPreference(this)
        val user = mp.user

        var jObj : JSONObject? = null

        for(i in 0 until json.length()) {
            jObj = json.getJSONObject(i)
            var nil2 = jObj.getString("Nilai2").drop(1)
            // A non-matching entry hides the panel, so the last entry checked decides the result
            // when nothing matches. An empty array leaves the layout's own visibility in place.
            if(nil2 == user){
                linipoin.visibility = View.VISIBLE
                break
            }else{
                linipoin.visibility = View.GONE

            }

        }
    }

    /**
     * A new popup is inflated on each call and centred over constraintLayout.
     */
    fun noCon(){
        // Initialize a new layout inflater instance
        val inflater:LayoutInflater = getSystemService(
            Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // Inflate a custom view using layout inflater
        val view = inflater.inflate(R.layout.another_view,null)

        // Initialize a new instance of popup window
        val popupWindow = PopupWindow(
            view, // Custom view to show in popup window
            LinearLayout.LayoutParams.WRAP_CONTENT, // Width of popup window
            LinearLayout.LayoutParams.WRAP_CONTENT // Window height
        )


        // Get the widgets reference from custom view
        view.findViewById<Button>(R.id.button_popup).setOnClickListener {
            val mypreference = MyPreference(this)
            var online : String = mypreference.cekkoneksi()
            // The popup stays open until the connection check returns "O"; otherwise only a toast
            // is shown.
            if(online == "O"){
                popupWindow.dismiss()
            }else{
                Toast.makeText(applicationContext,"No Internet Connection",Toast.LENGTH_SHORT).show()
            }
        }

        // Set a dismiss listener for popup window
        popupWindow.setOnDismissListener {
            // Runs on every dismissal, which happens here only after the connection check has
            // passed.
            Toast.makeText(applicationContext,"Connected",Toast.LENGTH_SHORT).show()
        }


        popupWindow.showAtLocation(
            constraintLayout,  // Location to display popup window
            Gravity.CENTER, // Exact position of layout to display popup
            0, // X offset
            0 // Y offset
        )

    }


}
