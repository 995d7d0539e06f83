// Stand-in for the platform's serialization (not available): backed by Kryo 5 with Objenesis; the bytes carry their types.
package net.corda.core.serialization

import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.Serializer
import com.esotericsoftware.kryo.io.Input
import com.esotericsoftware.kryo.io.Output
import com.esotericsoftware.kryo.serializers.CollectionSerializer
import com.esotericsoftware.kryo.serializers.MapSerializer
import com.esotericsoftware.kryo.util.DefaultInstantiatorStrategy
import net.corda.core.crypto.SecureHash
import net.corda.core.internal.uncheckedCast
import net.corda.core.utilities.ByteSequence
import net.corda.core.utilities.sequence
import org.bouncycastle.pkcs.PKCS10CertificationRequest
import org.objenesis.strategy.StdInstantiatorStrategy
import java.io.ByteArrayOutputStream
import java.security.KeyFactory
import java.security.PublicKey
import java.security.cert.CertPath
import java.security.cert.CertificateFactory
import java.security.cert.X509CRL
import java.security.cert.X509Certificate
import java.security.spec.X509EncodedKeySpec

/** Marks a type as sent over the wire; informative only, nothing is whitelisted by it. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class CordaSerializable

class SerializedBytes<T : Any>(bytes: ByteArray) : ByteSequence(bytes) {
    /**
     * The hash is computed again on each read, whereas Corda's SerializedBytes computes it once,
     * lazily.
     */
    val hash: SecureHash get() = SecureHash.sha256(bytes)
    fun deserialize(): T = uncheckedCast(KryoSerialization.read(bytes))
    override fun equals(other: Any?) = other is SerializedBytes<*> && bytes.contentEquals(other.bytes)
    override fun hashCode() = bytes.contentHashCode()
}

class SerializationContext

class SerializationFactory {
    val defaultContext = SerializationContext()

    /**
     * The context argument is ignored here, whereas Corda's factory uses the context to choose the
     * serialization scheme and apply its class whitelist.
     */
    fun <T : Any> deserialize(byteSequence: ByteSequence, clazz: Class<T>, context: SerializationContext): T {
        val obj = KryoSerialization.read(byteSequence.bytes)
        if (!clazz.kotlin.javaObjectType.isInstance(obj)) {
            throw IllegalArgumentException("Expected ${clazz.name} but the bytes hold ${obj?.javaClass?.name}")
        }
        return uncheckedCast(obj)
    }

    companion object {
        val defaultFactory = SerializationFactory()
    }
}

/**
 * The bytes are raw Kryo output with no header, whereas Corda's serialized bytes begin with a
 * magic prefix that names the encoding, so bytes from one cannot be read by the other.
 */
fun <T : Any> T.serialize(): SerializedBytes<T> = SerializedBytes(KryoSerialization.write(this))

inline fun <reified T : Any> ByteArray.deserialize(): T =
        SerializationFactory.defaultFactory.let { it.deserialize(sequence(), T::class.java, it.defaultContext) }

private class EncodedSerializer<T>(private val encode: (T) -> ByteArray, private val decode: (ByteArray) -> T) : Serializer<T>() {
    override fun write(kryo: Kryo, output: Output, obj: T) {
        val bytes = encode(obj)
        output.writeInt(bytes.size, true)
        output.writeBytes(bytes)
    }

    override fun read(kryo: Kryo, input: Input, type: Class<out T>): T = decode(input.readBytes(input.readInt(true)))
}

private class SingletonSerializer(private val instance: Any) : Serializer<Any>() {
    override fun write(kryo: Kryo, output: Output, obj: Any) = Unit
    override fun read(kryo: Kryo, input: Input, type: Class<out Any>): Any = instance
}

private object KryoSerialization {
    private val certFactory get() = CertificateFactory.getInstance("X.509")

    private val serializers: List<Pair<Class<*>, Serializer<*>>> = listOf(
            X509Certificate::class.java to EncodedSerializer<X509Certificate>({ it.encoded }, { certFactory.generateCertificate(it.inputStream()) as X509Certificate }),
            CertPath::class.java to EncodedSerializer<CertPath>({ it.getEncoded("PkiPath") }, { certFactory.generateCertPath(it.inputStream(), "PkiPath") }),
            X509CRL::class.java to EncodedSerializer<X509CRL>({ it.encoded }, { certFactory.generateCRL(it.inputStream()) as X509CRL }),
            PKCS10CertificationRequest::class.java to EncodedSerializer({ it.encoded }, ::PKCS10CertificationRequest),
            PublicKey::class.java to EncodedSerializer<PublicKey>({ it.algorithm.toByteArray() + 0 + it.encoded }, { bytes ->
                val sep = bytes.indexOf(0)
                KeyFactory.getInstance(String(bytes, 0, sep)).generatePublic(X509EncodedKeySpec(bytes.copyOfRange(sep + 1, bytes.size)))
            })
    )

    private val plainCollections = setOf(ArrayList::class.java, java.util.LinkedList::class.java, HashSet::class.java,
            LinkedHashSet::class.java, java.util.TreeSet::class.java, HashMap::class.java, LinkedHashMap::class.java, java.util.TreeMap::class.java)

    private val kryo: ThreadLocal<Kryo> = ThreadLocal.withInitial {
        object : Kryo() {
            /** Lists, sets and maps of other classes than the plain JDK ones (immutable views, Kotlin's, Hibernate's) come back as copies. */
            private val listCopy = object : CollectionSerializer<MutableCollection<Any?>>() {
                override fun create(kryo: Kryo, input: Input, type: Class<out MutableCollection<Any?>>, size: Int) = ArrayList<Any?>(size)
            }
            private val setCopy = object : CollectionSerializer<MutableCollection<Any?>>() {
                override fun create(kryo: Kryo, input: Input, type: Class<out MutableCollection<Any?>>, size: Int) = LinkedHashSet<Any?>(size)
            }
            private val mapCopy = object : MapSerializer<MutableMap<Any?, Any?>>() {
                override fun create(kryo: Kryo, input: Input, type: Class<out MutableMap<Any?, Any?>>, size: Int) = LinkedHashMap<Any?, Any?>(size)
            }
            override fun getDefaultSerializer(type: Class<*>): Serializer<*> {
                serializers.firstOrNull { it.first.isAssignableFrom(type) }?.let { return it.second }
                if (type.isAnnotationPresent(Metadata::class.java)) {
                    // A Kotlin object (private ones included) keeps its identity.
                    runCatching { type.getDeclaredField("INSTANCE").apply { isAccessible = true }.get(null) }.getOrNull()
                            ?.takeIf { type.isInstance(it) }?.let { return SingletonSerializer(it) }
                }
                if (type !in plainCollections) {
                    when {
                        List::class.java.isAssignableFrom(type) -> return listCopy
                        Set::class.java.isAssignableFrom(type) -> return setCopy
                        Map::class.java.isAssignableFrom(type) -> return mapCopy
                    }
                }
                return super.getDefaultSerializer(type)
            }
        }.apply {
            isRegistrationRequired = false
            references = true
            instantiatorStrategy = DefaultInstantiatorStrategy(StdInstantiatorStrategy())
        }
    }

    fun write(obj: Any): ByteArray {
        val stream = ByteArrayOutputStream()
        Output(stream).use { kryo.get().writeClassAndObject(it, obj) }
        return stream.toByteArray()
    }

    fun read(bytes: ByteArray): Any? = Input(bytes).use { kryo.get().readClassAndObject(it) }
}
