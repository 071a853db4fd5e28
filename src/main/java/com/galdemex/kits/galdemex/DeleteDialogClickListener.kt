/*
 * Answers the delete confirmation built by DeleteClickListener. YES sends a TugasDelete request
 * built from the date field, idkebak and the row's texts, records the row index with setDelpos,
 * then closes the dialog. NO only closes it.
 */
package com.galdemex.kits.galdemex

import android.content.DialogInterface
import android.support.design.widget.TextInputEditText
import android.support.v7.app.AlertDialog

//master dialog pesan konfirmasi penghapusannya
class DeleteDialogClickListener(val parent:DeleteClickListener) : DialogInterface.OnClickListener {
    /**
     * Set by DeleteClickListener after create; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var dialog:AlertDialog
    /**
     * The parameter named dialog shadows the field, so the body uses this.dialog to reach the
     * stored AlertDialog.
     */
    override fun onClick(dialog:DialogInterface?, which:Int) {
        when (which){
            DialogInterface.BUTTON_POSITIVE->{
                var url=parent.activity.server
                // The date becomes yyyyMMdd, username is the first six characters of the row text
                // and idpelayanan the first two of the role label; shorter texts make substring
                // throw.
                url+="/kahayapi/TugasDelete.php?" +
                        "tanggal="+
                        parent.activity.findViewById<TextInputEditText>(R.id.txtdate).text.toString().substring(6)+
                        parent.activity.findViewById<TextInputEditText>(R.id.txtdate).text.toString().substring(3,5)+
                        parent.activity.findViewById<TextInputEditText>(R.id.txtdate).text.toString().substring(0,2)+
                        "&idkebaktian="+parent.activity.idkebak+
                        "&username="+parent.activity.edttg[parent.x]!!.text.toString().substring(0,6)+
                        "&idpelayanan="+parent.activity.txttg[parent.x]!!.text.toString().substring(0,2)

                //eksekusi penghapusan data galdemex jadwal
                parent.activity.AsyncTaskHandleDelete().execute(url)
                // Called right after execute starts the request, so the index is recorded before
                // the task finishes.
                parent.activity.setDelpos(parent.x)
                this.dialog.dismiss()
            }
            DialogInterface.BUTTON_NEGATIVE->{
                //tutup dialog
                this.dialog.dismiss()
            }
        }
    }
}
