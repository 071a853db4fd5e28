/*
 * Click handler for the entry at index i. When the connectivity check returns "O" it opens
 * PujianActivity with that entry's button tag, text view tag and name as extras; otherwise it asks
 * MainActivity to show its no-connection popup.
 */
package com.galdemex.kits.galdemex

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView

class HandlejdwlClickListener(
        private val activity: MainActivity,
        private val btnjdwl: Array<Button?>,
        private val i: Int,
        private val tvjdwl: Array<TextView?>,
        private val prays: Array<String>
) : View.OnClickListener {
    override fun onClick(view: View?) {
        if (MyPreference(activity).cekkoneksi() == "O"){
            val intent = Intent(activity, PujianActivity::class.java)
            // The same index i selects from all three arrays, so they must be parallel and hold
            // non-null views at i.
            intent.putExtra("vari",btnjdwl[i]!!.tag.toString())
            intent.putExtra("desk",tvjdwl[i]!!.tag.toString())
            intent.putExtra("nama",prays[i])
            activity.startActivity(intent)
        } else {
            activity.noCon()
        }
    }

}
