/*
 * Shows a detail screen whose title comes from the launching intent and whose body is built at run
 * time from JSON fetched over HTTP. onCreate picks one of two background tasks from the "code"
 * extra: the exact value "SI" starts AsyncIbadah against IbadahSelect.php, and any other value
 * starts AsyncInfo against InfoSelect.php with that value as idinfo. Each task downloads the body
 * off the main thread, then hands it to its own builder, handleinfo or handleibadah, in
 * onPostExecute on the main thread. Both builders clear the container liniidet and then add one
 * row per JSON array element, with row colors alternating by index.
 */
package com.galdemex.kits.galdemex

import android.graphics.Color
import android.os.AsyncTask
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.util.DisplayMetrics
import android.util.TypedValue
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONException

class InfoDetailActivity : AppCompatActivity() {
    var gv = GlobalVar()
    /**
     * Read once when the activity object is created; every request URL below is built by appending
     * a path to this value.
     */
    var server = gv.server
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_info_detail)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        // Both extras are assigned to non-null Strings: the first becomes the toolbar title and
        // the second decides which request runs.
        val judul: String =intent.getStringExtra("judul")
        val codeinfo: String =intent.getStringExtra("code")
        val actionbar = supportActionBar
        // The support action bar exists at this point because setSupportActionBar was just called
        // with the layout's toolbar.
        actionbar!!.title = judul
        actionbar.setDisplayHomeAsUpEnabled(true)

        if (codeinfo=="SI") {
            AsyncIbadah().execute("$server/kahayapi/IbadahSelect.php?")
        }else {
            //bagian untuk aktifitas yang butuh object/pramenerius yang harus berubah2 tergantung data table pada server
            var url: String =
                    "$server/kahayapi/InfoSelect.php?idinfo=$codeinfo"
            // The code value goes straight into the query string with no encoding step applied.
            AsyncInfo().execute(url)
        }
    }
    //mulai class AsyncInfo
    inner class AsyncInfo : AsyncTask<String, String, String>() {
        override fun doInBackground(vararg url: String): String? {
            // This runs off the main thread and reads the whole body as UTF-8 text. A failed
            // connection or an HTTP error status (inputStream throws) gives null.
            return URL(url[0]).openConnection().run {
                // The cast exposes connect and disconnect on the HTTP connection, and the second
                // run block gives the try its receiver.
                this as HttpURLConnection }.run {
                try {
                    connect()
                    inputStream.use {
                        InputStreamReader(it, Charsets.UTF_8).use { it.readText() }
                    }
                } catch (e: IOException) {
                    null
                } finally {
                    // disconnect sits in finally so the connection is released both after a full
                    // read and after an IOException.
                    disconnect()
                }}
        }
        /**
         * Runs on the main thread, as view building requires. A null body leaves the screen
         * unchanged. A body that is not a JSON array of objects with the expected keys raises
         * JSONException, which is dropped; rows added before the failing element stay on screen.
         */
        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            if (result == null) return
            try { handleinfo(result) } catch (e: JSONException) { }
        }
    }
    /**
     * Builds one horizontal row per element: an image a quarter of the screen wide on the left and
     * a vertical text column taking the rest. The arrays sized to the element count only hold the
     * views created for each index.
     */
    private fun handleinfo(jsonString: String?) {
        var jarray = JSONArray(jsonString)
        val mylayoututama = arrayOfNulls<LinearLayout>(jarray.length())
        val mylayouttaraya = arrayOfNulls<LinearLayout>(jarray.length())
        val namatv = arrayOfNulls<TextView>(jarray.length())
        val jabatantv = arrayOfNulls<TextView>(jarray.length())
        val pesantv = arrayOfNulls<TextView>(jarray.length())
        val pesantvtag = arrayOfNulls<TextView>(jarray.length())
        val imgUser = arrayOfNulls<ImageView>(jarray.length())

        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        // Display width in pixels; for example, 1080 px gives the image 1080/4 = 270 px and the
        // text column 1080 - 270 = 810 px.
        val lebarlayout = displayMetrics.widthPixels

        // Clearing first means a repeated call replaces the rows instead of appending to them.
        findViewById<LinearLayout>(R.id.liniidet).removeAllViews()
        for (i in 0..jarray.length() - 1) {
            val enumobj = jarray.getJSONObject(i)
            val nama = enumobj.getString("nama")
            val foto = enumobj.getString("foto")
            val jabatan = enumobj.getString("jabatan")
            // The first two characters of jabatan are dropped before display, so "abXYZ" becomes
            // "XYZ".
            val jabatan2=jabatan.substring(2)
            val pesan = enumobj.getString("pesan")
            // Image height in pixels: 140 when pesan is empty, 320 when it has text, leaving room
            // for the extra label and message views.
            val tinggligrid = if (pesan=="") 140 else 320

            mylayoututama[i] = LinearLayout(this)
            mylayoututama[i]?.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
            mylayoututama[i]?.orientation = LinearLayout.HORIZONTAL
            // Even indices use green1 and odd ones green2, so i = 0, 1, 2 give green1, green2,
            // green1; every child view repeats the same choice so each row reads as one band.
            if (i%2==0) mylayoututama[i]?.setBackgroundResource(R.color.green1) else mylayoututama[i]?.setBackgroundResource(R.color.green2)

            imgUser[i] = ImageView(this)
            imgUser[i]?.layoutParams =  LinearLayout.LayoutParams((lebarlayout/4), tinggligrid) //do not forget pass layoutparam

            // An empty foto falls back to the bundled defimg drawable; otherwise the image is
            // loaded from the server's assets path. Glide gets the application context, so the
            // load follows the application rather than this activity.
            if(foto!="") {
                Glide.with(applicationContext).load("$server/kahayapi/assets/$foto") .into(imgUser[i]!!)
            } else  {
                Glide.with(applicationContext).load(R.drawable.defimg) .into(imgUser[i]!!)
            }
            mylayoututama[i]?.addView(imgUser[i])

            mylayouttaraya[i]= LinearLayout(this)
            // The text column takes the width left after the image, keeping the two side by side
            // across the full screen width.
            mylayouttaraya[i]?.layoutParams = LinearLayout.LayoutParams(lebarlayout - lebarlayout/4, LinearLayout.LayoutParams.WRAP_CONTENT)
            mylayouttaraya[i]?.orientation=LinearLayout.VERTICAL

            namatv[i]= TextView(this)
            // The name and jabatan lines use fixed pixel heights (80 and 60), while the message
            // body below uses WRAP_CONTENT so a long message makes the column taller.
            namatv[i]?.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 80) //do not forget pass layoutparam
            namatv[i]!!.text = "Nama: $nama"
            namatv[i]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f)
            namatv[i]!!.setTextColor(Color.BLACK)
            namatv[i]!!.setPadding(20,0,0,0)
            if (i%2==0) namatv[i]!!.setBackgroundResource(R.color.green1) else namatv[i]!!.setBackgroundResource(R.color.green2)
            mylayouttaraya[i]?.addView(namatv[i])

            jabatantv[i]= TextView(this)
            jabatantv[i]?.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 60) //do not forget pass layoutparam
            jabatantv[i]!!.text = "Jabatan: $jabatan2"
            jabatantv[i]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f)
            jabatantv[i]!!.setTextColor(Color.BLACK)
            jabatantv[i]!!.setPadding(20,0,0,0)
            if (i%2==0) jabatantv[i]!!.setBackgroundResource(R.color.green1) else jabatantv[i]!!.setBackgroundResource(R.color.green2)
            mylayouttaraya[i]?.addView(jabatantv[i])

            // The label and message views exist only for a non-empty pesan, so their array slots
            // stay null otherwise.
            if (pesan!="") {
                pesantvtag[i] = TextView(this)
                pesantvtag[i]?.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 60) //do not forget pass layoutparam
                pesantvtag[i]!!.text = "Pesan"
                pesantvtag[i]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f)
                pesantvtag[i]!!.setTextColor(Color.BLACK)
                pesantvtag[i]!!.setPadding(20,0,0,0)
                if (i%2==0) pesantvtag[i]!!.setBackgroundResource(R.color.green1) else pesantvtag[i]!!.setBackgroundResource(R.color.green2)
                mylayouttaraya[i]?.addView(pesantvtag[i])

                pesantv[i] = TextView(this)
                pesantv[i]?.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT) //do not forget pass layoutparam
                pesantv[i]!!.text = pesan
                pesantv[i]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f)
                pesantv[i]!!.setTextColor(Color.BLACK)
                // Padding of 40 indents the message body further than the 20 used by its label.
                pesantv[i]!!.setPadding(40,0,0,0)
                if (i%2==0) pesantv[i]!!.setBackgroundResource(R.color.green1) else pesantv[i]!!.setBackgroundResource(R.color.green2)
                mylayouttaraya[i]?.addView(pesantv[i])
            }
            // The text column is attached only after all its children are added, and each row is
            // appended to liniidet in array order.
            mylayoututama[i]!!.addView(mylayouttaraya[i])
            findViewById<LinearLayout>(R.id.liniidet).addView(mylayoututama[i])
        }
    }

    //mulai class AsyncIbadah
    inner class AsyncIbadah : AsyncTask<String, String, String>() {
        /**
         * Same download as AsyncInfo.doInBackground: the whole body as UTF-8 text, null on
         * IOException, and the connection released in finally.
         */
        override fun doInBackground(vararg url: String): String? {
            return URL(url[0]).openConnection().run {
                this as HttpURLConnection }.run {
                try {
                    connect()
                    inputStream.use {
                        InputStreamReader(it, Charsets.UTF_8).use { it.readText() }
                    }
                } catch (e: IOException) {
                    null
                } finally {
                    disconnect()
                }}
        }
        /**
         * Same handling as AsyncInfo: null leaves the screen unchanged, and a JSONException is
         * dropped, leaving any rows already built.
         */
        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            if (result == null) return
            try { handleibadah(result) } catch (e: JSONException) { }
        }
    }
    /**
     * Builds one vertical block per element with no image: the deskripsi line in 20 dip text, a
     * Hari/Jam line, and an optional note in parentheses. The blocks replace any earlier content
     * of liniidet and alternate green1 and green2 the same way handleinfo does.
     */
    private fun handleibadah(jsonString: String?) {
        var jarray = JSONArray(jsonString)
        val mylayoututama = arrayOfNulls<LinearLayout>(jarray.length())
        val namatv = arrayOfNulls<TextView>(jarray.length())
        val jabatantv = arrayOfNulls<TextView>(jarray.length())
        val pesantv = arrayOfNulls<TextView>(jarray.length())

        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val lebarlayout = displayMetrics.widthPixels

        findViewById<LinearLayout>(R.id.liniidet).removeAllViews()
        for (i in 0..jarray.length() - 1) {
            val enumobj = jarray.getJSONObject(i)
            val deskripsi = enumobj.getString("deskripsi")
            val jam = enumobj.getString("jam")
            val hari = enumobj.getString("hari")
            // hari loses only its first character before display, so "aXYZ" gives "XYZ", which is
            // then joined with jam into one line.
            val hari2=hari.substring(1)
            val note = enumobj.getString("note")

            mylayoututama[i] = LinearLayout(this)
            // Every child here uses WRAP_CONTENT height, so each block's height follows its text
            // rather than a fixed pixel size.
            mylayoututama[i]?.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
            mylayoututama[i]?.orientation = LinearLayout.VERTICAL
            if (i%2==0) mylayoututama[i]?.setBackgroundResource(R.color.green1) else mylayoututama[i]?.setBackgroundResource(R.color.green2)

            namatv[i]= TextView(this)
            namatv[i]?.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT) //do not forget pass layoutparam
            namatv[i]!!.text = deskripsi
            namatv[i]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20.0f)
            namatv[i]!!.setTextColor(Color.BLACK)
            namatv[i]!!.setPadding(20,0,0,0)
            if (i%2==0) namatv[i]!!.setBackgroundResource(R.color.green1) else namatv[i]!!.setBackgroundResource(R.color.green2)
            mylayoututama[i]!!.addView(namatv[i])

            jabatantv[i]= TextView(this)
            jabatantv[i]?.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT) //do not forget pass layoutparam
            jabatantv[i]!!.text = "Hari: "+hari2+", Jam: "+jam
            jabatantv[i]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f)
            jabatantv[i]!!.setTextColor(Color.BLACK)
            jabatantv[i]!!.setPadding(20,0,0,0)
            if (i%2==0) jabatantv[i]!!.setBackgroundResource(R.color.green1) else jabatantv[i]!!.setBackgroundResource(R.color.green2)
            mylayoututama[i]!!.addView(jabatantv[i])

            // The note view is created only for a non-empty note, so its slot in pesantv stays
            // null otherwise.
            if (note!="") {
                pesantv[i] = TextView(this)
                pesantv[i]?.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT) //do not forget pass layoutparam
                pesantv[i]!!.text = "("+note+")"
                pesantv[i]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f)
                pesantv[i]!!.setTextColor(Color.BLACK)
                pesantv[i]!!.setPadding(20,0,0,0)
                if (i%2==0) pesantv[i]!!.setBackgroundResource(R.color.green1) else pesantv[i]!!.setBackgroundResource(R.color.green2)
                mylayoututama[i]!!.addView(pesantv[i])
            }
            findViewById<LinearLayout>(R.id.liniidet).addView(mylayoututama[i])
        }
    }
    /**
     * The toolbar's up arrow, enabled in onCreate, acts like the back button; returning true
     * reports that the navigation was handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
