// Stand-in for Firebase Messaging's service (see FirebaseMessaging.kt): a plain Service whose
// two callbacks the app overrides; here a test calls them as FCM would.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {

    open fun onMessageReceived(mensaje: RemoteMessage) {}

    open fun onNewToken(token: String) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
