/*
 * Dialog click listener that cancels whichever dialog delivered the click.
 */
package com.galdemex.kits.galdemex

import android.content.DialogInterface

object BackPressedCancelListener: DialogInterface.OnClickListener{

    override fun onClick(di: DialogInterface?, i: Int) {
        di!!.cancel()
    }

}
