package com.weldania.app

import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit

import org.json.JSONObject

/**
 * La ubicación en vivo: manda cada posición al servidor para el mensaje msgId, hasta el momento
 * `hasta` o hasta que la web la para.
 */
class ServicioUbicacion : Service(), LocationListener {

    private val manejador = Handler(Looper.getMainLooper())
    private val terminar = Runnable {
        getSystemService(LocationManager::class.java).removeUpdates(this)
        stopSelf()
    }
    @Volatile
    private var msgId: String? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        msgId = intent?.getStringExtra("msgId")
        val hasta = intent?.getLongExtra("hasta", 0L) ?: 0L
        val aviso = NotificationCompat.Builder(this, WeldaniaMessagingService.CANAL_MENSAJES)
            .setSmallIcon(R.drawable.ic_noti_weldania)
            .setContentTitle("Weldania")
            .setContentText("Compartiendo tu ubicación en vivo")
            .setOngoing(true)
            .setSilent(true)
            .build()
        startForeground(7778, aviso)
        getSystemService(LocationManager::class.java)
            .requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, this)
        // Un pedido nuevo reemplaza al anterior, con su propio final.
        manejador.removeCallbacks(terminar)
        manejador.postDelayed(terminar, hasta - System.currentTimeMillis())
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        manejador.removeCallbacks(terminar)
        getSystemService(LocationManager::class.java).removeUpdates(this)
        super.onDestroy()
    }

    override fun onLocationChanged(posicion: Location) {
        val id = msgId ?: return
        // La red no va en el hilo principal.
        Thread {
            try {
                val token = Tasks.await(FirebaseMessaging.getInstance().token, 5, TimeUnit.SECONDS)
                val conn = URL("https://servidor.example/api/messages/actualizar-ubicacion")
                    .openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json")
                conn.connectTimeout = 8000
                conn.readTimeout = 8000
                conn.doOutput = true
                val cuerpo = JSONObject().put("token", token).put("msgId", id)
                    .put("lat", posicion.latitude).put("lng", posicion.longitude).toString()
                conn.outputStream.use { it.write(cuerpo.toByteArray()) }
                Log.d("Weldania", "Ubicación enviada: el servidor dijo ${conn.responseCode}")
                conn.disconnect()
            } catch (e: Exception) {
                Log.e("Weldania", "No se pudo enviar la ubicación", e)
            }
        }.start()
    }

    companion object {
        /** Arranca la ubicación en vivo para msgId hasta `hasta` (milisegundos de época). */
        fun arrancar(ctx: Context, msgId: String, hasta: Long) {
            val intent = Intent(ctx, ServicioUbicacion::class.java)
                .putExtra("msgId", msgId)
                .putExtra("hasta", hasta)
            ContextCompat.startForegroundService(ctx, intent)
        }

        fun parar(ctx: Context) {
            ctx.stopService(Intent(ctx, ServicioUbicacion::class.java))
        }
    }
}
