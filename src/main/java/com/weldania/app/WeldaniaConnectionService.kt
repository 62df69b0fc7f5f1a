package com.weldania.app

import android.net.Uri
import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.util.Log

/**
 * Servicio de Telecom que crea la llamada entrante de Weldania para la pantalla de llamada de Android.
 */
class WeldaniaConnectionService : ConnectionService() {

    override fun onCreateIncomingConnection(
        cuentaTelefonica: PhoneAccountHandle?,
        peticion: ConnectionRequest?
    ): Connection {
        val conexion = WeldaniaConnection()

        // No hay número de teléfono: una dirección fija para la pantalla de llamada.
        conexion.setAddress(Uri.parse("weldania:llamada"), TelecomManager.PRESENTATION_ALLOWED)
        conexion.setCallerDisplayName(
            // el nombre viene en los extras de la petición
            peticion?.extras?.getString("nombre") ?: "Weldania",
            TelecomManager.PRESENTATION_ALLOWED
        )

        // Se puede silenciar el micrófono
        conexion.setConnectionCapabilities(
            Connection.CAPABILITY_MUTE
        )

        conexion.setAudioModeIsVoip(true)
        // Only in the ringing state does the system show it as an incoming call.
        conexion.setRinging()

        // Only one call is kept. A new incoming call replaces the previous reference.
        llamadaActual = conexion
        Log.d("Weldania", "ConnectionService: llamada entrante creada")
        return conexion
    }

    /**
     * llamadaActual is not touched when creation fails.
     */
    override fun onCreateIncomingConnectionFailed(
        cuentaTelefonica: PhoneAccountHandle?,
        peticion: ConnectionRequest?
    ) {
        // El teléfono no nos dejó crear la llamada entrante.
        Log.e("Weldania", "ConnectionService: Android RECHAZÓ la llamada entrante")
    }

    companion object {
        /**
         * Shared by everything in the process. WeldaniaConnection clears it on reject and on
         * hang-up.
         */
        var llamadaActual: WeldaniaConnection? = null
    }
}
