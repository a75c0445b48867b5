// Stand-in for Android's AndroidKeyStore provider (absent on the JVM; TokenManager needs it), registered by the host side.
package vc.uincubator.uin

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

/**
 * Host-side stand-in for Android's "AndroidKeyStore" JCA provider: an in-memory KeyStore plus an AES
 * KeyGenerator that understands KeyGenParameterSpec. Enough for androidx.security MasterKey +
 * EncryptedSharedPreferences (Tink's AndroidKeystoreKmsClient / AndroidKeystoreAesGcm then use
 * the JDK's own AES/GCM cipher with the returned SecretKey).
 */
class FakeAndroidKeyStore : Provider(NAME, "1.0", "Fake AndroidKeyStore for JVM tests") {
    init {
        put("KeyStore.$NAME", FakeKeyStoreSpi::class.java.name)
        put("KeyGenerator.AES", FakeAesKeyGenerator::class.java.name)
    }

    companion object {
        const val NAME = "AndroidKeyStore"
        internal val keys: MutableMap<String, SecretKey> = Collections.synchronizedMap(LinkedHashMap())

        /** Call before anything touches the keystore (e.g. in @Before). Idempotent. */
        @JvmStatic
        fun setUp() {
            // Robolectric may run several sandboxes (class loaders) in one JVM: always replace, never reuse.
            Security.removeProvider(NAME)
            Security.addProvider(FakeAndroidKeyStore())
            // keys stay: EncryptedSharedPreferences written earlier in this JVM must still decrypt
        }
    }
}

class FakeKeyStoreSpi : KeyStoreSpi() {
    private val keys get() = FakeAndroidKeyStore.keys
    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificate(alias: String): Certificate? = null
    override fun engineGetCreationDate(alias: String): Date? = if (keys.containsKey(alias)) Date() else null
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
        keys[alias] = key as SecretKey
    }
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
        throw UnsupportedOperationException()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
    override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
    override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)
    override fun engineSize(): Int = keys.size
    override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String): Boolean = false
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    override fun engineStore(stream: OutputStream?, password: CharArray?) {}
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    override fun engineLoad(param: KeyStore.LoadStoreParameter?) {}
}

class FakeAesKeyGenerator : KeyGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null
    private var random: SecureRandom? = null

    override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("needs KeyGenParameterSpec")
    override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("needs KeyGenParameterSpec")
    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
        spec = params as? KeyGenParameterSpec
            ?: throw java.security.InvalidAlgorithmParameterException("expected KeyGenParameterSpec, got $params")
        this.random = random
    }

    override fun engineGenerateKey(): SecretKey {
        val s = checkNotNull(spec) { "not initialised" }
        val jdk = KeyGenerator.getInstance("AES") // the JDK's SunJCE generator
        val size = if (s.keySize > 0) s.keySize else 256
        if (random != null) jdk.init(size, random) else jdk.init(size)
        return jdk.generateKey().also { FakeAndroidKeyStore.keys[s.keystoreAlias] = it }
    }
}
