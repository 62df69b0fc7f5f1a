package com.weldania.app

import android.app.Notification
import android.content.ComponentName
import android.net.Uri
import android.telecom.PhoneAccountHandle

import androidx.core.app.NotificationCompat
import androidx.core.content.pm.ShortcutManagerCompat

import com.weldania.app.Ayuda.INICIAL
import com.weldania.app.Ayuda.app
import com.weldania.app.Ayuda.colorDelIcono
import com.weldania.app.Ayuda.conUsuario
import com.weldania.app.Ayuda.esperar
import com.weldania.app.Ayuda.fotoEnCache
import com.weldania.app.Ayuda.idNoti
import com.weldania.app.Ayuda.nm
import com.weldania.app.Ayuda.notificacion
import com.weldania.app.Ayuda.push
import com.weldania.servidor.ServidorWeldania

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBitmapFactory

@RunWith(RobolectricTestRunner::class)
class WeldaniaMessagingServiceTest {

    @Before
    fun antes() {
        Ayuda.empezar()
        conUsuario()
    }

    @Test
    fun unMensajeEsUnaCharlaConRespuestaYSeConfirmaLaEntrega() {
        val foto = ServidorWeldania.ponerFoto("ana.png", ServidorWeldania.png(64, 0xFF0000))
        push("title" to "Ana", "body" to "hola", "senderId" to "u-ana", "msgId" to "m-1")
        push("title" to "Ana", "body" to "¿estás?", "senderId" to "u-ana", "msgId" to "m-2",
            "icon" to foto, "tono" to "noti_beep.mp3")
        // Both pushes from the same sender end up in the one notification found under the id Ayuda
        // gives for "Ana".
        val n = notificacion(idNoti("Ana"))!!
        // The channel id comes from the tone: "noti_beep.mp3" has its dot turned into an
        // underscore and gets the message prefix.
        assertEquals("weldania_msg_noti_beep_mp3", n.channelId)
        val charla = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n)!!
        assertEquals(listOf("hola", "¿estás?"), charla.messages.map { it.text.toString() })
        assertEquals("Ana", charla.messages.last().person!!.name)
        // Red, the color of the photo downloaded from the icon URL in the second push.
        assertEquals(0xFF0000, colorDelIcono(n))
        // The shortcut id is the fixed contact prefix followed by the senderId "u-ana".
        assertEquals("weldania_contacto_u-ana", n.shortcutId)
        assertTrue(ShortcutManagerCompat.getDynamicShortcuts(app).any { it.id == "weldania_contacto_u-ana" })
        assertNotNull(n.deleteIntent)
        val responder = n.actions.single()
        assertEquals("Responder", responder.title)
        assertEquals(RespuestaNotificacionReceiver.CLAVE_TEXTO, responder.remoteInputs.single().resultKey)
        // Confirmations travel over HTTP off the main thread, so the test waits for both msgIds.
        esperar { ServidorWeldania.entregados.containsAll(listOf("m-1", "m-2")) }
    }

    @Test
    fun unaLlamadaEsUnAvisoAPantallaCompletaSalvoConLaAppALaVista() {
        MainActivity.appALaVista = true
        // While appALaVista is true, a call push posts nothing under id 7777.
        push("canal" to "weldania_llamadas", "title" to "Beto", "msgId" to "m-llamada")
        assertNull(notificacion(7777))

        MainActivity.appALaVista = false
        MainActivity.cuentaTelefonica = PhoneAccountHandle(ComponentName(app, WeldaniaConnectionService::class.java), "weldania")
        push("canal" to "weldania_llamadas", "title" to "Beto", "msgId" to "m-llamada")
        val n = notificacion(7777)!!
        // La pantalla de llamada ya suena: el aviso va callado.
        assertEquals(WeldaniaMessagingService.CANAL_LLAMADAS_MUDO, n.channelId)
        assertEquals(Notification.CATEGORY_CALL, n.category)
        assertNotNull(n.fullScreenIntent)
        assertEquals(listOf("Contestar", "Rechazar"), n.actions.map { it.title.toString() })
        // No icon was sent, so the notification shows the initial.
        assertEquals(INICIAL, colorDelIcono(n))
        // Las llamadas no se confirman.
        Thread.sleep(300)
        assertFalse("m-llamada" in ServidorWeldania.entregados)
    }

    @Test
    fun unTokenNuevoSeMandaSoloSiHayUsuario() {
        val servicio = Robolectric.buildService(WeldaniaMessagingService::class.java).create().get()
        // No userId is stored yet, so this token must never reach the server.
        servicio.onNewToken("token-sin-usuario")
        // commit() writes synchronously, so the next onNewToken already sees user u-9.
        app.getSharedPreferences("weldania", 0).edit().putString("userId", "u-9").commit()
        servicio.onNewToken("token-nuevo")
        esperar { ServidorWeldania.tokens["u-9"] == "token-nuevo" }
        assertFalse("token-sin-usuario" in ServidorWeldania.tokens.values)
    }

    @Test
    fun elHistorialGuardaSeisLineasDeLasUltimasDosHoras() {
        val prefs = app.getSharedPreferences("weldania_historial", 0)
        // One millisecond past two hours old, so it is pruned; the one-hour-old entry below is
        // kept.
        val vieja = JSONObject().put("texto", "vieja").put("cuando", System.currentTimeMillis() - 2 * 3600_000L - 1)
        val reciente = JSONObject().put("texto", "reciente").put("cuando", System.currentTimeMillis() - 3600_000L)
        prefs.edit().putString("c", JSONArray().put(vieja).put(reciente).toString()).commit()
        assertEquals(listOf("reciente", "1"), WeldaniaMessagingService.agregarAlHistorial(app, "c", "1").map { it.first })
        (2..6).forEach { WeldaniaMessagingService.agregarAlHistorial(app, "c", "$it") }
        assertEquals(listOf("2", "3", "4", "5", "6", "7"),
            WeldaniaMessagingService.agregarAlHistorial(app, "c", "7").map { it.first })

        // When the stored value does not parse as JSON, the history restarts with only the new
        // line.
        prefs.edit().putString("c", "{no es json").commit()
        assertEquals(listOf("nueva"), WeldaniaMessagingService.agregarAlHistorial(app, "c", "nueva").map { it.first })
    }

    @Test
    fun cadaTonoConocidoTieneSuCanalYLosDemasVanAlDeSiempre() {
        // A known call tone gets its own channel, whose sound is the raw resource with the same
        // name.
        val canal = WeldaniaMessagingService.canalParaTono(app, true, "ring_nana.mp3")
        assertEquals("weldania_call_ring_nana_mp3", canal)
        assertEquals(
            Uri.parse("android.resource://com.weldania.app/${R.raw.ring_nana}"),
            nm.getNotificationChannel(canal).sound
        )
        // An unknown message tone falls back to the message channel, and a call with no tone falls
        // back to the calls channel.
        assertEquals(WeldaniaMessagingService.CANAL_MENSAJES, WeldaniaMessagingService.canalParaTono(app, false, "otro.mp3"))
        assertEquals(WeldaniaMessagingService.CANAL_LLAMADAS, WeldaniaMessagingService.canalParaTono(app, true, null))
    }

    @Test
    fun laFotoSeGuardaEnCache() {
        // Pushes a notification for Caro with the given icon URL and returns the color of the icon
        // it ends up showing.
        fun color(foto: String): Int {
            push("title" to "Caro", "icon" to foto)
            return colorDelIcono(notificacion(idNoti("Caro"))!!)
        }
        // Two days before now, used to age cached copies.
        val viejo = System.currentTimeMillis() - 2 * 86_400_000L

        // Bajada una vez, sirve mientras está fresca aunque el servidor ya no la tenga.
        val fresca = ServidorWeldania.ponerFoto("caro.png", ServidorWeldania.png(64, 0xFF0000))
        assertEquals(0xFF0000, color(fresca))
        // Clears the server's photos, so a red icon afterwards can only come from the cache.
        ServidorWeldania.borrarTodo()
        assertEquals(0xFF0000, color(fresca))
        // Vieja, se vuelve a pedir; la que redirige al favicon deja el archivo vacío y la inicial.
        fotoEnCache(fresca).setLastModified(viejo)
        assertEquals(INICIAL, color(fresca))
        assertEquals(0L, fotoEnCache(fresca).length())
        // Con versión, la copia vale siempre.
        val conVersion = "https://servidor.example/fotos/caro.png?v=2"
        // This URL was never downloaded, so its cache folder may not exist yet. The blue copy is
        // written directly, and the server never holds it.
        fotoEnCache(conVersion).parentFile!!.mkdirs()
        fotoEnCache(conVersion).writeBytes(ServidorWeldania.png(64, 0x0000FF))
        fotoEnCache(conVersion).setLastModified(viejo)
        assertEquals(0x0000FF, color(conVersion))
        // Una copia que no se decodifica se vuelve a bajar.
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        val rota = ServidorWeldania.ponerFoto("rota.png", ServidorWeldania.png(64, 0x00FF00))
        fotoEnCache(rota).writeBytes(byteArrayOf(1, 2, 3))
        // Green shows the broken copy was replaced by the server's photo.
        assertEquals(0x00FF00, color(rota))
    }
}
