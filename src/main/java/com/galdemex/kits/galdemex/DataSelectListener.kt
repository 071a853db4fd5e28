package com.galdemex.kits.galdemex

import ir.mirrajabi.searchdialog.core.BaseSearchDialogCompat
import ir.mirrajabi.searchdialog.core.SearchResultListener

//menangani penduduk yang dipilih dari dialog pencarian
class DataSelectListener(val parent:TxtTgClickListener) : SearchResultListener<SearchNama> {
    override fun onSelected(dialog: BaseSearchDialogCompat<*>?, item: SearchNama?, position: Int) {
        // The chosen resident goes into the row at index parent.x that was clicked.
        parent.activity.edttg[parent.x]!!.setText(item!!.title)
        // "X" marks the row as holding a resident, not a team.
        parent.activity.txtkf[parent.x]!!.setText("X") //membuat label "role" tim (atau X)
        dialog!!.dismiss()
    }
}
