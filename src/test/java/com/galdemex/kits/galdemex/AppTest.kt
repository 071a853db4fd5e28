/*
 * Runs every app test under Robolectric. Before each test the backend starts, Firebase's static
 * state is reset and AsyncTask runs start being counted. Tests drive screens and wait with
 * idleUntil or settle, which idle the main looper until background requests and their replies are
 * done. unreachable and errorPages repoint the server property, so only screens made later are
 * affected. enc, dec, password and loggedIn prepare server rows and MyPreference the way the app
 * stores them.
 */
package com.galdemex.kits.galdemex

import android.app.Activity
import android.content.Intent
import android.os.AsyncTask
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.firebase.database.DatabaseReference
import kahayapi.KahayServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowPausedAsyncTask
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicInteger

/** Each test gets a fresh stand-in backend on a free loopback port, and GlobalVar points at it. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: KahayServer
    val context get() = RuntimeEnvironment.getApplication()

    /** The stand-in's static files and uploads; null = the repository's data folder. */
    open fun dataFolder(): java.nio.file.Path? = null

    @Before
    fun startServer() {
        server = dataFolder()?.let { KahayServer.start(0, it) } ?: KahayServer.start(0)
        // Only a GlobalVar made after this reads the new address.
        System.setProperty("galdemex.server", server.url())
    }

    @After
    fun stopServer() {
        server.stop()
        // This also runs after the test, so the test's registrations are gone before any later
        // setup.
        clearFirebase()
    }

    /** The Firebase stand-in's tree and listeners outlive a test; earlier screens' listeners must not hear this one's writes,
     *  and each test begins with the tree the stand-in starts with. */
    @Before
    fun clearFirebase() {
        val stand = DatabaseReference::class.java
        // Private static members are reached by reflection; get(null) and set(null, ...) work only
        // because they are static.
        stand.getDeclaredField("REGISTRATIONS").run { isAccessible = true; (get(null) as MutableList<*>).clear() }
        val start = stand.getDeclaredMethod("startTree").run { isAccessible = true; invoke(null) }
        stand.getDeclaredField("tree").run { isAccessible = true; set(null, start) }
    }

    /** The screens' AsyncTasks not yet finished; a task posts its reply to the main looper before it stops counting. */
    private val tasks = AtomicInteger()

    /** What the screens' AsyncTasks threw: AsyncTask rethrows it on its worker thread, which on a phone ends the app. */
    val crashes: MutableList<Throwable> = java.util.Collections.synchronizedList(mutableListOf())

    /** Every AsyncTask still runs on AsyncTask's serial executor, in order, but is counted from execute() to its end. */
    @Before
    fun countTasks() {
        // The count rises in execute(), before the task is queued, so settle can never see zero
        // while a task still waits in the queue.
        ShadowPausedAsyncTask.overrideExecutor { task ->
            tasks.incrementAndGet()
            AsyncTask.SERIAL_EXECUTOR.execute {
                // The rethrow keeps AsyncTask's own failure path. The decrement in finally runs
                // even when the task throws.
                try { task.run() } catch (e: Throwable) { crashes += e; throw e } finally { tasks.decrementAndGet() }
            }
        }
    }

    /** Screens made after this can't reach the backend: the server setting names a loopback port that nothing listens on. */
    fun unreachable() {
        // ServerSocket(0) takes a free port and use closes it at once, so connections to that
        // address are refused.
        System.setProperty("galdemex.server", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}")
    }

    /** Screens made after this get a web server's error page, with status 200, for every request. */
    fun errorPages(): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // A length of 0 in sendResponseHeaders means a chunked body of unknown length. The caller
        // owns the returned server and must stop it.
        createContext("/") { ex -> ex.sendResponseHeaders(200, 0); ex.responseBody.use { it.write("<html>Internal error</html>".toByteArray()) } }
        start()
        System.setProperty("galdemex.server", "http://127.0.0.1:${address.port}")
    }

    /** Once every reply is handled: no task crashed. */
    fun noCrash() {
        settle()
        // Comparing as a list makes a failure print every throwable caught.
        assertEquals(emptyList<Throwable>(), crashes.toList())
    }

    /** Once every request has failed: no task crashed, and the screen showed its no-connection popup. */
    fun noConnectionShown() {
        noCrash()
        val popup = shadowOf(context).latestPopupWindow
        assertTrue("no popup", popup?.isShowing == true)
        assertEquals("Tidak ada koneksi internet", popup.contentView.findViewById<TextView>(R.id.text_view).text.toString())
    }

    /** Runs the main looper until every request the screens sent is answered and its reply handled, the requests
     *  those replies send included: a screen done loading, as a user waits for before touching it again. */
    fun settle() = idleUntil("every reply handled") { tasks.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle }

    /** The app's start: the activity that the manifest's launcher intent names. */
    fun launch(): ActivityController<Activity> {
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        return start(Class.forName(intent.component!!.className), intent)
    }

    /** Starts the screen that [from] has just started, with that very intent, as the app would. */
    fun next(from: Activity): Activity {
        val intent = shadowOf(from).nextStartedActivity ?: throw AssertionError("nothing started")
        return start(Class.forName(intent.component!!.className), intent).get()
    }

    /**
     * setup() takes the activity through create, start, resume and visible, as a launched screen
     * would be.
     */
    @Suppress("UNCHECKED_CAST")
    fun start(type: Class<*>, intent: Intent = Intent(context, type)): ActivityController<Activity> =
        Robolectric.buildActivity(type as Class<Activity>, intent).setup()

    /** Runs the main looper, letting background requests finish, until the condition holds. */
    fun idleUntil(what: String, condition: () -> Boolean) {
        // Runs at most 300 rounds with a 20 ms sleep each, about six seconds plus idle time. The
        // condition is checked after each idle, so a condition already true returns without
        // sleeping.
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("never happened: $what")
    }

    /**
     * Walks depth first in child order. Buttons and edit fields are TextViews too, so a row of a
     * label and a Live button gives [label, Live].
     */
    fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** How callers store a CryptLib value: the trailing line break dropped. */
    fun enc(text: String) = CryptLib().encryptPlainTextWithRandomIV(text, GlobalVar().key).dropLast(1)

    /**
     * Accepts text with or without the line break, since Base64 decoding skips it.
     */
    fun dec(text: String) = CryptLib().decryptCipherTextWithRandomIV(text, GlobalVar().key)

    /** Gives the user the password pwd on the server. */
    fun password(user: String, pwd: String): String = enc(pwd).also {
        server.update("UPDATE profile SET Password=? WHERE Username=?", it, user)
    }

    /** The user with password pwd, logged in on the device as LoginActivity leaves MyPreference. */
    fun loggedIn(user: String, pwd: String = "rahasia") {
        val row = server.query("SELECT Nama, Foto, TglLahir, Input FROM profile WHERE Username=?", user)[0]
        MyPreference(context).also {
            it.user = user
            it.pwdd = password(user, pwd)
            it.nama = enc(row["Nama"]!!)
            it.foto = enc(row["Foto"]!!)
            // The birth date goes from yyyy-MM-dd to yyyyMMdd before it is encrypted.
            it.tgll = enc(row["TglLahir"]!!.replace("-", ""))
            it.inpt = enc(row["Input"]!!)
        }
    }

    /** Only the user's name on the device, as screens that read nothing else see a login. */
    fun login(user: String) {
        MyPreference(context).user = user
    }
}
