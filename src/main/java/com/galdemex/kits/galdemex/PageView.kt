/*
 * Supplies a ViewPager with one image page per entry in path, loading each image with Glide from
 * the server prefix joined to that entry.
 */
package com.galdemex.kits.galdemex

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import com.bumptech.glide.Glide

class PageView(con: Context, path: ArrayList<String>) : PagerAdapter() {

    lateinit var inflater : LayoutInflater

    var gv = GlobalVar()
    var server = gv.server
    var con = con
    var path = path

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // Pages are inflated swipe_fragment roots, so both this check and destroyItem cast to
        // RelativeLayout and need that layout's root to be one.
        return view == `object` as RelativeLayout
    }

    override fun getCount(): Int {
        return this.path.size
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        inflater = con.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.swipe_fragment, container, false)
        val img = view.findViewById<ImageView>(R.id.img)
        // The URL is plain concatenation with no separator added, so an entry "a.jpg" loads server
        // + "a.jpg".
        Glide.with(con).load(server+path[position]).into(img)
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as RelativeLayout)
    }
}
