/*
 * Shows one game post for a player and lets their team scan QR codes, answer quiz posts or accept
 * missions, talking to PHP endpoints under server through plain HTTP GETs. onCreate reads the game
 * id code from the intent, builds the answer row, and starts three loads: the team (AsyncTim), the
 * description (AsyncDesc) and the points table (AsyncPoin). A scan decrypts the QR text with key
 * into kode, and every later BarcodeSelect, answer or accept request uses that kode. Update calls
 * go through AsyncBenar, whose completion always re-fetches the barcode row so handlebarcode
 * redraws the screen. Every task reads the whole body in the background, and its main-thread
 * callback parses it as a JSON array, falling back to the noCon popup when the request or the
 * parsing fails.
 */
package com.galdemex.kits.galdemex

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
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
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast

import com.google.zxing.integration.android.IntentIntegrator

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale

import org.json.JSONArray
import org.json.JSONException

class BarcodeActivity : AppCompatActivity() {
    var gv = GlobalVar()
    /**
     * server prefixes every request URL, and key is handed to CryptLib to decrypt scanned QR text;
     * both are read once from a fresh GlobalVar when the activity is constructed.
     */
    var server = gv.server
    var key = gv.key

    /**
     * These one-element arrays hold the answer row views built in onCreate, so that handlebarcode
     * can later lock, unlock or hide them. They are non-null once onCreate has run.
     */
    var edtjwb = arrayOfNulls<EditText>(1)
    var hlin = arrayOfNulls<LinearLayout>(1)
    val btnjwb = arrayOfNulls<Button>(1)
    /**
     * kode is the decrypted QR payload. It stays empty until a scan decrypts to a non-empty
     * string, and the answer, accept and refresh URLs all embed its current value.
     */
    var kode = ""
    /**
     * code is the game id from the launching intent. It is used in the team, description and
     * points requests and is forwarded to the accept and reward screens.
     */
    var code = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_barcode)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        // The title comes from the "judul" extra, and the same extra is passed on to
        // BarcodeRewardActivity.
        supportActionBar!!.title = intent.getStringExtra("judul")
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        code = intent.getStringExtra("code")

        // The screen width in pixels sizes the answer row and the points columns in proportion,
        // independent of density.
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val ctx = this
        val lw = displayMetrics.widthPixels
        val myPreference = MyPreference(ctx)

        val user = myPreference.user
        var url = ""
        // An empty stored user is treated as logged out: scan and reward are hidden and no team
        // request is made. The description and points still load below.
        if (user == "") {
            findViewById<TextView>(R.id.lblenc).text = "Anda harus login jika mau scan"
            findViewById<Button>(R.id.btnscan).visibility = View.GONE
            findViewById<Button>(R.id.btnreward).visibility = View.GONE
        }
        else {
            findViewById<TextView>(R.id.lblenc).text = "-"
            findViewById<Button>(R.id.btnscan).visibility = View.VISIBLE
            findViewById<Button>(R.id.btnreward).visibility = View.VISIBLE
            // The user name is URL-encoded because it is free text inside the query; code is
            // inserted as it is.
            url = "$server/kahayapi/GamesTimSelect.php?idgame=$code&username=${URLEncoder.encode(user, "UTF-8")}"
            // AsyncTim fills lbltim, and that label's text is later used as the team name in
            // update and accept requests and in the Req comparison.
            AsyncTim().execute(url)
        }
        val urldesc = "$server/kahayapi/DescSelect.php?idgame=$code"
        AsyncDesc().execute(urldesc)
        // The container is cleared before the single answer row is added, so only one row ever
        // exists and the arrays point at the visible views.
        findViewById<LinearLayout>(R.id.linijawab).removeAllViews()
        hlin[0] = LinearLayout(ctx)
        hlin[0]!!.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        )
        hlin[0]!!.orientation = LinearLayout.HORIZONTAL

        edtjwb[0] = EditText(ctx)
        // The edit field gets five sixths of the width and the button one sixth; with lw = 1080
        // that is 900 and 180 pixels.
        edtjwb[0]!!.layoutParams = LinearLayout.LayoutParams(lw - (lw / 6), LinearLayout.LayoutParams.WRAP_CONTENT)
        edtjwb[0]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.toFloat())
        edtjwb[0]!!.setTextColor(Color.BLACK)
        hlin[0]!!.addView(edtjwb[0])

        btnjwb[0] = Button(ctx)
        btnjwb[0]!!.layoutParams = LinearLayout.LayoutParams(lw / 6, LinearLayout.LayoutParams.WRAP_CONTENT)
        btnjwb[0]!!.text = "Jawab"
        btnjwb[0]!!.setBackgroundResource(R.color.blue1)
        btnjwb[0]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.toFloat())
        btnjwb[0]!!.setTextColor(Color.BLACK)
        hlin[0]!!.addView(btnjwb[0])

        findViewById<LinearLayout>(R.id.linijawab).addView(hlin[0])

        val urlpoin = "$server/kahayapi/BarcodeSelectPoin.php?kode=$code"
        AsyncPoin().execute(urlpoin)

        findViewById<Button>(R.id.btnscan).setOnClickListener {
            // Each network action here is gated on cekkoneksi() returning "O". Any other value
            // shows the noCon popup instead.
            if (myPreference.cekkoneksi() == "O") {
                val integrator = IntentIntegrator(this)
                // The scan is limited to QR formats, and its result arrives in onActivityResult.
                integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES)
                integrator.initiateScan()
            }
            else noCon()
        }

        // Answering does not trust what is on screen: it re-reads the barcode row first, so that
        // handlejawab checks the current Tim and Answer before any update is sent.
        btnjwb[0]!!.setOnClickListener {
            if (myPreference.cekkoneksi() == "O") {
                url = "$server/kahayapi/BarcodeSelect.php?kode=$kode"
                AsyncJwb().execute(url)
            }
            else noCon()
        }

        // Accepting follows the same pattern, re-reading the row and letting handlereq decide
        // whether the mission is still free.
        findViewById<Button>(R.id.btnacc).setOnClickListener {
            if (myPreference.cekkoneksi() == "O") {
                url = "$server/kahayapi/BarcodeSelect.php?kode=$kode"
                AsyncReq().execute(url)
            }
            else noCon()
        }

        // Opens the accept screen for this game. Its button is only made visible by handledesc.
        findViewById<Button>(R.id.btnaccept).setOnClickListener {
            if (MyPreference(this).cekkoneksi() == "O") {
                val intent = Intent(this, BarcodeAcceptActivity::class.java)
                intent.putExtra("code", code)
                startActivity(intent)
            } else noCon()
        }
        // Opens the reward screen with the game id and the title extra.
        findViewById<Button>(R.id.btnreward).setOnClickListener {
            if (MyPreference(this).cekkoneksi() == "O") {
                val intent = Intent(this, BarcodeRewardActivity::class.java)
                intent.putExtra("code", code)
                intent.putExtra("judul", this.intent.getStringExtra("judul"))
                startActivity(intent)
            } else noCon()
        }
    }


    /**
     * Only RESULT_OK is handled, so a cancelled scan does nothing. parseActivityResult returns
     * null for request codes that are not the scanner's, and those are passed to super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (resultCode == RESULT_OK) {
            val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent)
            if (result != null) {
                if (result.contents != null) {
                    // The raw scanned text is shown in lblenc before decryption.
                    findViewById<TextView>(R.id.lblenc).text = result.contents
                    // An empty decryption result is reported with a toast and no request is sent.
                    // A non-empty kode triggers the barcode lookup.
                    kode = CryptLib().decryptCipherTextWithRandomIV(result.contents, key)
                    if (kode != "") {
                        val url = "$server/kahayapi/BarcodeSelect.php?kode=$kode"
                        AsyncBarcode().execute(url)
                    } else Toast.makeText(this, "QR tidak ditemukan", Toast.LENGTH_LONG).show()
                }
            } else {
                super.onActivityResult(requestCode, resultCode, intent)
            }
        }
    }

    /**
     * Fetches the user's team for this game. Like the other task classes, it is an inner class so
     * that its callbacks can touch the activity's views.
     */
    @SuppressLint("StaticFieldLeak")
    inner class AsyncTim : AsyncTask<String, String, String>() {
        /**
         * The request is a plain GET, and the whole body is read as text. An IOException yields
         * null, and the finally block disconnects in every case, after use has already closed the
         * stream.
         */
        override fun doInBackground(vararg url: String): String? {
            var urlConnection: HttpURLConnection? = null
            try {
                urlConnection = URL(url[0]).openConnection() as HttpURLConnection
                urlConnection.connect()
                return urlConnection.inputStream.use { it.reader().use { reader -> reader.readText() } }
            } catch (e: IOException) {
                return null
            } finally {
                urlConnection?.disconnect()
            }
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            // A null body and malformed JSON both end in noCon, so a bad reply looks the same to
            // the user as a lost connection.
            if (result == null) return noCon()
            try { handletim(result) } catch (e: JSONException) { noCon() }
        }
    }

    /**
     * Scan and reward are hidden first and shown again only if the array holds at least one
     * object. An empty array therefore leaves a logged-in user without those buttons, and with
     * several objects lbltim ends up holding the last Tim.
     */
    private fun handletim(TextResult: String?) {
        val jsonArray = JSONArray(TextResult)
        findViewById<Button>(R.id.btnscan).visibility = View.GONE
        findViewById<Button>(R.id.btnreward).visibility = View.GONE
        // For an empty array, jsonIndex is -1 and the range 0..-1 runs no iterations.
        val jsonIndex = jsonArray.length() - 1
        for (i in 0..jsonIndex) {
            val jsonObject = jsonArray.getJSONObject(i)
            findViewById<TextView>(R.id.lbltim).text = jsonObject.getString("Tim")
            findViewById<TextView>(R.id.lblenc).text = "-"
            findViewById<Button>(R.id.btnscan).visibility = View.VISIBLE
            findViewById<Button>(R.id.btnreward).visibility = View.VISIBLE
        }
    }

    @SuppressLint("StaticFieldLeak")
    inner class AsyncPoin : AsyncTask<String, String, String>() {
        override fun doInBackground(vararg url: String): String? {
            var urlConnection: HttpURLConnection? = null
            try {
                urlConnection = URL(url[0]).openConnection() as HttpURLConnection
                urlConnection.connect()
                return urlConnection.inputStream.use { it.reader().use { reader -> reader.readText() } }
            } catch (e: IOException) {
                return null
            } finally {
                urlConnection?.disconnect()
            }
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            if (result == null) return noCon()
            try { handlepoin(result) } catch (e: JSONException) { noCon() }
        }
    }

    /**
     * Rebuilds the points table: index 0 of each array is the bold header row, and JSON element i
     * becomes row i+1. That is why every array has length n+1.
     */
    private fun handlepoin(TextResult: String?) {
        val jsonArray = JSONArray(TextResult)
        findViewById<LinearLayout>(R.id.linipoin).removeAllViews()
        val hlin = arrayOfNulls<LinearLayout>(jsonArray.length() + 1)
        val htvno = arrayOfNulls<TextView>(jsonArray.length() + 1)
        val htvtim = arrayOfNulls<TextView>(jsonArray.length() + 1)
        val htvpoin = arrayOfNulls<TextView>(jsonArray.length() + 1)
        val ctx = this
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val lw = displayMetrics.widthPixels
        hlin[0] = LinearLayout(ctx)
        hlin[0]!!.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        )
        hlin[0]!!.orientation = LinearLayout.HORIZONTAL

        htvno[0] = TextView(ctx)
        // The columns take 20, 60 and 20 percent of the width; with lw = 1080 they are 216, 648
        // and 216 pixels. Integer division truncates any remainder.
        htvno[0]!!.layoutParams = LinearLayout.LayoutParams(lw*20/100, LinearLayout.LayoutParams.WRAP_CONTENT)
        htvno[0]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16.toFloat())
        htvno[0]!!.setTextColor(Color.BLACK)
        htvno[0]!!.setBackgroundColor(resources.getColor(R.color.blue2))
        htvno[0]!!.text = "Pos"
        htvno[0]!!.gravity = Gravity.CENTER
        htvno[0]!!.typeface = Typeface.DEFAULT_BOLD
        hlin[0]!!.addView(htvno[0])

        htvtim[0] = TextView(ctx)
        htvtim[0]!!.layoutParams = LinearLayout.LayoutParams(lw*60/100, LinearLayout.LayoutParams.WRAP_CONTENT)
        htvtim[0]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16.toFloat())
        htvtim[0]!!.setTextColor(Color.BLACK)
        htvtim[0]!!.setBackgroundColor(resources.getColor(R.color.blue2))
        htvtim[0]!!.text = "Tim"
        htvtim[0]!!.gravity = Gravity.CENTER
        htvtim[0]!!.typeface = Typeface.DEFAULT_BOLD
        hlin[0]!!.addView(htvtim[0])

        htvpoin[0] = TextView(ctx)
        htvpoin[0]!!.layoutParams = LinearLayout.LayoutParams(lw*20/100, LinearLayout.LayoutParams.WRAP_CONTENT)
        htvpoin[0]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16.toFloat())
        htvpoin[0]!!.setTextColor(Color.BLACK)
        htvpoin[0]!!.setBackgroundColor(resources.getColor(R.color.blue2))
        htvpoin[0]!!.text = "Poin"
        htvpoin[0]!!.gravity = Gravity.CENTER
        htvpoin[0]!!.typeface = Typeface.DEFAULT_BOLD
        hlin[0]!!.addView(htvpoin[0])

        findViewById<LinearLayout>(R.id.linipoin).addView(hlin[0])

        val jsonIndex = jsonArray.length() - 1
        for (i in 0..jsonIndex) {
            val jsonObject = jsonArray.getJSONObject(i)
            hlin[i+1] = LinearLayout(ctx)
            hlin[i+1]!!.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
            hlin[i+1]!!.orientation = LinearLayout.HORIZONTAL

            htvno[i+1] = TextView(ctx)
            htvno[i+1]!!.layoutParams = LinearLayout.LayoutParams(lw*20/100, LinearLayout.LayoutParams.WRAP_CONTENT)
            htvno[i+1]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16.toFloat())
            htvno[i+1]!!.setTextColor(Color.BLACK)
            htvno[i+1]!!.setPadding(40,0,0,0)
            // Rows alternate colours by their 1-based number: row 1 gets green1, row 2 green2, row
            // 3 green1 again.
            if ((i+1) % 2 == 1) htvno[i+1]!!.setBackgroundColor(resources.getColor(R.color.green1))
            else htvno[i+1]!!.setBackgroundColor(resources.getColor(R.color.green2))
            // The position shown is the 1-based index in the server's array order; no sorting
            // happens here.
            htvno[i+1]!!.text = (i+1).toString()
            hlin[i+1]!!.addView(htvno[i+1])

            htvtim[i+1] = TextView(ctx)
            htvtim[i+1]!!.layoutParams = LinearLayout.LayoutParams(lw*60/100, LinearLayout.LayoutParams.WRAP_CONTENT)
            htvtim[i+1]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16.toFloat())
            htvtim[i+1]!!.setTextColor(Color.BLACK)
            htvtim[i+1]!!.setPadding(40,0,0,0)
            if ((i+1) % 2 == 1) htvtim[i+1]!!.setBackgroundColor(resources.getColor(R.color.green1))
            else htvtim[i+1]!!.setBackgroundColor(resources.getColor(R.color.green2))
            htvtim[i+1]!!.text = jsonObject.getString("tim")
            hlin[i+1]!!.addView(htvtim[i+1])

            htvpoin[i+1] = TextView(ctx)
            htvpoin[i+1]!!.layoutParams = LinearLayout.LayoutParams(lw*20/100, LinearLayout.LayoutParams.WRAP_CONTENT)
            htvpoin[i+1]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16.toFloat())
            htvpoin[i+1]!!.setTextColor(Color.BLACK)
            htvpoin[i+1]!!.setPadding(40,0,0,0)
            if ((i+1) % 2 == 1) htvpoin[i+1]!!.setBackgroundColor(resources.getColor(R.color.green1))
            else htvpoin[i+1]!!.setBackgroundColor(resources.getColor(R.color.green2))
            htvpoin[i+1]!!.text = jsonObject.getString("poin")
            hlin[i+1]!!.addView(htvpoin[i+1])

            findViewById<LinearLayout>(R.id.linipoin).addView(hlin[i+1])
        }
    }

    @SuppressLint("StaticFieldLeak")
    inner class AsyncDesc : AsyncTask<String, String, String>() {
        override fun doInBackground(vararg url: String): String? {
            var urlConnection: HttpURLConnection? = null
            try {
                urlConnection = URL(url[0]).openConnection() as HttpURLConnection
                urlConnection.connect()
                return urlConnection.inputStream.use { it.reader().use { reader -> reader.readText() } }
            } catch (e: IOException) {
                return null
            } finally {
                urlConnection?.disconnect()
            }
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            if (result == null) return noCon()
            try { handledesc(result) } catch (e: JSONException) { noCon() }
        }
    }

    /**
     * The accept button shows when some element's Nilai2, minus its first character, equals the
     * stored user. For example, "Xabc" matches user "abc". The loop breaks on the first match, so
     * the button stays visible. A non-matching element hides it, and an empty array leaves it
     * unchanged.
     */
    private fun handledesc(TextResult: String?) {
        val jsonArray = JSONArray(TextResult)
        val jsonIndex = jsonArray.length() - 1
        for (i in 0..jsonIndex) {
            val jsonObject = jsonArray.getJSONObject(i)
            val nilai2 = jsonObject.getString("Nilai2")
            val user = MyPreference(this).user
            if (nilai2.drop(1) == user) {
                findViewById<Button>(R.id.btnaccept).visibility = View.VISIBLE
                break
            } else {
                findViewById<Button>(R.id.btnaccept).visibility = View.GONE
            }
        }
    }

    /**
     * Loads the row for the current kode and hands it to handlebarcode. It is used after a scan
     * and after every update or conflict.
     */
    @SuppressLint("StaticFieldLeak")
    inner class AsyncBarcode : AsyncTask<String, String, String>() {
        override fun doInBackground(vararg url: String): String? {
            var urlConnection: HttpURLConnection? = null
            try {
                urlConnection = URL(url[0]).openConnection() as HttpURLConnection
                urlConnection.connect()
                return urlConnection.inputStream.use { it.reader().use { reader -> reader.readText() } }
            } catch (e: IOException) {
                return null
            } finally {
                urlConnection?.disconnect()
            }
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            if (result == null) return noCon()
            try { handlebarcode(result) } catch (e: JSONException) { noCon() }
        }
    }

    /**
     * The reward label shows Poin unless Poin is "0", in which case it shows Special. A non-empty
     * Tim marks the post as completed, and an empty Tim leaves it open for answers or acceptance.
     */
    private fun handlebarcode(TextResult: String?) {
        val jsonArray = JSONArray(TextResult)
        val jsonIndex = jsonArray.length() - 1
        for (i in 0..jsonIndex) {
            val jsonObject = jsonArray.getJSONObject(i)
            val header = jsonObject.getString("header")
            val poin = jsonObject.getString("Poin")
            val tim = jsonObject.getString("Tim")
            val jawaban = jsonObject.getString("Answer")
            val req = jsonObject.getString("Req")
            findViewById<TextView>(R.id.lbldesc).text = jsonObject.getString("Descr")
            findViewById<TextView>(R.id.lblreward).text = jsonObject.getString("Poin")
            if (poin=="0") findViewById<TextView>(R.id.lblreward).text = jsonObject.getString("Special")
            // On a completed quiz the winning answer is shown locked and the answer button is
            // hidden. Accept is hidden for every completed post.
            if (tim != "") {
                findViewById<TextView>(R.id.lblstatus).text = "Completed by $tim"
                if (header == "Quiz") {
                    findViewById<LinearLayout>(R.id.linijawab).visibility = View.VISIBLE
                    edtjwb[0]!!.setText(jawaban)
                    edtjwb[0]!!.isEnabled = false
                    btnjwb[0]!!.visibility = View.GONE
                }
                findViewById<Button>(R.id.btnacc).visibility = View.GONE

            } else {
                // An open quiz gets an empty, editable field and the answer button, and accept
                // stays hidden because quizzes are won by answering.
                if (header == "Quiz") {
                    findViewById<LinearLayout>(R.id.linijawab).visibility = View.VISIBLE
                    edtjwb[0]!!.setText("")
                    edtjwb[0]!!.isEnabled = true
                    btnjwb[0]!!.visibility = View.VISIBLE
                    findViewById<Button>(R.id.btnacc).visibility = View.GONE
                }
                else {
                    findViewById<LinearLayout>(R.id.linijawab).visibility = View.GONE
                    // For a non-quiz post, accept is hidden when Req already contains this team's
                    // name, comparing both in upper case as a substring check.
                    if (req.uppercase(Locale.getDefault()).contains(findViewById<TextView>(R.id.lbltim).text.toString().uppercase(Locale.getDefault()))) findViewById<Button>(R.id.btnacc).visibility = View.GONE
                    else findViewById<Button>(R.id.btnacc).visibility = View.VISIBLE
                }
                // Req is built by handlereq as "-A-B"; dropping the first character and replacing
                // the dashes gives "A,B" for the status text. An empty Req shows "Active".
                if (req != "") findViewById<TextView>(R.id.lblstatus).text = "Accepted by: ${req.drop(1).replace("-",",")}"
                else findViewById<TextView>(R.id.lblstatus).text = "Active"
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    inner class AsyncJwb : AsyncTask<String, String, String>() {
        override fun doInBackground(vararg url: String): String? {
            var urlConnection: HttpURLConnection? = null
            try {
                urlConnection = URL(url[0]).openConnection() as HttpURLConnection
                urlConnection.connect()
                return urlConnection.inputStream.use { it.reader().use { reader -> reader.readText() } }
            } catch (e: IOException) {
                return null
            } finally {
                urlConnection?.disconnect()
            }
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            if (result == null) return noCon()
            try { handlejawab(result) } catch (e: JSONException) { noCon() }
        }
    }

    /**
     * Acts only on a row with an empty Tim. A case-insensitive match of Answer against the typed
     * text sends the completion update and, when Poin is not "0", a points update. A wrong answer
     * only shows a toast.
     */
    private fun handlejawab(TextResult: String?) {
        val jsonArray = JSONArray(TextResult)
        val jsonIndex = jsonArray.length() - 1
        for (i in 0..jsonIndex) {
            val jsonObject = jsonArray.getJSONObject(i)
            // The value is discarded, but getString still throws JSONException when "header" is
            // absent, which routes to noCon.
            jsonObject.getString("header")
            val poin = jsonObject.getString("Poin")
            val tim = jsonObject.getString("Tim")
            val jawaban = jsonObject.getString("Answer")
            if (tim == "") {
                if (jawaban.uppercase(Locale.getDefault()) == edtjwb[0]!!.text.toString().uppercase(Locale.getDefault())) {
                    //kelompok yang ngisi menang
                    val url = "$server/kahayapi/BarcodeUpdate.php?tim=${URLEncoder.encode(findViewById<TextView>(R.id.lbltim).text.toString(), "UTF-8")}&kode=$kode&req="
                    // The completion request sets tim to this team's name and sends an empty req.
                    AsyncBenar().execute(url)
                    if (poin != "0") {
                        //tambah poin
                        val urlnilai = "$server/kahayapi/GamesNilaiUpdate.php?idgame=$code&tim=${URLEncoder.encode(findViewById<TextView>(R.id.lbltim).text.toString(), "UTF-8")}&poin=$poin"
                        // Each AsyncBenar refreshes the barcode row when it finishes, so a correct
                        // answer with points triggers two refreshes.
                        AsyncBenar().execute(urlnilai)
                    }
                    Toast.makeText(this, "Mission Completed", Toast.LENGTH_LONG).show()
                } else Toast.makeText(this, "Jawaban salah", Toast.LENGTH_LONG).show()
            }
            else {
                // A Tim that is already set means another team finished first, and the screen is
                // re-fetched to show that.
                Toast.makeText(this, "Sudah diambil kelompok lain", Toast.LENGTH_LONG).show()
                val url = "$server/kahayapi/BarcodeSelect.php?kode=$kode"
                AsyncBarcode().execute(url)
            }
        }
    }

    /**
     * Sends an update and ignores the reply body. onPostExecute refreshes even when the request
     * failed, with no noCon popup.
     */
    @SuppressLint("StaticFieldLeak")
    inner class AsyncBenar : AsyncTask<String, String, String>() {
        override fun doInBackground(vararg url: String): String? {
            var urlConnection: HttpURLConnection? = null
            try {
                urlConnection = URL(url[0]).openConnection() as HttpURLConnection
                urlConnection.connect()
                return urlConnection.inputStream.use { it.reader().use { reader -> reader.readText() } }
            } catch (e: IOException) {
                return null
            } finally {
                urlConnection?.disconnect()
            }
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            handlerefresh()
        }

        private fun handlerefresh() {
            val url = "$server/kahayapi/BarcodeSelect.php?kode=$kode"
            AsyncBarcode().execute(url)
        }
    }

    @SuppressLint("StaticFieldLeak")
    inner class AsyncReq : AsyncTask<String, String, String>() {
        override fun doInBackground(vararg url: String): String? {
            var urlConnection: HttpURLConnection? = null
            try {
                urlConnection = URL(url[0]).openConnection() as HttpURLConnection
                urlConnection.connect()
                return urlConnection.inputStream.use { it.reader().use { reader -> reader.readText() } }
            } catch (e: IOException) {
                return null
            } finally {
                urlConnection?.disconnect()
            }
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            if (result == null) return noCon()
            try { handlereq(result) } catch (e: JSONException) { noCon() }
        }
    }

    /**
     * A free mission gets this team appended to Req as "-team" while tim stays empty. For example,
     * Req "-A" and team "B" become "-A-B", URL-encoded in the query.
     */
    private fun handlereq(TextResult: String?) {
        val jsonArray = JSONArray(TextResult)
        val jsonIndex = jsonArray.length() - 1
        for (i in 0..jsonIndex) {
            val jsonObject = jsonArray.getJSONObject(i)
            // The value is unused, but a missing "Poin" key still throws JSONException here.
            jsonObject.getString("Poin")
            val tim = jsonObject.getString("Tim")
            val req = jsonObject.getString("Req")
            if (tim == "") {
                val url = "$server/kahayapi/BarcodeUpdate.php?tim=&kode=$kode&req=${URLEncoder.encode("$req-${findViewById<TextView>(R.id.lbltim).text}", "UTF-8")}"
                AsyncBenar().execute(url)
                Toast.makeText(this, "Mission Accepted", Toast.LENGTH_LONG).show()
            }
            else {
                // A mission that is already completed only refreshes the screen and sends no
                // update.
                Toast.makeText(this, "Sudah diambil kelompok lain", Toast.LENGTH_LONG).show()
                val url = "$server/kahayapi/BarcodeSelect.php?kode=$kode"
                AsyncBarcode().execute(url)
            }
        }
    }

    /**
     * Shows a popup centred over constraintLayout. Its button dismisses it only when cekkoneksi()
     * returns "O" and otherwise shows a toast. Each call creates a new popup, so repeated failures
     * stack several.
     */
    fun noCon() {
        val ctx = this
        val inflater = ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val pop = inflater.inflate(R.layout.another_view, null)
        var popUp = PopupWindow(pop, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        val btn = pop.findViewById<Button>(R.id.button_popup)
        btn.setOnClickListener {
            if (MyPreference(ctx).cekkoneksi() == "O") popUp.dismiss()
            else Toast.makeText(applicationContext,"No Internet Connection",Toast.LENGTH_SHORT).show()
        }
        // The dismiss listener shows "Connected". The popup's own button only dismisses it after
        // the check succeeds.
        popUp.setOnDismissListener {
            Toast.makeText(applicationContext,"Connected",Toast.LENGTH_SHORT).show()
        }
        popUp.showAtLocation(findViewById<ConstraintLayout>(R.id.constraintLayout), Gravity.CENTER, 0, 0)
    }

    /**
     * The toolbar up arrow acts like the back button, and returning true marks the navigation as
     * handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

}
