package com.weldania.app

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView

import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.weldania.servidor.ServidorWeldania

import java.io.File

import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** What the tests share: the app, the server stand-in, the bridge as MainActivity registers it. */
object Ayuda {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val nm: NotificationManager get() = app.getSystemService(NotificationManager::class.java)
    val token: String get() = FirebaseMessaging.getInstance().token.result

    /** Each test starts with the server stand-in up and empty, Firebase working, no call, the app not in view. */
    fun empezar() {
        ServidorWeldania.arrancar()
        ServidorWeldania.borrarTodo()
        FirebaseMessaging.falla = null
        MainActivity.appALaVista = false
        MainActivity.cuentaTelefonica = null
        WeldaniaConnectionService.llamadaActual = null
    }

    /** The user "yo" is signed in: the server knows this install's token. */
    fun conUsuario() {
        ServidorWeldania.tokens["yo"] = token
    }

    fun webDe(actividad: MainActivity): WebView =
        actividad.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView

    fun puenteDe(actividad: MainActivity) =
        shadowOf(webDe(actividad)).getJavascriptInterface("Weldania") as PuenteWeldania

    fun abrir(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    /** A push as FCM hands it to the app's service. */
    fun push(vararg datos: Pair<String, String>) =
        Robolectric.buildService(WeldaniaMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage(mapOf(*datos)))

    fun notificacion(id: Int): Notification? = shadowOf(nm).getNotification(id)

    fun idNoti(titulo: String) = titulo.hashCode() and 0x7fffffff

    fun texto(n: Notification?) = n?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    /** Where the app caches the photo of [direccion]. */
    fun fotoEnCache(direccion: String) = File(app.cacheDir, "avatares/${direccion.hashCode() and 0x7fffffff}")

    /** The colour in the corner of a notification's large icon. */
    fun colorDelIcono(n: Notification) =
        (n.getLargeIcon().loadDrawable(app) as BitmapDrawable).bitmap.getPixel(2, 2) and 0xFFFFFF

    /** The initial's corner: Robolectric's legacy graphics keep decoded pixels but draw none. */
    const val INICIAL = 0

    /** Waits for the app's own threads (and what they post to the main looper), 10 s at most. */
    fun esperar(condicion: () -> Boolean) {
        val fin = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < fin) {
            idle()
            if (condicion()) return
            Thread.sleep(20)
        }
        fail("No pasó a tiempo")
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
