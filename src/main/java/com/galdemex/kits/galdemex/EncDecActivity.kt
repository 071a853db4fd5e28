/*
 * Encrypts the text in txtenc into txtdec and decrypts txtdec back into txtenc, using CryptLib
 * with the key read from GlobalVar. The two buttons form a round trip between the fields, each
 * reading one EditText and writing its result into the other.
 */
package com.galdemex.kits.galdemex

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import kotlinx.android.synthetic.main.activity_enc_dec.*

class EncDecActivity : AppCompatActivity() {
    var gv = GlobalVar()
    var server :String = gv.server
    var key :String = gv.key
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_enc_dec)
        setSupportActionBar(toolbar)
        supportActionBar!!.title  = "Encrypt / Decrypt"
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        var cryptLib = CryptLib()

        // The output goes into txtdec so that the decrypt button can read it back from there.
        btnenc.setOnClickListener {
            var encval = cryptLib.encryptPlainTextWithRandomIV(txtenc.text.toString(),key)
            // the last character of the encrypted text is not shown
            txtdec.setText(encval.dropLast(1))
        }
        btndec.setOnClickListener {
            var dec = cryptLib.decryptCipherTextWithRandomIV(txtdec.text.toString(), key)
            txtenc.setText(dec)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
