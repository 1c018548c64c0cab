// Stand-in of the device's AndroidKeyStore, which Robolectric lacks: a JCA provider under that
// name that keeps AES keys in memory. Installed by Aparelho; the app's code doesn't know it.
package br.com.obvaro.registroseguro.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

class ChaveiroFalso : Provider("AndroidKeyStore", "1.0", "AndroidKeyStore em memória") {
    init {
        put("KeyStore.AndroidKeyStore", Chaves::class.java.name)
        put("KeyGenerator.AES", Gerador::class.java.name)
    }

    class Chaves : KeyStoreSpi() {
        /**
         * Returns a plain SunJCE key whose getEncoded() gives the bytes; AndroidKeyStore keys
         * never expose their key material.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = chaves[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) {
            chaves[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { chaves.remove(alias) }
        override fun engineAliases(): Enumeration<String> = chaves.keys()
        override fun engineContainsAlias(alias: String) = chaves.containsKey(alias)
        override fun engineSize() = chaves.size
        override fun engineIsKeyEntry(alias: String) = chaves.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    /** Takes a KeyGenParameterSpec, as the device's does, and keeps the key under its alias. */
    class Gerador : KeyGeneratorSpi() {
        private lateinit var spec: KeyGenParameterSpec
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec")
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }
        /**
         * Uses only keySize and keystoreAlias; the spec's purposes, modes, padding and
         * authentication rules go unenforced, unlike AndroidKeyStore.
         */
        override fun engineGenerateKey(): SecretKey =
            KeyGenerator.getInstance("AES", "SunJCE").apply { init(spec.keySize) }.generateKey()
                .also { chaves[spec.keystoreAlias] = it }
    }

    companion object {
        /**
         * Held only in memory while this class is loaded; AndroidKeyStore keeps keys across app
         * restarts.
         */
        private val chaves = ConcurrentHashMap<String, SecretKey>()

        /** Each Robolectric sandbox has its own class loader: replace the one of an earlier sandbox. */
        fun instalar() {
            Security.removeProvider("AndroidKeyStore")
            Security.addProvider(ChaveiroFalso())
        }
    }
}
