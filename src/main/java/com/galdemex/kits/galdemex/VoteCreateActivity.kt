/*
 * Lets the user look up a vote by its code and, if none exists, create one by sending its details
 * to the server as GET query strings. The OK button fetches existing data through AsyncVote, and
 * handlevote uses the reply to fill and lock the form. The save button and the show checkbox send
 * insert or edit requests through AsyncTaskHandleSave. Every request runs only when
 * MyPreference.cekkoneksi() returns "O", and a missing connection, a failed read or an unparseable
 * reply opens the noCon popup. Checkbox states travel to and from the server as "O" for checked
 * and "X" for not.
 */
package com.galdemex.kits.galdemex

import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.design.widget.TextInputEditText
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.Toast
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONException

class VoteCreateActivity : AppCompatActivity() {

    var gv = GlobalVar()
    /**
     * Base address put in front of every request path below, read once when the activity is
     * constructed.
     */
    var server = gv.server
    var key = gv.key

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vote_create)

        val mytoolbar = findViewById<Toolbar>(R.id.toolbar)

        setSupportActionBar(mytoolbar)

        supportActionBar!!.title = "Create Vote"
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        val mypreference = MyPreference(this)

        val btnok = findViewById<Button>(R.id.btnok)
        // Looks up the typed code; the reply is handled on the main thread in
        // AsyncVote.onPostExecute, not here.
        btnok.setOnClickListener{
            if (mypreference.cekkoneksi()=="O") {
                val txtcode = findViewById<TextInputEditText>(R.id.txtcode)

                val url = "$server/kahayapi/DescSubSelect.php?idgame=${enc(txtcode.text.toString())}"
                AsyncVote().execute(url)
            } else {
                noCon()
            }
        }

        val btnsave = findViewById<Button>(R.id.btnsave)
        btnsave.setOnClickListener{
            if (mypreference.cekkoneksi()=="O") {

                val chksendiri = findViewById<CheckBox>(R.id.chksendiri)

                // Own-vote checkbox sent as a flag: "O" when checked, otherwise "X".
                var deskripsi2 = "X"
                if (chksendiri.isChecked){
                    deskripsi2 = "O"
                }

                // The owner is appended right after the literal X in nilai2, so an owner "Abc" is
                // sent as nilai2=Xabc, and handlevote later strips that first character. Code and
                // owner are lowercased before encoding.
                val url = "$server/kahayapi/GamesDeskInsert.php?idgame=${enc(findViewById<TextInputEditText>(R.id.txtcode).text.toString().toLowerCase())}" +
                        "&code=${enc(findViewById<TextInputEditText>(R.id.txtjumlah).text.toString())}&" +
                        "deskripsi1=${enc(findViewById<TextInputEditText>(R.id.txtdesc1).text.toString())}" +
                        "&deskripsi2=$deskripsi2&nilai1=X&nilai2=X${enc(findViewById<TextInputEditText>(R.id.txtowner).text.toString().toLowerCase())}"

                AsyncTaskHandleSave().execute(url)

                // Registers a submenu entry under menu event that points to VoteActivity with the
                // lowercased code, the same key SubmenuEdit matches through result2. All spaces
                // are removed from the title, so "My Vote" becomes MyVote.
                val menuUrl = "$server/kahayapi/SubmenuInsert.php?menu=event&criteria1=Vote" +
                        "&criteria2=${enc(findViewById<TextInputEditText>(R.id.txtjudul).text.toString().replace(" ",""))}&criteria3=X" +
                        "&result1=VoteActivity&result2=${enc(findViewById<TextInputEditText>(R.id.txtcode).text.toString().toLowerCase())}"

                // The two requests start independently with no order between them, and each one
                // that gets a reply shows its own "Vote Created" toast.
                AsyncTaskHandleSave().execute(menuUrl)
            } else {
                noCon()
            }
        }

        val chkshow = findViewById<CheckBox>(R.id.chkshow)
        // Sends criteria3 as O or X for the submenu row matched by the lowercased code.
        chkshow.setOnCheckedChangeListener { compoundButton: CompoundButton, b: Boolean ->
            if (mypreference.cekkoneksi()=="O"){
                if (findViewById<CheckBox>(R.id.chkshow).isChecked){
                    val url = "$server/kahayapi/SubmenuEdit.php?criteria3=O&result2=${enc(findViewById<TextInputEditText>(R.id.txtcode).text.toString().toLowerCase())}"
                    AsyncTaskHandleSave().execute(url)
                }else {
                    val url = "$server/kahayapi/SubmenuEdit.php?criteria3=X&result2=${enc(findViewById<TextInputEditText>(R.id.txtcode).text.toString().toLowerCase())}"
                    AsyncTaskHandleSave().execute(url)
                }
            } else {
                noCon()
            }
        }
    }

    /**
     * Form-encodes a value as UTF-8 so spaces and ampersands cannot break the query string; for
     * example, "a b&c" becomes "a+b%26c".
     */
    private fun enc(value: String): String = URLEncoder.encode(value, "UTF-8")

    /**
     * Shows a popup centred over the root layout and serves as the shared error path for no
     * connection, failed reads and bad JSON.
     */
    fun noCon(){
        val inflater =
            getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val popupView = inflater.inflate(R.layout.another_view, null)

        val width = LinearLayout.LayoutParams.WRAP_CONTENT
        val height = LinearLayout.LayoutParams.WRAP_CONTENT

        val popupWindow = PopupWindow(popupView, width, height)

        // The retry button checks the connection again and closes the popup only when the check
        // passes; otherwise the popup stays open and a toast is shown.
        popupView.findViewById<Button>(R.id.button_popup).setOnClickListener{

            val mypreference = MyPreference(this)
            if (mypreference.cekkoneksi()=="O"){
                popupWindow.dismiss()
            } else {
                Toast.makeText(applicationContext,"No Internet Connection",Toast.LENGTH_SHORT).show()
            }
        }

        // Runs whenever the popup closes, including after the retry button's successful check.
        popupWindow.setOnDismissListener {
            Toast.makeText(applicationContext,"Connected",Toast.LENGTH_SHORT).show()
        }

        popupWindow.showAtLocation(findViewById<ConstraintLayout>(R.id.votecreate_layout), Gravity.CENTER,0,0)
    }

    /**
     * The toolbar up arrow behaves like the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    inner class AsyncVote : AsyncTask<String, String, String>() {
        /**
         * Reads the whole response body as text, returns null on IOException, and always
         * disconnects in finally.
         */
        override fun doInBackground(vararg params: String): String? {
            val url = URL(params[0])
            val conn = url.openConnection() as HttpURLConnection
            try {
                conn.connect()
                val text = conn.inputStream.use {
                    it.reader().use { reader ->
                        reader.readText()
                    }
                }
                return text
            } catch (e: IOException) {
                return null
            } finally {
                conn.disconnect()
            }
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)

            // Runs on the main thread. Null means the read failed, and a reply that is not a JSON
            // array or lacks one of the expected keys throws JSONException; both cases open noCon.
            if (result == null) return noCon()
            try { handlevote(result) } catch (e: JSONException) { noCon() }
        }
    }

    /**
     * Shows the detail section and locks the code field whatever the reply holds, so a looked-up
     * code cannot be edited afterwards.
     */
    private fun handlevote(result: String?){
        val jsonarray = JSONArray(result)
        val lindetail = findViewById<LinearLayout>(R.id.lindetail)
        lindetail.visibility = View.VISIBLE
        findViewById<TextInputEditText>(R.id.txtcode).isEnabled =false
        findViewById<Button>(R.id.btnok).visibility = View.GONE
        // Exactly one object means the vote exists: the loop runs once with y = 0, fills the form
        // and hides save. Any other length, including an empty array, leaves the form blank for
        // creating a new vote.
        if (jsonarray.length()==1) {
            val jsonsize = jsonarray.length() - 1
            for (y in 0..jsonsize) {
                val jsonobject = jsonarray.getJSONObject(y)

                val deskripsi1 = jsonobject.getString("Deskripsi1")
                val deskripsi2 = jsonobject.getString("Deskripsi2")
                val kodegame = jsonobject.getString("Code")
                val nilai2 = jsonobject.getString("Nilai2")
                val criteria2 = jsonobject.getString("criteria2")
                val criteria3 = jsonobject.getString("criteria3")

                findViewById<TextInputEditText>(R.id.txtdesc1).setText(deskripsi1)
                findViewById<TextInputEditText>(R.id.txtjumlah).setText(kodegame)
                findViewById<TextInputEditText>(R.id.txtjudul).setText(criteria2)
                // Removes the X prefix added on save and keeps at most six characters, so a Nilai2
                // of "Xabcdefgh" shows as "abcdef".
                findViewById<TextInputEditText>(R.id.txtowner).setText(nilai2.drop(1).take(6))

                //handle criteria3

                if (criteria3 == "O") {
                    // Setting isChecked here fires the chkshow listener whenever the state
                    // changes, which sends a SubmenuEdit request carrying the loaded value.
                    findViewById<CheckBox>(R.id.chkshow).isChecked = true
                } else {
                    findViewById<CheckBox>(R.id.chkshow).isChecked = false
                }

                if (deskripsi2 == "O") {
                    findViewById<CheckBox>(R.id.chksendiri).isChecked = true
                } else {
                    findViewById<CheckBox>(R.id.chksendiri).isChecked = false
                }

                findViewById<Button>(R.id.btnsave).visibility = View.GONE
            }
        } else {
            // Hides the show toggle while creating, so criteria3 can be changed only for a vote
            // that was found.
            findViewById<CheckBox>(R.id.chkshow).visibility = View.GONE
        }
    }

    inner class AsyncTaskHandleSave : AsyncTask<String, String, String>() {

        /**
         * Same fetch as AsyncVote: the full body as text, null on IOException, and the connection
         * closed in finally.
         */
        override fun doInBackground(vararg url: String): String? {
            val url = URL(url[0])
            val conn = url.openConnection() as HttpURLConnection
            try {
                conn.connect()
                val text = conn.inputStream.use {
                    it.reader().use { reader ->
                        reader.readText()
                    }
                }
                return text
            } catch (e: IOException) {
                return null
            } finally {
                conn.disconnect()
            }
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            // Any non-null reply counts as success, whatever the server wrote in it.
            if (result == null) return noCon()
            handlesave()
        }

        private fun handlesave() {
            Toast.makeText(this@VoteCreateActivity,"Vote Created",Toast.LENGTH_SHORT).show()
        }
    }
}
