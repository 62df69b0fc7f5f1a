package com.weldania.app

import android.app.NotificationManager

import com.weldania.servidor.ServidorWeldania

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start (README): MainActivity as Android starts it, here in Robolectric, the host, with the
 * server stand-in; it prints what it did.
 */
@RunWith(RobolectricTestRunner::class)
class Arranque {

    @Test
    fun arrancar() {
        ServidorWeldania.arrancar()
        val actividad = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = shadowOf(Ayuda.webDe(actividad))
        val canales = actividad.getSystemService(NotificationManager::class.java).notificationChannels
        println("Servidor de prueba: https://servidor.example → 127.0.0.1:${System.getProperty("servidor.example.puerto")}")
        println("MainActivity abrió ${web.lastLoadedUrl}")
        println("Puente 'Weldania': ${web.getJavascriptInterface("Weldania")?.javaClass?.name}")
        println("Canales: ${canales.map { it.id }}")
        println("Cuenta telefónica: ${MainActivity.cuentaTelefonica?.componentName?.className}")
    }
}
