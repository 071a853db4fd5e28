/*
 * On each token refresh, reads the current Firebase instance ID token and writes it to the debug
 * log under the tag "TOKEN123".
 */
package com.galdemex.kits.galdemex

import android.util.Log

import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.FirebaseInstanceIdService

class MyFirebaseInstanceIdService : FirebaseInstanceIdService() {
    override fun onTokenRefresh() {
        super.onTokenRefresh()
        val refreshedToken = FirebaseInstanceId.getInstance().token

        Log.d("TOKEN123",refreshedToken)

    }
}
