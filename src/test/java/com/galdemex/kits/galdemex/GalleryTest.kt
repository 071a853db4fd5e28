/*
 * Runs the gallery from the drawer through the year spinner, albums, single pictures and videos,
 * against the test server's submenu, likee and kommen tables. Albums are submenu rows. Tests raise
 * result1 to add videos and result2 to lengthen an album, as with 30 or 40 pictures for paging.
 * The helpers open the album list, the first album, or one of its pictures, and wait for the
 * server-filled views before returning. downloads and download read what the activity enqueued in
 * DownloadManager.
 */
package com.galdemex.kits.galdemex

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.support.design.widget.NavigationView
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.ViewGroup
import android.widget.*
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class GalleryTest : AppTest() {
    /**
     * findViewById typed by the caller, so call sites name the view type once.
     */
    private fun <T : View> Activity.v(id: Int) = findViewById<T>(id)
    private fun rows(a: Activity) = a.v<LinearLayout>(R.id.linear1)
    /**
     * Every cell of every row in reading order, so index n is the nth item of the album across
     * rows.
     */
    private fun cells(a: Activity) = (0 until rows(a).childCount).flatMap { r ->
        (rows(a).getChildAt(r) as ViewGroup).let { row -> (0 until row.childCount).map { row.getChildAt(it) as ViewGroup } }
    }

    /** The album list the drawer's Gallery opens, with its first album shown. */
    private fun gallery(): Activity {
        val g = start(GalleryActivity::class.java).get()
        idleUntil("albums") { g.v<LinearLayout>(R.id.linegallery).childCount > 0 }
        return g
    }

    /** The first album, opened by tapping its title. */
    private fun album(): Activity {
        val g = gallery()
        g.v<LinearLayout>(R.id.linegallery).getChildAt(0).performClick()
        val a = next(g)
        idleUntil("thumbnails") { rows(a).childCount > 0 }
        return a
    }

    /** The first album's picture n, opened from the album list's thumbnail row. */
    private fun image(n: Int): Activity {
        val g = gallery()
        // Child 1 of the list is the first album's thumbnail strip, placed right after its title
        // at child 0.
        val strip = (g.v<LinearLayout>(R.id.linegallery).getChildAt(1) as ViewGroup).getChildAt(0) as ViewGroup
        strip.getChildAt(n - 1).performClick()
        val a = next(g)
        // The count starts as 0 Comments, so any other text means the comment reply has arrived.
        idleUntil("comments and likes") { texts(a.v(R.id.txtcommen)) != listOf("0 Comments") }
        return a
    }

    private fun downloads(a: Activity) = (a.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).query(DownloadManager.Query())

    /** The one download enqueued: its address and its file name in the public Download folder. */
    private fun download(a: Activity) = downloads(a).run {
        assertEquals(1, count)
        moveToFirst()
        // The local uri is cut after /Download/, leaving just the file name.
        listOf(getString(getColumnIndex(DownloadManager.COLUMN_URI)), getString(getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)).substringAfterLast("/Download/"))
    }

    private fun title(a: Activity) = a.v<Toolbar>(R.id.toolbar).title.toString()
    /**
     * The resource id the like icon was created from, so ic_like and ic_unlike can be told apart.
     */
    private fun icon(a: Activity) = shadowOf(a.v<ImageView>(R.id.imglikee).drawable).createdFromResId

    @Test
    fun drawerGalleryListsYearsThenAlbumsWhoseTitleAndThumbnailsOpenThem() {
        // A 2025 album gives the year spinner a second year.
        server.update("INSERT INTO submenu (menu, criteria1, criteria2, criteria3, result1, result2, result3) VALUES ('gallery', ?, ?, ?, '0', '3', ?)",
                "2025", "Paskah", "Kaum Muda", "GK02")
        val main = launch().get()
        main.v<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_gallery, 0)
        val g = next(main)
        val years = g.v<Spinner>(R.id.ddtahun)
        val list = g.v<LinearLayout>(R.id.linegallery)
        // Two children: the first 2026 album's title and its thumbnail strip.
        idleUntil("first year's albums") { list.childCount == 2 }
        assertEquals(listOf("2026", "2025"), (0 until years.adapter.count).map { years.adapter.getItem(it) })
        assertEquals("Natal Umum 2026", (list.getChildAt(0) as TextView).text.toString())

        years.setSelection(1)
        // The title is criteria2, criteria3 and criteria1 joined: Paskah, Kaum Muda, 2025.
        idleUntil("2025's albums") { texts(list) == listOf("Paskah Kaum Muda 2025") }
        val strip = (list.getChildAt(1) as ViewGroup).getChildAt(0) as ViewGroup
        assertEquals(10, strip.childCount)
        strip.getChildAt(9).performClick()
        val img = shadowOf(g).nextStartedActivity
        assertEquals(GalleryImgActivity::class.java.name, img.component!!.className)
        // The path is built from year, criteria2 and the result3 prefix, with the picture number
        // 10 in brackets.
        assertEquals("/kahayapi/gallery/2025/Paskah/GK02(10).jpg", img.getStringExtra("gambar"))
        assertEquals(12, img.getIntExtra("bnyk", 0))
        list.getChildAt(0).performClick()
        val det = shadowOf(g).nextStartedActivity
        assertEquals(GalleryDetailActivity::class.java.name, det.component!!.className)
        // The album screen receives the same year, folder and prefix without the gallery root.
        assertEquals("/2025/Paskah/GK02", det.getStringExtra("gal"))
    }

    @Test
    fun albumShowsVideosFirstThreeToARowWithCountsAndOpensVideoOrImage() {
        // Two videos in the seeded album: they fill cells 0 and 1, and the pictures follow.
        server.update("UPDATE submenu SET result1='2' WHERE result3='GU01'")
        // Only O counts as a like: the X row on GU01(2) leaves it at 0 Like in the texts below.
        server.update("INSERT INTO likee VALUES (?, 'maria1', 'O'), (?, 'sprusr', 'X')", "VGU01(2).mp4", "GU01(2).jpg")
        val a = album()
        assertEquals("Natal Umum 2026", title(a))
        // Four items at three to a row make two rows.
        assertEquals(2, rows(a).childCount)
        assertEquals(listOf("0 Like | 0 Comment", "1 Like | 0 Comment", "1 Like | 1 Comment", "0 Like | 0 Comment"), texts(rows(a)))
        assertEquals(View.GONE, a.v<View>(R.id.tmore).visibility)

        cells(a)[1].getChildAt(0).performClick()
        val video = shadowOf(a).nextStartedActivity
        assertEquals(VideoActivity::class.java.name, video.component!!.className)
        assertEquals("/kahayapi/gallery/2026/Natal/video/VGU01(2).mp4", video.getStringExtra("video"))
        assertEquals(12, video.getIntExtra("bnyk", 0))
        cells(a)[3].getChildAt(0).performClick()
        val image = shadowOf(a).nextStartedActivity
        assertEquals(GalleryImgActivity::class.java.name, image.component!!.className)
        assertEquals("/kahayapi/gallery/2026/Natal/GU01(2).jpg", image.getStringExtra("gambar"))
        assertEquals(11, image.getIntExtra("bnyk", 0))
    }

    @Test
    fun albumOfExactlyThirtyShowsFifteenThenTheRestAndDropsMore() {
        // Thirty pictures at fifteen per page make two full pages, each five rows of three.
        server.update("UPDATE submenu SET result2='30' WHERE result3='GU01'")
        val a = album()
        val more = a.v<View>(R.id.tmore)
        assertEquals(5, rows(a).childCount)
        assertEquals(View.VISIBLE, more.visibility)
        more.performClick()
        idleUntil("second page") { rows(a).childCount == 10 }
        // Nothing is left after the second page, so More hides even though 30 is an exact multiple
        // of the page size.
        assertEquals(View.GONE, more.visibility)
        cells(a)[29].getChildAt(0).performClick()
        assertEquals("/kahayapi/gallery/2026/Natal/GU01(30).jpg", shadowOf(a).nextStartedActivity.getStringExtra("gambar"))
    }

    @Test
    fun imageShowsCommentsAndALoggedInUserPostsOne() {
        login("yohan1")
        val a = image(1)
        assertEquals("GU01(1).jpg", title(a))
        assertTrue(a.v<ImageView>(R.id.imgvw).isShown)
        // The seeded comment is dated yesterday at 19:00, so the expected date is built as
        // dd/MM/yyyy.
        val yesterday = java.time.LocalDate.now().minusDays(1).let { "%02d/%02d/%d".format(it.dayOfMonth, it.monthValue, it.year) }
        assertEquals(listOf("Maria Simanjuntak  -  $yesterday 19:00:00", "Indah sekali"), texts(a.v(R.id.linikomen)))

        val box = a.v<EditText>(R.id.txtkomen)
        box.setText("Bagus & indah")
        a.v<View>(R.id.btnsubmit).performClick()
        idleUntil("comment shown") { texts(a.v(R.id.txtcommen)) == listOf("2 Comments") }
        assertEquals("Bagus & indah", texts(a.v(R.id.linikomen)).last())
        // The box is cleared once the comment is posted.
        assertEquals("", box.text.toString())
        assertEquals(listOf(mapOf("Username" to "yohan1", "Komm" to "Bagus & indah")),
                server.query("SELECT Username, Komm FROM kommen WHERE Filename=? AND Username=?", "GU01(1).jpg", "yohan1"))
    }

    @Test
    fun likeAndUnlikeToggleIconAndCountAndTheCountListsLikers() {
        login("maria1")
        val a = image(1)
        val count = a.v<TextView>(R.id.txtlikee)
        // One seeded like from yohan1; maria1 has not liked yet, so the unliked icon shows.
        idleUntil("likes counted") { count.text.toString() == "1 Likes" }
        assertEquals(R.drawable.ic_unlike, icon(a))

        a.v<View>(R.id.imglikee).performClick()
        idleUntil("liked") { count.text.toString() == "2 Likes" }
        assertEquals(R.drawable.ic_like, icon(a))
        count.performClick()
        val likers = ShadowDialog.getLatestDialog().findViewById<ListView>(android.R.id.list)
        assertEquals(listOf("Maria Simanjuntak", "Yohanes Lubis"), (0 until likers.adapter.count).map { likers.adapter.getItem(it) })

        a.v<View>(R.id.imglikee).performClick()
        idleUntil("unliked") { count.text.toString() == "1 Likes" }
        assertEquals(R.drawable.ic_unlike, icon(a))
        // Unliking keeps maria1's row and sets its flag to X rather than deleting it.
        assertEquals("X", server.query("SELECT Likes FROM likee WHERE Filename=? AND Username='maria1'", "GU01(1).jpg")[0]["Likes"])
    }

    @Test
    fun downloadAsksForStorageThenEnqueuesTheFullPictureIntoDownloads() {
        val a = image(1)
        a.v<View>(R.id.btndownload).performClick()
        // The first tap only asks for storage; nothing is enqueued until it is granted.
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), shadowOf(a).lastRequestedPermission.requestedPermissions.toList())
        assertEquals(0, downloads(a).count)

        shadowOf(a.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        a.v<View>(R.id.btndownload).performClick()
        // The file is fetched from the server's download path but keeps the picture's own name.
        assertEquals(listOf("${server.url()}/kahayapi/gallery/download/2026/Natal/GU01(1).jpg", "GU01(1).jpg"), download(a))
        assertEquals("Downloading...", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun videoPlaysAndTakesCommentsLikesAndDownload() {
        server.update("UPDATE submenu SET result1='1' WHERE result3='GU01'")
        // A comment from yesterday on the video, awaited below.
        server.update("INSERT INTO kommen VALUES (?, 'sprusr', DATEADD(DAY, -1, CURRENT_DATE), '08:00:00', 'Mantap')", "VGU01(1).mp4")
        login("maria1")
        val al = album()
        cells(al)[0].getChildAt(0).performClick()
        val a = next(al)
        val path = "${server.url()}/kahayapi/gallery/2026/Natal/video/VGU01(1).mp4"
        val video = a.v<VideoView>(R.id.videoView)
        assertEquals(path, shadowOf(video).videoPath)
        assertTrue(video.isPlaying)
        idleUntil("comments") { texts(a.v(R.id.linikomen)).contains("Mantap") }

        a.v<EditText>(R.id.txtkomen).setText("Keren")
        a.v<View>(R.id.btnsubmit).performClick()
        a.v<View>(R.id.imglikee).performClick()
        // The comment and the like are both sent before either reply is awaited.
        idleUntil("comment and like") { texts(a.v(R.id.txtcommen)) == listOf("2 Comments") && texts(a.v(R.id.txtlikee)) == listOf("1 Likes") }
        assertEquals(R.drawable.ic_like, icon(a))
        assertEquals("Keren", texts(a.v(R.id.linikomen)).last())
        assertEquals(listOf(mapOf("Likes" to "O")), server.query("SELECT Likes FROM likee WHERE Filename=? AND Username='maria1'", "VGU01(1).mp4"))

        shadowOf(a.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        a.v<View>(R.id.btndownload).performClick()
        assertEquals(listOf(path, "VGU01(1).mp4"), download(a))
    }

    @Test
    fun aGuestCannotCommentOrLike() {
        val a = image(1)
        // A guest gets no comment box.
        assertEquals(View.GONE, a.v<View>(R.id.linitexkomen).visibility)
        a.v<View>(R.id.imglikee).performClick()
        assertEquals("Anda belum login", ShadowToast.getTextOfLatestToast())
        assertEquals(R.drawable.ic_unlike, icon(a))
        // Only the seeded like row remains, so the guest's tap wrote nothing.
        assertEquals(1, server.query("SELECT * FROM likee").size)
    }

    @Test
    fun offlineAThumbnailTapShowsThePopupThatClosesOnceConnected() {
        val a = album()
        val net = a.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val online = net.activeNetworkInfo
        // Clearing the active network makes the app see no connection while the server stays up.
        shadowOf(net).setActiveNetworkInfo(null)
        cells(a)[0].getChildAt(0).performClick()
        assertNull(shadowOf(a).nextStartedActivity)
        val popup = shadowOf(a.application).latestPopupWindow
        val button = popup.contentView.findViewById<View>(R.id.button_popup)
        button.performClick()
        // While offline, the popup's button only toasts and the popup stays open.
        assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast())
        assertTrue(popup.isShowing)
        shadowOf(net).setActiveNetworkInfo(online)
        button.performClick()
        assertFalse(popup.isShowing)
        assertEquals("Connected", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun anUnreachableServerGivesEachGalleryScreenTheNoConnectionPopup() {
        server.update("UPDATE submenu SET result1='1' WHERE result3='GU01'")
        val main = launch().get()
        main.v<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_gallery, 0)
        val g = next(main)
        idleUntil("albums") { g.v<LinearLayout>(R.id.linegallery).childCount > 0 }
        g.v<LinearLayout>(R.id.linegallery).getChildAt(0).performClick()
        val al = next(g)
        idleUntil("thumbnails") { rows(al).childCount > 0 }
        unreachable()
        cells(al)[0].getChildAt(0).performClick()
        // Each screen still starts; it is its load that fails and brings up the popup.
        assertEquals(VideoActivity::class.java, next(al).javaClass)
        noConnectionShown()
        cells(al)[1].getChildAt(0).performClick()
        assertEquals(GalleryImgActivity::class.java, next(al).javaClass)
        noConnectionShown()
        g.v<LinearLayout>(R.id.linegallery).getChildAt(0).performClick()
        assertEquals(GalleryDetailActivity::class.java, next(g).javaClass)
        noConnectionShown()
        // The album list itself, opened again from the drawer, fails the same way.
        main.v<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_gallery, 0)
        assertEquals(GalleryActivity::class.java, next(main).javaClass)
        noConnectionShown()
    }

    @Test
    fun moreTappedTwiceBeforeItsReplyLoadsTheNextTwoPagesInOrder() {
        server.update("UPDATE submenu SET result2='40' WHERE result3='GU01'")
        val a = album()
        val more = a.v<View>(R.id.tmore)
        // Two taps before any reply: pages two and three must both load, in order.
        more.performClick()
        more.performClick()
        settle()
        // Forty pictures at three to a row need 14 rows: 13 full rows and one more.
        assertEquals(14, rows(a).childCount)
        assertEquals(View.GONE, more.visibility)
        // Each thumbnail's tag is its picture path, so the tags list all 40 in order with no page
        // repeated or skipped.
        assertEquals((1..40).map { "/kahayapi/gallery/2026/Natal/GU01($it).jpg" }, cells(a).map { it.getChildAt(0).tag })
    }

    @Test
    fun aStorageDenialAsksNoMoreAndAGrantStartsTheDownload() {
        val a = image(1)
        a.v<View>(R.id.btndownload).performClick()
        val asked = shadowOf(a).lastRequestedPermission
        // After a denial the last request is the same object, so no new request was made and
        // nothing is enqueued.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertSame(asked, shadowOf(a).lastRequestedPermission)
        assertEquals(0, downloads(a).count)

        a.v<View>(R.id.btndownload).performClick()
        val again = shadowOf(a).lastRequestedPermission
        shadowOf(a.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Once granted, the permission result alone starts the download, without another tap.
        a.onRequestPermissionsResult(again.requestCode, again.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(listOf("${server.url()}/kahayapi/gallery/download/2026/Natal/GU01(1).jpg", "GU01(1).jpg"), download(a))
    }
}
