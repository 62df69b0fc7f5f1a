package com.weldania.app

import android.Manifest
import android.location.Location
import android.location.LocationManager

import com.weldania.app.Ayuda.abrir
import com.weldania.app.Ayuda.app
import com.weldania.app.Ayuda.conUsuario
import com.weldania.app.Ayuda.esperar
import com.weldania.app.Ayuda.idle
import com.weldania.app.Ayuda.puenteDe
import com.weldania.servidor.ServidorWeldania

import java.time.Duration

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServicioUbicacionTest {

    /**
     * A getter rather than a stored value, so each use shadows the LocationManager the app holds
     * at that moment.
     */
    private val gps get() = shadowOf(app.getSystemService(LocationManager::class.java))

    @Before
    fun antes() {
        Ayuda.empezar()
        conUsuario()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    /**
     * Builds a GPS fix stamped with the current time.
     */
    private fun posicion(lat: Double, lng: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat
        longitude = lng
        time = System.currentTimeMillis()
    }

    /** compartirUbicacion, then the service as Android starts it from the intent that arrancar sent. */
    private fun compartir(msgId: String, enMs: Long) =
        assertTrue(puenteDe(abrir().get()).compartirUbicacion(msgId, "${System.currentTimeMillis() + enMs}")).let {
            // The next started service is the intent that compartirUbicacion sent. It is run
            // through create and one start command with flags 0 and startId 1.
            Robolectric.buildService(ServicioUbicacion::class.java, shadowOf(app).nextStartedService)
                .create().startCommand(0, 1)
        }

    @Test
    fun cadaPosicionLlegaAlServidorParaEseMensaje() {
        compartir("m-mapa", 60_000)
        gps.simulateLocation(posicion(-34.6, -58.4))
        gps.simulateLocation(posicion(-34.7, -58.5))
        // Compared as a set, so the two posts may reach the server in either order.
        esperar { ServidorWeldania.posiciones["m-mapa"]?.toSet() == setOf(-34.6 to -58.4, -34.7 to -58.5) }
    }

    @Test
    fun pasadoHastaSeParaSolo() {
        // The limit is only one second ahead.
        val servicio = compartir("m-corto", 1_000)
        // Idling the main looper for one second moves the clock past that limit.
        shadowOf(app.mainLooper).idleFor(Duration.ofSeconds(1))
        assertTrue(shadowOf(servicio.get()).isStoppedBySelf)
        gps.simulateLocation(posicion(1.0, 2.0))
        idle()
        // Gives the server's threads time to record any stray post before the absence is asserted.
        Thread.sleep(300)
        assertNull(ServidorWeldania.posiciones["m-corto"])
    }

    @Test
    fun dejarDeCompartirLaParaYUnHastaQueNoEsNumeroNoArranca() {
        val servicio = compartir("m-parar", 60_000)
        val puente = puenteDe(abrir().get())
        puente.dejarDeCompartirUbicacion()
        assertEquals(ServicioUbicacion::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // destroy() runs the service's teardown, and only after that is the GPS listener list
        // expected to be empty.
        servicio.destroy()
        assertTrue(gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty())

        // A limit that is not a number makes compartirUbicacion return false before any service is
        // started.
        assertFalse(puente.compartirUbicacion("m-mal", "mañana"))
        assertNull(shadowOf(app).nextStartedService)
    }
}
