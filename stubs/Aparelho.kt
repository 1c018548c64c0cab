// Stand-in of the device and its server for the tests and the README's start: installs the
// in-memory AndroidKeyStore, lets the JVM's HttpURLConnection send PATCH as Android's does, and
// starts ServidorFalso with the system property api.base pointing Api at it.
package br.com.obvaro.registroseguro.stubs

import java.net.HttpURLConnection
import org.junit.rules.ExternalResource

class Aparelho : ExternalResource() {
    lateinit var servidor: ServidorFalso

    public override fun before() {
        ChaveiroFalso.instalar()
        @Suppress("UNCHECKED_CAST")
        val metodos = HttpURLConnection::class.java.getDeclaredField("methods").apply { isAccessible = true }.get(null) as Array<String>
        // TRACE gives up its slot, so setRequestMethod("TRACE") is then refused on this JVM.
        if ("PATCH" !in metodos) metodos[metodos.indexOf("TRACE")] = "PATCH"
        servidor = ServidorFalso()
        System.setProperty("api.base", servidor.base)
    }

    public override fun after() = servidor.close()
}
