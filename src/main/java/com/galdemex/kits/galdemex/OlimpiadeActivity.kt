/*
 * Shows two tables and an add button for one game, whose id comes from the launching intent's
 * "code" extra. onCreate builds three URLs from server and that id and starts three AsyncTasks.
 * Each task fetches a JSON array off the main thread and then, back on the main thread, passes it
 * to handlemedal, handlegame or handledesc. These rebuild the medal table, fill the game table or
 * set the add button's visibility. A failed request or a JSONException in any of them opens the
 * noCon popup instead.
 */
package com.galdemex.kits.galdemex

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.AsyncTask
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v7.app.ActionBar
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONException

/**
 * The tasks are inner classes so their onPostExecute can call this activity's private handlers and
 * noCon directly. code is the state that onCreate, the click handler and the request URLs share.
 */
class OlimpiadeActivity : AppCompatActivity() {
    var gv = GlobalVar()
    /**
     * Read once when the activity object is constructed, before onCreate runs, and prefixed to
     * each request path below.
     */
    var server = gv.getServer()
    var key = gv.getKey()
    var kode: String = ""
    /**
     * Empty until onCreate assigns it from the intent, so the URLs and the add button must be set
     * up after that assignment.
     */
    var code: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_olimpiade)

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        // Non-null here because setSupportActionBar has just installed the toolbar as the action
        // bar.
        val actionbar: ActionBar = supportActionBar!!
        actionbar.title = intent.getStringExtra("judul")
        actionbar.setDisplayHomeAsUpEnabled(true)

        // The launching intent must carry a "code" extra: code is a non-null String, so a missing
        // extra fails at this assignment.
        code = intent.getStringExtra("code")

        val linmedal: String = server + "/kahayapi/OlimpiadeMedal.php?idgame=" + code
        // execute() uses AsyncTask's default serial executor, so the three requests run one after
        // another. Each result fills its own view, so no handler depends on another having run
        // first.
        AsyncMedal().execute(linmedal)

        val lingame: String = server + "/kahayapi/OlimpiadeSelect.php?idgame=" + code
        AsyncGame().execute(lingame)

        val lindesc: String = server + "/kahayapi/DescSelect.php?idgame=" + code
        AsyncDesc().execute(lindesc)

        val btnadd: Button = findViewById(R.id.btnadd)
        btnadd.setOnClickListener {
            // Connectivity is checked again on every tap. The add screen opens only when
            // cekkoneksi() returns "O"; otherwise the same popup as a failed request appears.
            if (MyPreference(this).cekkoneksi() == "O") {
                val intent = Intent(this, OlimpiadeAddActivity::class.java)
                intent.putExtra("code", code)
                startActivity(intent)
            } else {
                noCon()
            }
        }
    }

    /**
     * Parses the array and rebuilds linimedal as one header row plus one row per element. Rank
     * numbers come from each element's position, so the server's array order decides who is shown
     * first. A JSONException from parsing or from a missing key propagates to
     * AsyncMedal.onPostExecute.
     */
    private fun handlemedal(str: String?) {
        val arra = JSONArray(str)
        var limedal = findViewById<LinearLayout>(R.id.linimedal)
        // Old rows are dropped first so that a rebuild replaces the table instead of appending to
        // it.
        limedal.removeAllViews()

        // Slot 0 holds the header and slots 1..n hold data rows, so each array has one more entry
        // than the JSON array: 4 elements give size 5.
        val tbrow0 = arrayOfNulls<LinearLayout>(arra.length() + 1)
        val ptv0 = arrayOfNulls<TextView>(arra.length() + 1)
        val ptv1 = arrayOfNulls<TextView>(arra.length() + 1)
        val ptv2 = arrayOfNulls<TextView>(arra.length() + 1)
        val ptv3 = arrayOfNulls<TextView>(arra.length() + 1)
        val ptv4 = arrayOfNulls<TextView>(arra.length() + 1)
        // Only the header uses images, one per medal column, so three slots are enough.
        val pimg = arrayOfNulls<ImageView>(3)
        var st: String

        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        // Column widths are fixed fractions of the full screen width in pixels, not of the
        // container's width.
        val width = metrics.widthPixels

        // Judul Table
        tbrow0[0] = LinearLayout(this)
        tbrow0[0]!!.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        tbrow0[0]!!.orientation = LinearLayout.HORIZONTAL
        ptv0[0] = TextView(this)
        // Multiplying before dividing keeps integer precision: with 1080 px, 10*1080/100 = 108,
        // whereas 10/100 would already be 0. The five columns take 10+45+15+15+15 = 100%, i.e.
        // 108+486+162+162+162 = 1080 px.
        var px = 10 * width / 100
        ptv0[0]!!.layoutParams = LinearLayout.LayoutParams(px, ViewGroup.LayoutParams.WRAP_CONTENT)
        ptv0[0]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16F)
        ptv0[0]!!.setTextColor(Color.BLACK)
        ptv0[0]!!.setBackgroundColor(resources.getColor(R.color.blue2))
        ptv0[0]!!.text = "Pos"
        ptv0[0]!!.gravity = Gravity.CENTER
        ptv0[0]!!.typeface = Typeface.DEFAULT_BOLD
        tbrow0[0]!!.addView(ptv0[0])
        px = 45 * width / 100
        ptv1[0] = TextView(this)
        ptv1[0]!!.layoutParams = LinearLayout.LayoutParams(px, ViewGroup.LayoutParams.WRAP_CONTENT)
        ptv1[0]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16F)
        ptv1[0]!!.setTextColor(Color.BLACK)
        ptv1[0]!!.setBackgroundColor(resources.getColor(R.color.blue2))
        ptv1[0]!!.text = "Game"
        ptv1[0]!!.gravity = Gravity.CENTER
        ptv1[0]!!.typeface = Typeface.DEFAULT_BOLD
        tbrow0[0]!!.addView(ptv1[0])
        px = 15 * width / 100
        pimg[0] = ImageView(this)
        pimg[0]!!.layoutParams = LinearLayout.LayoutParams(px, ViewGroup.LayoutParams.WRAP_CONTENT)
        // The medal columns show icons in the header, while the data rows below show the text
        // fields "emas", "perak" and "perunggu" in the same left-to-right order.
        pimg[0]!!.setImageResource(R.drawable.ic_emas)
        pimg[0]!!.setBackgroundColor(resources.getColor(R.color.blue2))
        tbrow0[0]!!.addView(pimg[0])
        pimg[1] = ImageView(this)
        pimg[1]!!.layoutParams = LinearLayout.LayoutParams(px, ViewGroup.LayoutParams.WRAP_CONTENT)
        pimg[1]!!.setImageResource(R.drawable.ic_perak)
        pimg[1]!!.setBackgroundColor(resources.getColor(R.color.blue2))
        tbrow0[0]!!.addView(pimg[1])
        pimg[2] = ImageView(this)
        pimg[2]!!.layoutParams = LinearLayout.LayoutParams(px, ViewGroup.LayoutParams.WRAP_CONTENT)
        pimg[2]!!.setImageResource(R.drawable.ic_perunggu)
        pimg[2]!!.setBackgroundColor(resources.getColor(R.color.blue2))
        tbrow0[0]!!.addView(pimg[2])
        limedal.addView(tbrow0[0])

        // Isi Table
        for (j in 0 until arra.length()) {
            val json = arra.getJSONObject(j)

            // Shifting by one keeps slot 0 for the header row built above.
            val i = j + 1
            tbrow0[i] = LinearLayout(this)
            tbrow0[i]!!.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            tbrow0[i]!!.orientation = LinearLayout.HORIZONTAL
            ptv0[i] = TextView(this)
            px = 10 * width / 100
            ptv0[i]!!.layoutParams = LinearLayout.LayoutParams(px, ViewGroup.LayoutParams.WRAP_CONTENT)
            ptv0[i]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16F)
            ptv0[i]!!.setTextColor(Color.BLACK)
            // setPadding takes raw pixels, so this 40 px left inset looks smaller on denser
            // screens.
            ptv0[i]!!.setPadding(40, 0, 0, 0)
            // The later setBackgroundColor call replaces the earlier one. Rows alternate green1
            // (odd) and green2 (even), and rows 1–3 are then recoloured emas, perak and perunggu.
            // For example, row 2 gets green2 and then perak, while row 5 keeps green1.
            if (i%2 == 1) ptv0[i]!!.setBackgroundColor(resources.getColor(R.color.green1))
            else ptv0[i]!!.setBackgroundColor(resources.getColor(R.color.green2))
            if (i == 1) ptv0[i]!!.setBackgroundColor(resources.getColor(R.color.emas))
            else if (i == 2) ptv0[i]!!.setBackgroundColor(resources.getColor(R.color.perak))
            else if (i == 3) ptv0[i]!!.setBackgroundColor(resources.getColor(R.color.perunggu))
            // The position cell shows the row index (array index plus one), not a value from the
            // server.
            st = i.toString()
            ptv0[i]!!.text = st
            tbrow0[i]!!.addView(ptv0[i])
            px = 45 * width / 100
            ptv1[i] = TextView(this)
            ptv1[i]!!.layoutParams = LinearLayout.LayoutParams(px, ViewGroup.LayoutParams.WRAP_CONTENT)
            ptv1[i]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16F)
            ptv1[i]!!.setTextColor(Color.BLACK)
            ptv1[i]!!.setPadding(40, 0, 0, 0)
            if (i%2 == 1) ptv1[i]!!.setBackgroundColor(resources.getColor(R.color.green1))
            else ptv1[i]!!.setBackgroundColor(resources.getColor(R.color.green2))
            if (i == 1) ptv1[i]!!.setBackgroundColor(resources.getColor(R.color.emas))
            else if (i == 2) ptv1[i]!!.setBackgroundColor(resources.getColor(R.color.perak))
            else if (i == 3) ptv1[i]!!.setBackgroundColor(resources.getColor(R.color.perunggu))
            // getString throws JSONException when the key is absent. Rows added before the failing
            // element stay in the table, and the popup opens on top.
            st = json.getString("tim")
            ptv1[i]!!.text = st
            tbrow0[i]!!.addView(ptv1[i])
            px = 15 * width / 100
            ptv2[i] = TextView(this)
            ptv2[i]!!.layoutParams = LinearLayout.LayoutParams(px, ViewGroup.LayoutParams.WRAP_CONTENT)
            ptv2[i]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16F)
            ptv2[i]!!.setTextColor(Color.BLACK)
            ptv2[i]!!.setPadding(40, 0, 0, 0)
            if (i%2 == 1) ptv2[i]!!.setBackgroundColor(resources.getColor(R.color.green1))
            else ptv2[i]!!.setBackgroundColor(resources.getColor(R.color.green2))
            if (i == 1) ptv2[i]!!.setBackgroundColor(resources.getColor(R.color.emas))
            else if (i == 2) ptv2[i]!!.setBackgroundColor(resources.getColor(R.color.perak))
            else if (i == 3) ptv2[i]!!.setBackgroundColor(resources.getColor(R.color.perunggu))
            st = json.getString("emas")
            ptv2[i]!!.text = st
            tbrow0[i]!!.addView(ptv2[i])
            px = 15 * width / 100
            ptv3[i] = TextView(this)
            ptv3[i]!!.layoutParams = LinearLayout.LayoutParams(px, ViewGroup.LayoutParams.WRAP_CONTENT)
            ptv3[i]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16F)
            ptv3[i]!!.setTextColor(Color.BLACK)
            ptv3[i]!!.setPadding(40, 0, 0, 0)
            if (i%2 == 1) ptv3[i]!!.setBackgroundColor(resources.getColor(R.color.green1))
            else ptv3[i]!!.setBackgroundColor(resources.getColor(R.color.green2))
            if (i == 1) ptv3[i]!!.setBackgroundColor(resources.getColor(R.color.emas))
            else if (i == 2) ptv3[i]!!.setBackgroundColor(resources.getColor(R.color.perak))
            else if (i == 3) ptv3[i]!!.setBackgroundColor(resources.getColor(R.color.perunggu))
            st = json.getString("perak")
            ptv3[i]!!.text = st
            tbrow0[i]!!.addView(ptv3[i])
            px = 15 * width / 100
            ptv4[i] = TextView(this)
            ptv4[i]!!.layoutParams = LinearLayout.LayoutParams(px, ViewGroup.LayoutParams.WRAP_CONTENT)
            ptv4[i]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16F)
            ptv4[i]!!.setTextColor(Color.BLACK)
            ptv4[i]!!.setPadding(40, 0, 0, 0)
            if (i%2 == 1) ptv4[i]!!.setBackgroundColor(resources.getColor(R.color.green1))
            else ptv4[i]!!.setBackgroundColor(resources.getColor(R.color.green2))
            if (i == 1) ptv4[i]!!.setBackgroundColor(resources.getColor(R.color.emas))
            else if (i == 2) ptv4[i]!!.setBackgroundColor(resources.getColor(R.color.perak))
            else if (i == 3) ptv4[i]!!.setBackgroundColor(resources.getColor(R.color.perunggu))
            st = json.getString("perunggu")
            ptv4[i]!!.text = st
            tbrow0[i]!!.addView(ptv4[i])
            limedal.addView(tbrow0[i])
        }
    }

    /**
     * Builds the game table the same way as the medal table, but with text headers, no top-three
     * colours and a hidden first column. It reads capitalised keys ("Kode", "Game", "Emas",
     * "Perak", "Perunggu"), and each must be present in every element.
     */
    private fun handlegame(str: String?) {
        val arra = JSONArray(str)
        var ligame = findViewById<LinearLayout>(R.id.linigame)
        // This is the game table container; clearing it keeps a repeated call from stacking rows.
        ligame.removeAllViews()

        val tbrow0 = arrayOfNulls<LinearLayout>(arra.length() + 1)
        val ptv0 = arrayOfNulls<TextView>(arra.length() + 1)
        val ptv1 = arrayOfNulls<TextView>(arra.length() + 1)
        val ptv2 = arrayOfNulls<TextView>(arra.length() + 1)
        val ptv3 = arrayOfNulls<TextView>(arra.length() + 1)
        val ptv4 = arrayOfNulls<TextView>(arra.length() + 1)
        var st: String

        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        val width = metrics.widthPixels

        // Judul Table
        tbrow0[0] = LinearLayout(this)
        tbrow0[0]!!.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        tbrow0[0]!!.orientation = LinearLayout.HORIZONTAL
        ptv0[0] = TextView(this)
        // The first column is zero pixels wide and GONE, so it takes no space. The visible columns
        // split the width 40+20+20+20 = 100%; with 1080 px that gives 432 and three columns of
        // 216.
        var px = 0 * width / 100
        ptv0[0]!!.layoutParams = LinearLayout.LayoutParams(px, ViewGroup.LayoutParams.WRAP_CONTENT)
        ptv0[0]!!.visibility = View.GONE
        ptv0[0]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16F)
        ptv0[0]!!.setTextColor(Color.BLACK)
        ptv0[0]!!.setBackgroundColor(resources.getColor(R.color.blue2))
        ptv0[0]!!.text = "Pos"
        ptv0[0]!!.gravity = Gravity.CENTER
        ptv0[0]!!.typeface = Typeface.DEFAULT_BOLD
        tbrow0[0]!!.addView(ptv0[0])
        px = 40 * width / 100
        ptv1[0] = TextView(this)
        ptv1[0]!!.layoutParams = LinearLayout.LayoutParams(px, ViewGroup.LayoutParams.WRAP_CONTENT)
        ptv1[0]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16F)
        ptv1[0]!!.setTextColor(Color.BLACK)
        ptv1[0]!!.setBackgroundColor(resources.getColor(R.color.blue2))
        ptv1[0]!!.text = "Game"
        ptv1[0]!!.gravity = Gravity.CENTER
        ptv1[0]!!.typeface = Typeface.DEFAULT_BOLD
        tbrow0[0]!!.addView(ptv1[0])
        // px is not reassigned before the next two columns, so Perak and Perunggu get the same 20%
        // width as Emas.
        px = 20 * width / 100
        ptv2[0] = TextView(this)
        ptv2[0]!!.layoutParams = LinearLayout.LayoutParams(px, ViewGroup.LayoutParams.WRAP_CONTENT)
        ptv2[0]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16F)
        ptv2[0]!!.setTextColor(Color.BLACK)
        ptv2[0]!!.setBackgroundColor(resources.getColor(R.color.blue2))
        ptv2[0]!!.text = "Emas"
        ptv2[0]!!.gravity = Gravity.CENTER
        ptv2[0]!!.typeface = Typeface.DEFAULT_BOLD
        tbrow0[0]!!.addView(ptv2[0])
        ptv3[0] = TextView(this)
        ptv3[0]!!.layoutParams = LinearLayout.LayoutParams(px, ViewGroup.LayoutParams.WRAP_CONTENT)
        ptv3[0]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16F)
        ptv3[0]!!.setTextColor(Color.BLACK)
        ptv3[0]!!.setBackgroundColor(resources.getColor(R.color.blue2))
        ptv3[0]!!.text = "Perak"
        ptv3[0]!!.gravity = Gravity.CENTER
        ptv3[0]!!.typeface = Typeface.DEFAULT_BOLD
        tbrow0[0]!!.addView(ptv3[0])
        ptv4[0] = TextView(this)
        ptv4[0]!!.layoutParams = LinearLayout.LayoutParams(px, ViewGroup.LayoutParams.WRAP_CONTENT)
        ptv4[0]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16F)
        ptv4[0]!!.setTextColor(Color.BLACK)
        ptv4[0]!!.setBackgroundColor(resources.getColor(R.color.blue2))
        ptv4[0]!!.text = "Perunggu"
        ptv4[0]!!.gravity = Gravity.CENTER
        ptv4[0]!!.typeface = Typeface.DEFAULT_BOLD
        tbrow0[0]!!.addView(ptv4[0])
        ligame.addView(tbrow0[0])

        // Isi Table
        for (j in 0 until arra.length()) {
            val json = arra.getJSONObject(j)

            val i = j + 1
            tbrow0[i] = LinearLayout(this)
            tbrow0[i]!!.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            tbrow0[i]!!.orientation = LinearLayout.HORIZONTAL
            ptv0[i] = TextView(this)
            px = 0 * width / 100
            ptv0[i]!!.layoutParams = LinearLayout.LayoutParams(px, ViewGroup.LayoutParams.WRAP_CONTENT)
            ptv0[i]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16F)
            ptv0[i]!!.setTextColor(Color.BLACK)
            ptv0[i]!!.setPadding(40, 0, 0, 0)
            // The "Kode" value is stored in this cell, but GONE keeps it off screen.
            ptv0[i]!!.visibility = View.GONE
            // Only the odd/even shading is applied here, with no colour override for the first
            // rows.
            if (i%2 == 1) ptv0[i]!!.setBackgroundColor(resources.getColor(R.color.green1))
            else ptv0[i]!!.setBackgroundColor(resources.getColor(R.color.green2))
            st = json.getString("Kode")
            ptv0[i]!!.text = st
            tbrow0[i]!!.addView(ptv0[i])
            px = 40 * width / 100
            ptv1[i] = TextView(this)
            ptv1[i]!!.layoutParams = LinearLayout.LayoutParams(px, ViewGroup.LayoutParams.WRAP_CONTENT)
            ptv1[i]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16F)
            ptv1[i]!!.setTextColor(Color.BLACK)
            ptv1[i]!!.setPadding(40, 0, 0, 0)
            if (i%2 == 1) ptv1[i]!!.setBackgroundColor(resources.getColor(R.color.green1))
            else ptv1[i]!!.setBackgroundColor(resources.getColor(R.color.green2))
            st = json.getString("Game")
            ptv1[i]!!.text = st
            tbrow0[i]!!.addView(ptv1[i])
            px = 20 * width / 100
            ptv2[i] = TextView(this)
            ptv2[i]!!.layoutParams = LinearLayout.LayoutParams(px, ViewGroup.LayoutParams.WRAP_CONTENT)
            ptv2[i]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16F)
            ptv2[i]!!.setTextColor(Color.BLACK)
            ptv2[i]!!.setPadding(40, 0, 0, 0)
            if (i%2 == 1) ptv2[i]!!.setBackgroundColor(resources.getColor(R.color.green1))
            else ptv2[i]!!.setBackgroundColor(resources.getColor(R.color.green2))
            st = json.getString("Emas")
            ptv2[i]!!.text = st
            tbrow0[i]!!.addView(ptv2[i])
            ptv3[i] = TextView(this)
            ptv3[i]!!.layoutParams = LinearLayout.LayoutParams(px, ViewGroup.LayoutParams.WRAP_CONTENT)
            ptv3[i]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16F)
            ptv3[i]!!.setTextColor(Color.BLACK)
            ptv3[i]!!.setPadding(40, 0, 0, 0)
            if (i%2 == 1) ptv3[i]!!.setBackgroundColor(resources.getColor(R.color.green1))
            else ptv3[i]!!.setBackgroundColor(resources.getColor(R.color.green2))
            st = json.getString("Perak")
            ptv3[i]!!.text = st
            tbrow0[i]!!.addView(ptv3[i])
            ptv4[i] = TextView(this)
            ptv4[i]!!.layoutParams = LinearLayout.LayoutParams(px, ViewGroup.LayoutParams.WRAP_CONTENT)
            ptv4[i]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16F)
            ptv4[i]!!.setTextColor(Color.BLACK)
            ptv4[i]!!.setPadding(40, 0, 0, 0)
            if (i%2 == 1) ptv4[i]!!.setBackgroundColor(resources.getColor(R.color.green1))
            else ptv4[i]!!.setBackgroundColor(resources.getColor(R.color.green2))
            st = json.getString("Perunggu")
            ptv4[i]!!.text = st
            tbrow0[i]!!.addView(ptv4[i])
            ligame.addView(tbrow0[i])
        }
    }

    /**
     * Decides from the description array whether the add button is shown. No table is built here,
     * and a JSONException from parsing or a missing "Nilai2" key goes to AsyncDesc.onPostExecute.
     */
    private fun handledesc(str: String?) {
        val arr = JSONArray(str)
        for (i in 0 until arr.length()) {
            val json = arr.getJSONObject(i)
            // The stored user is read again for each element.
            val user = MyPreference(this).user
            // Only the part of "Nilai2" after its first character is compared with the stored
            // user. The first element that matches shows the button and ends the loop; with no
            // match the button is hidden, and an empty array leaves the visibility the layout gave it.
            if (json.getString("Nilai2").drop(1) == user) {
                findViewById<Button>(R.id.btnadd).visibility = View.VISIBLE
                break
            } else {
                findViewById<Button>(R.id.btnadd).visibility = View.GONE
            }
        }
    }

    /**
     * Shows a centred popup that stays until its button is tapped while cekkoneksi() returns "O".
     * Every call builds a separate popup, so several failed tasks stack several popups, and each
     * one needs its own successful tap.
     */
    fun noCon() {
        val inflater = this.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflating with a null root drops the XML root's layout params; the popup's WRAP_CONTENT
        // size below applies instead.
        val customView = inflater.inflate(R.layout.another_view, null)

        var width = LinearLayout.LayoutParams.WRAP_CONTENT
        var height = LinearLayout.LayoutParams.WRAP_CONTENT
        // The only dismiss() call is in the button handler below.
        var popupWindow =  PopupWindow(customView, width, height)

        val btnpop = customView.findViewById<Button>(R.id.button_popup)
        btnpop.setOnClickListener {
            // The connection is checked again on every tap. Until cekkoneksi() returns "O", each
            // tap shows a toast and leaves the popup open.
            if(MyPreference(this).cekkoneksi() == "O"){
                popupWindow.dismiss()
            }else{
                Toast.makeText(applicationContext,"No Internet Connection", Toast.LENGTH_SHORT).show()
            }
        }

        // Runs on every dismissal of this popup, so the "Connected" toast follows each successful
        // tap.
        popupWindow.setOnDismissListener {
            Toast.makeText(applicationContext,"Connected", Toast.LENGTH_SHORT).show()
        }

        val conlayout1 = findViewById<ConstraintLayout>(R.id.constraintLayout)
        // The popup is placed at the centre of the window that holds constraintLayout, with zero
        // offsets.
        popupWindow.showAtLocation(conlayout1,Gravity.CENTER, 0, 0)
    }

    /**
     * The toolbar's up arrow acts like the back button, and true marks the navigation as handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Fetches the medal list in the background and sends it to handlemedal, or opens the popup on
     * failure.
     */
    inner class AsyncMedal : AsyncTask<String, String, String>() {

        /**
         * Runs on a background thread and reads only the first URL passed to execute(). It returns
         * the whole body, or null when the request fails.
         */
        override fun doInBackground(vararg params: String): String? {
            val url = URL(params[0])
            val conn = url.openConnection() as HttpURLConnection
            try{
                conn.connect()
                // getInputStream throws an IOException for HTTP error statuses, so those also end
                // as null. The nested use blocks close the reader and the stream even when reading
                // fails. The whole body is read into one UTF-8 string.
                return conn.inputStream.use { stream -> InputStreamReader(stream, Charsets.UTF_8).use { reader -> reader.readText() } }
            } catch (e: IOException) {
                return null
            } finally {
                // Runs after the return value is computed, on both the success path and the
                // IOException path.
                conn.disconnect()
            }
        }
        /**
         * Runs on the main thread, so it may change views directly.
         */
        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            // noCon() returns Unit, so this shows the popup and skips parsing in one step.
            if (result == null) return noCon()
            // Only JSONException is caught here; parse errors and missing keys both end in the
            // popup.
            try { handlemedal(result) } catch (e: JSONException) { noCon() }
        }
    }

    /**
     * Same fetch as AsyncMedal, but the body goes to handlegame.
     */
    inner class AsyncGame : AsyncTask<String, String, String>() {

        override fun doInBackground(vararg params: String): String? {
            val url = URL(params[0])
            val conn = url.openConnection() as HttpURLConnection
            try{
                conn.connect()
                return conn.inputStream.use { stream -> InputStreamReader(stream, Charsets.UTF_8).use { reader -> reader.readText() } }
            } catch (e: IOException) {
                return null
            } finally {
                conn.disconnect()
            }
        }
        /**
         * A null body or a JSONException from handlegame both open the popup; otherwise the game
         * table is filled.
         */
        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            if (result == null) return noCon()
            try { handlegame(result) } catch (e: JSONException) { noCon() }
        }
    }

    /**
     * Same fetch again, with the body deciding the add button's visibility through handledesc.
     */
    inner class AsyncDesc : AsyncTask<String, String, String>() {

        override fun doInBackground(vararg params: String): String? {
            val url = URL(params[0])
            val conn = url.openConnection() as HttpURLConnection
            try{
                conn.connect()
                return conn.inputStream.use { stream -> InputStreamReader(stream, Charsets.UTF_8).use { reader -> reader.readText() } }
            } catch (e: IOException) {
                return null
            } finally {
                conn.disconnect()
            }
        }
        /**
         * A request failure opens the popup and leaves the button with whatever visibility it had
         * before.
         */
        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            if (result == null) return noCon()
            try { handledesc(result) } catch (e: JSONException) { noCon() }
        }
    }
}
