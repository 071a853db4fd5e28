/*
 * Lets a user assign people to service slots for a chosen kebaktian and date, and saves them
 * through HTTP GET calls to PHP endpoints under the server from GlobalVar. Each request runs in
 * its own AsyncTask inner class, whose onPostExecute hands the response text to a handler method.
 * Some handlers start the next request, so choosing a kebaktian runs OtorisasiSelect, then
 * LiturgiSelect, then TugasSelect, in that order. handleLiturgi builds one row per liturgi entry
 * into parallel 20-slot view arrays, which handleJadwal, the save button and the delete task later
 * read and write by index. A failed download or unparsable JSON opens the noCon popup.
 */
package com.galdemex.kits.galdemex

import android.graphics.Color
import android.os.AsyncTask
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.design.widget.TextInputEditText
import android.support.v4.content.ContextCompat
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
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Keeps the downloaded JSON and the row views as mutable state. This state is shared by the
 * handlers and by the row buttons' TxtTgClickListener and DeleteClickListener, which receive the
 * activity and a row index.
 */
class TugasInputActivity : AppCompatActivity() {
    lateinit var option: Spinner
    lateinit var result:TextView

    var gv:GlobalVar = GlobalVar()
    /**
     * Base URL for every endpoint below; it is read once, when the activity object is constructed.
     */
    var server:String = gv.getServer()
    /**
     * Rows from NamaSelect.php; initData filters these into name search entries.
     */
    var jsonArray = JSONArray()
    /**
     * Rows from KebaktianList.php; each row's klist string is copied into DDItem.
     */
    var jsonArray1 = JSONArray()
    /**
     * Latest LiturgiSelect rows; row x here becomes view slot x.
     */
    var jsonLiturgi = JSONArray()
    /**
     * Latest TugasSelect rows for the current date and kebaktian.
     */
    var jsonJadwal = JSONArray()
    /**
     * Latest MusikSelect rows, read by initTim.
     */
    var jsonTim1 = JSONArray()

    var datesq:String = ""
    //variable kebaktian
    var idkebak:String = ""
    /**
     * Backs the kebaktian spinner adapter. handlejson1 only appends to it, so a spinner position
     * indexes straight into this list.
     */
    var DDItem:MutableList<String> = mutableListOf()
    /**
     * Row slot that the delete task clears when its response arrives; it is changed only through
     * setDelpos.
     */
    private var delpos:Int = 0

    //variable liturgi
    val hlin = arrayOfNulls<LinearLayout>(20)
    /**
     * One entry per liturgi row. txttg is the row label, btntg and btnde are the Find and Hapus
     * buttons, edttg shows the assigned name as "username - nama", and txtkf shows the
     * confirmation mark. hlin at the same index is the horizontal line holding the last four.
     * Slots that were never built stay null.
     */
    val txttg = arrayOfNulls<TextView>(20)
    val btntg = arrayOfNulls<Button>(20)
    val btnde = arrayOfNulls<Button>(20)
    val edttg = arrayOfNulls<TextView>(20)
    val txtkf = arrayOfNulls<TextView>(20)

    /**
     * Ids from OtorisasiSelect joined as "id-" pieces; for example, ids 03 and 07 give "03-07-". A
     * row's buttons show only if its two-character prefix followed by "-" occurs in this string.
     */
    var otori = ""
    /**
     * Puts today's date in txtdate, then starts the kebaktian list and name list downloads, which
     * do not wait on each other. The spinner listener and the save button both capture pref and
     * reuse the local url variable.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tugas_input)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        getSupportActionBar()!!.setTitle("Input Pelayanan")
        getSupportActionBar()!!.setDisplayHomeAsUpEnabled(true)
        val calendar = Calendar.getInstance()
        val year = calendar.get(Calendar.YEAR);
        val month = calendar.get(Calendar.MONTH);
        val day = calendar.get(Calendar.DAY_OF_MONTH);
        // This dd/MM/yyyy layout is what the save and TugasSelect URLs later slice at fixed
        // positions.
        val dateFormat =  SimpleDateFormat("dd/MM/yyyy");

        var pref = MyPreference(this)
        var user = pref.user

        var url:String = server + "/kahayapi/KebaktianList.php"

        findViewById<TextInputEditText>(R.id.txtdate).setText(dateFormat.format(Date()))
        AsyncTaskHandleJson1().execute(url)
        url = server + "/kahayapi/NamaSelect.php"
        AsyncTaskHandleJson().execute(url)

        val ddbtn = findViewById<Spinner>(R.id.ddkebaktian)
        ddbtn.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The first two characters of the chosen entry become the kebaktian id that every
                // later request uses.
                idkebak = DDItem[position].substring(0, 2)
                // cekkoneksi returning "O" is treated as online; any other value opens the popup
                // instead of downloading.
                if (pref.cekkoneksi() == "O") {
                    url = server + "/kahayapi/MusikSelect.php?group=O&idkebaktian=${idkebak}"
                    // MusikSelect runs alongside the authorisation chain and only refreshes
                    // jsonTim1.
                    AsyncTimm().execute(url)

                    url = server + "/kahayapi/OtorisasiSelect.php?username=${user}&idkebaktian=${idkebak}"
                    // Otorisasi must finish before the rows are built, so its handler itself
                    // starts the LiturgiSelect request.
                    AsyncOtorisasi().execute(url)
                } else { noCon() }

            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        val ddbdate = findViewById<Button>(R.id.btndate)
        ddbdate.setOnClickListener(DateButtonClickListener(this, pref, year, month, day))

        val dbsave = findViewById<Button>(R.id.btnsave)
        dbsave.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                if (pref.cekkoneksi() == "O") {
                    // An empty date stops the save and shows a toast.
                    if (findViewById<TextInputEditText>(R.id.txtdate).text.toString() !=""){
                        var urlnotif = ""
                        var datas = ""
                        // Walks all 20 slots. A row is sent only when its Find button is visible,
                        // which handleLiturgi allows only for authorised ids, and when a name has
                        // been filled in.
                        for (x in 0..19) {
                            if (btntg[x]?.visibility == View.VISIBLE) {
                                if (edttg[x]?.text.toString() != "") {
                                    // Sends the first six characters of the name text as username
                                    // and the first two of the row label as idpelayanan. Each
                                    // qualifying row adds one value to each of the three array
                                    // parameters, so the server receives them as parallel lists.
                                    datas += "&username[]=${edttg[x]!!.text.toString().substring(0,6)}&idpelayanan[]=${txttg[x]!!.text.toString().substring(0,2)}&konfirmasi[]=${txtkf[x]!!.text.toString()}"
                                    // Rows already marked "O" are left out of the notification
                                    // list, so only people with a different mark or no mark are
                                    // notified.
                                    if (txtkf[x]!!.text.toString() !="O") {
                                        urlnotif += "&username[]=${edttg[x]!!.text.toString().substring(0,6)}"
                                    }
                                }
                            }
                        }
                        // When no row qualifies, no request is sent.
                        if (datas != "") {
                            // Reorders the date by fixed offsets from DD/MM/YYYY into YYYYMMDD:
                            // characters 6 onward give the year, characters 3 to 4 the month, and
                            // characters 0 to 1 the day.
                            url = server + "/kahayapi/TugasInsert.php?" + "tanggal=${findViewById<TextInputEditText>(R.id.txtdate).text.toString().substring(6)}${findViewById<TextInputEditText>(R.id.txtdate).text.toString().substring(3, 5)}${findViewById<TextInputEditText>(R.id.txtdate).text.toString().substring(0, 2)}&idkebaktian=${idkebak}${datas}"
                            AsyncTaskHandleSave().execute(url)

                            // Started right after the save request without waiting for its result;
                            // it is sent even when urlnotif is empty.
                            url = server+"/kahayapi/SendNotif.php?&msg=Anda+mendapat+tugas"+urlnotif
                            AsyncNotif().execute(url)
                        }
                    } else { Toast.makeText(this@TugasInputActivity, "tanggal belum terisi", Toast.LENGTH_SHORT).show() }
                } else { noCon() }
            }
        })
    }

    /**
     * Shows a popup centred over tugasinput_layout. Its button re-checks the connection and closes
     * the popup only when cekkoneksi reports "O"; otherwise it shows a toast. Any dismissal shows
     * "Connected". Each failure opens a new popup, so several can be open at once.
     */
    fun noCon() {
        val inflater =
                this.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val customView = inflater.inflate(R.layout.another_view, null)
        val mPopupWindow = PopupWindow(
                customView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        )
        val mButton = customView.findViewById<Button>(R.id.button_popup)
        mButton.setOnClickListener {
            var pref = MyPreference(this)
            if (pref.cekkoneksi()=="O") { mPopupWindow.dismiss() }
            else { Toast.makeText(getApplicationContext(), "No Internet Connection", Toast.LENGTH_SHORT).show() }
        }
        mPopupWindow.setOnDismissListener(object : PopupWindow.OnDismissListener {
            override fun onDismiss() {
                Toast.makeText(getApplicationContext(), "Connected", Toast.LENGTH_SHORT).show()
            }
        })
        val mainLayout = findViewById<ConstraintLayout>(R.id.tugasinput_layout)
        mPopupWindow.showAtLocation(mainLayout, Gravity.CENTER, 0, 0)
    }



    /**
     * Builds name search entries from the NamaSelect rows, keeping only names longer than nine
     * characters. Until that download finishes, jsonArray is empty and so is the result.
     */
    fun initData() :ArrayList<SearchNama> {
        val result = ArrayList<SearchNama>();
        for (i in 0..jsonArray.length() - 1) {
            val json = jsonArray.getJSONObject(i)
            if (json.getString("nama").length >9) {
                result.add(SearchNama(json.getString("nama")))
            }
        }
        return result;
    }

    /**
     * Wraps every Tim value from the MusikSelect rows; the result is empty until that download
     * finishes.
     */
    fun initTim() :ArrayList<SearchNama> {
        val result = ArrayList<SearchNama>();
        for (i in 0..jsonTim1.length() - 1) {
            val json = jsonTim1.getJSONObject(i)
            result.add(SearchNama(json.getString("Tim")))
        }
        return result;
    }

    /**
     * Downloads NamaSelect and stores the parsed array. The task classes below repeat this same
     * download body and differ only in what onPostExecute does with the text.
     */
    inner class AsyncTaskHandleJson : AsyncTask<String, String, String>() {
        /**
         * Reads the whole response body as text. A failed connection or read gives null, and the
         * connection is still closed in finally.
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
            // onPostExecute runs on the UI thread, so the handlers may touch views; a null result
            // means the download failed.
            if (result == null) return noCon()
            try { handlejson(result) } catch (e: JSONException) { noCon() }
        }
    }

    /**
     * Downloads the kebaktian list, and its handler fills the spinner.
     */
    inner class AsyncTaskHandleJson1 : AsyncTask<String, String, String>() {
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
            if (result == null) return noCon()
            try { handlejson1(result) } catch (e: JSONException) { noCon() }
        }
    }

    /**
     * Downloads the user's authorised ids for the chosen kebaktian; its handler then starts the
     * liturgi download.
     */
    inner class AsyncOtorisasi : AsyncTask<String, String, String>() {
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
            if (result == null) return noCon()
            try { handleotorisasi(result) } catch (e: JSONException) { noCon() }
        }
    }

    /**
     * Downloads liturgi rows; its handler rebuilds the row views and then starts the schedule
     * download.
     */
    inner class AsyncLiturgi : AsyncTask<String, String, String>() {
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
            if (result == null) return noCon()
            try { handleLiturgi(result) } catch (e: JSONException) { noCon() }
        }
    }

    /**
     * Downloads the saved assignments for the current date and kebaktian.
     */
    inner class AsyncJadwal : AsyncTask<String, String, String>() {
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
            if (result == null) return noCon()
            try { handleJadwal(result) } catch (e: JSONException) { noCon() }
        }
    }

    /**
     * Downloads MusikSelect rows into jsonTim1.
     */
    inner class AsyncTimm : AsyncTask<String, String, String>() {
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
            if (result == null) return noCon()
            try { handletimm(result) } catch (e: JSONException) { noCon() }
        }
    }

    /**
     * Sends the save request. The response text is not inspected, so any completed response shows
     * "data saved".
     */
    inner class AsyncTaskHandleSave : AsyncTask<String, String, String>() {
        override fun doInBackground(vararg url: String?): String? {
            var textsave: String
            val connection = URL(url[0]).openConnection() as HttpURLConnection

            try {
                connection.connect()
                textsave = connection.inputStream.use { it.reader().use { reader -> reader.readText() } }

            } catch (e: IOException) {
                return null
            } finally {
                connection.disconnect()
            }
            return textsave
        }
        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            if (result == null) return noCon()
            handlesave()
        }
        private fun handlesave() {
            Toast.makeText(this@TugasInputActivity, "data saved", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Sends a delete request whose URL comes from the caller; once a response arrives, it clears
     * the row at delpos.
     */
    inner class AsyncTaskHandleDelete : AsyncTask<String, String, String>() {
        override fun doInBackground(vararg url: String?): String? {
            var textsave: String
            val connection = URL(url[0]).openConnection() as HttpURLConnection

            try {
                connection.connect()
                textsave = connection.inputStream.use { it.reader().use { reader -> reader.readText() } }
            } catch (e: IOException) {
                return null
            } finally {
                connection.disconnect()
            }
            return textsave
        }
        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            if (result == null) return noCon()
            handledelete()
        }
        private fun handledelete() {
            // delpos is read when the response arrives, not when the task starts, so a later
            // setDelpos call changes which row is cleared.
            edttg[delpos]?.setText("")
            txtkf[delpos]?.setText("")
            // Restores the stripe colours that handleLiturgi gave this slot: green1 for even rows,
            // green2 for odd rows.
            if (delpos % 2 ==0) { txtkf[delpos]?.setBackgroundResource(R.color.green1); txtkf[delpos]?.setTextColor(Color.parseColor("#ccff99")) }
            else { txtkf[delpos]?.setBackgroundResource(R.color.green2); txtkf[delpos]?.setTextColor(Color.parseColor("#f7ffe6")) }

            Toast.makeText(this@TugasInputActivity, "data deleted", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Sends the notification request. The result is ignored, and a failed call does not open the
     * noCon popup.
     */
    inner class AsyncNotif : AsyncTask<String, String, String>() {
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
            handlenotif()
        }
        private fun handlenotif() {
        }
    }

    /**
     * Replaces jsonArray; a body that is not a JSON array throws JSONException, which the caller
     * turns into noCon.
     */
    private fun handlejson(jsonString: String?) {
        jsonArray = JSONArray(jsonString)
    }
    /**
     * Appends each klist value to DDItem, then attaches a new adapter over that list.
     */
    private fun handlejson1(jsonString: String?) {
        jsonArray1 = JSONArray(jsonString)
        for (x in 0..jsonArray1.length() - 1) {
            val jsonObject: JSONObject = jsonArray1.getJSONObject(x)
            val klist = jsonObject.getString("klist")
            DDItem.add(klist)
        }
        val spinnerArrayAdapter = ArrayAdapter(this, android.R.layout.simple_expandable_list_item_1, DDItem)
        val ddkeb = findViewById<Spinner>(R.id.ddkebaktian)
        ddkeb.adapter = spinnerArrayAdapter
    }

    /**
     * Rebuilds otori from scratch so that ids from an earlier kebaktian do not remain.
     * LiturgiSelect starts only after otori is complete, because handleLiturgi reads it.
     */
    private fun handleotorisasi(jsonString: String?) {
        val json = JSONArray(jsonString)
        otori = ""
        for (x in 0..json.length() - 1) {
            val jsonObject: JSONObject = json.getJSONObject(x)
            val idpelayanan = jsonObject.getString("IdPelayanan")
            otori += idpelayanan + "-"
        }

        val urling = server+"/kahayapi/LiturgiSelect.php?idkebaktian=${idkebak}"
        AsyncLiturgi().execute(urling)

    }

    /**
     * Clears linearmain. For each liturgi row x, it adds a label line and a horizontal line
     * holding Find, Hapus, the name view and the mark view, and stores each view in slot x of the
     * arrays. It then requests TugasSelect so that saved names can be matched against the new
     * labels.
     */
    private fun handleLiturgi(jsonString: String?) {
        jsonLiturgi = JSONArray(jsonString)
        val widthMatch = LinearLayout.LayoutParams.MATCH_PARENT
        val heightWrap = LinearLayout.LayoutParams.WRAP_CONTENT

        var metrics = DisplayMetrics()
        var wm = getWindowManager()
        wm.getDefaultDisplay().getMetrics(metrics)

        // All widths below are derived from the screen width in pixels; heights are a fixed 100
        // px.
        val width = metrics.widthPixels

        val linearmain = findViewById<LinearLayout>(R.id.linearmain)
        linearmain.removeAllViews()

        for (x in 0..jsonLiturgi.length() - 1) {
            val jsonObject: JSONObject = jsonLiturgi.getJSONObject(x)
            val liturgi = jsonObject.getString("klist")
            txttg[x] = TextView(this)
            txttg[x]?.layoutParams = LinearLayout.LayoutParams(widthMatch, heightWrap)
            txttg[x]?.text = liturgi
            txttg[x]?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16F)
            txttg[x]?.setTextColor(Color.parseColor("#000000"))
            // Even rows use green1 and odd rows green2; the line views and mark views below follow
            // the same rule.
            if (x % 2 ==0) { txttg[x]?.setBackgroundResource(R.color.green1) }
            else { txttg[x]?.setBackgroundResource(R.color.green2) }

            linearmain.addView(txttg[x])

            hlin[x] = LinearLayout(this)
            hlin[x]?.layoutParams = LinearLayout.LayoutParams(widthMatch, heightWrap)
            hlin[x]?.orientation = LinearLayout.HORIZONTAL
            if (x % 2 ==0) { hlin[x]?.setBackgroundResource(R.color.green1) }
            else { hlin[x]?.setBackgroundResource(R.color.green2) }

            //btn find
            btntg[x] = Button(this)
            // Integer division leaves about one eleventh of the width. On a 1080 px screen,
            // 1080/11 is 98 and times 10 is 980, so btnwidth is 100 px; the name view then gets
            // 1080 - 294 = 786 px.
            val btnwidth = width - (width/11)*10
            btntg[x]?.layoutParams = LinearLayout.LayoutParams(btnwidth, 100)
            btntg[x]?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12F)
            btntg[x]?.setCompoundDrawables(ContextCompat.getDrawable(this, R.drawable.ic_menu_search),null,null,null);
            btntg[x]?.text ="Find"
            btntg[x]?.setBackgroundResource(R.color.blue1)
            // Find shows only when otori contains this label's first two characters followed by
            // "-". An INVISIBLE button still takes its space in the line, and the save loop reads
            // this visibility.
            if(otori.contains("${liturgi.substring(0, 2)}-")) { btntg[x]?.visibility = View.VISIBLE } else { btntg[x]?.visibility = View.INVISIBLE }
            hlin[x]?.addView(btntg[x])

            //btn delete
            btnde[x] = Button(this)
            btnde[x]?.layoutParams = LinearLayout.LayoutParams(btnwidth, 100)
            btnde[x]?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10F)
            btnde[x]?.setCompoundDrawables(ContextCompat.getDrawable(this, R.drawable.ic_menu_search),null,null,null);
            btnde[x]?.text ="Hapus"
            btnde[x]?.setBackgroundResource(R.color.blue3)
            if(otori.contains("${liturgi.substring(0, 2)}-")) { btnde[x]?.visibility = View.VISIBLE } else { btnde[x]?.visibility = View.INVISIBLE }
            hlin[x]?.addView(btnde[x])

            //txtview nama
            edttg[x] = TextView (this)
            edttg[x]?.layoutParams = LinearLayout.LayoutParams((width-(width/11)*3), 100)
            edttg[x]?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16F)
            edttg[x]?.setTextColor(Color.parseColor("#000000"))
            if (x % 2 ==0) { edttg[x]?.setBackgroundResource(R.color.green1) }
            else { edttg[x]?.setBackgroundResource(R.color.green2) }
            hlin[x]?.addView(edttg[x])

            txtkf[x] = TextView (this)
            txtkf[x]?.layoutParams = LinearLayout.LayoutParams(btnwidth, 100)
            txtkf[x]?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16F)
            // Each mark's text colour starts in a light shade on its stripe colour; handleJadwal
            // and handledelete restore these same pairs.
            if (x % 2 ==0) { txtkf[x]?.setBackgroundResource(R.color.green1); txtkf[x]?.setTextColor(Color.parseColor("#ccff99")) }
            else { txtkf[x]?.setBackgroundResource(R.color.green2); txtkf[x]?.setTextColor(Color.parseColor("#f7ffe6")) }
            hlin[x]?.addView(txtkf[x])
            linearmain.addView(hlin[x])

            //onclick
            btntg[x]?.setOnClickListener(TxtTgClickListener(this,x))
            btnde[x]?.setOnClickListener(DeleteClickListener(this,x))
        }


        // Applies the same DD/MM/YYYY to YYYYMMDD reordering as the save URL, reading whatever
        // txtdate holds at this moment.
        val urljadwal = server+"/kahayapi/TugasSelect.php?tanggal=${findViewById<TextInputEditText>(R.id.txtdate).text.toString().substring(6)}${findViewById<TextInputEditText>(R.id.txtdate).text.toString().substring(3,5)}${findViewById<TextInputEditText>(R.id.txtdate).text.toString().substring(0,2)}&idkebaktian=${idkebak}"
        AsyncJadwal().execute(urljadwal)

    }
    private fun handleJadwal(jsonString: String?) {
        jsonJadwal = JSONArray(jsonString)
        // All 20 slots are cleared before filling, so names and confirmation marks from an earlier
        // kebaktian or date do not remain. Slots never created are skipped by the ?. calls.
        for (x in 0..19) {
            edttg[x]?.setText("")
            txtkf[x]?.setText("")
            if (x % 2 ==0) { txtkf[x]?.setBackgroundResource(R.color.green1); txtkf[x]?.setTextColor(Color.parseColor("#ccff99")) }
            else { txtkf[x]?.setBackgroundResource(R.color.green2); txtkf[x]?.setTextColor(Color.parseColor("#f7ffe6"))}
        }

        for (x in 0..jsonJadwal.length() - 1) {
            val jsonObject: JSONObject = jsonJadwal.getJSONObject(x)
            val idusername = jsonObject.getString("Username")
            val nama = jsonObject.getString("nama")
            val idpelayanan = jsonObject.getString("IdPelayanan")
            val konfirmasi = jsonObject.getString("Konfirmasi")

            for (y in 0..19) {
                // Each assignment goes to the first row whose label starts with its IdPelayanan; a
                // later row with the same prefix is not filled.
                if (txttg[y]?.text.toString().substring(0,2) == idpelayanan) {
                    edttg[y]!!.setText(idusername+" - "+nama)
                    // "X" paints the mark red and "O" paints it blue, with the text in the same
                    // colour as the background. Any other value leaves an empty mark on the stripe
                    // colours.
                    if (konfirmasi == "X") { txtkf[y]!!.setBackgroundColor(Color.RED); txtkf[y]!!.setTextColor(Color.RED); txtkf[y]!!.text = konfirmasi }
                    else if (konfirmasi == "O") { txtkf[y]!!.setBackgroundColor(Color.BLUE); txtkf[y]!!.setTextColor(Color.BLUE); txtkf[y]!!.text = konfirmasi }
                    break
                }
            }
        }
    }

    /**
     * Stores the MusikSelect rows for initTim.
     */
    private fun handletimm(jsonString: String?) {
        jsonTim1 = JSONArray(jsonString)
    }


    /**
     * The toolbar's up arrow behaves like the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Lets the listeners read which slot the delete task will clear.
     */
    fun getDelpos():Int {
        return delpos
    }

    /**
     * Called before AsyncTaskHandleDelete finishes, so that handledelete clears the row it names.
     */
    fun setDelpos(delpos1:Int) {
        delpos = delpos1
    }
}
