/*
 * Login screen that looks up a username on the server, checks the typed password against the
 * server's encrypted one, and stores the profile locally on success. The login button first runs
 * the connectivity check. login() then builds the lookup URL, AsyncLogin fetches it off the main
 * thread, and handlelogin parses the JSON back on the main thread. Any network or JSON failure
 * falls back to the noCon popup. After a match, AsyncToken sends the Firebase token, the profile
 * fields are saved encrypted through MyPreference, and MainActivity is started.
 */
package com.galdemex.kits.galdemex

import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.PopupWindow
import android.widget.Toast
import com.google.firebase.iid.FirebaseInstanceId
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.android.synthetic.main.activity_login.*
import org.json.JSONArray
import org.json.JSONException

class LoginActivity : AppCompatActivity() {

    /**
     * server and key are copied from a GlobalVar instance when the activity object is created. key
     * is used both to decrypt the server's password and to encrypt the stored fields.
     */
    var gv = GlobalVar()
    var server = gv.server
    var key = gv.key

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        setSupportActionBar(toolbar)
        supportActionBar!!.setTitle("Login")
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        btnLogin.setOnClickListener{
            if (MyPreference(this).cekkoneksi() != "O"){
                noCon()
            } else {
                login()
            }
        }
    }

    fun login(){
        val text = edtUser.text
        // The username is URL-encoded as UTF-8 so spaces and symbols survive in the query string;
        // for example "a b" becomes "a+b".
        val url = server+"/kahayapi/ProfilSelect.php?username="+URLEncoder.encode(text.toString(), "UTF-8")
        AsyncLogin().execute(url)
    }

    // Shows a popup until the connection is back
    fun noCon(){
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val popupView = inflater.inflate(R.layout.another_view,null)
        val popupWindow = PopupWindow(
                popupView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        )

        val button = popupView.findViewById<Button>(R.id.button_popup)
        button.setOnClickListener {
            if (MyPreference(this).cekkoneksi() == "O"){
                popupWindow.dismiss()
            } else{
                Toast.makeText(applicationContext,"No Internet Connection",Toast.LENGTH_SHORT).show()
            }
        }

        // In the shown code the popup is dismissed only from its button, once the check returns
        // "O", which is why this listener reports Connected.
        popupWindow.setOnDismissListener {

            Toast.makeText(applicationContext,"Connected",Toast.LENGTH_SHORT).show()
        }

        popupWindow.showAtLocation(
                login_layout,
                Gravity.CENTER,
                0,
                0
        )
    }

    inner class AsyncLogin: AsyncTask<String,String,String>(){
        /**
         * Runs on a worker thread and returns the whole response body as text, or null on an
         * IOException, so onPostExecute can tell a failure from an empty reply. The connection is
         * disconnected in finally on both paths.
         */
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

            // A null result means the request failed. A body that is not a JSON array makes
            // handlelogin throw JSONException. Both cases show the offline popup rather than a
            // login error.
            if (result == null) return noCon()
            try { handlelogin(result) } catch (e: JSONException) { noCon() }
        }
    }

    inner class AsyncToken: AsyncTask<String,String,String>(){
        /**
         * Same fetch as AsyncLogin; the caller never inspects its result.
         */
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
            handletoken()
        }

        private fun handletoken() {
        }
    }

    private fun handlelogin(jsonString: String?) {
        val jsonarray = JSONArray(jsonString)
        val crypt = CryptLib()

        val pref = MyPreference(this)
        var username:String = ""
        var nama:String = ""
        var foto:String = ""
        var tglLahir:String = ""
        var input:String = ""

        var isvalid:String = "X"
        var password:String = ""
        // For an empty array the range 0..-1 is empty, so isvalid stays "X" and the login is
        // rejected. Each row overwrites the profile variables, so with several rows the saved
        // values come from the last row, while isvalid becomes "O" if any row matches.
        for (a in 0..(jsonarray.length()-1)){
            val jsonObject = jsonarray.getJSONObject(a)
            username= jsonObject.getString("Username")
            nama= jsonObject.getString("Nama")
            foto= jsonObject.getString("Foto")
            val tgl = jsonObject.getString("TglLahir")
            tglLahir = tgl.replace("-","")
            password= jsonObject.getString("Password")
            input= jsonObject.getString("Input")
            // The server's password is decrypted with key and compared as plain text with the
            // password field.
            val decrypted = crypt.decryptCipherTextWithRandomIV(password,key)
            if (decrypted == edtPwd.text.toString()){
                isvalid = "O"
            }

        }

        if (isvalid == "O"){
            val tkn = FirebaseInstanceId.getInstance()
            // Sends the Firebase instance token together with the matched username; the other
            // query values are fixed.
            val url = server+"/kahayapi/ProfilToken.php?username="+username+"&password=123&nama=&tgllahir=2000-01-01&foto=&input=X&token="+tkn.getToken()

            AsyncToken().execute(url)

            pref.user = username
            // pwdd keeps the password exactly as the server sent it. The other profile fields are
            // re-encrypted with a fresh random IV, and their last character is dropped before
            // saving.
            pref.pwdd = password
            var tmp = crypt.encryptPlainTextWithRandomIV(nama,key)
            tmp = tmp.dropLast(1)
            pref.nama = tmp
            tmp = crypt.encryptPlainTextWithRandomIV(foto,key)
            pref.foto = tmp.dropLast(1)
            tmp = crypt.encryptPlainTextWithRandomIV(tglLahir,key)
            pref.tgll = tmp.dropLast(1)
            tmp = crypt.encryptPlainTextWithRandomIV(input,key)
            pref.inpt = tmp.dropLast(1)

            // Navigation happens right after AsyncToken is started, without waiting for its reply.
            startActivity(Intent(this, MainActivity::class.java))
        } else {
            Toast.makeText(this,"Login Invalid",Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The Up arrow enabled in onCreate acts like the back button; returning true marks the event
     * handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
