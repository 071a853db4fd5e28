/*
 * Shows a service's liturgy list as a column of coloured rows and marks who is assigned to each
 * item. On start it reads a key string, fetches the liturgy list for the key's first two
 * characters, and builds a caption plus a two-cell row per item inside frg3main. Only after those
 * rows exist does it fetch the assignments for the same service and date and write them into the
 * rows, so the second request must follow the first. Both fetches run on AsyncTask workers and
 * report a failed request or bad JSON through TugasActivity.noCon(). The view arrays are shared by
 * both handlers and indexed by row position.
 */
package com.galdemex.kits.galdemex

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.AsyncTask
import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class Tab3Activity : Fragment() {

    var gv = GlobalVar()
    var server = gv.server
    /**
     * Slots per row: hlin is the row container, txttg the caption, edttg the assignee cell and
     * txtkf the confirmation cell; 30 slots are kept.
     */
    val hlin = arrayOfNulls<LinearLayout>(30)
    val txttg = arrayOfNulls<TextView>(30)
    val edttg = arrayOfNulls<TextView>(30)
    val txtkf = arrayOfNulls<TextView>(30)
    var jsonLiturgi = JSONArray()
    var jsonJadwal = JSONArray()
    /**
     * Key string: characters 0-1 are the service id, 2-9 the date sent to the schedule query, and
     * the rest a whole number that sets the cell widths.
     */
    var rev = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_tab3, container, false)
    }

    override fun onStart() {
        super.onStart()
        val layout = view!!.findViewById<LinearLayout>(R.id.frg3main)
        // Every start rebuilds the rows, so clearing first keeps an earlier set from piling up.
        layout.removeAllViews()
        var mp = MyPreference(requireContext())
        // A page from the fourth on reads its own task's key from the calendar screen.
        rev = arguments?.let { (activity as TugasActivity).frgs.getOrElse(it.getInt("page")) { "" } } ?: mp.frg3
        // An empty key means nothing is selected, so no request is made and the container stays
        // empty.
        if (rev != "") {
            val url: String = server + "/kahayapi/LiturgiSelect.php?idkebaktian=" +rev.substring(0, 2)
            AsyncLiturgi().execute(url)
        }
    }

    private fun handleLiturgi(jsonString: String?) {
        // The view may be gone by the time the fetch finishes; the result is then dropped.
        view ?: return
        jsonLiturgi = JSONArray(jsonString)
        for (i in 0..jsonLiturgi.length()-1) {
            val klist : String = jsonLiturgi.getJSONObject(i).getString("klist")
            txttg[i] = TextView(activity)
            txttg[i]?.setLayoutParams(LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT))
            txttg[i]?.setText(klist)
            txttg[i]?.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16F)
            txttg[i]?.setTextColor(Color.BLACK)
            // Even rows use green1 and odd rows green2, and every view of a row gets the same
            // parity so it reads as one band.
            if (i%2 == 0 ){
                txttg[i]?.setBackgroundResource(R.color.green1)
            } else {
                txttg[i]?.setBackgroundResource(R.color.green2)
            }
            view!!.findViewById<LinearLayout>(R.id.frg3main).addView(txttg[i])

            hlin[i] = LinearLayout(activity)
            hlin[i]?.setLayoutParams(LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT))
            hlin[i]?.setOrientation(LinearLayout.HORIZONTAL)
            if (i%2 == 0 ){
                hlin[i]?.setBackgroundResource(R.color.green1)
            } else {
                hlin[i]?.setBackgroundResource(R.color.green2)
            }

            edttg[i] = TextView(activity)
            // Width is the key's trailing number minus a tenth of it, in pixels: 1080 gives 1080 -
            // 108 = 972, with a fixed height of 60.
            edttg[i]?.setLayoutParams(LinearLayout.LayoutParams(rev.substring(10).toInt()-rev.substring(10).toInt()/10,60))
            edttg[i]?.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16F)
            edttg[i]?.setTextColor(Color.BLACK)
            if (i%2 == 0 ){
                edttg[i]?.setBackgroundResource(R.color.green1)
            } else {
                edttg[i]?.setBackgroundResource(R.color.green2)
            }
            hlin[i]?.addView(edttg[i])

            txtkf[i] = TextView(activity)
            // The leftover width: 1080 - 108*9 = 108, so with integer division the two cells split
            // the number about 90 to 10.
            txtkf[i]?.setLayoutParams(LinearLayout.LayoutParams(rev.substring(10).toInt()-rev.substring(10).toInt()/10*9,60))
            txtkf[i]?.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16F)
            if (i%2 == 0 ){
                txtkf[i]?.setBackgroundResource(R.color.green1)
            } else {
                txtkf[i]?.setBackgroundResource(R.color.green2)
            }
            hlin[i]?.addView(txtkf[i])
        
            view!!.findViewById<LinearLayout>(R.id.frg3main).addView(hlin[i])
        }
            // handleJadwal writes into the rows built above, which is why the schedule is
            // requested only here.
            val url: String = server + "/kahayapi/TugasSelect.php?tanggal="+rev.substring(2,10)+"&idkebaktian="+rev.substring(0, 2)
            AsyncJadwal().execute(url)

    }

    /**
     * Fetches off the main thread; onPostExecute runs on the main thread and may touch views.
     */
    inner class AsyncLiturgi : AsyncTask<String, String, String>() {

        override fun doInBackground(vararg url: String): String? {
            val conn = URL(url[0]).openConnection() as HttpURLConnection
            try {
                conn.connect()
                // Reads the whole body as text; an IOException becomes a null result, and the
                // connection is closed in every case.
                return conn.inputStream.use{it.reader().use{ reader -> reader.readText() }}
            } catch (e: IOException) {
                return null
            } finally {
                conn.disconnect()
            }
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            // A null result means the fetch failed; a JSONException from parsing or from a missing
            // field is reported the same way.
            if (result == null) { (activity as? TugasActivity)?.noCon(); return }
            try { handleLiturgi(result) } catch (e: JSONException) { (activity as? TugasActivity)?.noCon() }
        }

    }

    @SuppressLint("SetTextI18n")
    private fun handleJadwal(jsonString: String?) {
        view ?: return
        jsonJadwal = JSONArray(jsonString)

        // Clears names and resets confirmation colours on all slots first so an earlier result
        // doesn't linger; the ?. calls skip slots holding no view.
        for (i in 0..29){
            edttg[i]?.setText("")
            if (i%2 == 0 ){
                txtkf[i]?.setBackgroundResource(R.color.green1)
            } else {
                txtkf[i]?.setBackgroundResource(R.color.green2)
            }
        }

        val mp = MyPreference(requireContext())
        val myuser : String = mp.user
        var kode : String
        // Each assignment is matched to a row whose caption starts with its two-character
        // IdPelayanan.
        for (i in 0..jsonJadwal.length()-1){

            val jsonObject : JSONObject = jsonJadwal.getJSONObject(i)
            val username : String = jsonObject.getString("Username")
            val nama : String = jsonObject.getString("nama")
            val idP : String = jsonObject.getString("IdPelayanan")
            val kon : String = jsonObject.getString("Konfirmasi")

            for (j in 0 .. 29){

                kode = txttg[j]?.text.toString().substring(0,2)
                if (kode == idP) {
                    edttg[j]?.setText(username+" - "+nama)
                    // Rows held by the logged-in user turn yellow; an empty stored user never
                    // matches.
                    if (myuser == username && myuser != "") {
                        edttg[j]?.setBackgroundColor(Color.YELLOW)
                        txttg[j]?.setBackgroundColor(Color.YELLOW)
                    }
                    // Konfirmasi X paints the small cell red and O blue; any other value leaves
                    // the green set above.
                    if (kon == "X") {
                        txtkf[j]?.setBackgroundColor(Color.RED)
                    } else if (kon == "O") {
                        txtkf[j]?.setBackgroundColor(Color.BLUE)
                    }
                    // Stops at the first match, so one assignment fills at most one row.
                    break
                }
            }

        }

    }

    /**
     * Same fetch as AsyncLiturgi, but its text goes to handleJadwal.
     */
    inner class AsyncJadwal : AsyncTask<String, String, String>() {

        override fun doInBackground(vararg url: String): String? {
            val conn = URL(url[0]).openConnection() as HttpURLConnection
            try {
                conn.connect()
                return conn.inputStream.use{it.reader().use{ reader -> reader.readText() }}
            } catch (e: IOException) {
                return null
            } finally {
                conn.disconnect()
            }
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            if (result == null) { (activity as? TugasActivity)?.noCon(); return }
            try { handleJadwal(result) } catch (e: JSONException) { (activity as? TugasActivity)?.noCon() }
        }

    }
}
