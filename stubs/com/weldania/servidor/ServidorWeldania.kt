// Stand-in for the Weldania server (servidor.example): a small HTTP server on 127.0.0.1 that keeps
// what the app sends and answers as the server would; an unknown token is refused (401).
// arrancar() routes https://servidor.example to it, so the app's URLs stay as written; any other
// https host fails as having no network.
package com.weldania.servidor

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.imageio.ImageIO

import org.json.JSONObject

object ServidorWeldania {

    data class Mensaje(val de: String, val para: String, val texto: String)

    /** El token de cada usuario. */
    val tokens = ConcurrentHashMap<String, String>()
    val entregados = CopyOnWriteArrayList<String>()
    val mensajes = CopyOnWriteArrayList<Mensaje>()
    /** Los usuarios que rechazaron una llamada. */
    val rechazos = CopyOnWriteArrayList<String>()
    /** Las posiciones (lat, lng) que llegaron para cada msgId. */
    val posiciones = ConcurrentHashMap<String, MutableList<Pair<Double, Double>>>()
    private val fotos = ConcurrentHashMap<String, ByteArray>()
    private const val PUERTO = "servidor.example.puerto"
    private var servidor: HttpServer? = null

    @Synchronized
    fun arrancar() {
        if (servidor != null) return
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.createContext("/") { atender(it) }
        s.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        s.start()
        servidor = s
        System.setProperty(PUERTO, s.address.port.toString())
        try {
            URL.setURLStreamHandlerFactory { protocolo -> if (protocolo == "https") Https() else null }
        } catch (_: Error) {
            // Ya puesta en esta JVM: lee el puerto de la propiedad.
        }
    }

    /** Pone una foto en /fotos/[nombre] y devuelve su dirección. */
    fun ponerFoto(nombre: String, bytes: ByteArray): String {
        fotos[nombre] = bytes
        return "https://servidor.example/fotos/$nombre"
    }

    fun borrarTodo() {
        listOf(tokens, posiciones, fotos).forEach { it.clear() }
        listOf(entregados, mensajes, rechazos).forEach { it.clear() }
    }

    private fun atender(ex: HttpExchange) {
        val ruta = ex.requestURI.path
        if (ex.requestMethod == "GET") {
            val foto = fotos[ruta.removePrefix("/fotos/")]
            when {
                ruta == "/favicon.png" -> responder(ex, 200, png(16, 0xFFFF00))
                !ruta.startsWith("/fotos/") -> responder(ex, 404, ByteArray(0))
                foto != null -> responder(ex, 200, foto)
                else -> {
                    ex.responseHeaders.add("Location", "/favicon.png")
                    responder(ex, 302, ByteArray(0))
                }
            }
            return
        }
        val json = JSONObject(ex.requestBody.readBytes().decodeToString())
        if (ruta == "/api/fcm/registrar") {
            tokens[json.getString("userId")] = json.getString("token")
            return responder(ex, 200, "{}".toByteArray())
        }
        val usuario = tokens.entries.firstOrNull { it.value == json.optString("token") }?.key
            ?: return responder(ex, 401, "{}".toByteArray())
        when (ruta) {
            "/api/messages/confirmar-entrega" -> entregados.add(json.getString("msgId"))
            "/api/messages/responder-desde-notificacion" ->
                mensajes.add(Mensaje(usuario, json.getString("receiverId"), json.getString("content")))
            "/api/llamadas/rechazar-desde-notificacion" -> rechazos.add(usuario)
            "/api/messages/actualizar-ubicacion" ->
                posiciones.computeIfAbsent(json.getString("msgId")) { CopyOnWriteArrayList() }
                    .add(json.getDouble("lat") to json.getDouble("lng"))
            else -> return responder(ex, 404, "{}".toByteArray())
        }
        responder(ex, 200, "{}".toByteArray())
    }

    private fun responder(ex: HttpExchange, codigo: Int, cuerpo: ByteArray) {
        ex.sendResponseHeaders(codigo, if (cuerpo.isEmpty()) -1 else cuerpo.size.toLong())
        ex.responseBody.use { it.write(cuerpo) }
    }

    /** Una imagen PNG de un solo color (0xRRGGBB), como las fotos y el favicon (amarillo). */
    fun png(lado: Int, color: Int): ByteArray = ByteArrayOutputStream().also {
        val imagen = BufferedImage(lado, lado, BufferedImage.TYPE_INT_RGB)
        imagen.setRGB(0, 0, lado, lado, IntArray(lado * lado) { color }, 0, lado)
        ImageIO.write(imagen, "png", it)
    }.toByteArray()

    private class Https : URLStreamHandler() {
        override fun openConnection(u: URL): URLConnection {
            if (u.host != "servidor.example") throw UnknownHostException(u.host)
            return URL("http", "127.0.0.1", System.getProperty(PUERTO).toInt(), u.file).openConnection()
        }
    }
}
