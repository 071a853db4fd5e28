/*
 * Shows a screen with a header image and fixed text, then fetches a JSON list from the server in
 * the background and builds one row per entry, each with a "Go" button and a label. onCreate
 * starts AsyncInfo, whose onPostExecute runs on the main thread. It passes the body to handleinfo,
 * or opens the noCon popup when the download fails or the JSON cannot be parsed. A row's button
 * opens InfoDetailActivity with the row's criteria1 as "code" and its label as "judul", but only
 * when MyPreference's cekkoneksi() returns "O"; otherwise the popup shows instead.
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
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide

import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONArray
import org.json.JSONException

class MajelisActivity : AppCompatActivity() {

    var gv = GlobalVar()
    /**
     * server is read once from gv when the activity is constructed, and every URL here is built by
     * appending a path to it.
     */
    var server = gv.server

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_majelis)
        var toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setTitle("Info Gereja")
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        Glide.with(applicationContext).load(server + "/kahayapi/info/Gereja.jpg").into(findViewById<ImageView>(R.id.imggrj))
        var mt = findViewById<TextView>(R.id.txtinfo)
        mt.text = "Rumah Ibadah Contoh\nBerlokasi di jalan Contoh no 1 Kota Contoh"
        var mnu = "info"
        // The menu name goes into the query string, giving ".../SubmenuSelect.php?menu=info".
        var url_info = server + "/kahayapi/SubmenuSelect.php?menu=" + mnu
        // The download runs off the main thread, so rows appear only after onPostExecute calls
        // handleinfo.
        AsyncInfo().execute(url_info)
    }

    /**
     * Builds a popup and centers it on the screen. Its button closes it only once cekkoneksi()
     * returns "O"; any other value leaves it open and shows a toast. Closing it shows "Connected".
     * Each call inflates a new popup.
     */
    fun noCon() {
        // We need to get the instance of the LayoutInflater
        val inflater = this.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layout = inflater.inflate(R.layout.another_view,null)
        val pw = PopupWindow(layout, ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT)
        val button = layout.findViewById<Button>(R.id.button_popup)
        button.setOnClickListener{
            if (MyPreference(this).cekkoneksi() == "O") {
                pw.dismiss()
            }
            else {
                Toast.makeText(applicationContext,"No Internet Connection",Toast.LENGTH_SHORT).show()
            }
        }
        pw.setOnDismissListener {
            Toast.makeText(applicationContext,"Connected",Toast.LENGTH_SHORT).show()
        }
        pw.showAtLocation(findViewById<ConstraintLayout>(R.id.majelis_layout), Gravity.CENTER , 0, 0)
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up navigation behaves exactly like the back key, and returning true marks the event as
        // handled.
        onBackPressed()
        return true
    }

    /**
     * Expects a JSON array of objects, each holding the string fields criteria1, result1 and
     * result2. A missing field or a non-array body throws JSONException, which onPostExecute turns
     * into the popup. The container is emptied first, so a repeated call replaces the rows instead
     * of appending to them.
     */
    private fun handleinfo(jdata:String) {
        var jsonarray = JSONArray(jdata)
        var Dynaliniinfo = arrayOfNulls<LinearLayout>(jsonarray.length())
        var jdul = arrayOfNulls<TextView>(jsonarray.length())
        var btng = arrayOfNulls<Button>(jsonarray.length())
        findViewById<LinearLayout>(R.id.liniinfo).removeAllViews()

        // For an empty array the range 0..-1 is empty, so the container stays empty.
        for (i in 0..jsonarray.length()-1) {
            var jsonobject = jsonarray.getJSONObject(i)
            var criteria1 = jsonobject.getString("criteria1")
            var bulan = jsonobject.getString("result1")
            var thn = jsonobject.getString("result2")

            Dynaliniinfo[i] = LinearLayout(this)
            Dynaliniinfo[i]!!.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            Dynaliniinfo[i]!!.orientation = LinearLayout.HORIZONTAL

            // Even rows use green1 and odd rows use green2, so rows 0, 1 and 2 get green1, green2
            // and green1, and each label repeats its row's color.
            if (i % 2 == 0) {
                Dynaliniinfo[i]!!.setBackgroundResource(R.color.green1)
            }
            else {
                Dynaliniinfo[i]!!.setBackgroundResource(R.color.green2)
            }

            btng[i] = Button(this)
            btng[i]!!.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            btng[i]!!.text = "Go"
            btng[i]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
            btng[i]!!.setTextColor(Color.BLACK)
            // The button's tag carries criteria1 to the click handler, which sends it as "code".
            btng[i]!!.tag = criteria1
            Dynaliniinfo[i]!!.addView(btng[i])

            jdul[i] = TextView(this)
            jdul[i]!!.layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // The label joins result1 and result2 with a space, so "A" and "B" give "A B".
            jdul[i]!!.text = bulan + " " + thn
            jdul[i]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
            jdul[i]!!.setTextColor(Color.BLACK)

            if (i % 2 == 0) {
                jdul[i]!!.setBackgroundResource(R.color.green1)
            }
            else {
                jdul[i]!!.setBackgroundResource(R.color.green2)
            }

            // The label's text is copied into its tag, and the click handler sends it as "judul".
            jdul[i]!!.tag = jdul[i]!!.text.toString()

            Dynaliniinfo[i]!!.addView(jdul[i])

            // Each loop pass has its own i, so the listener reads the button and label of its own
            // row.
            btng[i]!!.setOnClickListener{
                if (MyPreference(this).cekkoneksi() == "O") {
                    val intent = Intent(this, InfoDetailActivity::class.java)
                    intent.putExtra("code", btng[i]!!.tag.toString())
                    intent.putExtra("judul", jdul[i]!!.tag.toString())
                    startActivity(intent)
                }
                else {
                    noCon()
                }
            }

            findViewById<LinearLayout>(R.id.liniinfo).addView(Dynaliniinfo[i])
        }
    }

    inner class AsyncInfo: AsyncTask<String, String, String>() {

        /**
         * Only the first URL is used. A connection or read error gives null.
         */
        override fun doInBackground(vararg url: String?): String? {
            // This is declared outside try so that finally can disconnect it even when opening or
            // reading fails.
            var urlConnection: HttpURLConnection? = null
            try {
                val urle = URL(url[0])
                urlConnection = urle.openConnection() as HttpURLConnection
                urlConnection.connect()

                // Reads the whole body as UTF-8 text, and use closes the reader and the stream
                // even on error.
                return urlConnection.inputStream.use { InputStreamReader(it, Charsets.UTF_8).use {it.readText()} }
            }
            catch (e: IOException) {
                return null
            }
            finally {
                urlConnection?.disconnect()
            }
        }

        /**
         * Runs on the main thread, so it may touch views.
         */
        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            // A null result from doInBackground, caused by a connection or read error, shows the
            // popup and skips parsing.
            if (result == null) return noCon()
            try { handleinfo(result) } catch (e: JSONException) { noCon() }
        }
    }
}
