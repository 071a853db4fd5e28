/*
 * Loads two lists from the server when the screen opens: one fills the ddkebaktian spinner and the
 * other feeds the name search dialog. Choosing a spinner entry or a name fetches a list that
 * handleLiturgi turns into one labelled checkbox row per entry; when a name is set, it then
 * fetches which rows are already ticked and the chkaktif state. Ticking or unticking a box sends a
 * single request, and the shared loading flag stops those listeners from firing while server
 * replies tick the boxes. Every request runs in its own AsyncTask and hands its reply to a handler
 * on the main thread, and a failed request or unparseable JSON opens the noCon popup.
 */
package com.galdemex.kits.galdemex

import android.content.Context
import android.graphics.Color
import android.os.AsyncTask
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import ir.mirrajabi.searchdialog.SimpleSearchDialogCompat
import ir.mirrajabi.searchdialog.core.SearchResultListener

import kotlinx.android.synthetic.main.activity_otorisasi.*

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class OtorisasiActivity : AppCompatActivity() {
    var gv = GlobalVar()
    /**
     * Every request URL below is built by appending a script path and query string to this base.
     */
    var server = gv.server
    var key = gv.key
    /**
     * First two characters of the chosen spinner entry; every LiturgiSelect and Otorisasi query
     * sends it as idkebaktian.
     */
    var idkebak = ""
    /**
     * Name list from NamaSelect; it is replaced whenever that reply arrives and read by initData
     * each time the dialog opens.
     */
    var jsonArray = JSONArray()
    var jsonLiturgi = JSONArray()
    var jsonArray1 = JSONArray()
    var jsonOtorisasi = JSONArray()
    var jsonProfil = JSONArray()

    /**
     * Row views built by handleLiturgi, where index i is the i-th row; the arrays have 20 slots
     * and handleOtorisasi walks all of them.
     */
    val hlin = arrayOfNulls<LinearLayout>(20)
    val txttg = arrayOfNulls<TextView>(20)
    val chkoto = arrayOfNulls<CheckBox>(20)
    /**
     * Spinner entries in adapter order, so a spinner position indexes straight into this list.
     */
    var DDItem: MutableList<String> = ArrayList()
    // True while a reply ticks the boxes, so that their listeners send nothing.
    var loading = false

    /**
     * The two startup requests run at the same time in no fixed order, so the search dialog has no
     * names to offer until NamaSelect has answered.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_otorisasi)
        setSupportActionBar(toolbar)
        supportActionBar!!.title = "Otorisasi Tugas"
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        val mypreference = MyPreference(this)
        var url = server + "/kahayapi/KebaktianList.php"
        AsyncTaskHandleJson1().execute(url)
        url = server + "/kahayapi/NamaSelect.php"
        AsyncTaskHandleJson().execute(url)
        ddkebaktian.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The id is the first two characters of the entry, so an entry starting "07" sets
                // idkebak to "07".
                idkebak = DDItem[position].substring(0,2)
                val cekkoneksi = mypreference.cekkoneksi()
                // Only the value "O" lets the request go out; any other value opens the noCon
                // popup.
                if (cekkoneksi == "O") {
                    var url = server+"/kahayapi/LiturgiSelect.php?idkebaktian="+idkebak
                    AsyncLiturgi().execute(url)
                } else {
                    noCon()
                }
            }
        }
        btnuser.setOnClickListener {
            // The dialog is rebuilt from initData on every click, so it reflects whatever name
            // list has arrived by then.
            val searchDialogCompat: SimpleSearchDialogCompat<*> = SimpleSearchDialogCompat<SearchNama>(
                this, "Search", lbluser.text.toString(), null, initData(),
                SearchResultListener<SearchNama> { dialog, item, position ->
                    lbluser.text = item.title
                    // After a name is picked, the rows for the current idkebak are reloaded so the
                    // boxes can be ticked for that name.
                    dialog.dismiss()
                    val cekkoneksi = mypreference.cekkoneksi()
                    if (cekkoneksi == "O") {
                        var url = server+"/kahayapi/LiturgiSelect.php?idkebaktian="+idkebak
                        AsyncLiturgi().execute(url)
                    } else {
                        noCon()
                    }
                })
            searchDialogCompat.show()
        }

        // Toggling this box stores input O when checked and X when unchecked for the chosen name.
        chkaktif.setOnCheckedChangeListener{ buttonview, isChecked ->
            if (loading) return@setOnCheckedChangeListener
            val cekkoneksi = mypreference.cekkoneksi()
            if (cekkoneksi == "O") {
                // Without a chosen name nothing is sent, although the box still changes on screen.
                if (lbluser.text != "") {
                    if (isChecked) {
                        // The username sent is the first six characters of the label text.
                        val url = server+"/kahayapi/ProfilInput.php?username="+lbluser.text.toString().substring(0,6) +
                                "&input=O"
                        AsyncTaskHandleSave().execute(url)
                    } else {
                        val url = server+"/kahayapi/ProfilInput.php?username="+lbluser.text.toString().substring(0,6) +
                                "&input=X"
                        AsyncTaskHandleSave().execute(url)
                    }
                }
            } else {
                noCon()
            }
        }
    }

    /**
     * Offers only names longer than nine characters: a 9-character name is dropped and a
     * 10-character one is kept. A name picked here therefore gives lbluser at least ten
     * characters, enough for the substring(0,6) calls that build usernames.
     */
    internal fun initData(): ArrayList<SearchNama> {
        val items = ArrayList<SearchNama>()

        for (i in 0 until jsonArray.length()) {
            var jo_inside = jsonArray.getJSONObject(i)
            if (jo_inside.getString("nama").length > 9) {
                items.add(SearchNama(jo_inside.getString("nama")))
            }
        }

        return items
    }

    /**
     * Clears linearmain and builds one row per entry in the reply, with alternating colours, a
     * label and a checkbox. When a name is set, it then asks for that name's ticked rows and
     * profile, and those replies need the boxes to exist already.
     */
    private fun handleLiturgi(result: String) {
        jsonLiturgi = JSONArray(result)
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        // Width is split 90/10 between label and checkbox: on a 1080 px screen the label gets 972
        // px and the checkbox 108 px.
        val widthLayout = metrics.widthPixels
        linearmain.removeAllViews()
        for (i in 0 until jsonLiturgi.length()) {
            val jsonObjectlist = jsonLiturgi.getJSONObject(i)
            val klit = jsonObjectlist.getString("klist")
            hlin[i] = LinearLayout(this)
            hlin[i]!!.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            hlin[i]!!.orientation = LinearLayout.HORIZONTAL
            // Even rows use green1 and odd rows green2, and the label and checkbox repeat the row
            // colour.
            if (i %2 == 0) {
                hlin[i]!!.setBackgroundResource(R.color.green1)
            } else {
                hlin[i]!!.setBackgroundResource(R.color.green2)
            }
            txttg[i] = TextView(this)
            txttg[i]!!.layoutParams = LinearLayout.LayoutParams(widthLayout - (widthLayout /10), LinearLayout.LayoutParams.WRAP_CONTENT)
            txttg[i]!!.text = klit
            txttg[i]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
            txttg[i]!!.setTextColor(Color.BLACK)
            if (i %2 == 0) {
                txttg[i]!!.setBackgroundResource(R.color.green1)
            } else {
                txttg[i]!!.setBackgroundResource(R.color.green2)
            }
            hlin[i]!!.addView(txttg[i])

            chkoto[i] = CheckBox(this)
            chkoto[i]!!.layoutParams = LinearLayout.LayoutParams(widthLayout / 10, LinearLayout.LayoutParams.WRAP_CONTENT)
            if (i %2 == 0) {
                chkoto[i]!!.setBackgroundResource(R.color.green1)
            } else {
                chkoto[i]!!.setBackgroundResource(R.color.green2)
            }
            hlin[i]!!.addView(chkoto[i])

            linearmain.addView(hlin[i])

            // The lambda captures i, so each box reads its own row's label; the first two
            // characters of that label are sent as idpelayanan.
            chkoto[i]!!.setOnCheckedChangeListener { buttonview , isChecked ->
                if (loading) return@setOnCheckedChangeListener
                val cekkoneksi = MyPreference(this).cekkoneksi()
                if (cekkoneksi == "O") {
                    if (lbluser.text != "") {
                        if (isChecked) {
                            // Checking inserts the name, idkebak and idpelayanan entry; unchecking
                            // deletes the same entry.
                            val url = server+"/kahayapi/OtorisasiInsert.php?username="+lbluser.text.toString().substring(0,6) +
                                    "&idkebaktian="+idkebak+"&idpelayanan="+txttg[i]!!.text.toString().substring(0,2)
                            AsyncTaskHandleSave().execute(url)
                        } else {
                            val url = server+"/kahayapi/OtorisasiDelete.php?username="+lbluser.text.toString().substring(0,6) +
                                    "&idkebaktian="+idkebak+"&idpelayanan="+txttg[i]!!.text.toString().substring(0,2)
                            AsyncTaskHandleSave().execute(url)
                        }
                    }
                } else {
                    noCon()
                }
            }

        }
        // Both follow-up requests start together, and their handlers each set and clear loading on
        // the main thread, so their order does not matter.
        if (lbluser.text != "") {
            var url = server+"/kahayapi/OtorisasiSelect.php?username="+lbluser.text.toString().substring(0,6) +
                    "&idkebaktian="+idkebak
            AsyncOtorisasi().execute(url)
            url = server+"/kahayapi/ProfilSelect.php?username="+lbluser.text.toString().substring(0,6)
            AsyncProfil().execute(url)
        }
    }

    /**
     * Unticks all 20 slots and then ticks each row whose label starts with an IdPelayanan value
     * from the reply. Because loading is true meanwhile, these changes send no insert or delete
     * requests back to the server.
     */
    private fun handleOtorisasi(result: String) {
        var jsonObjectlist: JSONObject
        jsonOtorisasi = JSONArray(result)
        loading = true
        for (i in 0..19) {
            chkoto[i]?.isChecked = false
        }
        for (i in 0 until jsonOtorisasi.length()) {
            jsonObjectlist = jsonOtorisasi.getJSONObject(i)
            val user = jsonObjectlist.getString("Username")
            val idpelayanan = jsonObjectlist.getString("IdPelayanan")
            val idkebat = jsonObjectlist.getString("IdKebaktian")
            for (j in 0 .. 19) {
                // Only the first row whose two-character prefix matches is ticked, because the
                // inner loop breaks there.
                if (txttg[j]?.text.toString().substring(0,2) == idpelayanan) {
                    chkoto[j]!!.isChecked = true
                    break
                }
            }
        }
        // Cleared only after every box is set, so a user tap afterwards sends its request as
        // usual.
        loading = false
    }

    /**
     * Sets chkaktif from each Input field, where "O" ticks it and anything else unticks it. With
     * several rows the last one decides, and an empty reply leaves the box unchanged.
     */
    private fun handleprofil(result: String) {
        var jsonObjectlist: JSONObject
        jsonProfil = JSONArray(result)
        loading = true
        for (i in 0 until jsonProfil.length()) {
            jsonObjectlist = jsonProfil.getJSONObject(i)
            val input = jsonObjectlist.getString("Input")
            if (input == "O") {
                chkaktif.isChecked = true
            } else {
                chkaktif.isChecked = false
            }
        }
        loading = false
    }

    /**
     * Fetches the name list. doInBackground runs on a worker thread, returns null on IOException
     * and always disconnects in finally. onPostExecute runs on the main thread and sends null or a
     * JSONException to noCon. The other request classes below follow this same pattern and differ
     * only in the handler they call.
     */
    inner class AsyncTaskHandleJson : AsyncTask<String, String, String>() {
        override fun doInBackground(vararg url: String?): String? {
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
            try { handlejson(result) } catch (e: JSONException) { noCon() }
        }
    }

    /**
     * Replaces the whole name list, so the next dialog shows only this reply.
     */
    private fun handlejson(result: String) {
        jsonArray = JSONArray(result)
    }

    /**
     * Fetches the spinner entries from KebaktianList.
     */
    inner class AsyncTaskHandleJson1 : AsyncTask<String, String, String>() {
        override fun doInBackground(vararg url: String?): String? {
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
            try { handlejson1(result) } catch (e: JSONException) { noCon() }
        }
    }

    /**
     * Appends each klist to DDItem and then sets the adapter. Because onCreate starts this request
     * once, the entries are added once.
     */
    private fun handlejson1(result: String) {
        var jsonObject: JSONObject
        jsonArray1 = JSONArray(result)
        for (i in 0..jsonArray1.length()-1) {
            jsonObject = jsonArray1.getJSONObject(i)
            val klist = jsonObject.getString("klist")
            DDItem.add(klist)
        }
        ddkebaktian.adapter = ArrayAdapter<String>(this, android.R.layout.simple_expandable_list_item_1, DDItem)
    }

    /**
     * Fetches the rows for the chosen idkebak and rebuilds them through handleLiturgi.
     */
    inner class AsyncLiturgi : AsyncTask<String, String, String>() {
        override fun doInBackground(vararg url: String?): String? {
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
            try { handleLiturgi(result) } catch (e: JSONException) { noCon() }
        }
    }

    /**
     * Fetches which rows are ticked for the chosen name and idkebak.
     */
    inner class AsyncOtorisasi : AsyncTask<String, String, String>() {
        override fun doInBackground(vararg url: String?): String? {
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
            try { handleOtorisasi(result) } catch (e: JSONException) { noCon() }
        }
    }

    /**
     * Fetches the chosen name's profile, which sets chkaktif.
     */
    inner class AsyncProfil : AsyncTask<String, String, String>() {
        override fun doInBackground(vararg url: String?): String? {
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
            try { handleprofil(result) } catch (e: JSONException) { noCon() }
        }
    }

    /**
     * Sends insert, delete and profile changes. The reply is not checked: a null or any body goes
     * to handlesave, which returns at once, so a failed save shows no popup.
     */
    inner class AsyncTaskHandleSave : AsyncTask<String, String, String>() {
        override fun doInBackground(vararg url: String?): String? {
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
            handlesave()
        }

        private fun handlesave() {
            return
        }
    }

    /**
     * Shows a centred popup over otorisasi_layout. Its button closes the popup only once
     * cekkoneksi returns "O" and otherwise shows a toast, and closing the popup shows "Connected".
     * Each call builds a new popup, so several failed requests open several popups.
     */
    fun noCon() {
        val inflater:LayoutInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val customView = inflater.inflate(R.layout.another_view,null)

        /* public PopupWindow (View contentView, int width, int height)
         * Create a new non focusable popup window which can display the contentView.
         * The dimension of the window must be passed to this constructor.
         *
         * The popup does not provide any background. This should be handled by
         * the content view.
         *
         * Parameters
         * contentView : the popup's content
         * width : the popup's width
         * height : the popup's height
         */
        val popupWindow = PopupWindow(
            customView,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        // Set a click listener for popup's button widget
        customView.findViewById<Button>(R.id.button_popup).setOnClickListener{
            // The connection state is read again on each tap, so the popup stays open until that
            // check passes.
            val cekkoneksi = MyPreference(this).cekkoneksi()
            if (cekkoneksi == "O") {
                popupWindow.dismiss()
            } else {
                Toast.makeText(
                    applicationContext,
                    "No Internet Connection",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        // Set a dismiss listener for popup window
        popupWindow.setOnDismissListener {
            Toast.makeText(
                applicationContext,
                "Connected",
                Toast.LENGTH_SHORT
            ).show()
        }


        // Finally, show the popup window on app
        popupWindow.showAtLocation(
            otorisasi_layout, // Location to display popup window
            Gravity.CENTER, // Exact position of layout to display popup
            0, // X offset
            0 // Y offset
        )
    }


    /**
     * The toolbar's up arrow acts like the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
