package com.weldania.app

import android.app.Notification
import android.telecom.Connection
import android.telecom.TelecomManager

import com.weldania.app.Ayuda.INICIAL
import com.weldania.app.Ayuda.abrir
import com.weldania.app.Ayuda.app
import com.weldania.app.Ayuda.colorDelIcono
import com.weldania.app.Ayuda.esperar
import com.weldania.app.Ayuda.fotoEnCache
import com.weldania.app.Ayuda.idle
import com.weldania.app.Ayuda.notificacion
import com.weldania.app.Ayuda.puenteDe
import com.weldania.app.Ayuda.push
import com.weldania.app.Ayuda.texto
import com.weldania.servidor.ServidorWeldania

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTelecomManager.CallRequestMode

@RunWith(RobolectricTestRunner::class)
class ServicioLlamadaTest {

    @Before
    fun antes() = Ayuda.empezar()

    @Test
    fun cadaPasoDeLaLlamadaSeVeEnLaMismaNotificacionHastaQueSeCancela() {
        val puente = puenteDe(abrir().get())
        val foto = ServidorWeldania.ponerFoto("carla.png", ServidorWeldania.png(64, 0xFF0000))
        puente.estadoLlamada("llamando", "Carla", foto)
        idle()
        // El servicio, como Android lo arranca con el intent que mandó la app.
        val servicio = Robolectric.buildService(ServicioLlamada::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        val n = notificacion(7777)!!
        assertEquals("Carla", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("llamando", texto(n))
        assertEquals(WeldaniaMessagingService.CANAL_LLAMADAS_MUDO, n.channelId)
        assertTrue(n.flags and Notification.FLAG_ONGOING_EVENT != 0)
        esperar { colorDelIcono(notificacion(7777)!!) == 0xFF0000 }

        val sinFoto = "https://servidor.example/fotos/no-hay.png"
        puente.estadoLlamada("en llamada", "Carla", sinFoto)
        idle()
        servicio.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        assertEquals("en llamada", texto(notificacion(7777)))
        esperar { fotoEnCache(sinFoto).exists() }
        assertEquals(INICIAL, colorDelIcono(notificacion(7777)!!))

        puente.cancelarNotificacionLlamada()
        assertNull(notificacion(7777))
        assertEquals(ServicioLlamada::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun cancelarLaLlamadaPorPushCortaLaDeTelecomYQuitaElAviso() {
        abrir().pause()
        shadowOf(app.getSystemService(TelecomManager::class.java)).setCallRequestMode(CallRequestMode.ALLOW_ALL)
        push("canal" to "weldania_llamadas", "title" to "Beto")
        val llamada = WeldaniaConnectionService.llamadaActual!!
        assertNotNull(notificacion(7777))

        push("accion" to "cancelar_llamada")
        assertNull(notificacion(7777))
        assertEquals(Connection.STATE_DISCONNECTED, llamada.state)
        assertNull(WeldaniaConnectionService.llamadaActual)
    }

    @Test
    fun laFotoDeContactoSeGuardaUnDiaYElFaviconQuedaMarcado() {
        val foto = ServidorWeldania.ponerFoto("dani.png", ServidorWeldania.png(64, 0x0000FF))
        assertNotNull(FotoDeContacto.bajar(app, foto))
        ServidorWeldania.borrarTodo()
        assertNotNull(FotoDeContacto.bajar(app, foto))
        fotoEnCache(foto).setLastModified(System.currentTimeMillis() - 86_400_000L)
        assertNull(FotoDeContacto.bajar(app, foto))
        assertEquals(0L, fotoEnCache(foto).length())
        ServidorWeldania.ponerFoto("dani.png", ServidorWeldania.png(64, 0x0000FF))
        assertNull(FotoDeContacto.bajar(app, foto))
    }
}
