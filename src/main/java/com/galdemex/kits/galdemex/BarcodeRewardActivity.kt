/*
 * Loads the signed-in user's team for a game, then uses that team to fetch two lists for the game
 * code and draws them as rows with alternating backgrounds. onCreate reads the "code" extra and
 * the stored user, and starts AsyncTim. Its result goes to handletim, which starts AsyncReward and
 * AsyncReq. Their results are drawn by handlereward into linireward and by handlereq into
 * liniprogres. Each task does a blocking GET off the main thread and returns the raw body, or null
 * on an I/O error; a null body or a JSON error at any step shows the noCon popup, and that branch
 * of the chain stops.
 */
package com.galdemex.kits.galdemex

import android.content.Context
import android.graphics.Color
import android.os.AsyncTask
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.android.synthetic.main.activity_barcode_reward.*
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class BarcodeRewardActivity : AppCompatActivity() {
    /**
     * gv and server are set when the activity is constructed, so the server base is read once and
     * shared by every URL built below.
     */
    var gv = GlobalVar()
    var server: String = gv.getServer()
    /**
     * Set in onCreate before any task starts, and reused later by handletim as the "kode" value
     * for both barcode queries.
     */
    var code: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_barcode_reward)
        setSupportActionBar(toolbar)
        supportActionBar!!.title = intent.getStringExtra("judul")
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        // The !! means a missing "code" extra throws here, before any request is built.
        code = intent.getStringExtra("code")!!

        val user = MyPreference(this).user

        // The user name is URL-encoded, so spaces or symbols in it stay a single query value.
        val url:String = "$server/kahayapi/GamesTimSelect.php?idgame=$code&username=${URLEncoder.encode(user, "UTF-8")}"
        AsyncTim().execute(url)
    }

    /**
     * All three task classes share one pattern: doInBackground returns the body text, null signals
     * an I/O failure, and onPostExecute passes the text to its handler.
     */
    inner class AsyncTim : AsyncTask<String, String, String>() {

        override fun doInBackground(vararg url: String?): String? {
            var text: String
            // The finally block closes the connection whether the read succeeds or throws.
            val connection = URL(url[0]).openConnection() as HttpURLConnection
            try {
                connection.connect()
                // Kotlin's reader() decodes as UTF-8, and use closes both the stream and the
                // reader even if reading throws.
                text = connection.inputStream.use { it.reader().use{reader -> reader.readText()} }
            } catch (e: IOException) {
                return null
            } finally {
                connection.disconnect()
            }

            return text
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            // onPostExecute runs on the main thread, so the handler and noCon may build and show
            // views. A null result means the request failed.
            if (result == null) return noCon()
            // handletim throws JSONException for a body that is not an array or an entry with no
            // "Tim"; both cases go to noCon.
            try { handletim(result) } catch (e: JSONException) { noCon() }
        }
    }

    // The team used for the barcode queries is the last one in the response
    private fun handletim(jsonString: String?) {
        // Example: for [{"Tim":"A"},{"Tim":"B"}], tim ends as "B". For an empty array the loop
        // never runs and tim stays "", so both queries below are still sent with an empty team.
        val jsonArray: JSONArray = JSONArray(jsonString)
        var tim = ""
        var i = 0
        val size = jsonArray.length() - 1
        while (i <= size) {
            val jsonObject: JSONObject = jsonArray.getJSONObject(i)
            tim = jsonObject.getString("Tim")
            ++i
        }

        // The two requests differ only in the parameter that carries the team: tim here and reqt
        // below. Their answers go to different handlers.
        val url1:String = "$server/kahayapi/BarcodeSelect.php?kode=${URLEncoder.encode(code, "UTF-8")}&tim=${URLEncoder.encode(tim, "UTF-8")}"
        AsyncReward().execute(url1)

        val url2:String = "$server/kahayapi/BarcodeSelect.php?kode=${URLEncoder.encode(code, "UTF-8")}&reqt=${URLEncoder.encode(tim, "UTF-8")}"
        AsyncReq().execute(url2)
    }

    inner class AsyncReward : AsyncTask<String, String, String>() {

        override fun doInBackground(vararg url: String?): String? {
            var text: String
            val connection = URL(url[0]).openConnection() as HttpURLConnection
            try {
                connection.connect()
                text = connection.inputStream.use { it.reader().use{reader -> reader.readText()} }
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
            try { handlereward(result) } catch (e: JSONException) { noCon() }
        }
    }

    /**
     * The arrays are sized to the entry count, so each index has a slot. Clearing linireward first
     * means a later call replaces the rows instead of appending to them.
     */
    private fun handlereward(jsonString: String?) {
        val jsonArray: JSONArray = JSONArray(jsonString)
        var tvreg = arrayOfNulls<TextView>(jsonArray.length())
        var tvreg1 = arrayOfNulls<TextView>(jsonArray.length())
        var tvreg2 = arrayOfNulls<TextView>(jsonArray.length())
        linireward.removeAllViews()
        var i = 0
        val size = jsonArray.length() - 1
        while (i <= size) {
            val jsonObject: JSONObject = jsonArray.getJSONObject(i)

            tvreg[i] = TextView(this)
            tvreg[i]!!.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            tvreg[i]!!.setText(jsonObject.getString("Kode"))
            tvreg[i]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16F)
            tvreg[i]!!.setTextColor(Color.BLACK)
            // The background alternates by entry index, not by row. All three rows of entry 0 are
            // green1, those of entry 1 are green2, and so on.
            if(i%2 == 0) tvreg[i]!!.setBackgroundResource(R.color.green1)
            else tvreg[i]!!.setBackgroundResource(R.color.green2)
            linireward.addView(tvreg[i])

            tvreg1[i] = TextView(this)
            tvreg1[i]!!.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            tvreg1[i]!!.setText(jsonObject.getString("Descr"))
            // Only a header exactly equal to "Quiz" adds the answer. For example, Descr "Find the
            // bell" with Answer "Tower" shows "Find the bell - Tower".
            if(jsonObject.getString("header")=="Quiz"){
                tvreg1[i]!!.setText(tvreg1[i]!!.text.toString() + " - " + jsonObject.getString("Answer"))
            }
            tvreg1[i]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16F)
            tvreg1[i]!!.setTextColor(Color.BLACK)
            if(i%2 == 0) tvreg1[i]!!.setBackgroundResource(R.color.green1)
            else tvreg1[i]!!.setBackgroundResource(R.color.green2)
            linireward.addView(tvreg1[i])

            tvreg2[i] = TextView(this)
            tvreg2[i]!!.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            // Points are shown when Poin is neither "0" nor empty; otherwise Special is shown. For
            // example, Poin "50" gives "Reward: 50 poin", and Poin "0" with Special "Voucher"
            // gives "Reward: Voucher".
            if (jsonObject.getString("Poin") != "0" && jsonObject.getString("Poin") != "") tvreg2[i]!!.setText("Reward: " + jsonObject.getString("Poin") + " poin")
            else tvreg2[i]!!.setText("Reward: " + jsonObject.getString("Special"))
            tvreg2[i]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16F)
            tvreg2[i]!!.setTextColor(Color.BLACK)
            if(i%2 == 0) tvreg2[i]!!.setBackgroundResource(R.color.green1)
            else tvreg2[i]!!.setBackgroundResource(R.color.green2)
            linireward.addView(tvreg2[i])
            ++i
        }
    }

    inner class AsyncReq : AsyncTask<String, String, String>() {

        override fun doInBackground(vararg url: String?): String? {
            var text: String
            val connection = URL(url[0]).openConnection() as HttpURLConnection
            try {
                connection.connect()
                text = connection.inputStream.use { it.reader().use{reader -> reader.readText()} }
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
            try { handlereq(result) } catch (e: JSONException) { noCon() }
        }
    }

    /**
     * Adds four rows per entry in this order: code, header with description, teams, reward. A
     * missing key makes getString throw JSONException, which AsyncReq catches and turns into
     * noCon.
     */
    private fun handlereq(jsonString: String?) {
        val jsonArray = JSONArray(jsonString)
        var kodeTV = arrayOfNulls<TextView>(jsonArray.length())
        var eventTV = arrayOfNulls<TextView>(jsonArray.length())
        var rewardTV = arrayOfNulls<TextView>(jsonArray.length())
        var teamreqTV = arrayOfNulls<TextView>(jsonArray.length())
        liniprogres.removeAllViews()
        var i = 0
        val size = jsonArray.length() - 1
        while (i <= size) {
            val jsonObject: JSONObject = jsonArray.getJSONObject(i)

            kodeTV[i] = TextView(this)
            kodeTV[i]!!.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            kodeTV[i]!!.setText(jsonObject.getString("Kode"))
            kodeTV[i]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16F)
            kodeTV[i]!!.setTextColor(Color.BLACK)
            if(i%2 == 0) kodeTV[i]!!.setBackgroundResource(R.color.green1)
            else kodeTV[i]!!.setBackgroundResource(R.color.green2)
            liniprogres.addView(kodeTV[i])

            eventTV[i] = TextView(this)
            eventTV[i]!!.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            // Both parts are joined with " - ". For example, header "Quiz" and Descr "Find the
            // bell" show "Quiz - Find the bell".
            eventTV[i]!!.setText(jsonObject.getString("header") + " - " + jsonObject.getString("Descr"))
            eventTV[i]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16F)
            eventTV[i]!!.setTextColor(Color.BLACK)
            if(i%2 == 0) eventTV[i]!!.setBackgroundResource(R.color.green1)
            else eventTV[i]!!.setBackgroundResource(R.color.green2)
            liniprogres.addView(eventTV[i])

            // "Req" holds the teams joined by "-" with a leading separator, which drop(2) removes
            teamreqTV[i] = TextView(this)
            teamreqTV[i]!!.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            // Example: Req "-A-B" becomes ", A, B" after replace, and drop(2) leaves "A, B", so
            // the row reads "Team: A, B".
            teamreqTV[i]!!.setText("Team: " + jsonObject.getString("Req").replace("-",", ").drop(2))
            teamreqTV[i]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16F)
            teamreqTV[i]!!.setTextColor(Color.BLACK)
            if(i%2 == 0) teamreqTV[i]!!.setBackgroundResource(R.color.green1)
            else teamreqTV[i]!!.setBackgroundResource(R.color.green2)
            liniprogres.addView(teamreqTV[i])

            rewardTV[i] = TextView(this)
            rewardTV[i]!!.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            // This is the same Poin-or-Special rule as in handlereward, so both lists show rewards
            // the same way.
            if (jsonObject.getString("Poin") != "0" && jsonObject.getString("Poin") != "") rewardTV[i]!!.setText("Reward: " + jsonObject.getString("Poin") + " poin")
            else rewardTV[i]!!.setText("Reward: " + jsonObject.getString("Special"))
            rewardTV[i]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16F)
            rewardTV[i]!!.setTextColor(Color.BLACK)
            if(i%2 == 0) rewardTV[i]!!.setBackgroundResource(R.color.green1)
            else rewardTV[i]!!.setBackgroundResource(R.color.green2)
            liniprogres.addView(rewardTV[i])
            ++i
        }
    }

    /**
     * Shows a popup centred over constraintLayout. Every failed request calls this, so several
     * failures can show several popups, each closed on its own.
     */
    fun noCon(){
        var inflater: LayoutInflater = this.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val popupView: View = inflater.inflate(R.layout.another_view,null)
        var popupWindow: PopupWindow = PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        val btnDismiss = popupView.findViewById<Button>(R.id.button_popup)
        btnDismiss.setOnClickListener {
            // The button closes the popup only when cekkoneksi returns "O"; any other value leaves
            // it open and shows the toast.
            if(MyPreference(this).cekkoneksi() == "O") popupWindow.dismiss()
            else Toast.makeText(applicationContext,"No Internet Connection", Toast.LENGTH_SHORT).show()
        }
        // The listener shows "Connected" when the window is dismissed, which here follows the
        // button check passing.
        popupWindow.setOnDismissListener(PopupWindow.OnDismissListener { Toast.makeText(applicationContext,"Connected", Toast.LENGTH_SHORT).show() })
        popupWindow.showAtLocation(constraintLayout, Gravity.CENTER,0,0)
    }

    /**
     * The toolbar's up arrow, enabled in onCreate, is handled as a back press, which leaves this
     * screen.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
