/*
 * Runs the app's home screen: a navigation drawer, an image pager that advances on its own, and
 * announcement, confirmation and schedule lists, all built from JSON arrays fetched with HTTP GET.
 * load() reads MyPreference.cekkoneksi() and the stored user, then starts one AsyncTask per
 * endpoint; each task reads the whole response on a background thread and passes it to a handle
 * method on the UI thread, which builds rows of LinearLayout, TextView and Button views in code.
 * Some handlers start further tasks, so results arrive in chains: login leads to the confirmation
 * and combined schedule lists, a saved confirmation reloads both lists, and the schedule list
 * pulls in team and singer rows. A null response or a JSONException leads to noCon(), whose popup
 * retries load() once the connection check passes again. The state these steps share is the
 * slideshow page counter and its Timer, the version string versi, and the profile fields held in
 * MyPreference.
 */
package com.galdemex.kits.galdemex

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.NavigationView
import android.support.v4.view.GravityCompat
import android.support.v4.view.ViewPager
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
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
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Timer
import java.util.TimerTask


import kotlinx.android.synthetic.main.activity_main.*

import org.json.JSONArray
import org.json.JSONException

/**
 * Handles its own drawer clicks through onNavigationItemSelected. Every action that needs the
 * network first re-reads cekkoneksi() and calls noCon() when the result is not "O".
 */
class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    /**
     * gv is read only while the activity object is built: server and key below take its values
     * then, and every URL and decryption in this class uses those two fields.
     */
    var gv: GlobalVar = GlobalVar()

    /**
     * Assigned in handleslide from the parsed image paths, and replaced by a new adapter each time
     * the slideshow feed is handled.
     */
    lateinit var adapter: PageView
    lateinit var dots: Array<ImageView>
    /**
     * Assigned in handleslide just before updatePage runs, because the timer's runnable pages
     * through it; updatePage depends on that assignment having happened.
     */
    lateinit var mPager: ViewPager
    /**
     * Index of the next slide the timer will show. updatePage's runnable advances it, and the
     * pager's onPageSelected listener sets it to the visible page after a swipe.
     */
    var currentPage:Int = 0
    /**
     * Created only by updatePage. The isInitialized checks there and in onDestroy allow it to stay
     * unset when no slideshow has ever loaded.
     */
    lateinit var timer: Timer
    var server:String = gv.server
    /**
     * Passed with every CryptLib.decryptCipherTextWithRandomIV call in handlelogin, both for the
     * server's password and for the stored password and display name.
     */
    var key:String = gv.key
    /**
     * Filled by handleversion with the last row's path and read by the menu_update item, so it
     * stays empty until the version response has been handled.
     */
    var versi:String = ""

    /**
     * Both values are in milliseconds: the slideshow waits 3000 ms before its first page change,
     * then changes page every 3000 ms.
     */
    var DELAY_MS:Long =3000
    var PERIOD_MS:Long =3000

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The toolbar has to be the support action bar before load() builds the
        // ActionBarDrawerToggle against it.
        val toolbar : Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        load()
    }

    /**
     * Runs from onCreate, from the refresh menu item and from the noCon popup's button, so it can
     * run many times. The list handlers it reaches through its requests clear their containers
     * before adding rows; the drawer toggle and the refresh-button listener are set again on each
     * call.
     */
    fun load(){
        val toggle = ActionBarDrawerToggle(
            this, drawer_layout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)

        // syncState() after the listener is added makes the drawer icon match the drawer's current
        // open or closed state.
        drawer_layout.addDrawerListener(toggle)
        toggle.syncState()

        nav_view.setNavigationItemSelectedListener(this)

        // Profile name and photo sit in the first header view of the NavigationView, while the
        // Login/Logout entry is a menu item of the same view.
        var navView = findViewById<NavigationView>(R.id.nav_view)
        var navHeaderView = navView.getHeaderView(0)
        var fotoView = navHeaderView.findViewById<ImageView>(R.id.fProfil)
        var namaView = navHeaderView.findViewById<TextView>(R.id.lnama)
        var navViewMenu = findViewById<NavigationView>(R.id.nav_view)
        var menuLogout = navViewMenu.menu.findItem(R.id.nav_logout)
        var myPreference = MyPreference(this)
        // cekkoneksi() returns a string; every branch here, and every click check in this class,
        // compares it with "O" before sending a request.
        var online = myPreference.cekkoneksi()
        var user = myPreference.user

        // The three public feeds need no user. SlideShow.php is asked with type SS for pager
        // images, PU for announcement rows and VE for the version string. The tasks run
        // independently and can finish in any order.
        if(online == "O"){
            //ss
            var serverS = server + "/kahayapi/SlideShow.php?type=" + "SS"
            // A null result opens the reconnect popup; otherwise handleslide fills the pager and
            // starts the timer.
            val asyncSlideshow = AsyncSlideshow()
            asyncSlideshow.execute(serverS)

            //pa
            serverS = server + "/kahayapi/SlideShow.php?type=" + "PU"
            // handleumum replaces the rows in linepengumuman.
            val asyncPengumuman = AsyncPengumuman()
            asyncPengumuman.execute(serverS)

            //ve
            serverS = server + "/kahayapi/SlideShow.php?type=" + "VE"
            // handleversion may show an update dialog that finishes the activity whichever button
            // is chosen.
            val asyncVersion = AsyncVersion()
            asyncVersion.execute(serverS)
        }

        // An empty stored user means nobody is signed in. Otherwise the profile lookup decides
        // whether the stored session is kept or cleared.
        if(user != "") {
            if (online == "O") {
                // linekoneksi is emptied only when a request goes out; with no connection, neither
                // branch changes the layout.
                linekoneksi.removeAllViews()
                //login
                var serverS = server + "/kahayapi/ProfilSelect.php?" + "username=" + user
                // handlelogin compares the returned password with the stored one and either fills
                // the profile and lists or signs the user out.
                val asyncLogin = AsyncLogin()
                asyncLogin.execute(serverS)

                // The user sprusr also gets the TugasWLSelect.php list for the current date, which
                // handlesuper draws into linespr.
                if (user == "sprusr"){
                    // The pattern yyyyMMdd yields eight digits with no separators, the same shape
                    // the handlers produce by removing dashes from Tanggal.
                    val current = SimpleDateFormat("yyyyMMdd")
                    val now = Date()
                    serverS = server + "/kahayapi/TugasWLSelect.php?" + "oprtg=" + "GT" + "&konfirmasi=" + "O" + "&idpelayanan=WL&tanggal=" + current.format(now)
                    val asyncSuper = AsyncSuper()
                    asyncSuper.execute(serverS)
                }
            }
        }else {
            // Signed out and online: show the pager, blank the header name, wipe every cached
            // profile field and both task lists, show the default avatar and set the drawer entry
            // to Login, which onNavigationItemSelected reads to choose between login and logout.
            if (online == "O") {
                linekoneksi.removeAllViews()
                pager.visibility = (View.VISIBLE)
                namaView.text = ""
                myPreference.nama = ""
                myPreference.foto = ""
                myPreference.tgll = ""
                myPreference.pwdd = ""
                myPreference.inpt = ""
                linekonf.removeAllViews()
                linejadwal.removeAllViews()

                Glide.with(applicationContext)
                    .load(R.drawable.defimg)
                    .into(fotoView)

                menuLogout.setTitle("Login")
            }
        }

        // The nullable lookup leaves brecon optional in the layout; when the button exists, it
        // opens the reconnect popup.
        val brefreshtoolbar:Button? = findViewById(R.id.brecon)
        brefreshtoolbar?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                noCon()
            }
        })
    }

    /**
     * Builds a fresh PopupWindow from another_view on each call, sized to its content and centred
     * over root_layout. Its button re-runs cekkoneksi() and only dismisses the popup and calls
     * load() when the result is "O"; otherwise it shows a toast and the popup stays open.
     */
    fun noCon(){
        val mInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater
        val mView = mInflater!!.inflate(R.layout.another_view, null)
        val mPopupWindow = PopupWindow(
                mView,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        )

        // mainTextView is looked up but never given text, so the popup shows whatever another_view
        // defines.
        val mainTextView = mView.findViewById<TextView>(R.id.text_view)
        // Get a reference for the custom view close button
        val closeButton = mView.findViewById<Button>(R.id.button_popup)

        closeButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Check online connection
                val myPreference = MyPreference(this@MainActivity)
                var online = myPreference.cekkoneksi()
                // Dismissing first fires the onDismiss toast below, then load() starts every
                // request again.
                if (online == "O") {
                    // Dismiss the popup window
                    mPopupWindow.dismiss()

                    load()
                } else {
                    // No internet connection
                    Toast.makeText(applicationContext, "No Internet Connection", Toast.LENGTH_SHORT).show()
                }
            }
        })

        // The listener fires on any dismissal of this popup, so the toast appears however the
        // popup closes.
        mPopupWindow.setOnDismissListener(object : PopupWindow.OnDismissListener {
            override fun onDismiss() {
                // Do some action when the popup window dismiss
                Toast.makeText(applicationContext, "Connected", Toast.LENGTH_SHORT).show()
            }
        })

        // Finally, show the popup window on app
        mPopupWindow.showAtLocation(
                root_layout, // Location to display popup window
                Gravity.CENTER, // Exact position of layout to display popup
                0, // X offset
                0 // Y offset
        )
    }

    /**
     * Advances mPager every PERIOD_MS. The runnable resets currentPage to 0 when it equals len,
     * then shows that page and increments the counter: with len 3 the pages run 0, 1, 2, and the
     * tick that finds currentPage at 3 resets it and shows 0 again. The Timer thread never touches
     * views itself; it posts the runnable to handler, which belongs to the calling thread, the UI
     * thread when handleslide calls this.
     */
    fun updatePage(len: Int) {
        // Create a handler for updating the page
        val handler = Handler()
        val update = Runnable {
            if (currentPage == len) {
                currentPage = 0
            }
            // setCurrentItem receives the value from before the increment, and true makes the
            // change a smooth scroll.
            mPager.setCurrentItem(currentPage++, true)
        }
        // A reload replaces the running timer instead of adding one
        if (::timer.isInitialized) timer.cancel()
        // A new Timer is needed here because a cancelled java.util.Timer accepts no further tasks.
        timer = Timer()
        // Switch the page on the UI thread at every tick
        timer.schedule(object : TimerTask() {
            override fun run() {
                // Posting to handler moves the page change from the Timer's background thread onto
                // the thread that owns the views.
                handler.post(update)
            }
        }, DELAY_MS, PERIOD_MS)
    }

    /**
     * Cancelling stops the timer thread, so it no longer posts page changes for this activity
     * after it is destroyed.
     */
    override fun onDestroy() {
        if (::timer.isInitialized) timer.cancel()
        super.onDestroy()
    }

    /**
     * Every task below has the same shape: doInBackground opens params[0], reads the whole body as
     * UTF-8 text inside use blocks that close the reader and the stream, returns null on
     * IOException and disconnects in finally. onPostExecute runs on the UI thread and, here,
     * passes the text to handleslide.
     */
    inner class AsyncSlideshow() : AsyncTask<String, String, String>(){
        override fun doInBackground(vararg params: String): String? {
            var connect: HttpURLConnection

            val url: URL = URL(params[0])
            connect = url.openConnection() as HttpURLConnection

            try {
                connect.connect()
                // readText buffers the full response, and the handlers parse it only once the
                // whole body is in memory.
                return connect.inputStream.use { InputStreamReader(it, Charsets.UTF_8).use { reader -> reader.readText() } }
            } catch (e: IOException) {
                return null
            } finally {
                connect.disconnect()
            }
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)

            // return noCon() compiles because noCon returns Unit; a failed download opens the
            // reconnect popup and skips parsing.
            if (result == null) return noCon()
            // No JSONException catch is needed here: handleslide catches every Exception itself
            // and shows its message as a toast.
            handleslide(result)
        }
    }

    /**
     * Turns every "-" in each row's path into "/" and removes any CRLF, so a value like a-b.jpg
     * reaches PageView as a/b.jpg. The pager then gets a new adapter, the timer restarts with the
     * row count as the wrap length, and the page listener is replaced instead of added, so
     * repeated loads leave one listener writing currentPage.
     */
    private fun handleslide(result: String){
        try {
            var jaArray = JSONArray(result)
            // The list is sized up front to the row count.
            var items = ArrayList<String>(jaArray.length())

            // With an empty array, 0..-1 is an empty range, so the loop never runs and the pager
            // gets an empty list.
            for (i in 0..jaArray.length()-1){
                var jo = jaArray.getJSONObject(i)
                var gbr = jo.getString("path")
                items.add(gbr.replace("-", "/").replace("\r\n",""))
            }

            mPager = findViewById(R.id.pager)
            adapter = PageView(this, items)

            mPager.adapter =adapter
            updatePage(jaArray.length())

            // Clearing first keeps one listener even after load() has run several times.
            mPager.clearOnPageChangeListeners()
            mPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {}

                override fun onPageScrolled(
                        position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                }

                // Keeps the timer in step after a manual swipe, so the next tick continues from
                // the page the user chose.
                override fun onPageSelected(position: Int) {
                    currentPage = position
                }
            })
        } catch (e: Exception) {
            // Intercept Exception
            Toast.makeText(this, e.localizedMessage, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Fetches the ProfilSelect.php rows for the stored user. A null body or malformed JSON opens
     * noCon(); otherwise handlelogin decides whether the stored credentials still match.
     */
    inner class AsyncLogin(): AsyncTask<String, String, String>(){

        override fun doInBackground(vararg params: String): String? {
            var connect: HttpURLConnection

            val url: URL = URL(params[0])
            connect = url.openConnection() as HttpURLConnection

            try {
                connect.connect()
                return connect.inputStream.use { InputStreamReader(it, Charsets.UTF_8).use { reader -> reader.readText() } }
            } catch (e: IOException) {
                return null
            } finally {
                connect.disconnect()
            }
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)

            if (result == null) return noCon()
            try { handlelogin(result) } catch (e: JSONException) { noCon() }
        }

    }

    /**
     * Sends the ProfilToken.php request during sign-out. onPostExecute calls handletoken whatever
     * the result, null included, and the response text is never read.
     */
    inner class AsyncToken(): AsyncTask<String, String, String>(){

        override fun doInBackground(vararg params: String): String? {
            var connect: HttpURLConnection

            val url: URL = URL(params[0])
            connect = url.openConnection() as HttpURLConnection

            try {
                connect.connect()
                return connect.inputStream.use { InputStreamReader(it, Charsets.UTF_8).use { reader -> reader.readText() } }
            } catch (e: IOException) {
                return null
            } finally {
                connect.disconnect()
            }
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)

            handletoken()
        }


        private fun handletoken(){
        }
    }

    /**
     * Fetches the VE feed; handleversion shows the newest version in the drawer header and
     * compares it with the installed one.
     */
    inner class AsyncVersion(): AsyncTask<String, String, String>(){
        override fun doInBackground(vararg params: String): String? {
            var connect: HttpURLConnection

            val url: URL = URL(params[0])
            connect = url.openConnection() as HttpURLConnection

            try {
                connect.connect()
                return connect.inputStream.use { InputStreamReader(it, Charsets.UTF_8).use { reader -> reader.readText() } }
            } catch (e: IOException) {
                return null
            } finally {
                connect.disconnect()
            }
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)

            if (result == null) return noCon()
            try { handleversion(result) } catch (e: JSONException) { noCon() }
        }

    }

    /**
     * Fetches the TugasWLSelect.php list that load() requests for the user sprusr; handlesuper
     * draws it into linespr.
     */
    inner class AsyncSuper(): AsyncTask<String, String, String>(){
        override fun doInBackground(vararg params: String): String? {
            var connect: HttpURLConnection

            val url: URL = URL(params[0])
            connect = url.openConnection() as HttpURLConnection

            try {
                connect.connect()
                return connect.inputStream.use { InputStreamReader(it, Charsets.UTF_8).use { reader -> reader.readText() } }
            } catch (e: IOException) {
                return null
            } finally {
                connect.disconnect()
            }
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)

            if (result == null) return noCon()
            try { handlesuper(result) } catch (e: JSONException) { noCon() }
        }

    }

    /**
     * Fetches TugasSelect.php rows with konfirmasi=X; handlekonf turns each row into a line with a
     * Confirm button. Started from both handlelogin and handlesave.
     */
    inner class Asynckonf(): AsyncTask<String, String, String>(){

        override fun doInBackground(vararg params: String): String? {
            var connect: HttpURLConnection

            val url: URL = URL(params[0])
            connect = url.openConnection() as HttpURLConnection

            try {
                connect.connect()
                return connect.inputStream.use { InputStreamReader(it, Charsets.UTF_8).use { reader -> reader.readText() } }
            } catch (e: IOException) {
                return null
            } finally {
                connect.disconnect()
            }
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)

            if (result == null) return noCon()
            try { handlekonf(result) } catch (e: JSONException) { noCon() }
        }

    }

    /**
     * Sends the request built by a Confirm button. onPostExecute calls handlesave even when the
     * result is null, so both lists are always requested again after a save attempt.
     */
    inner class Asyncsave(): AsyncTask<String, String, String>(){

        override fun doInBackground(vararg params: String): String? {
            var connect: HttpURLConnection

            val url: URL = URL(params[0])
            connect = url.openConnection() as HttpURLConnection

            try {
                connect.connect()
                return connect.inputStream.use { InputStreamReader(it, Charsets.UTF_8).use { reader -> reader.readText() } }
            } catch (e: IOException) {
                return null
            } finally {
                connect.disconnect()
            }
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)

            // handlesave reads the user and date again instead of using anything from this
            // response.
            handlesave()
        }


    }

    /**
     * Fetches TugasAll.php after a successful login; handleall draws the combined schedule into
     * linejadwal.
     */
    inner class AsyncAll(): AsyncTask<String, String, String>(){

        override fun doInBackground(vararg params: String): String? {
            var connect: HttpURLConnection

            val url: URL = URL(params[0])
            connect = url.openConnection() as HttpURLConnection

            try {
                connect.connect()
                return connect.inputStream.use { InputStreamReader(it, Charsets.UTF_8).use { reader -> reader.readText() } }
            } catch (e: IOException) {
                return null
            } finally {
                connect.disconnect()
            }
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)

            if (result == null) return noCon()
            try { handleall(result) } catch (e: JSONException) { noCon() }
        }

    }

    /**
     * Fetches TugasSelect.php with konfirmasi=O after a save; handlejdwl draws the rows, then
     * requests team and singer rows.
     */
    inner class Asyncjdwl(): AsyncTask<String, String, String>(){

        override fun doInBackground(vararg params: String): String? {
            var connect: HttpURLConnection

            val url: URL = URL(params[0])
            connect = url.openConnection() as HttpURLConnection

            try {
                connect.connect()
                return connect.inputStream.use { InputStreamReader(it, Charsets.UTF_8).use { reader -> reader.readText() } }
            } catch (e: IOException) {
                return null
            } finally {
                connect.disconnect()
            }
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)

            if (result == null) return noCon()
            try { handlejdwl(result) } catch (e: JSONException) { noCon() }
        }

    }

    /**
     * Started only by handlejdwl; handletim appends TimSelect.php rows below the rows already in
     * linejadwal.
     */
    inner class Asynctim(): AsyncTask<String, String, String>(){

        override fun doInBackground(vararg params: String): String? {
            var connect: HttpURLConnection

            val url: URL = URL(params[0])
            connect = url.openConnection() as HttpURLConnection

            try {
                connect.connect()
                return connect.inputStream.use { InputStreamReader(it, Charsets.UTF_8).use { reader -> reader.readText() } }
            } catch (e: IOException) {
                return null
            } finally {
                connect.disconnect()
            }
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)

            if (result == null) return noCon()
            try { handletim(result) } catch (e: JSONException) { noCon() }
        }

    }

    /**
     * Started by handlejdwl together with Asynctim. Both append to linejadwal, so whichever
     * response arrives first puts its rows first.
     */
    inner class Asyncsinger(): AsyncTask<String, String, String>(){

        override fun doInBackground(vararg params: String): String? {
            var connect: HttpURLConnection

            val url: URL = URL(params[0])
            connect = url.openConnection() as HttpURLConnection

            try {
                connect.connect()
                return connect.inputStream.use { InputStreamReader(it, Charsets.UTF_8).use { reader -> reader.readText() } }
            } catch (e: IOException) {
                return null
            } finally {
                connect.disconnect()
            }
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)

            if (result == null) return noCon()
            try { handlesinger(result) } catch (e: JSONException) { noCon() }
        }

    }

    /**
     * Fetches the PU feed; handleumum replaces the announcement rows.
     */
    inner class AsyncPengumuman(): AsyncTask<String, String, String>(){

        override fun doInBackground(vararg params: String): String? {
            var connect: HttpURLConnection

            val url: URL = URL(params[0])
            connect = url.openConnection() as HttpURLConnection

            try {
                connect.connect()
                return connect.inputStream.use { InputStreamReader(it, Charsets.UTF_8).use { reader -> reader.readText() } }
            } catch (e: IOException) {
                return null
            } finally {
                connect.disconnect()
            }
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)

            if (result == null) return noCon()
            try { handleumum(result) } catch (e: JSONException) { noCon() }
        }
    }

    /**
     * Rebuilds linekonf with one line per record: a label six sevenths of the screen wide and a
     * Confirm button filling the last seventh at a fixed 100 px height. Lines alternate green1 and
     * green2 by index. Each record's key goes into reskf so the button can build the insert
     * request later. A malformed array throws JSONException to Asynckonf, which opens noCon().
     */
    private fun handlekonf(result: String){
        Log.d("konf",result)

        var jaArray = JSONArray(result)
        linekonf.removeAllViews()

        //get screensize
        val displayMetrics = DisplayMetrics()
        this.windowManager.defaultDisplay.getMetrics(displayMetrics)

        // Declare an dynamic array
        val lls = arrayOfNulls<LinearLayout>(jaArray.length())
        val tvs = arrayOfNulls<TextView>(jaArray.length())
        val bts = arrayOfNulls<Button>(jaArray.length())

        // One key per record, read by the button listeners long after this loop has finished.
        var reskf = arrayOfNulls<String>(jaArray.length())

        // With an empty array no lines are added, and judul1 is hidden at the end.
        for (i in 0..jaArray.length()-1){
            var oj1 = jaArray.getJSONObject(i)
            var tgl = oj1.getString("Tanggal")
            var desk = oj1.getString("desk")
            var deskripsi = oj1.getString("deskripsi")

            // Tanggal is taken as yyyy-MM-dd; removing the dashes leaves eight digits, which the
            // label and the key below cut by position.
            var tgll = tgl.replace("-","")
            // Key layout: eight date digits, then IdKebaktian, then IdPelayanan. The click handler
            // cuts it at 8 and 10, so IdKebaktian must be exactly two characters for IdPelayanan
            // to start at index 10; for example, YYYYMMDD plus two characters plus WL gives a
            // 12-character key whose substring(10) is WL.
            var konfkey = tgll + oj1.getString("IdKebaktian") + oj1.getString("IdPelayanan")
            reskf[i] = konfkey

            lls[i] = LinearLayout(this)
            lls[i]!!.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            )
            lls[i]!!.orientation = LinearLayout.HORIZONTAL

            if (i % 2 == 0)
                lls[i]!!.setBackgroundResource(R.color.green1)
            else
                lls[i]!!.setBackgroundResource(R.color.green2)

            tvs[i] = TextView(this)
            tvs[i]?.layoutParams = LinearLayout.LayoutParams(
                    displayMetrics.widthPixels - (displayMetrics.widthPixels / 7),
                    LinearLayout.LayoutParams.WRAP_CONTENT
            )
            // Reorders the eight digits: substring(6) is the day, (4,6) the month and (0,4) the
            // year, so yyyyMMdd becomes dd/MM/yyyy.
            tvs[i]?.text = tgll.substring(6) + "/" + tgll.substring(4,6) + "/" + tgll.substring(0,4) + " " + desk + " - " + deskripsi
            tvs[i]?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16F)
            tvs[i]?.setTextColor(Color.BLACK)

            if (i % 2 == 0)
                tvs[i]!!.setBackgroundResource(R.color.green1)
            else
                tvs[i]!!.setBackgroundResource(R.color.green2)

            lls[i]!!.addView(tvs[i])

            bts[i] = Button(this)
            bts[i]?.layoutParams = LinearLayout.LayoutParams(
                    displayMetrics.widthPixels / 7,
                    100
            )
            bts[i]?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10F)
            bts[i]?.text = "Confirm"
            bts[i]!!.setBackgroundResource(R.color.blue1)

            lls[i]!!.addView(bts[i])
            linekonf.addView(lls[i])

            // The listener reads reskf[j] when clicked, so each button sends its own record's key.
            var j = i
            bts[j]!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Do something when user clicked the Button
                    val myPreference = MyPreference(this@MainActivity)
                    var user = myPreference.user
                    var online = myPreference.cekkoneksi()
                    // Connection and user are read again at click time, since a line can stay on
                    // screen long after it was built.
                    if(online == "O") {
                        // Sends one-element username[], idpelayanan[] and konfirmasi[] values with
                        // konfirmasi O, cutting the date and IdKebaktian back out of the stored
                        // key.
                        var serverS = server + "/kahayapi/TugasInsert.php?tanggal=" + reskf[j]?.substring(0, 8) + "&idkebaktian=" + reskf[j]?.substring(8, 10) + "&username[]=" + user + "&idpelayanan[]=" + reskf[j]?.substring(10) + "&konfirmasi[]=" + "O"
                        val asyncsave = Asyncsave()
                        asyncsave.execute(serverS)
                    }
                    else
                        noCon()
                }
            })
        }

        // judul1 is shared with handlesuper; whichever of the two handlers runs last sets its
        // visibility.
        judul1.visibility = View.VISIBLE
        if(jaArray.length() == 0)
            judul1.visibility = View.GONE
    }

    /**
     * Clears linejadwal and adds a line for every record whose IdPelayanan neither starts with S
     * nor equals OL. Only WL lines get a Lagu Pujian button; other lines have a full-width label
     * and no click target. Skipped records leave null slots in the arrays but keep their index, so
     * line colours follow the record's position in the JSON, not the count of lines shown.
     * Afterwards it starts Asynctim and Asyncsinger, which append to the same container.
     */
    private fun handlejdwl(result: String){
        Log.d("jdwl",result)

        var jaArray = JSONArray(result)
        linejadwal.removeAllViews()

        // Declare an dynamic array
        val lls = arrayOfNulls<LinearLayout>(jaArray.length())
        val tvs = arrayOfNulls<TextView>(jaArray.length())
        val bts = arrayOfNulls<Button>(jaArray.length())
        var ss = arrayOfNulls<String>(jaArray.length())

        //get screensize
        val displayMetrics = DisplayMetrics()
        this.windowManager.defaultDisplay.getMetrics(displayMetrics)
        // user is read here for the two follow-up requests made after the loop.
        var myPreference = MyPreference(this@MainActivity)
        var user = myPreference.user
        val current = SimpleDateFormat("yyyyMMdd")

        for (i in 0..jaArray.length()-1) {
            var oj1 = jaArray.getJSONObject(i)
            var tgl = oj1.getString("Tanggal")
            var desk = oj1.getString("desk")
            var deskripsi = oj1.getString("deskripsi")
            var pelayanan = oj1.getString("IdPelayanan")
            var kebaktian = oj1.getString("IdKebaktian")
            var usr = oj1.getString("Username")
            var nama =oj1.getString("nama")
            var tgll = tgl.replace("-", "")

            // takeIf gives null unless pelayanan is exactly OL, so the second test rejects only
            // OL; SX and OL are skipped, while WL is shown.
            if (pelayanan!!.take(1)!="S" && pelayanan!!.takeIf { it == "OL" } == null) {
                // Passed to PujianActivity as the nama extra when this line's button is clicked.
                ss[i] = usr + " - " + nama

                lls[i] = LinearLayout(this)
                lls[i]!!.layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                )
                lls[i]!!.orientation = LinearLayout.HORIZONTAL

                if (i % 2 == 0)
                    lls[i]!!.setBackgroundResource(R.color.green1)
                else
                    lls[i]!!.setBackgroundResource(R.color.green2)

                tvs[i] = TextView(this)
                // WL lines leave one sixth of the width for the button; other lines let the label
                // take the whole row.
                if (pelayanan == "WL") {
                    tvs[i]?.layoutParams = LinearLayout.LayoutParams(
                            displayMetrics.widthPixels - (displayMetrics.widthPixels / 6),
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                } else {
                    tvs[i]?.layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                }
                tvs[i]?.text = tgll.substring(6) + "/" + tgll.substring(4, 6) + "/" + tgll.substring(0, 4) + " " + desk + " - " + deskripsi
                tvs[i]?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16F)
                tvs[i]?.setTextColor(Color.BLACK)
                // Tags carry data to the click handler: the label's tag is desk, and the button's
                // tag, set below, is IdKebaktian followed by the eight-digit date.
                tvs[i]?.setTag(desk)

                if (i % 2 == 0)
                    tvs[i]!!.setBackgroundResource(R.color.green1)
                else
                    tvs[i]!!.setBackgroundResource(R.color.green2)

                lls[i]!!.addView(tvs[i])
                if (pelayanan == "WL") {
                    bts[i] = Button(this)
                    bts[i]?.layoutParams = LinearLayout.LayoutParams(
                            displayMetrics.widthPixels / 6,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                    bts[i]?.text = "Lagu Pujian"
                    bts[i]?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10F)
                    bts[i]?.setTextColor(Color.BLACK)
                    bts[i]!!.setBackgroundResource(R.color.blue1)
                    bts[i]?.setTag(kebaktian + tgll)

                    lls[i]!!.addView(bts[i])
                }


                linejadwal.addView(lls[i])

                var j = i
                // bts[j] is null for lines without a button, so the safe call attaches no listener
                // there.
                bts[j]?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        // Do something when user clicked the Button
                        val myPreference = MyPreference(this@MainActivity)
                        var online = myPreference.cekkoneksi()
                        if (online == "O") {
                            val intent = Intent(this@MainActivity, PujianActivity::class.java)
                            // vari comes from the button's tag, desk from the label's tag and nama
                            // from ss, all fixed when the line was built.
                            intent.putExtra("vari", bts[j]!!.tag.toString())
                            intent.putExtra("desk", tvs[j]!!.tag.toString())
                            intent.putExtra("nama", ss[j])
                            startActivity(intent)
                        } else
                            noCon()
                    }
                })

            }
        }
        // Set before the team and singer responses arrive; their handlers only change judul2 when
        // it is not already visible.
        judul2.visibility = View.VISIBLE
        if(jaArray.length() == 0)
            judul2.visibility = View.GONE

        // Both follow-up requests use the current date in yyyyMMdd form and the same konfirmasi
        // and oprtg values.
        var serverS = server + "/kahayapi/TimSelect.php?" + "username=" + user + "&konfirmasi=" + "O" + "&oprtg=" + "GT" + "&tanggal=" + current.format(Date())
        val asynctim = Asynctim()
        asynctim.execute(serverS)

        serverS = server + "/kahayapi/SingerSelect.php?" + "username=" + user + "&konfirmasi=" + "O" + "&oprtg=" + "GT" + "&tanggal=" + current.format(Date())
        val asyncsinger = Asyncsinger()
        asyncsinger.execute(serverS)

    }

    /**
     * Appends one line per record to linejadwal without clearing it, so its lines follow whatever
     * handlejdwl drew. The label shows date, desk and instrument. ss holds wl and nama1 joined by
     * " - ", or an empty string when wl is empty or the text null. Every line has a Lagu Pujian
     * button with the same extras as in handlejdwl.
     */
    private fun handletim(result: String){
        Log.d("tim",result)

        var jaArray = JSONArray(result)

        // Declare an dynamic array
        val lls = arrayOfNulls<LinearLayout>(jaArray.length())
        val tvs = arrayOfNulls<TextView>(jaArray.length())
        val bts = arrayOfNulls<Button>(jaArray.length())
        var ss = arrayOfNulls<String>(jaArray.length())

        //get screensize
        val displayMetrics = DisplayMetrics()
        this.windowManager.defaultDisplay.getMetrics(displayMetrics)


        for (i in 0..jaArray.length()-1) {
            var oj1 = jaArray.getJSONObject(i)
            var tgl = oj1.getString("Tanggal")
            var desk = oj1.getString("desk")
            var kebaktian = oj1.getString("IdKebaktian")
            var instr= oj1.getString("instrument")
            var wl = oj1.getString("wl")
            var nama1=oj1.getString("nama1")
            var tgll = tgl.replace("-", "")

            // The string "null" is what org.json's getString returns for a JSON null, so both
            // checks give an empty nama extra.
            if (wl == "" || wl == "null") {
                ss[i] = ""
            } else {
                ss[i] = wl + " - " + nama1
            }

            lls[i] = LinearLayout(this)
            lls[i]!!.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            )
            lls[i]!!.orientation = LinearLayout.HORIZONTAL

            if (i % 2 == 0)
                lls[i]!!.setBackgroundResource(R.color.green1)
            else
                lls[i]!!.setBackgroundResource(R.color.green2)

            tvs[i] = TextView(this)
            tvs[i]?.layoutParams = LinearLayout.LayoutParams(
                    displayMetrics.widthPixels - (displayMetrics.widthPixels / 6),
                    LinearLayout.LayoutParams.WRAP_CONTENT
            )
            tvs[i]?.text = tgll.substring(6) + "/" + tgll.substring(4, 6) + "/" + tgll.substring(0, 4) + " " + desk + " - " + instr
            tvs[i]?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16F)
            tvs[i]?.setTextColor(Color.BLACK)
            tvs[i]?.setTag(desk)

            if (i % 2 == 0)
                tvs[i]!!.setBackgroundResource(R.color.green1)
            else
                tvs[i]!!.setBackgroundResource(R.color.green2)

            lls[i]!!.addView(tvs[i])
            bts[i] = Button(this)
            bts[i]?.layoutParams = LinearLayout.LayoutParams(
                    displayMetrics.widthPixels / 6,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            )
            bts[i]?.text = "Lagu Pujian"
            // The buttons here use a 14 dip font, where the WL buttons in handlejdwl use 10 dip.
            bts[i]?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14F)
            bts[i]?.setTextColor(Color.BLACK)
            bts[i]!!.setBackgroundResource(R.color.blue1)
            bts[i]?.setTag(kebaktian + tgll)

            lls[i]!!.addView(bts[i])
            linejadwal.addView(lls[i])

            var j = i
            bts[j]?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Do something when user clicked the Button
                    val myPreference = MyPreference(this@MainActivity)
                    var online = myPreference.cekkoneksi()
                    if (online == "O") {
                        val intent = Intent(this@MainActivity, PujianActivity::class.java)
                        intent.putExtra("vari", bts[j]!!.tag.toString())
                        intent.putExtra("desk", tvs[j]!!.tag.toString())
                        intent.putExtra("nama", ss[j])
                        startActivity(intent)
                    } else
                        noCon()
                }
            })

        }

        // Only switches judul2 on when it is hidden, and hides it again if this array is empty; it
        // never hides a heading an earlier handler showed.
        if(judul2.visibility != View.VISIBLE) {
            judul2.visibility = View.VISIBLE
            if(jaArray.length() == 0)
                judul2.visibility = View.GONE
        }

    }

    /**
     * Same line layout, append behaviour and button extras as handletim, but the label ends with
     * deskripsi instead of the instrument, and the response is not logged.
     */
    private fun handlesinger(result: String){
        var jaArray = JSONArray(result)

        // Declare an dynamic array
        val lls = arrayOfNulls<LinearLayout>(jaArray.length())
        val tvs = arrayOfNulls<TextView>(jaArray.length())
        val bts = arrayOfNulls<Button>(jaArray.length())
        var ss = arrayOfNulls<String>(jaArray.length())

        //get screensize
        val displayMetrics = DisplayMetrics()
        this.windowManager.defaultDisplay.getMetrics(displayMetrics)


        for (i in 0..jaArray.length()-1) {
            var oj1 = jaArray.getJSONObject(i)
            var tgl = oj1.getString("Tanggal")
            var desk = oj1.getString("desk")
            var deskripsi = oj1.getString("deskripsi")
            var kebaktian = oj1.getString("IdKebaktian")
            var wl = oj1.getString("wl")
            var nama1 = oj1.getString("nama1")

            var tgll = tgl.replace("-", "")

            if (wl == "" || wl == "null") {
                ss[i] = ""
            } else {
                ss[i] = wl + " - " + nama1
            }

            lls[i] = LinearLayout(this)
            lls[i]!!.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            )
            lls[i]!!.orientation = LinearLayout.HORIZONTAL

            if (i % 2 == 0)
                lls[i]!!.setBackgroundResource(R.color.green1)
            else
                lls[i]!!.setBackgroundResource(R.color.green2)

            tvs[i] = TextView(this)
            tvs[i]?.layoutParams = LinearLayout.LayoutParams(
                    displayMetrics.widthPixels - (displayMetrics.widthPixels / 6),
                    LinearLayout.LayoutParams.WRAP_CONTENT
            )
            tvs[i]?.text = tgll.substring(6) + "/" + tgll.substring(4, 6) + "/" + tgll.substring(0, 4) + " " + desk + " - " + deskripsi
            tvs[i]?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16F)
            tvs[i]?.setTextColor(Color.BLACK)
            tvs[i]?.setTag(desk)

            if (i % 2 == 0)
                tvs[i]!!.setBackgroundResource(R.color.green1)
            else
                tvs[i]!!.setBackgroundResource(R.color.green2)

            lls[i]!!.addView(tvs[i])
            bts[i] = Button(this)
            bts[i]?.layoutParams = LinearLayout.LayoutParams(
                    displayMetrics.widthPixels / 6,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            )
            bts[i]?.text = "Lagu Pujian"
            bts[i]?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14F)
            bts[i]?.setTextColor(Color.BLACK)
            bts[i]!!.setBackgroundResource(R.color.blue1)
            bts[i]?.setTag(kebaktian + tgll)

            lls[i]!!.addView(bts[i])
            linejadwal.addView(lls[i])

            var j = i
            bts[j]?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Do something when user clicked the Button
                    val myPreference = MyPreference(this@MainActivity)
                    var online = myPreference.cekkoneksi()
                    if (online == "O") {
                        val intent = Intent(this@MainActivity, PujianActivity::class.java)
                        intent.putExtra("vari", bts[j]!!.tag.toString())
                        intent.putExtra("desk", tvs[j]!!.tag.toString())
                        intent.putExtra("nama", ss[j])
                        startActivity(intent)
                    } else
                        noCon()
                }
            })

        }

        if(judul2.visibility != View.VISIBLE) {
            judul2.visibility = View.VISIBLE
            if(jaArray.length() == 0)
                judul2.visibility = View.GONE
        }

    }

    /**
     * Clears linejadwal and draws the combined schedule from TugasAll.php, choosing a layout per
     * record from the wl and instrument fields. Both equal to x gives a service line filtered and
     * laid out as in handlejdwl. Instrument x with any other wl gives a line labelled with
     * deskripsi. Every other case gives a line labelled with the instrument. Unlike handlejdwl, it
     * requests no team or singer rows afterwards.
     */
    private fun handleall(result: String){
        Log.d("jdwl",result)

        var jaArray = JSONArray(result)
        linejadwal.removeAllViews()

        // Declare an dynamic array
        val lls = arrayOfNulls<LinearLayout>(jaArray.length())
        val tvs = arrayOfNulls<TextView>(jaArray.length())
        val bts = arrayOfNulls<Button>(jaArray.length())
        var ss = arrayOfNulls<String>(jaArray.length())

        //get screensize
        val displayMetrics = DisplayMetrics()
        this.windowManager.defaultDisplay.getMetrics(displayMetrics)
        var myPreference = MyPreference(this@MainActivity)
        var user = myPreference.user
        val current = SimpleDateFormat("yyyyMMdd")

        for (i in 0..jaArray.length()-1) {
            var oj1 = jaArray.getJSONObject(i)
            var tgl = oj1.getString("Tanggal")
            var desk = oj1.getString("desk")
            var deskripsi = oj1.getString("deskripsi")
            var pelayanan = oj1.getString("IdPelayanan")
            var kebaktian = oj1.getString("IdKebaktian")
            var usr = oj1.getString("Username")
            var nama =oj1.getString("nama")
            var instr= oj1.getString("instrument")
            var wl = oj1.getString("wl")
            var nama1=oj1.getString("nama1")

            var tgll = tgl.replace("-", "")

            // For example: wl=x and instrument=x take this branch; wl=AB and instrument=x take the
            // second; wl=x and instrument=Piano take the last.
            if(wl == "x" && instr == "x") {
                if (pelayanan!!.take(1) != "S" && pelayanan!!.takeIf { it == "OL" } == null) {
                    // In this branch the nama extra is Username and nama; the other two branches
                    // use wl and nama1.
                    ss[i] = usr + " - " + nama

                    lls[i] = LinearLayout(this)
                    lls[i]!!.layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                    lls[i]!!.orientation = LinearLayout.HORIZONTAL

                    if (i % 2 == 0)
                        lls[i]!!.setBackgroundResource(R.color.green1)
                    else
                        lls[i]!!.setBackgroundResource(R.color.green2)

                    tvs[i] = TextView(this)
                    if (pelayanan == "WL") {
                        tvs[i]?.layoutParams = LinearLayout.LayoutParams(
                                displayMetrics.widthPixels - (displayMetrics.widthPixels / 6),
                                LinearLayout.LayoutParams.WRAP_CONTENT
                        )
                    } else {
                        tvs[i]?.layoutParams = LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                        )
                    }
                    tvs[i]?.text = tgll.substring(6) + "/" + tgll.substring(4, 6) + "/" + tgll.substring(0, 4) + " " + desk + " - " + deskripsi
                    tvs[i]?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16F)
                    tvs[i]?.setTextColor(Color.BLACK)
                    tvs[i]?.setTag(desk)

                    if (i % 2 == 0)
                        tvs[i]!!.setBackgroundResource(R.color.green1)
                    else
                        tvs[i]!!.setBackgroundResource(R.color.green2)

                    lls[i]!!.addView(tvs[i])
                    if (pelayanan == "WL") {
                        bts[i] = Button(this)
                        bts[i]?.layoutParams = LinearLayout.LayoutParams(
                                displayMetrics.widthPixels / 6,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                        )
                        bts[i]?.text = "Lagu Pujian"
                        bts[i]?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10F)
                        bts[i]?.setTextColor(Color.BLACK)
                        bts[i]!!.setBackgroundResource(R.color.blue1)
                        bts[i]?.setTag(kebaktian + tgll)

                        lls[i]!!.addView(bts[i])
                    }


                    linejadwal.addView(lls[i])

                    var j = i
                    bts[j]?.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            // Do something when user clicked the Button
                            val myPreference = MyPreference(this@MainActivity)
                            var online = myPreference.cekkoneksi()
                            if (online == "O") {
                                val intent = Intent(this@MainActivity, PujianActivity::class.java)
                                intent.putExtra("vari", bts[j]!!.tag.toString())
                                intent.putExtra("desk", tvs[j]!!.tag.toString())
                                intent.putExtra("nama", ss[j])
                                startActivity(intent)
                            } else
                                noCon()
                        }
                    })
                }
            }
            else if (instr =="x" && wl != "x"){
                // Instrument is x while wl is not, so the line always gets a button and ss follows
                // the same empty-or-joined rule as handletim.
                if (wl == "" || wl == "null") {
                    ss[i] = ""
                } else {
                    ss[i] = wl + " - " + nama1
                }

                lls[i] = LinearLayout(this)
                lls[i]!!.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                lls[i]!!.orientation = LinearLayout.HORIZONTAL

                if (i % 2 == 0)
                    lls[i]!!.setBackgroundResource(R.color.green1)
                else
                    lls[i]!!.setBackgroundResource(R.color.green2)

                tvs[i] = TextView(this)
                tvs[i]?.layoutParams = LinearLayout.LayoutParams(
                    displayMetrics.widthPixels - (displayMetrics.widthPixels / 6),
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                tvs[i]?.text = tgll.substring(6) + "/" + tgll.substring(4, 6) + "/" + tgll.substring(0, 4) + " " + desk + " - " + deskripsi
                tvs[i]?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16F)
                tvs[i]?.setTextColor(Color.BLACK)
                tvs[i]?.setTag(desk)

                if (i % 2 == 0)
                    tvs[i]!!.setBackgroundResource(R.color.green1)
                else
                    tvs[i]!!.setBackgroundResource(R.color.green2)

                lls[i]!!.addView(tvs[i])
                bts[i] = Button(this)
                bts[i]?.layoutParams = LinearLayout.LayoutParams(
                    displayMetrics.widthPixels / 6,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                bts[i]?.text = "Lagu Pujian"
                bts[i]?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14F)
                bts[i]?.setTextColor(Color.BLACK)
                bts[i]!!.setBackgroundResource(R.color.blue1)
                bts[i]?.setTag(kebaktian + tgll)

                lls[i]!!.addView(bts[i])
                linejadwal.addView(lls[i])

                var j = i
                bts[j]?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        // Do something when user clicked the Button
                        val myPreference = MyPreference(this@MainActivity)
                        var online = myPreference.cekkoneksi()
                        if (online == "O") {
                            val intent = Intent(this@MainActivity, PujianActivity::class.java)
                            intent.putExtra("vari", bts[j]!!.tag.toString())
                            intent.putExtra("desk", tvs[j]!!.tag.toString())
                            intent.putExtra("nama", ss[j])
                            startActivity(intent)
                        } else
                            noCon()
                    }
                })
            }
            else{
                // Covers every record where instrument is not x, whatever wl holds.
                if (wl == "" || wl == "null") {
                    ss[i] = ""
                } else {
                    ss[i] = wl + " - " + nama1
                }

                lls[i] = LinearLayout(this)
                lls[i]!!.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                lls[i]!!.orientation = LinearLayout.HORIZONTAL

                if (i % 2 == 0)
                    lls[i]!!.setBackgroundResource(R.color.green1)
                else
                    lls[i]!!.setBackgroundResource(R.color.green2)

                tvs[i] = TextView(this)
                tvs[i]?.layoutParams = LinearLayout.LayoutParams(
                    displayMetrics.widthPixels - (displayMetrics.widthPixels / 6),
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                // This branch is the only one whose label ends with the instrument instead of
                // deskripsi.
                tvs[i]?.text = tgll.substring(6) + "/" + tgll.substring(4, 6) + "/" + tgll.substring(0, 4) + " " + desk + " - " + instr
                tvs[i]?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16F)
                tvs[i]?.setTextColor(Color.BLACK)
                tvs[i]?.setTag(desk)

                if (i % 2 == 0)
                    tvs[i]!!.setBackgroundResource(R.color.green1)
                else
                    tvs[i]!!.setBackgroundResource(R.color.green2)

                lls[i]!!.addView(tvs[i])
                bts[i] = Button(this)
                bts[i]?.layoutParams = LinearLayout.LayoutParams(
                    displayMetrics.widthPixels / 6,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                bts[i]?.text = "Lagu Pujian"
                bts[i]?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14F)
                bts[i]?.setTextColor(Color.BLACK)
                bts[i]!!.setBackgroundResource(R.color.blue1)
                bts[i]?.setTag(kebaktian + tgll)

                lls[i]!!.addView(bts[i])
                linejadwal.addView(lls[i])

                var j = i
                bts[j]?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        // Do something when user clicked the Button
                        val myPreference = MyPreference(this@MainActivity)
                        var online = myPreference.cekkoneksi()
                        if (online == "O") {
                            val intent = Intent(this@MainActivity, PujianActivity::class.java)
                            intent.putExtra("vari", bts[j]!!.tag.toString())
                            intent.putExtra("desk", tvs[j]!!.tag.toString())
                            intent.putExtra("nama", ss[j])
                            startActivity(intent)
                        } else
                            noCon()
                    }
                })
            }
        }

        // Unlike handletim and handlesinger, this sets judul2 from this array alone: an empty
        // result hides it.
        judul2.visibility = View.VISIBLE
        if(jaArray.length() == 0)
            judul2.visibility = View.GONE

    }

    /**
     * Replaces linepengumuman with one full-width line per record, showing the record's path field
     * as plain text in alternating colours; judul3 is hidden when the array is empty.
     */
    private fun handleumum(result: String){
        Log.d("umum",result)

        var jaArray = JSONArray(result)
        linepengumuman.removeAllViews()

        //get screensize
        val displayMetrics = DisplayMetrics()
        this.windowManager.defaultDisplay.getMetrics(displayMetrics)

        // Declare an dynamic array
        val lls = arrayOfNulls<LinearLayout>(jaArray.length())
        val tvs = arrayOfNulls<TextView>(jaArray.length())

        for (i in 0..jaArray.length()-1){
            var jo = jaArray.getJSONObject(i)
            var txtPengumuman = jo.getString("path")

            lls[i] = LinearLayout(this)
            lls[i]!!.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            lls[i]!!.orientation = LinearLayout.HORIZONTAL

            if (i % 2 == 0)
                lls[i]!!.setBackgroundResource(R.color.green1)
            else
                lls[i]!!.setBackgroundResource(R.color.green2)

            tvs[i] = TextView(this)
            tvs[i]?.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            )
            tvs[i]?.text = txtPengumuman
            tvs[i]?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16F)
            tvs[i]?.setTextColor(Color.BLACK)

            if (i % 2 == 0)
                tvs[i]!!.setBackgroundResource(R.color.green1)
            else
                tvs[i]!!.setBackgroundResource(R.color.green2)

            lls[i]!!.addView(tvs[i])
            linepengumuman.addView(lls[i])
        }

        judul3.visibility = View.VISIBLE
        if(jaArray.length() == 0)
            judul3.visibility = View.GONE

    }

    /**
     * Writes each row's path into versi and the header label, so the last row wins. It then
     * compares the ninth character of nav_header_version, read as a digit, with the first
     * character of versi: if that character is 2 and versi starts with 3, a dialog appears that an
     * outside touch cannot dismiss. Only these single leading digits are compared, so values
     * sharing a first digit never raise the dialog.
     */
    private fun handleversion(result: String){
        Log.d("umum",result)

        var jaArray = JSONArray(result)
        var navView = findViewById<NavigationView>(R.id.nav_view)
        var navHeaderView = navView.getHeaderView(0)
        var verView = navHeaderView.findViewById<TextView>(R.id.tverlast)

        // Reset first so a response from an earlier load cannot stay in versi.
        versi = ""

        for (i in 0..jaArray.length()-1){
            var jo = jaArray.getJSONObject(i)
            var txtVersion = jo.getString("path")

            versi = txtVersion
            verView.text = "Latest Version " + versi

        }
        // take(9).takeLast(1) is the ninth character; with the "Version " prefix that menu_update
        // also expects, that is the first character after the space.
        var ver = getString(R.string.nav_header_version).take(9).takeLast(1).toInt()
        if(ver < versi.take(1).toInt()){
            // Display an alert dialog
            val builder = AlertDialog.Builder(this)
            builder.apply {
                setTitle("Galdemex Apps")
                setMessage("Versi harus diupdate. Apakah download versi terbaru?")
                setPositiveButton("YES",dialogClickListener)
                setNegativeButton("NO",dialogClickListener)
            }
            // Finally, make the alert dialog using builder
            val dialog: AlertDialog = builder.create()
            // The alert dialog is not closed by touching outside of it
            dialog.setCanceledOnTouchOutside(false)
            // Display the alert dialog on app interface
            dialog.show()
        }
    }

    // Define the dialog button click listener
    private val dialogClickListener = DialogInterface.OnClickListener{
        // Created with the activity as a property, so it exists before handleversion can show the
        // dialog that uses it.
        _, which ->
        when(which){
            // YES opens the app's store page with ACTION_VIEW and then finishes; NO only finishes,
            // so either answer closes this screen.
            DialogInterface.BUTTON_POSITIVE -> {
                // Do something when user press the positive button
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.galdemex.kits.galdemex"))
                startActivity(intent)
                finish()
            }
            DialogInterface.BUTTON_NEGATIVE -> {
                // Do something when user press the negative button
                finish()
            }
        }
    }

    /**
     * Rebuilds linespr with one line per record: a label with date, desk and nama, and a Live
     * button sized like handlekonf's Confirm button. The label's tag holds idpujian, and the
     * button is hidden when idpujian is empty, so only records with an id can open
     * PujianNewActivity. It shares judul1 with handlekonf.
     */
    private fun handlesuper(result: String){
        var jaArray = JSONArray(result)
        linespr.removeAllViews()

        //get screensize
        val displayMetrics = DisplayMetrics()
        this.windowManager.defaultDisplay.getMetrics(displayMetrics)

        // Declare an dynamic array
        val lls = arrayOfNulls<LinearLayout>(jaArray.length())
        val tvs = arrayOfNulls<TextView>(jaArray.length())
        val bts = arrayOfNulls<Button>(jaArray.length())


        for (i in 0..jaArray.length()-1) {
            var oj1 = jaArray.getJSONObject(i)
            var tgl = oj1.getString("Tanggal")
            var desk = oj1.getString("desk")
            var deskripsi = oj1.getString("deskripsi")
            var nama = oj1.getString("nama")
            var idpujian = oj1.getString("idpujian")
            var tgll = tgl.replace("-", "")

            lls[i] = LinearLayout(this)
            lls[i]!!.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            lls[i]!!.orientation = LinearLayout.HORIZONTAL

            if (i % 2 == 0)
                lls[i]!!.setBackgroundResource(R.color.green1)
            else
                lls[i]!!.setBackgroundResource(R.color.green2)

            tvs[i] = TextView(this)
            tvs[i]?.layoutParams = LinearLayout.LayoutParams(
                displayMetrics.widthPixels - (displayMetrics.widthPixels / 7),
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            // Same dd/MM/yyyy reordering as in handlekonf, followed by desk and nama.
            tvs[i]?.text = tgll.substring(6) + "/" + tgll.substring(4,6) + "/" + tgll.substring(0,4) + " " + desk + " - " + nama
            tvs[i]?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16F)
            tvs[i]?.setTextColor(Color.BLACK)
            tvs[i]?.setTag(idpujian)

            if (i % 2 == 0)
                tvs[i]!!.setBackgroundResource(R.color.green1)
            else
                tvs[i]!!.setBackgroundResource(R.color.green2)

            lls[i]!!.addView(tvs[i])

            bts[i] = Button(this)
            bts[i]?.layoutParams = LinearLayout.LayoutParams(
                displayMetrics.widthPixels / 7,
                100
            )
            bts[i]?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10F)
            bts[i]?.text = "Live"
            bts[i]!!.setBackgroundResource(R.color.blue1)

            // An empty idpujian hides the button, so its listener can never send an empty id.
            if (idpujian == "")
                bts[i]?.visibility = View.GONE
            else
                bts[i]?.visibility = View.VISIBLE

            lls[i]!!.addView(bts[i])
            linespr.addView(lls[i])

            var j = i
            bts[j]!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Do something when user clicked the Button
                    val myPreference = MyPreference(this@MainActivity)
                    // user is read but not used by this listener.
                    var user = myPreference.user
                    var online = myPreference.cekkoneksi()
                    if (online == "O") {
                        // The wl extra is fixed at "O", and idpujian is read back from the label's
                        // tag.
                        val intent = Intent(this@MainActivity, PujianNewActivity::class.java)
                        intent.putExtra("wl", "O")
                        intent.putExtra("idpujian", tvs[j]!!.tag.toString())
                        startActivity(intent)
                    } else
                        noCon()
                }
            })
        }

        judul1.visibility = View.VISIBLE
        if(jaArray.length() == 0)
            judul1.visibility = View.GONE

    }

    /**
     * Runs after every confirmation request. It requests unconfirmed rows with konfirmasi=X into
     * linekonf, and rows with konfirmasi=O through Asyncjdwl, so after a save the schedule comes
     * from TugasSelect.php and handlejdwl instead of TugasAll.php and handleall.
     */
    private fun handlesave(){
        val myPreference = MyPreference(this)
        var user = myPreference.user
        val current = SimpleDateFormat("yyyyMMdd")
        val now = Date()
        var serverS = server + "/kahayapi/TugasSelect.php?" + "username=" + user + "&konfirmasi=" + "X" + "&oprtg=" + "GT" + "&tanggal=" + current.format(now)
        val asynckonf = Asynckonf()
        asynckonf.execute(serverS)

        // Asyncjdwl's handler goes on to request team and singer rows, so a save leads to four
        // more requests in total.
        serverS = server + "/kahayapi/TugasSelect.php?" + "username=" + user + "&konfirmasi=" + "O" + "&oprtg=" + "GT" + "&tanggal=" + current.format(now)
        val asyncjdwl = Asyncjdwl()
        asyncjdwl.execute(serverS)

    }

    /**
     * Decrypts every returned Password with key and compares it with the decrypted stored pwdd;
     * any match sets cek to O, and foto keeps the last row's value. On a match the header shows
     * the decrypted stored name and the photo from the assets path, or the default image, then the
     * unconfirmed list and the combined schedule are requested and the entry reads Logout. With no
     * match, an empty array included, it sends the sign-out request and clears the stored profile.
     */
    private fun handlelogin(result: String){
        Log.d("login",result)

        var jsanak = JSONArray(result)
        var password = ""
        var foto = ""
        // Stays X unless a row matches, so an empty array counts as a failed check.
        var cek= "X"
        var decs = CryptLib()
        var myPreference = MyPreference(this@MainActivity)
        var user = myPreference.user
        var namaView = findViewById<NavigationView>(R.id.nav_view).getHeaderView(0).findViewById<TextView>(R.id.lnama)
        var navViewMenu = findViewById<NavigationView>(R.id.nav_view)
        var menuLogout = navViewMenu.menu.findItem(R.id.nav_logout)
        var navView = findViewById<NavigationView>(R.id.nav_view)
        var navHeaderView = navView.getHeaderView(0)
        var fotoView = navHeaderView.findViewById<ImageView>(R.id.fProfil)

        for (i in 0..jsanak.length()-1){
            var jo = jsanak.getJSONObject(i)
            password = jo.getString("Password")
            foto = jo.getString("Foto")
            // Compares decrypted plaintexts, not the stored strings, on both sides.
            if (decs.decryptCipherTextWithRandomIV(password, key) == decs.decryptCipherTextWithRandomIV(myPreference.pwdd, key) ) {
                cek = "O"
            }
        }

        if(cek == "O" ) {
            // The name comes from the encrypted value cached in preferences, not from the server
            // row.
            namaView.text = decs.decryptCipherTextWithRandomIV(myPreference.nama, key)
            if(foto != "")
                Glide.with(applicationContext)
                    .load(server+ "/kahayapi/assets/" + foto)
                    .into(fotoView)
            else if (foto == "")
                Glide.with(applicationContext)
                    .load(R.drawable.defimg)
                    .into(fotoView)

            val current = SimpleDateFormat("yyyyMMdd")
            val now = Date()
            var serverS = server + "/kahayapi/TugasSelect.php?" + "username=" + user + "&konfirmasi=" + "X" + "&oprtg=" + "GT" + "&tanggal=" + current.format(now)
            val asynckonf = Asynckonf()
            asynckonf.execute(serverS)

            // After login the schedule comes from TugasAll.php; after a save it comes from
            // TugasSelect.php through Asyncjdwl.
            serverS = server + "/kahayapi/TugasAll.php?" + "username=" + user + "&konfirmasi=" + "O" + "&oprtg=" + "GT" + "&tanggal=" + current.format(now)
            val asynall = AsyncAll()
            asynall.execute(serverS)

            // This title is what onNavigationItemSelected later reads to choose sign-out instead
            // of opening LoginActivity.
            menuLogout.setTitle("Logout")
        }
        else{

            // Same ProfilToken request the logout drawer item sends, started before the stored
            // profile is cleared.
            var serverS = server + "/kahayapi/ProfilToken.php?" + "username=" + user + "&password=" + 123 + "&nama=" +  "&tgllahir=" + "2000-01-01" + "&foto=" +  "" + "&input=" + "X" + "&token="
            val asyncToken = AsyncToken()
            asyncToken.execute(serverS)

            // Clearing user makes the next load() take the signed-out branch.
            myPreference.user = ""
            myPreference.nama = ""
            myPreference.foto = ""
            myPreference.tgll = ""
            myPreference.pwdd = ""
            myPreference.inpt = ""
            namaView.text = ""
            linekonf.removeAllViews()

            Glide.with(applicationContext)
                .load(R.drawable.defimg)
                .into(fotoView)

            menuLogout.setTitle("Login")
        }
    }

    /**
     * Back first closes an open drawer. Otherwise a dialog that back and outside touches cannot
     * cancel asks before finishAffinity finishes this activity and those beneath it in the task.
     */
    override fun onBackPressed() {
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            val builder : AlertDialog.Builder = AlertDialog.Builder(this@MainActivity)

            // Chain together various setter methods to set the dialog characteristics
            builder.setCancelable(false)
            builder.setMessage("Apakah anda mau menutup aplikasi?")

            builder.setPositiveButton("Ya"){dialog, which ->
                finishAffinity()
            }

            // The negative listener does nothing beyond the dismissal every dialog button causes.
            builder.setNegativeButton("Tidak", DialogInterface.OnClickListener { _, _ -> })

            // Initialize the AlertDialog using builder object
            val dialog:AlertDialog = builder.create()
            dialog.show()
        }
    }

    /**
     * Returning true makes the inflated main menu show in the action bar.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    /**
     * Every branch returns true, unknown ids included, so no item is passed on to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here.
        return when (item.itemId) {
            R.id.menu_settings -> {
                val myPreference = MyPreference(this@MainActivity)
                var user = myPreference.user
                var online = myPreference.cekkoneksi()
                if (online == "O") {
                    // Uploading needs a signed-in user; an empty user only gets a toast.
                    if (user != "") {
                        val intent = Intent(this, UploadActivity::class.java)
                        startActivity(intent)
                    }
                    else
                    {
                        Toast.makeText(this, "Anda belum login", Toast.LENGTH_SHORT).show()
                    }
                }
                else
                    noCon()
                true
            }
            R.id.menu_refresh -> {
                val myPreference = MyPreference(this@MainActivity)
                var user = myPreference.user
                var online = myPreference.cekkoneksi()
                if (online == "O") {
                    // Refresh re-runs load(), which restarts every request and the slideshow
                    // timer.
                    load()
                }
                else
                    noCon()
                true
            }
            R.id.menu_update -> {
                val myPreference = MyPreference(this)
                var online = myPreference.cekkoneksi()
                if (online == "O") {
                    // Any difference between the resource string and "Version " plus versi opens
                    // the store page and finishes, not only a newer value on the server. Before
                    // AsyncVersion has filled versi, the right side is just "Version " followed by
                    // nothing.
                    var ver = getString(R.string.nav_header_version)
                    if(ver !=  "Version " +  versi){
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.galdemex.kits.galdemex"))
                        startActivity(intent)
                        finish()
                    }
                    else
                    {
                        Toast.makeText(this, "Versi sudah terbaru", Toast.LENGTH_SHORT).show()
                    }
                }
                else
                    noCon()
                true
            }
            else -> true
        }
    }

    /**
     * Every destination checks cekkoneksi() again before starting its activity, and the drawer is
     * closed on every path, the offline ones included.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Handle navigation view item clicks here.
        when (item.itemId) {
            R.id.nav_song -> {
                val myPreference = MyPreference(this)
                var online = myPreference.cekkoneksi()
                if (online == "O") {
                    val intent = Intent(this, SongActivity::class.java)
                    startActivity(intent)
                }
                else
                    noCon()
            }
            R.id.nav_event -> {
                val myPreference = MyPreference(this)
                var online = myPreference.cekkoneksi()
                if (online == "O") {
                    val intent = Intent(this, EventActivity::class.java)
                    startActivity(intent)
                }
                else
                    noCon()
            }
            R.id.nav_pelayanan -> {
                val myPreference = MyPreference(this)
                var online = myPreference.cekkoneksi()
                if (online == "O") {
                    val intent = Intent(this, TugasActivity::class.java)
                    startActivity(intent)
                }
                else
                    noCon()
            }
            R.id.nav_tim -> {
                val myPreference = MyPreference(this)
                var online = myPreference.cekkoneksi()
                if (online == "O") {
                    val intent = Intent(this, TimActivity::class.java)
                    startActivity(intent)
                }
                else
                    noCon()
            }
            R.id.nav_majelis -> {
                val myPreference = MyPreference(this)
                var online = myPreference.cekkoneksi()
                if (online == "O") {
                    val intent = Intent(this, MajelisActivity::class.java)
                    startActivity(intent)
                }
                else
                    noCon()
            }
            R.id.nav_gallery -> {
                val myPreference = MyPreference(this)
                var online = myPreference.cekkoneksi()
                if (online == "O") {
                    val intent = Intent(this, GalleryActivity::class.java)
                    startActivity(intent)
                }
                else
                    noCon()
            }
            R.id.nav_logout -> {
                val myPreference = MyPreference(this)
                var online = myPreference.cekkoneksi()
                if (online == "O") {
                    val intent = Intent(this, LoginActivity::class.java)
                    var navViewMenu = findViewById<NavigationView>(R.id.nav_view)
                    var menuLogout = navViewMenu.menu.findItem(R.id.nav_logout)
                    // The entry's title acts as the login state: load() and handlelogin set it to
                    // Login or Logout, and this branch reads it back.
                    if(menuLogout.title == "Login")
                        startActivity(intent)
                    else
                    {
                        // Sends the sign-out request with the user still stored, since the user is
                        // cleared from preferences just after.
                        var serverS = server + "/kahayapi/ProfilToken.php?" + "username=" + myPreference.user + "&password=" + 123 + "&nama=" +  "&tgllahir=" + "2000-01-01" + "&foto=" +  "" + "&input=" + "X" + "&token="
                        val asyncToken = AsyncToken()
                        asyncToken.execute(serverS)

                        myPreference.user = ""
                        myPreference.nama = ""
                        myPreference.foto = ""
                        myPreference.tgll = ""
                        myPreference.pwdd = ""
                        myPreference.inpt = ""

                        val navView = findViewById<NavigationView>(R.id.nav_view)
                        val navHeaderView = navView.getHeaderView(0)
                        val fotoView = navHeaderView.findViewById<ImageView>(R.id.fProfil)
                        val namaView = navHeaderView.findViewById<TextView>(R.id.lnama)

                        namaView.text = ""
                        Glide.with(applicationContext)
                            .load(R.drawable.defimg)
                            .into(fotoView)

                        // Beyond handlelogin's failure path, this also clears linespr and hides
                        // both headings; the pager and the announcements stay as they are.
                        linejadwal.removeAllViews()
                        linekonf.removeAllViews()
                        linespr.removeAllViews()
                        judul1.visibility = View.GONE
                        judul2.visibility = View.GONE
                        menuLogout.setTitle("Login")
                    }
                }
                else
                    noCon()
            }
        }

        // Runs after every item, whether an activity started, noCon() opened or nothing matched.
        drawer_layout.closeDrawer(GravityCompat.START)
        return true
    }
}
