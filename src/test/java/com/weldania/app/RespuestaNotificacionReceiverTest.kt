package com.weldania.app

import android.app.Notification
import android.app.RemoteInput
import android.content.Intent
import android.os.Bundle

import com.google.firebase.messaging.FirebaseMessaging
import com.weldania.app.Ayuda.app
import com.weldania.app.Ayuda.conUsuario
import com.weldania.app.Ayuda.esperar
import com.weldania.app.Ayuda.idNoti
import com.weldania.app.Ayuda.idle
import com.weldania.app.Ayuda.notificacion
import com.weldania.app.Ayuda.push
import com.weldania.app.Ayuda.texto
import com.weldania.servidor.ServidorWeldania

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The receiver as Android calls it: through the intents that the posted notifications carry. */
@RunWith(RobolectricTestRunner::class)
class RespuestaNotificacionReceiverTest {

    private val historial get() = app.getSharedPreferences("weldania_historial", 0)

    @Before
    fun antes() = Ayuda.empezar()

    private fun mensajeDeAna(): Notification {
        push("title" to "Ana", "body" to "hola", "senderId" to "u-ana")
        return notificacion(idNoti("Ana"))!!
    }

    /** Types [texto] into the notification's Responder and sends it. */
    private fun responder(n: Notification, texto: String) {
        val accion = n.actions.single { it.title == "Responder" }
        val respuesta = Intent()
        RemoteInput.addResultsToIntent(accion.remoteInputs, respuesta,
            Bundle().apply { putCharSequence(RespuestaNotificacionReceiver.CLAVE_TEXTO, texto) })
        accion.actionIntent.send(app, 0, respuesta)
        idle()
    }

    @Test
    fun laRespuestaVaAlServidorYBorraElHistorial() {
        conUsuario()
        responder(mensajeDeAna(), "ya voy")
        esperar { texto(notificacion(idNoti("Ana"))) == "✓ ya voy" }
        assertEquals(listOf(ServidorWeldania.Mensaje("yo", "u-ana", "ya voy")), ServidorWeldania.mensajes)
        assertNull(historial.getString("u-ana", null))
    }

    @Test
    fun unaRespuestaQueNoSaleAvisaYGuardaElHistorial() {
        val error = "No se pudo enviar. Abre Weldania e inténtalo de nuevo."
        // El servidor no conoce el token.
        responder(mensajeDeAna(), "uno")
        esperar { texto(notificacion(idNoti("Ana"))) == error }
        // Firebase no da el token.
        conUsuario()
        FirebaseMessaging.falla = IllegalStateException("sin Play services")
        responder(mensajeDeAna(), "dos")
        esperar { texto(notificacion(idNoti("Ana"))) == error }
        assertTrue(ServidorWeldania.mensajes.isEmpty())
        assertTrue(historial.getString("u-ana", null)!!.contains("hola"))
        // Sin texto no se manda nada.
        FirebaseMessaging.falla = null
        responder(mensajeDeAna(), "  ")
        assertEquals("hola", texto(notificacion(idNoti("Ana"))))
    }

    @Test
    fun rechazarLaLlamadaQuitaElAvisoYLeAvisaAlServidor() {
        conUsuario()
        push("canal" to "weldania_llamadas", "title" to "Beto")
        notificacion(7777)!!.actions.single { it.title == "Rechazar" }.actionIntent.send()
        idle()
        assertNull(notificacion(7777))
        esperar { ServidorWeldania.rechazos == listOf("yo") }
    }

    @Test
    fun descartarElMensajeBorraElHistorialDelContacto() {
        mensajeDeAna().deleteIntent.send()
        idle()
        assertNull(historial.getString("u-ana", null))
    }
}
