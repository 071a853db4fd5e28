package com.galdemex.kits.galdemex

import ir.mirrajabi.searchdialog.core.BaseSearchDialogCompat
import ir.mirrajabi.searchdialog.core.SearchResultListener

//menangani tim yang dipilih dari dialog pencarian
class TimSelectListener(val parent:TxtTgClickListener) : SearchResultListener<SearchNama> {
    /**
     * The chosen team name goes into the row at index parent.x that was clicked.
     */
    override fun onSelected(dialog: BaseSearchDialogCompat<*>?, item: SearchNama?, position: Int) {
        parent.activity.edttg[parent.x]!!.setText(item!!.title)
        // "O" marks the row as holding a team, not a resident.
        parent.activity.txtkf[parent.x]!!.setText("O") //membuat label "role" tim (atau O)
        dialog!!.dismiss()
    }
}
