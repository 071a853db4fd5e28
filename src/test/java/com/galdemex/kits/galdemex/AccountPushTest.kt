/*
 * Calls the push services directly as Robolectric services. A data message must become
 * notification 1, which opens MainActivity, and a token refresh must log the current token under
 * TOKEN123. The file also checks that CryptLib round trips through the shared enc and dec helpers.
 */
package com.galdemex.kits.galdemex

import android.app.Notification
import android.app.NotificationManager
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

class AccountPushTest : AccountTest() {
    @Test
    fun pushMessagePostsANotificationThatOpensHomeAndTokenRefreshReadsTheToken() {
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage(mapOf("title" to "Ibadah Natal", "content" to "Pukul 18.00")))
        val n = shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(1)
        assertEquals(listOf("Ibadah Natal", "Pukul 18.00"),
            listOf(Notification.EXTRA_TITLE, Notification.EXTRA_TEXT).map { n.extras.getCharSequence(it).toString() })
        assertTrue(open(shadowOf(n.contentIntent).savedIntent) is MainActivity)

        Robolectric.buildService(MyFirebaseInstanceIdService::class.java).create().get().onTokenRefresh()
        assertEquals(listOf(FirebaseInstanceId.getInstance().token), ShadowLog.getLogsForTag("TOKEN123").map { it.msg })
    }

    @Test
    fun cryptLibRoundTripsAnyLengthOnceItsLineBreakIsDropped() {
        // Lengths 0 to 40 of a two-byte UTF-8 character cover empty input, exact block multiples
        // and Base64 output long enough to wrap onto more lines.
        for (n in 0..40) {
            val text = "ä".repeat(n)
            assertEquals(text, dec(enc(text)))
        }
        // The same text gives different output because each call draws a new IV.
        assertNotEquals(enc("sama"), enc("sama"))
    }
}
