/*
 * Shows, for a saved service and date, the order of worship as a list of rows, and fills each row
 * with the person assigned to it. onStart reads the saved selection string; when it is empty it
 * shows a placeholder image and message. Otherwise AsyncLiturgi fetches the liturgy items, and
 * handleLiturgi builds the rows into frg1main and then starts AsyncJadwal, whose result
 * handleJadwal writes into those same rows. The four view arrays are shared state indexed by row,
 * so the schedule step relies on the liturgy step having filled them first. Failed requests and
 * JSON errors go to the host's noCon when the host is a TugasActivity.
 */
package com.galdemex.kits.galdemex

import android.graphics.Color
import android.os.AsyncTask
import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class Tab1Activity : Fragment() {

    var gv: GlobalVar = GlobalVar()
    var server: String = gv.server
    /**
     * The four arrays share one index: hlin[i] holds edttg[i] and txtkf[i] and sits under the
     * heading txttg[i]. Each array has room for 30 rows.
     */
    val hlin: Array<LinearLayout?> = arrayOfNulls(30)
    val txttg: Array<TextView?> = arrayOfNulls(30)
    val edttg: Array<TextView?> = arrayOfNulls(30)
    val txtkf: Array<TextView?> = arrayOfNulls(30)
    var jsonLiturgi : JSONArray = JSONArray()
    var jsonJadwal : JSONArray = JSONArray()
    // chars 0..2: service id, 2..10: date, from 10: value used to size the columns
    var rev : String = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_tab1, container, false)
    }

    override fun onStart() {
        super.onStart()
        // Rows from an earlier visit are removed before rebuilding, because onStart runs each time
        // the fragment becomes visible.
        view!!.findViewById<LinearLayout>(R.id.frg1main).removeAllViews()

        rev = MyPreference(requireContext()).frg1
        if (!rev.equals("")) {
            // The liturgy list needs only the service id from the first two characters of rev; the
            // date part is used later by the schedule request.
            var hliturgi:String= server +"/kahayapi/LiturgiSelect.php?idkebaktian="+rev.substring(0,2)
            AsyncLiturgi().execute(hliturgi)
        }else{
            val lvbase: LinearLayout= LinearLayout(activity)
            lvbase.layoutParams= LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT)
            lvbase.gravity= Gravity.CENTER
            lvbase.orientation= LinearLayout.VERTICAL

            var imgvempty= ImageView(activity)
            imgvempty.layoutParams= LinearLayout.LayoutParams(250, 250)
            imgvempty.setImageResource(R.drawable.ic_delete)
            lvbase.addView(imgvempty)

            var tvempty= TextView(activity)
            tvempty.layoutParams= LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT)
            tvempty.text= "Tidak ada jadwal ibadah"
            tvempty.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28.toFloat())
            tvempty.setTextColor(Color.BLACK)
            tvempty.gravity= Gravity.CENTER

            lvbase.addView(tvempty)
            var lv= view!!.findViewById<LinearLayout>(R.id.frg1main)
            lv.addView(lvbase)
        }
    }

    inner class AsyncLiturgi : AsyncTask<String, String, String>() {
        /**
         * Runs off the main thread and returns the raw response body, or null when connecting or
         * reading throws IOException.
         */
        override fun doInBackground(vararg strings: String): String? {
            var response: String
            val url: URL = URL(strings[0])
            val urlConnection = url.openConnection() as HttpURLConnection
            try {
                urlConnection.connect()
                response = urlConnection.inputStream.use { it.reader().use { reader -> reader.readText() } }
            } catch (e: IOException) {
                return null
            } finally {
                // The connection is closed even when reading fails; a failed request gives null.
                urlConnection.disconnect()
            }
            return response
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            // A null body means the request failed. A body that is not a JSON array makes
            // handleLiturgi throw JSONException. Both cases are reported through the host's noCon.
            if (result == null) { (activity as? TugasActivity)?.noCon(); return }
            try { handleLiturgi(result) } catch (e: JSONException) { (activity as? TugasActivity)?.noCon() }
        }
    }

    private fun handleLiturgi(result: String?){
        // If the fragment's view is gone when the response arrives, no rows are built and the
        // schedule request is never sent.
        view ?: return
        jsonLiturgi = JSONArray(result)
        var liturgi: String
        // Each JSON object gives one heading holding its "klist" text and one horizontal row
        // beneath it. Backgrounds alternate green1/green2 by index, so a heading and its row share
        // a colour.
        for (i in 0..jsonLiturgi.length()-1) {
            val obj: JSONObject = jsonLiturgi.getJSONObject(i)
            liturgi= obj.getString("klist")
            txttg.set(i, TextView(activity))
            txttg[i]!!.layoutParams= LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT)
            txttg[i]!!.text= liturgi
            txttg[i]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.toFloat())
            txttg[i]!!.setTextColor(Color.BLACK)
            if (i % 2 == 0) {
               txttg[i]!!.setBackgroundResource(R.color.green1)
            }else{
                txttg[i]!!.setBackgroundResource(R.color.green2)
            }

            view!!.findViewById<LinearLayout>(R.id.frg1main).addView(txttg[i])


            hlin.set(i, LinearLayout(activity))
            hlin[i]!!.layoutParams= LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT)
            hlin[i]!!.orientation= LinearLayout.HORIZONTAL
            if (i % 2 == 0) {
                hlin[i]!!.setBackgroundResource(R.color.green1)
            }else{
                hlin[i]!!.setBackgroundResource(R.color.green2)
            }

            edttg.set(i, TextView(activity))
            // Widths are in pixels and come from rev's tail W, using integer division. The name
            // cell gets W - W/10. For W = 1080, W/10 = 108, so the name cell is 972 pixels wide.
            edttg[i]!!.layoutParams= LinearLayout.LayoutParams(rev.substring(10).toInt()-rev.substring(10).toInt()/10,60)
            edttg[i]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.toFloat())
            edttg[i]!!.setTextColor(Color.BLACK)
            if (i % 2 == 0) {
                edttg[i]!!.setBackgroundResource(R.color.green1)
            }else{
                edttg[i]!!.setBackgroundResource(R.color.green2)
            }
            hlin[i]!!.addView(edttg[i])

            txtkf.set(i, TextView(activity))
            // W/10*9 divides before multiplying, giving 108*9 = 972 for W = 1080. The confirmation
            // cell is therefore 1080 - 972 = 108, and with the name cell it fills W.
            txtkf[i]!!.layoutParams= LinearLayout.LayoutParams(rev.substring(10).toInt()-rev.substring(10).toInt()/10*9,60)
            txtkf[i]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.toFloat())
            if (i % 2 == 0) {
                txtkf[i]!!.setBackgroundResource(R.color.green1)
            }else{
                txtkf[i]!!.setBackgroundResource(R.color.green2)
            }
            hlin[i]!!.addView(txtkf[i])
            view!!.findViewById<LinearLayout>(R.id.frg1main).addView(hlin[i])
        }

        // Sent only after every row exists, because handleJadwal finds rows by their heading text.
        // Characters 2..10 of rev supply the date.
        var hjadwal:String= server +"/kahayapi/TugasSelect.php?tanggal="+rev.substring(2,10)+"&idkebaktian="+rev.substring(0,2)
        AsyncJadwal().execute(hjadwal)
    }

    inner class AsyncJadwal : AsyncTask<String, String, String>() {
        override fun doInBackground(vararg strings: String): String? {
            var response: String
            val url: URL = URL(strings[0])
            val urlConnection = url.openConnection() as HttpURLConnection
            try {
                urlConnection.connect()
                response = urlConnection.inputStream.use { it.reader().use { reader -> reader.readText() } }
            } catch (e: IOException) {
                return null
            } finally {
                urlConnection.disconnect()
            }
            return response
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            if (result == null) { (activity as? TugasActivity)?.noCon(); return }
            try { handleJadwal(result) } catch (e: JSONException) { (activity as? TugasActivity)?.noCon() }
        }
    }

    private fun handleJadwal(result: String?){
        view ?: return
        jsonJadwal = JSONArray(result)
        // All 30 slots are reset, not only the rows that were built; ?. skips empty slots. Name
        // text is cleared and confirmation cells go back to their alternating green.
        for (x in 0..29) {
            edttg[x]?.text= ""
            if (x % 2 == 0) {
                txtkf[x]?.setBackgroundResource(R.color.green1)
            }else{
                txtkf[x]?.setBackgroundResource(R.color.green2)
            }
        }
        val myPreferences= MyPreference(requireContext())
        var user:String= myPreferences.user
        // Each assignment goes to the first row whose heading starts with its two-character
        // IdPelayanan, for example a heading beginning "03" for IdPelayanan "03". An unfilled slot
        // gives the text "null", so it is compared by the prefix "nu".
        for (i in 0..jsonJadwal.length()-1) {
            val obj: JSONObject = jsonJadwal.getJSONObject(i)
            var username:String= obj.getString("Username")
            var nama:String= obj.getString("nama")
            var idpelayanan:String= obj.getString("IdPelayanan")
            var kf:String= obj.getString("Konfirmasi")
            for (j in 0..29){
                var kode: String = txttg[j]?.text.toString()
                if (kode.substring(0, 2) == idpelayanan) {
                    // The break below stops after the first match, so later rows with the same
                    // prefix are not filled from this entry.
                    edttg[j]!!.text = username + " - " + nama
                    // With no stored user, user is empty, so no entry is highlighted, even one with a
                    // blank Username.
                    if (user == username && user != "") {
                        edttg[j]!!.setBackgroundColor(Color.YELLOW)
                        txttg[j]!!.setBackgroundColor(Color.YELLOW)
                    }
                    // Confirmation "X" paints the cell red and "O" paints it blue. Any other value
                    // keeps the green set in the reset loop.
                    if (kf=="X"){
                        txtkf[j]!!.setBackgroundColor(Color.RED)
                    }else if (kf=="O"){
                        txtkf[j]!!.setBackgroundColor(Color.BLUE)
                    }
                    break
                }
            }
        }
    }
}
