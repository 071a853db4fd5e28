/*
 * Shows the games recorded under the event id taken from the "code" intent extra, and lets the
 * user add a game or change one, with an Emas, Perak and Perunggu team for each. onCreate starts
 * three background requests. The team list fills DDItem and the three spinners, the count query
 * sets the next entry code in lblkode, and the game list builds the table in linigame. Tapping a
 * game name loads that row into the form. Save sends the form as query parameters and then reloads
 * both the code and the table. Each AsyncTask reads the whole response off the UI thread and
 * passes it to a handler, and it opens the no-connection popup when the request fails or the JSON
 * is malformed.
 */
package com.galdemex.kits.galdemex

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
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
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONException

class OlimpiadeAddActivity : AppCompatActivity() {

    /**
     * GlobalVar is created with the activity, so server is read once and is fixed for the
     * activity's lifetime.
     */
    var gv = GlobalVar()
    var server = gv.server
    /**
     * Set from the intent in onCreate. It is sent as idgame in every request and is also the
     * prefix of the entry code shown in lblkode.
     */
    var code: String = ""
    var jsonArray1: JSONArray = JSONArray()
    var jsonpos: JSONArray = JSONArray()
    /**
     * The team currently selected in ddemas. It stays empty until the spinner reports a selection,
     * and it is sent URL-encoded on save. wperak and wperunggu work the same way for their
     * spinners.
     */
    var wemas: String = ""
    var wperak: String = ""
    var wperunggu: String = ""
    /**
     * Holds the next entry number as a string, computed by handlepos.
     */
    var bnyk: String = ""
    /**
     * Team names in response order. All three spinner adapters share this list, so a spinner
     * position is a direct index into it. It is only filled by handlejson1 and is never cleared.
     */
    var DDItem: MutableList<String> = arrayListOf()

    /**
     * Makes the toolbar's up arrow act like the back button. Returning true marks the navigation
     * as handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Rebuilds the whole table from a JSON array of games. Clearing linigame first keeps rows from
     * being duplicated when the table is reloaded after a save. The visible columns take 40% and
     * then 20%, 20% and 20% of the screen width. On a 1080 px screen that gives 432, 216, 216 and
     * 216 px.
     */
    private fun handlegame(rep: String) {
        val jsonArray = JSONArray(rep)
        findViewById<LinearLayout>(R.id.linigame).removeAllViews()

        // Index 0 holds the header, so data row i is stored at i + 1. That offset is why the
        // arrays have length() + 1 slots and the click handler reads slot j = i + 1.
        val newlayout = arrayOfNulls<LinearLayout>(jsonArray.length() + 1)
        val newtv0 = arrayOfNulls<TextView>(jsonArray.length() + 1)
        val newtv1 = arrayOfNulls<TextView>(jsonArray.length() + 1)
        val newtv2 = arrayOfNulls<TextView>(jsonArray.length() + 1)
        val newtv3 = arrayOfNulls<TextView>(jsonArray.length() + 1)
        val newtv4 = arrayOfNulls<TextView>(jsonArray.length() + 1)

        val deviceSize = DisplayMetrics()
        // Width in pixels of the default display. It is the base for every column width below.
        windowManager.defaultDisplay.getMetrics(deviceSize)
        val sc = deviceSize.widthPixels

        //header
        newlayout[0] = LinearLayout(this)
        newlayout[0]!!.layoutParams = LinearLayout.LayoutParams(
            ConstraintLayout.LayoutParams.MATCH_PARENT,
            ConstraintLayout.LayoutParams.MATCH_PARENT
        )
        newlayout[0]!!.orientation = LinearLayout.HORIZONTAL

        newtv0[0] = TextView(this)
        // The Pos column has zero width and is GONE, so it never shows. In data rows it still
        // holds Kode, which the click handler reads back.
        newtv0[0]!!.layoutParams = LinearLayout.LayoutParams((sc * 0), ConstraintLayout.LayoutParams.WRAP_CONTENT)
        newtv0[0]!!.visibility = View.GONE
        newtv0[0]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.toFloat())
        newtv0[0]!!.setTextColor(Color.BLACK)
        newtv0[0]!!.setBackgroundColor(resources.getColor(R.color.blue2))
        newtv0[0]!!.text = "Pos"
        newtv0[0]!!.gravity = Gravity.CENTER
        newtv0[0]!!.setTypeface(null, Typeface.BOLD)
        newlayout[0]!!.addView(newtv0[0])

        newtv1[0] = TextView(this)
        newtv1[0]!!.layoutParams = LinearLayout.LayoutParams((sc * 40 / 100), ConstraintLayout.LayoutParams.WRAP_CONTENT)
        newtv1[0]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.toFloat())
        newtv1[0]!!.setTextColor(Color.BLACK)
        newtv1[0]!!.setBackgroundColor(resources.getColor(R.color.blue2))
        newtv1[0]!!.text = "Game"
        newtv1[0]!!.gravity = Gravity.CENTER
        newtv1[0]!!.setTypeface(null, Typeface.BOLD)
        newlayout[0]!!.addView(newtv1[0])

        newtv2[0] = TextView(this)
        newtv2[0]!!.layoutParams = LinearLayout.LayoutParams((sc * 20 / 100), ConstraintLayout.LayoutParams.WRAP_CONTENT)
        newtv2[0]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.toFloat())
        newtv2[0]!!.setTextColor(Color.BLACK)
        newtv2[0]!!.setBackgroundColor(resources.getColor(R.color.blue2))
        newtv2[0]!!.text = "Emas"
        newtv2[0]!!.gravity = Gravity.CENTER
        newtv2[0]!!.setTypeface(null, Typeface.BOLD)
        newlayout[0]!!.addView(newtv2[0])

        newtv3[0] = TextView(this)
        newtv3[0]!!.layoutParams = LinearLayout.LayoutParams((sc * 20 / 100), ConstraintLayout.LayoutParams.WRAP_CONTENT)
        newtv3[0]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.toFloat())
        newtv3[0]!!.setTextColor(Color.BLACK)
        newtv3[0]!!.setBackgroundColor(resources.getColor(R.color.blue2))
        newtv3[0]!!.text = "Perak"
        newtv3[0]!!.gravity = Gravity.CENTER
        newtv3[0]!!.setTypeface(null, Typeface.BOLD)
        newlayout[0]!!.addView(newtv3[0])

        newtv4[0] = TextView(this)
        newtv4[0]!!.layoutParams = LinearLayout.LayoutParams((sc * 20 / 100), ConstraintLayout.LayoutParams.WRAP_CONTENT)
        newtv4[0]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.toFloat())
        newtv4[0]!!.setTextColor(Color.BLACK)
        newtv4[0]!!.setBackgroundColor(resources.getColor(R.color.blue2))
        newtv4[0]!!.text = "Perunggu"
        newtv4[0]!!.gravity = Gravity.CENTER
        newtv4[0]!!.setTypeface(null, Typeface.BOLD)
        newlayout[0]!!.addView(newtv4[0])

        findViewById<LinearLayout>(R.id.linigame).addView(newlayout[0])

        // For an empty array the range 0..-1 is empty, so only the header row appears.
        for (i in 0..(jsonArray.length() - 1)) {
            val jsonObject = jsonArray.getJSONObject(i)

            // The first data row (i = 0) gives parity 1 and uses green1, the second uses green2,
            // and so on, which alternates the row colours.
            val parity = (i + 1) % 2
            val j = i + 1

            // layout
            newlayout[j] = LinearLayout(this)
            newlayout[j]!!.layoutParams = LinearLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.MATCH_PARENT
            )
            newlayout[j]!!.orientation = LinearLayout.HORIZONTAL

            newtv0[j] = TextView(this)
            newtv0[j]!!.layoutParams = LinearLayout.LayoutParams(
                sc * 0,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
            )
            newtv0[j]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.toFloat())
            newtv0[j]!!.setTextColor(Color.BLACK)
            newtv0[j]!!.setPadding(40, 0, 0, 0)
            newtv0[j]!!.visibility = View.GONE
            if (parity == 1) {
                newtv0[j]!!.setBackgroundColor(resources.getColor(R.color.green1))
            } else {
                newtv0[j]!!.setBackgroundColor(resources.getColor(R.color.green2))
            }
            // getString throws JSONException if a key is missing. AsyncGame catches it and shows
            // the popup, and rows already added stay in the table.
            newtv0[j]!!.text = jsonObject.getString("Kode")
            newlayout[j]!!.addView(newtv0[j])

            newtv1[j] = TextView(this)
            newtv1[j]!!.layoutParams = LinearLayout.LayoutParams(
                sc * 40 / 100,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
            )
            newtv1[j]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.toFloat())
            newtv1[j]!!.setTextColor(Color.BLACK)
            newtv1[j]!!.setPadding(40, 0, 0, 0)
            if (parity == 1) {
                newtv1[j]!!.setBackgroundColor(resources.getColor(R.color.green1))
            } else {
                newtv1[j]!!.setBackgroundColor(resources.getColor(R.color.green2))
            }
            newtv1[j]!!.text = jsonObject.getString("Game")
            newlayout[j]!!.addView(newtv1[j])

            newtv2[j] = TextView(this)
            newtv2[j]!!.layoutParams = LinearLayout.LayoutParams(
                sc * 20 / 100,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
            )
            newtv2[j]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.toFloat())
            newtv2[j]!!.setTextColor(Color.BLACK)
            newtv2[j]!!.setPadding(40, 0, 0, 0)
            if (parity == 1) {
                newtv2[j]!!.setBackgroundColor(resources.getColor(R.color.green1))
            } else {
                newtv2[j]!!.setBackgroundColor(resources.getColor(R.color.green2))
            }
            newtv2[j]!!.text = jsonObject.getString("Emas")
            newlayout[j]!!.addView(newtv2[j])

            newtv3[j] = TextView(this)
            newtv3[j]!!.layoutParams = LinearLayout.LayoutParams(
                sc * 20 / 100,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
            )
            newtv3[j]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.toFloat())
            newtv3[j]!!.setTextColor(Color.BLACK)
            newtv3[j]!!.setPadding(40, 0, 0, 0)
            if (parity == 1) {
                newtv3[j]!!.setBackgroundColor(resources.getColor(R.color.green1))
            } else {
                newtv3[j]!!.setBackgroundColor(resources.getColor(R.color.green2))
            }
            newtv3[j]!!.text = jsonObject.getString("Perak")
            newlayout[j]!!.addView(newtv3[j])

            newtv4[j] = TextView(this)
            newtv4[j]!!.layoutParams = LinearLayout.LayoutParams(
                sc * 20 / 100,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
            )
            newtv4[j]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.toFloat())
            newtv4[j]!!.setTextColor(Color.BLACK)
            newtv4[j]!!.setPadding(40, 0, 0, 0)
            if (parity == 1) {
                newtv4[j]!!.setBackgroundColor(resources.getColor(R.color.green1))
            } else {
                newtv4[j]!!.setBackgroundColor(resources.getColor(R.color.green2))
            }
            newtv4[j]!!.text = jsonObject.getString("Perunggu")
            newlayout[j]!!.addView(newtv4[j])

            findViewById<LinearLayout>(R.id.linigame).addView(newlayout[j])

            // Only the Game cell reacts to taps. j is a fresh val in each iteration, so every
            // listener refers to the views of its own row.
            newtv1[j]!!.setOnClickListener({
                // Putting the row's hidden Kode into lblkode makes the next save send this row's
                // code instead of the next new one.
                findViewById<TextView>(R.id.lblkode).text = newtv0[j]!!.text
                findViewById<EditText>(R.id.edtGame).setText(newtv1[j]!!.text)

                // Showing cancel marks edit mode. Cancel and a successful save both hide it again.
                findViewById<Button>(R.id.btncancel).visibility = View.VISIBLE
                // select the row's teams in the three medal spinners
                for (k in 0..(DDItem.size - 1)) {
                    val emasItem: Any? =
                        findViewById<Spinner>(R.id.ddemas).getItemAtPosition(k)

                    if (emasItem == newtv2[j]!!.text) {
                        findViewById<Spinner>(R.id.ddemas).setSelection(k)
                    }

                    val perakItem: Any? =
                        findViewById<Spinner>(R.id.ddperak).getItemAtPosition(k)

                    if (perakItem == newtv3[j]!!.text) {
                        findViewById<Spinner>(R.id.ddperak).setSelection(k)
                    }

                    val perungguItem: Any? =
                        findViewById<Spinner>(R.id.ddperunggu).getItemAtPosition(k)

                    if (perungguItem == newtv4[j]!!.text) {
                        findViewById<Spinner>(R.id.ddperunggu).setSelection(k)
                    }
                }
            })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_olimpiade_add)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val actionbar = supportActionBar
        actionbar!!.title = "Olimpiade Detail"
        actionbar.setDisplayHomeAsUpEnabled(true)

        // pref.cekkoneksi() is checked by save, cancel and the popup's close button. Each acts
        // only when it returns "O".
        val pref = MyPreference(this)
        code = intent.getStringExtra("code")

        // The team list, the next code and the game table are requested separately, and each fills
        // its part of the screen when its response arrives.
        var url = "$server/kahayapi/GamesTimGroup.php?idgame=$code"
        AsyncTaskHandleJson1().execute(url)

        // With group=O the response is the count that handlepos turns into the next entry code.
        // Without group it is the game list used by handlegame.
        url = "$server/kahayapi/OlimpiadeSelect.php?idgame=$code&group=O"
        AsyncPos().execute(url)

        url = "$server/kahayapi/OlimpiadeSelect.php?idgame=$code"
        AsyncGame().execute(url)

        // Position indexes DDItem directly because the adapter wraps that same list. This holds
        // for user picks and for setSelection from a row tap.
        findViewById<Spinner>(R.id.ddemas).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                wemas = DDItem[position]
            }
        }

        findViewById<Spinner>(R.id.ddperak).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                wperak = DDItem[position]
            }
        }

        findViewById<Spinner>(R.id.ddperunggu).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                wperunggu = DDItem[position]
            }
        }

        // The game name and the three teams are URL-encoded as UTF-8. lblkode holds either the
        // next new code or, after a row tap, that row's code.
        findViewById<Button>(R.id.btnsave).setOnClickListener {
            if (pref.cekkoneksi() == "O") {
                url = "$server/kahayapi/OlimpiadeInsert.php?" + "idgame=" + code +
                        "&kode=" + findViewById<TextView>(R.id.lblkode).text +
                        "&game=" + URLEncoder.encode(findViewById<EditText>(R.id.edtGame).text.toString(), "UTF-8") +
                        "&emas=" + URLEncoder.encode(wemas, "UTF-8") +
                        "&perak=" + URLEncoder.encode(wperak, "UTF-8") +
                        "&perunggu=" + URLEncoder.encode(wperunggu, "UTF-8")

                // The response body is not read here. Asyncsave treats any response that was read
                // as success and reloads the screen.
                Asyncsave().execute(url)
            } else {
                noCon()
            }
        }

        // Clears the game name and reloads the count, so lblkode goes back from an edited row's
        // code to the next new code. The spinners keep their current selections.
        findViewById<Button>(R.id.btncancel).setOnClickListener {
            if (pref.cekkoneksi() == "O") {
                findViewById<Button>(R.id.btncancel).visibility = View.GONE
                findViewById<EditText>(R.id.edtGame).text = null
                url = "$server/kahayapi/OlimpiadeSelect.php?idgame=$code&group=O"
                AsyncPos().execute(url)
            } else {
                noCon()
            }
        }
    }

    /**
     * Appends each object's "Tim" value to DDItem, then gives the three spinners adapters over
     * that same list. For example, [{"Tim":"A"},{"Tim":"B"}] gives DDItem [A, B]. A missing "Tim"
     * throws JSONException before the adapters are set, and the caller shows the popup.
     */
    private fun handlejson1(rep: String) {
        jsonArray1 = JSONArray(rep)
        for (i in 0..(jsonArray1.length() - 1)) {
            var jsonObject = jsonArray1.getJSONObject(i)

            DDItem.add(jsonObject.getString("Tim"))
        }

        findViewById<Spinner>(R.id.ddemas).adapter =
            ArrayAdapter<String>(this, android.R.layout.simple_expandable_list_item_1, DDItem)
        findViewById<Spinner>(R.id.ddperak).adapter =
            ArrayAdapter<String>(this, android.R.layout.simple_expandable_list_item_1, DDItem)
        findViewById<Spinner>(R.id.ddperunggu).adapter =
            ArrayAdapter<String>(this, android.R.layout.simple_expandable_list_item_1, DDItem)

    }

    /**
     * Sets the next entry code from the count response. pos starts at 1, and each object
     * overwrites it with its bnyk value plus one, so only the last object counts. An empty array
     * leaves pos at 1.
     */
    private fun handlepos(rep: String) {
        jsonpos = JSONArray(rep)
        var pos: Int = 1
        for (i in 0..(jsonpos.length() - 1)) {
            var jsonObject = jsonpos.getJSONObject(i)

            pos = jsonObject.getString("bnyk").toInt()
            pos += 1
        }
        bnyk = pos.toString()
        // The number is padded to at least three digits. For example, code "G1" with bnyk 6 gives
        // pos 7 and the label "G1007". A count of 999 gives "G11000" with no padding.
        findViewById<TextView>(R.id.lblkode).text = code + bnyk.padStart(3, '0')
    }

    /**
     * Opens a popup centred on constraintLayout. Each call creates a new popup, so several failed
     * requests open one popup each.
     */
    fun noCon() {
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val customView: View = inflater.inflate(R.layout.another_view, null)
        val mPopupWindow = PopupWindow(customView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val closeButton =
            customView.findViewById<Button>(R.id.button_popup)

        // the popup only closes once a connection is available
        closeButton.setOnClickListener {
            val pref = MyPreference(this)
            if (pref.cekkoneksi() == "O") {
                mPopupWindow.dismiss()
            } else {
                Toast.makeText(applicationContext, "No Internet Connection", Toast.LENGTH_SHORT).show()
            }
        }
        // The "Connected" toast runs on every dismissal of this popup.
        mPopupWindow.setOnDismissListener {
            Toast.makeText(
                applicationContext,
                "Connected",
                Toast.LENGTH_SHORT
            ).show()
        }

        mPopupWindow.showAtLocation(
            findViewById<ConstraintLayout>(R.id.constraintLayout),
            Gravity.CENTER,
            0,
            0
        )
    }

    /**
     * Loads the game list and passes it to handlegame. onCreate starts it, and handlesave starts
     * it again after each save.
     */
    inner class AsyncGame : AsyncTask<String, String, String>() {
        protected override fun doInBackground(vararg url: String): String? {
            // The connection is opened before the try, so the finally block always has a
            // connection to disconnect.
            var con = URL(url[0]).openConnection() as HttpURLConnection

            try {
                con.connect()
                // use closes the stream even when reading fails, and finally disconnects on every
                // path. A failed request gives null.
                return con.inputStream.use { it.reader().use { reader -> reader.readText() } }
            } catch (e: IOException) {
                return null
            } finally {
                con.disconnect()
            }
        }

        /**
         * Runs on the UI thread. A failed request (null) and malformed JSON both end in the
         * no-connection popup.
         */
        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            if (result == null) return noCon()
            try { handlegame(result) } catch (e: JSONException) { noCon() }
        }
    }

    /**
     * Loads the team list once, from onCreate, and passes it to handlejson1.
     */
    inner class AsyncTaskHandleJson1 : AsyncTask<String, String, String>() {
        /**
         * text is only assigned inside the try. It is returned after the finally block has
         * disconnected, and the catch returns null before that point.
         */
        override fun doInBackground(vararg url: String?): String? {
            var text: String
            val connection = URL(url[0]).openConnection() as HttpURLConnection
            try {
                connection.connect()
                text = connection.inputStream.use { it.reader().use { reader -> reader.readText() } }
            } catch (e: IOException) {
                return null
            } finally {
                connection.disconnect()
            }
            return text
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            // doInBackground gives null when the request fails.
            if (result == null) return noCon()
            try { handlejson1(result) } catch (e: JSONException) { noCon() }
        }
    }

    /**
     * Loads the count for the next entry code. onCreate, the cancel button and handlesave all
     * start it.
     */
    inner class AsyncPos : AsyncTask<String, String, String>() {
        protected override fun doInBackground(vararg url: String): String? {
            var con = URL(url[0]).openConnection() as HttpURLConnection

            try {
                con.connect()
                return con.inputStream.use { it.reader().use { reader -> reader.readText() } }
            } catch (e: IOException) {
                return null
            } finally {
                con.disconnect()
            }
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            // A failed request opens the popup. JSONException from handlepos is caught the same
            // way.
            if (result == null) return noCon()
            try { handlepos(result) } catch (e: JSONException) { noCon() }
        }
    }

    /**
     * Sends the save request. The reply text is only used to tell success (non-null) from failure
     * (null).
     */
    inner class Asyncsave : AsyncTask<String, String, String>() {
        protected override fun doInBackground(vararg url: String): String? {
            var con = URL(url[0]).openConnection() as HttpURLConnection

            try {
                con.connect()
                return con.inputStream.use { it.reader().use { reader -> reader.readText() } }
            } catch (e: IOException) {
                return null
            } finally {
                con.disconnect()
            }
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            // A failed save leaves the form as it was, so the user can send it again.
            if (result == null) return noCon()
            handlesave()
        }

        /**
         * Runs on the UI thread from onPostExecute. It clears the game name, reloads the next code
         * and the table, and hides cancel, which returns the form to new-entry mode. The spinners
         * keep their selections.
         */
        private fun handlesave() {
            findViewById<EditText>(R.id.edtGame).text = null
            var url = "$server/kahayapi/OlimpiadeSelect.php?idgame=$code&group=O"
            AsyncPos().execute(url)

            url = "$server/kahayapi/OlimpiadeSelect.php?idgame=$code"
            AsyncGame().execute(url)

            findViewById<Button>(R.id.btncancel).visibility = View.GONE
        }
    }
}
