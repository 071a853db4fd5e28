/*
 * Loads a JSON list of songs from the server, builds one row per song, and plays the chosen song
 * as a stream through one shared MediaPlayer. onCreate starts AsyncSong. Its onPostExecute passes
 * the response text to handlesong, or shows the noCon popup when the request fails or the JSON
 * cannot be read. handlesong builds the rows and wires click listeners that share the per-call
 * view arrays and the play/cplay strings. Starting a song leads to initializeSeekBar, whose
 * Handler loop refreshes the seek bar and time labels every second until stop, completion or
 * onDestroy removes it.
 */
package com.galdemex.kits.galdemex

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.support.v4.content.PermissionChecker
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import kotlinx.android.synthetic.main.activity_song.*
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class SongActivity : AppCompatActivity() {
    var gv = GlobalVar()
    var server = gv.server
    /**
     * Stays "X" until a play tap with a connection sets it to "O"; onDestroy only stops the loop
     * and releases the player when it reads "O".
     */
    var hasplay = "X"
    /**
     * A single player serves every row; a song switch calls reset before setDataSource so the
     * player is back in its idle state.
     */
    val mediaPlayer = MediaPlayer()
    /**
     * Starts as a no-op, so removeCallbacks and postDelayed can be called before initializeSeekBar
     * has installed the real updater.
     */
    private var runnable = Runnable {}
    /**
     * Created while the activity is constructed on the main thread, so it posts to the main looper
     * and the runnable may touch views.
     */
    private var handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_song)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        actionBar!!.title = "Lagu"
        actionBar.setDisplayHomeAsUpEnabled(true)

        // The song list comes from this endpoint on the server taken from GlobalVar.
        val urllisong = "$server/kahayapi/LaguSelect.php?idinfo=LG"
        // The rows only appear once onPostExecute runs; until then the song list is empty.
        AsyncSong().execute(urllisong)

        val seekBar = findViewById<SeekBar>(R.id.seek_bar)
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    // The bar counts whole seconds, so progress 42 seeks to 42000 ms. The fromUser
                    // check stops the runnable's own setProgress calls from seeking back into the
                    // stream.
                    mediaPlayer.seekTo(progress * 1000)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {

            }
        })

    }

    /**
     * Shows a new connection popup, centred over song_layout, each time it is called. Its button
     * closes it only when cekkoneksi reports "O"; otherwise it toasts and stays open.
     */
    fun noCon() {
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val customView = inflater.inflate(R.layout.another_view, null)

        // Initialize a new instance of popup window
        val mPopupWindow = PopupWindow(
            customView,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )


        // Get a reference for the custom view close button
        val closeButton = customView.findViewById<Button>(R.id.button_popup)

        // Set a click listener for the popup window close button
        closeButton.setOnClickListener {
            val internet = MyPreference(this)
            val cek = internet.cekkoneksi()
            // "O" is the value every connectivity and permission check in this activity treats as
            // success.
            if (cek == "O") {
                // Dismiss the popup window
                mPopupWindow.dismiss()
            } else {
                Toast.makeText(applicationContext, "No Internet Connection", Toast.LENGTH_SHORT).show()
            }
        }


        // The only dismiss call here follows a successful connection check, which is why dismissal
        // toasts "Connected".
        mPopupWindow.setOnDismissListener(
            object : PopupWindow.OnDismissListener {
                override fun onDismiss() {
                    Toast.makeText(applicationContext, "Connected", Toast.LENGTH_SHORT).show()
                }
            }
        )

        // The popup is anchored to the activity's root layout, which is already attached by the
        // time the task's result arrives.
        val rl = findViewById<ConstraintLayout>(R.id.song_layout)
        mPopupWindow.showAtLocation(
            rl, // Location to display popup window
            Gravity.CENTER, // Exact position of layout to display popup
            0, // X offset
            0 // Y offset
        )
    }

    /**
     * When the player is playing, the bar's max is set to the duration in seconds and the field is
     * given a runnable that re-reads the position every second. For example, with a 185000 ms song
     * at position 60500 ms, max is 185, progress is 60 and the labels show 60 sec and 125 sec.
     * Otherwise the bar and labels are zeroed. In both cases the runnable that the field holds is
     * posted.
     */
    fun initializeSeekBar() {
        if (mediaPlayer.isPlaying()){
            // Set the maximum value of seek bar
            seek_bar.max = this.getSeconds(mediaPlayer)

            runnable = object : Runnable {
                override fun run() {
                    // Update the current playing position to seek bar
                    seek_bar.setProgress(getCurrentSeconds(mediaPlayer))
                    tv_pass.setText("${getCurrentSeconds(mediaPlayer)} sec")

                    // Calculate the due time
                    val due_Time = getSeconds(mediaPlayer) - getCurrentSeconds(mediaPlayer)
                    tv_due.setText("$due_Time sec")
                    // Repeat the process after every second
                    handler.postDelayed(runnable, 1000)
                }
            }
        }
        else{
            seek_bar.setMax(0)
            seek_bar.setProgress(0)
            tv_pass.setText("0 sec")
            tv_due.setText("0 sec")
            tv_duration.setText("0 sec")
        }
        // The first refresh comes one second after playback starts, not at once.
        handler.postDelayed(runnable, 1000)
    }


    override fun onDestroy() {
        super.onDestroy()
        // The check only guards the release; a player whose play button was never tapped is not
        // released here.
        if (hasplay == "O") {
            handler.removeCallbacks(runnable)
            mediaPlayer.release()
        }
    }

    /**
     * Makes the toolbar's up arrow act the same as the back key.
     */
    override fun onSupportNavigateUp(): Boolean{
        onBackPressed()
        return true
    }

    /**
     * Integer division drops the remainder, so 185999 ms gives 185. The bar and the due time
     * therefore work in whole seconds.
     */
    fun getSeconds(player: MediaPlayer): Int {
        return player.getDuration() / 1000
    }

    fun getCurrentSeconds(player: MediaPlayer): Int {
        return player.getCurrentPosition() / 1000
    }

    fun Context.toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Reads the whole response body as text off the main thread, or gives null when the request
     * fails. The connection is closed in finally either way. onPostExecute runs on the UI thread,
     * so handlesong may touch views.
     */
    inner class AsyncSong : AsyncTask<String, String, String>() {
        /**
         * Runs on a worker thread and uses only the first URL passed to execute.
         */
        override fun doInBackground(vararg urls: String): String? =
            (URL(urls[0]).openConnection() as HttpURLConnection)
                .run {
                    try{
                        connect()
                        // use closes the reader and the stream even if reading throws. readText
                        // pulls the whole body into memory as UTF-8, the default charset of
                        // Kotlin's reader().
                        inputStream.use { it.reader().use { reader -> reader.readText() } }
                    } catch (e: IOException) {
                        // Only IOException is turned into null, and null is what onPostExecute
                        // treats as no connection.
                        null
                    } finally {
                        disconnect()
                    }
                }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            // A JSONException thrown partway through handlesong, for example from an entry without
            // "pesan", leaves the rows already added on screen and also shows the popup.
            if (result == null) return noCon()
            try { handlesong(result) } catch (e: JSONException) { noCon() }
        }
    }

    /**
     * Expects a JSON array of objects, each with a "pesan" title. The six arrays are parallel and
     * indexed by row. Each listener captures its own i together with the shared arrays and the
     * local play/cplay strings, so every row of one call sees the same playback state.
     */
    private fun handlesong(result: String?){
        val jsonarray: JSONArray = JSONArray(result)
        lateinit var tjudul : Array<TextView?>
        lateinit var tplay : Array<TextView?>
        lateinit var bdownload: Array<Button?>
        lateinit var bplay: Array<Button?>
        lateinit var bpaus: Array<Button?>
        lateinit var bstop: Array<Button?>
        // All arrays have the length of the JSON array; an empty array gives no rows and no
        // listeners.
        tjudul = arrayOfNulls(jsonarray.length())
        tplay = arrayOfNulls(jsonarray.length())
        bdownload = arrayOfNulls(jsonarray.length())
        bplay = arrayOfNulls(jsonarray.length())
        bpaus = arrayOfNulls(jsonarray.length())
        bstop = arrayOfNulls(jsonarray.length())

        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        // The full display width in pixels is the base for every column width below.
        var width = metrics.widthPixels

        var layouts : Array<LinearLayout?> = arrayOfNulls(jsonarray.length())
        // play holds the URL of the last tapped song and cplay the URL last prepared. Starting
        // both at "a", which never equals a built URL, makes the first tap take the reset path.
        var play = "a"
        var cplay = "a"

        // Clearing the container first keeps rows from doubling if this runs again.
        findViewById<LinearLayout>(R.id.linisong).removeAllViews()

        for (i in 0..jsonarray.length() - 1) { // looping jsonArray
            var jObject: JSONObject = jsonarray.getJSONObject(i)
            var judul = jObject.getString("pesan")
            layouts[i] = LinearLayout(this)
            layouts[i]!!.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
            layouts[i]!!.orientation = LinearLayout.HORIZONTAL
            // Even rows use green1 and odd rows green2; the same parity rule later restores the
            // marker colour when a row stops playing.
            if (i%2 == 0) {
                layouts[i]!!.setBackgroundResource(R.color.green1)
            }
            else {
                layouts[i]!!.setBackgroundResource(R.color.green2)
            }

            tjudul[i] = TextView(this)
            // Widths come from screen pixels using integer tenths. With width = 1080, the title is
            // 1080 - 756 = 324, tplay is 108 and each button is 1080 - 864 = 216. While playing,
            // 324 + 108 + 3 × 216 fills exactly 1080.
            tjudul[i]!!.layoutParams = LinearLayout.LayoutParams(width - (width/10*7), LinearLayout.LayoutParams.WRAP_CONTENT)
            tjudul[i]!!.text = judul
            tjudul[i]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16F)
            tjudul[i]!!.setTextColor(Color.BLACK)
            tjudul[i]!!.setPadding(20, 0, 0, 0)
            if (i%2 == 0) {
                tjudul[i]!!.setBackgroundResource(R.color.green1)
            }
            else {
                tjudul[i]!!.setBackgroundResource(R.color.green2)
            }
            layouts[i]!!.addView(tjudul[i])

            // This text-less column is the row's play marker; it turns blue1 while its song plays.
            tplay[i] = TextView(this)
            tplay[i]!!.layoutParams = LinearLayout.LayoutParams(width/10, LinearLayout.LayoutParams.WRAP_CONTENT)
            tplay[i]!!.setPadding(20, 0, 0, 0)
            if (i%2 == 0) {
                tplay[i]!!.setBackgroundResource(R.color.green1)
            }
            else {
                tplay[i]!!.setBackgroundResource(R.color.green2)
            }
            layouts[i]!!.addView(tplay[i])

            bdownload[i] = Button(this)
            bdownload[i]!!.layoutParams = LinearLayout.LayoutParams((width - (width/10*8)), LinearLayout.LayoutParams.WRAP_CONTENT)
            bdownload[i]!!.text = "DOWNLOAD"
            bdownload[i]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12F)
            bdownload[i]!!.setTextColor(Color.BLACK)
            bdownload[i]!!.gravity = Gravity.AXIS_PULL_AFTER
            layouts[i]!!.addView(bdownload[i])

            bplay[i] = Button(this)
            bplay[i]!!.layoutParams = LinearLayout.LayoutParams((width - (width/10*8)), LinearLayout.LayoutParams.WRAP_CONTENT)
            bplay[i]!!.text = "PLAY"
            bplay[i]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12F)
            bplay[i]!!.setTextColor(Color.BLACK)
            bplay[i]!!.gravity = Gravity.AXIS_PULL_AFTER
            layouts[i]!!.addView(bplay[i])

            bpaus[i] = Button(this)
            bpaus[i]!!.layoutParams = LinearLayout.LayoutParams((width - (width/10*8)), LinearLayout.LayoutParams.WRAP_CONTENT)
            bpaus[i]!!.text = "PAUSE"
            bpaus[i]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12F)
            bpaus[i]!!.setTextColor(Color.BLACK)
            bpaus[i]!!.gravity = Gravity.AXIS_PULL_AFTER
            // Pause and stop start hidden, so an idle row uses 324 + 108 + 216 + 216 = 864 of 1080
            // pixels, leaving room for one more button while playing.
            bpaus[i]!!.setVisibility(View.GONE)
            layouts[i]!!.addView(bpaus[i])

            bstop[i] = Button(this)
            bstop[i]!!.layoutParams = LinearLayout.LayoutParams((width - (width/10*8)), LinearLayout.LayoutParams.WRAP_CONTENT)
            bstop[i]!!.text = "STOP"
            bstop[i]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12F)
            bstop[i]!!.setTextColor(Color.BLACK)
            bstop[i]!!.gravity = Gravity.AXIS_PULL_AFTER
            bstop[i]!!.setVisibility(View.GONE)
            layouts[i]!!.addView(bstop[i])

            findViewById<LinearLayout>(R.id.linisong).addView(layouts[i])

            bdownload[i]!!.setOnClickListener(object: View.OnClickListener{
                override fun onClick(p0: View?) {
                    val internet = MyPreference(this@SongActivity)
                    val cek = internet.cekkoneksi()
                    if (cek == "O") {
                        // On first use this returns "X" while the permission dialog is open, so
                        // nothing downloads until DOWNLOAD is tapped again.
                        if (permision() == "O") {
                            val dm = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                            // Only spaces are encoded: the title "My Song" becomes
                            // ".../kahayapi/musik/My%20Song". The title text is also the file name
                            // on the server.
                            var uri = Uri.parse("$server/kahayapi/musik/${tjudul[i]!!.text.toString().replace(" ", "%20")}")
                            val request = DownloadManager.Request(uri)
                            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                            // The file is saved under the raw title, spaces included, in the
                            // public Downloads folder.
                            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, tjudul[i]!!.text.toString())
                            dm.enqueue(request)
                            Toast.makeText(this@SongActivity, "Downloading...", Toast.LENGTH_SHORT).show()
                        }
                    }
                    else {
                        noCon()
                    }
                }
            })

            bplay[i]!!.setOnClickListener(object: View.OnClickListener{
                override fun onClick(p0: View?) {
                    val internet = MyPreference(this@SongActivity)
                    val cek = internet.cekkoneksi()
                    if (cek == "O") {
                        hasplay = "O"
                        play = "$server/kahayapi/musik/${tjudul[i]!!.text.toString().replace(" ", "%20")}"
                        // Only a different song needs the reset here. The tapped row's play button
                        // is hidden while its song plays or is paused, and both stop and
                        // completion reset the player before showing it again.
                        if (cplay != play) {
                            mediaPlayer.reset()
                            for (x in 0..jsonarray.length() - 1) { // looping jsonArray
                                bplay[x]!!.setVisibility(View.VISIBLE)
                                bpaus[x]!!.setVisibility(View.GONE)
                                bstop[x]!!.setVisibility(View.GONE)
                                if (x%2 == 0) {
                                    tplay[x]!!.setBackgroundResource(R.color.green1)
                                }
                                else {
                                    tplay[x]!!.setBackgroundResource(R.color.green2)
                                }
                            }
                            findViewById<TextView>(R.id.tnowplay).setText("")
                        }
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC)
                        // setDataSource is only valid in the idle state, which either a new player
                        // or the reset from stop, completion or the branch above provides.
                        mediaPlayer.setDataSource(play)
                        // prepareAsync returns at once; start only runs once the stream source is
                        // ready, and a stream that fails ends in the completion listener below.
                        mediaPlayer.setOnPreparedListener {
                            mediaPlayer.start()
                            if (mediaPlayer.isPlaying()){
                                tv_duration.setText("${getSeconds(mediaPlayer)} sec")
                                initializeSeekBar()
                            }
                        }
                        mediaPlayer.prepareAsync()
                        // Recorded here so the next tap can tell a new song from a replay of this
                        // one.
                        cplay = play

                        // Every row is first returned to idle, then row i is marked as playing,
                        // with play hidden, the marker blue, pause and stop shown, and its title
                        // in tnowplay.
                        for (x in 0..jsonarray.length() - 1) { // looping jsonArray
                            bplay[x]!!.setVisibility(View.VISIBLE)
                            bpaus[x]!!.setVisibility(View.GONE)
                            bstop[x]!!.setVisibility(View.GONE)
                            if (x%2 == 0) {
                                tplay[x]!!.setBackgroundResource(R.color.green1)
                            }
                            else {
                                tplay[x]!!.setBackgroundResource(R.color.green2)
                            }
                        }
                        bplay[i]!!.setVisibility(View.GONE)
                        tplay[i]!!.setBackgroundResource(R.color.blue1)
                        bpaus[i]!!.setVisibility(View.VISIBLE)
                        bstop[i]!!.setVisibility(View.VISIBLE)
                        findViewById<TextView>(R.id.tnowplay).setText(tjudul[i]!!.text.toString())

                        // Mirrors the stop handler: it ends the update loop, resets the player,
                        // returns every row to idle and zeroes the bar and labels.
                        mediaPlayer.setOnCompletionListener(object : MediaPlayer.OnCompletionListener {
                            override fun onCompletion(player: MediaPlayer) {
                                handler.removeCallbacks(runnable)
                                mediaPlayer.reset()
                                for (x in 0..jsonarray.length() - 1) { // looping jsonArray
                                    bplay[x]!!.setVisibility(View.VISIBLE)
                                    bpaus[x]!!.setVisibility(View.GONE)
                                    bstop[x]!!.setVisibility(View.GONE)
                                    if (x%2 == 0) {
                                        tplay[x]!!.setBackgroundResource(R.color.green1)
                                    }
                                    else {
                                        tplay[x]!!.setBackgroundResource(R.color.green2)
                                    }
                                }
                                findViewById<TextView>(R.id.tnowplay).setText("")
                                seek_bar.setMax(0)
                                seek_bar.setProgress(0)
                                tv_pass.setText("0 sec")
                                tv_due.setText("0 sec")
                                tv_duration.setText("0 sec")
                            }
                        })
                    }
                    else {
                        noCon()
                    }
                }
            })

            bpaus[i]!!.setOnClickListener(object: View.OnClickListener{
                override fun onClick(p0: View?) {
                    // One button toggles both ways and its label shows the next action; start
                    // resumes from the paused position.
                    if(mediaPlayer.isPlaying){
                        mediaPlayer.pause()
                        bpaus[i]!!.setText("RESUME")
                    }
                    else{
                        mediaPlayer.start()
                        bpaus[i]!!.setText("PAUSE")
                    }
                }
            })

            bstop[i]!!.setOnClickListener(object: View.OnClickListener{
                override fun onClick(p0: View?) {
                    // Removing the callback before reset keeps the loop from reading a player that
                    // has no source.
                    handler.removeCallbacks(runnable)
                    mediaPlayer.reset()
                    for (x in 0..jsonarray.length() - 1) { // looping jsonArray
                        bplay[x]!!.setVisibility(View.VISIBLE)
                        bpaus[x]!!.setVisibility(View.GONE)
                        bstop[x]!!.setVisibility(View.GONE)
                        if (x%2 == 0) {
                            tplay[x]!!.setBackgroundResource(R.color.green1)
                        }
                        else {
                            tplay[x]!!.setBackgroundResource(R.color.green2)
                        }
                    }
                    findViewById<TextView>(R.id.tnowplay).setText("")
                    seek_bar.setMax(0)
                    seek_bar.setProgress(0)
                    tv_pass.setText("0 sec")
                    tv_due.setText("0 sec")
                    tv_duration.setText("0 sec")
                }
            })

        }
    }

    /**
     * Returns "O" when WRITE_EXTERNAL_STORAGE is granted and "X" otherwise. On Android 6 and later
     * a missing permission also opens the system dialog with request code 11; older versions read
     * the install-time grant through PermissionChecker.
     */
    fun permision(): String {
        var return_value = "X"
        var permision = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (permision != PackageManager.PERMISSION_GRANTED) {
                // requestPermissions returns at once; the user's answer arrives later in
                // onRequestPermissionsResult.
                requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 11)
            }
            else {
                return_value = "O"
            }
        }
        else {
            permision = PermissionChecker.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            if (permision == PermissionChecker.PERMISSION_GRANTED) {
                return_value = "O"
            }
            else {
                return_value = "X"
            }
        }

        return return_value
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Re-runs the check after the dialog closes, but only when the permission was granted:
        // after a refusal the check would ask again at once, and the dialog would keep coming
        // back. The returned value is not used, so DOWNLOAD must be tapped again to start a
        // download.
        if (grantResults.firstOrNull() == PermissionChecker.PERMISSION_GRANTED) permision()
    }


}
