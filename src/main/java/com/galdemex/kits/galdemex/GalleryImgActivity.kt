/*
 * Shows one server-hosted gallery image with its comments and likes, and lets a stored user
 * comment, toggle a like, list likers and download the file. onCreate derives the file name from
 * the intent's image path and uses it as the key in every request. It then starts background tasks
 * that fetch comments and likes, and their replies are parsed on the main thread into views and
 * into the likes/jsonLikee state. Each insert task ignores the reply body and re-runs the matching
 * load, so the screen always ends on what the server reports. Any failed request or unparsable
 * reply opens the noCon popup.
 */
package com.galdemex.kits.galdemex

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.support.v4.content.PermissionChecker
import android.support.v7.app.AppCompatActivity
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide

import ir.mirrajabi.searchdialog.SimpleSearchDialogCompat
import ir.mirrajabi.searchdialog.core.BaseSearchDialogCompat
import ir.mirrajabi.searchdialog.core.SearchResultListener

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date

import kotlinx.android.synthetic.main.activity_gallery_img.*

import org.json.JSONArray
import org.json.JSONException

class GalleryImgActivity : AppCompatActivity() {
    var gv         = GlobalVar()
    var server     = gv.getServer()
    var fname      = ""
    /**
     * "O" means the current user likes this image and "X" means not; handleloadlikee sets it from
     * the server list and a like tap flips it before sending.
     */
    var likes      = "X"
    var user       = ""
    /**
     * Last likes reply, kept so the likers dialog can be built later; until the first load returns
     * it is empty and the dialog lists nothing.
     */
    var jsonLikee  = JSONArray()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gallery_img)
        setSupportActionBar(toolbar)

        val metrics = DisplayMetrics()
        windowManager.getDefaultDisplay().getMetrics(metrics)
        // Screen size in pixels drives the layout: the image gets a third of the height, the
        // comment box nine tenths of the width and the button one tenth, e.g. a width of 1080
        // gives 972 and 108.
        val swidth  = metrics.widthPixels
        val sheight = metrics.heightPixels

        val gambar = intent.getStringExtra("gambar")
        // Download path: "/download" inserted after the first 17 characters of the image path
        var download = intent.getStringExtra("gambar").take(17) + "/download" +
                       intent.getStringExtra("gambar").drop(17)
        // File name is the last "bnyk" characters of the path, e.g. 7 on a path ending "abc.jpg"
        // gives "abc.jpg"; a missing extra defaults to 0, and takeLast(0) yields an empty name.
        fname = gambar.takeLast(intent.getIntExtra("bnyk", 0))
        supportActionBar!!.title = fname
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        Glide.with(applicationContext).load(server + gambar).into(imgvw)
        imgvw.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, sheight / 3)

        val myPreference = MyPreference(this)
        user = myPreference.user

        txtkomen.layoutParams = LinearLayout.LayoutParams(swidth - (swidth / 10), ViewGroup.LayoutParams.WRAP_CONTENT)
        btnsubmit.layoutParams = LinearLayout.LayoutParams(swidth / 10, ViewGroup.LayoutParams.WRAP_CONTENT)
        // The comment entry row appears only when preferences hold a user name.
        if (user != "") {
            linitexkomen.setVisibility(View.VISIBLE)
        } else {
            linitexkomen.setVisibility(View.GONE)
        }
        // Comments and likes load in parallel; their replies may arrive in either order, and each
        // touches only its own views.
        var url = "$server/kahayapi/KommenSelect.php?filename=${URLEncoder.encode(fname, "UTF-8")}"
        AsyncLoadKommen().execute(url)
        url = "$server/kahayapi/LikeeSelect.php?filename=${URLEncoder.encode(fname, "UTF-8")}&likes=O"
        AsyncLoadLikee().execute(url)

        // Formatters are built once and reused on every tap; the date is eight digits and the time
        // holds only digits and colons, which is why they go into the query unencoded.
        val tglFormat = SimpleDateFormat("yyyyMMdd")
        val jamFormat = SimpleDateFormat("HH:mm:ss")
        btnsubmit.setOnClickListener {
            // cekkoneksi() returning "O" means connected; with connection but empty text the tap
            // does nothing.
            if (myPreference.cekkoneksi() == "O") {
                if (txtkomen.getText().toString() != "") {
                    val tanggal = tglFormat.format(Date())
                    val jam = jamFormat.format(Date())
                    url = server + "/kahayapi/KommenInsert.php?filename=" + URLEncoder.encode(fname, "UTF-8") +
                            "&username=" + URLEncoder.encode(user, "UTF-8") +
                            "&tanggal=" + tanggal +
                            "&jam=" + jam +
                            "&komm=" + URLEncoder.encode(txtkomen.getText().toString(), "UTF-8")
                    AsyncInsertKommen().execute(url)
                }
            } else noCon()
        }

        imglikee.setOnClickListener {
            if (myPreference.cekkoneksi() == "O") {
                if (user != "") {
                    // The local flip only picks the value to send; the reload that follows makes
                    // handleloadlikee reset likes and the icon from the server list.
                    likes = if (likes == "O") "X" else "O"
                    url = server + "/kahayapi/LikeeInsert.php?filename=" + URLEncoder.encode(fname, "UTF-8") +
                            "&username=" + URLEncoder.encode(user, "UTF-8") +
                            "&likes=" + likes
                    AsyncInsertLikee().execute(url)
                } else {
                    Toast.makeText(this, "Anda belum login", Toast.LENGTH_SHORT).show()
                }
            } else noCon()
        }

        // Likers are read from jsonLikee at tap time, so the dialog reflects the latest completed
        // likes load; choosing a name just closes it.
        txtlikee.setOnClickListener {
            SimpleSearchDialogCompat(this, "Search", "",
                null, initData(),
                object : SearchResultListener<SearchNama> {
                    override fun onSelected(dialog: BaseSearchDialogCompat<*>,
                                            item: SearchNama, position: Int) {
                        dialog.dismiss()
                    }
                }
            ).show()
        }

        btndownload.setOnClickListener {
            if (MyPreference(this).cekkoneksi() == "O") {
                // Without permission, permision() starts the request and returns "X", so this tap
                // enqueues nothing; a grant replays the tap through onRequestPermissionsResult.
                if (permision() == "O") {
                    val down = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                    val uri = Uri.parse("$server$download")
                    val request = DownloadManager.Request(uri)
                    // The file lands in the public Downloads folder under the same name used as
                    // the server key.
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fname)
                    down.enqueue(request)
                    Toast.makeText(this, "Downloading...", Toast.LENGTH_SHORT).show()
                }
            } else {
                noCon()
            }
        }

    }

    /**
     * Returns "O" only when write access is already granted. On Android M and later a missing
     * grant triggers the runtime request with code 11 and returns "X" at once, because the answer
     * arrives later in a callback; older versions only check the install-time grant.
     */
    fun permision() : String {
        var strpermiso = "X"
        val permissionCheck = ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 11)
            } else {
                strpermiso = "O"
            }
        } else {
            strpermiso = if (PermissionChecker.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                             "O" else "X"
        }
        return strpermiso
    }

    /**
     * Code 11 must match the one used in permision(), or the replay never happens.
     */
    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<out String>,
                                            grantResults: IntArray) {
        // A grant goes on with the download the tap asked for; a denial asks no more.
        if (requestCode == 11 && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) btndownload.performClick()
    }

    /**
     * Each call inflates and centres a new popup over the root layout, so every failed request
     * opens its own. The popup's button re-checks the connection and closes it only once
     * connected, and any dismissal shows the "Connected" toast.
     */
    fun noCon() {
        val layoutInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val customView = layoutInflater.inflate(R.layout.another_view, null)
        val popupWindow = PopupWindow(customView, ConstraintLayout.LayoutParams.WRAP_CONTENT,
            ConstraintLayout.LayoutParams.WRAP_CONTENT
        )
        val btnPopup = customView.findViewById<Button>(R.id.button_popup)
        btnPopup.setOnClickListener {
            if (MyPreference(this).cekkoneksi() == "O"){
                popupWindow.dismiss()
            } else {
                Toast.makeText(applicationContext, "No Internet Connection", Toast.LENGTH_SHORT).show()
            }
        }
        popupWindow.setOnDismissListener {
            Toast.makeText(applicationContext, "Connected", Toast.LENGTH_SHORT).show()
        }
        popupWindow.showAtLocation(
            galleryimg_layout,
            Gravity.CENTER,
            0,
            0
        )
    }

    /**
     * Builds one SearchNama per likes entry from its "nama" field; an empty array gives the empty
     * range 0..-1 and an empty list, and an entry without "nama" throws JSONException.
     */
    private fun initData() : ArrayList<SearchNama> {
        var items = ArrayList<SearchNama>()
        for (i in 0..(jsonLikee.length() - 1)) {
            val obj = jsonLikee.getJSONObject(i)
            items.add(SearchNama(obj.getString("nama")))
        }
        return items
    }

    /**
     * Runs a GET off the main thread and reads the whole body as text; an IOException yields null,
     * and the connection is closed in every case. onPostExecute runs on the main thread, where a
     * null reply or bad JSON opens the popup.
     */
    inner class AsyncLoadKommen : AsyncTask<String, String, String>() {
        override fun doInBackground(vararg url: String?): String? {
            val connection = URL(url[0]).openConnection() as HttpURLConnection
            try {
                connection.connect()
                return connection.inputStream.use { it.reader().use{ reader -> reader.readText() } }
            } catch (e: IOException) {
                return null
            } finally {
                connection.disconnect()
            }
        }
        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            if (result == null) return noCon()
            try { handleloadkommen(result) } catch (e: JSONException) { noCon() }
        }
    }

    /**
     * Same request shape as AsyncLoadKommen, but the reply feeds handleloadlikee.
     */
    inner class AsyncLoadLikee : AsyncTask<String, String, String>() {
        override fun doInBackground(vararg url: String?): String? {
            val connection = URL(url[0]).openConnection() as HttpURLConnection
            try {
                connection.connect()
                return connection.inputStream.use { it.reader().use{ reader -> reader.readText() } }
            } catch (e: IOException) {
                return null
            } finally {
                connection.disconnect()
            }
        }
        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            if (result == null) return noCon()
            try { handleloadlikee(result) } catch (e: JSONException) { noCon() }
        }
    }

    /**
     * The reply only has to be non-null; it is never parsed, so no JSONException handling is
     * needed here.
     */
    inner class AsyncInsertKommen : AsyncTask<String, String, String>() {
        override fun doInBackground(vararg url: String?): String? {
            val connection = URL(url[0]).openConnection() as HttpURLConnection
            try {
                connection.connect()
                return connection.inputStream.use { it.reader().use{ reader -> reader.readText() } }
            } catch (e: IOException) {
                return null
            } finally {
                connection.disconnect()
            }
        }
        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            if (result == null) return noCon()
            handleinsertkommen(result)
        }
    }

    /**
     * Same as AsyncInsertKommen, but success triggers a likes reload.
     */
    inner class AsyncInsertLikee : AsyncTask<String, String, String>() {
        override fun doInBackground(vararg url: String?): String? {
            val connection = URL(url[0]).openConnection() as HttpURLConnection
            try {
                connection.connect()
                return connection.inputStream.use { it.reader().use{ reader -> reader.readText() } }
            } catch (e: IOException) {
                return null
            } finally {
                connection.disconnect()
            }
        }
        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            if (result == null) return noCon()
            handleinsertlikee(result)
        }
    }

    /**
     * Rebuilds the whole comment list, one vertical block per entry: a horizontal header with
     * avatar and name, date and time, then the comment text. Blocks alternate green1 and green2 by
     * index parity, and the count label shows the array length.
     */
    private fun handleloadkommen(result: String?) {
        val jsonArray = JSONArray(result)
        val linKon = arrayOfNulls<LinearLayout>(jsonArray.length())
        val linKom = arrayOfNulls<LinearLayout>(jsonArray.length())
        val imgKom = arrayOfNulls<ImageView>(jsonArray.length())
        val txtNam = arrayOfNulls<TextView>(jsonArray.length())
        val txtKom = arrayOfNulls<TextView>(jsonArray.length())
        txtcommen.text = jsonArray.length().toString() + " Comments"
        // Clearing first keeps a reload after an insert from appending duplicates.
        linikomen.removeAllViews()
        for (i in 0..jsonArray.length() - 1){
            val jsonObject = jsonArray.getJSONObject(i)
            val nama = jsonObject.getString("nama")
            val foto = jsonObject.getString("foto")
            val komm = jsonObject.getString("Komm")
            // Reorders a year-month-day string by position, taking indices 0-3 as the year, 5-6 as
            // the month and 8 onward as the day, so "yyyy-mm-dd" becomes "dd/mm/yyyy".
            val tgl = jsonObject.getString("Tanggal").substring(8) + "/" +
                      jsonObject.getString("Tanggal").substring(5, 7) + "/" +
                      jsonObject.getString("Tanggal").substring( 0, 4  )
            val jam = jsonObject.getString("Jam")
            val iwek = i % 2
            linKon[i] = LinearLayout(this)
            linKon[i]!!.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            linKon[i]!!.orientation = LinearLayout.VERTICAL
            if (iwek == 0) linKon[i]!!.setBackgroundResource(R.color.green1) else linKon[i]!!.setBackgroundResource(R.color.green2)
            linKom[i] = LinearLayout(this)
            linKom[i]!!.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            linKom[i]!!.orientation = LinearLayout.HORIZONTAL
            imgKom[i] = ImageView(this)
            // The avatar is 60 pixels and the name text adds 5 pixels of padding, so the 65-pixel
            // padding on the comment text lines it up under the name.
            imgKom[i]!!.layoutParams = LinearLayout.LayoutParams(60, 60)
            // An empty photo field falls back to the bundled default image; otherwise the photo is
            // fetched from the server's assets path.
            if (foto == "") Glide.with(applicationContext).load(R.drawable.defimg).into(imgKom[i]!!)
                       else Glide.with(applicationContext).load(server + "/kahayapi/assets/" + foto).into(imgKom[i]!!)
            linKom[i]!!.addView(imgKom[i])
            txtNam[i] = TextView(this)
            txtNam[i]!!.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            txtNam[i]!!.text = nama + "  -  " + tgl + " " + jam
            txtNam[i]!!.setPadding(5, 0, 0, 0)
            txtNam[i]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16F)
            txtNam[i]!!.setTextColor(Color.BLACK)
            if (iwek == 0) txtNam[i]!!.setBackgroundResource(R.color.green1) else txtNam[i]!!.setBackgroundResource(R.color.green2)
            linKom[i]!!.addView(txtNam[i])
            linKon[i]!!.addView(linKom[i])
            txtKom[i] = TextView(this)
            txtKom[i]!!.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            txtKom[i]!!.text = komm
            txtKom[i]!!.setPadding(65, 0, 0, 0)
            txtKom[i]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16F)
            txtKom[i]!!.setTextColor(Color.BLACK)
            if (iwek == 0) txtKom[i]!!.setBackgroundResource(R.color.green1) else txtKom[i]!!.setBackgroundResource(R.color.green2)
            linKon[i]!!.addView(txtKom[i])
            linikomen.addView(linKon[i])
        }
    }

    /**
     * Stores the reply for the likers dialog and shows the entry count. It then resets to unliked
     * and scans for the first entry whose Username equals the current user. Only that entry
     * counts: the icon becomes liked if its Likes is "O", and the loop stops there either way.
     */
    private fun handleloadlikee(result: String?) {
        val jsonArray = JSONArray(result)
        jsonLikee = JSONArray(result)
        txtlikee.text = jsonArray.length().toString() + " Likes"
        likes = "X"
        imglikee.setImageResource(R.drawable.ic_unlike)
        for (i in 0..jsonArray.length() - 1) {
            val jsonObject = jsonArray.getJSONObject(i)
            val uname = jsonObject.getString("Username")
            val likee = jsonObject.getString("Likes")
            if (user == uname) {
                if (likee == "O") {
                    likes = "O"
                    imglikee.setImageResource(R.drawable.ic_like)
                }
                break
            }
        }
    }

    /**
     * Clears the input and reloads comments so the new one shows as the server stored it.
     */
    private fun handleinsertkommen(result: String?) {
        txtkomen.setText("")
        val url = server + "/kahayapi/KommenSelect.php?filename=" + URLEncoder.encode(fname, "UTF-8")
        AsyncLoadKommen().execute(url)
    }

    /**
     * Reloading likes makes the count and the icon follow the server's state rather than the local
     * flip.
     */
    private fun handleinsertlikee(result: String?) {
        val url = server + "/kahayapi/LikeeSelect.php?filename=" + URLEncoder.encode(fname, "UTF-8") + "&likes=O"
        AsyncLoadLikee().execute(url)
    }

    /**
     * The toolbar's Up arrow acts as Back, and returning true marks it handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
