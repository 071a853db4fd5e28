/*
 * Shows service tasks on a month calendar and as tabbed pages for a chosen day. onCreate starts
 * background HTTP requests whose JSON replies reach onPostExecute and then handletugas (tabs and
 * pager for one day), handleinput (visibility of the add button) or handleevt (red markers on the
 * calendar). Day clicks and month scrolls repeat the task and marker requests only when
 * MyPreference reports a connection of "O". Otherwise, and on any network or JSON failure, noCon
 * shows a popup. handletugas must set gv.cotab before the pager adapter is attached, because
 * getCount reads it.
 */
package com.galdemex.kits.galdemex

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.AsyncTask
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v7.app.ActionBar
import android.support.v7.app.AppCompatActivity
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ListPopupWindow
import android.widget.PopupWindow
import android.widget.Toast

import com.github.sundeepk.compactcalendarview.CompactCalendarView
import com.github.sundeepk.compactcalendarview.domain.Event

import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date

import kotlinx.android.synthetic.main.activity_tugas.*

import org.json.JSONArray
import org.json.JSONException

@Suppress("DEPRECATION")
class TugasActivity : AppCompatActivity() {

    /**
     * The [android.support.v4.view.PagerAdapter] that will provide
     * fragments for each of the sections. We use a
     * [FragmentPagerAdapter] derivative, which will keep every
     * loaded fragment in memory.
     */

    private var mSectionsPagerAdapter: SectionsPagerAdapter? = null
    /**
     * One GlobalVar per activity instance; server and key are read from it once at construction,
     * and gv.cotab later carries the page count from handletugas to SectionsPagerAdapter.
     */
    var gv = GlobalVar()
    var server = gv.server
    var key = gv.key
    // The fragment key of every task of the selected day, in tab order.
    val frgs = ArrayList<String>()

    @SuppressLint("ResourceAsColor")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tugas)
        var tugasUrl:String
        setSupportActionBar(toolbar)
        val actionBar: ActionBar = supportActionBar!!
        actionBar.apply {
            // Set the action bar back button to look like an up button
            title = "Tugas Pelayanan"
            setDisplayHomeAsUpEnabled(true)
        }
        // sdf gives the month title using the default locale's month name, stglbln gives yyyyMM
        // for the month start, and stahun gives the yyyyMMdd value sent as tanggal.
        val sdf = SimpleDateFormat("MMMM yyyy")
        val stglbln= SimpleDateFormat("yyyyMM")
        val stahun = SimpleDateFormat("yyyyMMdd")
        blnthn.text = sdf.format(Date())
        val mp= MyPreference(this)
        // The first load asks for today's tasks without checking the connection; a failed request
        // still ends in noCon through AsyncTugas.
        tugasUrl=server+"/kahayapi/TugasSelect.php?tanggal="+stahun.format(Date())+"&group=O"
        AsyncTugas().execute(tugasUrl)
        val user = mp.user
        // Appending 01 to the yyyyMM month gives the first day of that month in yyyyMMdd form,
        // which the marker request sends as tanggal.
        var fdate = stglbln.format(Date())+"01"
        // user is read once here, and the listeners below keep this value; with an empty user
        // neither the profile nor the marker request runs, so the button keeps its layout
        // visibility and the calendar stays unmarked.
        if (user != "") {
            val userurl = server + "/kahayapi/ProfilSelect.php?username=" + user
            AsyncInput().execute(userurl)
            val evtUrl = server+"/kahayapi/TugasSelect.php?username="+user+"&oprtg=GT&tanggal="+fdate+"&group=O"
            AsyncEvt().execute(evtUrl)
        }

        kalender.setListener(object : CompactCalendarView.CompactCalendarViewListener {
            override fun onDayClick(dateClicked: Date?) {
                if(mp.cekkoneksi() == "O") {
                    // A clicked day replaces every tab and page with that day's tasks once the
                    // reply reaches handletugas.
                    tugasUrl = server+"/kahayapi/TugasSelect.php?tanggal="+ stahun.format(dateClicked)+"&group=O"
                    AsyncTugas().execute(tugasUrl)
                } else {
                    noCon()
                }
            }
            override fun onMonthScroll(firstDayOfNewMonth: Date?) {
                blnthn.text = sdf.format(firstDayOfNewMonth)
                // fdate is updated even when offline or when user is empty, though only the marker
                // request below uses it.
                fdate = stglbln.format(firstDayOfNewMonth)+"01"
                if(mp.cekkoneksi() == "O") {
                    if (user != "") {
                        val evtUrl = server+"/kahayapi/TugasSelect.php?username="+user+"&oprtg=GT&tanggal="+fdate+"&group=O"
                        AsyncEvt().execute(evtUrl)
                    }
                } else {
                    noCon()
                }
            }

        })
        tombol.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                if(mp.cekkoneksi() == "O") {
                    val intent = Intent(this@TugasActivity, TugasInputActivity::class.java)
                    startActivity(intent)
                } else {
                    noCon()
                }
            }
        })
    }

    /**
     * Each call builds and shows a new centered popup over tugas_layout; its button closes it only
     * when cekkoneksi returns "O" and otherwise just toasts, so the popup stays until a connection
     * is reported.
     */
    fun noCon() {
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layout = inflater.inflate(R.layout.another_view, null)

        val mPopupWindow = PopupWindow(
            layout,
            ListPopupWindow.WRAP_CONTENT,
            ListPopupWindow.WRAP_CONTENT
        )

        val txView = layout.findViewById<Button>(R.id.button_popup)
        txView.setOnClickListener {
            if(MyPreference(this).cekkoneksi() == "O") {
                mPopupWindow.dismiss()
            } else {
                Toast.makeText(applicationContext, "No Internet Connection", Toast.LENGTH_SHORT).show()
            }
        }
        // This toast appears on every dismissal, whatever caused it.
        mPopupWindow.setOnDismissListener(object: PopupWindow.OnDismissListener{
            override fun onDismiss() {
                Toast.makeText(applicationContext, "Connected", Toast.LENGTH_SHORT).show()
            }
        })
        mPopupWindow.showAtLocation(
            tugas_layout,
            Gravity.CENTER,
            0,
            0
        )
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here.
        return when (item.itemId) {
            // The settings item is consumed without any other action.
            R.id.action_settings -> true
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up in the action bar behaves like the Back key.
        onBackPressed()
        return true
    }

    @Suppress("SENSELESS_COMPARISON")
    private fun handletugas(jsonString: String?){
        val tgs = JSONArray(jsonString)
        val mp = MyPreference(this)

        var cotab = tgs.length()
        var desktab: String

        // The screen width in pixels becomes part of each fragment key, so the same task gets a
        // different key on a display of another width.
        var metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        val wpix = metrics.widthPixels.toString()
        // Clearing the stored keys, frgs and the tabs first keeps entries of the previously shown
        // day from surviving when the new day has fewer tasks or none.
        mp.frg1 = ""
        mp.frg2 = ""
        mp.frg3 = ""
        frgs.clear()
        tabs.removeAllTabs()
        for (t in 0..tgs.length()-1){
            val tugas = tgs.getJSONObject(t)
            desktab = tugas.getString("desk")
            val tgltugas = tugas.getString("Tanggal")
            val idibdh = tugas.getString("IdKebaktian")
            tabs.addTab(tabs.newTab().setText(desktab))
            // Key order is IdKebaktian, then Tanggal without hyphens, then the width; with id 7
            // and width 1080 the key starts with 7, ends with 1080 and holds the date digits
            // between.
            val frg = idibdh+tgltugas.replace("-","")+wpix
            frgs.add(frg)
            // The first three tasks also get a stored key, one for each of the three tab
            // fragments; the pages from the fourth on read theirs from frgs.
            when (t){
                0 -> mp.frg1 = frg
                1 -> mp.frg2 = frg
                2 -> mp.frg3 = frg
            }
        }

        gv.cotab = cotab
        // With no tasks the pager still gets one page, Tab1Activity, whose stored key frg1 was
        // just cleared.
        if (gv.cotab == 0){
            gv.cotab = 1
        }

        // A fresh adapter is attached on each load so that getCount sees the new gv.cotab; the two
        // listeners keep the ViewPager and the TabLayout on the same position.
        mSectionsPagerAdapter = SectionsPagerAdapter(supportFragmentManager)
        container.adapter = mSectionsPagerAdapter
        container.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabs))
        tabs.addOnTabSelectedListener(TabLayout.ViewPagerOnTabSelectedListener(container))
    }

    @Suppress("SENSELESS_COMPARISON")
    private fun handleinput(jsonString: String?){
        val tgs = JSONArray(jsonString)

        // Each row overwrites the button visibility, so the last row's Input decides it; an empty
        // array leaves the visibility as it was.
        for (t in 0..tgs.length()-1){
            val uinp = tgs.getJSONObject(t)
            val inp = uinp.getString("Input")
            if (inp == "O"){
                tombol.visibility = View.VISIBLE
            } else {
                tombol.visibility = View.GONE
            }
        }


    }

    @Suppress("SENSELESS_COMPARISON")
    private fun handleevt(jsonString: String?){
        val val_evt = JSONArray(jsonString)
        var tgval : String
        val tglevt = SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
        var termin : Long
        var evtkal = arrayOfNulls<Event>(val_evt.length())
        // Markers of the previous month are removed before the new month's dates are added.
        kalender.removeAllEvents()
        for(t in 0..val_evt.length()-1) {
            val ev = val_evt.getJSONObject(t)
            tgval = ev.getString("Tanggal")
            // Tanggal arrives with hyphens, so they become slashes and a midnight time is added to
            // match tglevt; parsing uses the device's default time zone, giving the local start of
            // that day.
            val tglval = tgval.replace("-","/")+" 00:00:00"
            val evtdate = tglevt.parse(tglval)
            termin = evtdate.time
            // Each task date gets one red dot; several tasks on one day give several events with
            // the same timestamp.
            evtkal[t] = Event(Color.RED,termin)
            kalender.addEvent(evtkal[t]!!)
        }

    }

    inner class AsyncTugas : AsyncTask<String, String, String>() {
        override fun doInBackground(vararg url: String?):String?{
            // Runs off the UI thread. The body is read whole as UTF-8 text and returned from
            // inside both use blocks, which close the streams; an IOException, including an error
            // status raised by getInputStream, yields null, and finally disconnects in either
            // case.
            val urlCon = URL(url[0]).openConnection() as HttpURLConnection
            try {
                urlCon.connect()
                urlCon.getInputStream().use {inputStream ->
                    InputStreamReader(inputStream, Charsets.UTF_8).use {bufferedReader ->
                        return bufferedReader.readText()
                    }
                }
            } catch (e: IOException) {
                return null
            } finally {
                urlCon.disconnect()
            }

        }
        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            // Runs on the UI thread: a null body, or a reply that is not a JSON array of objects
            // with the expected fields, ends in the popup instead of a crash.
            if (result == null) return noCon()
            try { handletugas(result) } catch (e: JSONException) { noCon() }
        }
    }

    inner class AsyncInput : AsyncTask<String, String, String>() {
        /**
         * Same request and read steps as AsyncTugas.doInBackground; only the handler called from
         * onPostExecute differs.
         */
        override fun doInBackground(vararg url: String?):String?{
            val urlCon = URL(url[0]).openConnection() as HttpURLConnection
            try {
                urlCon.connect()
                urlCon.getInputStream().use {inputStream ->
                    InputStreamReader(inputStream, Charsets.UTF_8).use {bufferedReader ->
                        return bufferedReader.readText()
                    }
                }
            } catch (e: IOException) {
                return null
            } finally {
                urlCon.disconnect()
            }

        }
        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            // A failure here shows the popup and leaves the add button's visibility unchanged.
            if (result == null) return noCon()
            try { handleinput(result) } catch (e: JSONException) { noCon() }
        }
    }
    inner class AsyncEvt : AsyncTask<String, String, String>() {
        override fun doInBackground(vararg url: String?):String?{
            val urlCon = URL(url[0]).openConnection() as HttpURLConnection
            try {
                urlCon.connect()
                urlCon.getInputStream().use {inputStream ->
                    InputStreamReader(inputStream, Charsets.UTF_8).use {bufferedReader ->
                        return bufferedReader.readText()
                    }
                }
            } catch (e: IOException) {
                return null
            } finally {
                urlCon.disconnect()
            }

        }
        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            // A failed marker request keeps the calendar's current markers, since removeAllEvents
            // runs only inside handleevt.
            if (result == null) return noCon()
            try { handleevt(result) } catch (e: JSONException) { noCon() }
        }
    }

    inner class SectionsPagerAdapter(fm: FragmentManager): FragmentPagerAdapter(fm) {

        /**
         * Positions 0 to 2 map to the three tab fragments, in the same order as frg1 to frg3.
         * Later positions get a Tab3Activity that shows the task at its page in frgs.
         */
        override fun getItem(position: Int): Fragment? {
            when(position){
                0 -> {
                    return Tab1Activity()
                }
                1 -> {
                    return Tab2Activity()
                }
                2 -> {
                    return Tab3Activity()
                }
            }
            return Tab3Activity().apply { arguments = Bundle().apply { putInt("page", position) } }
        }

        override fun getCount(): Int {
            // Read on every call, so the count follows gv.cotab as set by the latest handletugas,
            // which never leaves it below 1.
            return gv.cotab
        }
    }
}
