/*
 * Shows one gallery album as a grid of thumbnails, three per row, with like and comment counts
 * under each. onCreate decodes the intent's "gal" string into the album parts and the title, then
 * fetches the counts. handlecount stores them in afile and coun and only then requests the item
 * list, so handleimg can label each cell. handleimg appends fifteen cells per call, videos before
 * images, and advances strt; the more button repeats that request for the next page. Tapping a
 * cell opens VideoActivity or GalleryImgActivity when the connection check passes, and any failed
 * or unparsable reply shows the noCon popup.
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
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.android.synthetic.main.activity_gallery_detail.*

import org.json.JSONArray
import org.json.JSONException

class GalleryDetailActivity : AppCompatActivity() {
    var gv = GlobalVar()
    /**
     * Base address put in front of every request and thumbnail URL built below.
     */
    var server = gv.server
    /**
     * coun and afile grow in step in handlecount, and both start with one placeholder element, so
     * an index found in afile by file name picks the matching "name-like-comment" entry in coun.
     */
    var coun = listOf("")
    var afile = listOf("")
    /**
     * pat, fina and jdl are set once in onCreate and reused to build the query parameters of every
     * request.
     */
    var pat  = ""
    var fina = ""
    var jdl  =  ""
    /**
     * Number of cells already built; handleimg adds 15 after each page, so it stays a multiple of
     * 15 and each page starts at row strt / 3.
     */
    var strt = 0
    /**
     * Scratch index reused by each cell's count lookup.
     */
    var ind = 0
    var imgNo = 0

    /**
     * Makes the toolbar's up arrow act like the back button, returning true to mark the event
     * handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gallery_detail)
        setSupportActionBar(toolbar)
        // The caller must supply the "gal" extra; assigning it to a non-null String fails
        // otherwise.
        val titl:String     = intent.getStringExtra("gal")
        // the last four characters carry the category code
        pat  = titl.dropLast(4)
        fina = titl.takeLast(4)
        jdl  =  ""
        // A code starting with "JA" gets no category label; otherwise the second character picks
        // one, so "xS.." gives "Sekolah Minggu", and a letter not listed also leaves jdl empty.
        if (fina.subSequence(0, 2) == "JA") {
            jdl = ""
        } else {
            val lets = fina.substring(1,2)
            when (lets) {
                "F" -> {
                    jdl = "Final"
                }
                "S" -> {
                    jdl = "Sekolah Minggu"
                }
                "K" -> {
                    jdl = "Kaum Muda"
                }
                "W" -> {
                    jdl = "Kaum Wanita"
                }
                "A" -> {
                    jdl = "Audisi"
                }
                "U" -> {
                    jdl = "Umum"
                }
            }
        }
        // Not null here because setSupportActionBar was just given the toolbar.
        val ab = supportActionBar!!
        // pat needs at least six characters: substring(1, 5) gives the four characters after the
        // first, and substring(6) minus its last character gives the name, so "a1234bNamec" is
        // titled "Name <jdl> 1234".
        ab.setTitle("${pat.substring(6).dropLast(1)} $jdl ${pat.substring(1, 5)}")
        ab.setDisplayHomeAsUpEnabled(true)
        // Counts are fetched first; the first page of items is only requested from handlecount,
        // once the counts are stored. Spaces in jdl become "+" for the query string.
        AsyncCount().execute("$server/kahayapi/LikeKomenCount.php?menu=gallery&criteria1=${pat.substring(1,5)}&criteria2=${pat.substring(6).dropLast(1)}&criteria3=${jdl.replace(" ","+")}")
        tmore.setOnClickListener {
            // load the next page of 15 items
            // The request carries no strt; the same list comes back and strt only chooses which
            // rows handleimg appends below the earlier ones. handleimg advances strt once it has
            // built a page, so each reply builds the page after the last one, however fast the taps.
            AsyncImg().execute("$server/kahayapi/SubmenuSelect.php?menu=gallery&criteria1=${pat.substring(1, 5)}&criteria2=${pat.substring(6).dropLast(1)}&criteria3=${jdl.replace(" ","+")}")
        }
    }

    /**
     * Shows a centred popup whose button re-checks the connection through MyPreference. When
     * cekkoneksi() returns "O" the button dismisses the popup, which toasts "Connected"; otherwise
     * it only toasts "No Internet Connection". Each call inflates a new popup.
     */
    fun noCon() {
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val customView = inflater.inflate(R.layout.another_view, null)
        val popupWindow = PopupWindow(customView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        val mButton = customView.findViewById<Button>(R.id.button_popup)
        mButton.setOnClickListener(View.OnClickListener {
            val myPref = MyPreference(this)
            if (myPref.cekkoneksi() == "O") {
                popupWindow.dismiss()
            } else {
                Toast.makeText(applicationContext, "No Internet Connection", Toast.LENGTH_SHORT).show()
            }
        })
        popupWindow.setOnDismissListener(PopupWindow.OnDismissListener {
            Toast.makeText(applicationContext,"Connected", Toast.LENGTH_SHORT).show()
        })
        popupWindow.showAtLocation(gallerydetail_layout, Gravity.CENTER, 0, 0)
    }

    /**
     * Parses the count reply, an array of objects with Filename, Like and Komen, and appends one
     * entry per object to afile and coun. An empty array adds nothing, since 0..-1 is an empty
     * range. Bad JSON throws JSONException, which AsyncCount turns into noCon.
     */
    private fun handlecount(result:String?) {
        val myJSON = JSONArray(result)
        for (i in 0..(myJSON.length()-1)) {
            val jObj   = myJSON.getJSONObject(i)
            val gfile  = jObj.getString("Filename")
            val likeCount = jObj.getString("Like")
            val komenCount = jObj.getString("Komen")
            afile = afile + gfile
            coun  = coun + "$gfile-$likeCount-$komenCount"
        }
        // Starts the first page only now, so every cell built by handleimg can find its counts.
        AsyncImg().execute("$server/kahayapi/SubmenuSelect.php?menu=gallery&criteria1=${pat.substring(1, 5)}&criteria2=${pat.substring(6).dropLast(1)}&criteria3=${jdl.replace(" ","+")}")
    }

    /**
     * Builds one page of up to 15 cells from the first object of the reply: result1 is the number
     * of videos, result2 the number of images and result3 the file name prefix, while criteria1
     * and criteria2 form the folder path.
     */
    private fun handleimg(result:String?){
        val myJSON = JSONArray(result)
        var metrics = DisplayMetrics()
        windowManager.getDefaultDisplay().getMetrics(metrics);

        val width = metrics.widthPixels
        var ii    = 0
        var jj    = 0
        var kk    = 0
        val jObj1 = myJSON.getJSONObject(0)
        val result3 = jObj1.getString("result3")
        val result2 = jObj1.getString("result2")
        val result1 = jObj1.getString("result1")
        val orict1  = jObj1.getString("criteria1")
        val orict2  = jObj1.getString("criteria2")
        val orict11 = "/$orict1/$orict2"
        // rows of three cells; on the last page only the rows that hold items are built
        if ((strt + 15) >= (result2.toInt() + result1.toInt())) {
            // Last page, e.g. 20 items with strt = 15: ii = 20 and ceil(20 / 3) = 7 rows, so kk =
            // 6 and jj = 5. Rows 5 and 6 give cells 15 to 20, and cell 20 is skipped because 21 >
            // 20. The more button is then hidden.
            ii=(result2.toInt()+result1.toInt())
            jj=(result2.toInt()+result1.toInt())
            if (jj % 3 > 0) {
                jj = jj/3 + 1
            } else {
                jj = jj/3
            }
            kk=jj-1
            jj=(strt + 15)/3 - 5
            tmore.visibility = View.GONE
        } else {
            // Full page, e.g. strt = 15: rows 5 to 9 hold cells 15 to 29, and ii = 30 sizes the
            // arrays so that cell can index them directly.
            jj=(strt + 15)/3 - 5
            kk=(strt + 15)/3 - 1
            ii=strt + 15
        }
        val container=findViewById<LinearLayout>(R.id.linear1)
        // These arrays are local to this call; each click listener captures the ones of its own
        // page, and imgv[(t)*3+i] in it is the same cell.
        val row = arrayOfNulls<LinearLayout>(ii)
        val imgv=arrayOfNulls<ImageView>(ii)
        val cellImgNo=arrayOfNulls<Int>(ii)
        val desc = arrayOfNulls<TextView>(ii)
        // terow is indexed by absolute row number, so only entries jj..kk are filled.
        val terow = arrayOfNulls<LinearLayout>(kk + 1)
        for (t in jj..kk) {
            terow[t]= LinearLayout(this);
            terow[t]!!.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // the orientation of the row
            terow[t]!!.orientation = LinearLayout.HORIZONTAL
            for (i in 0..2) {
                var cell = (t)*3 + i
                // videos come first, then the images
                if ((cell + 1) <= result1.toInt()) {
                    row[cell] = LinearLayout(this);
                    // Each cell is a vertical column one third of the screen width wide, holding a
                    // square thumbnail and a caption.
                    row[cell]!!.layoutParams = LinearLayout.LayoutParams(width / 3, ViewGroup.LayoutParams.WRAP_CONTENT);
                    row[cell]!!.orientation = LinearLayout.VERTICAL
                    imgv[cell] = ImageView(this)
                    imgv[cell]!!.layoutParams = LinearLayout.LayoutParams(width / 3, width / 3)
                    Glide.with(applicationContext).load("$server/kahayapi/gallery/kecil${orict11}/V$result3(${cell+1}).jpg").into(imgv[cell]!!)
                    // The tag holds the server-relative full-size path, while the thumbnail comes
                    // from the "kecil" folder; video files are numbered cell + 1.
                    imgv[cell]!!.setTag("/kahayapi/gallery$orict11/video/V$result3(${cell+1}).mp4")
                    row[cell]!!.addView(imgv[cell])
                    desc[cell] = TextView(this);
                    desc[cell]!!.layoutParams = LinearLayout.LayoutParams(width / 3, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Looks up counts by file name, and a file absent from the count reply shows
                    // zero counts. The entry splits on "-" into name, likes and comments.
                    ind = afile.indexOf("V$result3(${cell+1}).mp4")
                    if (ind >= 0) {
                        val countEntry = coun.get(ind)
                        var aitem=countEntry.split("-").toTypedArray()
                        desc[cell]!!.text = aitem[1] + " Like | " +  aitem[2] +" Comment"
                    } else {
                        desc[cell]!!.text = "0 Like | 0 Comment"
                    }
                    desc[cell]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10f)
                    desc[cell]!!.gravity = Gravity.CENTER
                    desc[cell]!!.setTextColor(Color.BLACK )
                    desc[cell]!!.setBackgroundResource(R.color.green1)
                    row[cell]!!.addView(desc[cell])
                    terow[t]!!.addView(row[cell])
                    // The connection is checked at tap time, not when the cell was built.
                    imgv[cell]!!.setOnClickListener {
                        val myPref = MyPreference(this)
                        if (myPref.cekkoneksi() == "O") {
                                val intt = Intent(this@GalleryDetailActivity, VideoActivity::class.java);
                                intt.putExtra("video", imgv[(t)*3+i]!!.getTag().toString())
                                // The extra is the digit count of the video number plus 11; video
                                // 7 sends 12.
                                intt.putExtra("bnyk",  "${(t)*3+i+1}".length +11)
                                startActivity(intt);
                        } else {
                            noCon()
                        }
                    }
                }
                else if ((cell + 1) <= (result2.toInt() + result1.toInt())){
                    // imgNo numbers the images from 1 and is never reset, so, since pages are built
                    // in order, it equals cell + 1 - result1; with result1 = 4, cell 5 loads
                    // image 2.
                    imgNo += 1
                    row[cell] = LinearLayout(this);
                    row[cell]!!.layoutParams = LinearLayout.LayoutParams(width / 3, ViewGroup.LayoutParams.WRAP_CONTENT);
                    row[cell]!!.orientation = LinearLayout.VERTICAL
                    imgv[cell] = ImageView(this)
                    imgv[cell]!!.layoutParams = LinearLayout.LayoutParams(width / 3, width / 3)
                    Glide.with(applicationContext).load("$server/kahayapi/gallery/kecil$orict11/$result3($imgNo).jpg").into(imgv[cell]!!)
                    imgv[cell]!!.setTag("/kahayapi/gallery$orict11/$result3($imgNo).jpg")
                    // Keeps this cell's image number, because imgNo keeps changing after the
                    // listener is created.
                    cellImgNo[cell] = imgNo
                    row[cell]!!.addView(imgv[cell])
                    desc[cell] = TextView(this);
                    desc[cell]!!.layoutParams = LinearLayout.LayoutParams(width / 3, ViewGroup.LayoutParams.WRAP_CONTENT);
                    ind = afile.indexOf("$result3($imgNo).jpg")
                    if (ind >= 0) {
                        val countEntry = coun.get(ind)
                        var aitem=countEntry.split("-").toTypedArray()
                        desc[cell]!!.text = aitem[1] + " Like | " +  aitem[2] +" Comment"
                    } else {
                        desc[cell]!!.text = "0 Like | 0 Comment"
                    }
                    desc[cell]!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10f)
                    desc[cell]!!.gravity = Gravity.CENTER
                    desc[cell]!!.setTextColor(Color.BLACK )
                    desc[cell]!!.setBackgroundResource(R.color.green1)
                    row[cell]!!.addView(desc[cell])
                    terow[t]!!.addView(row[cell])
                    imgv[cell]!!.setOnClickListener {
                        val myPref = MyPreference(this)
                        if (myPref.cekkoneksi() == "O") {
                            val intt = Intent(this@GalleryDetailActivity, GalleryImgActivity::class.java);
                            intt.putExtra("gambar", imgv[(t)*3+i]!!.getTag().toString())
                            // Digit count of the image number plus 10; image 12 sends 12.
                            intt.putExtra("bnyk",  "${cellImgNo[(t)*3+i]}".length +10)
                            startActivity(intt);
                        } else {
                            noCon()
                        }
                    }
                }
            }
            // Rows are appended below earlier pages, so the grid grows with each call.
            container.addView(terow[t]);
        }
        // Advanced only after the page is built; a JSONException earlier leaves strt unchanged.
        strt += 15
    }

    /**
     * Fetches the count URL off the main thread and hands the body to handlecount on the main
     * thread. An IOException yields null, which shows noCon instead.
     */
    inner class AsyncCount : AsyncTask<String, String, String>() {
        override fun doInBackground(vararg url: String): String? {
            val connection = URL(url[0]).openConnection() as HttpURLConnection
            try {
                connection.connect()
                // Reads the whole body as text; the use blocks close the streams, and finally
                // disconnects on every path.
                return connection.inputStream.use { it.reader().use { reader -> reader.readText() } }
            } catch (e: IOException) {
                return null
            } finally {
                connection.disconnect()
            }
        }
        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            if (result == null) return noCon()
            try { handlecount(result) } catch (e: JSONException) { noCon() }
        }
    }

    /**
     * Same download as AsyncCount, but the body goes to handleimg.
     */
    inner class AsyncImg : AsyncTask<String, String, String>() {
        override fun doInBackground(vararg url: String): String? {
            val connection = URL(url[0]).openConnection() as HttpURLConnection
            try {
                connection.connect()
                return connection.inputStream.use { it.reader().use { reader -> reader.readText() } }
            } catch (e: IOException) {
                return null
            } finally {
                connection.disconnect()
            }
        }
        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            if (result == null) return noCon()
            // A reply that is not the expected JSON, including an empty array or a missing key,
            // shows the popup instead of a page.
            try { handleimg(result) } catch (e: JSONException) { noCon() }
        }
    }

}
