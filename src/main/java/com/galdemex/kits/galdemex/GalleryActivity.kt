/*
 * Shows a gallery screen backed by a web API. On creation it downloads submenu entries in the
 * background and fills the ddtahun spinner with each entry's criteria1. Each selection then
 * downloads matching gallery records, and handlemenu turns every record into a title row plus a
 * horizontal strip of Glide thumbnails, each opening a detail screen when tapped. Download
 * failures, JSON errors, and taps made while MyPreference.cekkoneksi does not return "O" open the
 * noCon popup instead. DDItem is shared between handlesub, which appends to it, and the spinner
 * listener, which reads it by adapter position.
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
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide

import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL


import kotlinx.android.synthetic.main.activity_gallery.*

import org.json.JSONArray
import org.json.JSONException

class GalleryActivity : AppCompatActivity() {
    var gv = GlobalVar()
    /**
     * Base address for every request and image URL built in this activity, read once when the
     * activity is constructed.
     */
    var server = gv.server

    var jsonSub= JSONArray()
    /**
     * Spinner labels in adapter order, so DDItem[pos] is the criteria1 of the selected row.
     */
    var DDItem= mutableListOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gallery)
        setSupportActionBar(toolbar)
        supportActionBar!!.title = "Gallery"
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        val myPref = MyPreference(this)

        val urlsub = "$server/kahayapi/SubmenuGroup.php?menu=gallery"
        // The request runs off the main thread, so the spinner stays empty until
        // AsyncSub.onPostExecute fills it.
        AsyncSub().execute(urlsub)

        ddtahun.onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                // The request is only sent while cekkoneksi returns "O"; any other value shows the
                // popup instead.
                if(myPref.cekkoneksi()=="O"){
                    val urlmenu="$server/kahayapi/SubmenuSelect.php?menu=gallery&criteria1=${DDItem[pos]}"
                    AsyncMenu().execute(urlmenu)
                }else{
                    noCon()
                }

            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }
    }

    /**
     * Builds a new popup from another_view centered over constraintLayout, so each failed request
     * opens its own popup. The close button dismisses it only while cekkoneksi returns "O",
     * otherwise a toast appears and the popup stays.
     */
    fun noCon() {
        val inflater: LayoutInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflate the custom layout/view
        val customView = inflater.inflate(R.layout.another_view, null)

        val mPopupWindow = PopupWindow(
                customView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        )

        // Get a reference for the custom view close button
        val closeButton = customView.findViewById<Button>(R.id.button_popup)

        // Dismiss the popup window only once the connection is back
        closeButton.setOnClickListener{
            // Status is checked again at tap time, not when the popup was created.
            if(MyPreference(this).cekkoneksi()=="O"){
                mPopupWindow.dismiss()
            }else{
                Toast.makeText(applicationContext,"No Internet Connection",Toast.LENGTH_SHORT).show()
            }
        }
        // Runs on every dismissal; in this code dismissal comes only from the close-button branch
        // above.
        mPopupWindow.setOnDismissListener{
            Toast.makeText(applicationContext,"Connected",Toast.LENGTH_SHORT).show()
        }

        // Show the popup window centered in the root layout
        mPopupWindow.showAtLocation(constraintLayout,Gravity.CENTER,0,0)

    }

    /**
     * Parses the submenu array and appends each object's criteria1 to DDItem without clearing it
     * first, so a second call would add the entries again. A malformed string or a missing key
     * throws JSONException, which AsyncSub.onPostExecute catches.
     */
    private fun handlesub(jsonString:String?)
    {
        // Gallery Menu ITems
        jsonSub = JSONArray(jsonString)
        for(i in 0 until jsonSub.length()){
            val dd = jsonSub.getJSONObject(i)
            val tahun = dd.getString("criteria1")
            DDItem.add(tahun)
        }

        ddtahun.adapter= ArrayAdapter(this, android.R.layout.simple_expandable_list_item_1,DDItem)
    }

    /**
     * Downloads the URL body as UTF-8 text off the main thread. An IOException during connect or
     * read yields null, and the connection is disconnected in finally on both paths.
     */
    inner class AsyncSub : AsyncTask<String, String, String>(){
        override fun doInBackground(vararg url: String): String? {
                val urlConn = URL(url[0]).openConnection() as HttpURLConnection
                try{
                    urlConn.connect()
                    return urlConn.inputStream.use { stream ->
                        val inp =InputStreamReader(stream, Charsets.UTF_8)
                        inp.use { it.readText() }
                    }
                } catch (e: IOException) {
                    return null
                }finally {
                    urlConn.disconnect()
                }
        }

        override fun onPostExecute(result: String?){
            super.onPostExecute(result)
            // Null means the download failed, so parsing is skipped and the popup shown.
            if (result == null) return noCon()
            try { handlesub(result) } catch (e: JSONException) { noCon() }
        }
    }

    /**
     * Rebuilds linegallery from a record array, giving each record a title TextView and a
     * scrollable row of ten thumbnails. Rows alternate green1 and green2 by index parity, so
     * record 0 is green1 and record 1 is green2.
     */
    private fun handlemenu(jsonString:String?)
    {
        // Gallery Menu ITems
        val jsonMenu= JSONArray(jsonString)

        val jdul =arrayOfNulls<TextView>(jsonMenu.length())

        // Flat array with ten slots per record; thumbnail a of record i sits at i*10+a, so i=2,
        // a=3 is slot 23.
        val imgv =arrayOfNulls<ImageView>(jsonMenu.length()*10)
        val layout =arrayOfNulls<LinearLayout>(jsonMenu.length())
        val horiscroll =arrayOfNulls<HorizontalScrollView>(jsonMenu.length())

        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        // Each thumbnail is a square one fifth of the screen width, so on a 1080 px wide screen it
        // is 216 px, about five fit at once and the rest scroll.
        val width = displayMetrics.widthPixels.toFloat()
        // Clears the previous selection's rows so a new choice replaces rather than appends.
        linegallery.removeAllViews()

        for(i in 0 until jsonMenu.length()){
            val jdet= jsonMenu.getJSONObject(i)
            val kecamatan= jdet.getString("criteria1")
            val tahun= jdet.getString("criteria2")
            val bulan= jdet.getString("criteria3")
            val folder= jdet.getString("result3")
            jdul[i]= TextView(this)
            jdul[i]!!.layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT)
            jdul[i]!!.text="$tahun $bulan $kecamatan"
            jdul[i]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP,24f)
            jdul[i]!!.setTextColor(Color.BLACK)
            if(i%2==0){
                jdul[i]!!.setBackgroundResource(R.color.green1)
            }else{
                jdul[i]!!.setBackgroundResource(R.color.green2)
            }
            // Path passed to GalleryDetailActivity as the "gal" extra, in the form
            // /kecamatan/tahun/folder.
            jdul[i]!!.tag="/" + kecamatan+ "/"+tahun + "/"+ folder
            linegallery.addView(jdul[i])
            horiscroll[i]= HorizontalScrollView(this)
            horiscroll[i]!!.layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT)

            layout[i] = LinearLayout(this)
            layout[i]!!.layoutParams= LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT)
            layout[i]!!.orientation=LinearLayout.HORIZONTAL

            if(i%2==0){
                layout[i]!!.setBackgroundResource(R.color.green1)
            }else{
                layout[i]!!.setBackgroundResource(R.color.green2)
            }
            // Every record gets exactly ten images, named folder(1).jpg through folder(10).jpg.
            for(a in 0 .. 9){
                imgv[(i*10) + a] =  ImageView(this)
                imgv[(i*10) + a]!!.layoutParams = LinearLayout.LayoutParams(
                        width.toInt()/5,width.toInt()/5)
                // Thumbnails load from the gallery/kecil path, while the tag below stores the path
                // without kecil for the full image screen.
                Glide.with(applicationContext).load("$server/kahayapi/gallery/kecil/$kecamatan/$tahun/$folder(${a+1}).jpg").into(imgv[(i*10) + a]!!)
                imgv[(i*10) + a]!!.tag="/kahayapi/gallery/$kecamatan/$tahun/$folder(${a+1}).jpg"
                layout[i]!!.addView(imgv[(i*10) + a])

                // The lambda captures this iteration's i and a, so each listener reads its own
                // image's tag.
                imgv[(i*10) + a]!!.setOnClickListener{
                    if(MyPreference(this).cekkoneksi()=="O"){
                        val internt = Intent(this,GalleryImgActivity::class.java)
                        internt.putExtra("gambar", imgv[(i*10) + a]!!.tag.toString())
                        // Digit count of the image number plus ten: 11 for images 1 to 9, 12 for
                        // image 10.
                        internt.putExtra("bnyk",((a+1).toString().length+10))
                        startActivity(internt)
                    }else{
                        noCon()
                    }

                }
            }
            // The image row goes inside the scroll view, which is added directly below its title.
            horiscroll[i]!!.addView(layout[i])
            linegallery.addView(horiscroll[i])
            jdul[i]!!.setOnClickListener {
                if(MyPreference(this).cekkoneksi()=="O"){
                    val internt = Intent(this,GalleryDetailActivity::class.java)
                    internt.putExtra("gal",jdul[i]!!.tag.toString())
                    startActivity(internt)
                }else{
                    noCon()
                }
            }
        }
    }

    /**
     * Same download as AsyncSub, but a successful result goes to handlemenu instead.
     */
    inner class AsyncMenu : AsyncTask<String, String, String>(){

        override fun doInBackground(vararg url: String): String? {
            val urlConn = URL(url[0]).openConnection() as HttpURLConnection
            try{
                urlConn.connect()
                return urlConn.inputStream.use { stream ->
                    val inp =InputStreamReader(stream, Charsets.UTF_8)
                    inp.use { it.readText() }
                }
            } catch (e: IOException) {
                return null
            }finally {
                urlConn.disconnect()
            }
        }

        override fun onPostExecute(result: String?){
            super.onPostExecute(result)
            if (result == null) return noCon()
            try { handlemenu(result) } catch (e: JSONException) { noCon() }
        }
    }

    /**
     * Makes the toolbar up arrow act like the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
