/*
 * Handles taps on notification actions: rejecting an incoming call, deleting a contact's history,
 * and sending a reply typed inline in a message notification. Rejecting and replying post JSON
 * carrying this device's FCM token to the server on a new thread. Meanwhile goAsync keeps the
 * broadcast alive until finish is called at the end of that thread. A reply first replaces the
 * message notification with a sending notice and then with the result, both through avisar under
 * the same notification id.
 */
package com.weldania.app

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput

import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit

import org.json.JSONObject

/**
 * Cuando alguien te manda un mensaje y no estás en la app podés escribir la respuesta
 * en la notificación, sin abrirla. También rechaza llamadas desde su notificación y borra el historial.
 */
class RespuestaNotificacionReceiver : BroadcastReceiver() {

    override fun onReceive(ctx: Context, intent: Intent) {
        // El botón "Rechazar" de la notificación de una llamada entrante: no hay Activity de por medio.
        if (intent.getStringExtra("accion") == "rechazar_llamada") {
            // goAsync lets onReceive return while the thread works; finish sits after the catch so
            // it runs whether the request succeeds or throws.
            val pend = goAsync()
            try {
                // The incoming-call notification is removed before any network work, so it
                // disappears even if the server request later fails.
                ctx.getSystemService(NotificationManager::class.java).cancel(7777)
            } catch (_: Exception) {}
            Thread {
                try {
                    // Waits at most 5 seconds for the token; a timeout throws, is logged, and no
                    // request is sent.
                    val miToken = Tasks.await(FirebaseMessaging.getInstance().token, 5, TimeUnit.SECONDS)
                    val red = URL("https://servidor.example/api/llamadas/rechazar-desde-notificacion")
                        .openConnection() as HttpURLConnection
                    red.requestMethod = "POST"
                    red.setRequestProperty("Content-Type", "application/json")
                    red.connectTimeout = 8000
                    red.readTimeout = 8000
                    red.doOutput = true
                    val cuerpo = JSONObject().put("token", miToken).toString()
                    red.outputStream.use { it.write(cuerpo.toByteArray()) }
                    // Reading responseCode completes the request; the status is only logged and
                    // never acted on.
                    Log.d("Weldania", "Rechazo desde notificación: el servidor dijo ${red.responseCode}")
                    red.disconnect()
                } catch (e: Exception) {
                    Log.e("Weldania", "No se pudo rechazar la llamada", e)
                }
                pend.finish()
            }.start()
            return
        }

        // La acción "borrar": alcanza con los extras.
        if (intent.getStringExtra("accion") == "borrar") {
            val idContacto = intent.getStringExtra(EXTRA_PARA_QUIEN)
            if (!idContacto.isNullOrBlank()) WeldaniaMessagingService.borrarHistorial(ctx, idContacto)
            return
        }

        // Returns null when the intent holds no inline reply, which leaves texto null and ends the
        // method at the early return below.
        val datos = RemoteInput.getResultsFromIntent(intent)
        val texto = datos?.getCharSequence(CLAVE_TEXTO)?.toString()?.trim()
        val idContacto = intent.getStringExtra(EXTRA_PARA_QUIEN)
        // Defaults to 0 when the extra is missing; avisar uses it as both the notification id and
        // the PendingIntent request code.
        val idNoti = intent.getIntExtra(EXTRA_ID_NOTI, 0)
        val nombreOtro = intent.getStringExtra(EXTRA_NOMBRE) ?: "Weldania"

        // Sin texto o sin destinatario no hay nada que mandar
        if (texto.isNullOrBlank() || idContacto.isNullOrBlank()) return

        // Taken only after the checks above, so no early return leaves a pending result
        // unfinished.
        val pend = goAsync() // se termina en otro hilo
        avisar(ctx, idNoti, nombreOtro, "Enviando…")

        Thread {
            var salio = false
            try {
                val miToken = Tasks.await(FirebaseMessaging.getInstance().token, 5, TimeUnit.SECONDS)
                val red = URL("https://servidor.example/api/messages/responder-desde-notificacion")
                    .openConnection() as HttpURLConnection
                red.requestMethod = "POST"
                red.setRequestProperty("Content-Type", "application/json")
                red.connectTimeout = 8000
                red.readTimeout = 8000
                red.doOutput = true
                val cuerpo = JSONObject()
                    .put("token", miToken)
                    .put("receiverId", idContacto)
                    .put("content", texto)
                    .toString()
                red.outputStream.use { it.write(cuerpo.toByteArray()) }
                val codigo = red.responseCode
                // Only 2xx counts as sent: 201 clears the history, while 404 or 500 keeps it and
                // shows the failure text.
                salio = codigo in 200..299
                Log.d("Weldania", "Respuesta desde notificación: el servidor dijo $codigo")
                red.disconnect()
            } catch (e: Exception) {
                Log.e("Weldania", "No se pudo enviar la respuesta", e)
            }
            // Si se mandó el mensaje
            if (salio) WeldaniaMessagingService.borrarHistorial(ctx, idContacto)
            // Uses the same id as the sending notice, so it replaces it; setTimeoutAfter removes
            // it after 5 seconds.
            avisar(
                ctx, idNoti, nombreOtro,
                if (salio) "✓ $texto" else "No se pudo enviar. Abre Weldania e inténtalo de nuevo."
            )
            pend.finish()
        }.start()
    }

    /** Muestra un aviso corto en la notificación del mensaje; al tocarlo abre la app. */
    private fun avisar(ctx: Context, idNoti: Int, nombre: String, texto: String) {
        val abrir = Intent(ctx, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // FLAG_UPDATE_CURRENT reuses any PendingIntent with the same request code and updates it;
        // FLAG_IMMUTABLE is required on Android 12 and later.
        val pi = PendingIntent.getActivity(
            ctx, idNoti, abrir,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val noti = NotificationCompat.Builder(ctx, "weldania_mensajes")
            .setSmallIcon(R.drawable.ic_noti_weldania)
            .setColor(0xFF22C98A.toInt())
            .setContentTitle(nombre)
            .setContentText(texto)
            .setOnlyAlertOnce(true)
            .setAutoCancel(true)
            .setTimeoutAfter(5000) // se quita sola a los 5 segundos
            .setContentIntent(pi)
            .build()
        ctx.getSystemService(NotificationManager::class.java).notify(idNoti, noti)
    }

    /**
     * Extra and RemoteInput keys that the intents reaching onReceive must use; renaming one side
     * without the other breaks the match.
     */
    companion object {
        const val CLAVE_TEXTO = "texto_respuesta"
        const val EXTRA_PARA_QUIEN = "paraQuien"
        const val EXTRA_ID_NOTI = "idNoti"
        const val EXTRA_NOMBRE = "nombre"
    }
}
