// Stand-in for Firebase Messaging's client: the real one needs Google Play services on the
// phone and Google's servers, neither of which can be had here. Only the members the app calls.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

import java.util.UUID

class FirebaseMessaging private constructor() {

    /** This install's token, made once; a failing Task while [falla] is set. */
    val token: Task<String>
        get() = falla?.let { Tasks.forException<String>(it) } ?: Tasks.forResult(tokenDeLaInstalacion)

    companion object {
        private val instancia = FirebaseMessaging()
        private val tokenDeLaInstalacion = "fcm-${UUID.randomUUID()}"

        /** Set by a test, as when Play services isn't ready: the token then fails with it. */
        @Volatile
        var falla: Exception? = null

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instancia
    }
}
