package com.weldania.app

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.telecom.Connection
import android.telecom.PhoneAccount
import android.telecom.TelecomManager
import android.webkit.PermissionRequest

import com.google.firebase.messaging.FirebaseMessaging
import com.weldania.app.Ayuda.abrir
import com.weldania.app.Ayuda.app
import com.weldania.app.Ayuda.esperar
import com.weldania.app.Ayuda.idle
import com.weldania.app.Ayuda.notificacion
import com.weldania.app.Ayuda.puenteDe
import com.weldania.app.Ayuda.push
import com.weldania.app.Ayuda.token
import com.weldania.app.Ayuda.webDe
import com.weldania.servidor.ServidorWeldania

import java.time.Duration

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTelecomManager.CallRequestMode

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun antes() = Ayuda.empezar()

    private fun enHilo(llamada: () -> String): String {
        var respuesta = "sin respuesta"
        Thread { respuesta = llamada() }.apply { start(); join() }
        return respuesta
    }

    @Test
    fun arrancaConLaWebElPuenteLosCanalesLaCuentaYLosPermisos() {
        val actividad = abrir().get()
        val web = shadowOf(webDe(actividad))
        assertEquals("https://servidor.example/", web.lastLoadedUrl)
        assertTrue(web.getJavascriptInterface("Weldania") is PuenteWeldania)
        val nm = app.getSystemService(NotificationManager::class.java)
        assertNotNull(nm.getNotificationChannel(WeldaniaMessagingService.CANAL_MENSAJES))
        assertNotNull(nm.getNotificationChannel(WeldaniaMessagingService.CANAL_LLAMADAS))
        val cuenta = app.getSystemService(TelecomManager::class.java).getPhoneAccount(MainActivity.cuentaTelefonica)
        assertTrue(cuenta.hasCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER))
        val pedidos = shadowOf(actividad).lastRequestedPermission.requestedPermissions.toList()
        assertTrue(pedidos.containsAll(listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION)))
        // La web pide el micrófono para la llamada: se le da.
        var dado: Array<String>? = null
        web.webChromeClient.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse("https://servidor.example/")
            override fun getResources() = arrayOf(RESOURCE_AUDIO_CAPTURE)
            override fun grant(recursos: Array<String>) { dado = recursos }
            override fun deny() {}
        })
        assertEquals(listOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE), dado?.toList())
    }

    @Test
    fun usuarioEntroRegistraElTokenYReintentaSiFirebaseFalla() {
        val puente = puenteDe(abrir().get())
        FirebaseMessaging.falla = IllegalStateException("Play services no está listo")
        puente.usuarioEntro("u-1")
        idle()
        assertEquals("u-1", app.getSharedPreferences("weldania", 0).getString("userId", null))
        assertNull(ServidorWeldania.tokens["u-1"])
        FirebaseMessaging.falla = null
        shadowOf(app.mainLooper).idleFor(Duration.ofSeconds(5))
        esperar { ServidorWeldania.tokens["u-1"] == token }
    }

    @Test
    fun laIdentidadDelAparato() {
        val puente = puenteDe(abrir().get())
        val huella = puente.huellaDelAparato()
        assertTrue(huella.startsWith("app-"))
        assertEquals(huella, puente.huellaDelAparato())
        assertTrue(puente.estoyEnLaApp())
        assertEquals(token, enHilo { puente.tokenActual() })
        FirebaseMessaging.falla = IllegalStateException("sin Play services")
        assertEquals("", enHilo { puente.tokenActual() })
    }

    @Test
    fun laPantallaDeLlamadaVuelveAtrasSoloSiEntroPorLlamada() {
        val normal = abrir().get()
        assertFalse(puenteDe(normal).minimizarSiEntroPorLlamada())
        puenteDe(normal).llamadaTerminada()
        idle()
        assertFalse(shadowOf(normal).isTaskMovedToBack)

        val porLlamada = abrir(Intent(app, MainActivity::class.java).putExtra("llamadaEntrante", true)).get()
        assertTrue(puenteDe(porLlamada).minimizarSiEntroPorLlamada())
        idle()
        assertTrue(shadowOf(porLlamada).isTaskMovedToBack)
        val otra = abrir(Intent(app, MainActivity::class.java).putExtra("llamadaEntrante", true)).get()
        puenteDe(otra).llamadaTerminada()
        idle()
        assertTrue(shadowOf(otra).isTaskMovedToBack)
    }

    @Test
    fun altavozPermisosYContestarSinNadaPendiente() {
        val actividad = abrir().get()
        val puente = puenteDe(actividad)
        puente.altavoz(true)
        idle()
        val audio = app.getSystemService(AudioManager::class.java)
        assertTrue(audio.isSpeakerphoneOn)
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        puente.revisarPermisos()
        idle()
        val pedidos = shadowOf(actividad).lastRequestedPermission.requestedPermissions.toList()
        assertFalse(Manifest.permission.RECORD_AUDIO in pedidos)
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in pedidos)

        puente.listoParaContestar()
        idle()
        assertNull(shadowOf(webDe(actividad)).lastEvaluatedJavascript)
    }

    @Test
    fun unaLlamadaLlegaATelecomYSusAccionesALaWeb() {
        val control = abrir()
        control.pause()
        shadowOf(app.getSystemService(TelecomManager::class.java)).setCallRequestMode(CallRequestMode.ALLOW_ALL)
        val web = shadowOf(webDe(control.get()))

        push("canal" to "weldania_llamadas", "title" to "Beto")
        val llamada = WeldaniaConnectionService.llamadaActual!!
        assertEquals(Connection.STATE_RINGING, llamada.state)
        assertEquals("Beto", llamada.callerDisplayName)
        llamada.onAnswer()
        idle()
        assertEquals(Connection.STATE_ACTIVE, llamada.state)
        assertEquals("accionLlamada(\"contestar\")", web.lastEvaluatedJavascript)
        llamada.onDisconnect()
        idle()
        assertEquals("accionLlamada(\"colgar\")", web.lastEvaluatedJavascript)
        assertNull(WeldaniaConnectionService.llamadaActual)

        push("canal" to "weldania_llamadas", "title" to "Beto")
        WeldaniaConnectionService.llamadaActual!!.onReject()
        idle()
        assertEquals("accionLlamada(\"rechazar\")", web.lastEvaluatedJavascript)
        assertNull(WeldaniaConnectionService.llamadaActual)
    }

    @Test
    fun contestarEnLaNotificacionAbreLaAppYLaWebContestaCuandoEstaLista() {
        push("canal" to "weldania_llamadas", "title" to "Beto")
        val contestar = notificacion(7777)!!.actions.first { it.title == "Contestar" }
        contestar.actionIntent.send()
        val abrirApp = shadowOf(app).nextStartedActivity
        val actividad = abrir(abrirApp).get()
        val web = webDe(actividad)
        assertTrue(actividad.entroPorLlamada())
        puenteDe(actividad).listoParaContestar()
        idle()
        assertEquals("accionLlamada(\"contestar\")", shadowOf(web).lastEvaluatedJavascript)
        // Se contesta una sola vez.
        web.evaluateJavascript("otraCosa()", null)
        puenteDe(actividad).listoParaContestar()
        idle()
        assertEquals("otraCosa()", shadowOf(web).lastEvaluatedJavascript)
    }
}
