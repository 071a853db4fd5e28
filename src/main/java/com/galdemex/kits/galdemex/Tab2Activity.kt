/*
 * Shows a list of service items fetched for a stored selection, then fills in who is assigned to
 * each item and whether they confirmed. onStart clears the container and, when the stored
 * preference string is non-empty, starts AsyncLiturgi. handleLiturgi parses that result, builds
 * one label and one horizontal row per item into parallel arrays, and only then starts
 * AsyncJadwal. handleJadwal fills those rows from the assignment list, matching on the first two
 * characters of each label. When the host is a TugasActivity, both tasks report a failed request
 * or unparseable JSON through its noCon.
 */
package com.galdemex.kits.galdemex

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
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONException

class Tab2Activity : Fragment() {
    var gv = GlobalVar()
    /**
     * Read once when the fragment is constructed, so every request URL below starts with this
     * value.
     */
    var server = gv.getServer()

    /**
     * Parallel arrays indexed by an item's position in the liturgy response: txttg holds the
     * label, hlin its row, edttg the assignee cell and txtkf the confirmation cell; handleJadwal
     * finds rows through them.
     */
    val hlin = arrayOfNulls<LinearLayout>(30)
    val txttg = arrayOfNulls<TextView>(30)
    val edttg = arrayOfNulls<TextView>(30)
    val txtkf = arrayOfNulls<TextView>(30)
    var jsonLiturgi = JSONArray()
    var jsonJadwal = JSONArray()
    /**
     * Filled in onStart and used for both request URLs and for the cell widths.
     */
    var rev = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_tab2, container, false)
    }

    override fun onStart() {
        super.onStart()

        // addView appends, so clearing here keeps a restarted fragment from showing a second copy
        // of the rows.
        view!!.findViewById<LinearLayout>(R.id.frg2main).removeAllViews()

        rev = MyPreference(requireContext()).frg2 // idkebaktian(2)tanggal(8)
        // With an empty preference nothing is requested and the container stays empty.
        if (rev != "") {
            val url1 = server + "/kahayapi/LiturgiSelect.php?idkebaktian=" +
                    rev.substring(0,2)
            AsyncLiturgi().execute(url1)
        }
    }

    inner class AsyncLiturgi : AsyncTask<String, String, String>() {
        override fun doInBackground(vararg url: String?): String? {
            val urlConnection = URL(url[0]).openConnection() as HttpURLConnection

            try {
                urlConnection.connect()
                // Reads the whole body as UTF-8 text; any IOException on connect or read,
                // including the one getInputStream throws for an HTTP error status, gives null
                // instead.
                return urlConnection.getInputStream().use { stream ->
                    InputStreamReader(stream, Charsets.UTF_8).use { it.readText() }
                }
            } catch (e: IOException) {
                return null
            } finally {
                urlConnection.disconnect()
            }
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            // The safe cast means a host other than TugasActivity gets no failure report at all.
            if (result == null) { (activity as? TugasActivity)?.noCon(); return }
            try { handleLiturgi(result) } catch (e: JSONException) { (activity as? TugasActivity)?.noCon() }
        }
    }

    private fun handleLiturgi(json : String ) {
        // The response can arrive after the view is destroyed; the rows need its container, so
        // nothing is built then.
        view ?: return
        jsonLiturgi = JSONArray(json)

        for (i in 0..jsonLiturgi.length()-1) {
            val json_data = jsonLiturgi.getJSONObject(i)
            val klist = json_data.getString("klist")

            txttg[i] = TextView(getActivity())
            txttg[i]!!.setLayoutParams(LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT))
            txttg[i]!!.setText(klist)
            txttg[i]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16F)
            txttg[i]!!.setTextColor(Color.BLACK)
            // Even positions use green1 and odd positions green2, and every cell in the same row
            // repeats that choice.
            if (i % 2 == 0) {
                txttg[i]!!.setBackgroundResource(R.color.green1)
            }
            else {
                txttg[i]!!.setBackgroundResource(R.color.green2)
            }
            view!!.findViewById<LinearLayout>(R.id.frg2main)
                .addView(txttg[i])

            hlin[i] = LinearLayout(getActivity())
            hlin[i]!!.setLayoutParams(LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT))
            // Horizontal, so the name and confirmation cells sit side by side.
            hlin[i]!!.setOrientation(LinearLayout.HORIZONTAL)
            if (i % 2 == 0) {
                hlin[i]!!.setBackgroundResource(R.color.green1)
            }
            else {
                hlin[i]!!.setBackgroundResource(R.color.green2)
            }

            // Widths are derived from the number stored after the first 10 characters of rev
            edttg[i] = TextView(getActivity())
            // Example: if the stored number is 1080, then 1080/10 = 108, so this cell is 1080 -
            // 108 = 972 wide.
            edttg[i]!!.setLayoutParams(LinearLayout.LayoutParams(
                rev.substring(10).toInt()-(rev.substring(10).toInt()/10),
                60))
            edttg[i]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16F)
            edttg[i]!!.setTextColor(Color.BLACK)
            if (i % 2 == 0) {
                edttg[i]!!.setBackgroundResource(R.color.green1)
            }
            else {
                edttg[i]!!.setBackgroundResource(R.color.green2)
            }

            hlin[i]!!.addView(edttg[i])

            txtkf[i] = TextView(getActivity())
            // With 1080 this cell is 1080 - 108*9 = 108 wide, so the pair totals 1080; with 1085,
            // integer division gives 108 again, so the cells are 977 and 113.
            txtkf[i]!!.setLayoutParams(LinearLayout.LayoutParams(
                rev.substring(10).toInt()-(rev.substring(10).toInt()/10)*9,
                60))
            txtkf[i]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16F)
            if (i % 2 == 0) {
                txtkf[i]!!.setBackgroundResource(R.color.green1)
            }
            else {
                txtkf[i]!!.setBackgroundResource(R.color.green2)
            }
            hlin[i]!!.addView(txtkf[i])

            view!!.findViewById<LinearLayout>(R.id.frg2main)
                .addView(hlin[i])
        }

        // Started only after the rows exist, because handleJadwal writes into them; the date is
        // characters 2 to 9 of rev and the id is characters 0 to 1.
        val url2 = server + "/kahayapi/TugasSelect.php?tanggal=" +
                rev.substring(2,10) + "&idkebaktian=" +
                rev.substring(0,2)
        AsyncJadwal().execute(url2)
    }

    inner class AsyncJadwal : AsyncTask<String, String, String>() {
        override fun doInBackground(vararg url: String?): String? {
            val urlConnection = URL(url[0]).openConnection() as HttpURLConnection

            try {
                urlConnection.connect()
                return urlConnection.getInputStream().use { stream ->
                    InputStreamReader(stream, Charsets.UTF_8).use { it.readText() }
                }
            } catch (e: IOException) {
                return null
            } finally {
                urlConnection.disconnect()
            }
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            // Failure handling is the same as in AsyncLiturgi.
            if (result == null) { (activity as? TugasActivity)?.noCon(); return }
            try { handleJadwal(result) } catch (e: JSONException) { (activity as? TugasActivity)?.noCon() }
        }
    }

    private fun handleJadwal(json : String ) {
        view ?: return
        jsonJadwal = JSONArray(json)

        // Clears names and restores the confirmation colours in all 30 slots, so results from an
        // earlier run do not remain; the ?. skips slots that were never created.
        for (i in 0..29) {
            edttg[i]?.setText("")
            if (i % 2 == 0) {
                txtkf[i]?.setBackgroundResource(R.color.green1)
            }
            else {
                txtkf[i]?.setBackgroundResource(R.color.green2)
            }
        }

        // Empty means no user, and the check below never highlights anyone in that case.
        val me = MyPreference(requireContext()).user

        for (i in 0..jsonJadwal.length()-1) {
            val json_data = jsonJadwal.getJSONObject(i)
            val username = json_data.getString("Username")
            val nama = json_data.getString("nama")
            val idpelayanan = json_data.getString("IdPelayanan")
            val konfirmasi = json_data.getString("Konfirmasi")

            for (o in 0..29) {
                // A row matches when its label starts with the two-character IdPelayanan. The
                // break stops at the first matching row, and an assignment that matches no row is
                // ignored.
                if (txttg[o]?.text.toString().substring(0, 2) == idpelayanan){
                    edttg[o]!!.setText(username + " - " + nama)
                    // Yellow marks both the item label and the assignee cell when the assignment
                    // belongs to the current user.
                    if (me == username && me != "") {
                        edttg[o]!!.setBackgroundColor(Color.YELLOW)
                        txttg[o]!!.setBackgroundColor(Color.YELLOW)
                    }

                    // "X" turns the confirmation cell red and "O" turns it blue; any other value
                    // leaves the green that was restored above.
                    if (konfirmasi == "X")
                        txtkf[o]!!.setBackgroundColor(Color.RED)
                    else if (konfirmasi == "O")
                        txtkf[o]!!.setBackgroundColor(Color.BLUE)
                    break
                }
            }
        }
    }
}
