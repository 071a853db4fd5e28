/*
 * Plays one server-hosted video and shows its comments and likes, which it fetches from PHP
 * endpoints on the base server URL. onCreate reads the video path from the intent, starts
 * playback, wires the buttons and fires two background loads. Each network call is an AsyncTask
 * that returns the raw body or null; on the main thread, null or bad JSON opens the no-connection
 * popup, and any other reply goes to a handle* method. After inserting a comment or a like, the
 * matching list is fetched again, so the screen always shows what the server returned rather than
 * local edits.
 */
package com.galdemex.kits.galdemex

import android.app.DownloadManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.support.v4.content.ContextCompat
import android.support.v4.content.PermissionChecker
import android.support.v7.app.AppCompatActivity
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.MediaController
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide

import ir.mirrajabi.searchdialog.SimpleSearchDialogCompat
import ir.mirrajabi.searchdialog.core.SearchResultListener

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date

import kotlinx.android.synthetic.main.activity_video.*

import org.json.JSONArray
import org.json.JSONException

@Suppress("NAME_SHADOWING")
class VideoActivity : AppCompatActivity() {

    var gv = GlobalVar()
    /**
     * Base URL that every endpoint, media path and avatar path is appended to.
     */
    var server = gv.server
    /**
     * Short file name taken from the tail of the intent's video path; it is the key every endpoint
     * is queried with and the name a download is saved under.
     */
    var fname = ""
    /**
     * "O" means the current user likes this video and "X" means not; handleloadlikee resets it
     * from the server after every like load.
     */
    var likes = "X"
    /**
     * Empty when nobody is logged in, which hides the comment row and blocks liking.
     */
    var user = ""
    /**
     * Last like list from the server, kept so the search dialog on the like count can list the
     * names.
     */
    var jsonLikee = JSONArray()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        val dm = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(dm)
        val screenWidth = dm.widthPixels
        // Splits the width 90/10 between the comment box and the send button, e.g. a 1080 px
        // screen gives 972 px and 108 px.
        val linearParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        linearParams.width = screenWidth - screenWidth/10
        txtkomen.layoutParams = linearParams
        val linearParamsB = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        linearParamsB.width = screenWidth/10
        btnsubmit.layoutParams = linearParamsB
        val infovideo = intent?.extras!!.getString("video")
        // The intent's "bnyk" count of trailing characters is the file name, e.g.
        // "videos/clip.mp4" with bnyk 8 gives "clip.mp4".
        fname = infovideo!!.takeLast(intent?.extras!!.getInt("bnyk"))
        actionBar!!.title = fname
        actionBar.setDisplayHomeAsUpEnabled(true)

        val mypreference = MyPreference(this)
        user = mypreference.user!!
        videoView.setVideoPath(server+infovideo)
        val mediaController = MediaController(this)
        mediaController.setAnchorView(videoView)
        videoView.setMediaController(mediaController)
        videoView.setMediaController(MediaController(this))
        videoView.start()
        if(user!="") {
            linitexkomen.visibility = View.VISIBLE
        }else{
            linitexkomen.visibility = View.GONE
        }
        // Both lists load in parallel on start; likes=O asks only for rows that count as likes.
        val url = "$server/kahayapi/KommenSelect.php?filename="+ URLEncoder.encode(fname, "UTF-8")
        AsyncLoadKommen().execute(url)
        val url2 = "$server/kahayapi/LikeeSelect.php?filename="+ URLEncoder.encode(fname, "UTF-8") +"&likes=O"
        AsyncLoadLikee().execute(url2)

        // The comment insert sends the date as yyyyMMdd and the time as HH:mm:ss, both from the
        // device clock at tap time.
        var tgldse = SimpleDateFormat("yyyyMMdd")
        var jamdse = SimpleDateFormat("HH:mm:ss")

        // AKSI KETIKA BUTTON DIKLIK
        btnsubmit.setOnClickListener{
            // cekkoneksi returns "O" when online; otherwise the popup is shown and nothing is
            // sent.
            if(mypreference.cekkoneksi()=="O") {
                val url = "$server/kahayapi/KommenInsert.php?filename=" + URLEncoder.encode(this.fname, "UTF-8") +
                        "&username=" + URLEncoder.encode(this.user, "UTF-8") +
                        "&tanggal=" + tgldse.format(Date())+
                        "&jam=" + jamdse.format(Date())+
                        "&komm=" + URLEncoder.encode(txtkomen.text.toString(), "UTF-8")
                AsyncInsertKommen().execute(url)
            }else{
                noCon()
            }
        }

        imglikee.setOnClickListener {
            if(mypreference.cekkoneksi()=="O") {
                if (user!="") {
                    // The flag flips before the request, so the server gets the new state; the
                    // reload in handleinsertlikee then sets it and the icon from the server's
                    // list.
                    likes = if (likes == "O") "X" else "O"
                    val urll = "$server/kahayapi/LikeeInsert.php?filename=" + URLEncoder.encode(this.fname, "UTF-8") +
                            "&username=" + URLEncoder.encode(this.user, "UTF-8") +
                            "&likes=" + likes
                    AsyncInsertLikee().execute(urll)
                } else {
                    Toast.makeText(this@VideoActivity, "Anda belum login", Toast.LENGTH_SHORT).show()
                }
            }else{
                noCon()
            }
        }

        txtlikee.setOnClickListener {
            // The dialog lists the names held in jsonLikee at tap time and just closes when one is
            // picked.
            val searchDialogs = SimpleSearchDialogCompat(this@VideoActivity, "Search", "",null, initData(), SearchResultListener<SearchNama> { dialog, item, position ->
                dialog.dismiss()
            })
            searchDialogs.show()
        }

        btndownload.setOnClickListener {
            if(MyPreference(this@VideoActivity).cekkoneksi()=="O") {
                // On Android M and later without the permission, permision starts a request and
                // returns "X", so this tap does nothing and onRequestPermissionsResult repeats the
                // click once access is granted.
                val cekper = permision()
                if (cekper == "O") {
                    val downloadManager = this@VideoActivity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                    val uri = Uri.parse(server+infovideo)
                    val request = DownloadManager.Request(uri)
                    // The file is saved under fname in the public Downloads folder, and the system
                    // DownloadManager carries on with it outside this activity.
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fname)
                    downloadManager.enqueue(request)
                    Toast.makeText(this@VideoActivity, "Downloading...", Toast.LENGTH_SHORT).show()
                }
            }else{
                noCon()
            }
        }
    }

    /**
     * Returns "O" only when external storage writing is already allowed. Below Android M no
     * request is made, so a missing permission just returns "X". Request code 11 must match the
     * one checked in onRequestPermissionsResult.
     */
    fun permision():String{
        var oke = "X"
        val permissionCheck = ContextCompat.checkSelfPermission(this@VideoActivity,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), 11)
            } else {
                oke = "O"
            }
        } else {
            oke = if (PermissionChecker.checkSelfPermission(this@VideoActivity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) "O" else "X"
        }
        return oke
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // A grant goes on with the download the tap asked for; a denial asks no more.
        if (requestCode == 11 && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) btndownload.performClick()
    }

    /**
     * Creates a fresh popup on each call, so several failures can stack several popups. Its button
     * only closes the popup once cekkoneksi reports a connection; tapping it while offline just
     * shows a toast.
     */
    fun noCon(){
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val customView = inflater.inflate(R.layout.another_view,null)
        val popupWindow = PopupWindow(customView,LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)
        // Set click listener for popup window's button
        val buttonPopup = customView.findViewById<Button>(R.id.button_popup)
        buttonPopup.setOnClickListener{
            if(MyPreference(this@VideoActivity).cekkoneksi()=="O") {
                popupWindow.dismiss()
            }else{
                Toast.makeText(applicationContext, "No Internet Connection", Toast.LENGTH_SHORT).show()
            }
        }
        popupWindow.setOnDismissListener {
            // Show a toast when popup window dismissed
            Toast.makeText(applicationContext,"Connected",
                    Toast.LENGTH_SHORT).show()
        }
        popupWindow.showAtLocation(video_layout, Gravity.CENTER,0,0)
    }

    /**
     * Builds the search dialog items from the "nama" field of each like row, in server order; it
     * is empty until the first like load succeeds.
     */
    private fun initData(): ArrayList<SearchNama> {
        val items = ArrayList<SearchNama>()
        var i = 0
        while (i < jsonLikee.length()) {
            val punyaNamax = jsonLikee.getJSONObject(i)
            items.add(SearchNama(punyaNamax.getString("nama")))
            i++
        }
        return items
    }

    /**
     * Fetches the comment list as one string off the main thread; any IOException turns into null,
     * and the connection is closed in every case.
     */
    inner class AsyncLoadKommen : AsyncTask<String, String, String>(){
        override fun doInBackground(vararg url: String?): String? {
            var urlConnection : HttpURLConnection? = null
            try {
                val requestURL = URL(url[0])
                urlConnection = requestURL.openConnection() as HttpURLConnection
                urlConnection.connect()
                val inputStream = urlConnection.inputStream
                return inputStream.bufferedReader().use{it.readText()}
            } catch (e: IOException) {
                return null
            } finally{
                urlConnection?.disconnect()
            }

        }
        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            // Null means the request failed, and a JSONException means the body was not the
            // expected array; both show the popup instead of touching the list.
            if (result == null) return noCon()
            try { handleloadkommen(result) } catch (e: JSONException) { noCon() }
        }

    }

    /**
     * Same fetch pattern as AsyncLoadKommen, but the body goes to handleloadlikee.
     */
    inner class AsyncLoadLikee : AsyncTask<String, String, String>(){
        override fun doInBackground(vararg url: String?): String? {
            var urlConnection : HttpURLConnection? = null
            try {
                val requestURL = URL(url[0])
                urlConnection = requestURL.openConnection() as HttpURLConnection
                urlConnection.connect()
                val inputStream = urlConnection.inputStream
                return inputStream.bufferedReader().use{it.readText()}
            } catch (e: IOException) {
                return null
            } finally{
                urlConnection?.disconnect()
            }

        }
        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            if (result == null) return noCon()
            try { handleloadlikee(result) } catch (e: JSONException) { noCon() }
        }

    }

    /**
     * Sends the new comment; the reply body is not read, only whether it arrived.
     */
    inner class AsyncInsertKommen : AsyncTask<String, String, String>(){
        override fun doInBackground(vararg url: String?): String? {
            var urlConnection : HttpURLConnection? = null
            try {
                val requestURL = URL(url[0])
                urlConnection = requestURL.openConnection() as HttpURLConnection
                urlConnection.connect()
                val inputStream = urlConnection.inputStream
                return inputStream.bufferedReader().use{it.readText()}
            } catch (e: IOException) {
                return null
            } finally{
                urlConnection?.disconnect()
            }

        }
        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            if (result == null) return noCon()
            // A non-null reply, whatever it holds, clears the box and reloads the comments.
            handleinsertkommen(result)
        }

    }

    /**
     * Sends the toggled like state; as with comments, only a non-null reply matters and it
     * triggers a reload.
     */
    inner class AsyncInsertLikee : AsyncTask<String, String, String>(){
        override fun doInBackground(vararg url: String?): String? {
            var urlConnection : HttpURLConnection? = null
            try {
                val requestURL = URL(url[0])
                urlConnection = requestURL.openConnection() as HttpURLConnection
                urlConnection.connect()
                val inputStream = urlConnection.inputStream
                return inputStream.bufferedReader().use{it.readText()}
            } catch (e: IOException) {
                return null
            } finally{
                urlConnection?.disconnect()
            }

        }
        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            if (result == null) return noCon()
            handleinsertlikee(result)
        }

    }

    /**
     * Rebuilds the whole comment list from a JSON array of objects with nama, foto, Komm, Tanggal
     * and Jam. Each row is a vertical layout holding a horizontal header (avatar plus name and
     * time) above the comment text.
     */
    private fun handleloadkommen(json: String?) {
        val jArray = JSONArray(json)
        val linearListBaris = arrayOfNulls<LinearLayout>(jArray.length())
        val linearListKolo1 = arrayOfNulls<LinearLayout>(jArray.length())
        val imagelist = arrayOfNulls<ImageView>(jArray.length())
        val txtlistnama = arrayOfNulls<TextView>(jArray.length())
        val txtlistkomen = arrayOfNulls<TextView>(jArray.length())

        txtcommen.text = jArray.length().toString() + " Comments"
        // Clearing first keeps a reload after an insert from adding a second copy of every
        // comment.
        linikomen.removeAllViews()
        for (i in 0 until jArray.length()) {
            val jb = jArray.getJSONObject(i)
            val unama = jb.getString("nama")
            val ufoto = jb.getString("foto")
            val ukomen = jb.getString("Komm")
            // Reorders a date shaped yyyy-MM-dd into dd/MM/yyyy; substring(8) keeps everything
            // from index 8 on, so any trailing part stays with the day.
            val utgl = jb.getString("Tanggal").substring(8)+"/"+jb.getString("Tanggal").substring(5, 7)+"/"+jb.getString("Tanggal").substring(0, 4)
            val ujam = jb.getString("Jam")

            linearListBaris[i] = LinearLayout(this)
            linearListBaris[i]!!.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
            linearListBaris[i]!!.orientation = LinearLayout.VERTICAL
            // Even and odd rows alternate between two greens, and the same parity colours the text
            // views so each row reads as one block.
            if (i % 2 == 0) {
                linearListBaris[i]!!.setBackgroundResource(R.color.green1)
            } else {
                linearListBaris[i]!!.setBackgroundResource(R.color.green2)
            }

            linearListKolo1[i] = LinearLayout(this@VideoActivity)
            linearListKolo1[i]!!.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
            linearListKolo1[i]!!.orientation = LinearLayout.HORIZONTAL

            // Avatar size in raw pixels, not dp, so it looks smaller on denser screens.
            val linearParams = LinearLayout.LayoutParams(60, 60)
            imagelist[i] = ImageView(this@VideoActivity)
            imagelist[i]!!.layoutParams = linearParams
            // An empty foto field falls back to the bundled default image; otherwise the avatar
            // loads from the server's assets folder.
            if(ufoto == ""){
                Glide.with(applicationContext).load(R.drawable.defimg).into(imagelist[i]!!)
            }else {
                Glide.with(applicationContext).load(server + "/kahayapi/assets/" + ufoto).into(imagelist[i]!!)
            }
            linearListKolo1[i]!!.addView(imagelist[i])

            txtlistnama[i] = TextView(this)
            txtlistnama[i]!!.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            txtlistnama[i]!!.text = unama+ "  -  "+utgl+" "+ujam
            txtlistnama[i]!!.setPadding(5, 0, 0, 0)
            txtlistnama[i]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16F)
            txtlistnama[i]!!.setTextColor(Color.BLACK)
            if (i % 2 == 0) {
                txtlistnama[i]!!.setBackgroundResource(R.color.green1)
            } else {
                txtlistnama[i]!!.setBackgroundResource(R.color.green2)
            }
            linearListKolo1[i]!!.addView(txtlistnama[i])
            linearListBaris[i]!!.addView(linearListKolo1[i])

            txtlistkomen[i] = TextView(this@VideoActivity)
            txtlistkomen[i]!!.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            txtlistkomen[i]!!.text = ukomen
            // The 65 px left inset is the 60 px avatar plus the name's 5 px padding, so the
            // comment text lines up under the name.
            txtlistkomen[i]!!.setPadding(65, 0, 0, 0)
            txtlistkomen[i]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16F)
            txtlistkomen[i]!!.setTextColor(Color.BLACK)
            if (i % 2 == 0) {
                txtlistkomen[i]!!.setBackgroundResource(R.color.green1)
            } else {
                txtlistkomen[i]!!.setBackgroundResource(R.color.green2)
            }
            linearListBaris[i]!!.addView(txtlistkomen[i])

            linikomen.addView(linearListBaris[i])
        }
    }

    /**
     * Shows the like count, stores the list for the search dialog, and sets the like flag and icon
     * for the current user. The flag and icon start as not liked, and only a row whose Username
     * equals user with Likes "O" switches them on.
     */
    private fun handleloadlikee(json: String?) {
        val jArraya = JSONArray(json)
        jsonLikee = JSONArray(json)
        txtlikee.text = jArraya.length().toString() +" Likes"
        likes = "X"
        imglikee.setImageResource(R.drawable.ic_unlike)
        for (i in 0 until jArraya.length()) {
            val punyaNama = jArraya.getJSONObject(i)
            val unamax = punyaNama.getString("Username")
            val liked = punyaNama.getString("Likes")
            if (user == unamax) {
                if (liked == "O") {
                    likes = "O"
                    imglikee.setImageResource(R.drawable.ic_like)
                }
                // Stops at the first row for this user, so only that row decides the state.
                break
            }
        }
    }

    /**
     * Clears the box only after the server replied, so a failed send leaves the text to try again.
     */
    private fun handleinsertkommen(json: String?) {
        txtkomen.setText("")
        val url = "$server/kahayapi/KommenSelect.php?filename="+ URLEncoder.encode(fname, "UTF-8")
        AsyncLoadKommen().execute(url)
    }

    /**
     * Fetches the like list again so the count, flag and icon match the server after the toggle.
     */
    private fun handleinsertlikee(json: String?) {
        val url = "$server/kahayapi/LikeeSelect.php?filename="+ URLEncoder.encode(fname, "UTF-8") +"&likes=O"
        AsyncLoadLikee().execute(url)
    }
    /**
     * Makes the toolbar's up arrow behave like the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
