/*
 * Shows dated entries for the game "lgs" for a chosen team and date range, and lets the team whose
 * Username matches the logged-in user edit each entry's Tema. onCreate loads the team list into
 * the ddtim spinner and sets the range to the current calendar year. It also wires date pickers
 * that keep each bound in two forms: dd/MM/yyyy for display and yyyy-MM-dd for queries. Three
 * AsyncTask subclasses share one download pattern, doing the GET off the UI thread and passing the
 * text to a handler on it. Save buttons only appear if handleTim has set ketuatim before
 * handlelogos builds the rows, and every network or JSON failure ends in the noCon popup.
 */
package com.galdemex.kits.galdemex

import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.AsyncTask
import android.os.Bundle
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
import android.widget.TextView
import android.widget.Toast
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Calendar
import kotlinx.android.synthetic.main.activity_logos.*
import org.json.JSONArray
import org.json.JSONException

class LogosActivity : AppCompatActivity() {
    /**
     * Read only for its server value, which is the base URL prefix of every request built here.
     */
    var gv     = GlobalVar()
    var server = gv.server

    /**
     * Spinner entries in display order, with "All" first, so a spinner position is also an index
     * into this list.
     */
    var DDItem = mutableListOf<String>()
    /**
     * Team picked in the spinner; the value "All" leaves out the tim parameter when entries are
     * fetched.
     */
    var idtim=""
    /**
     * Range bounds in yyyy-MM-dd form, sent as tanggalf and tanggalh; kept in step with the
     * dd/MM/yyyy text fields.
     */
    var datefr=""
    var dateto=""
    var jsonTim = JSONArray()
    /**
     * Team whose Username matches the logged-in user, or empty if none does; only rows of this
     * team get an enabled editor and a visible save button.
     */
    var ketuatim = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_logos)

        val toolbar       = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val actionbar     = supportActionBar
        actionbar!!.title="Pelprap Logos"
        actionbar.setDisplayHomeAsUpEnabled(true)

        // year, month and day and their f-suffixed copies all come from this one Calendar read, so
        // both pickers open on today's date rather than on the preset range bounds.
        val calendar        = Calendar.getInstance()
        val year            = calendar.get(Calendar.YEAR)
        val month           = calendar.get(Calendar.MONTH)
        val day             = calendar.get(Calendar.DAY_OF_MONTH)

        val yearf           = calendar.get(Calendar.YEAR)
        val monthf          = calendar.get(Calendar.MONTH)
        val dayf            = calendar.get(Calendar.DAY_OF_MONTH)

        var sdfyes          = SimpleDateFormat("dd/MM/yyyy")
        var sdfto           = SimpleDateFormat("yyyy-MM-dd")
        val myPreference    = MyPreference(this)
        val username        = myPreference.user


        // Default range is the whole current year; the text fields and datefr/dateto are set
        // together so the display and the query agree before any picker is used.
        txtdfrom.setText("01/01/$year")
        txtdto.setText("31/12/$year")
        datefr=year.toString()+"-"+"01"+"-"+"01"
        dateto=year.toString()+"-"+"12"+"-"+"31"

        // The team list is requested once per onCreate; its response fills the spinner and sets
        // ketuatim in handleTim.
        var url= server+"/kahayapi//GamesTimGroup.php?idgame=lgs"
        AsyncTim().execute(url)

        ddtim.onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
            // position indexes DDItem directly, which holds because the adapter in handleTim is
            // built from that same list.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                idtim = DDItem[position]
            }
        }


        btndfrom.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // DatePickerDialog reports a zero-based month, hence the +1. Day 5 of month index
                // 2 in year Y gives "05/03/Y" on screen and "Y-03-05" in datefr.
                val dpd = DatePickerDialog(
                    this@LogosActivity,
                    DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                        txtdfrom.setText("" + String.format("%02d",dayOfMonth) + "/" +  String.format("%02d",monthOfYear + 1) + "/" + year)
                        datefr=year.toString()+"-"+ String.format("%02d",monthOfYear + 1) +"-"+String.format("%02d",dayOfMonth)}, yearf, monthf, dayf)
                dpd.show()
            }
        })

        btndto.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val dpd = DatePickerDialog(
                    this@LogosActivity,
                    DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                        txtdto.setText("" + String.format("%02d",dayOfMonth) + "/" +  String.format("%02d",monthOfYear + 1) + "/" + year)
                        // Same conversion as the from picker, but writes dateto; both bounds are
                        // sent as chosen, with no check that from is before to.
                        dateto=year.toString()+"-"+ String.format("%02d",monthOfYear + 1) +"-"+String.format("%02d",dayOfMonth)}, year, month, day)
                dpd.show()
            }
        })

        btnshow.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Requests are only sent when cekkoneksi() returns "O"; any other value shows the
                // noCon popup instead.
                if (myPreference.cekkoneksi()=="O")
                {
                    if (idtim=="All")
                    {
                        // With "All" the tim parameter is omitted, so the range alone filters the
                        // result; a named team is URL-encoded because team names can contain
                        // spaces or symbols.
                        url= server+"/kahayapi/LogosSelect.php?tanggalf="+datefr+"&tanggalh="+dateto
                        AsyncLogos().execute(url)
                    }
                    else
                    {
                        url= server+"/kahayapi/LogosSelect.php?tim=" + URLEncoder.encode(idtim, "UTF-8")+"&tanggalf="+datefr+"&tanggalh="+dateto
                        AsyncLogos().execute(url)
                    }

                }
                else
                {
                    noCon()
                }
            }
        })

        btnlist.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (myPreference.cekkoneksi()=="O")
                {
                    // Opens GameTimActivity for the same game id and title as this screen.
                    val intent = Intent(this@LogosActivity,GameTimActivity::class.java)
                    intent.putExtra("idgame","lgs")
                    intent.putExtra("judul","Pelprap Logos")
                    startActivity(intent)
                }
                else
                {
                    noCon()
                }
            }
        })

    }
    /**
     * Fetches the team list. doInBackground returns the whole response body as text, or null on
     * IOException, and always disconnects in finally.
     */
    inner class AsyncTim : AsyncTask<String, String, String>()
    {
        override fun doInBackground(vararg url: String?): String?
        {
            return URL(url[0]).openConnection().run {
                this as HttpURLConnection
                try {
                    connect()
                    inputStream.use { it.reader().use { reader -> reader.readText() } }
                } catch (e: IOException) {
                    null
                } finally {
                    disconnect()
                }
            }
        }
        /**
         * Runs on the UI thread, so handleTim can touch views; a null body or malformed JSON both
         * end in noCon.
         */
        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            if (result == null) return noCon()
            try { handleTim(result) } catch (e: JSONException) { noCon() }
        }
    }

    /**
     * Same download pattern as AsyncTim; its result rebuilds the list in handlelogos.
     */
    inner class AsyncLogos : AsyncTask<String, String, String>()
    {
        override fun doInBackground(vararg url: String?): String?
        {
            return URL(url[0]).openConnection().run {
                this as HttpURLConnection
                try {
                    connect()
                    inputStream.use { it.reader().use { reader -> reader.readText() } }
                } catch (e: IOException) {
                    null
                } finally {
                    disconnect()
                }
            }
        }
        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            if (result == null) return noCon()
            try { handlelogos(result) } catch (e: JSONException) { noCon() }
        }
    }

    /**
     * Sends one Tema update. The body is only checked for null, so any response that downloads
     * counts as saved.
     */
    inner class AsyncUpdate : AsyncTask<String, String, String>()
    {
        override fun doInBackground(vararg url: String?): String?
        {
            return URL(url[0]).openConnection().run {
                this as HttpURLConnection
                try {
                    connect()
                    inputStream.use { it.reader().use { reader -> reader.readText() } }
                } catch (e: IOException) {
                    null
                } finally {
                    disconnect()
                }
            }
        }
        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            if (result == null) return noCon()
            handleupdate()
        }

        private fun handleupdate()
        {
            Toast.makeText(this@LogosActivity,"data saved",Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Expects a JSON array of objects, each with Tim and Username. getString throws JSONException
     * if either key is missing, which AsyncTim turns into noCon.
     */
    private fun handleTim(jsonString: String?)
    {
        jsonTim             = JSONArray(jsonString)
        var user            = MyPreference(this).user

        ketuatim = ""


        // "All" goes in before the teams so it sits at position 0. Entries are appended, not
        // replaced, which matches the single call per onCreate.
        DDItem.add("All")
        for (i in 0..jsonTim.length() - 1)
        {
            var jsonObject      = jsonTim.getJSONObject(i)
            var Tim             = jsonObject.getString("Tim")
            var Username        = jsonObject.getString("Username")

            // the logged-in user leads this team and may edit its themes
            if (user==Username) ketuatim = Tim
            DDItem.add(Tim)
        }
        // Setting the adapter is what makes onItemSelected fire and fill idtim.
        ddtim.adapter         = ArrayAdapter<String>(this, android.R.layout.simple_expandable_list_item_1,DDItem)
    }

    /**
     * Builds one block per array element from Tanggal, Tim, BatasAwal, BatasAkhir and Tema. Views
     * are kept in per-row arrays so each save listener can read its own row's views when clicked.
     */
    private fun handlelogos(jsonString: String?)
    {
        var jsonlogos       = JSONArray(jsonString)
        var linlayout        = arrayOfNulls<LinearLayout>(jsonlogos.length())
        var tims             = arrayOfNulls<TextView>(jsonlogos.length())
        var dates            = arrayOfNulls<TextView>(jsonlogos.length())
        var batas            = arrayOfNulls<TextView>(jsonlogos.length())
        var tema             = arrayOfNulls<TextView>(jsonlogos.length())
        var temadesc         = arrayOfNulls<EditText>(jsonlogos.length())
        var btnsave          = arrayOfNulls<Button>(jsonlogos.length())
        var linlayout2       = arrayOfNulls<LinearLayout>(jsonlogos.length())

        // Screen width in pixels splits the Tema row: on a 1080 px screen the button gets 1080/5 =
        // 216 and the label 1080 - 216 = 864.
        var dm              = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(dm)
        var width           = dm.widthPixels

        // Clearing first means pressing show again replaces the list instead of adding to it.
        linischedule.removeAllViews()

        for (i in 0..jsonlogos.length()-1)
        {
            var jsonObject              = jsonlogos.getJSONObject(i)
            // Removing the dashes turns yyyy-MM-dd into yyyyMMdd for the substring slicing below;
            // the original form is kept in Tanggalt for the update request.
            var Tanggal                 = jsonObject.getString("Tanggal").replace("-","")
            var Tanggalt                = jsonObject.getString("Tanggal")
            var tim                     = jsonObject.getString("Tim")
            var BatasAwal               = jsonObject.getString("BatasAwal")
            var BatasAkhir              = jsonObject.getString("BatasAkhir")
            var Temafromdb              = jsonObject.getString("Tema")

            linlayout[i]          = LinearLayout(this)
            linlayout[i]!!.layoutParams     = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)
            linlayout[i]!!.orientation      = LinearLayout.VERTICAL

            // Even and odd rows alternate green1 and green2. Every child view gets the same colour
            // so the row looks like one band.
            if (i % 2 ==0)
            {
                linlayout[i]!!.setBackgroundResource(R.color.green1)
            }
            else
            {
                linlayout[i]!!.setBackgroundResource(R.color.green2)
            }


            tims[i]             = TextView(this)
            tims[i]!!.layoutParams     = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)
            tims[i]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP,20F)
            tims[i]!!.setTextColor(Color.BLACK)
            tims[i]!!.setText(tim)

            if (i % 2 ==0)
            {
                tims[i]!!.setBackgroundResource(R.color.green1)
            }
            else
            {
                tims[i]!!.setBackgroundResource(R.color.green2)
            }

            linlayout[i]!!.addView(tims[i])

            dates[i]             = TextView(this)
            dates[i]!!.layoutParams     = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)
            dates[i]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16F)
            dates[i]!!.setTextColor(Color.BLACK)
            // The tag keeps the raw yyyy-MM-dd date, which the save click sends back as tanggal;
            // the visible text is only for display.
            dates[i]!!.setTag(Tanggalt)

            // From yyyyMMdd, substring(6) is the day, (4,6) the month and (0,4) the year, so
            // "Y0305" shows as "05/03/Y". This needs at least eight characters, otherwise
            // substring throws.
            dates[i]!!.setText("Tanggal : "+Tanggal.substring(6)+"/"+Tanggal.substring(4,6)+"/"+Tanggal.substring(0,4))

            if (i % 2 ==0)
            {
                dates[i]!!.setBackgroundResource(R.color.green1)
            }
            else
            {
                dates[i]!!.setBackgroundResource(R.color.green2)
            }

            linlayout[i]!!.addView(dates[i])

            batas[i]             = TextView(this)
            batas[i]!!.layoutParams     = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)
            batas[i]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16F)
            batas[i]!!.setTextColor(Color.BLACK)
            batas[i]!!.setText("Batas     : "+BatasAwal+" - "+BatasAkhir)

            if (i % 2 ==0)
            {
                batas[i]!!.setBackgroundResource(R.color.green1)
            }
            else
            {
                batas[i]!!.setBackgroundResource(R.color.green2)
            }

            linlayout[i]!!.addView(batas[i])

            linlayout2[i]         = LinearLayout(this)
            linlayout2[i]!!.layoutParams     = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)
            linlayout2[i]!!.orientation      = LinearLayout.HORIZONTAL

            if (i % 2 ==0)
            {
                linlayout2[i]!!.setBackgroundResource(R.color.green1)
            }
            else
            {
                linlayout2[i]!!.setBackgroundResource(R.color.green2)
            }

            tema[i]             = TextView(this)
            tema[i]!!.layoutParams     = LinearLayout.LayoutParams(width-width/5,ViewGroup.LayoutParams.WRAP_CONTENT)
            tema[i]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16F)
            tema[i]!!.setTextColor(Color.BLACK)
            tema[i]!!.setText("Tema     :")

            if (i % 2 ==0)
            {
                tema[i]!!.setBackgroundResource(R.color.green1)
            }
            else
            {
                tema[i]!!.setBackgroundResource(R.color.green2)
            }

            linlayout2[i]!!.addView(tema[i])

            btnsave[i]             = Button(this)
            btnsave[i]!!.layoutParams     = LinearLayout.LayoutParams(width/5,ViewGroup.LayoutParams.WRAP_CONTENT)
            btnsave[i]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16F)
            btnsave[i]!!.setTextColor(Color.BLACK)
            btnsave[i]!!.setText("Save")
            btnsave[i]!!.setBackgroundResource(R.color.blue1)
            // The button is hidden with GONE rather than INVISIBLE, so for other teams' rows the
            // label keeps its width and the button takes no space.
            if (ketuatim==tim)
            {
                btnsave[i]!!.visibility = View.VISIBLE
            }
            else
            {
                btnsave[i]!!.visibility = View.GONE
            }


            linlayout2[i]!!.addView(btnsave[i])

            linlayout[i]!!.addView(linlayout2[i])

            temadesc[i]             = EditText(this)
            temadesc[i]!!.layoutParams     = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)
            temadesc[i]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16F)
            temadesc[i]!!.setTextColor(Color.BLACK)
            temadesc[i]!!.setText(Temafromdb)

            if (i % 2 ==0)
            {
                temadesc[i]!!.setBackgroundResource(R.color.green1)
            }
            else
            {
                temadesc[i]!!.setBackgroundResource(R.color.green2)
            }

            // Only the matching team's editor is enabled; other teams see the stored Tema
            // read-only with no hint.
            if (ketuatim==tim)
            {
                temadesc[i]!!.isEnabled = true
                temadesc[i]!!.hint      = "Input tema klik disini"
            }
            else
            {
                temadesc[i]!!.isEnabled = false
                temadesc[i]!!.hint      = ""
            }

            linlayout[i]!!.addView(temadesc[i])

            linischedule.addView(linlayout[i])

            // The listener captures i and the local arrays. The team, date and current editor text
            // are read at click time, so edits made after the list was built are sent.
            btnsave[i]!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (MyPreference(this@LogosActivity).cekkoneksi()=="O")
                    {
                        // Team and Tema are URL-encoded because both can hold free text. The date
                        // comes from the tag in its yyyy-MM-dd form.
                        val urlUpdate= server+"/kahayapi/LogosTema.php?tanggal="+dates[i]!!.tag.toString()+"&tim="+URLEncoder.encode(tims[i]!!.text.toString(), "UTF-8")+"&tema="+URLEncoder.encode(temadesc[i]!!.text.toString(),"UTF-8")

                        AsyncUpdate().execute(urlUpdate)
                    }
                    else
                    {
                        noCon()
                    }
                }
            })
        }
    }

    /**
     * Shows a blocking-style popup centred on logos_layout. Its button checks cekkoneksi() again
     * and only closes the popup when it returns "O", so it stays open until that check passes.
     */
    fun noCon()
    {
        val inflater = this@LogosActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val customView = inflater.inflate(R.layout.another_view,null)

        val popupWindow = PopupWindow(
            customView,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        val buttonPopup = customView.findViewById<Button>(R.id.button_popup)


        buttonPopup.setOnClickListener {
            if (MyPreference(this@LogosActivity).cekkoneksi()!="O")
            {
                Toast.makeText(applicationContext,"No Internet Connection",
                    Toast.LENGTH_SHORT).show()
            }
            else
            {
                popupWindow.dismiss()
            }
        }
        // Closing the popup shows "Connected", because the button only dismisses it after
        // cekkoneksi() returns "O".
        popupWindow.setOnDismissListener(object : PopupWindow.OnDismissListener{
            override fun onDismiss() {
                Toast.makeText(applicationContext,"Connected",
                    Toast.LENGTH_SHORT).show()
            }
        })


        popupWindow.showAtLocation(
            logos_layout,
            Gravity.CENTER,
            0,
            0
        )
    }

    /**
     * The toolbar's up arrow acts like the back button, closing this screen.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
