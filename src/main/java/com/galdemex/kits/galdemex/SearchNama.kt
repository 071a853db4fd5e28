/*
 * Search dialog item whose title is the string passed at construction.
 */
package com.galdemex.kits.galdemex

import ir.mirrajabi.searchdialog.core.Searchable

class SearchNama (private var mTitle: String?) : Searchable {
    override fun getTitle(): String {
        return mTitle!!
    }
}
