// Stands in for the network path to the app's HTTP API: routes https://api.example, shop.example and
// static.example to the API stand-in (ApiStandIn) on 127.0.0.1, so the URLs in the app stay as written.
package stubs.api

import java.net.Proxy
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler

/**
 * A URL stream handler for "https": a URL of one of the API's hosts opens the stand-in's
 * `http://127.0.0.1:<port>/<host><path>?<query>` (a plain java.net.HttpURLConnection, so the app's
 * `as HttpURLConnection` casts hold); any other https URL opens as the JDK would.
 */
object ApiRouting {
    val HOSTS = setOf("api.example", "shop.example", "static.example")

    /**
     * The stand-in's port, kept in a system property so that a handler installed from one class loader
     * (e.g. an earlier Robolectric sandbox) routes to the server started from another.
     */
    var port: Int?
        get() = System.getProperty("stubs.api.port")?.toIntOrNull()
        set(value) {
            if (value == null) System.clearProperty("stubs.api.port")
            else System.setProperty("stubs.api.port", value.toString())
        }

    /** Sets the JVM's URL stream handler factory once; later calls (from any class loader) do nothing. */
    @JvmStatic
    fun install() {
        synchronized(System.getProperties()) {
            if (System.getProperty("stubs.api.installed") != null) return
            // made before the factory is set, so it holds the JDK's own https handler
            val jdkHttps = URL("https://api.example/")
            URL.setURLStreamHandlerFactory { protocol ->
                if (protocol == "https") Handler(jdkHttps) else null
            }
            System.setProperty("stubs.api.installed", "true")
        }
    }

    private class Handler(private val jdkHttps: URL) : URLStreamHandler() {
        override fun getDefaultPort() = 443

        override fun openConnection(u: URL): URLConnection = openConnection(u, null)

        override fun openConnection(u: URL, p: Proxy?): URLConnection {
            val port = port
            if (port != null && u.host in HOSTS)
                return URL("http", "127.0.0.1", port, "/" + u.host + u.file).openConnection(Proxy.NO_PROXY)
            // a URL with the JDK's handler (taken from the context URL of the same protocol)
            val jdk = URL(jdkHttps, u.toExternalForm())
            return if (p == null) jdk.openConnection() else jdk.openConnection(p)
        }
    }
}
