package com.galdemex.kits.galdemex

import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.PopupWindow
import android.widget.Toast

import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import kotlinx.android.synthetic.main.activity_vote_setting.*

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class VoteSettingActivity : AppCompatActivity() {

    var gv = GlobalVar()
    /**
     * server is read once, when the activity is constructed.
     */
    var server = gv.server
    var kode = ""
    // variabel firebase
    private var database: DatabaseReference = FirebaseDatabase.getInstance().reference

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vote_setting)
        setSupportActionBar(toolbar)

        // terima kode
        kode = intent.getStringExtra("idgame")
        // terima judul
        var judul: String = intent.getStringExtra("judul")

        // set up button back
        val actionbar = supportActionBar
        actionbar!!.title = judul
        actionbar.setDisplayHomeAsUpEnabled(true)

        // panggil MyPreference
        val mypreference = MyPreference(this)

        // ambil username untuk set parameter otomatis (Private/All)
        var username = mypreference.user

        //pull data vote untuk setting
        var url = "$server/kahayapi/DescSelect.php?idgame=$kode"
        //eksekusi AsyncTask
        AsyncDesc().execute(url)

        // saat button Save di klik
        btnsave.setOnClickListener {

            //cek koneksi
            if (mypreference.cekkoneksi() == "O"){

                //inisialisasi
                var kdparam2 = ""

                //ini untuk membuat kalimat parameter untuk update nilai1 (parameter untuk open/close vote)
                if(ropen.isChecked){
                    // Firebase is written before the server request and whatever its result; the
                    // path is always child "1", not kode.
                    kdparam2 = "&nilai1=O"
                    //save ke firebase
                    database.child("wlkode").child("1").child("Open").setValue("O")
                }
                else if(rclose.isChecked){
                    kdparam2 = "&nilai1=X"
                    //save ke firebase
                    database.child("wlkode").child("1").child("Open").setValue("X")
                }

                //ini untuk membuat kalimat parameter untuk update nilai2 (Private/all)
                if(rprivate.isChecked){
                    // nilai2 is an X/O flag with the username appended, e.g. user "budi" with
                    // Private gives "&nilai2=Xbudi"; handledesc reads back only the first
                    // character.
                    kdparam2 += "&nilai2=X" + username
                }
                else if(rall.isChecked){
                    kdparam2 += "&nilai2=O" + username
                }

                //ini untuk menentukan parameter apakah pengisi bisa vote kandidatnya sendiri
                var param3 = ""
                if(chksendiri.isChecked){
                    // Only the flag goes here; kdparam2 begins with "&", so with Open and All set
                    // the tail is "deskripsi2=O&nilai1=O&nilai2=Obudi".
                    param3 = "O"
                }
                else{
                    param3 = "X"
                }

                //eksekusi URL
                var url = "$server/kahayapi/VoteEdit.php?idgame=$kode&deskripsi1=" +
                        URLEncoder.encode(tdesc1.text.toString(), "UTF-8") +
                        "&deskripsi2=$param3$kdparam2"
                // If neither open nor close is checked, nilai1 is left out of the URL.
                AsyncTaskHandleSave().execute(url)

            }else{
                //tampilkan popupwindow
                noCon()
            }
        }

    }

    // ambil setting data
    inner class AsyncDesc : AsyncTask<String, String, String>() {

        override fun doInBackground(vararg url: String?): String? {

            var text: String
            val connection = URL(url[0]).openConnection() as HttpURLConnection
            try {
                connection.connect()
                // The whole body is read as UTF-8 text, the default charset of reader().
                text = connection.inputStream.use { it.reader().use { reader -> reader.readText() } }
            } catch (e: IOException) {
                return null
            } finally {
                // The connection is released even when reading throws.
                connection.disconnect()
            }
            return text
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)

            if (result == null) return noCon()
            try { handledesc(result) } catch (e: JSONException) { noCon() }

        }

    }

    //handle save setting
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
            // The toast shows a fixed text, not the reply body.
            if (result == null) return noCon()
            handlesave()
        }

        private fun handlesave(){

            Toast.makeText(this@VoteSettingActivity, "Setting saved", Toast.LENGTH_SHORT).show()

        }

    }

    //handle ambil desc
    private fun handledesc(jsonString: String?){

        var jsonArray:JSONArray = JSONArray(jsonString)

        // Each object overwrites the same fields, so the last one wins; an empty array leaves the
        // form as it was.
        for (i in 0..(jsonArray.length()-1)) {

            var jsonObj:JSONObject = jsonArray.getJSONObject(i)

            // Code must be an integer string, or toInt throws.
            var kd:Int = jsonObj.getString("Code").toInt()
            var desc1:String = jsonObj.getString("Deskripsi1")
            var desc2:String = jsonObj.getString("Deskripsi2")
            var nil1:String = jsonObj.getString("Nilai1")
            var nil2:String = jsonObj.getString("Nilai2")

            tmax.setText("$kd (Cannot edited)")
            tdesc1.setText(desc1)

            // Any value other than exactly "X", including empty, checks Open.
            if(nil1 == "X"){
                rclose.isChecked = true
            }else{
                ropen.isChecked = true
            }

            // Only the leading flag matters; the username after it is ignored.
            if(nil2.take(1) == "X"){
                rprivate.isChecked = true
            }else{
                rall.isChecked = true
            }

            // Only exactly "O" checks the box; anything else clears it.
            if(desc2 == "O"){
                chksendiri.isChecked = true
            }else{
                chksendiri.isChecked = false
            }
        }
    }

    //pop up window when no connection
    fun noCon(){
        //panggil inflater
        val inflater:LayoutInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        //panggil layout untuk di tampillkan ke popup window
        val customView:View  = inflater.inflate(R.layout.another_view,null)
        //buat popupwindow seukuran wrap content
        val popupWindow:PopupWindow  = PopupWindow(customView,ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT)
        //variable untuk tobol OK di popup windownya
        val popupbtn:Button  = customView.findViewById<Button>(R.id.button_popup)

        //event saat tombol OK di klik
        popupbtn.setOnClickListener{

            //set pengecekan koneksi
            val mypreference = MyPreference(this)
            // The popup closes only once a connection is seen, so the dismiss toast below follows
            // a passed check.
            if (mypreference.cekkoneksi() == "O"){
                popupWindow.dismiss()
            }else{
                //tampilkan pesan jika masih tidak ada koneksi
                Toast.makeText(applicationContext,"No Internet Connection", Toast.LENGTH_SHORT).show()
            }
        }

        //set tampilan saat popup window akan keluar
        popupWindow.setOnDismissListener {

            // Dismissing by any other path also shows this message.
            Toast.makeText(applicationContext,"Connected", Toast.LENGTH_SHORT).show()

        }

        //set potition dari popupWindow (dengan dilihat dari parentnya, posisi x, posisi y)
        popupWindow.showAtLocation(votesetting_layout,Gravity.CENTER,0,0)
    }

    //injek icon back
    override fun onSupportNavigateUp(): Boolean {
        // Returning true marks the up navigation as handled.
        onBackPressed()
        return true
    }
}
