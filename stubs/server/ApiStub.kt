// Stand-in for the quotes API server, for the tests and the start command (never inside the app):
// serves the app's API routes on the JDK's HTTP server from stubs/server/quotes.json, a data file of
// invented quotes read relative to the working directory (the project root).
package apistub

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import javax.imageio.ImageIO

object ApiStub {
    private class Named(val id: String, val name: String)
    private class Entry(val id: String, val quote: String, val author: String, val tags: List<String>)
    private class Data(val authors: List<Named>, val tags: List<Named>, val quotes: List<Entry>)

    private val gson = Gson()
    private var server: HttpServer? = null
    private var port = 0
    private lateinit var data: Data
    /** Favourite and view counts by quote id, raised by POST count/{type}/{id}. */
    private val counts = mapOf("favorite" to HashMap<String, Int>(), "view" to HashMap())

    /**
     * Serves on [port] of the loopback address with fresh counts. Does nothing if it already runs,
     * here or in a copy of this class from another class loader of the same JVM (the port is taken).
     */
    @Synchronized
    fun start(port: Int) {
        if (server != null) return
        data = gson.fromJson(File("stubs/server/quotes.json").readText(), Data::class.java)
        counts.values.forEach { it.clear() }
        this.port = port
        server = try {
            HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        } catch (e: BindException) {
            return
        }
        server!!.createContext("/") { send(it, route(it)) }
        server!!.start()
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    /** The reply: null for 404, Unit for an empty 200, a ByteArray for a PNG, else JSON. */
    private fun route(ex: HttpExchange): Any? {
        val path = ex.requestURI.path.trim('/')
        val a = path.split('/')
        val params = (ex.requestURI.rawQuery ?: "").split('&').map { it.split('=', limit = 2) }
            .filter { it.size == 2 }.associate { it[0] to URLDecoder.decode(it[1], "UTF-8") }
        val page = params["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val all = data.quotes
        val day = LocalDate.now().dayOfYear
        if (ex.requestMethod == "POST") {
            if (a.size != 3 || a[0] != "count" || all.none { it.id == a[2] }) return null
            return counts[a[1]]?.merge(a[2], 1) { x, y -> x + y }?.let { Unit }
        }
        if (ex.requestMethod != "GET") return null
        return when {
            path == "quotes/daily" -> (0 until 6).map { quote(all[(day + it) % all.size]) }
            path == "quotes/notification" -> quote(all[day % all.size])
            path == "quotes" -> quotes(all, page)
            path == "quotes/popular" -> quotes(ranked("favorite"), page)
            path == "quotes/most_viewed" -> quotes(ranked("view"), page)
            path == "authors" -> page("authors", data.authors.map { author(it.id) }, page)
            path == "tags" -> page("tags", data.tags.map { tag(it.id) }, page)
            a.size == 3 && a[0] == "authors" && a[2] == "quotes" ->
                data.authors.find { it.id == a[1] }?.let { quotes(all.filter { q -> q.author == it.id }, page) }
            a.size == 3 && a[0] == "tags" && a[2] == "quotes" ->
                data.tags.find { it.id == a[1] }?.let { quotes(all.filter { q -> it.id in q.tags }, page) }
            path == "search" -> {
                val key = params["query"] ?: ""
                mapOf(
                    "quote" to quotes(search(key), 1),
                    "authors" to data.authors.filter { it.name.contains(key, true) }.map { author(it.id) },
                    "tags" to data.tags.filter { it.name.contains(key, true) }.map { tag(it.id) }
                )
            }
            path == "search/quotes" -> quotes(search(params["query"] ?: ""), page)
            a.size == 2 && a[0] == "images" -> all.find { "${it.id}.png" == a[1] }?.let { png(it.id.toInt()) }
            else -> null
        }
    }

    private fun search(key: String) = data.quotes.filter { it.quote.contains(key, true) }

    /** Quotes by descending count of [type], ties by id. */
    private fun ranked(type: String) =
        data.quotes.sortedWith(compareBy({ -(counts.getValue(type)[it.id] ?: 0) }, { it.id.toInt() }))

    private fun quotes(list: List<Entry>, page: Int) = page("quotes", list.map { quote(it) }, page)

    private fun page(key: String, list: List<Any>, page: Int) = mapOf(
        "current_page" to page,
        "total_page" to maxOf(1, (list.size + 9) / 10),
        key to list.drop((page - 1) * 10).take(10)
    )

    private fun author(id: String) = mapOf(
        "id" to id, "name" to data.authors.first { it.id == id }.name,
        "quote_count" to data.quotes.count { it.author == id }.toString()
    )

    private fun tag(id: String) = mapOf(
        "id" to id, "name" to data.tags.first { it.id == id }.name,
        "quote_count" to data.quotes.count { id in it.tags }.toString()
    )

    private fun quote(q: Entry) = mapOf(
        "id" to q.id, "quote" to q.quote, "background_url" to "http://localhost:$port/images/${q.id}.png",
        "author" to author(q.author), "tags" to q.tags.map { tag(it) }
    )

    /** A solid 64x64 PNG whose hue comes from the quote id. */
    private fun png(id: Int): ByteArray {
        val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        image.setRGB(0, 0, 64, 64, IntArray(64 * 64) { Color.HSBtoRGB(id * 0.17f % 1f, 0.5f, 0.5f) }, 0, 64)
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    private fun send(ex: HttpExchange, reply: Any?) {
        val bytes = when (reply) {
            null, Unit -> ByteArray(0)
            is ByteArray -> reply
            else -> gson.toJson(reply).toByteArray()
        }
        ex.responseHeaders.add("Content-Type", if (reply is ByteArray) "image/png" else "application/json; charset=utf-8")
        ex.sendResponseHeaders(if (reply == null) 404 else 200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.write(bytes)
        ex.close()
    }
}
