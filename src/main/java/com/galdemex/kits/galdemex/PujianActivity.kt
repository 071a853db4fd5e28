/*
 * Shows and edits the song list for one service date, together with its team and singer lists. It
 * splits the "vari" and "nama" extras into an id, a date and a user code, then starts AsyncTask
 * GET requests. Each request reads the whole reply off the UI thread and passes the JSON to a
 * handle function, which fills fields or builds rows of views. A null reply or a JSONException
 * opens the noCon popup. The song list is requested only from handleotorisasi, so otori is set
 * before handlepujian decides which key fields are editable. Saving builds a header request and a
 * detail request from the 15 row widgets.
 */
package com.galdemex.kits.galdemex

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.AsyncTask
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.text.InputFilter
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Request results are kept in mutable fields that the async handlers overwrite, and the save click
 * reads whatever values have arrived by the time it is tapped.
 */
class PujianActivity : AppCompatActivity(){

    //    ---------- Global Var
    var gv: GlobalVar = GlobalVar()
    /**
     * Read once when the activity is constructed; every request URL starts with this prefix
     * followed by "/kahayapi/".
     */
    var server = gv.getServer()
    /**
     * Holds each IdPelayanan from the OtorisasiSelect reply followed by "-", so rows "KC" and "XY"
     * give "KC-XY-"; handlepujian tests it with contains("KC-").
     */
    var otori: String = ""
    /**
     * The last eight characters of vari in yyyyMMdd order. It is sent undashed to PujianhInsert
     * and reordered to dd/MM/yyyy for display and for the date check.
     */
    var tgl: String = ""
    /**
     * The dashed yyyy-MM-dd form of tgl, used as the tanggal parameter of every select request.
     */
    var tgs: String = ""
    /**
     * vari with its last eight characters dropped; it is used both in URLs and as the prefix of a
     * newly built idpujian.
     */
    var idke: String = ""
    /**
     * The first six characters of the nama extra. It is compared with the stored user to decide
     * who may edit songs, and when it is empty nothing is loaded.
     */
    var usid: String = ""
    /**
     * The last "bnyk" value from the PujianhCount reply. It stays "" until that reply arrives and
     * is zero-padded to eight characters to build a new idpujian.
     */
    var cid : String=""
    /**
     * Copied from the "Tim" field of the header reply and sent back unchanged in the header save
     * URL.
     */
    var tim : String=""
    /**
     * Empty until the header or song-list reply supplies IdPujian. While it is empty, save builds
     * a new id from idke and cid; once set, save reuses it.
     */
    var idpuji = ""

    //    ---------- objek
    var hlin: Array<LinearLayout?> = arrayOfNulls(15)
    /**
     * These arrays are parallel: index x holds the row, song field, key field and medley box of
     * position x+1. They stay null until handlepujian fills all 15 slots.
     */
    var elagu: Array<EditText?> = arrayOfNulls(15)
    var tkunci: Array<EditText?> = arrayOfNulls(15)
    var cmedl: Array<CheckBox?> = arrayOfNulls(15)

    /**
     * The header label and the button visibility are set first. The requests and the save listener
     * are set up only when usid is non-empty.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pujian)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.title = "Pujian"
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)


        // vari is expected to be an id followed by an eight-digit date, so "MU" plus eight digits
        // gives idke "MU" and tgl as those eight digits.
        var vari = intent.getStringExtra("vari")
        idke = vari.dropLast(8)
        tgl = vari.takeLast(8)
        // Reorders yyyyMMdd into yyyy-MM-dd by slicing at 4 and 6.
        tgs = tgl.substring(0,4) +"-"+tgl.substring(4,6) + "-" + tgl.substring(6)

        var nama = intent.getStringExtra("nama")
        usid = nama.take(6)

        // The stored user is compared with usid here, in the live click, and again in handlepujian
        // to decide whether song fields are editable.
        val preferences = MyPreference(this)
        val user = preferences.user

        // Label format is "<idke> - <desk> || dd/MM/yyyy", built from the same slices of tgl.
        findViewById<TextView>(R.id.tkebaktian).setText(
            idke + " - " + intent.getStringExtra("desk") +
                    " || " + tgl.substring(6) + "/" + tgl.substring(4, 6) + "/" + tgl.substring(0, 4))
        findViewById<TextView>(R.id.twl).setText("WL: "+intent.getStringExtra("nama").drop(9))

        // Both buttons start hidden. handlepujian shows save when some field is editable, and the
        // block below shows live.
        findViewById<Button>(R.id.btnsave).visibility = View.GONE
        findViewById<Button>(R.id.btnlive).visibility = View.GONE

        // The live button appears only for these four ids and only when the service date equals
        // the device's current local date formatted the same way.
        if(idke=="MU"||idke=="KM"||idke=="PD"||idke=="KW"){
            var sdf = SimpleDateFormat("dd/MM/yyyy")
            val tglkb = tgl.substring(6)+"/"+tgl.substring(4,6)+"/"+tgl.substring(0,4)
            var today = sdf.format(Date())
            if(tglkb == today){
                findViewById<Button>(R.id.btnlive).visibility = View.VISIBLE
            }
        }

        // Passes wl "O" when the signed-in user matches usid and "X" otherwise. idpuji is passed
        // as it stands, which is "" if neither the header nor the song-list reply has arrived yet.
        findViewById<Button>(R.id.btnlive).setOnClickListener {
            val i: Intent = Intent(this@PujianActivity, PujianNewActivity::class.java)
            if(user == usid){
                i.putExtra("wl","O")
                i.putExtra("idpujian",idpuji)
            }else{
                i.putExtra("wl","X")
                i.putExtra("idpujian",idpuji)
            }


            startActivity(i)
        }

        // With an empty usid, no requests are made and no save listener is attached, so the screen
        // shows only the header label.
        if(usid!=""){

            // AsyncTask.execute queues tasks on the default serial executor, so these requests run
            // one at a time in this order. AsyncPujian is queued later, from handleotorisasi.
            var url = server + "/kahayapi/PujianhCount.php?idkebaktian=" + idke
            AsyncCount().execute(url)

            // Uses the stored user rather than usid, with the fixed idkebaktian "LG". Its handler
            // fills otori and only then requests the song list.
            var url1 = server + "/kahayapi/OtorisasiSelect.php?username=" + user + "&idkebaktian=LG"
            AsyncOtorisasi().execute(url1)

            // Its handler sets tim and idpuji, which the save click and the live click read later.
            var url2 = server + "/kahayapi/PujianhSelect.php?idkebaktian=" + idke + "&tanggal=" + tgs+
                    "&username="+usid
            AsyncHeader().execute(url2)

            var url4 = server + "/kahayapi/TimDetail.php?idkebaktian=" + idke + "&tanggal=" + tgs + "&idpelayanan=TM"
            AsyncTim().execute(url4)

            var url3 = server + "/kahayapi/TugasSelect.php?idkebaktian=" + idke + "&tanggal=" + tgs + "&sing=O"
            AsyncSinger().execute(url3)

            // The listener is attached even though the button stays hidden until handlepujian
            // finds an editable field.
            findViewById<Button>(R.id.btnsave).setOnClickListener {
                // Saving proceeds only when cekkoneksi returns "O"; otherwise the noCon popup
                // opens.
                if(preferences.cekkoneksi()=="O"){
                    var eheader = server + "/kahayapi/PujianhInsert.php?"
                    if(idpuji!=""){
                        eheader = eheader + "idpujian=" + idpuji
                    }else{
                        // A new id is idke plus cid padded to eight characters, so idke "MU" and
                        // cid "7" give "MU00000007". If the count reply has not arrived, cid is ""
                        // and the suffix is eight zeros.
                        eheader = eheader + "idpujian=" + idke + cid.padStart(8,'0')
                    }

                    // The header carries the undashed tgl and the tim value taken from the header
                    // reply.
                    eheader = eheader + "&idkebaktian=" + idke + "&username=" + usid +
                        "&tanggal=" + tgl + "&tim="+tim

                    var edetl = server + "/kahayapi/PujiandInsert.php?"
                    var vdetl: String = ""

                    // Rows with empty song text are skipped, but pos keeps the row number. Songs
                    // in rows 1 and 3 give
                    // "&lagu[]=..&kunci[]=..&pos[]=1&medley[]=X&lagu[]=..&kunci[]=..&pos[]=3&medley[]=O".
                    // Song and key text are URL-encoded as UTF-8.
                    for (x: Int in 0..14) {
                        if (elagu[x]?.text.toString() != "") {
                            vdetl = vdetl + "&lagu[]=" + URLEncoder.encode(elagu[x]!!.text.toString(), "UTF-8") +
                                    "&kunci[]=" + URLEncoder.encode(tkunci[x]!!.text.toString(), "UTF-8") + "&pos[]=" + (x + 1)
                            if (cmedl[x]!!.isChecked) {
                                vdetl = vdetl + "&medley[]=O"
                            } else {
                                vdetl = vdetl + "&medley[]=X"
                            }
                        }
                    }

                    // When every song field is empty, neither request is sent, so the header is
                    // not saved either.
                    if (vdetl != "") {
                        if(idpuji!=""){
                            edetl = edetl + "idpujian=" + idpuji + vdetl
                        }else {
                            edetl = edetl + "idpujian=" + idke + cid.padStart(8, '0') + vdetl
                        }

                        // Both requests are queued on the serial executor, header first. Each
                        // success shows its own toast.
                        AsyncHSave().execute(eheader)
                        AsyncDSave().execute(edetl)
                    }
                }else{
                    noCon()
                }
            }
        }

    }



    /**
     * Builds a new popup on every call, so several failed requests can stack several popups.
     */
    fun noCon() {
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val popupView = inflater.inflate(R.layout.another_view, null)
        val width = LinearLayout.LayoutParams.WRAP_CONTENT
        val height = LinearLayout.LayoutParams.WRAP_CONTENT
        val popupWindow = PopupWindow(popupView, width, height)
        val closeButton = popupView.findViewById<Button>(R.id.button_popup)
        // The close button dismisses the popup only when cekkoneksi returns "O"; otherwise it just
        // toasts and the popup stays open.
        closeButton.setOnClickListener {
            var preferences = MyPreference(this@PujianActivity)
            if(preferences.cekkoneksi()=="O"){
                popupWindow.dismiss()
            }else{
                Toast.makeText(applicationContext,"No Internet Connection",Toast.LENGTH_SHORT).show()
            }
        }
        // Any dismissal shows "Connected", since dismissal happens only after the connection check
        // above passes.
        popupWindow.setOnDismissListener{
            Toast.makeText(applicationContext,"Connected",Toast.LENGTH_SHORT).show()
        }


        // The popup is centred over the root layout of activity_pujian.
        val mainLayout = findViewById<ConstraintLayout>(R.id.pujian_layout)
        popupWindow.showAtLocation(mainLayout, Gravity.CENTER, 0, 0)

    }

    /**
     * Fetches one URL and hands the body to handlecount. The other Async classes repeat this same
     * fetch pattern with a different handler.
     */
    inner class AsyncCount : AsyncTask<String, String, String>() {

        override fun doInBackground(vararg url: String): String? {
            // openConnection does not connect yet. An IOException from connecting or reading turns
            // into a null result, and disconnect runs in every case.
            val urlConnection = URL(url[0]).openConnection() as HttpURLConnection
            return try {
                urlConnection.connect()
                urlConnection.inputStream.use { inputStream ->
                    InputStreamReader(inputStream, Charsets.UTF_8).use { it.readText() }
                }
            } catch (e: IOException) {
                null
            } finally {
                urlConnection.disconnect()
            }
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            // A null body means the fetch failed and opens the popup. Malformed JSON in the
            // handler opens it too.
            if (result == null) return noCon()
            try { handlecount(result) } catch (e: JSONException) { noCon() }
        }
    }

    /**
     * Keeps only the last element's "bnyk" value, so an empty array leaves cid unchanged.
     */
    private fun handlecount(result: String?) {

        val jsonarray = JSONArray(result)

        for (x: Int in 0..(jsonarray.length() - 1)) {
            val jsonobject = jsonarray.getJSONObject(x)
            cid = jsonobject.getString("bnyk")
        }

    }

    inner class AsyncHeader : AsyncTask<String, String, String>() {

        override fun doInBackground(vararg url: String): String? {
            val urlConnection = URL(url[0]).openConnection() as HttpURLConnection
            return try {
                urlConnection.connect()
                urlConnection.inputStream.use { inputStream ->
                    InputStreamReader(inputStream, Charsets.UTF_8).use { it.readText() }
                }
            } catch (e: IOException) {
                null
            } finally {
                urlConnection.disconnect()
            }
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            if (result == null) return noCon()
            try { handleheader(result) } catch (e: JSONException) { noCon() }
        }
    }

    /**
     * The last element wins for both tim and idpuji. An empty array leaves them as they were, so
     * save then builds a new id from cid.
     */
    private fun handleheader(result: String?) {

        val jsonarray = JSONArray(result)

        for (x: Int in 0..(jsonarray.length() - 1)) {
            val jsonobject = jsonarray.getJSONObject(x)
            val tk: String = jsonobject.getString("Tim")
            val id: String = jsonobject.getString("IdPujian")
            tim = tk
            idpuji = id

        }

    }

    inner class AsyncOtorisasi : AsyncTask<String, String, String>() {

        override fun doInBackground(vararg url: String): String? {
            val urlConnection = URL(url[0]).openConnection() as HttpURLConnection
            return try {
                urlConnection.connect()
                urlConnection.inputStream.use { inputStream ->
                    InputStreamReader(inputStream, Charsets.UTF_8).use { it.readText() }
                }
            } catch (e: IOException) {
                null
            } finally {
                urlConnection.disconnect()
            }
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            if (result == null) return noCon()
            try { handleotorisasi(result) } catch (e: JSONException) { noCon() }
        }
    }

    /**
     * otori is cleared before rebuilding, so a later reply replaces the earlier value instead of
     * appending to it.
     */
    private fun handleotorisasi(result: String?) {

        val jsonarray = JSONArray(result)
        otori=""

        for (x: Int in 0..(jsonarray.length() - 1)) {
            val jsonobject = jsonarray.getJSONObject(x)
            val dep: String = jsonobject.getString("IdPelayanan")
            otori = otori + dep + "-"
        }
        // Chaining the song-list request here guarantees that handlepujian sees this reply's otori
        // when it enables key fields.
        var url2 = server + "/kahayapi/PujianSelect.php?tanggal=" + tgs+
                "&idkebaktian="+idke+"&username="+usid
        AsyncPujian().execute(url2)
    }

    inner class AsyncPujian : AsyncTask<String, String, String>() {

        override fun doInBackground(vararg url: String): String? {
            val urlConnection = URL(url[0]).openConnection() as HttpURLConnection
            return try {
                urlConnection.connect()
                urlConnection.inputStream.use { inputStream ->
                    InputStreamReader(inputStream, Charsets.UTF_8).use { it.readText() }
                }
            } catch (e: IOException) {
                null
            } finally {
                urlConnection.disconnect()
            }
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)

            if (result == null) return noCon()
            try { handlepujian(result) } catch (e: JSONException) { noCon() }
        }
    }


    /**
     * Rebuilds the heading row and all 15 song rows from scratch, replacing every widget in the
     * arrays. The song column takes width minus two tenths, and medley and key take one tenth
     * each, so 1080 px gives 864, 108 and 108.
     */
    private fun handlepujian(result: String?) {


        val jsonarray = JSONArray(result)

        var tk: String = ""
        var kc: String = ""
        var md: String = ""

        var metrix: DisplayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrix)
        var ctx = this@PujianActivity
        var preferences = MyPreference(ctx)
        val user = preferences.user
        val width = metrix.widthPixels
        val lpheader = findViewById<LinearLayout>(R.id.linipujian)
        lpheader.removeAllViews()
        val lpjudul = findViewById<LinearLayout>(R.id.linijudul)
        lpjudul.removeAllViews()
        var tjudul = TextView(ctx)
        tjudul.layoutParams = LinearLayout.LayoutParams((width - (width / 10)*2), 80)
        tjudul.text = "Song"
        tjudul.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16F)
        tjudul.setTextColor(Color.BLACK)
        tjudul.setPadding(20, 0, 0, 0)
        tjudul.setBackgroundResource(R.color.blue1)
        lpjudul.addView(tjudul)

        var tjudulmed = TextView(ctx)
        tjudulmed.layoutParams = LinearLayout.LayoutParams((width / 10), 80)
        tjudulmed.text = "Med"
        tjudulmed.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12F)
        tjudulmed.setTextColor(Color.BLACK)
        tjudulmed.setPadding(20, 0, 0, 0)
        tjudulmed.setBackgroundResource(R.color.blue1)
        // INVISIBLE keeps the medley column's space, so the heading stays aligned with the
        // invisible checkboxes below it.
        tjudulmed.visibility = View.INVISIBLE
        lpjudul.addView(tjudulmed)

        var tjudulkunci = TextView(ctx)
        tjudulkunci.layoutParams = LinearLayout.LayoutParams((width / 10), 80)
        tjudulkunci.text = "Key"
        tjudulkunci.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14F)
        tjudulkunci.setTextColor(Color.BLACK)
        tjudulkunci.setPadding(20, 0, 0, 0)
        tjudulkunci.setBackgroundResource(R.color.blue1)
        lpjudul.addView(tjudulkunci)

        // Save is hidden first and shown again only if some row makes a song or key field
        // editable.
        findViewById<Button>(R.id.btnsave).visibility = View.GONE

        for (x: Int in 0..14) {

            // Positions past the reply length become blank rows, and reply elements beyond the
            // fifteenth are ignored. Each filled row overwrites idpuji, so the last row's IdPujian
            // is kept.
            if (x <= (jsonarray.length() - 1)) {
                val jsonobject: JSONObject = jsonarray.getJSONObject(x)
                tk = jsonobject.getString("Lagu")
                kc = jsonobject.getString("Kunci")
                md = jsonobject.getString("Medley")
                idpuji = jsonobject.getString("IdPujian")
            } else {
                tk = ""
                md = ""
                kc = ""
            }

            hlin[x] = LinearLayout(ctx)
            hlin[x]!!.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
            hlin[x]!!.orientation = LinearLayout.HORIZONTAL

            // Even and odd rows alternate green1 and green2, and each child widget repeats its
            // row's colour.
            if (x % 2 == 0) {
                hlin[x]!!.setBackgroundResource(R.color.green1)
            } else {
                hlin[x]!!.setBackgroundResource(R.color.green2)
            }
            //---------------------------------KOLOM PERTAMA-----------------
            //lagu
            elagu[x] = EditText(ctx)
            elagu[x]!!.layoutParams = LinearLayout.LayoutParams((width - (width / 10)*2),
                LinearLayout.LayoutParams.WRAP_CONTENT)
            elagu[x]!!.setText(tk)
            elagu[x]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16F)
            elagu[x]!!.setTextColor(Color.BLACK)
            elagu[x]!!.setPadding(20, 0, 0, 0)
            elagu[x]!!.setFilters(arrayOf(InputFilter.LengthFilter(50)))
            if (x % 2 == 0) {
                elagu[x]!!.setBackgroundResource(R.color.green1)
            } else {
                elagu[x]!!.setBackgroundResource(R.color.green2)
            }
            // Only the user whose code matches usid may edit song names, and that user also gets
            // the save button.
            if(user == usid){
                elagu[x]!!.setEnabled(true)
                findViewById<Button>(R.id.btnsave).visibility = View.VISIBLE
            }else{
                elagu[x]!!.setEnabled(false)
            }
            hlin[x]!!.addView(elagu[x])
// medley

            cmedl[x] = CheckBox(ctx)
            cmedl[x]!!.layoutParams = LinearLayout.LayoutParams( (width / 10), 80)
            // Only the exact value "O" checks the box; "" or any other value leaves it unchecked.
            // Save later maps checked back to "O" and unchecked to "X".
            if (md == "O") {
                cmedl[x]!!.isChecked = true
            } else {
                cmedl[x]!!.isChecked = false
            }
            cmedl[x]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16F)
            cmedl[x]!!.setTextColor(Color.BLACK)
            cmedl[x]!!.setPadding(20, 0, 0, 0)
            cmedl[x]!!.visibility = View.INVISIBLE
            if (x % 2 == 0) {
                cmedl[x]!!.setBackgroundResource(R.color.green1)
            } else {
                cmedl[x]!!.setBackgroundResource(R.color.green2)
            }
            // The checkbox is enabled for the owner even though it is invisible, so its state
            // comes only from the reply.
            if(user == usid){
                cmedl[x]!!.setEnabled(true)
            }else{
                cmedl[x]!!.setEnabled(false)
            }
            hlin[x]!!.addView(cmedl[x])

//kunci
            tkunci[x] = EditText(ctx)
            tkunci[x]!!.layoutParams = LinearLayout.LayoutParams((width / 10), 80)
            tkunci[x]!!.setText(kc)
            tkunci[x]!!.setFilters(arrayOf(InputFilter.LengthFilter(5)))
            tkunci[x]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16F)
            tkunci[x]!!.setTextColor(Color.BLACK)
            tkunci[x]!!.setPadding(20, 0, 0, 0)
            if (x % 2 == 0) {
                tkunci[x]!!.setBackgroundResource(R.color.green1)
            } else {
                tkunci[x]!!.setBackgroundResource(R.color.green2)
            }
            // Key editing depends only on otori containing "KC-", not on ownership. A non-owner
            // with that entry can therefore save, and the save sends the song names unchanged.
            if(otori.contains("KC-")){
                tkunci[x]!!.setEnabled(true)
                findViewById<Button>(R.id.btnsave).visibility = View.VISIBLE
            }else{
                tkunci[x]!!.setEnabled(false)
            }
            hlin[x]!!.addView(tkunci[x])
//------------ add ke layout
            lpheader.addView(hlin[x])
        }
    }

    inner class AsyncTim : AsyncTask<String, String, String>() {

        override fun doInBackground(vararg url: String): String? {
            val urlConnection = URL(url[0]).openConnection() as HttpURLConnection
            return try {
                urlConnection.connect()
                urlConnection.inputStream.use { inputStream ->
                    InputStreamReader(inputStream, Charsets.UTF_8).use { it.readText() }
                }
            } catch (e: IOException) {
                null
            } finally {
                urlConnection.disconnect()
            }
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            if (result == null) return noCon()
            try { handletim(result) } catch (e: JSONException) { noCon() }
        }
    }

    /**
     * Clears linitim and adds a heading, then one row per reply element. The instrument column
     * takes wide/7 and the name the rest, so 1080 px gives 154 and 926.
     */
    private fun handletim(result: String?) {

        val jsonarray = JSONArray(result)
        var instrument: String = ""
        var username: String = ""
        var nama: String = ""

        var metrix: DisplayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrix)
        val wide = metrix.widthPixels

        findViewById<LinearLayout>(R.id.linitim).removeAllViews()
        var ctx = this@PujianActivity
        var layjudul: TextView = TextView(ctx)
        layjudul.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        layjudul.text = "Tim Musik"
        layjudul.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16F)
        layjudul.setTextColor(Color.BLACK)
        layjudul.setPadding(20, 0, 0, 0)
        layjudul.setBackgroundResource(R.color.blue1)
        findViewById<LinearLayout>(R.id.linitim).addView(layjudul)


        var rows: Array<LinearLayout?> = arrayOfNulls(jsonarray.length())
        var lay1: Array<TextView?> = arrayOfNulls(jsonarray.length())
        var lay2: Array<TextView?> = arrayOfNulls(jsonarray.length())

        // With an empty array the range is 0..-1, so only the heading is shown.
        for (x: Int in 0..(jsonarray.length() - 1)) {
            val jsonobject = jsonarray.getJSONObject(x)
            instrument = jsonobject.getString("Instrument")
            username = jsonobject.getString("Username")
            nama = jsonobject.getString("nama")

            rows[x] = LinearLayout(ctx)
            rows[x]!!.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
            rows[x]!!.orientation = LinearLayout.HORIZONTAL
            if (x % 2 == 0) {
                rows[x]!!.setBackgroundResource(R.color.green1)
            } else {
                rows[x]!!.setBackgroundResource(R.color.green2)
            }

            lay1[x] = TextView(ctx)
            lay1[x]!!.layoutParams = LinearLayout.LayoutParams(
                (wide/7),
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            lay1[x]!!.text = instrument
            lay1[x]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16F)
            lay1[x]!!.setTextColor(Color.BLACK)
            lay1[x]!!.setPadding(20, 0, 0, 0)
            if (x % 2 == 0) {
                lay1[x]!!.setBackgroundResource(R.color.green1)
            } else {
                lay1[x]!!.setBackgroundResource(R.color.green2)
            }
            rows[x]!!.addView(lay1[x])

            lay2[x] = TextView(ctx)
            lay2[x]!!.layoutParams = LinearLayout.LayoutParams(
                (wide-(wide/7)  ),
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            lay2[x]!!.text = username + " - " + nama
            lay2[x]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16F)
            lay2[x]!!.setTextColor(Color.BLACK)
            lay2[x]!!.setPadding(20, 0, 0, 0)
            if (x % 2 == 0) {
                lay2[x]!!.setBackgroundResource(R.color.green1)
            } else {
                lay2[x]!!.setBackgroundResource(R.color.green2)
            }
            rows[x]!!.addView(lay2[x])
            findViewById<LinearLayout>(R.id.linitim).addView(rows[x])

        }
    }

    inner class AsyncSinger : AsyncTask<String, String, String>() {

        override fun doInBackground(vararg url: String): String? {
            val urlConnection = URL(url[0]).openConnection() as HttpURLConnection
            return try {
                urlConnection.connect()
                urlConnection.inputStream.use { inputStream ->
                    InputStreamReader(inputStream, Charsets.UTF_8).use { it.readText() }
                }
            } catch (e: IOException) {
                null
            } finally {
                urlConnection.disconnect()
            }
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            if (result == null) return noCon()
            try { handlesinger(result) } catch (e: JSONException) { noCon() }
        }
    }

    /**
     * Entries whose IdPelayanan is "OL" are not listed as singers. Instead they are kept as the
     * operator text, and the last such entry wins.
     */
    private fun handlesinger(result: String?) {

        val jsonarray = JSONArray(result)
        var idpelayanan: String = ""
        var username: String = ""
        var nama: String = ""
        var operator : String=""

        var metrix: DisplayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrix)
        val wide = metrix.widthPixels

        findViewById<LinearLayout>(R.id.linisinger).removeAllViews()
        var ctx = this@PujianActivity
        var layjudul: TextView = TextView(ctx)
        layjudul.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        layjudul.text = "Singer"
        layjudul.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16F)
        layjudul.setTextColor(Color.BLACK)
        layjudul.setPadding(20, 0, 0, 0)
        layjudul.setBackgroundResource(R.color.blue1)
        findViewById<LinearLayout>(R.id.linisinger).addView(layjudul)


        var rows: Array<LinearLayout?> = arrayOfNulls(jsonarray.length())
        var lay2: Array<TextView?> = arrayOfNulls(jsonarray.length())

        for (x: Int in 0..(jsonarray.length() - 1)) {
            val jsonobject = jsonarray.getJSONObject(x)
            idpelayanan = jsonobject.getString("IdPelayanan")
            username = jsonobject.getString("Username")
            nama = jsonobject.getString("nama")


            // Colour parity follows the reply index, not the count of rows added, so skipping an
            // "OL" entry can put two rows of the same colour next to each other.
            if(idpelayanan!="OL"){
                rows[x] = LinearLayout(ctx)
                rows[x]!!.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
                )
                rows[x]!!.orientation = LinearLayout.HORIZONTAL
                if (x % 2 == 0) {
                    rows[x]!!.setBackgroundResource(R.color.green1)
                } else {
                    rows[x]!!.setBackgroundResource(R.color.green2)
                }



                lay2[x] = TextView(ctx)
                lay2[x]!!.layoutParams = LinearLayout.LayoutParams(
                    (wide-(wide/7)  ),
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                lay2[x]!!.text = username + " - " + nama
                lay2[x]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16F)
                lay2[x]!!.setTextColor(Color.BLACK)
                lay2[x]!!.setPadding(20, 0, 0, 0)
                if (x % 2 == 0) {
                    lay2[x]!!.setBackgroundResource(R.color.green1)
                } else {
                    lay2[x]!!.setBackgroundResource(R.color.green2)
                }
                rows[x]!!.addView(lay2[x])
                findViewById<LinearLayout>(R.id.linisinger).addView(rows[x])
            }else{
                operator = username + " - " + nama
            }

        }
        // The operator heading and its single line are added after all singer rows, and only when
        // some entry had IdPelayanan "OL".
        if(operator!=""){
            var layjudul: TextView = TextView(ctx)
            layjudul.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            layjudul.text = "Operator Laptop"
            layjudul.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16F)
            layjudul.setTextColor(Color.BLACK)
            layjudul.setPadding(20, 0, 0, 0)
            layjudul.setBackgroundResource(R.color.blue1)
            findViewById<LinearLayout>(R.id.linisinger).addView(layjudul)

            val lops: TextView = TextView(ctx)
            lops.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            lops.text = operator
            lops.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16F)
            lops.setTextColor(Color.BLACK)
            lops.setPadding(20, 0, 0, 0)
            lops.setBackgroundResource(R.color.green1)
            findViewById<LinearLayout>(R.id.linisinger).addView(lops)

        }
    }

        /**
         * The reply body is not inspected: any non-null response counts as saved. AsyncDSave does
         * the same for the detail request.
         */
        inner class AsyncHSave : AsyncTask<String, String, String>() {

            override fun doInBackground(vararg url: String): String? {
                val urlConnection = URL(url[0]).openConnection() as HttpURLConnection
                return try {
                    urlConnection.connect()
                    urlConnection.inputStream.use { inputStream ->
                        InputStreamReader(inputStream, Charsets.UTF_8).use { it.readText() }
                    }
                } catch (e: IOException) {
                    null
                } finally {
                    urlConnection.disconnect()
                }
            }

            override fun onPostExecute(result: String?) {
                super.onPostExecute(result)
                if (result == null) return noCon()
                handlehsave()
            }
        }

        /**
         * A save that sends both requests shows this toast once for the header and once more from
         * handledsave.
         */
        private fun handlehsave() {
            Toast.makeText(this@PujianActivity, "data saved", Toast.LENGTH_SHORT).show()
        }

        inner class AsyncDSave : AsyncTask<String, String, String>() {

            override fun doInBackground(vararg url: String): String? {
                val urlConnection = URL(url[0]).openConnection() as HttpURLConnection
                return try {
                    urlConnection.connect()
                    urlConnection.inputStream.use { inputStream ->
                        InputStreamReader(inputStream, Charsets.UTF_8).use { it.readText() }
                    }
                } catch (e: IOException) {
                    null
                } finally {
                    urlConnection.disconnect()
                }
            }

            override fun onPostExecute(result: String?) {
                super.onPostExecute(result)
                if (result == null) return noCon()
                handledsave()
            }
        }

        private fun handledsave() {
            Toast.makeText(this@PujianActivity, "data saved", Toast.LENGTH_SHORT).show()
        }


        /**
         * The toolbar's up arrow behaves like the back button and reports the event as handled.
         */
        override fun onSupportNavigateUp(): Boolean {
            onBackPressed()
            return true
        }


    }
