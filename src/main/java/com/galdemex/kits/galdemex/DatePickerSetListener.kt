/*
 * Runs when a date is picked in the dialog opened by DateButtonClickListener. It writes the date
 * into the txtdate field, stores a compact form in the activity's datesq, and then builds a
 * TugasSelect URL that the activity's AsyncJadwal task fetches.
 */
package com.galdemex.kits.galdemex

import android.app.DatePickerDialog
import android.support.design.widget.TextInputEditText
import android.widget.DatePicker

//inisialisasi pemilihan tanggal
class DatePickerSetListener(val parent:DateButtonClickListener) : DatePickerDialog.OnDateSetListener {
    override fun onDateSet(p0: DatePicker?, selectyear: Int, selectmonth: Int, selectdate: Int) {
        // DatePicker months are zero-based, so one is added; the field text is always dd/MM/yyyy
        // with zero padding.
        parent.activity.findViewById<TextInputEditText>(R.id.txtdate).setText("%02d".format(selectdate)+"/"+"%02d".format(selectmonth+1)+"/"+selectyear)
        // Unlike the field text, the month and day here are not zero-padded.
        parent.activity.datesq=selectyear.toString()+(selectmonth+1).toString()+selectdate.toString()

        //tentukan url getdata tugas
        var url=parent.activity.server //inisiasi alamat server
        // The substrings cut the padded dd/MM/yyyy text into year (from 6), month (3 to 5) and day
        // (0 to 2), rebuilding it as yyyyMMdd.
        url+="/kahayapi/TugasSelect.php?tanggal="+
                parent.activity.findViewById<TextInputEditText>(R.id.txtdate).text.toString().substring(6)+
                parent.activity.findViewById<TextInputEditText>(R.id.txtdate).text.toString().substring(3,5)+
                parent.activity.findViewById<TextInputEditText>(R.id.txtdate).text.toString().substring(0,2)+
                "&idkebaktian="+parent.activity.idkebak

        //eksekusi ambil data tugas
        parent.activity.AsyncJadwal().execute(url)
    }
}
