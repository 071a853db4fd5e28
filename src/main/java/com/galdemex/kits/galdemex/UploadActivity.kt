/*
 * A settings screen that loads the user's encrypted profile from preferences, lets them edit name,
 * birth date, password and photo, and saves the changes to the server through plain GET requests
 * to PHP endpoints. Each request runs in its own AsyncTask inner class, whose onPostExecute hands
 * the JSON text to a matching handle method or falls back to the no-connection popup. Activity
 * fields such as gnama, gtgll, gpwdd and gfoto are filled by the save button before AsyncSave
 * starts, and handleSave reads them back to update preferences only after the server answers. The
 * photo travels separately as a multipart Retrofit upload whose progress feeds a ProgressDialog
 * through the UploadCallbacks interface. An admin check at startup reveals the reset, query and
 * encryption sections.
 */
package com.galdemex.kits.galdemex

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.design.widget.TextInputEditText
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AppCompatActivity
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.Toast

import com.bumptech.glide.Glide
import com.ipaulpro.afilechooser.utils.FileUtils
import com.galdemex.kits.galdemex.Remote.IUploadAPI
import com.galdemex.kits.galdemex.Remote.RetrofitClient
import com.galdemex.kits.galdemex.Utils.ProgressRequestBody

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Calendar


import okhttp3.MultipartBody

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implements ProgressRequestBody.UploadCallbacks so the request body built in uploadFile can
 * report upload percentages back to this activity.
 */
class UploadActivity : AppCompatActivity(), ProgressRequestBody.UploadCallbacks {
    /**
     * Created only inside uploadFile, so onProgressUpdate and the upload callbacks may touch it
     * only after an upload has started.
     */
    lateinit var dialog: ProgressDialog
    lateinit var mService: IUploadAPI
    private var selectedFileUri: Uri? = null
    var gv = GlobalVar()
    /**
     * server and key are copied from a fresh GlobalVar when the activity is constructed; every
     * endpoint URL and every encrypt or decrypt call uses these copies.
     */
    var server = gv.server
    var key = gv.key
    /**
     * These g-prefixed fields carry the values being saved from the save button to handleSave,
     * which runs later when AsyncSave finishes.
     */
    var guser = ""
    var gnama = ""
    var gpwdd = ""
    var gfoto = ""
    var gtgll = ""
    var tpwdd = ""
    /**
     * Holds the decrypted photo name from preferences, or "O" once a new image has been picked;
     * only its emptiness is tested when saving.
     */
    var foto = ""
    /**
     * Built once at construction from server, so later changes to server do not change the
     * Retrofit base URL.
     */
    var BASE_URL: String = "$server/"

    private val PERMISSION_REQUEST = 1000
    private val PICK_IMAGE_REQUEST = 1001

    /**
     * Date parts are taken when the activity is constructed, so the date picker always opens on
     * that day rather than on the date already in the field.
     */
    val c: Calendar = Calendar.getInstance()
    val year: Int = c.get(Calendar.YEAR)
    val month: Int = c.get(Calendar.MONTH)
    val day: Int = c.get(Calendar.DAY_OF_MONTH)

    override fun onProgressUpdate(percentage: Int) {
        // The dialog max is set to 100 in uploadFile, so the percentage maps directly onto the
        // bar.
        dialog.progress = percentage
    }

    /**
     * Each read calls RetrofitClient.getClient and create again; onCreate reads it once and keeps
     * the result in mService.
     */
    val apiUpload: IUploadAPI
        get() = RetrofitClient.getClient(BASE_URL).create(IUploadAPI::class.java)

    /**
     * Fills the form from stored preferences, starts the admin check and wires every button; all
     * network buttons first require cekkoneksi to return "O" and otherwise show the popup from
     * noCon.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upload)
        supportActionBar!!.title = "Settings"
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        val context: Context = this
        val mp = MyPreference(context)

        val mCrypt = CryptLib()
        val user = mp.user
        // The user name stays as stored, while name, photo and date are decrypted with key before
        // use.
        var nama = mCrypt.decryptCipherTextWithRandomIV(mp.nama, key)
        foto = mCrypt.decryptCipherTextWithRandomIV(mp.foto, key)
        var tgll = mCrypt.decryptCipherTextWithRandomIV(mp.tgll, key)
        val pwdd = mp.pwdd
        // AsyncAdmin only reveals the admin-only sections when this lookup returns at least one
        // row.
        var url = "$server/kahayapi/AdminSelect.php?username=$user&fungsi=adm"
        AsyncAdmin().execute(url)
        // Stored date is yyyyMMdd, shown as dd/MM/yyyy
        findViewById<TextInputEditText>(R.id.txttgl).setText(
            tgll.substring(6) +
                    "/" + tgll.substring(4, 6) + "/" + tgll.substring(0, 4)
        )
        // The date display above requires the decrypted value to have at least eight characters,
        // for example "YYYYMMDD" becomes "DD/MM/YYYY"; a shorter value makes substring throw.
        findViewById<TextInputEditText>(R.id.txtnama).setText(nama )
        // A stored photo name loads the server copy from the assets folder; an empty one shows the
        // bundled default image.
        if (foto != "") {
            Glide.with(applicationContext)
                .load("$server/kahayapi/assets/$foto")
                .into(findViewById(R.id.image_view))
        } else if (foto == "") {
            Glide.with(applicationContext)
                .load(R.drawable.defimg)
                .into(findViewById(R.id.image_view))
        }
        // Storage read access is asked for here because uploadFile reads the picked file from the
        // device.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), PERMISSION_REQUEST)
        }
        // Kept in mService so uploadFile reuses one service instance instead of rebuilding it
        // through the getter.
        mService = apiUpload
        findViewById<View>(R.id.image_view).setOnClickListener { chooseImage() }
        findViewById<View>(R.id.btntgl).setOnClickListener {
            // The listener's month is zero-based, so it adds one; picking day 5 of the first month
            // writes "05/01/" followed by the year, matching the format the save button's regex
            // expects.
            val dpd = DatePickerDialog(
                this,
                DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                    findViewById<TextInputEditText>(R.id.txttgl).setText(
                        String.format(
                            "%02d",
                            dayOfMonth
                        ) + "/" + String.format("%02d", monthOfYear + 1) + "/" + year
                    )
                },
                year,
                month,
                day
            )
            dpd.show()
        }
        findViewById<View>(R.id.btn_execute).setOnClickListener {
            if (MyPreference(this).cekkoneksi() != "O") return@setOnClickListener noCon()
            // The query text is URL-encoded so spaces and symbols survive as one query parameter.
            url = "$server/kahayapi/Kueri.php?kueri=" + URLEncoder.encode(findViewById<TextInputEditText>(R.id.txtquery).text.toString(), "UTF-8")
            AsyncQuery().execute(url)
        }
        findViewById<View>(R.id.btn_save).setOnClickListener {
            if (MyPreference(this).cekkoneksi() != "O") return@setOnClickListener noCon()
            // The stored password is encrypted, so it is decrypted here each time the button is
            // pressed to compare with the typed old password.
            val oldPwd = mCrypt.decryptCipherTextWithRandomIV(pwdd, key)
            // The mismatch error only fires when the old-password field differs from the stored
            // one and either password field is filled; leaving both empty skips the check and
            // keeps the stored password.
            if ((findViewById<TextInputEditText>(R.id.txtoldpwd).text.toString() != oldPwd) &&
                (findViewById<TextInputEditText>(R.id.txtoldpwd).text.toString() != "" || findViewById<TextInputEditText>(R.id.txtnewpwd).text.toString() != "")) {
                Toast.makeText(this, "Password salah", Toast.LENGTH_SHORT).show()
            } else if (
                findViewById<TextInputEditText>(R.id.txtnewpwd).text.toString() != findViewById<TextInputEditText>(
                    R.id.txtrenewpwd
                ).text.toString()
            ) {
                Toast.makeText(this, "Password & re-Type tidak cocok", Toast.LENGTH_SHORT).show()
            } else if (!Regex("\\d\\d/\\d\\d/\\d{4}").matches(findViewById<TextInputEditText>(R.id.txttgl).text.toString())) {
                Toast.makeText(this, "Tanggal salah", Toast.LENGTH_SHORT).show()
            } else {
                guser = user
                if (findViewById<TextInputEditText>(R.id.txtnewpwd).text.toString() != "") {
                        // The new password is encrypted and its final character dropped, the same
                        // trimming handleSave applies before storing; with no new password the
                        // already-encrypted stored value is sent unchanged.
                        val encpwd = mCrypt.encryptPlainTextWithRandomIV(findViewById<TextInputEditText>(R.id.txtnewpwd).text.toString(),key)
                        tpwdd = encpwd.dropLast(1)
                } else {
                    tpwdd = pwdd
                }
                // A picked image sets foto to "O", and any non-empty foto saves the name
                // "<user>.jpg", the same file name uploadFile sends.
                if (foto != "") {
                    gfoto = "$user.jpg"
                } else {
                    gfoto = ""
                }
                gpwdd = tpwdd
                gnama = findViewById<TextInputEditText>(R.id.txtnama).text.toString()
                // dd/MM/yyyy back to yyyyMMdd
                gtgll = findViewById<TextInputEditText>(R.id.txttgl).text.toString()
                    .substring(6) + findViewById<TextInputEditText>(
                    R.id.txttgl
                ).text.toString()
                    .substring(3, 5) + findViewById<TextInputEditText>(R.id.txttgl).text.toString()
                    .substring(0, 2)
                url = "$server/kahayapi/ProfilInsert.php?username=$user&password=" + URLEncoder.encode(tpwdd, "UTF-8") + "&nama=" + URLEncoder.encode(
                    gnama,
                    "UTF-8"
                ) + "&tgllahir=" + gtgll + "&foto=" +
                        gfoto + "&input=&token="
                // Both requests start together with no ordering; the profile save does not wait
                // for the image upload, and uploadFile does nothing if no image was picked.
                AsyncSave().execute(url)
                uploadFile(user)
            }
        }
        findViewById<Button>(R.id.btnreset).setOnClickListener(View.OnClickListener {
            if (MyPreference(this).cekkoneksi() != "O") return@OnClickListener noCon()
            // An empty user field is refused locally; otherwise the profile is fetched first and
            // the reset itself is sent from handlereset.
            if (findViewById<TextInputEditText>(
                    R.id.txtuser
                ).text.toString() != ""
            ) {
                url = "$server/kahayapi/ProfilSelect.php?username=" + findViewById<TextInputEditText>(R.id.txtuser).text
                AsyncReset().execute(url)
            } else {
                Toast.makeText(applicationContext, "User harus diisi", Toast.LENGTH_SHORT).show()
            }
        })
        findViewById<Button>(R.id.btnotori).setOnClickListener(View.OnClickListener {
            if (MyPreference(this).cekkoneksi() != "O") return@OnClickListener noCon()
            // The authorization and vote screens also need a connection, but the encryption screen
            // below opens without one.
            val intent = Intent(this, OtorisasiActivity::class.java)
            startActivity(intent)
        })
        findViewById<Button>(R.id.btnvote).setOnClickListener(View.OnClickListener {
            if (MyPreference(this).cekkoneksi() != "O") return@OnClickListener noCon()
            val intent = Intent(this, VoteCreateActivity::class.java)
            startActivity(intent)
        })
        findViewById<Button>(R.id.btnenc).setOnClickListener(View.OnClickListener {
            val intent = Intent(this, EncDecActivity::class.java)
            startActivity(intent)
        })
    }

    /**
     * Shows a non-focusable popup centred on the upload layout; its button re-checks the
     * connection and only dismisses once cekkoneksi returns "O", and any dismissal shows
     * "Connected".
     */
    fun noCon() {
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layout = inflater.inflate(R.layout.another_view, null)
        val pw = PopupWindow(
            layout,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            false
        )
        layout.findViewById<View>(R.id.button_popup).setOnClickListener {
            if (MyPreference(this).cekkoneksi() != "O") return@setOnClickListener Toast.makeText(applicationContext,"No Internet Connection",Toast.LENGTH_SHORT).show()
            pw.dismiss()
        }
        pw.setOnDismissListener(PopupWindow.OnDismissListener {
            Toast.makeText(applicationContext, "Connected", Toast.LENGTH_SHORT).show()
        })
        pw.showAtLocation(
            findViewById<ConstraintLayout>(R.id.upload_layout),
            Gravity.CENTER, 0, 0
        )
    }

    /**
     * Fetches the admin lookup URL; an IOException during connect or read turns into a null
     * result, which onPostExecute treats as no connection.
     */
    inner class AsyncAdmin : AsyncTask<String?, String?, String>() {
        override fun doInBackground(vararg url: String?): String? {
            val text: String
            val connection = URL(url[0]).openConnection() as HttpURLConnection
            try {
                connection.connect()
                // use closes the stream and reader even if reading fails, and the finally block
                // always disconnects.
                text = connection.inputStream.use { it.reader().use { reader -> reader.readText()} }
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
            // Bad JSON is also reported through the no-connection popup rather than a separate
            // message.
            try { handleadmin(result) } catch (e: JSONException) { noCon() }
        }
    }

    /**
     * Any element in the returned array makes the reset, query and encryption controls visible; an
     * empty array leaves them as they are.
     */
    private fun handleadmin(jsonString: String?) {
        val jsonArray = JSONArray(jsonString)
        var jsonObject: JSONObject
        for (i in 0 until jsonArray.length()) {
            jsonObject = jsonArray.getJSONObject(i)
            findViewById<LinearLayout>(R.id.linreset).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.linisql).visibility = View.VISIBLE
            findViewById<Button>(R.id.btnenc).visibility = View.VISIBLE
        }
    }

    /**
     * Same fetch pattern as AsyncAdmin, here for the profile of the user typed into the reset
     * field.
     */
    inner class AsyncReset : AsyncTask<String?, String?, String>() {
        override fun doInBackground(vararg url: String?): String? {
            val text: String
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
            if (result == null) return noCon()
            try { handlereset(result) } catch (e: JSONException) { noCon() }
        }
    }

    /**
     * Proceeds only when exactly one profile row comes back; zero or several rows report that the
     * user was not found.
     */
    private fun handlereset(jsonString: String?) {
        var tgll: String
        var nama: String
        var username: String
        var fotoName: String
        val jsonArray = JSONArray(jsonString)
        if (jsonArray.length() == 1) {
            for (i in 0 until jsonArray.length()) {
                val jsonObject = jsonArray.getJSONObject(i)
                username = jsonObject.getString("Username")
                nama = jsonObject.getString("Nama")
                tgll = jsonObject.getString("TglLahir")
                // The server's date has its dashes removed, so "YYYY-MM-DD" becomes "YYYYMMDD",
                // the form ProfilInsert receives from the save button too.
                tgll = tgll.replace("-", "")
                fotoName = jsonObject.getString("Foto")
                // Re-saves the profile with its existing name, date and photo but with a fixed
                // encoded password value, so only the password changes.
                val url =
                    "$server/kahayapi/ProfilInsert.php?username=$username&password=" + URLEncoder.encode("5H7AbB6B/GQqvoJityM1K90xUHx+o30aX9s0Sd74COK=", "UTF-8") + "&nama=" + URLEncoder.encode(
                        nama,
                        "UTF-8"
                    ) + "&tgllahir=" + tgll + "&foto=" + fotoName + "&input=&token="
                AsyncRSave().execute(url)
            }
        } else {
            Toast.makeText(applicationContext, "User Tidak ditemukan", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Performs the ProfilInsert request built by handlereset and reports the outcome through
     * handleRSave.
     */
    inner class AsyncRSave : AsyncTask<String?, String?, String>() {
        override fun doInBackground(vararg url: String?): String? {
            val text: String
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
            if (result == null) return noCon()
            try { handleRSave(result) } catch (e: JSONException) { noCon() }
        }
    }

    private fun handleRSave(jsonString: String?) {
        val jsonArray = JSONArray(jsonString)
        // A non-empty array counts as success; an empty array counts as failure.
        if (jsonArray.length() > 0) {
            Toast.makeText(this, "Reset Success", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(this, "Reset Failed", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Sends the ProfilInsert request from the save button; local preferences are only updated
     * after this returns.
     */
    inner class AsyncSave : AsyncTask<String?, String?, String>() {
        override fun doInBackground(vararg url: String?): String? {
            val text: String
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
            if (result == null) return noCon()
            try { handleSave(result) } catch (e: JSONException) { noCon() }
        }
    }

    /**
     * Relies on gnama, gfoto, gtgll and gpwdd still holding the values set by the save button when
     * the request started.
     */
    private fun handleSave(jsonString: String?) {
        val jsonArray = JSONArray(jsonString)
        val context: Context = this
        val mp = MyPreference(context)
        val mCrypt = CryptLib()
        if (jsonArray.length() > 0) {
            // Name, photo and date are re-encrypted with a fresh random IV and trimmed by one
            // character before storing; gpwdd is stored as is because it was already encrypted and
            // trimmed, or is the unchanged stored value.
            val encnama = mCrypt.encryptPlainTextWithRandomIV(gnama, key)
            mp.nama = encnama.dropLast(1)
            val encfoto = mCrypt.encryptPlainTextWithRandomIV(gfoto, key)
            mp.foto = encfoto.dropLast(1)
            val enctgll = mCrypt.encryptPlainTextWithRandomIV(gtgll, key)
            mp.tgll = enctgll.dropLast(1)
            mp.pwdd = gpwdd
            Toast.makeText(context, "Data Saved", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(context, "Save Failed", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Runs the query URL from the execute button; the response is only checked for parseable JSON.
     */
    inner class AsyncQuery : AsyncTask<String?, String?, String>() {
        override fun doInBackground(vararg url: String?): String? {
            val text: String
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
            if (result == null) return noCon()
            try { handleQuery(result) } catch (e: JSONException) { noCon() }
        }
    }

    private fun handleQuery(jsonString: String?) {
        // The parse result is discarded; it only triggers a JSONException, which the caller turns
        // into the popup, when the response is not a JSON array.
        JSONArray(jsonString)
        Toast.makeText(this, "Query Execute", Toast.LENGTH_SHORT).show()
    }

    /**
     * Does nothing unless an image was picked in onActivityResult; the dialog is shown before the
     * request body exists so progress callbacks always find it.
     */
    private fun uploadFile(uname: String) {
        if (selectedFileUri != null) {
            val context: Context = this
            dialog = ProgressDialog(context)
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            dialog.setMessage("Uploading")
            dialog.isIndeterminate = false
            dialog.setCancelable(false)
            dialog.max = 100
            dialog.show()
            // The file!! throws if FileUtils cannot resolve the picked URI to a file.
            val file = FileUtils.getFile(context, selectedFileUri)
            val fileBody = ProgressRequestBody(file!!, this)
            val part =
                MultipartBody.Part.createFormData("uploaded_file", "$uname.jpg", fileBody)
            val uploadTask = Runnable {
                mService.uploadFile(part)
                    .enqueue(object : Callback<String?> {
                        override fun onFailure(
                            call: Call<String?>,
                            t: Throwable
                        ) {
                            dialog.dismiss()
                            Toast.makeText(this@UploadActivity, t.message, Toast.LENGTH_LONG)
                                .show()
                        }

                        // Any HTTP response, including an error status, is reported as a
                        // successful upload; only transport failures reach onFailure.
                        override fun onResponse(call: Call<String?>, response: Response<String?>) {
                            dialog.dismiss()
                            Toast.makeText(
                                this@UploadActivity,
                                "Upload Succes",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    })
            }
            // The worker thread only queues the call; the actual upload and its callbacks are
            // driven by Retrofit.
            Thread(uploadTask).start()
        }
    }

    /**
     * Opens a chooser for a get-content intent; the picked item comes back in onActivityResult
     * under PICK_IMAGE_REQUEST.
     */
    private fun chooseImage() {
        startActivityForResult(
            Intent.createChooser(
                FileUtils.createGetContentIntent(),
                "Select a File"
            ),
            PICK_IMAGE_REQUEST
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == PICK_IMAGE_REQUEST && data != null) {
                // Only a result that is OK, matches the request code and has data updates the
                // selection.
                selectedFileUri = data.data
                if (selectedFileUri != null) {
                    // The path!! throws if the returned URI has no path; an empty path keeps the
                    // preview and foto unchanged.
                    if (selectedFileUri!!.path!!.isNotEmpty()) {
                        findViewById<ImageView>(R.id.image_view).setImageURI(selectedFileUri)
                        // Marks that a photo exists so the save button sends "<user>.jpg" as the
                        // photo name.
                        foto = "O"
                    }
                }
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSION_REQUEST) {
            // Only the first result is checked, since onCreate requests a single permission.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Granted", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, "Denied", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Makes the up arrow enabled in onCreate behave like the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
