package com.weldania.app

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView

import androidx.core.content.ContextCompat

import org.json.JSONObject

/**
 * La pantalla de la app: la web de Weldania en un WebView, con el puente `Weldania`.
 */
class MainActivity : Activity() {

    companion object {
        /** El contexto de la app, para avisarle a la web desde fuera de la pantalla. */
        var contextoApp: Context? = null
        /** Verdadero mientras la pantalla está a la vista. */
        @Volatile
        var appALaVista = false
        /** La cuenta de llamadas de Weldania, registrada en Telecom al arrancar. */
        var cuentaTelefonica: PhoneAccountHandle? = null
    }

    private lateinit var web: WebView
    @Volatile
    private var llamadaEntrante = false
    private var accionPendiente: String? = null

    /** Las acciones de la llamada (contestar / rechazar / colgar) van a la web. */
    private val receptorDeLlamada = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) {
            intent.getStringExtra("accion")?.let { avisarALaWeb(it) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        contextoApp = applicationContext
        leerIntent(intent)
        web = WebView(this)
        web.settings.javaScriptEnabled = true
        // Las llamadas de la web usan el micrófono.
        web.webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(pedido: PermissionRequest) = pedido.grant(pedido.resources)
        }
        web.addJavascriptInterface(PuenteWeldania(this), "Weldania")
        setContentView(web)
        WeldaniaMessagingService.crearCanales(this)
        registrarCuentaTelefonica()
        volverAPedirPermisos()
        ContextCompat.registerReceiver(
            this, receptorDeLlamada, IntentFilter("com.weldania.app.ACCION_LLAMADA"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        web.loadUrl("https://servidor.example/")
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        leerIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        appALaVista = true
    }

    override fun onPause() {
        appALaVista = false
        super.onPause()
    }

    override fun onDestroy() {
        unregisterReceiver(receptorDeLlamada)
        web.destroy()
        super.onDestroy()
    }

    private fun leerIntent(intent: Intent?) {
        llamadaEntrante = intent?.getBooleanExtra("llamadaEntrante", false) == true
        accionPendiente = intent?.getStringExtra("accionPendiente")
    }

    /** Para que la pantalla de llamada del teléfono muestre las llamadas de Weldania. */
    private fun registrarCuentaTelefonica() {
        val cuenta = PhoneAccountHandle(ComponentName(this, WeldaniaConnectionService::class.java), "weldania")
        getSystemService(TelecomManager::class.java).registerPhoneAccount(
            PhoneAccount.builder(cuenta, "Weldania")
                .setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER)
                .build()
        )
        cuentaTelefonica = cuenta
    }

    private fun avisarALaWeb(accion: String) {
        web.evaluateJavascript("accionLlamada(${JSONObject.quote(accion)})", null)
    }

    fun entroPorLlamada(): Boolean = llamadaEntrante

    fun mandarAlFondo() {
        moveTaskToBack(true)
    }

    fun volverAtrasSiEntroPorLlamada() {
        if (llamadaEntrante) mandarAlFondo()
    }

    /** Si se entró por el "Contestar" de la notificación, la web contesta ahora (una vez). */
    fun contestarAhora() {
        if (accionPendiente != "contestar") return
        accionPendiente = null
        avisarALaWeb("contestar")
    }

    fun ponerAltavoz(activado: Boolean) {
        val audio = getSystemService(AudioManager::class.java)
        audio.mode = AudioManager.MODE_IN_COMMUNICATION
        audio.isSpeakerphoneOn = activado
    }

    /** Pide los permisos que faltan: micrófono, ubicación y notificaciones. */
    fun volverAPedirPermisos() {
        val permisos = mutableListOf(
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
        if (Build.VERSION.SDK_INT >= 33) permisos.add(Manifest.permission.POST_NOTIFICATIONS)
        val faltan = permisos.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (faltan.isNotEmpty()) requestPermissions(faltan.toTypedArray(), 1)
    }

    fun actualizarEstadoLlamada(estado: String, nombre: String, foto: String) {
        ServicioLlamada.mostrar(this, estado, nombre, foto)
    }
}
