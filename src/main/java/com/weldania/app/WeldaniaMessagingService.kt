package com.weldania.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Typeface
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.telecom.TelecomManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import androidx.core.content.LocusIdCompat
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Recibe las notificaciones aunque la app esté cerrada. Acá se construye la
 * notificación con estilo de mensajería para que salga el avatar del
 * contacto en vez de un aviso genérico.
 */
class WeldaniaMessagingService : FirebaseMessagingService() {

    companion object {
        /**
         * Los canales de notificación de Android no dejan cambiar el sonido
         * una vez creados: para otro sonido hace falta un canal con otro ID.
         */
        const val CANAL_MENSAJES = "weldania_mensajes"
        /** Las llamadas llevan sonido propio. */
        const val CANAL_LLAMADAS = "weldania_llamadas"

        /**
         * El timbre lo pone la pantalla de llamada. El sonido de esta
         * notificación no se escucha: se apaga en el canal.
         */
        const val CANAL_LLAMADAS_MUDO = "weldania_llamada_muda"

        /**
         * Los tonos que trae la APK, por el nombre de archivo que manda el
         * servidor en `tono`.
         */
        val TONOS_LLAMADA = mapOf(
            "ring_iphone.mp3" to R.raw.ring_iphone,
            "ring_nana.mp3" to R.raw.ring_nana,
            "ring_senorita_daniele.mp3" to R.raw.ring_senorita_daniele,
            "ring_tono_de_llamada.mp3" to R.raw.ring_tono_de_llamada,
        )
        val TONOS_NOTIFICACION = mapOf(
            "noti_beep.mp3" to R.raw.noti_beep,
            "noti_crystal_lg.mp3" to R.raw.noti_crystal_lg,
            "noti_tonito_mensaje.mp3" to R.raw.noti_tonito_mensaje,
            "noti_tono_mensaje.mp3" to R.raw.noti_tono_mensaje,
        )

        /**
         * Cuánto tiempo se piensa que un contacto sigue en la misma charla.
         * Pasado esto las líneas viejas del historial se descartan.
         */
        private const val VENCE_HISTORIAL = 2L * 60 * 60 * 1000
        /** Máximo de líneas que se guardan por contacto. */
        private const val TOPE_HISTORIAL = 6

        /**
         * Le pide el token a Firebase y lo manda a /api/fcm/registrar.
         */
        fun registrarToken(userId: String, intento: Int = 1) {
            Log.d("Weldania", "Pidiéndole el token a Firebase (intento $intento) para el usuario $userId")
            FirebaseMessaging.getInstance().token.addOnCompleteListener { tarea ->
                if (!tarea.isSuccessful) {
                    Log.e("Weldania", "Firebase NO dio el token (intento $intento)", tarea.exception)
                    // A veces Play Services tarda en estar listo: se reintenta
                    // a los 5, 10, 15 y 20 s.
                    if (intento < 5) {
                        // Posting to the main looper lets the retry be scheduled from whatever
                        // thread the listener ran on.
                        Handler(Looper.getMainLooper()).postDelayed(
                            { registrarToken(userId, intento + 1) },
                            intento * 5_000L
                        )
                    }
                    return@addOnCompleteListener
                }
                val token = tarea.result
                // Only the first 20 characters of the token go to the log.
                Log.d("Weldania", "Token recibido: ${token.take(20)}...")
                enviarTokenAlServidor(token, userId)
            }
        }

        /**
         * Guarda la última línea de la charla con un contacto y devuelve
         * todas las que siguen vivas, de la más vieja a la más nueva. Ese
         * historial le da a la notificación la pinta de bandeja de entrada.
         */
        fun agregarAlHistorial(
            ctx: Context,
            idContacto: String,
            texto: String
        ): List<Pair<String, Long>> {
            val prefs = ctx.getSharedPreferences("weldania_historial", Context.MODE_PRIVATE)
            val vivos = mutableListOf<Pair<String, Long>>()
            val ahora = System.currentTimeMillis()
            try {
                val txt = prefs.getString(idContacto, null)
                if (txt != null) {
                    val arr = JSONArray(txt)
                    for (i in 0 until arr.length()) {
                        val o = arr.getJSONObject(i)
                        val cuando = o.getLong("cuando")
                        // A line is kept only while it is under 7,200,000 ms old (2 × 60 × 60 ×
                        // 1000). Expired lines are dropped on read and are never written back.
                        if (ahora - cuando < VENCE_HISTORIAL) {
                            vivos.add(o.getString("texto") to cuando)
                        }
                    }
                }
            } catch (e: Exception) {
                Log.w("Weldania", "Historial ilegible, se empieza de cero")
            }
            vivos.add(texto to ahora)
            // New lines are appended last and trimming drops from the front. With a cap of 6, a
            // seventh line pushes out the oldest.
            while (vivos.size > TOPE_HISTORIAL) vivos.removeAt(0)
            try {
                val arr = JSONArray()
                vivos.forEach { (t, c) -> arr.put(JSONObject().put("texto", t).put("cuando", c)) }
                // apply() writes in the background. The returned list does not depend on the write
                // succeeding.
                prefs.edit().putString(idContacto, arr.toString()).apply()
            } catch (e: Exception) {
                Log.w("Weldania", "No se pudo guardar el historial")
            }
            return vivos
        }

        /** Borra el historial guardado de un contacto. */
        fun borrarHistorial(ctx: Context, idContacto: String) {
            ctx.getSharedPreferences("weldania_historial", Context.MODE_PRIVATE)
                .edit().remove(idContacto).apply()
        }

        /**
         * Resuelve qué canal de notificación usa este aviso.
         *
         * Android no deja cambiar el sonido de un canal que ya creó, así que
         * cada tono de la APK tiene su propio canal: se crea la primera vez
         * que llega un aviso con ese tono. Un tono que no reconocemos, o
         * ninguno, vuelve al canal de siempre.
         */
        fun canalParaTono(ctx: Context, esLlamada: Boolean, archivo: String?): String {
            val base = if (esLlamada) CANAL_LLAMADAS else CANAL_MENSAJES
            if (archivo.isNullOrBlank()) return base
            val tonos = if (esLlamada) TONOS_LLAMADA else TONOS_NOTIFICACION
            // A file name missing from the map falls back to the base channel, so the server can
            // only pick tones that are listed in these maps.
            val raw = tonos[archivo] ?: return base

            // Every character that is not a lowercase letter or a digit becomes "_". For example,
            // "ring_nana.mp3" gives the channel id "weldania_call_ring_nana_mp3".
            val suf = archivo.replace(Regex("[^a-z0-9]"), "_")
            val id = (if (esLlamada) "weldania_call_" else "weldania_msg_") + suf
            // Below O there are no channels. The id is still returned because
            // NotificationCompat.Builder takes a channel id, and it goes unused on those versions.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return id

            val nm = ctx.getSystemService(NotificationManager::class.java)
            // The channel is built only when the id does not exist yet. Android keeps an existing
            // channel's sound and vibration, so edits to this block reach only devices that have
            // never created this id.
            if (nm.getNotificationChannel(id) == null) {
                val sonido = Uri.parse("android.resource://${ctx.packageName}/$raw")
                val canal = NotificationChannel(
                    id,
                    // Así aparece en los ajustes del teléfono
                    (if (esLlamada) "Llamadas · " else "Mensajes · ") +
                        archivo.removeSuffix(".mp3"),
                    NotificationManager.IMPORTANCE_HIGH
                )
                canal.setSound(
                    sonido,
                    AudioAttributes.Builder()
                        .setUsage(
                            if (esLlamada) AudioAttributes.USAGE_NOTIFICATION_RINGTONE
                            else AudioAttributes.USAGE_NOTIFICATION
                        )
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
                canal.enableVibration(true)
                if (esLlamada) {
                    canal.vibrationPattern = longArrayOf(0, 1000, 800, 1000, 800)
                    canal.setBypassDnd(true)
                }
                nm.createNotificationChannel(canal)
            }
            return id
        }

        /**
         * Canal sin sonido ni vibración para el aviso visual de una llamada
         * entrante: el timbre lo pone la pantalla de llamada, así el celular
         * no suena dos veces. La importancia ALTA es lo que permite mostrar
         * la notificación a pantalla completa.
         */
        fun crearCanalLlamadaMudo(ctx: Context) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            val nm = ctx.getSystemService(NotificationManager::class.java)
            if (nm.getNotificationChannel(CANAL_LLAMADAS_MUDO) != null) return
            val canal = NotificationChannel(
                CANAL_LLAMADAS_MUDO,
                "Aviso de llamada",
                NotificationManager.IMPORTANCE_HIGH
            )
            canal.description = "El aviso visual de una llamada entrante. El timbre lo pone la pantalla de llamada."
            canal.setSound(null, null)
            canal.enableVibration(false)
            canal.setBypassDnd(true)
            nm.createNotificationChannel(canal)
        }

        fun crearCanales(ctx: Context) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            val nm = ctx.getSystemService(NotificationManager::class.java)

            val mensajes = NotificationChannel(
                CANAL_MENSAJES,
                "Mensajes",
                NotificationManager.IMPORTANCE_HIGH
            )
            mensajes.description = "Mensajes nuevos de tus contactos"
            mensajes.enableVibration(true)
            nm.createNotificationChannel(mensajes)

            val llamadas = NotificationChannel(
                CANAL_LLAMADAS,
                "Llamadas",
                NotificationManager.IMPORTANCE_HIGH
            )
            llamadas.description = "Llamadas entrantes"
            llamadas.setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            llamadas.enableVibration(true)
            llamadas.vibrationPattern = longArrayOf(0, 1000, 800, 1000, 800)
            llamadas.setBypassDnd(true)
            nm.createNotificationChannel(llamadas)
        }

        fun enviarTokenAlServidor(token: String, userId: String) {
            // Network calls are not allowed on the main thread, so the request runs on a new
            // thread and its failures are only logged.
            Thread {
                try {
                    val url = URL("https://servidor.example/api/fcm/registrar")
                    val conn = url.openConnection() as HttpURLConnection
                    conn.requestMethod = "POST"
                    conn.setRequestProperty("Content-Type", "application/json")
                    conn.doOutput = true
                    val cuerpo = JSONObject().put("userId", userId).put("token", token).toString()
                    // toByteArray() encodes the JSON as UTF-8.
                    conn.outputStream.use { it.write(cuerpo.toByteArray()) }
                    Log.d("Weldania", "Token enviado, el servidor respondió ${conn.responseCode}")
                    conn.disconnect()
                } catch (e: Exception) {
                    Log.e("Weldania", "No se pudo registrar el token", e)
                }
            }.start()
        }
    }

    /**
     * Publica un contacto como atajo dinámico de conversación, para que el
     * sistema lo asocie con sus notificaciones.
     */
    object AtajosDeContacto {
        fun publicarAtajoDelContacto(
            ctx: Context,
            idAtajo: String,
            nombre: String,
            foto: Bitmap,
            quien: Person
        ) {
            try {
                val abrir = Intent(ctx, MainActivity::class.java).apply {
                    action = Intent.ACTION_VIEW
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                }
                // Long-lived, the conversation category and a Person are what the system looks for
                // before treating the shortcut as a conversation.
                val atajo = ShortcutInfoCompat.Builder(ctx, idAtajo)
                    .setShortLabel(nombre)
                    .setLongLabel(nombre)
                    .setIcon(IconCompat.createWithBitmap(foto))
                    .setIntent(abrir)
                    .setLongLived(true)
                    .setPerson(quien)
                    .setCategories(setOf("android.shortcut.conversation"))
                    .build()
                // A failure here is only logged, and the notification is still posted without a
                // working shortcut link.
                ShortcutManagerCompat.pushDynamicShortcut(ctx, atajo)
            } catch (e: Exception) {
                Log.w("Weldania", "No se pudo publicar el atajo: ${e.message}")
            }
        }

    }

    /**
     * Le avisa al sistema que entró una llamada, con la cuenta de llamadas
     * que MainActivity ya tiene registrada.
     */
    private fun avisarLlamadaEntranteAlSistema(deQuien: String) {
        try {
            val cuenta = MainActivity.cuentaTelefonica ?: run {
                Log.w("Weldania", "Todavía no hay cuenta telefónica registrada")
                return
            }
            val tel = getSystemService(TelecomManager::class.java)

            // La dirección es fija; el nombre de quien llama va aparte.
            val extras = Bundle().apply {
                putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS,
                    Uri.parse("weldania:llamada"))
                putString("nombre", deQuien)
            }
            tel.addNewIncomingCall(cuenta, extras)
            Log.d("Weldania", "Llamada entrante avisada al sistema: $deQuien")
        } catch (e: Exception) {
            Log.e("Weldania", "No se pudo avisar la llamada al sistema", e)
        }
    }

    // ── Avatar del contacto ──────────────────────────────────────────────────
    private fun archivoDeCache(direccion: String): File {
        val dir = File(cacheDir, "avatares")
        if (!dir.exists()) dir.mkdirs()
        // El hash de la dirección sirve de nombre de archivo.
        return File(dir, (direccion.hashCode() and 0x7fffffff).toString())
    }

    /**
     * Baja la foto de perfil del contacto para ponérsela a la notificación.
     * Si no aparece, devuelve null y se usa un avatar con la inicial.
     *
     * La foto se guarda en la caché: un archivo vacío quiere decir que el
     * contacto no tiene foto.
     */
    private fun bajarFoto(direccion: String?): Bitmap? {
        if (direccion.isNullOrBlank()) return null
        val archivo = archivoDeCache(direccion)
        // Las fotos con versión (?v=…) cambian de dirección cuando cambian:
        // esa copia vale siempre. El resto se vuelve a bajar pasado un día.
        val tieneVersion = "?v=" in direccion
        // A copy without "?v=" is reused only while younger than 86,400,000 ms (one day).
        if (archivo.exists() && (tieneVersion || System.currentTimeMillis() - archivo.lastModified() < 86_400_000L)) {
            // An empty file is the cached "no photo" answer. It returns null without touching the
            // network.
            if (archivo.length() == 0L) return null
            // If the cached file does not decode, the code falls through and downloads the photo
            // again.
            BitmapFactory.decodeFile(archivo.absolutePath)?.let { return it }
        }

        return try {
            val inicio = System.currentTimeMillis()
            val conn = (URL(direccion).openConnection() as HttpURLConnection).apply {
                // Both timeouts are 2.5 s, so a slow photo server delays the notification by about
                // 5 s at most before the initial avatar is used.
                connectTimeout = 2500
                readTimeout = 2500
                instanceFollowRedirects = true
            }
            // An error status or a timeout throws here: the connection is closed before the catch.
            val bytes = try {
                conn.inputStream.use { it.readBytes() }
            } catch (e: Exception) {
                conn.disconnect()
                throw e
            }
            Log.d("Weldania", "La foto tardó ${System.currentTimeMillis() - inicio} ms")
            // conn.url is read after the body has been fully read. By then redirects have been
            // followed, so it holds the final address and not the one requested.
            val direccionFinal = conn.url.toString()
            conn.disconnect()
            // Si la dirección terminó en el favicon, el contacto no tiene
            // foto: se guarda vacío en vez de usarlo como avatar.
            if (direccionFinal.endsWith("favicon.png")) {
                archivo.writeBytes(ByteArray(0))
                null
            } else {
                // The bytes are cached even before they are known to decode. Bytes that don't
                // decode return null here, then are downloaded again next time because decodeFile
                // fails.
                archivo.writeBytes(bytes)
                // Se decodifica de estos bytes, que ya están en memoria.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            }
        } catch (e: Exception) {
            Log.w("Weldania", "No se pudo bajar la foto: ${e.message}")
            null
        }
    }

    private fun confirmarEntrega(idMensaje: String) {
        // Messages without msgId arrive here as "", and no confirmation is sent for them.
        if (idMensaje.isBlank()) return
        Thread {
            try {
                // El token identifica al teléfono ante el servidor. Si no
                // llega en 5 s, no se confirma.
                val token = Tasks.await(
                    FirebaseMessaging.getInstance().token,
                    5, TimeUnit.SECONDS
                )
                val conn = (URL("https://servidor.example/api/messages/confirmar-entrega")
                    .openConnection() as HttpURLConnection).apply {
                        requestMethod = "POST"
                        setRequestProperty("Content-Type", "application/json")
                        connectTimeout = 8000
                        readTimeout = 8000
                        doOutput = true
                    }
                val cuerpo = JSONObject().put("token", token).put("msgId", idMensaje).toString()
                conn.outputStream.use { it.write(cuerpo.toByteArray()) }
                // Reading responseCode is what sends the request and waits for the server's
                // answer.
                Log.d("Weldania", "Entrega confirmada del mensaje $idMensaje: el servidor dijo ${conn.responseCode}")
                conn.disconnect()
            } catch (e: Exception) {
                Log.e("Weldania", "No se pudo confirmar la entrega de $idMensaje", e)
            }
        }.start()
    }

    /**
     * Avatar con la inicial del nombre si no hay foto: la letra bien grande,
     * en blanco sobre un cuadrado de color.
     */
    private fun avatarConInicial(nombre: String): Bitmap {
        val lado = 256
        val bmp = Bitmap.createBitmap(lado, lado, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val fondo = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF22C98A.toInt() }
        c.drawRect(0f, 0f, lado.toFloat(), lado.toFloat(), fondo)

        // A blank or empty name yields "?".
        val inicial = nombre.trim().firstOrNull()?.uppercaseChar()?.toString() ?: "?"
        val texto = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFFFFFFF.toInt()
            textSize = lado * 0.5f
            textAlign = Paint.Align.CENTER
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        val metricas = texto.fontMetrics
        // Moving the baseline by half of (descent + ascent) centers the glyph vertically. With
        // ascent -100 and descent 30, the baseline lands at 128 + 35 = 163.
        c.drawText(inicial, lado / 2f, lado / 2f - (metricas.descent + metricas.ascent) / 2f, texto)
        return bmp
    }

    private fun recortarEnCirculo(origen: Bitmap): Bitmap {
        val lado = minOf(origen.width, origen.height)
        val cuadrado = Bitmap.createBitmap(
            origen,
            (origen.width - lado) / 2,
            (origen.height - lado) / 2,
            lado,
            lado
        )
        val salida = Bitmap.createBitmap(lado, lado, Bitmap.Config.ARGB_8888)
        val c = Canvas(salida)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        c.drawCircle(lado / 2f, lado / 2f, lado / 2f, paint)
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        c.drawBitmap(cuadrado, 0f, 0f, paint)
        return salida
    }

    private fun botonDeLlamadaDesdeElServicio(
        codigo: Int,
        texto: String,
        accion: String,
        icono: Int
    ): NotificationCompat.Action {
        // setPackage restricts the broadcast to this app's own receivers.
        val intentAccion = Intent("com.weldania.app.ACCION_LLAMADA").apply {
            setPackage(packageName)
            putExtra("accion", accion)
        }
        // Contestar tiene que llevar al usuario adentro de la app (la pantalla
        // de la llamada vive ahí).
        if (accion == "contestar") {
            val abrir = Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("llamadaEntrante", true)
                putExtra("accionPendiente", "contestar")
            }
            // The request code is codigo + 7790, so Contestar with codigo 2 uses 7792, apart from
            // the fixed 7795 used for Rechazar.
            val pi = PendingIntent.getActivity(
                this, codigo + 7790, abrir,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            return NotificationCompat.Action.Builder(icono, texto, pi).build()
        }
        val pi = PendingIntent.getBroadcast(
            this, codigo + 7790, intentAccion,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Action.Builder(icono, texto, pi).build()
    }

    override fun onNewToken(token: String) {
        // Without a saved userId the new token is not sent anywhere.
        val userId = getSharedPreferences("weldania", MODE_PRIVATE).getString("userId", null) ?: return
        enviarTokenAlServidor(token, userId)
    }

    override fun onMessageReceived(mensaje: RemoteMessage) {
        // El servidor avisa que la llamada se canceló: se para el servicio
        // de la llamada.
        if (mensaje.data["accion"] == "cancelar_llamada") {
            ServicioLlamada.parar(this)
            Log.d("Weldania", "Llamada cancelada: se quita la notificación")
            return
        }

        // El título y el texto vienen en los datos o, si no, en la
        // notificación; la notificación la armamos nosotros.
        val title = mensaje.data["title"]
            ?: mensaje.notification?.title ?: "Weldania"
        val body = mensaje.data["body"]
            ?: mensaje.notification?.body ?: ""
        val ctx = this
        // This runs on every message. For channels that already exist, createNotificationChannel
        // only updates name and description, so the sound and vibration set here count once per
        // install.
        crearCanales(ctx)
        // Only the exact value "weldania_llamadas" marks a call. Anything else, including a missing
        // key, is treated as a message.
        val esLlamada = mensaje.data["canal"] == "weldania_llamadas"

        // Avisamos al servidor que el mensaje ya llegó al teléfono (las
        // llamadas no se confirman).
        if (!esLlamada) confirmarEntrega(mensaje.data["msgId"] ?: "")

        // Tocar la notificación abre la app; si es una llamada, se lo indica.
        val abrirApp = Intent(ctx, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_NEW_TASK
            if (esLlamada) putExtra("llamadaEntrante", true)
        }
        // requestCode distinto para no pisarse con el del mensaje.
        val pendingIntent = PendingIntent.getActivity(
            ctx, if (esLlamada) 7777 else 0, abrirApp,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        crearCanalLlamadaMudo(ctx)
        // A call that goes to the phone's call screen, which rings, is shown on the silent channel
        // so the phone doesn't ring twice.
        val canal = if (esLlamada && MainActivity.cuentaTelefonica != null) CANAL_LLAMADAS_MUDO else canalParaTono(
            ctx,
            esLlamada,
            mensaje.data["tono"]
        )
        Log.d("Weldania", "tono recibido='${mensaje.data["tono"]}' canal elegido='$canal'")
        Log.d("Weldania", "Llegó una notificación. canal='$canal' esLlamada=$esLlamada datos=${mensaje.data}")
        val builder = NotificationCompat.Builder(ctx, canal)
            .setSmallIcon(if (esLlamada) android.R.drawable.sym_action_call else R.drawable.ic_noti_weldania)
            .setColor(0xFF22C98A.toInt())
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
            // Si se actualiza la misma notificación, solo avisa la primera vez.
            .setOnlyAlertOnce(true)

        val senderId = mensaje.data["senderId"]

        if (!esLlamada) {
            // --- La tarjeta de la charla, con las líneas recientes del contacto ---
            val ultimaLinea = mensaje.data["texto"] ?: body

            var foto = bajarFoto(mensaje.data["icon"])
            if (foto == null) foto = avatarConInicial(title)

            val quien = Person.Builder()
                .setName(title)
                .setIcon(IconCompat.createWithBitmap(foto))
                .build()
            val yo = Person.Builder().setName("Yo").build()
            // The same key stores the history and is used for the delete intent, so both must fall
            // back to the title in the same way.
            val idContacto = senderId ?: title
            // Un contacto se identifica por su id de usuario; si falta, por
            // el nombre. Cada línea va guardada con su hora para saber al
            // leer si la charla viene del mismo rato.
            val lineas = agregarAlHistorial(ctx, idContacto, ultimaLinea)
            val charla = NotificationCompat.MessagingStyle(yo)
            // Every stored line is credited to the contact. "Yo" is only the required owner of the
            // style and never gets lines.
            lineas.forEach { (txt, cuando) -> charla.addMessage(txt, cuando, quien) }
            // The request code is the non-negative hash with the low bit set, so it is always odd
            // and never 0. For example, a hash of 10 gives 11.
            builder.setStyle(charla)
                // Si el usuario descarta la notificación, se pide borrar el
                // historial del contacto.
                .setDeleteIntent(
                    PendingIntent.getBroadcast(
                        ctx, (idContacto.hashCode() and 0x7fffffff) or 1,
                        Intent(ctx, RespuestaNotificacionReceiver::class.java)
                            .putExtra("accion", "borrar")
                            .putExtra("paraQuien", idContacto),
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                    )
                )
                .setLargeIcon(foto)
            // El atajo del contacto y esta tarjeta son la misma conversación.
            val idAtajo = "weldania_contacto_${senderId ?: title.hashCode()}"
            // A conversation notification is tied to a shortcut only if a shortcut with the same
            // id has been published. The publish call therefore comes before setShortcutId, and
            // the id is reused for LocusIdCompat.
            AtajosDeContacto.publicarAtajoDelContacto(ctx, idAtajo, title, foto, quien)
            builder.setShortcutId(idAtajo)
                .setLocusId(LocusIdCompat(idAtajo))
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)

            // --- Responder desde la barra (solo si sabemos a quién) ---
            if (!senderId.isNullOrBlank()) {
                // This is the same formula as the message notification id used in notify below.
                // That lets the reply receiver address the notification it came from.
                val idNoti = title.hashCode() and 0x7fffffff
                val entrada = RemoteInput.Builder("texto_respuesta")
                    .setLabel("Responder")
                    .build()
                val intentResp = Intent(ctx, RespuestaNotificacionReceiver::class.java).apply {
                    putExtra("paraQuien", senderId)
                    putExtra("idNoti", idNoti)
                    putExtra("nombre", title)
                }
                // La respuesta escrita tiene que poder agregarse al intent.
                val flagsResp = if (Build.VERSION.SDK_INT >= 31)
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                else PendingIntent.FLAG_UPDATE_CURRENT
                // Using idNoti as the request code gives each contact its own reply PendingIntent.
                // Otherwise FLAG_UPDATE_CURRENT would replace another contact's paraQuien.
                val piResp = PendingIntent.getBroadcast(ctx, idNoti, intentResp, flagsResp)
                val accionResp = NotificationCompat.Action.Builder(
                    android.R.drawable.ic_menu_send, "Responder", piResp
                ).addRemoteInput(entrada)
                    .setAllowGeneratedReplies(true)
                    .build()
                builder.addAction(accionResp)
            }
        }

        if (esLlamada) {
            // --- La tarjeta de llamada entrante ---
            // MessagingStyle con la persona que llama y categoría de llamada.
            var foto = bajarFoto(mensaje.data["icon"])
            if (foto == null) foto = avatarConInicial(title)
            val quien = Person.Builder()
                .setName(title)
                .setIcon(IconCompat.createWithBitmap(foto))
                .setImportant(true)
                .build()
            // MessagingStyle necesita a "Yo" como usuario del teléfono.
            val yo = Person.Builder().setName("Yo").build()
            val charla = NotificationCompat.MessagingStyle(yo)
            charla.addMessage("Llamada entrante", System.currentTimeMillis(), quien)
            // Atajo dinámico del contacto que llama.
            val idAtajo = "weldania_contacto_${title.hashCode()}"
            AtajosDeContacto.publicarAtajoDelContacto(ctx, idAtajo, title, foto, quien)
            builder.setContentTitle(title)
                .setContentText("📞 Te está llamando")
                .setLargeIcon(foto)
                .setStyle(charla)
                .setShortcutId(idAtajo)
                .setLocusId(LocusIdCompat(idAtajo))
                .setCategory(NotificationCompat.CATEGORY_CALL)
                // Pantalla completa para la llamada. En Android 14+ hace falta
                // tener concedido USE_FULL_SCREEN_INTENT.
                .setFullScreenIntent(pendingIntent, true)
                .setOngoing(true)        // no se puede deslizar fuera
                .setAutoCancel(false)
                .setTimeoutAfter(45_000) // si nadie la toca, se cae sola
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_MAX)

            // Contestar opens MainActivity directly instead of sending a broadcast.
            builder.addAction(
                botonDeLlamadaDesdeElServicio(2, "Contestar", "contestar", android.R.drawable.sym_action_call)
            )
            builder.addAction(
                // Rechazar lo maneja el receptor de respuestas.
                NotificationCompat.Action.Builder(
                    android.R.drawable.ic_menu_close_clear_cancel, "Rechazar",
                    PendingIntent.getBroadcast(
                        ctx, 7795,
                        Intent(ctx, RespuestaNotificacionReceiver::class.java)
                            .putExtra("accion", "rechazar_llamada"),
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                ).build()
            )
        }

        val nm = getSystemService(NotificationManager::class.java)
        // En Android 14+ el sistema puede negar la pantalla completa: se deja
        // constancia en el log.
        if (esLlamada && Build.VERSION.SDK_INT >= 34) {
            Log.d("Weldania", "¿Puedo usar pantalla completa? ${nm.canUseFullScreenIntent()}")
        }
        // Con la app a la vista, la llamada ya se muestra adentro: no se
        // repite el aviso.
        if (esLlamada && MainActivity.appALaVista) {
            Log.d("Weldania", "La pantalla ya está abierta: no hace falta el aviso")
            return
        }
        // Llamadas: siempre la misma notificación (se va encima). Mensajes:
        // cada contacto la suya, para que no se pisen entre sí.
        val id = if (esLlamada) 7777 else title.hashCode() and 0x7fffffff
        nm.notify(id, builder.build())
        if (esLlamada) avisarLlamadaEntranteAlSistema(title)
    }
}
