/*
 * Shows the server's entries for a scanned code and lets the user confirm one option per entry.
 * AsyncList fetches a JSON array on a background thread and passes the text to handlelist on the
 * main thread. handlelist draws each entry as two text rows plus a row with a Confirm button and a
 * radio group built from the entry's "Req" field. A Confirm click sends an update through
 * Asyncsave, whose completion runs AsyncList again so the list redraws. All radio buttons share
 * one flat array, and tags on each button and group mark that entry's slice of it.
 */
package com.galdemex.kits.galdemex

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
import android.widget.Button
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import org.json.JSONArray
import org.json.JSONException
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

@Suppress("DEPRECATION")
class BarcodeAcceptActivity : AppCompatActivity() {

    var gv=GlobalVar()
    var server=gv.server
    /**
     * Kept after onCreate so that handlesave can reload the list for the same code after every
     * update.
     */
    var code="" //kode scan
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_barcode_accept)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // Show the Up button in the action bar.
        val actionbar = supportActionBar
        actionbar!!.setTitle("Barcode Accept")
        actionbar.setDisplayHomeAsUpEnabled(true)

        code=intent.getStringExtra("code")
        // The code is URL-encoded so that characters such as spaces or '&' cannot break the query
        // string.
        var url= "$server/kahayapi/BarcodeSelect.php?kode=${URLEncoder.encode(code, "UTF-8")}&req=O"
        AsyncList().execute(url)
    }

    /**
     * Rebuilds linilist from the response. JSONArray and getString throw JSONException on
     * malformed text or a missing key, and AsyncList.onPostExecute turns that into the noCon
     * popup.
     */
    private fun handlelist(jsonString: String?) {
        var arraylist = JSONArray(jsonString)
        val dm = DisplayMetrics()
        this.windowManager.defaultDisplay.getMetrics(dm)
        val width=dm.widthPixels
        var llist: Array<LinearLayout?> = arrayOfNulls(arraylist.length())
        var brs: Array<TextView?> = arrayOfNulls(arraylist.length())
        val judul: Array<TextView?> = arrayOfNulls(arraylist.length())
        val button: Array<Button?> = arrayOfNulls(arraylist.length())
        val rdb_group: Array<RadioGroup?> = arrayOfNulls(arraylist.length())
        // Fixed at 500 slots shared by all entries, so the total option count across the whole
        // response must stay below 500 or indexing throws.
        val rdb: Array<RadioButton?> = arrayOfNulls(500)
        findViewById<LinearLayout>(R.id.linilist).removeAllViews()

        // nlist is the last index: an empty array gives -1, so the range 0..-1 adds no rows.
        var nlist = arraylist.length()-1
        var tag=0
        var tagend=0
        for (i in 0..nlist) {
            var jsonObject1 = arraylist.getJSONObject(i)
            llist[i]= LinearLayout(this)
            llist[i]!!.layoutParams=LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            llist[i]!!.orientation=LinearLayout.HORIZONTAL
            if (i%2==0) {
                llist[i]!!.setBackgroundResource(R.color.green1)
            }else{
                llist[i]!!.setBackgroundResource(R.color.green2)
            }
            judul[i]= TextView(this)
            judul[i]!!.layoutParams=LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            judul[i]!!.text=jsonObject1.getString("Kode")+" "+
                    jsonObject1.getString("header")+" "+
                    jsonObject1.getString("Poin")+" "+
                    jsonObject1.getString("Special")
            judul[i]!!.setTextSize(TypedValue.COMPLEX_UNIT_SP,16F)
            judul[i]!!.setTextColor(Color.BLACK)
            if (i%2==0) {
                judul[i]!!.setBackgroundResource(R.color.green1)
            }else{
                judul[i]!!.setBackgroundResource(R.color.green2)
            }
            findViewById<LinearLayout>(R.id.linilist).addView(judul[i])

            brs[i]= TextView(this)
            brs[i]!!.layoutParams=LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            brs[i]!!.text=jsonObject1.getString("Descr")
            brs[i]!!.setTextSize(TypedValue.COMPLEX_UNIT_SP,16F)
            brs[i]!!.setTextColor(Color.BLACK)
            if (i%2==0) {
                brs[i]!!.setBackgroundResource(R.color.green1)
            }else{
                brs[i]!!.setBackgroundResource(R.color.green2)
            }
            findViewById<LinearLayout>(R.id.linilist).addView(brs[i])

            button[i]= Button(this)
            // Sizes are in pixels: on a 1080-pixel-wide display each button is 1080/7 = 154 pixels
            // wide and 100 high.
            button[i]!!.layoutParams=LinearLayout.LayoutParams((width/7), 100)
            button[i]!!.setTextSize(TypedValue.COMPLEX_UNIT_SP,10F)
            button[i]!!.text="Confirm"
            button[i]!!.setBackgroundResource(R.color.blue1)
            // The button's tag is the rdb index of this entry's first radio button, read back when
            // Confirm is clicked.
            button[i]!!.tag=tag
            llist[i]!!.addView(button[i])

            var strparam=jsonObject1.getString("Req")
            // The first dash-separated part is skipped, because the inner loop starts at j = 1.
            var stringsparam = strparam.split("-").toTypedArray()
            rdb_group[i]= RadioGroup(this)
            rdb_group[i]!!.orientation=RadioGroup.HORIZONTAL
            // tagend is the rdb index of this entry's last option. With tag = 3 and Req "X-A-B-C"
            // the split has 4 parts, so buttons go to 3, 4 and 5, tagend is 5 and tag ends at 6. A
            // Req without '-' gives tagend = tag - 1, so no buttons are made and Confirm's range
            // is empty.
            tagend=tag+stringsparam.size-2
            rdb_group[i]!!.tag=tagend
            for (j in 1..stringsparam.size-1){
                rdb[tag]= RadioButton(this)
                rdb[tag]!!.layoutParams=LinearLayout.LayoutParams((width/7), 100)
                rdb[tag]!!.setTextSize(TypedValue.COMPLEX_UNIT_SP,10F)
                // Each radio button carries its entry's Kode so that the click handler can send it
                // without looking up the JSON again.
                rdb[tag]!!.tag=jsonObject1.getString("Kode")
                rdb[tag]!!.text=stringsparam[j]
                // The colour alternates on the global tag, not on j, so the stripes continue
                // across entries.
                if (tag%2==0) {
                    rdb[tag]!!.setBackgroundResource(R.color.blue1)
                }else{
                    rdb[tag]!!.setBackgroundResource(R.color.blue2)
                }
                rdb_group[i]!!.addView(rdb[tag])
                tag=tag+1
            }
            // The listener captures this iteration's i, so each button reads only its own entry's
            // range.
            button[i]!!.setOnClickListener (object : View.OnClickListener {
                override fun onClick(v: View?) {
                    var online =MyPreference(this@BarcodeAcceptActivity).cekkoneksi()
                    if (online=="O") {
                        var first=button[i]!!.tag.toString().toInt()
                        var last = rdb_group[i]!!.tag.toString().toInt()
                        // Only rdb[first..last] is scanned. A RadioGroup allows one checked button
                        // at a time, so a click sends at most one request.
                        for (cek in first..last) {
                            if (rdb[cek]!!.isChecked) {
                                val url = "$server/kahayapi/BarcodeUpdate.php" +
                                        "?tim=" + URLEncoder.encode(rdb[cek]!!.text.toString(), "UTF-8") +
                                        "&kode=" + URLEncoder.encode(rdb[cek]!!.tag.toString(), "UTF-8") +
                                        "&req="
                                Asyncsave().execute(url)
                            } //if checked
                        }
                    }else noCon()
                }
            })
            llist[i]!!.addView(rdb_group[i])
            findViewById<LinearLayout>(R.id.linilist).addView(llist[i])
        }

    }


    /**
     * Shows a popup centred over constraintLayout. Its button closes it only when cekkoneksi
     * reports "O"; otherwise it shows a toast and the popup stays.
     */
    fun noCon(){
        // inflate the layout of the popup window
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val popupView = inflater.inflate(R.layout.another_view,null)
        // create the popup window
        val width = LinearLayout.LayoutParams.WRAP_CONTENT
        val height = LinearLayout.LayoutParams.WRAP_CONTENT
        val popupWindow = PopupWindow(popupView, width, height)

        val buttonPopup = popupView.findViewById<Button>(R.id.button_popup)
        buttonPopup.setOnClickListener {
            var online =MyPreference(this).cekkoneksi()
            if (online=="O") {
                popupWindow.dismiss()
            }else Toast.makeText(applicationContext,"No Internet Connection",Toast.LENGTH_SHORT).show()
        }
        // set on dismiss listener to the popup window
        popupWindow . setOnDismissListener {
            // Dismissal happens only through the button after a successful connection check, so
            // this toast reports the restored connection.
            Toast.makeText(applicationContext,"Connected",Toast.LENGTH_SHORT).show()
        }

        // finally, show the popup window on app
        popupWindow.showAtLocation(findViewById<ConstraintLayout>(R.id.constraintLayout), Gravity.CENTER, 0, 0)
    }

    /**
     * Downloads the list text off the main thread and hands it to handlelist, falling back to
     * noCon on failure.
     */
    inner class AsyncList : AsyncTask<String, String, String>() {
        override fun doInBackground(vararg url: String): String? {
            val target = URL(url[0])
            with(target.openConnection() as HttpURLConnection) {
                return try {
                    connect()
                    // Reads the whole body as UTF-8 text, which is Kotlin's default for reader().
                    // Any IOException becomes a null result, and the connection is closed in
                    // finally either way.
                    this.inputStream.use { it.reader().use { reader -> reader.readText() } }
                } catch (e: IOException) {
                    null
                } finally {
                    disconnect()
                }
            }

        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            // A null body means the request failed, so the offline popup is shown and no list is
            // drawn.
            if (result == null) return noCon()
            try { handlelist(result) } catch (e: JSONException) { noCon() }
        }
    }

    /**
     * Sends one update request. The response body is not inspected.
     */
    inner class Asyncsave : AsyncTask<String, String, String>() {
        override fun doInBackground(vararg url: String): String? {
            val target = URL(url[0])
            with(target.openConnection() as HttpURLConnection) {
                return try {
                    connect()
                    this.inputStream.use { it.reader().use { reader -> reader.readText() } }
                } catch (e: IOException) {
                    null
                } finally {
                    disconnect()
                }
            }

        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            // The list is reloaded whether or not the update succeeded, so the screen always shows
            // the server's current state.
            handlesave()
        }
        // reload the list after an update
        private fun handlesave() {
            val url= "$server/kahayapi/BarcodeSelect.php?kode=${URLEncoder.encode(code, "UTF-8")}&req=O"
            AsyncList().execute(url)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // Makes the toolbar Up arrow act the same as the system back button.
        onBackPressed()
        return true
    }
}
