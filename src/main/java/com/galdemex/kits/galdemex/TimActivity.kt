/*
 * Builds and edits a music team for a chosen service, using a server reached over plain HTTP GET
 * requests. Each request is an inner AsyncTask that reads the whole response body as text on a
 * background thread and passes it to a handle method on the UI thread, which either stores a
 * JSONArray field or rebuilds views. The stored arrays feed the search dialogs, idkebak holds the
 * service code taken from the spinner, and otori holds the permission codes that decide whether
 * editing controls appear. OK first fetches permissions, and that handler then loads the team's
 * rows and locks the screen into edit mode. Save or Cancel unlock the screen again.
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
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID

import ir.mirrajabi.searchdialog.SimpleSearchDialogCompat
import ir.mirrajabi.searchdialog.core.SearchResultListener

import org.json.JSONArray
import org.json.JSONException

class TimActivity : AppCompatActivity() {
    /**
     * Built when the activity is constructed, so the server base below is read once and every
     * request path is appended to it. The same object also supplies the key used when a team
     * profile is created.
     */
    var gv = GlobalVar()
    var server = gv.getServer()
    /**
     * Name list from NamaSelect. It is read only by initData, when the Username search dialog
     * opens.
     */
    var jsonArray = JSONArray()
    /**
     * Service list from KebaktianList. handlejson1 copies each entry's "klist" string into DDItem.
     */
    var jsonArray1 = JSONArray()
    /**
     * Instrument list behind the Instrument search dialog. It stays empty until AsyncInstrumen's
     * result arrives.
     */
    var jsonInstru = JSONArray()
    /**
     * Team list for the current service, shown by the team search dialog. It is replaced on every
     * spinner selection.
     */
    var jsonTim1 = JSONArray()
    /**
     * Spinner entries in server order, so a spinner position indexes straight back into this list.
     * handlejson1 only appends to it and never clears it.
     */
    var DDItem: MutableList<String> = ArrayList()
    /**
     * Two-character service code used in every team, authorization, save and delete URL. It stays
     * empty until the spinner reports a selection.
     */
    var idkebak = ""
    /**
     * Ten fixed slots; index i is one team position shown as two rows (instrument row in hlin1,
     * user row in hlin2). handletim refills all ten, and the save loop reads all ten.
     */
    val hlin1 = arrayOfNulls<LinearLayout>(10)
    val hlin2 = arrayOfNulls<LinearLayout>(10)
    val tinst = arrayOfNulls<TextView>(10)
    val tuser = arrayOfNulls<TextView>(10)
    val binst = arrayOfNulls<Button>(10)
    val buser = arrayOfNulls<Button>(10)
    /**
     * Only slots that had a user when handletim ran get a Delete button here.
     */
    val bdele = arrayOfNulls<Button>(10)
    /**
     * Permission codes joined with dashes, for example "TM-AB-". The presence of "TM-" is what
     * shows the Save, Instrumen and Delete controls.
     */
    var otori = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tim)
        val mtoolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(mtoolbar)
        val actionBar = supportActionBar
        actionBar!!.title = "Tim Musik"
        actionBar.setDisplayHomeAsUpEnabled(true)
        // Widths come from the screen width in pixels. For 1080 px, bfind and btnok each get 216,
        // the team field gets 1080 - 432 = 648, and Save and Cancel get 540 each, so each row
        // fills the screen.
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        val mwidth = metrics.widthPixels
        val mwidth5 = mwidth / 5
        val bfind = findViewById<Button>(R.id.bfind)
        var lp = LinearLayout.LayoutParams(mwidth5, ViewGroup.LayoutParams.WRAP_CONTENT)
        bfind.layoutParams = lp
        val ttim = findViewById<EditText>(R.id.ttim)
        lp = LinearLayout.LayoutParams(mwidth - mwidth5 * 2, ViewGroup.LayoutParams.WRAP_CONTENT)
        ttim.layoutParams = lp
        val btnok = findViewById<Button>(R.id.btnok)
        lp = LinearLayout.LayoutParams(mwidth5, ViewGroup.LayoutParams.WRAP_CONTENT)
        btnok.layoutParams = lp
        val btnsave = findViewById<Button>(R.id.btnsave)
        lp = LinearLayout.LayoutParams(mwidth / 2, ViewGroup.LayoutParams.WRAP_CONTENT)
        btnsave.layoutParams = lp
        val btncancel = findViewById<Button>(R.id.btncancel)
        lp = LinearLayout.LayoutParams(mwidth / 2, ViewGroup.LayoutParams.WRAP_CONTENT)
        btncancel.layoutParams = lp

        val myPreference = MyPreference(this)

        var urls = ""
        val builder = StringBuilder()
        builder.append(server)
        builder.append("/kahayapi/KebaktianList.php")
        urls = builder.toString()
        // execute() queues these four fetches on AsyncTask's default serial executor, so they run
        // one after another in this order. Their results arrive later and in any case after
        // onCreate returns.
        AsyncTaskHandleJson1().execute(urls)

        val builder2 = StringBuilder()
        builder2.append(server)
        builder2.append("/kahayapi/NamaSelect.php")
        urls = builder2.toString()
        AsyncTaskHandleJson().execute(urls)

        val builderin = StringBuilder()
        builderin.append(server)
        builderin.append("/kahayapi/IMSelect.php?idinfo=IM")
        urls = builderin.toString()
        AsyncInstrumen().execute(urls)

        val builder4 = StringBuilder()
        builder4.append(server)
        builder4.append("/kahayapi/MusikSelect.php?idkebaktian=KM&group=O")
        urls = builder4.toString()
        // Preloads teams for service "KM" so the team search has data before the spinner fires. A
        // later spinner selection replaces this list.
        AsyncTimm().execute(urls)

        val buttonfind = findViewById<Button>(R.id.bfind)
        // The dialog is built from jsonTim1 at the moment of the click. If the team fetch has not
        // finished, the list is empty, and the chosen title goes into the team name field.
        buttonfind.setOnClickListener {
            SimpleSearchDialogCompat(this@TimActivity, "Search", "Team", null, initTim(),
                SearchResultListener<SearchNama> { baseSearchDialogCompat, searchable, _ ->
                    val textView = findViewById<EditText>(R.id.ttim)
                    textView.setText(searchable.getTitle())
                    baseSearchDialogCompat.dismiss()
                }).show()
        }

        val select = findViewById<Spinner>(R.id.ddkebaktian)
        select.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Work only proceeds when cekkoneksi() returns "O". Any other value shows the
                // no-connection popup instead.
                if (myPreference.cekkoneksi() == "O") {
                    val idl = DDItem[position]
                    // Takes the first two characters of the chosen entry, so an entry "AB
                    // something" gives "AB". The team list is then reloaded for that code.
                    idkebak = idl.substring(0, 2)
                    val urls: String
                    val builder = StringBuilder()
                    builder.append(server)
                    builder.append("/kahayapi/MusikSelect.php?group=O&idkebaktian=")
                    builder.append(enc(idkebak))
                    urls = builder.toString()
                    AsyncTimm().execute(urls)
                } else {
                    noCon()
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }

        btnok.setOnClickListener {
            if (myPreference.cekkoneksi() == "O") {
                val tteam = findViewById<EditText>(R.id.ttim)
                // Checks run in order: the name must be non-empty, must contain no space, and must
                // be exactly six characters. Only the first failing check shows its message.
                if (tteam!!.text.toString() != "") {
                    if (!tteam.text.toString().contains(" ")) {
                        if (tteam.text.toString().length == 6) {
                            val myPref = MyPreference(this@TimActivity)
                            val user = myPref.user

                            val builder = StringBuilder()
                            builder.append(server)
                            builder.append("/kahayapi/OtorisasiSelect.php?username=")
                            builder.append(enc(user))
                            builder.append("&idkebaktian=")
                            builder.append(enc(idkebak))
                            val urls = builder.toString()
                            // The result goes to handleotorisasi, which stores the permissions and
                            // then loads the team. idkebak must already be set by the spinner for
                            // the query to name a service.
                            AsyncOtorisasi().execute(urls)
                        } else {
                            Toast.makeText(this@TimActivity, "Nama tim harus 6 karakter", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        Toast.makeText(this@TimActivity, "Nama tim tidak boleh ada spasi", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(this@TimActivity, "Nama tim harus diisi", Toast.LENGTH_SHORT).show()
                }
            } else {
                noCon()
            }
        }

        btnsave.setOnClickListener {
            if (myPreference.cekkoneksi() == "O") {
                var tusinst = ""
                // Adds one username[]/instrument[] pair for every slot where both texts are
                // filled. The username is the first six characters of the slot text, so "user01 -
                // Name" sends "user01"; slots with only one side filled are skipped.
                for (i in 0..9) {
                    if (tinst[i]!!.text.toString() != "" && tuser[i]!!.text.toString() != "") {
                        val builder = StringBuilder()
                        builder.append(tusinst)
                        builder.append("&username[]=")
                        builder.append(enc(tuser[i]!!.text.toString().substring(0, 6)))
                        builder.append("&instrument[]=")
                        builder.append(enc(tinst[i]!!.text.toString()))
                        tusinst = builder.toString()
                    }
                }
                // If no slot is complete, nothing is sent and the screen stays in edit mode.
                if (tusinst != "") {
                    val urls: String
                    val ttim1 = findViewById<EditText>(R.id.ttim)
                    val builder = StringBuilder()
                    builder.append(server)
                    builder.append("/kahayapi/MusikInsert.php?tim=")
                    builder.append(enc(ttim1!!.text.toString()))
                    builder.append("&idkebaktian=")
                    builder.append(enc(idkebak))
                    builder.append(tusinst)
                    urls = builder.toString()
                    // The pairs are appended after tim and idkebak, so the server receives all
                    // complete slots in one request.
                    AsyncTaskHandleSave().execute(urls)

                    val ttim2 = findViewById<EditText>(R.id.ttim)
                    // The team's account gets a password that no one is told: CryptLib text of a random value.
                    val kfurl = server + "/kahayapi/ProfilInsert.php?username=" + enc(ttim2!!.text.toString()) + "&password=" + enc(CryptLib().encryptPlainTextWithRandomIV(UUID.randomUUID().toString(), gv.key)) + "&nama=&tgllahir=2000-01-01&foto=&input=X&token="
                    // A second request creates a profile whose username is the team name. Its
                    // response is ignored by AsyncTaskHandleSave1.
                    val asynKf = AsyncTaskHandleSave1()
                    asynKf.execute(kfurl)

                    // Returns the screen to selection mode right after the requests are queued. It
                    // does not wait for either response and clears the slot rows, just as Cancel
                    // does.
                    val tim = findViewById<EditText>(R.id.ttim)
                    tim!!.isEnabled = true
                    val ddkeb = findViewById<Spinner>(R.id.ddkebaktian)
                    ddkeb!!.isEnabled = true
                    val findb = findViewById<Button>(R.id.bfind)
                    findb!!.isEnabled = true
                    val btn1 = findViewById<Button>(R.id.btnsave)
                    btn1!!.visibility = View.GONE
                    val btn2 = findViewById<Button>(R.id.btnok)
                    btn2!!.visibility = View.VISIBLE
                    val btn3 = findViewById<Button>(R.id.btncancel)
                    btn3!!.visibility = View.GONE
                    val lin1 = findViewById<LinearLayout>(R.id.linitim)
                    lin1!!.removeAllViews()
                }
            } else {
                noCon()
            }
        }

        // Cancel sends no request; leaving edit mode and removing the rows discards any slot edits
        // that were not saved.
        btncancel.setOnClickListener {
            val tim = findViewById<EditText>(R.id.ttim)
            tim!!.isEnabled = true
            val ddkeb = findViewById<Spinner>(R.id.ddkebaktian)
            ddkeb!!.isEnabled = true
            val findb = findViewById<Button>(R.id.bfind)
            findb!!.isEnabled = true
            val btn1 = findViewById<Button>(R.id.btnsave)
            btn1!!.visibility = View.GONE
            val btn2 = findViewById<Button>(R.id.btnok)
            btn2!!.visibility = View.VISIBLE
            val btn3 = findViewById<Button>(R.id.btncancel)
            btn3!!.visibility = View.GONE
            val lin1 = findViewById<LinearLayout>(R.id.linitim)
            lin1!!.removeAllViews()
        }
    }

    /**
     * Percent-encodes one query value in UTF-8 form encoding, so "a b&c" becomes "a+b%26c". Every
     * user-supplied or server-supplied value passes through this before it is put in a URL.
     */
    private fun enc(value: String): String = URLEncoder.encode(value, "UTF-8")

    //No Connection Window
    fun noCon() {
        // Each call inflates and shows a new popup centered over tim_layout. The popup can only be
        // closed through its button, and only once connectivity returns.
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.another_view, null)

        val popupWindow = PopupWindow(
            view, // Custom view to show in popup window
            LinearLayout.LayoutParams.WRAP_CONTENT, // Width of popup window
            LinearLayout.LayoutParams.WRAP_CONTENT // Window height
        )

        // Get the widgets reference from custom view
        val buttonPopup = view.findViewById<Button>(R.id.button_popup)


        // Set click listener for popup window's button
        buttonPopup.setOnClickListener {
            val myPreference = MyPreference(this@TimActivity)
            // The popup is dismissed only if the recheck reports "O". Otherwise it stays open and
            // a toast explains why.
            if (myPreference.cekkoneksi() == "O") {
                popupWindow.dismiss()
            } else {
                Toast.makeText(applicationContext, "No Internet Connection", Toast.LENGTH_SHORT).show()
            }
        }

        // Set a dismiss listener for popup window
        popupWindow.setOnDismissListener { Toast.makeText(applicationContext, "Connected", Toast.LENGTH_SHORT).show() }


        // Finally, show the popup window on app
        popupWindow.showAtLocation(findViewById<ConstraintLayout>(R.id.tim_layout), // Location to display popup window
            Gravity.CENTER, // Exact position of layout to display popup
            0, // X offset
            0 // Y offset
        )
    }

    //Search Function
    internal fun initData(): ArrayList<SearchNama> {
        // Only names longer than nine characters are offered, so shorter entries never appear in
        // the Username dialog. The chosen title is what save and delete later cut to six
        // characters.
        val items1 = ArrayList<SearchNama>()
        for (i in 0 until jsonArray.length()) {
            val parse = jsonArray.getJSONObject(i)
            if (parse.getString("nama").length > 9) {
                items1.add(SearchNama(parse.getString("nama")))
            }
        }
        return items1
    }

    /**
     * Offers each instrument's "username" field as a search title. The chosen title becomes the
     * slot's instrument text as is.
     */
    internal fun initInstru(): ArrayList<SearchNama> {
        val items1 = ArrayList<SearchNama>()
        for (i in 0 until jsonInstru.length()) {
            val parse = jsonInstru.getJSONObject(i)
            items1.add(SearchNama(parse.getString("username")))
        }
        return items1
    }

    /**
     * Offers each team's "Tim" value. A JSONException here, for a missing key, is not caught.
     */
    internal fun initTim(): ArrayList<SearchNama> {
        val items1 = ArrayList<SearchNama>()
        for (i in 0 until jsonTim1.length()) {
            val parse = jsonTim1.getJSONObject(i)
            items1.add(SearchNama(parse.getString("Tim")))
        }
        return items1
    }

    private fun handleotorisasi(json: String?) {
        val jArray: JSONArray
        var idpelayanan: String
        var urls: String
        val builder2: StringBuilder
        //JSON array
        jArray = JSONArray(json)
        // Reset before parsing so codes from an earlier team check cannot unlock controls. With no
        // rows returned, otori stays empty and every edit control stays hidden.
        otori = ""

        for (i in 0 until jArray.length()) {
            //JSON object
            val parse = jArray.getJSONObject(i)
            idpelayanan = parse.getString("IdPelayanan")
            otori = otori + idpelayanan + "-"
        }

        val ttim1 = findViewById<EditText>(R.id.ttim)
        builder2 = StringBuilder()
        builder2.append(server)
        builder2.append("/kahayapi/MusikSelect.php?idkebaktian=")
        builder2.append(enc(idkebak))
        builder2.append("&tim=")
        builder2.append(enc(ttim1!!.text.toString()))
        urls = builder2.toString()
        // handletim reads otori when the rows arrive; otori is already filled at this point
        // because it is set synchronously above.
        AsyncTim().execute(urls)

        val tim = findViewById<EditText>(R.id.ttim)
        // Locks the team name, spinner and search so idkebak and the name cannot change while
        // slots are edited. Cancel is always shown, but Save appears only with "TM-".
        tim!!.isEnabled = false
        val ddkeb = findViewById<Spinner>(R.id.ddkebaktian)
        ddkeb!!.isEnabled = false
        val btn1 = findViewById<Button>(R.id.btnsave)
        btn1!!.visibility = View.GONE
        if (otori.contains("TM-")) {
            btn1!!.visibility = View.VISIBLE
        }
        val btn2 = findViewById<Button>(R.id.btnok)
        btn2!!.visibility = View.GONE
        val btn3 = findViewById<Button>(R.id.btncancel)
        btn3!!.visibility = View.VISIBLE
        val findb = findViewById<Button>(R.id.bfind)
        findb!!.isEnabled = false
    }

    private fun handletim(json: String?) {
        val jArray: JSONArray
        val mwidth: Int
        val lin = findViewById<LinearLayout>(R.id.linitim)
        val dm = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(dm)
        mwidth = dm.widthPixels
        //JSON array
        jArray = JSONArray(json)
        lin!!.removeAllViews()
        // Buttons take a seventh of the width and text takes the rest. For 1080 px that is 154 and
        // 926, and a filled user row shrinks its text by another 154 to make room for Delete.
        val wt = mwidth / 7
        val wt2 = mwidth - wt
        for (i in 0..9) {
            var insm = ""
            var user = ""
            var namaj = ""
            // Slots past the end of the JSON stay blank, and JSON entries after the tenth are
            // never shown.
            if (i <= jArray.length() - 1) {
                //JSON object
                val parse = jArray.getJSONObject(i)
                insm = parse.getString("Instrument")
                user = parse.getString("Username")
                namaj = parse.getString("nama")
            }
            hlin1[i] = LinearLayout(this)
            hlin1[i]!!.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            hlin1[i]!!.orientation = LinearLayout.HORIZONTAL
            // Even slots use green1 and odd slots green2, so each slot's two rows share one shade.
            if (i % 2 == 0) {
                hlin1[i]!!.setBackgroundResource(R.color.green1)
            } else {
                hlin1[i]!!.setBackgroundResource(R.color.green2)
            }
            binst[i] = Button(this)
            binst[i]!!.layoutParams = LinearLayout.LayoutParams(wt, 100)
            binst[i]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f)
            binst[i]!!.text = "Instrumen"
            binst[i]!!.setBackgroundResource(R.color.blue1)
            // INVISIBLE rather than GONE keeps the button's width, so the text column lines up
            // whether or not the user may edit.
            if (otori.contains("TM-")) {
                binst[i]!!.visibility = View.VISIBLE
            } else {
                binst[i]!!.visibility = View.INVISIBLE
            }
            hlin1[i]!!.addView(binst[i])
            tinst[i] = TextView(this)
            tinst[i]!!.layoutParams = LinearLayout.LayoutParams(wt2, 100)
            tinst[i]!!.text = insm
            tinst[i]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
            tinst[i]!!.setTextColor(Color.BLACK)
            if (i % 2 == 0) {
                tinst[i]!!.setBackgroundResource(R.color.green1)
            } else {
                tinst[i]!!.setBackgroundResource(R.color.green2)
            }
            hlin1[i]!!.addView(tinst[i])

            hlin2[i] = LinearLayout(this)
            hlin2[i]!!.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            hlin2[i]!!.orientation = LinearLayout.HORIZONTAL
            if (i % 2 == 0) {
                hlin2[i]!!.setBackgroundResource(R.color.green1)
            } else {
                hlin2[i]!!.setBackgroundResource(R.color.green2)
            }
            buser[i] = Button(this)
            buser[i]!!.layoutParams = LinearLayout.LayoutParams(wt, 100)
            buser[i]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f)
            buser[i]!!.text = "Username"
            buser[i]!!.setBackgroundResource(R.color.blue1)
            // Unlike Instrumen and Delete, the Username button is added without a permission
            // check.
            hlin2[i]!!.addView(buser[i])


            tuser[i] = TextView(this)
            if (user != "") {
                tuser[i]!!.layoutParams = LinearLayout.LayoutParams(wt2 - wt, 100)
            } else {
                tuser[i]!!.layoutParams = LinearLayout.LayoutParams(wt2, 100)
            }
            if (user != "") {
                tuser[i]!!.text = "$user - $namaj"
            }
            tuser[i]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
            tuser[i]!!.setTextColor(Color.BLACK)
            if (i % 2 == 0) {
                tuser[i]!!.setBackgroundResource(R.color.green1)
            } else {
                tuser[i]!!.setBackgroundResource(R.color.green2)
            }
            hlin2[i]!!.addView(tuser[i])

            // Only slots loaded with a user get a Delete button. Empty slots keep the wider text
            // view set above.
            if (user != "") {
                bdele[i] = Button(this)
                bdele[i]!!.layoutParams = LinearLayout.LayoutParams(wt, 100)
                bdele[i]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f)
                bdele[i]!!.text = "Delete"
                bdele[i]!!.setBackgroundResource(R.color.red)
                if (otori.contains("TM-")) {
                    bdele[i]!!.visibility = View.VISIBLE
                } else {
                    bdele[i]!!.visibility = View.INVISIBLE
                }
                hlin2[i]!!.addView(bdele[i])
            }
            lin.addView(hlin1[i])

            lin.addView(hlin2[i])

            // Each lambda captures its own i, so a dialog result is written only into the slot
            // whose button was pressed.
            binst[i]!!.setOnClickListener {
                SimpleSearchDialogCompat(this@TimActivity, "Search", "Instrument", null, initInstru(),
                    SearchResultListener<SearchNama> { baseSearchDialogCompat, searchable, _ ->
                        tinst[i]!!.text = searchable.getTitle()
                        baseSearchDialogCompat.dismiss()
                    }).show()
            }
            buser[i]!!.setOnClickListener {
                SimpleSearchDialogCompat(this@TimActivity, "Search", "Username", null, initData(),
                    SearchResultListener<SearchNama> { baseSearchDialogCompat, searchable, _ ->
                        tuser[i]!!.text = searchable.getTitle()
                        baseSearchDialogCompat.dismiss()
                    }).show()
            }
            // Sends the slot's current six-character username and instrument with the team and
            // service. The slot is then cleared and its Delete button hidden without waiting for
            // the response, and the text view is widened back to wt2.
            bdele[i]?.setOnClickListener {
                val urls: String
                val builder = StringBuilder()
                builder.append(server)
                builder.append("/kahayapi/MusikDelete.php?idkebaktian=")
                builder.append(enc(idkebak))
                builder.append("&username=")
                builder.append(enc(tuser[i]!!.text.toString().substring(0, 6)))
                builder.append("&tim=")
                val ttim1 = findViewById<EditText>(R.id.ttim)
                builder.append(enc(ttim1!!.text.toString()))
                builder.append("&instrument=")
                builder.append(enc(tinst[i]!!.text.toString()))
                urls = builder.toString()
                AsyncTaskHandleDelete().execute(urls)
                tuser[i]!!.text = ""
                tinst[i]!!.text = ""
                bdele[i]!!.visibility = View.GONE
                tuser[i]!!.layoutParams = LinearLayout.LayoutParams(wt2, 100)
            }
        }
    }

    private fun handlejson(json: String?) {
        // Replaces the name list wholesale; a malformed body throws JSONException, which the
        // caller turns into the popup.
        jsonArray = JSONArray(json)
    }

    private fun handletimm(json: String?) {
        // Replaces the team list used by the team search dialog.
        jsonTim1 = JSONArray(json)
    }

    private fun handlejson1(json: String?) {
        var id: String
        jsonArray1 = JSONArray(json)
        // Each "klist" value is appended in server order, so spinner position i maps to array
        // entry i.
        for (i in 0 until jsonArray1.length()) {
            val parse = jsonArray1.getJSONObject(i)
            id = parse.getString("klist")
            DDItem.add(id)
        }
        val ddk = findViewById<Spinner>(R.id.ddkebaktian)
        // Setting the adapter normally makes the Spinner report its first item as selected. That
        // sets idkebak and reloads teams without any user action.
        ddk!!.adapter = ArrayAdapter(this, android.R.layout.simple_expandable_list_item_1, DDItem)
    }

    private fun handleinstrumen(json: String?) {
        // Replaces the instrument list used by the Instrument dialog.
        jsonInstru = JSONArray(json)
    }

    /**
     * The toolbar's up arrow behaves like the back button and ends this screen.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * The same fetch pattern is used by every task below: open the URL and read the whole body as
     * UTF-8 text, returning null on IOException. The connection is always disconnected in finally.
     */
    inner class AsyncOtorisasi : AsyncTask<String, String, String>() {
        override fun doInBackground(vararg url: String): String? {
            val connection = URL(url[0]).openConnection() as HttpURLConnection
            try {
                connection.connect()
                return connection.inputStream.use { stream ->
                    InputStreamReader(stream, Charsets.UTF_8).use { reader -> reader.readText() }
                }
            } catch (e: IOException) {
                return null
            } finally {
                connection.disconnect()
            }
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            // A null body means the request failed, so the popup is shown instead of parsing.
            // noCon returns Unit, which is why it can be returned here.
            if (result == null) return noCon()
            // A body that is not a JSON array also ends in the popup, and edit mode is not
            // entered.
            try { handleotorisasi(result) } catch (e: JSONException) { noCon() }
        }
    }

    /**
     * Loads one team's slot rows for handletim. Only handleotorisasi starts it.
     */
    inner class AsyncTim : AsyncTask<String, String, String>() {
        override fun doInBackground(vararg url: String): String? {
            val connection = URL(url[0]).openConnection() as HttpURLConnection
            try {
                connection.connect()
                return connection.inputStream.use { stream ->
                    InputStreamReader(stream, Charsets.UTF_8).use { reader -> reader.readText() }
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
            // A parse failure leaves the previous rows and the locked controls in place.
            try { handletim(result) } catch (e: JSONException) { noCon() }
        }
    }

    /**
     * Sends one slot deletion. The slot was already cleared on screen before this runs.
     */
    inner class AsyncTaskHandleDelete : AsyncTask<String, String, String>() {
        override fun doInBackground(vararg url: String): String? {
            val connection = URL(url[0]).openConnection() as HttpURLConnection
            try {
                connection.connect()
                return connection.inputStream.use { stream ->
                    InputStreamReader(stream, Charsets.UTF_8).use { reader -> reader.readText() }
                }
            } catch (e: IOException) {
                return null
            } finally {
                connection.disconnect()
            }
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            // Any non-null body counts as success; the response content is not inspected before
            // the toast.
            if (result == null) return noCon()
            handledelete()
        }

        private fun handledelete() {
            Toast.makeText(this@TimActivity, "deleted", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Loads the name list behind the Username dialog.
     */
    inner class AsyncTaskHandleJson : AsyncTask<String, String, String>() {
        override fun doInBackground(vararg url: String): String? {
            val connection = URL(url[0]).openConnection() as HttpURLConnection
            try {
                connection.connect()
                return connection.inputStream.use { stream ->
                    InputStreamReader(stream, Charsets.UTF_8).use { reader -> reader.readText() }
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
            try { handlejson(result) } catch (e: JSONException) { noCon() }
        }
    }

    /**
     * Loads the team list; started from onCreate and from every spinner selection.
     */
    inner class AsyncTimm : AsyncTask<String, String, String>() {
        override fun doInBackground(vararg url: String): String? {
            val connection = URL(url[0]).openConnection() as HttpURLConnection
            try {
                connection.connect()
                return connection.inputStream.use { stream ->
                    InputStreamReader(stream, Charsets.UTF_8).use { reader -> reader.readText() }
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
            // With several selections in a row, whichever response is handled last sets jsonTim1.
            try { handletimm(result) } catch (e: JSONException) { noCon() }
        }
    }

    /**
     * Loads the service list that fills the spinner.
     */
    inner class AsyncTaskHandleJson1 : AsyncTask<String, String, String>() {
        override fun doInBackground(vararg url: String): String? {
            val connection = URL(url[0]).openConnection() as HttpURLConnection
            try {
                connection.connect()
                return connection.inputStream.use { stream ->
                    InputStreamReader(stream, Charsets.UTF_8).use { reader -> reader.readText() }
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
     * Loads the instrument list behind the Instrument dialog.
     */
    inner class AsyncInstrumen : AsyncTask<String, String, String>() {
        override fun doInBackground(vararg url: String): String? {
            val connection = URL(url[0]).openConnection() as HttpURLConnection
            try {
                connection.connect()
                return connection.inputStream.use { stream ->
                    InputStreamReader(stream, Charsets.UTF_8).use { reader -> reader.readText() }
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
            try { handleinstrumen(result) } catch (e: JSONException) { noCon() }
        }
    }

    /**
     * Sends the slot assignments built by the Save button.
     */
    inner class AsyncTaskHandleSave : AsyncTask<String, String, String>() {
        override fun doInBackground(vararg url: String): String? {
            val connection = URL(url[0]).openConnection() as HttpURLConnection
            try {
                connection.connect()
                return connection.inputStream.use { stream ->
                    InputStreamReader(stream, Charsets.UTF_8).use { reader -> reader.readText() }
                }
            } catch (e: IOException) {
                return null
            } finally {
                connection.disconnect()
            }
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            // A failed request shows the popup, but the screen has already returned to selection
            // mode. Any body at all is reported as saved.
            if (result == null) return noCon()
            handlesave()
        }

        private fun handlesave() {
            Toast.makeText(this@TimActivity, "data saved", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Sends the profile creation request that runs right after the assignments are saved.
     */
    inner class AsyncTaskHandleSave1 : AsyncTask<String, String, String>() {
        override fun doInBackground(vararg url: String): String? {
            val connection = URL(url[0]).openConnection() as HttpURLConnection
            try {
                connection.connect()
                return connection.inputStream.use { stream ->
                    InputStreamReader(stream, Charsets.UTF_8).use { reader -> reader.readText() }
                }
            } catch (e: IOException) {
                return null
            } finally {
                connection.disconnect()
            }
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            // The result is ignored, even when it is null, so a failed profile request shows
            // nothing.
            handlesave1()
        }

        private fun handlesave1() {
        }
    }

}
