/*
 * Shows an info screen whose bottom navigation switches between four views, each built from the
 * server address and the `code` taken from the launching intent. `home` shows only a background
 * image; `kerangka` and `jadwal` download a text file through `AsyncTxt` and show it through
 * `handleTxt`; `tim` downloads a JSON array through `AsyncTim` and draws grouped team rows in
 * `handleTim`. Downloads run in `doInBackground` on a worker thread, and `onPostExecute` runs back
 * on the UI thread. There it either fills the `linipage` container or opens the `noCon` popup.
 * Every URL embeds `code`, so `onCreate` must set it before the first `home()` call.
 */
package com.galdemex.kits.galdemex

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.AsyncTask
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.design.widget.BottomNavigationView
import android.support.v7.app.AppCompatActivity
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONArray
import org.json.JSONException

class RetreatActivity : AppCompatActivity() {
    var gv: GlobalVar = GlobalVar()
    /**
     * Read once when the activity object is built; every image, text and JSON URL below starts
     * with this value.
     */
    var server: String = gv.getServer()
    /**
     * Empty until `onCreate` copies the "code" extra into it, so the view methods must not run
     * earlier.
     */
    var code : String = ""

    /**
     * Returning true tells the navigation view to mark the tapped item as selected; any other item
     * id falls through to false and the selection stays unchanged.
     */
    private val mOnNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        when (item.itemId) {
            R.id.navigation_home -> {
                home()
                return@OnNavigationItemSelectedListener true
            }
            R.id.nav_kerangka -> {
                kerangka()
                return@OnNavigationItemSelectedListener true
            }
            R.id.nav_jadwal -> {
                jadwal()
                return@OnNavigationItemSelectedListener true
            }
            R.id.nav_kelompok -> {
                tim()
                return@OnNavigationItemSelectedListener true
            }
        }
        false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_retreat)

        val navView: BottomNavigationView = findViewById(R.id.navigation)
        navView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
        // The `!!` throws if the activity's theme provides no action bar.
        val actionbar = supportActionBar!!
        actionbar.setTitle(intent.getStringExtra("judul"))
        actionbar.setDisplayHomeAsUpEnabled(true)

        //run render layout
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        @Suppress("DEPRECATION")
        val height = displayMetrics.heightPixels

        //run get var
        code = intent.getStringExtra("code")!!

        // Runs only after `code` is set, so the first image URL is complete.
        home()
    }

    fun home(){
        // Clears text or team rows left by another tab, leaving only the background image visible.
        findViewById<LinearLayout>(R.id.linipage).removeAllViews()
        val link = "$server/kahayapi/info/$code.jpg"
        // Memory and disk caching are both switched off, so each tab switch fetches the image from
        // the server again.
        Glide.with(applicationContext).load(link)
            .apply(RequestOptions.skipMemoryCacheOf(true))
            .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
            .into(findViewById<ImageView>(R.id.bkground))
    }

    fun kerangka(){
        // For code "R1" this loads ".../info/R1White.jpg" and then ".../info/R1Khotbah.txt". The
        // container is not cleared here; `handleTxt` clears it only when the text arrives, so
        // earlier content stays until then.
        val link = "$server/kahayapi/info/${code}White.jpg"
        Glide.with(applicationContext).load(link)
            .apply(RequestOptions.skipMemoryCacheOf(true))
            .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
            .into(findViewById<ImageView>(R.id.bkground))

        val link2 = "$server/kahayapi/info/${code}Khotbah.txt"
        // A fresh task is created on each call because an AsyncTask instance can be executed only
        // once.
        AsyncTxt().execute(link2)
    }

    fun jadwal(){
        val link = "$server/kahayapi/info/${code}White.jpg"
        Glide.with(applicationContext).load(link)
            .apply(RequestOptions.skipMemoryCacheOf(true))
            .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
            .into(findViewById<ImageView>(R.id.bkground))

        val link2 = "$server/kahayapi/info/${code}Jadwal.txt"
        AsyncTxt().execute(link2)
    }

    fun tim(){
        val link = "$server/kahayapi/info/${code}White.jpg"
        Glide.with(applicationContext).load(link)
            .apply(RequestOptions.skipMemoryCacheOf(true))
            .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
            .into(findViewById<ImageView>(R.id.bkground))

        // Unlike the other tabs, this URL passes `code` as the `idgame` query parameter to a
        // script whose reply must be a JSON array.
        val link2 = "$server/kahayapi/GamesTimSelect.php?idgame=$code"
        AsyncTim().execute(link2)
    }

    /**
     * Declared inner so that `onPostExecute` can call the activity's `handleTxt` and `noCon`.
     */
    inner class AsyncTxt: AsyncTask<String, String, String>(){
        /**
         * Reads the whole response body as UTF-8 text. An IOException from connecting or reading
         * yields null, and so does an HTTP error status that makes `inputStream` throw.
         */
        override fun doInBackground(vararg stUrl: String?): String? {
            //Do it in the background
            //Populate the args to url object, make a request to the URL and return a string data

            //First, we create a URL object where the connection would be established
            val url = URL(stUrl[0])

            //Next, we create a client http response
            val client  = url.openConnection() as HttpURLConnection

            try{
                //Next, we connect to the http client
                client.connect()

                val stream = client.inputStream

                // The nested `use` calls close the reader and the stream even when `readText`
                // throws.
                return stream.use { InputStreamReader(it, Charsets.UTF_8).use { reader -> reader.readText() } }

            }catch (e: IOException) {
                return null
            }finally {
                // Runs on both the success and the failure path, so the connection is released
                // either way.
                client.disconnect()
            }


        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            // A null result means the download failed, so the popup is shown instead of content.
            if (result == null) return noCon()

            handleTxt(result)
        }
    }

    /**
     * Replaces everything in the container with a single black 16dp text view holding the
     * downloaded text.
     */
    private fun handleTxt(readtext: String?){
        findViewById<LinearLayout>(R.id.linipage).removeAllViews()

        val teksview  = TextView(this)
        teksview.text = readtext
        teksview.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16.0f)
        teksview.setTextColor(Color.BLACK)
        findViewById<LinearLayout>(R.id.linipage).addView(teksview)
    }

    /**
     * Downloads the same way as `AsyncTxt`, but the result is parsed as JSON.
     */
    inner class AsyncTim: AsyncTask<String, String, String>(){
        override fun doInBackground(vararg stUrl: String?): String? {
            //Do it in the background
            //Populate the args to url object, make a request to the URL and return a string data

            //First, we create a URL object where the connection would be established
            val url = URL(stUrl[0])

            //Next, we create a client http response
            val client  = url.openConnection() as HttpURLConnection

            try{
                //Next, we connect to the http client
                client.connect()

                val stream = client.inputStream

                return stream.use { InputStreamReader(it, Charsets.UTF_8).use { reader -> reader.readText() } }

            }catch (e: IOException) {
                return null
            }finally {
                client.disconnect()
            }


        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            if (result == null) return noCon()

            // Malformed JSON is handled like a failed download. If a key is missing partway
            // through, the rows already added stay on screen.
            try { handleTim(result) } catch (e: JSONException) { noCon() }
        }
    }

    /**
     * Expects the members of each team to come in consecutive entries. A header is added whenever
     * "Tim" differs from the previous entry, so entries ordered A, B, A produce two A headers.
     * Each entry needs the keys Tim, Username, Jabatan, nama and foto, or `getString` throws
     * JSONException.
     */
    private fun handleTim(jsonString: String?) {
        val json = JSONArray(jsonString)
        val cx: Context = this
        // Compared with each entry's Username so that the signed-in user's row can be highlighted.
        val user = MyPreference(cx).user

        val namaNama = arrayOfNulls<TextView>(json.length())
        val namaKelompok = arrayOfNulls<TextView>(json.length())
        val gambar = arrayOfNulls<ImageView>(json.length())
        val linaja = arrayOfNulls<LinearLayout>(json.length())

        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)

        findViewById<LinearLayout>(R.id.linipage).removeAllViews()
        var pasTim = ""
        // Starts at "X", so the first team flips it to "O" and gets green1. Teams A, A, B, C are
        // then coloured green1, green1, green2, green1.
        var pasCor = "X"
        // For an empty array the range 0..-1 is empty, so the container is left blank.
        for (i in 0..(json.length()-1)) {
            val obj = json.getJSONObject(i)
            val tim = obj.getString("Tim")
            val username = obj.getString("Username")
            val jabatan = obj.getString("Jabatan")
            val nama = obj.getString("nama")
            val foto = obj.getString("foto")

            // a new team starts: add its header and switch the alternating colour
            if(pasTim != tim){
                pasTim = tim
                if(pasCor == "X") {
                    pasCor = "O"
                }else{
                    pasCor = "X"
                }
                namaKelompok[i] = TextView(cx)
                namaKelompok[i]!!.layoutParams =
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                namaKelompok[i]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20.0f)
                namaKelompok[i]!!.setTextColor(Color.BLACK)
                namaKelompok[i]!!.text = tim
                namaKelompok[i]!!.setTypeface(null, Typeface.BOLD)
                if (pasCor == "O"){
                    namaKelompok[i]!!.setBackgroundResource(R.color.green1)
                } else {
                    namaKelompok[i]!!.setBackgroundResource(R.color.green2)
                }

                findViewById<LinearLayout>(R.id.linipage).addView(namaKelompok[i])
            }

            //atur layout
            linaja[i] = LinearLayout(cx)
            linaja[i]!!.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
            if (pasCor == "O"){
                linaja[i]!!.setBackgroundResource(R.color.green1)
            } else {
                linaja[i]!!.setBackgroundResource(R.color.green2)
            }
            linaja[i]!!.orientation = LinearLayout.HORIZONTAL

            gambar[i] = ImageView(cx)
            // These sizes are raw pixels, not dp, so the photo's physical size depends on screen
            // density.
            gambar[i]!!.layoutParams = LinearLayout.LayoutParams(100,100)

            // The photo uses Glide's default caching, unlike the uncached background images.
            Glide.with(applicationContext).load("$server/kahayapi/assets/$foto").into(gambar[i]!!)
            linaja[i]!!.addView(gambar[i])

            namaNama[i] = TextView(cx)
            namaNama[i]!!.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            namaNama[i]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f)
            namaNama[i]!!.setTextColor(Color.BLACK)
            // An empty Jabatan shows just the name; otherwise "Budi (Ketua)" style text is shown.
            if(jabatan != "") {
                namaNama[i]!!.text = "$nama ($jabatan)"
            }else{
                namaNama[i]!!.text = nama
            }
            // The later background calls override earlier ones. Team colour is applied first, then
            // blue1 for "Ketua", then yellow for the current user, which wins over both.
            if (pasCor == "O"){
                namaNama[i]!!.setBackgroundResource(R.color.green1)
            } else {
                namaNama[i]!!.setBackgroundResource(R.color.green2)
            }
            if (jabatan == "Ketua"){
                namaNama[i]!!.setBackgroundResource(R.color.blue1)
            }
            if(user == username){
                namaNama[i]!!.setBackgroundColor(Color.YELLOW)
            }
            linaja[i]!!.addView(namaNama[i])

            findViewById<LinearLayout>(R.id.linipage).addView(linaja[i])

        }
    }

    /**
     * Shows a centred popup over the main layout. Its button dismisses the popup only when
     * `cekkoneksi()` returns "O" and otherwise shows a toast. Dismissal always shows "Connected".
     * The failed request is not repeated.
     */
    fun noCon(){
        // inflate the layout of the popup window
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val popupView = inflater.inflate(R.layout.another_view, null)

        val width  = LinearLayout.LayoutParams.WRAP_CONTENT
        val height = LinearLayout.LayoutParams.WRAP_CONTENT

        val popupWindow = PopupWindow(popupView, width, height)

        val closeButton = popupView.findViewById<Button>(R.id.button_popup)

        closeButton.setOnClickListener {
            // Inside this lambda `this` is still the activity, so the preference object is built
            // from the activity context.
            if(MyPreference(this).cekkoneksi() == "O"){
                popupWindow.dismiss()
            }else{
                Toast.makeText(applicationContext, "No Internet Connection", Toast.LENGTH_SHORT).show()
            }
        }

        popupWindow.setOnDismissListener {
            Toast.makeText(applicationContext, "Connected", Toast.LENGTH_SHORT).show()
        }

        // show the popup window
        // which view you pass in doesn't matter, it is only used for the window token
        popupWindow.showAtLocation(findViewById<ConstraintLayout>(R.id.constraintLayout), Gravity.CENTER, 0, 0)
    }

    /**
     * The toolbar's up arrow behaves like the back button; returning true marks the up navigation
     * as handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
