/*
 * Tests of SongActivity, the song library opened from the drawer's Song item. Each row names a
 * file and offers DOWNLOAD, PLAY, PAUSE and STOP, while the screen shows the playing song's name,
 * elapsed, total and remaining seconds and a seek bar. Robolectric's ShadowMediaPlayer plays only
 * media registered for a stream address, so song must run before the library opens; pass then
 * advances the main looper's clock so playback and the once-a-second label updates run. Downloads
 * go through DownloadManager and need the storage permission first.
 */
package com.galdemex.kits.galdemex

import android.Manifest
import android.app.DownloadManager
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.os.Looper
import android.os.SystemClock
import android.support.design.widget.NavigationView
import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.time.Duration

class SongLibraryTest : AppTest() {
    fun song(file: String, ms: Int, ready: Int = 0) =
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("${server.url()}/kahayapi/musik/$file"), ShadowMediaPlayer.MediaInfo(ms, ready))

    /** The drawer's Song item, and the song library it opens with its list loaded. */
    fun openLibrary(rows: Int): SongActivity {
        val home = launch().get()
        home.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_song, 0)
        val lib = next(home) as SongActivity
        idleUntil("songs") { lib.findViewById<LinearLayout>(R.id.linisong).childCount == rows }
        return lib
    }

    /**
     * In order: the playing song's name, seconds passed, total length and seconds left.
     */
    fun times(lib: SongActivity) = listOf(R.id.tnowplay, R.id.tv_pass, R.id.tv_duration, R.id.tv_due)
        .map { lib.findViewById<TextView>(it).text.toString() }
    /**
     * Advances the main looper's clock by s seconds and runs whatever became due, including the
     * timed label updates.
     */
    fun pass(s: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s))
    fun row(lib: SongActivity, i: Int) = (lib.findViewById<LinearLayout>(R.id.linisong).getChildAt(i) as LinearLayout)
    /** Which of PLAY, PAUSE, STOP the row shows. */
    fun buttons(lib: SongActivity, i: Int) = (3..5).map { row(lib, i).getChildAt(it) }.filter { it.visibility == View.VISIBLE }
        .map { (it as TextView).text.toString() }

    @Test
    fun drawerSongPlaysSeeksPausesStopsAndDownloads() {
        song("Haleluya.wav", 185400)
        val lib = openLibrary(1)
        assertEquals(listOf("Haleluya.wav", "", "DOWNLOAD", "PLAY", "PAUSE", "STOP"), texts(row(lib, 0)))

        find(lib, "PLAY").performClick()
        pass(2)
        // 185400 ms shows as 185 sec, the whole seconds only; after 2 seconds the time left is 185
        // - 2 = 183.
        assertEquals(listOf("Haleluya.wav", "2 sec", "185 sec", "183 sec"), times(lib))
        val bar = lib.findViewById<SeekBar>(R.id.seek_bar)
        // The bar's range is the song length in seconds, and its progress follows the elapsed
        // time.
        assertEquals(listOf(185, 2), listOf(bar.max, bar.progress))
        // fromUser is true, so the app treats this as a seek, and one second later the elapsed
        // time reads 60 + 1 = 61.
        shadowOf(bar).onSeekBarChangeListener.onProgressChanged(bar, 60, true) // the user drags to 1:00
        pass(1)
        assertEquals("61 sec", times(lib)[1])

        find(lib, "PAUSE").performClick()
        pass(2)
        // While paused, the elapsed time stays at 61 for two seconds and the PAUSE button, child
        // 4, reads RESUME.
        assertEquals(listOf("61 sec", "RESUME"), listOf(times(lib)[1], (row(lib, 0).getChildAt(4) as TextView).text.toString()))
        find(lib, "RESUME").performClick()
        pass(2)
        assertEquals("62 sec", times(lib)[1]) // moving again (the label lags the player by up to a tick)
        find(lib, "STOP").performClick()
        // Stop clears the name, zeroes all three times, and leaves only PLAY visible in the row.
        assertEquals(listOf(listOf("", "0 sec", "0 sec", "0 sec"), listOf("PLAY")), listOf(times(lib), buttons(lib, 0)))

        shadowOf(lib.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        find(lib, "DOWNLOAD").performClick()
        assertEquals("Downloading...", ShadowToast.getTextOfLatestToast())
        val downloads = shadowOf(lib.getSystemService(DownloadManager::class.java))
        val request = shadowOf((0L..1L).firstNotNullOf { downloads.getRequest(it) }) // the shadow counts from 0 once reset
        assertEquals("${server.url()}/kahayapi/musik/Haleluya.wav", request.uri.toString())
        // The last 21 characters are "Download/" (9) plus "Haleluya.wav" (12), so the file is
        // saved under its own name in a Download folder.
        assertEquals("Download/Haleluya.wav", request.destination.path!!.takeLast(21))
    }

    @Test
    fun downloadAsksForStorageFirstAndEnqueuesOnTheNextTap() {
        val lib = openLibrary(1)
        // Without the permission, the first tap only asks for storage access and enqueues nothing.
        find(lib, "DOWNLOAD").performClick()
        val asked = shadowOf(lib).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), asked.requestedPermissions.toList())
        val downloads = shadowOf(lib.getSystemService(DownloadManager::class.java))
        assertEquals(0, downloads.requestCount)
        shadowOf(lib.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        find(lib, "DOWNLOAD").performClick()
        // Once the permission is granted, the next tap enqueues exactly one request.
        assertEquals(1, downloads.requestCount)
    }

    @Test
    fun anotherSongTakesOverAndTheEndOfASongStopsTheRow() {
        // A second song row makes the library list two.
        server.update("INSERT INTO info VALUES (?, ?, ?, ?, ?)", "LG", "Kasih Setia", "", "02", "Kasih Setia.mp3")
        song("Haleluya.wav", 185400)
        song("Kasih%20Setia.mp3", 3000) // spaces are escaped in the stream address
        val lib = openLibrary(2)
        (row(lib, 0).getChildAt(3)).performClick()
        (row(lib, 1).getChildAt(3)).performClick()
        // Starting the second song returns the first row to PLAY only, and the second row shows
        // PAUSE and STOP.
        assertEquals(listOf(listOf("PLAY"), listOf("PAUSE", "STOP")), listOf(buttons(lib, 0), buttons(lib, 1)))
        pass(0) // the stream is ready
        assertEquals(listOf("Kasih Setia.mp3", "0 sec", "3 sec", "0 sec"), times(lib)) // the first tick comes a second on
        pass(4)
        // Four seconds run past the 3-second song, so its completion resets every label and leaves
        // both rows on PLAY.
        assertEquals(listOf(listOf("", "0 sec", "0 sec", "0 sec"), listOf("PLAY"), listOf("PLAY")),
            listOf(times(lib), buttons(lib, 0), buttons(lib, 1)))
    }

    @Test
    fun aSlowStreamLeavesTheScreenFreeAndOneThatFailsEndsTheRow() {
        // Preparation is held back 3000 ms, which lets the test show that the tap does not wait
        // for it.
        song("Haleluya.wav", 185400, ready = 3000)
        val lib = openLibrary(1)
        val tapped = SystemClock.uptimeMillis()
        find(lib, "PLAY").performClick()
        assertTrue(SystemClock.uptimeMillis() - tapped < 3000) // the tap returns while the stream gets ready
        // An IO error while preparing must end the row just as Stop does.
        shadowOf(lib.mediaPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO)
        assertEquals(listOf(listOf("", "0 sec", "0 sec", "0 sec"), listOf("PLAY")), listOf(times(lib), buttons(lib, 0)))
    }

    @Test
    fun aRefusedStorageRequestIsNotAskedAgain() {
        val lib = openLibrary(1)
        find(lib, "DOWNLOAD").performClick()
        val asked = shadowOf(lib).lastRequestedPermission
        // The denial is fed back through the app's own result handler.
        lib.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        // The same request object means handling the denial asked for nothing new.
        assertSame(asked, shadowOf(lib).lastRequestedPermission)
    }

    @Test
    fun anUnreachableServerGivesTheNoConnectionPopup() {
        val home = launch().get()
        // The server is cut before the Song item is chosen, so the library's own list load fails.
        unreachable()
        home.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_song, 0)
        next(home)
        noConnectionShown()
    }
}
