/*
 * Opens a date picker preset to the given year, month and day when the button is clicked, but only
 * when MyPreference.cekkoneksi returns "O"; otherwise the activity's noCon is called.
 */
package com.galdemex.kits.galdemex

import android.app.DatePickerDialog
import android.view.View

//memilih tanggal tugas
class DateButtonClickListener(val activity:TugasInputActivity, val mypreference:MyPreference,
                              val year:Int, val month:Int, val day:Int) : View.OnClickListener {

    override fun onClick(p0: View?) {
        //cek koneksi --> harus connected
        if (mypreference.cekkoneksi()=="O"){
            DatePickerDialog(activity,DatePickerSetListener(this),
                    year, month,day).show()
        } else {
            activity.noCon() //tidak ada koneksi internet
        }
    }
}
