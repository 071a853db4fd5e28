/*
 * Opens a search dialog for row x when its label is clicked. A label starting with "TM" lists
 * teams from initTim; any other label lists residents from initData. The chosen title fills the
 * row, and txtkf is set to "O" for a team or "X" for a resident.
 */
package com.galdemex.kits.galdemex

import android.view.View
import ir.mirrajabi.searchdialog.SimpleSearchDialogCompat

//memilih penduduk atau tim (tergantung prefix pencarian)
class TxtTgClickListener(val activity:TugasInputActivity, val x:Int) : View.OnClickListener {

    override fun onClick(v: View?) {
        // Only the first two characters are compared, so a label shorter than two never matches
        // "TM".
        if (activity.txttg[x]!!.text.toString().take(2)=="TM"){   //klik pada tim
            SimpleSearchDialogCompat(activity, "Search", activity.txttg[x]!!.text.toString(),
                    null, activity.initTim(), TimSelectListener(this)).show()
        } else {    //klik pada penduduk
            SimpleSearchDialogCompat(activity, "Search", activity.txttg[x]!!.text.toString(),
                    null, activity.initData(), DataSelectListener(this)).show()
        }
    }
}
