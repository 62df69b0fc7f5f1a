/*
 * Telecom connection for one incoming call: answering keeps it and marks it active, while
 * rejecting or hanging up disconnects it, destroys it and clears
 * WeldaniaConnectionService.llamadaActual. Each action is then broadcast to the app as a string.
 */
package com.weldania.app

import android.content.Intent
import android.telecom.Connection
import android.telecom.DisconnectCause
import android.util.Log

/** La llamada de Android (la clase Connection de Telecom). */
class WeldaniaConnection : Connection() {

    override fun onAnswer() {
        Log.d("Weldania", "ConnectionService: el usuario contestó")
        setActive()
        avisarALaWeb("contestar")
    }

    override fun onReject() {
        Log.d("Weldania", "ConnectionService: el usuario rechazó")
        setDisconnected(DisconnectCause(DisconnectCause.REJECTED))
        destroy()
        // Cleared right after destroy so the shared field does not keep pointing at a finished
        // call.
        WeldaniaConnectionService.llamadaActual = null
        avisarALaWeb("rechazar")
    }

    override fun onDisconnect() {
        Log.d("Weldania", "ConnectionService: se colgó")
        setDisconnected(DisconnectCause(DisconnectCause.LOCAL))
        destroy()
        WeldaniaConnectionService.llamadaActual = null
        avisarALaWeb("colgar")
    }

    /** Le pasa la acción a la web con un broadcast dentro de la app. */
    private fun avisarALaWeb(accion: String) {
        val intent = Intent("com.weldania.app.ACCION_LLAMADA").apply {
            putExtra("accion", accion)
            setPackage("com.weldania.app")
        }
        // setPackage limits delivery to this app; when contextoApp is null nothing is sent and
        // nothing is logged.
        MainActivity.contextoApp?.sendBroadcast(intent)
    }
}
