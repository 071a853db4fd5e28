/*
 * Handles a click on the delete control of row x. For a non-empty row it shows a YES/NO
 * confirmation naming the entry, role, idkebak and date. A DeleteDialogClickListener acts on the
 * answer.
 */
package com.galdemex.kits.galdemex

import android.support.design.widget.TextInputEditText
import android.support.v7.app.AlertDialog
import android.view.View

class DeleteClickListener(val activity:TugasInputActivity, val x:Int) : View.OnClickListener {

    override fun onClick(v: View?) {
        //hanya jalan bila ada isinya
        if (activity.edttg[x]!!.text.toString()!="") {
            val deleteDia=AlertDialog.Builder(activity)
            deleteDia.setTitle("Galdemex Apps")
            // drop(9) and drop(5) remove the leading characters of the row texts, whose first six
            // and two characters DeleteDialogClickListener sends as username and idpelayanan; the
            // date is shown as dd-MM-yyyy.
            deleteDia.setMessage("Apakah "+activity.edttg[x]!!.text.toString().drop(9)+" sebagai "+
                    activity.txttg[x]!!.text.toString().drop(5)+" pada "+activity.idkebak+" "+
                    activity.findViewById<TextInputEditText>(R.id.txtdate).text.toString().substring(0,2)+"-"+
                    activity.findViewById<TextInputEditText>(R.id.txtdate).text.toString().substring(3,5)+"-"+
                    activity.findViewById<TextInputEditText>(R.id.txtdate).text.toString().substring(6) +
                    " akan dihapus?")

            // One listener handles both buttons and decides by the button code.
            val deleteMasterDia = DeleteDialogClickListener(this) //eksekusi class delete dialog
            deleteDia.setPositiveButton("YES",deleteMasterDia)
            deleteDia.setNegativeButton("NO",deleteMasterDia)

            val delete=deleteDia.create()
            // The listener dismisses through its lateinit dialog field, so the field must be set
            // before show, before any button can be pressed.
            deleteMasterDia.dialog=delete
            // With this set, only YES or NO closes the dialog.
            delete.setCanceledOnTouchOutside(false)
            delete.show()
        }
    }
}
