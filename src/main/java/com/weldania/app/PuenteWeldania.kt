package com.weldania.app

import android.content.Context
import android.util.Log
import android.webkit.JavascriptInterface

import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging

import java.util.UUID

/**
 * Lo que la web llama desde el WebView para usar cosas del teléfono.
 */
class PuenteWeldania(private val ctx: Context) {

    /** La web avisa por acá quién es el usuario que entró. */
    @JavascriptInterface
    fun usuarioEntro(userId: String) {
        // The userId is saved before the FCM token is registered for it.
        ctx.getSharedPreferences("weldania", Context.MODE_PRIVATE)
            .edit().putString("userId", userId).apply()
        // y se registra el token FCM para este usuario
        WeldaniaMessagingService.registrarToken(userId)
    }

    /** Arranca la ubicación en vivo hasta el momento `hasta`. */
    @JavascriptInterface
    fun compartirUbicacion(msgId: String, hasta: String): Boolean {
        return try {
            // A non-numeric hasta throws NumberFormatException and ends up as false.
            ServicioUbicacion.arrancar(ctx, msgId, hasta.toLong())
            true
        } catch (e: Exception) {
            Log.e("Weldania", "No se pudo arrancar el seguimiento", e)
            false
        }
    }

    /**
     * Bridge calls arrive off the main thread, which is why the calls below that touch
     * MainActivity go through runOnUiThread.
     */
    @JavascriptInterface
    fun dejarDeCompartirUbicacion() {
        ServicioUbicacion.parar(ctx)
    }

    /** Se cierra la notificación de "llamada entrante". */
    @JavascriptInterface
    fun cancelarNotificacionLlamada() {
        ServicioLlamada.parar(ctx)
    }

    /** La web avisa de cada paso de la llamada (llamando / conectando / en llamada…). */
    @JavascriptInterface
    fun estadoLlamada(estado: String, nombre: String, foto: String) {
        (ctx as? MainActivity)?.runOnUiThread {
            ctx.actualizarEstadoLlamada(estado, nombre, foto)
        }
    }

    /** La llamada terminó. */
    @JavascriptInterface
    fun llamadaTerminada() {
        (ctx as? MainActivity)?.runOnUiThread {
            ctx.volverAtrasSiEntroPorLlamada()
        }
    }

    /** Vuelve a pedir los permisos. */
    @JavascriptInterface
    fun revisarPermisos() {
        (ctx as? MainActivity)?.runOnUiThread {
            ctx.volverAPedirPermisos()
        }
    }

    /** La web está lista para contestar la llamada. */
    @JavascriptInterface
    fun listoParaContestar() {
        (ctx as? MainActivity)?.runOnUiThread {
            ctx.contestarAhora()
        }
    }

    /**
     * La web pregunta antes de cerrarse: si la app se abrió por una llamada, en vez de cerrarse
     * la mandamos al fondo.
     */
    @JavascriptInterface
    fun minimizarSiEntroPorLlamada(): Boolean {
        // The answer to the web is decided here at once. Sending the app to the back happens later
        // on the UI thread.
        val act = ctx as? MainActivity ?: return false
        if (!act.entroPorLlamada()) return false
        act.runOnUiThread { act.mandarAlFondo() }
        return true
    }

    /** La web prende o apaga el altavoz. */
    @JavascriptInterface
    fun altavoz(activado: Boolean) {
        (ctx as? MainActivity)?.runOnUiThread {
            ctx.ponerAltavoz(activado)
        }
    }

    /** El token FCM de este dispositivo, o vacío si no se pudo obtener. */
    @JavascriptInterface
    fun tokenActual(): String = try {
        // This blocks the bridge thread with no time limit until Firebase answers. Any failure
        // gives "".
        Tasks.await(FirebaseMessaging.getInstance().token)
    } catch (e: Exception) {
        ""
    }

    /**
     * Un id propio de este teléfono: se genera la primera vez y queda guardado en las preferencias.
     */
    @JavascriptInterface
    fun huellaDelAparato(): String {
        // The id is created once and returned unchanged from then on. apply() writes it to disk
        // asynchronously.
        val prefs = ctx.getSharedPreferences("weldania", Context.MODE_PRIVATE)
        val guardada = prefs.getString("deviceId", null)
        if (guardada != null) return guardada
        val nueva = "app-${UUID.randomUUID()}"
        prefs.edit().putString("deviceId", nueva).apply()
        return nueva
    }

    /** Para que la web sepa que corre adentro de la app. */
    @JavascriptInterface
    fun estoyEnLaApp(): Boolean = true
}
