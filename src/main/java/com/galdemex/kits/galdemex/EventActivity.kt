/*
 * Lists event entries fetched from the server as alternating text rows and banner images, and each
 * entry opens a screen chosen by the server. onCreate starts AsyncMenu, which downloads the JSON
 * off the main thread and passes it to handlemenu in onPostExecute. handlemenu then rebuilds
 * linievent from scratch. A network or parse failure, or a tap while MyPreference reports no
 * connection, leads to noCon, whose popup stays up until the connection check returns "O".
 */
package com.galdemex.kits.galdemex

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.AsyncTask
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v7.app.AppCompatActivity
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
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import kotlinx.android.synthetic.main.activity_event.*
import org.json.JSONArray
import org.json.JSONException
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

class EventActivity : AppCompatActivity() {
    /**
     * server is read once from a fresh GlobalVar when the activity is built, and it prefixes every
     * request and image URL.
     */
    var gv = GlobalVar()
    var server :String = gv.server
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_event)
        setSupportActionBar(toolbar)
        supportActionBar!!.title = "Event Galdemex"
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // The same URL is fetched on every onCreate, so a recreated activity downloads the list
        // again.
        var URLstr= server+"/kahayapi/SubmenuSelect.php?menu=event&criteria3=O"
        AsyncMenu().execute(URLstr)
    }
    /**
     * Shows a popup centered over pujian_layout. Its button closes the popup only when cekkoneksi
     * returns "O" and otherwise just shows a toast. Closing the popup shows the toast "Connected".
     */
    fun noCon(){
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val customView = inflater.inflate(R.layout.another_view,null)
        val mPopupWindow = PopupWindow(
            customView,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        val closeButton = customView.findViewById<Button>(R.id.button_popup)

        closeButton.setOnClickListener {
            if(MyPreference(this@EventActivity).cekkoneksi().equals("O")){
                mPopupWindow.dismiss()
            }
            else{
                Toast.makeText(applicationContext,"No Internet Connection",Toast.LENGTH_SHORT).show()
            }
        }
        mPopupWindow.setOnDismissListener {
            Toast.makeText(applicationContext,"Connected",Toast.LENGTH_SHORT).show()
        }

        mPopupWindow.showAtLocation(
            findViewById<ConstraintLayout>(R.id.pujian_layout),
            Gravity.CENTER,
            0,
            0
        )
    }
    /**
     * Parses data as a JSON array of objects with the keys criteria1, criteria2, result1 and
     * result2. A malformed body or a missing key throws JSONException, which onPostExecute turns
     * into noCon. An empty array just leaves linievent cleared.
     */
    private fun handlemenu (data:String?){
        val jArray = JSONArray(data)
        val text = arrayOfNulls<TextView>(jArray.length())
        val image = arrayOfNulls<ImageView>(jArray.length())
        // Clearing first keeps a repeated call from appending a second copy of the list.
        linievent.removeAllViews()
        for (i in 0 until jArray.length()) {
            val obj = jArray.getJSONObject(i)
            val jen = obj.getString("criteria1")
            val eve = obj.getString("criteria2")
            val fomm = obj.getString("result1")
            val code = obj.getString("result2")
            text[i] = TextView(this)
            text[i]!!.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT)
            text[i]!!.text = "$jen $eve"
            text[i]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16f)
            text[i]!!.setTextColor(Color.BLACK)
            text[i]!!.setPadding(20,0,0,0)
            // Rows alternate colors: index 0 gets green1, index 1 gets green2 and index 2 gets
            // green1 again.
            if(i%2 ==0) {
                text[i]!!.setBackgroundResource(R.color.green1)
            } else {
                text[i]!!.setBackgroundResource(R.color.green2)
            }
            linievent.addView(text[i])
            image[i] = ImageView(this)
            // Images are a fixed 250 pixels tall, and FIT_XY stretches them to fill that box.
            image[i]!!.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,250)
            // The image name joins criteria1 and criteria2 with no separator, so "A" and "B" load
            // server/kahayapi/info/AB.jpg. Both caches are skipped, so each build downloads the
            // image again.
            Glide.with(applicationContext)
                .load("${server}/kahayapi/info/${jen}${eve}.jpg")
                .apply(RequestOptions.skipMemoryCacheOf(true))
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                .into(image[i]!!)
            image[i]!!.scaleType = ImageView.ScaleType.FIT_XY
            linievent.addView(image[i])
            // the target activity is named by the server's "result1" field
            text[i]!!.setOnClickListener{
                if(MyPreference(this@EventActivity).cekkoneksi().equals("O")) {
                    val forma = Intent(this@EventActivity ,Class.forName("com.galdemex.kits.galdemex." + fomm))
                    forma.putExtra("code", code)
                    forma.putExtra("judul", "$jen $eve")
                    startActivity(forma)
                }
                else{
                    noCon()
                }
            }
            // The image repeats the row's click handling, so either view opens the same screen
            // with the same extras.
            image[i]!!.setOnClickListener{
                if(MyPreference(this@EventActivity).cekkoneksi().equals("O")) {
                    val forma = Intent(this@EventActivity, Class.forName("com.galdemex.kits.galdemex.$fomm"))
                    forma.putExtra("code", code)
                    forma.putExtra("judul", "$jen $eve")
                    startActivity(forma)
                }
                else{
                    noCon()
                }
            }
        }
    }
    inner class AsyncMenu : AsyncTask<String, String, String>() {
        /**
         * Returns the whole response body decoded as UTF-8, or null when reading throws
         * IOException. The connection is disconnected on both paths.
         */
        override fun doInBackground(vararg url: String): String? {
            val urlConnection = URL(url[0]).openConnection() as HttpURLConnection
            try {
                urlConnection.connect()
                urlConnection.inputStream.use {
                    InputStreamReader(it, Charsets.UTF_8).use { reader ->
                        return reader.readText()
                    }
                }
            } catch (e: IOException) {
                return null
            } finally {
                urlConnection.disconnect()
            }
        }
        /**
         * Runs on the main thread, so it can touch views. A null result means the download failed.
         */
        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            if (result == null) return noCon()
            try { handlemenu(result) } catch (e: JSONException) { noCon() }
        }
    }
    /**
     * Makes the toolbar's up arrow behave like the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
