// Stand-in for Firebase Messaging's push message (see FirebaseMessaging.kt): its data and its
// optional notification part.
package com.google.firebase.messaging

class RemoteMessage(
    val data: Map<String, String>,
    val notification: Notification? = null
) {
    class Notification(val title: String?, val body: String?)
}
