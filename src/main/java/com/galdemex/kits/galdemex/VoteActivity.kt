/*
 * Shows the voting screen for one game, identified by the "code" intent extra. It starts
 * background HTTP requests whose JSON replies fill in the description, the team grid and the
 * user's stored picks, and it listens to a Firebase node that switches voting open or closed. The
 * fields strvote, curvote and maxvote are shared between the tile click handlers and handledelete.
 * Saving runs in two steps: a delete request for the user goes first, and only when its reply
 * arrives does handledelete send an insert with one tim[] parameter per picked entry. Every
 * request falls back to noCon when the reply is null or the JSON cannot be parsed.
 */
package com.galdemex.kits.galdemex

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.AsyncTask
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.android.synthetic.main.activity_vote.*

import org.json.JSONArray
import org.json.JSONException

class VoteActivity : AppCompatActivity() {
    var gv = GlobalVar()
    /**
     * Read once, when the activity is constructed; every request URL below begins with this value.
     */
    var server = gv.getServer()

    /**
     * Picks joined as "entry-" pieces, e.g. "a-b-". The trailing dash on each piece is what the
     * contains checks, the removal in the click handlers and the split in handledelete all depend
     * on.
     */
    var strvote = ""
    var kode = ""
    /**
     * Cap on picks, set from the Code field in handledesc. It stays 0 until that reply arrives, so
     * until then every attempt to pick is refused with the "Voting max" toast.
     */
    var maxvote = 0
    /**
     * Count of pieces in strvote. handlevote raises it for stored votes, and the click handlers
     * raise or lower it by one per toggle.
     */
    var curvote = 0
    /**
     * Becomes "O" only when the Firebase listener sees Open equal to "O". It starts as "X", so
     * saving is refused until the listener has fired at least once.
     */
    var status = "X"

    private var database: DatabaseReference = FirebaseDatabase.getInstance().reference

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vote)
        setSupportActionBar(toolbar)

        // kode is sent as idgame in every request this screen makes.
        kode = intent.getStringExtra("code")
        val judul = intent.getStringExtra("judul")
        supportActionBar!!.setTitle(judul)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        val mypreference = MyPreference(this)
        val user = mypreference.user
        // An empty user hides the save button, so a visitor who is not logged in can browse but
        // cannot vote.
        if (user == "") {
            tvote3.setText("Anda harus login jika mau voting")
            tvote3.setVisibility(View.VISIBLE)
            btnsave.setVisibility(View.GONE)
        }
        else
        {
            tvote3.setVisibility(View.GONE)
            btnsave.setVisibility(View.VISIBLE)
        }

        var DictUrl = server+"/kahayapi/DescSelect.php?idgame="+kode
        // The three requests run concurrently and may finish in any order. Only AsyncVote chains
        // onward, into AsyncList, so the grid is always built after the stored picks are in
        // strvote.
        AsyncDesc().execute(DictUrl)

        DictUrl = server+"/kahayapi/GamesTimSelect.php?idgame="+kode
        AsyncTim().execute(DictUrl)

        DictUrl = server+"/kahayapi/VoteSelect.php?idgame="+kode+"&username="+user
        AsyncVote().execute(DictUrl)

        btnlist.setOnClickListener {
            // Each navigation button opens its screen only when cekkoneksi returns "O"; any other
            // value shows the noCon popup instead.
            if (mypreference.cekkoneksi() == "O") {
                val intent = Intent(this, GameTimActivity::class.java)
                intent.putExtra("idgame", kode)
                intent.putExtra("judul", judul)
                startActivity(intent)
            }
            else {
                noCon()
            }
        }
        btnresult.setOnClickListener {
            if (mypreference.cekkoneksi() == "O") {
                val intent = Intent(this, VoteResultActivity::class.java)
                intent.putExtra("idgame", kode)
                intent.putExtra("judul", judul)
                startActivity(intent)
            }
            else {
                noCon()
            }
        }
        btnsetting.setOnClickListener {
            if (mypreference.cekkoneksi() == "O") {
                val intent = Intent(this, VoteSettingActivity::class.java)
                intent.putExtra("idgame", kode)
                intent.putExtra("judul", judul)
                startActivity(intent)
            }
            else {
                noCon()
            }
        }
        btnsave.setOnClickListener {
            // status is checked first, so a closed vote shows a toast even when a connection is
            // available.
            if (status != "O") {
                Toast.makeText(this, "Vote closed", Toast.LENGTH_SHORT).show()
            }
            else if (mypreference.cekkoneksi() == "O") {
                // Saving replaces earlier votes: this delete request runs first, and
                // AsyncTaskHandleDelete then calls handledelete, which sends the insert.
                var DictUrl = server + "/kahayapi/VoteDelete.php?idgame=" + kode + "&username=" + user
                AsyncTaskHandleDelete().execute(DictUrl)
            }
            else {
                noCon()
            }
        }

        val query = database.child("wlkode").child("1")
        // addValueEventListener fires once with the current value and again on every change to
        // wlkode/1, so status tracks the server while the screen is open.
        query.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot)
            {
                // Only the "Open" entry is read. A value other than "X" or "O" leaves both status
                // and the label unchanged.
                val games = dataSnapshot.getValue() as Map<String, Any>
                if (games["Open"].toString() == "X") {
                    tstat.setBackgroundColor(Color.RED)
                    tstat.setText("Vote Closed")
                    tstat.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.toFloat())
                    status = "X"
                }
                else if (games["Open"].toString() == "O") {
                    tstat.setBackgroundColor(Color.GREEN)
                    tstat.setText("Vote Open")
                    tstat.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.toFloat())
                    status = "O"
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {

            }
        })

    }
    /**
     * Builds the team grid from the AsyncList reply: one vertical tile (image above name) per
     * array item, four tiles to a horizontal row. Tiles whose Foto is found in strvote start red;
     * the others start green.
     */
    private fun handlelist(result: String?) {
        val jsonarray = JSONArray(result)
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        val width = metrics.widthPixels
        val height = metrics.heightPixels

        linilist.removeAllViews()

        // Teams are laid out in rows of `col` items; the last row may be partial
        var col = 4
        // Ceiling division. For example, 10 teams give 10 / 4 = 2 with remainder 2, so rows
        // becomes 3 and the last row holds two tiles.
        var rows = jsonarray.length().div(col)
        if (jsonarray.length() % col > 0) {
            rows++
        }

        // The arrays are indexed by team position, so each click listener can reach the image,
        // label and container of its own tile through colz.
        val textview = arrayOfNulls<TextView>(jsonarray.length())
        val imgdesc = arrayOfNulls<ImageView>(jsonarray.length())
        val linier0 = arrayOfNulls<LinearLayout>(jsonarray.length())
        val linier1 = arrayOfNulls<LinearLayout>(rows)

        for (row in 0 until rows) {
            linier1[row] = LinearLayout(this)
            linier1[row]!!.setLayoutParams(
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            )
            linier1[row]!!.setOrientation(LinearLayout.HORIZONTAL)

            // colz covers this row's four indexes; indexes past the end of the array are skipped,
            // which leaves the last row short.
            for (colz in row * col until row * col + col) {
                if (colz < jsonarray.length()) {
                    val json = jsonarray.getJSONObject(colz)
                    val tim = json.getString("Tim")
                    val foto = json.getString("Foto")

                    linier0[colz] = LinearLayout(this)
                    linier0[colz]!!.setLayoutParams(LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
                    linier0[colz]!!.setOrientation(LinearLayout.VERTICAL)

                    // strvote holds the selected teams as "<foto>-" entries
                    if ("-$strvote".contains("-$foto-")) {
                        linier0[colz]!!.setBackgroundResource(R.color.red)
                    }
                    else {
                        linier0[colz]!!.setBackgroundResource(R.color.green1)
                    }

                    // Each image is a square a quarter of the screen wide. On a 1080-pixel-wide
                    // display, that is 270 by 270 pixels.
                    val lebar = width.div(col)

                    imgdesc[colz] = ImageView(this)

                    imgdesc[colz]!!.setLayoutParams(LinearLayout.LayoutParams(lebar, lebar))
                    Glide.with(applicationContext).load(server+"/kahayapi/assets/" + foto+".jpg").into(imgdesc[colz]!!)
                    if ("-$strvote".contains("-$foto-")) {
                        // The image tag records whether the tile is picked ("1") or not ("0").
                        // Both click listeners read this tag to decide which way to toggle.
                        imgdesc[colz]!!.setTag("1")
                    }
                    else {
                        imgdesc[colz]!!.setTag("0")
                    }

                    linier0[colz]!!.addView(imgdesc[colz])

                    textview[colz] = TextView(this)
                    textview[colz]!!.setLayoutParams(LinearLayout.LayoutParams(lebar, LinearLayout.LayoutParams.WRAP_CONTENT))
                    textview[colz]!!.setText(tim)
                    // The label tag is exactly the piece that is appended to or removed from
                    // strvote when the tile is toggled.
                    textview[colz]!!.setTag(foto+"-")
                    textview[colz]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10f)
                    textview[colz]!!.setGravity(Gravity.CENTER)
                    textview[colz]!!.setTextColor(Color.BLACK)

                    if ("-$strvote".contains("-$foto-")) {
                        textview[colz]!!.setBackgroundResource(R.color.red)
                    }
                    else {
                        textview[colz]!!.setBackgroundResource(R.color.green1)
                    }
                    linier0[colz]!!.addView(textview[colz])

                    linier1[row]!!.addView(linier0[colz])
                    // Picking is allowed only while curvote < maxvote. Unpicking prefixes a dash,
                    // replaces "-piece" with "-" and drops the first character. For example, with
                    // strvote "a-b-c-", unpicking b turns "-a-b-c-" into "-a-c-" and then "a-c-".
                    // The leading dash stops "b-" from matching inside a piece such as "xb-".
                    imgdesc[colz]!!.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            if (imgdesc[colz]!!.tag == "0") {
                                if (curvote<maxvote) {
                                    linier0[colz]!!.setBackgroundResource(R.color.red)
                                    textview[colz]!!.setBackgroundResource(R.color.red)
                                    imgdesc[colz]!!.setTag("1")
                                    curvote = curvote+1
                                    strvote += textview[colz]!!.getTag()
                                }
                                else {
                                    Toast.makeText(this@VoteActivity, "Voting max "+maxvote, Toast.LENGTH_SHORT).show()
                                }
                            } else {
                                linier0[colz]!!.setBackgroundResource(R.color.green1)
                                textview[colz]!!.setBackgroundResource(R.color.green1)
                                imgdesc[colz]!!.setTag("0")
                                curvote = curvote-1
                                strvote = "-$strvote".replace("-" + textview[colz]!!.getTag(), "-").drop(1)
                            }
                        }
                    })
                    // Repeats the image listener, so tapping either the picture or the name
                    // toggles the same tile.
                    textview[colz]!!.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            if (imgdesc[colz]!!.tag == "0") {
                                if (curvote<maxvote) {
                                    linier0[colz]!!.setBackgroundResource(R.color.red)
                                    textview[colz]!!.setBackgroundResource(R.color.red)
                                    imgdesc[colz]!!.setTag("1")
                                    curvote = curvote+1
                                    strvote += textview[colz]!!.getTag()
                                }
                                else {
                                    Toast.makeText(this@VoteActivity, "Voting max "+maxvote, Toast.LENGTH_SHORT).show()
                                }
                            } else {
                                linier0[colz]!!.setBackgroundResource(R.color.green1)
                                textview[colz]!!.setBackgroundResource(R.color.green1)
                                imgdesc[colz]!!.setTag("0")
                                curvote -= 1
                                strvote = "-$strvote".replace("-" + textview[colz]!!.getTag(), "-").drop(1)
                            }
                        }
                    })
                }
            }
            // The row is attached only after all of its tiles have been added to it.
            linilist.addView(linier1[row])
        }
    }
    /**
     * Appends each stored vote's Tim value to strvote and counts it in curvote, then requests the
     * grid. This ordering lets handlelist colour the stored picks. An empty array appends nothing.
     */
    private fun handlevote(result: String?) {
        val jsonarray = JSONArray(result)
        for (i in 0..jsonarray.length()-1) {
            val json = jsonarray.getJSONObject(i)
            val tim = json.getString("Tim")
            strvote += tim +"-"
            curvote += 1
        }

        // The grid request starts here rather than in onCreate, which enforces the ordering
        // described above.
        var DictUrl = server+"/kahayapi/NilaiSelect.php?idgame="+kode
        AsyncList().execute(DictUrl)
    }
    private fun handledesc(result: String?) {
        val jsonarray = JSONArray(result)
        for (i in 0..jsonarray.length()-1) {
            val json = jsonarray.getJSONObject(i)
            val scode = json.getString("Code")
            val deskripsi1 = json.getString("Deskripsi1")
            val deskripsi2 = json.getString("Deskripsi2")
            val nilai1 = json.getString("Nilai1")
            val nilai2 = json.getString("Nilai2")

            // toInt on Code sets the pick cap; for example, "3" allows three tiles to be red at
            // once.
            maxvote = scode.toInt()

            // An empty Deskripsi1 hides its line entirely; otherwise the text is shown with a
            // leading dash.
            if (deskripsi1 != "") {
                tvote1.setText("- "+deskripsi1)
                tvote1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.toFloat())
            }
            else {
                tvote1.setVisibility(View.GONE)
            }

            // When Deskripsi2 is "X", a second team lookup is made with the username, and
            // handlename hides the save button if that lookup returns any rows.
            if (deskripsi2 == "X") {
                val mypreference = MyPreference(this)
                val user = mypreference.user
                val DictUrl = server + "/kahayapi/GamesTimSelect.php?idgame=" + kode + "&username=" + user
                AsyncName().execute(DictUrl)
            }

            val mypreference = MyPreference(this)
            val user = mypreference.user

            // Nilai2 packs a one-character flag in front of a username. For example, with "Oabc",
            // user abc sees both the result and setting buttons; any other user sees only the
            // result button, because the flag is "O". With any other flag, other users see neither
            // button.
            if (nilai2.drop(1) == user) {
                btnresult.visibility = View.VISIBLE
                btnsetting.visibility = View.VISIBLE
            }
            else {
                btnsetting.visibility = View.GONE
                if (nilai2.take(1) == "O") {
                    btnresult.visibility = View.VISIBLE
                } else {
                    btnresult.visibility = View.GONE
                }
            }
        }
    }
    private fun handletim(result: String?) {
        val jsonarray = JSONArray(result)
        // The list button appears only when the team lookup returns at least one row.
        if (jsonarray.length() > 0) {
            btnlist.visibility = View.VISIBLE
        }
        else {
            btnlist.visibility = View.GONE
        }
    }
    private fun handlename(result: String?) {
        val jsonarray = JSONArray(result)
        // An empty reply changes nothing, so the login-based visibility set in onCreate remains.
        if (jsonarray.length() > 0) {
            tvote3.setText("Anda tidak bisa vote")
            tvote3.setVisibility(View.VISIBLE)
            btnsave.setVisibility(View.GONE)
        }
    }
    /**
     * Runs after the delete reply. split("-") on "a-b-" gives ["a","b",""], and the loop stops at
     * size-2 to skip the empty last piece, giving "&tim[]=a&tim[]=b". With an empty strvote, split
     * gives [""], the loop does not run, and no insert is sent.
     */
    private fun handledelete() {
        var isi = ""
        val strarray = strvote.split("-")

        val mypreference = MyPreference(this)
        val user = mypreference.user

        for (i in 0..strarray.size-2) {
            isi += "&tim[]=" + strarray[i]
        }

        if (isi != "") {
            // status is checked again because the Firebase listener may have closed voting while
            // the delete request was in flight.
            if (status == "O") {
                val DictUrl = server + "/kahayapi/VoteInsert.php?idgame=" + kode + "&username=" + user + isi
                AsyncTaskHandleSave().execute(DictUrl)
            }
            else {
                Toast.makeText(this, "Vote closed", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * All of the request classes share this pattern. doInBackground reads the whole response body,
     * returns null on IOException and always disconnects in finally. onPostExecute runs on the UI
     * thread, so the handlers may update views.
     */
    inner class AsyncList : AsyncTask<String, String, String>() {

        override fun doInBackground(vararg url: String): String? {
            var text: String
            val connection = URL(url[0]).openConnection() as HttpURLConnection
            try {
                connection.connect()
                text = connection.inputStream.use { it.reader().use { reader -> reader.readText() } }
            } catch (e: IOException) {
                return null
            } finally {
                connection.disconnect()
            }
            return text
        }
        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            // noCon returns Unit, so this line shows the popup and exits before any parsing is
            // attempted. Malformed JSON also leads to the popup.
            if (result == null) return noCon()
            try { handlelist(result) } catch (e: JSONException) { noCon() }
        }
    }
    /**
     * Same fetch as AsyncList; its reply goes to handlevote, which then starts AsyncList.
     */
    inner class AsyncVote : AsyncTask<String, String, String>() {

        override fun doInBackground(vararg url: String): String? {
            var text: String
            val connection = URL(url[0]).openConnection() as HttpURLConnection
            try {
                connection.connect()
                text = connection.inputStream.use { it.reader().use { reader -> reader.readText() } }
            } catch (e: IOException) {
                return null
            } finally {
                connection.disconnect()
            }
            return text
        }
        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            if (result == null) return noCon()
            try { handlevote(result) } catch (e: JSONException) { noCon() }
        }
    }
    /**
     * Same fetch; its reply goes to handledesc, which sets maxvote and button visibility.
     */
    inner class AsyncDesc : AsyncTask<String, String, String>() {

        override fun doInBackground(vararg url: String): String? {
            var text: String
            val connection = URL(url[0]).openConnection() as HttpURLConnection
            try {
                connection.connect()
                text = connection.inputStream.use { it.reader().use { reader -> reader.readText() } }
            } catch (e: IOException) {
                return null
            } finally {
                connection.disconnect()
            }
            return text
        }
        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            if (result == null) return noCon()
            try { handledesc(result) } catch (e: JSONException) { noCon() }
        }
    }
    /**
     * Same fetch; its reply decides whether the list button is shown.
     */
    inner class AsyncTim : AsyncTask<String, String, String>() {

        override fun doInBackground(vararg url: String): String? {
            var text: String
            val connection = URL(url[0]).openConnection() as HttpURLConnection
            try {
                connection.connect()
                text = connection.inputStream.use { it.reader().use { reader -> reader.readText() } }
            } catch (e: IOException) {
                return null
            } finally {
                connection.disconnect()
            }
            return text
        }
        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            if (result == null) return noCon()
            try { handletim(result) } catch (e: JSONException) { noCon() }
        }
    }
    /**
     * Same fetch; it is started only by handledesc, and its reply goes to handlename.
     */
    inner class AsyncName : AsyncTask<String, String, String>() {

        override fun doInBackground(vararg url: String): String? {
            var text: String
            val connection = URL(url[0]).openConnection() as HttpURLConnection
            try {
                connection.connect()
                text = connection.inputStream.use { it.reader().use { reader -> reader.readText() } }
            } catch (e: IOException) {
                return null
            } finally {
                connection.disconnect()
            }
            return text
        }
        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            if (result == null) return noCon()
            try { handlename(result) } catch (e: JSONException) { noCon() }
        }
    }
    /**
     * The reply body is ignored; any non-null reply counts as a successful delete and moves on to
     * handledelete.
     */
    inner class AsyncTaskHandleDelete : AsyncTask<String, String, String>() {

        override fun doInBackground(vararg url: String): String? {
            var text: String
            val connection = URL(url[0]).openConnection() as HttpURLConnection
            try {
                connection.connect()
                text = connection.inputStream.use { it.reader().use { reader -> reader.readText() } }
            } catch (e: IOException) {
                return null
            } finally {
                connection.disconnect()
            }
            return text
        }
        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            if (result == null) return noCon()
            handledelete()
        }
    }
    /**
     * Final step of saving; any non-null reply produces the "Voting saved" toast.
     */
    inner class AsyncTaskHandleSave : AsyncTask<String, String, String>() {

        override fun doInBackground(vararg url: String): String? {
            var text: String
            val connection = URL(url[0]).openConnection() as HttpURLConnection
            try {
                connection.connect()
                text = connection.inputStream.use { it.reader().use { reader -> reader.readText() } }
            } catch (e: IOException) {
                return null
            } finally {
                connection.disconnect()
            }
            return text
        }
        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            if (result == null) return noCon()
            handlesave()
        }
        private fun handlesave() {
            Toast.makeText(this@VoteActivity, "Voting saved", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Shows a popup centred on vote_layout. Its button closes the popup only when cekkoneksi
     * returns "O" and otherwise shows a toast. Closing the popup triggers the "Connected" toast.
     * Each call builds a new popup, so several failed requests can leave several popups open.
     */
    fun noCon()
    {
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val popupView = inflater.inflate(R.layout.another_view, null)
        val popupWindow = PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        popupView.findViewById<Button>(R.id.button_popup).setOnClickListener(View.OnClickListener
        {
            val mypreference = MyPreference(this)
            if (mypreference.cekkoneksi() == "O") {
                popupWindow.dismiss()
            }
            else
            {
                Toast.makeText(this@VoteActivity.applicationContext, "No Internet Connection", Toast.LENGTH_SHORT).show()
            }
        })
        popupWindow.setOnDismissListener(PopupWindow.OnDismissListener {
            Toast.makeText(this@VoteActivity.applicationContext, "Connected", Toast.LENGTH_SHORT).show()
        })
        popupWindow.showAtLocation(vote_layout, Gravity.CENTER, 0, 0)
    }
    override fun onSupportNavigateUp(): Boolean {
        // The toolbar's up arrow behaves like the back button, returning to whichever screen
        // started this one.
        onBackPressed()
        return true
    }
}
