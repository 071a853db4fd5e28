/*
 * Loads a song list from the server for one id and shows it. A user whose "wl" extra is "O" picks
 * the next song, steps through songs with Play, and chooses a section and a command; each choice
 * is written to the shared Firebase node "wlkode/1". Every instance, whatever its role, listens to
 * that node and repaints the now and next texts and the highlights from it. onCreate builds the
 * fixed views and starts AsyncSong, whose onPostExecute calls handlesong on success or noCon on
 * failure. handlesong fills txtsong and bnyk, which the Play click, refresh and the listener then
 * read, so Play does nothing before the list has loaded.
 */
package com.galdemex.kits.galdemex

import android.annotation.SuppressLint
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
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONArray
import org.json.JSONException

class PujianNewActivity : AppCompatActivity() {

    /**
     * Holds the index of the last loaded song, which is the array length minus one; -1 until songs
     * are loaded.
     */
    var bnyk : Int = -1
    var gv : GlobalVar = GlobalVar()
    /**
     * Every request URL built in onCreate starts with this prefix, taken from GlobalVar when the
     * activity is constructed.
     */
    var server : String = gv.getServer()
    /**
     * Holds one view per song, at the same index as in the JSON array; handlesong sizes it to the
     * list.
     */
    var txtsong = arrayOfNulls<TextView>(15)
    /**
     * One-element arrays hold the next and now views so that the click handlers, refresh and the
     * database listener can all reach them; onCreate fills them before the song list is requested.
     */
    var txtnext = arrayOfNulls<TextView>(1)
    var txtnow = arrayOfNulls<TextView>(1)
    /**
     * Twelve section buttons, indexed row * 4 + column; that index is the "urut" value written to
     * and read back from the database.
     */
    var btnurut = arrayOfNulls<Button>(12)
    /**
     * Four command buttons; the index is the "comm" value stored in the database.
     */
    var btncomm = arrayOfNulls<Button>(4)
    var liniuru = arrayOfNulls<LinearLayout>(3)
    /**
     * All reads and writes go under wlkode/1 of this root reference.
     */
    private var database: DatabaseReference = FirebaseDatabase.getInstance().reference

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pujian_new)

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        // UP Navigation
        val actionbar = supportActionBar
        actionbar!!.title = "Pujian"
        actionbar.setDisplayHomeAsUpEnabled(true)

        // The stored user only changes text sizes; the "wl" extra decides whether this screen may
        // write to the shared node.
        val user = MyPreference(this).user
        val wl = intent.getStringExtra("wl")
        var idpujian = intent.getStringExtra("idpujian")

        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        // Widths below are fractions of the screen width in pixels, using integer division.
        val width = metrics.widthPixels

        var mLinearLayout: LinearLayout = this.findViewById(R.id.linisonglist)
        // The three containers are cleared before views are added in code.
        mLinearLayout.removeAllViews()
        mLinearLayout = this.findViewById(R.id.liniurut)
        mLinearLayout.removeAllViews()
        mLinearLayout = this.findViewById(R.id.linicommand)
        mLinearLayout.removeAllViews()

        // One params object is shared by all sixteen buttons: a quarter of the width, 200 px tall,
        // with a 10 px left and top margin. Example: with a width of 1080, each button is 270 px
        // wide.
        val btnLayoutParam = LinearLayout.LayoutParams(width/4, 200)
        btnLayoutParam.setMargins(10, 10, 0, 0)


        //TABLE PLAY
        var tv = TextView(this)
        // The header row splits as 2/5, 1/5 and 2/5. Example: with a width of 1080, the widths are
        // 432, 216 and 432.
        tv.setLayoutParams(LinearLayout.LayoutParams(width/5 * 2, ViewGroup.LayoutParams.MATCH_PARENT))
        tv.setText("Next Song")
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.00F)
        tv.setGravity(Gravity.CENTER)
        tv.setTextColor(Color.BLACK)
        tv.setBackgroundColor(Color.parseColor("#ffff99"))
        mLinearLayout = this.findViewById(R.id.liniplay)
        mLinearLayout.addView(tv)


        var btn_cilik = Button(this)
        btn_cilik.setLayoutParams(LinearLayout.LayoutParams(width/5, ViewGroup.LayoutParams.MATCH_PARENT))
        btn_cilik.setText("Play")
        btn_cilik.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.00F)
        btn_cilik.setTextColor(Color.BLACK)

        mLinearLayout = this.findViewById(R.id.liniplay)
        mLinearLayout.addView(btn_cilik)

        tv = TextView(this)
        tv.setLayoutParams(LinearLayout.LayoutParams(width/5 * 2, ViewGroup.LayoutParams.MATCH_PARENT))
        tv.setText("Now Playing")
        // User "sprusr" gets larger text on the next and now views and the buttons, 44 sp instead
        // of 20 or 14; this label alone is set to 14 sp for them and keeps the default for others.
        if (user == "sprusr") {
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.00F)
        }
        tv.setGravity(Gravity.CENTER)
        tv.setBackgroundColor(Color.parseColor("#99ffcc"))
        tv.setTextColor(Color.BLACK)

        mLinearLayout = this.findViewById(R.id.liniplay)
        mLinearLayout.addView(tv)

        ///LINI PLAY

        txtnext[0] = TextView(this)
        // The next and now views each take half the width and are 300 px tall.
        txtnext[0]!!.setLayoutParams(LinearLayout.LayoutParams(width/2, 300))
        if (user == "sprusr") {
            txtnext[0]!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, 44.00F)
        } else {
            txtnext[0]!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.00F)
        }

        txtnext[0]!!.setTextColor(Color.BLACK)
        txtnext[0]!!.setGravity(Gravity.CENTER_VERTICAL)
        txtnext[0]!!.setBackgroundColor(Color.parseColor("#ffffcc"))
        mLinearLayout = this.findViewById(R.id.liniplay2)
        mLinearLayout.addView(txtnext[0])

        txtnow[0] = TextView(this)
        txtnow[0]!!.setLayoutParams(LinearLayout.LayoutParams(width/2, 300))
        if (user == "sprusr") {
            txtnow[0]!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, 44.00F)
        } else {
            txtnow[0]!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.00F)
        }

        txtnow[0]!!.setTextColor(Color.BLACK)
        txtnow[0]!!.setGravity(Gravity.CENTER_VERTICAL)
        txtnow[0]!!.setBackgroundColor(Color.parseColor("#ccffe6"))
        mLinearLayout = this.findViewById(R.id.liniplay2)
        mLinearLayout.addView(txtnow[0])


        //GET SONG LIST
        val url = server + "/kahayapi/PujiandSelect.php?idpujian=" + idpujian
        // The song views are built later, in handlesong, once the download returns.
        AsyncSong().execute(url)

        for (i in 0..2) {
            liniuru[i] = LinearLayout(this)
            liniuru[i]!!.setLayoutParams(LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            liniuru[i]!!.orientation = LinearLayout.HORIZONTAL
            for (j in 0..3) {
                // Example: i = 1 and j = 2 give index 6, "Chorus 3".
                var idx = j + (i * 4)
                btnurut[idx] = Button(this)
                btnurut[idx]!!.setLayoutParams(btnLayoutParam)
                if (user == "sprusr") {
                    btnurut[idx]!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, 44.00F)
                } else {
                    btnurut[idx]!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.00F)
                }
                btnurut[idx]!!.setTextColor(Color.BLACK)
                btnurut[idx]!!.setBackgroundColor(Color.LTGRAY)
                when (idx) {
                    0 -> btnurut[idx]!!.setText("Verse 1")
                    1 -> btnurut[idx]!!.setText("Verse 2")
                    2 -> btnurut[idx]!!.setText("Verse 3")
                    3 -> btnurut[idx]!!.setText("Verse 4")
                    4 -> btnurut[idx]!!.setText("Chorus 1")
                    5 -> btnurut[idx]!!.setText("Chorus 2")
                    6 -> btnurut[idx]!!.setText("Chorus 3")
                    7 -> btnurut[idx]!!.setText("Medley")
                    8 -> btnurut[idx]!!.setText("Interlude")
                    9 -> btnurut[idx]!!.setText("Bridge")
                    10 -> btnurut[idx]!!.setText("Ending")
                    11 -> btnurut[idx]!!.setText("Stop")
                }
                btnurut[idx]!!.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        if (wl == "O") {
                            // The value written, (i * 4) + j, equals idx, so the listener
                            // highlights this same button.
                            database.child("wlkode").child("1").child("urut").setValue((i * 4) + j)
                        }

                    }
                })
                liniuru[i]!!.addView(btnurut[idx])
            }
            mLinearLayout = this.findViewById(R.id.liniurut)
            mLinearLayout.addView(liniuru[i])
        }
//command
        val linicomm = LinearLayout(this)
        linicomm.setLayoutParams(LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        linicomm.orientation = LinearLayout.HORIZONTAL
        for (i in 0..3) {
            btncomm[i] = Button(this)
            btncomm[i]!!.setLayoutParams(btnLayoutParam)
            if (user == "sprusr") {
                btncomm[i]!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, 44.00F)
            } else {
                btncomm[i]!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.00F)
            }
            btncomm[i]!!.setTextColor(Color.BLACK)
            btncomm[i]!!.setBackgroundColor(Color.LTGRAY)
            when (i) {
                0 -> btncomm[i]!!.setText("Normal")
                1 -> btncomm[i]!!.setText("Overtune")
                2 -> btncomm[i]!!.setText("Piano Solo")
                3 -> btncomm[i]!!.setText("Drum Solo")
            }

            btncomm[i]!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    if (wl == "O") {
                        // Writes only the index 0 to 3; the listener uses it to pick the
                        // highlighted command button.
                        database.child("wlkode").child("1").child("comm").setValue(i)
                    }

                }
            })
            linicomm.addView(btncomm[i])
        }
        mLinearLayout = this.findViewById(R.id.linicommand)
        mLinearLayout.addView(linicomm)



        // Only the "O" role advances playback, and only once songs are loaded. The tag on the
        // next-song view holds the index of the song after the one shown as next. Example: clicking
        // song 2 sets the tag to 3; Play then shows song 2 as now playing, song 3 as next, and the
        // tag becomes 4.
        btn_cilik.setOnClickListener {

            if (wl == "O" && bnyk >= 0) {
                txtnow[0]!!.setText(txtnext[0]!!.text)
                if (bnyk >= 0) {
                    for (x in 0..bnyk) {
                        txtsong[x]!!.setBackgroundColor(Color.parseColor("#ccff99"))
                    }
                }
                // The tag is an Int set by a song click; for the "O" role, handlesong's forced
                // click sets it to 1 as soon as there is at least one song.
                if (txtnext[0]!!.tag.toString().toInt() <= bnyk) {
                    txtsong[txtnext[0]!!.tag.toString().toInt()]!!.setBackgroundColor(Color.parseColor("#ffffe6"))
                    txtnext[0]!!.setText(txtsong[txtnext[0]!!.tag.toString().toInt()]!!.text)
                    txtnext[0]!!.tag = txtnext[0]!!.tag.toString().toInt() + 1
                }
                else
                {
                    // Once the tag is past the last song, the next text stays as it was and the
                    // last song is highlighted. Example: with 3 songs, bnyk is 2; a tag of 3 takes
                    // this branch and highlights song 2.
                    txtsong[bnyk]!!.setBackgroundColor(Color.parseColor("#ffffe6"))
                }
                database.child("wlkode").child("1").child("play").setValue(txtnow[0]!!.text)
                database.child("wlkode").child("1").child("next").setValue(txtnext[0]!!.text)
                // Stores the index of the song now shown as next, which is one less than the tag;
                // the listener highlights that song.
                database.child("wlkode").child("1").child("indx").setValue(txtnext[0]!!.tag.toString().toInt()-1)
            }
        }

    }
    /**
     * Returns every button and song to its default colour so that the database listener can then
     * highlight only the current values. It needs the buttons that onCreate built.
     */
    fun refresh(){
        for (x in 0..11) {
            btnurut[x]!!.setBackgroundColor(Color.LTGRAY)
        }
        for (x in 0..3) {
            btncomm[x]!!.setBackgroundColor(Color.LTGRAY)
        }
        if (bnyk >= 0) {
            for (x in 0..bnyk) {
                txtsong[x]!!.setBackgroundColor(Color.parseColor("#ccff99"))
            }
        }
    }
    private fun handlesong(output: String?) {

        // JSONArray and getString throw JSONException on a malformed body or a missing "Kunci" or
        // "Lagu" field; onPostExecute catches it and shows the popup.
        val jArray = JSONArray(output)
        var mLinearLayout = this.findViewById<LinearLayout>(R.id.linisonglist)
        mLinearLayout.removeAllViews()
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        val width = metrics.widthPixels

        // An empty array gives bnyk = -1 and a zero-length txtsong, so the Play, refresh and
        // forced-click loops skip the songs.
        bnyk = jArray.length()-1
        txtsong = arrayOfNulls(jArray.length())
        val wl = intent.getStringExtra("wl")
        for (i in 0..jArray.length()-1) {
            //now you know each json object exist in list
            //get me the jsonobject at index i now
            val obj = jArray.getJSONObject(i)
            txtsong[i] = TextView(this)
            txtsong[i]!!.setLayoutParams(LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            // Each row shows the "Kunci" value, a dash, then the "Lagu" value.
            txtsong[i]!!.setText(obj.getString("Kunci") + " - " + obj.getString("Lagu"))
            txtsong[i]!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.00F)
            txtsong[i]!!.setTextColor(Color.BLACK)
            txtsong[i]!!.setPadding(10, 10, 0, 0)
            mLinearLayout   = this.findViewById(R.id.linisonglist)
            mLinearLayout.addView(txtsong[i])

            txtsong[i]!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    if (wl == "O") {
                        // Same value as bnyk; the loop resets every song to the unselected colour
                        // before the clicked one is highlighted.
                        var last = jArray.length() - 1
                        if (last >= 0) {
                            for (x in 0..last) {
                                txtsong[x]!!.setBackgroundColor(Color.parseColor("#ccff99"))
                            }
                        }
                        txtsong[i]!!.setBackgroundColor(Color.parseColor("#ffffe6"))
                        // The tag points one past the chosen song, so the next Play moves the
                        // choice into now playing and offers the following song.
                        txtnext[0]!!.tag = i+1
                        txtnext[0]!!.setText(txtsong[i]!!.text)
                        database.child("wlkode").child("1").child("next").setValue(txtnext[0]!!.text)
                        database.child("wlkode").child("1").child("indx").setValue(i)
                    }

                }
            })
        }
        // The forced click (when there is a song) has to run before the map is built, so that
        // "next" already holds song 0. setValue then replaces the whole node, dropping the "next"
        // and "indx" written by the click, and resets play, order and command.
        if (wl == "O") {
            //force onclick
            if (bnyk >= 0) txtsong[0]!!.callOnClick()

            //reset play/urut/command
            var map = mutableMapOf<String,Any?>()
            map.put("play","")
            map.put("urut","0")
            map.put("comm","0")
            map.put("next",txtnext[0]!!.text)
            map.put("indx","0")
            FirebaseDatabase.getInstance().reference.child("wlkode").child("1").setValue(map)
        }

        // Registered for every role. Firebase calls it once with the current value and again after
        // each change, including this screen's own writes, so the "O" role's UI is also repainted
        // from the database.
        database.child("wlkode").child("1").addValueEventListener(object  : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // Use the shared state to update the UI
                refresh()
                // Values may arrive as strings from the reset maps or as numbers from
                // setValue(Int); toString().toInt() reads both. Example: "0" and 0L both give 0.
                val data = dataSnapshot.getValue() as Map<String, Any>
                txtnow[0]!!.setText(data.get("play").toString())
                txtnext[0]!!.setText(data.get("next").toString())
                // getOrNull ignores an indx outside the song list. comm and urut are indexed
                // directly, so they must stay within 0 to 3 and 0 to 11.
                txtsong.getOrNull(data.get("indx").toString().toInt())?.setBackgroundColor(Color.parseColor("#ffffe6"))
                btncomm[data.get("comm").toString().toInt()]!!.setBackgroundColor(Color.parseColor("#ffffe6"))
                btnurut[data.get("urut").toString().toInt()]!!.setBackgroundColor(Color.parseColor("#ffffe6"))
            }

            override fun onCancelled(databaseError: DatabaseError) {
            }
        })

    }
    fun noCon() {
        // Shown when the download or parsing fails. It inflates another_view into a popup centred
        // over the activity's root layout.
        val inflater: LayoutInflater = this.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val customView: View = inflater.inflate(R.layout.another_view, null)

        //instantiate popup window
        val popupWindow = PopupWindow(customView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)


        //handle button click
        val btnClosePopupWindow = customView.findViewById<Button>(R.id.button_popup)
        btnClosePopupWindow.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                // The popup closes only when cekkoneksi returns "O"; otherwise it stays open and a
                // toast is shown.
                if (MyPreference(this@PujianNewActivity).cekkoneksi() == "O") {
                    popupWindow.dismiss()
                } else {
                    Toast.makeText(getApplicationContext(), "No Internet Connection", Toast.LENGTH_SHORT).show();
                }

            }
        })

        //handle popup dismiss
        popupWindow.setOnDismissListener(object : PopupWindow.OnDismissListener{
            // Runs on every dismissal, which the shown code triggers only through the button
            // above.
            override fun onDismiss() {
                Toast.makeText(getApplicationContext(), "Connected", Toast.LENGTH_SHORT).show();
            }
        })

        val constraintLayout = this.findViewById<ConstraintLayout>(R.id.pujiannew_layout)

        //display popup window
        popupWindow.showAtLocation(constraintLayout, Gravity.CENTER, 0, 0)

    }
    override fun onSupportNavigateUp(): Boolean {
        // The toolbar's up arrow behaves like the back button.
        onBackPressed()
        return true
    }
    /**
     * Resets the shared node when the "O" role's screen is destroyed, emptying both play and next;
     * a viewer leaving leaves the shared state as it is.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (intent.getStringExtra("wl") != "O") return
        var map = mutableMapOf<String,Any?>()
        map.put("play","")
        map.put("urut","0")
        map.put("comm","0")
        map.put("next","")
        map.put("indx","0")
        FirebaseDatabase.getInstance().reference.child("wlkode").child("1").setValue(map)
    }

    /**
     * Declared inner so that onPostExecute can call handlesong and noCon on the activity.
     */
    @SuppressLint("StaticFieldLeak")
    inner class AsyncSong() : AsyncTask<String,String,String>() {
        /**
         * Reads the whole response body as text, or gives null when the request fails; disconnect in
         * finally runs either way.
         */
        override fun doInBackground(vararg url: String?): String? {
            // Only the first URL argument is used.
            val urlConnection = URL(url[0]).openConnection() as HttpURLConnection
            try {
                urlConnection.connect()
                return urlConnection.inputStream.bufferedReader().use { it.readText() }
            } catch (e: IOException) {
                return null
            }finally {
                urlConnection.disconnect()
            }
        }
        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            // A null result comes from an IOException in doInBackground and shows the popup;
            // returning noCon() simply ends the method.
            if (result == null) return noCon()
            // Only JSONException is caught here; any other exception thrown by handlesong
            // propagates.
            try { handlesong(result) } catch (e: JSONException) { noCon() }
        }
    }
}
