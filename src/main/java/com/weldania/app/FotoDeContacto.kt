package com.weldania.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.util.Log

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Saca la imagen de perfil del contacto. Se guarda en caché un día; si la dirección termina
 * redirigiendo al favicon, se guarda vacío y no hay foto.
 *
 * OJO: el que llama tiene que evitar el hilo principal.
 */
object FotoDeContacto {

    private fun archivoDeCache(ctx: Context, direccion: String): File {
        val dir = File(ctx.cacheDir, "avatares").apply { if (!exists()) mkdirs() }
        // el nombre del archivo es el hash (positivo) de la dirección
        val id = direccion.hashCode() and 0x7fffffff
        return File(dir, id.toString())
    }

    /** Bloquea (baja la red). No lo llames desde el hilo principal. */
    fun bajar(ctx: Context, direccion: String?): Bitmap? {
        if (direccion.isNullOrBlank()) return null
        val archivo = archivoDeCache(ctx, direccion)
        val unDiaEnMs = 24L * 60 * 60 * 1000

        // Fresh means under 86,400,000 ms old. An older file falls through to a new download.
        if (archivo.exists() && System.currentTimeMillis() - archivo.lastModified() < unDiaEnMs) {
            // An empty file is the favicon marker, so it returns no photo without going to the
            // network.
            if (archivo.length() == 0L) return null
            // If the cached bytes don't decode, it falls through and downloads again.
            BitmapFactory.decodeFile(archivo.absolutePath)?.let { return it }
        }

        return try {
            val conexion = URL(direccion).openConnection() as HttpURLConnection
            conexion.connectTimeout = 2500
            conexion.readTimeout = 2500
            conexion.instanceFollowRedirects = true
            // An error status or a timeout throws here: the connection is closed before the catch.
            val bytes = try {
                conexion.inputStream.use { it.readBytes() }
            } catch (e: Exception) {
                conexion.disconnect()
                throw e
            }
            // Read after the body, this is the final address once redirects have been followed.
            val direccionFinal = conexion.url.toString()
            conexion.disconnect()
            if (direccionFinal.endsWith("favicon.png")) {
                // Terminó en el favicon: no hay foto de verdad.
                // Nos guardamos vacío para no volver a bajarla en un día.
                archivo.writeBytes(ByteArray(0))
                return null
            }
            // The file keeps the bytes as received. Scaling to 256x256 happens only on this path.
            archivo.writeBytes(bytes)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.let {
                Bitmap.createScaledBitmap(it, 256, 256, true)
            }
        } catch (e: Exception) {
            // Any failure, such as a bad address, a 2.5 s timeout or a write error, gives null and
            // leaves the cache file as it was.
            Log.w("Weldania", "No se pudo bajar la foto: ${e.message}")
            null
        }
    }

    /** Avatar con la inicial del nombre en blanco sobre un fondo de color. */
    fun conInicial(nombre: String): Bitmap {
        val tamaño = 256
        val bmp = Bitmap.createBitmap(tamaño, tamaño, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val fondo = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF22C98A.toInt() }
        canvas.drawRect(0f, 0f, tamaño.toFloat(), tamaño.toFloat(), fondo)
        // An empty or blank name gives "?".
        val inicial = (nombre.trim().firstOrNull()?.uppercaseChar()?.toString()) ?: "?"
        val letra = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFFFFFFF.toInt()
            textSize = tamaño / 2f
            textAlign = Paint.Align.CENTER
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        val metricas = letra.fontMetrics
        // Ascent is negative, so this centres the glyph. With ascent -100 and descent 26 the
        // baseline is 128 + 37 = 165.
        canvas.drawText(inicial, tamaño / 2f, tamaño / 2f - (metricas.ascent + metricas.descent) / 2f, letra)
        return bmp
    }
}
